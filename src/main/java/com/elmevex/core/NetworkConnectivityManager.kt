/*
 * Tracks connectivity from two sources: the system's default-network callback and, on demand, the
 * backend health check through the current HTTP client. Both feed setOnline, which updates
 * isOnline under a lock and calls the listener only when the state actually flips. Every switch to
 * online is followed by onNetworkRecovered. Capability updates compare the current transport with
 * the last one seen, which reports a move between transports that has no offline phase. Callbacks
 * only flow between register and unregister.
 */
package com.elmevex.core

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import com.elmevex.shared.PatrolHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Follows the default network and the backend's reachability, and tells the listener only when
 * something really changed.
 */
class NetworkConnectivityManager(
  private val context: Context,
  private val scope: CoroutineScope,
  private val httpClientProvider: () -> PatrolHttpClient?,
  private val listener: NetworkConnectivityListener
) {

  interface NetworkConnectivityListener {
    fun onConnectivityChanged(isOnline: Boolean)
    /** The network came back after being offline. */
    fun onNetworkRecovered()
    /** The network stayed up but moved to another transport (Wi-Fi, cellular...). */
    fun onNetworkTransportChanged()
  }

  companion object {
    private const val TAG = "ElmeVex"
  }

  private val connectivityManager =
    context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  @Volatile
  var isOnline: Boolean = connectivityManager.activeNetwork != null
    private set

  @Volatile
  private var lastTransport: Int? = null

  private var callback: ConnectivityManager.NetworkCallback? = null

  fun register() {
    // A second register keeps the first callback instead of adding another.
    if (callback != null) return
    val networkCallback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        setOnline(true)
      }

      override fun onLost(network: Network) {
        lastTransport = null
        setOnline(false)
      }

      override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        val transport = transportOf(capabilities)
        val previous = lastTransport
        lastTransport = transport
        // E.g. Wi-Fi then cellular while online reports a change. The first update after onLost
        // does not, because previous is null.
        if (isOnline && previous != null && transport != previous) {
          Log.d(TAG, "Network transport changed from $previous to $transport")
          listener.onNetworkTransportChanged()
        }
      }
    }
    try {
      connectivityManager.registerDefaultNetworkCallback(networkCallback)
      // Stored only after registration succeeded, so a failed register can be tried again.
      callback = networkCallback
    } catch (e: Exception) {
      Log.w(TAG, "Could not register the network callback", e)
    }
  }

  fun unregister() {
    val networkCallback = callback ?: return
    // Cleared before unregistering, so register can start over even when unregistering fails.
    callback = null
    try {
      connectivityManager.unregisterNetworkCallback(networkCallback)
    } catch (e: Exception) {
      Log.w(TAG, "Could not unregister the network callback", e)
    }
  }

  /** Asks the backend's health check and takes its answer as the online state. */
  suspend fun checkConnectivity(): Boolean {
    // Without an HTTP client the backend counts as unreachable and the state goes offline.
    val reachable = httpClientProvider()?.healthCheck() ?: false
    setOnline(reachable)
    return reachable
  }

  /** A request got no answer three times: check whether the backend can still be reached. */
  fun handleNetworkError() {
    // Launched without waiting; the result reaches the listener through setOnline.
    scope.launch { checkConnectivity() }
  }

  private fun setOnline(online: Boolean) {
    synchronized(this) {
      // Compare and set happen under the lock so two racing calls notify only once. The listener
      // is called outside the lock.
      if (isOnline == online) return
      isOnline = online
    }
    Log.d(TAG, "Connectivity changed: online=$online")
    listener.onConnectivityChanged(online)
    if (online) listener.onNetworkRecovered()
  }

  /**
   * Wi-Fi wins over cellular when both are present. Any other transport maps to -1, which still
   * compares as a transport of its own.
   */
  private fun transportOf(capabilities: NetworkCapabilities): Int = when {
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkCapabilities.TRANSPORT_WIFI
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkCapabilities.TRANSPORT_CELLULAR
    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkCapabilities.TRANSPORT_ETHERNET
    else -> -1
  }
}
