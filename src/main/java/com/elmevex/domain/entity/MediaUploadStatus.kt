/*
 * Names the upload stages and maps each to a lowercase string and back, with unknown strings read
 * as QUEUED.
 */
package com.elmevex.domain.entity

enum class MediaUploadStatus {
    QUEUED,
    UPLOADING,
    PROCESSING,
    ATTACHING,
    COMPLETED,
    FAILED;
    
    fun toJsonString(): String {
        return name.lowercase()
    }
    
    companion object {
        fun fromString(value: String): MediaUploadStatus {
            return try {
                // Uppercasing lets "failed" from toJsonString map back to FAILED.
                valueOf(value.uppercase())
            } catch (e: IllegalArgumentException) {
                QUEUED
            }
        }
    }
}
