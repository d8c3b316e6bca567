/*
 * Lets a lambda stand for the single network-error callback.
 */
package com.elmevex.shared

/** Told when a request got no answer at all from the backend. */
fun interface NetworkErrorListener {
    fun onNetworkError()
}
