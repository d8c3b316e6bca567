package com.elmevex.domain.entity

/** Outcome of one sync pass: how many operations went through and how many failed. */
data class SyncResult(
    val success: Boolean,
    val synced: Int,
    val failed: Int
)
