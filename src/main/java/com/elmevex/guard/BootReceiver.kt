/*
 * Restarts the guard background layer after device boot, locked boot, or an update of this app. It
 * does this only if either of two boolean flags in the default MMKV store is true. In that case it
 * starts GuardService and schedules GuardWatchdogWorker.
 */
package com.elmevex.guard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.tencent.mmkv.MMKV

class BootReceiver : BroadcastReceiver() {
    companion object {
        private const val TAG = "ElmeVex"
    }

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Any other broadcast action is ignored.
        if (action != Intent.ACTION_BOOT_COMPLETED &&
            action != Intent.ACTION_LOCKED_BOOT_COMPLETED &&
            action != Intent.ACTION_MY_PACKAGE_REPLACED
        ) {
            return
        }

        val enabled = try {
            // MMKV must be initialized before defaultMMKV is used. A null store or any exception
            // during the read abandons the restart.
            MMKV.initialize(context.applicationContext)
            val mmkv = MMKV.defaultMMKV() ?: return
            mmkv.decodeBool("guard.enabled", false) ||
                mmkv.decodeBool("device.background.enabled", false)
        } catch (e: Exception) {
            Log.e(TAG, "BootReceiver: could not read flags", e)
            return
        }

        if (!enabled) {
            Log.d(TAG, "BootReceiver: no background layers enabled, nothing to start")
            return
        }

        try {
            GuardService.start(context.applicationContext)
            GuardWatchdogWorker.schedule(context.applicationContext)
            Log.d(TAG, "BootReceiver: guard service started after $action")
        } catch (e: Exception) {
            // If starting the service throws, scheduling the watchdog is attempted again as a
            // fallback, outside any try.
            Log.e(TAG, "BootReceiver: could not start guard service", e)
            // Fall back to the watchdog when the service cannot be started directly
            GuardWatchdogWorker.schedule(context.applicationContext)
        }
    }
}
