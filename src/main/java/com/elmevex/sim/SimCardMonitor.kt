/*
 * Tracks whether each SIM slot holds a card and calls onSimRemoved or onSimInserted when that
 * changes. startMonitoring reads the slots and picks a reference: the map from loadKnownSlots, or
 * the current reading when nothing is stored. It then registers a receiver that rereads the slots
 * on every broadcast and passes them to compare. compare is the only code that updates knownSlots
 * and calls saveKnownSlots. Both hooks must be set before startMonitoring. With the default hooks
 * nothing is loaded or kept, so every start takes the cards present as the reference.
 */
package com.elmevex.sim

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat

/**
 * Watches which SIM slots hold a card and reports a card taken out or put in. The known state is
 * kept through [loadKnownSlots] / [saveKnownSlots], so a restart compares against the last one.
 */
class SimCardMonitor(
    private val context: Context,
    private val onSimRemoved: () -> Unit,
    private val onSimInserted: () -> Unit
) {
    companion object {
        private const val TAG = "ElmeVex"
        // The system's notice of a SIM state change (the card, its lock or its subscription).
        private const val ACTION_SIM_STATE_CHANGED = "android.intent.action.SIM_STATE_CHANGED"
    }

    /** The stored slot → card present map, or null when nothing is stored yet. */
    var loadKnownSlots: () -> Map<Int, Boolean>? = { null }
    /**
     * Receives the whole merged map after each change, not only the slots that changed.
     */
    var saveKnownSlots: (Map<Int, Boolean>) -> Unit = {}

    private var knownSlots: Map<Int, Boolean> = emptyMap()
    private var receiver: BroadcastReceiver? = null

    fun startMonitoring() {
        // A second start while registered does nothing, so there is at most one receiver.
        if (receiver != null) return
        // Without telephony or permission nothing is registered and receiver stays null, so a
        // later stopMonitoring returns at once.
        val current = readSlots() ?: return
        val stored = loadKnownSlots()
        if (stored == null) {
            // Nothing known yet: the cards present now are the reference, nothing is reported.
            knownSlots = current
            saveKnownSlots(current)
        } else {
            knownSlots = stored
            // Differences since the stored state are reported here, before the receiver exists,
            // such as a card pulled while monitoring was off.
            compare(current)
        }
        val simReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                readSlots()?.let { compare(it) }
            }
        }
        ContextCompat.registerReceiver(
            context, simReceiver, IntentFilter(ACTION_SIM_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED
        )
        receiver = simReceiver
        Log.d(TAG, "SimCardMonitor: watching slots $knownSlots")
    }

    fun stopMonitoring() {
        val simReceiver = receiver ?: return
        // Cleared before unregistering, so a repeated stop returns early even if unregistering
        // threw.
        receiver = null
        try {
            context.unregisterReceiver(simReceiver)
        } catch (e: Exception) {
            Log.w(TAG, "SimCardMonitor: could not unregister", e)
        }
        Log.d(TAG, "SimCardMonitor: stopped")
    }

    /** Reports each slot whose card came or went, and saves the new state. */
    @Synchronized
    private fun compare(current: Map<Int, Boolean>) {
        var changed = false
        for ((slot, present) in current) {
            // A slot missing from knownSlots gives null. It is marked changed and saved, but
            // reported neither as removed nor as inserted.
            val was = knownSlots[slot]
            if (was == present) continue
            changed = true
            if (was == true) {
                Log.w(TAG, "SimCardMonitor: card removed from slot $slot")
                onSimRemoved()
            } else if (was == false) {
                Log.w(TAG, "SimCardMonitor: card inserted in slot $slot")
                onSimInserted()
            }
        }
        if (changed) {
            // Slots absent from current keep their old value through this merge. Example: known
            // {0=true, 1=false} and current {0=false} call onSimRemoved once and leave {0=false,
            // 1=false}.
            knownSlots = knownSlots + current
            saveKnownSlots(knownSlots)
        }
    }

    /**
     * Slot → card present for each slot of the phone. A slot whose state is not known yet is
     * left out; null without telephony or permission.
     */
    private fun readSlots(): Map<Int, Boolean>? {
        val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        if (telephony == null) {
            Log.w(TAG, "SimCardMonitor: no telephony on this device, not watching SIM cards")
            return null
        }
        return try {
            // activeModemCount exists from Android R; older releases use phoneCount.
            @Suppress("DEPRECATION")
            val slotCount = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) telephony.activeModemCount else telephony.phoneCount
            (0 until slotCount).mapNotNull { slot ->
                when (telephony.getSimState(slot)) {
                    TelephonyManager.SIM_STATE_ABSENT -> slot to false
                    // Only ABSENT counts as empty, and every other state, locked or ready, counts
                    // as present. A slot still settling is dropped, so it neither reports nor
                    // overwrites what is known.
                    TelephonyManager.SIM_STATE_UNKNOWN, TelephonyManager.SIM_STATE_NOT_READY -> null
                    else -> slot to true
                }
            }.toMap()
        } catch (e: SecurityException) {
            Log.w(TAG, "SimCardMonitor: no permission to read the SIM state, not watching SIM cards")
            null
        }
    }
}
