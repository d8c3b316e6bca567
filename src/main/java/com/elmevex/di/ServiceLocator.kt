/*
 * Holds one process-wide set of services, built once from a context and two MMKV stores.
 * Everything built here shares one Gson. The token manager is built on the default store, and the
 * queue on the patrol-sync store.
 */
package com.elmevex.di

import android.content.Context
import com.google.gson.Gson
import com.tencent.mmkv.MMKV
import com.elmevex.shared.HttpClientConfig
import com.elmevex.shared.PatrolHttpClient
import com.elmevex.shared.QueueStorage
import com.elmevex.shared.TokenManager

/**
 * The long-lived services of the process. The module, GuardCore and the workers all reach them
 * here, so they share one queue and one token manager.
 */
class ServiceLocator private constructor(
  val applicationContext: Context,
  /** The "patrol-sync" store: queue, patrol caches, GPS buffers. */
  val patrolSyncStorage: MMKV,
  /** The default store the JavaScript app writes: tokens, base URL, guard flags. */
  val defaultStorage: MMKV
) {
  val gson = Gson()

  /**
   * Refresh calls go through PatrolHttpClient.sharedClient, not through the background client
   * below.
   */
  val tokenManager = TokenManager(defaultStorage, PatrolHttpClient.sharedClient, gson)

  val queueStorage = QueueStorage(patrolSyncStorage, gson)

  /** Shorter timeouts for work that runs without the user waiting. */
  val backgroundHttpClient by lazy {
    PatrolHttpClient(tokenManager, gson, config = HttpClientConfig.BACKGROUND)
  }

  companion object {
    @Volatile
    private var current: ServiceLocator? = null

    val instance: ServiceLocator
      get() = current ?: throw IllegalStateException("ServiceLocator is not initialized")

    fun isInitialized(): Boolean = current != null

    /** The first call builds the services; later calls get the same ones. */
    @Synchronized
    fun init(context: Context, patrolMmkv: MMKV, defaultMmkv: MMKV): ServiceLocator =
      current ?: ServiceLocator(context.applicationContext, patrolMmkv, defaultMmkv).also { current = it }
  }
}
