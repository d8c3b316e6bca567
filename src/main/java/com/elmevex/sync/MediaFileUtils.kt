package com.elmevex.sync

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Log

import java.io.File

class MediaFileUtils(
    private val context: Context,
    private val contentResolver: ContentResolver
) {
    companion object {
        private const val TAG = "ElmeVex"
        private const val TEMP_FILE_PREFIX = "temp_upload_"
        private const val TEMP_FILE_SUFFIX = ".tmp"
    }

    /**
     * Clear accumulated temp upload files, preserving the set of URIs that are
     * still pending upload.
     */
    fun clearTempFiles(keepUris: Set<String> = emptySet()) {
        try {
            val keepPaths = keepUris.map { it.removePrefix("file://") }.toSet()
            // listFiles() returns null when the cache directory can't be read, and then nothing is
            // deleted. Matching uses contains, so any name holding the prefix qualifies.
            context.cacheDir.listFiles()
                ?.filter { it.name.contains(TEMP_FILE_PREFIX) && it.absolutePath !in keepPaths }
                ?.forEach { file ->
                    if (file.delete()) {
                        Log.d(TAG, "Deleted temp file: ${file.name}")
                    }
                }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear temp files", e)
        }
    }

    /**
     * Delete a local file after it has been successfully uploaded.
     * Handles file:// and content:// URIs; other schemes are only logged.
     * Safe to call even if file has already been deleted.
     */
    fun deleteLocalFile(uri: String) {
        try {
            val parsedUri = Uri.parse(uri)
            when (parsedUri.scheme) {
                "file" -> {
                    // A URI with no path throws here, and the catch below logs that as a warning.
                    val file = File(parsedUri.path!!)
                    if (file.exists() && file.delete()) {
                        Log.d(TAG, "Deleted local file after upload: ${file.name}")
                    }
                }
                "content" -> {
                    // This is the same name getFileFromUri builds, so it finds the copy made for
                    // this exact URI string.
                    val tempFile = File(
                        context.cacheDir,
                        "$TEMP_FILE_PREFIX${uri.hashCode()}$TEMP_FILE_SUFFIX"
                    )
                    if (tempFile.exists()) {
                        if (tempFile.delete()) {
                            Log.d(TAG, "Deleted temp file after upload: ${tempFile.name}")
                        } else {
                            Log.w(TAG, "Failed to delete temp file: ${tempFile.name}")
                        }
                    } else {
                        Log.d(TAG, "Temp file already deleted or doesn't exist: ${tempFile.name}")
                    }
                }
                else -> Log.w(TAG, "Unknown URI scheme, cannot delete: $uri")
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to delete local file: $uri", e)
        }
    }

    /**
     * Check if a file exists for the given URI.
     * Supports file:// and content:// URIs; any other scheme yields false.
     */
    fun fileExists(uri: String): Boolean {
        return try {
            val parsedUri = Uri.parse(uri)
            when (parsedUri.scheme) {
                "file" -> File(parsedUri.path!!).exists()
                "content" -> {
                    // Opening a stream confirms the provider can still serve the URI.
                    val stream = contentResolver.openInputStream(parsedUri) ?: return false
                    // use closes the stream and yields true.
                    stream.use { true }
                }
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Get a File object from a file:// or content:// URI.
     * For content:// URIs, creates a temporary cache file.
     */
    fun getFileFromUri(uri: String): File? {
        return try {
            val parsedUri = Uri.parse(uri)
            when (parsedUri.scheme) {
                "file" -> File(parsedUri.path!!)
                "content" -> {
                    // The name comes from the raw URI string's hashCode, so the same string always
                    // maps to one cache file. An existing copy is returned without reading the
                    // provider again.
                    val tempFile = File(
                        context.cacheDir,
                        "$TEMP_FILE_PREFIX${uri.hashCode()}$TEMP_FILE_SUFFIX"
                    )

                    // Only copy if not already copied
                    if (!tempFile.exists()) {
                        val input = contentResolver.openInputStream(parsedUri) ?: return null
                        // use closes the provider's stream when the copy throws, too.
                        input.use {
                            tempFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    }
                    tempFile
                }
                else -> null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get file", e)
            null
        }
    }

    /**
     * Get file size in bytes.
     * Supports file:// and content:// URIs.
     * Returns null if file cannot be accessed.
     */
    fun getFileSize(uri: String): Long? {
        return try {
            val parsedUri = Uri.parse(uri)
            when (parsedUri.scheme) {
                "file" -> File(parsedUri.path!!).length()
                "content" -> {
                    // length can be UNKNOWN_LENGTH (-1) when the provider doesn't report a size,
                    // and that value is returned as is.
                    contentResolver.openAssetFileDescriptor(parsedUri, "r")?.use { 
                        it.length 
                    }
                }
                else -> null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get file size", e)
            null
        }
    }

    /**
     * Log detailed diagnostics about a file URI for debugging purposes.
     */
    fun logFileDiagnostics(uri: String, prefix: String) {
        val parsedUri = Uri.parse(uri)
        when (parsedUri.scheme) {
            "file" -> {
                val file = File(parsedUri.path!!)
                if (file.exists()) {
                    Log.e(TAG, "$prefix: file exists, size=${file.length()}")
                } else {
                    Log.e(TAG, "$prefix: FILE DOES NOT EXIST!")
                }
            }
            "content" -> {
                try {
                    val stream = contentResolver.openInputStream(parsedUri)
                    if (stream == null) {
                        Log.e(TAG, "$prefix: content:// URI returns null stream!")
                    } else {
                        stream.use {
                            Log.e(TAG, "$prefix: content:// URI is accessible")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "$prefix: content:// URI INACCESSIBLE: ${e.message}")
                }
            }
            else -> Log.e(TAG, "$prefix: unknown URI scheme: ${parsedUri.scheme}")
        }
    }
}
