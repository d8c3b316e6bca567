/*
 * Lets a lambda stand for the sender of named events with parameters.
 */
package com.elmevex.core

/** Hands an event to JavaScript. */
fun interface EventEmitter {
  fun emit(eventName: String, params: Map<String, Any?>)
}
