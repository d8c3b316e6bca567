package com.elmevex.domain.entity

import com.elmevex.shared.TimeUtils

/**
 * Entidad que representa una entrada en la cola de subida de medios.
 * Contiene la información necesaria para subir y seguir el estado de una foto/video.
 */
data class MediaUploadEntry(
    // Identificador único de la entrada
    val uploadId: String,
    
    // URI del archivo local
    val uri: String,
    
    // Tipo de medio (photo o video)
    val type: String,
    
    // Información de la patrulla
    val patrolId: String,
    
    // IDs de organización y agrupación
    val organizationId: String,
    val groupId: String,
    
    // IDs de checkpoint
    val checkpointId: String,
    val checkpointVisitId: String,
    
    // Nombre del checkpoint
    val checkpointName: String,
    
    // Progreso de subida
    var progress: Int = 0,
    
    // Estado actual de la subida (QUEUED, UPLOADING, etc.)
    var status: MediaUploadStatus = MediaUploadStatus.QUEUED,
    
    // Error si falló la subida
    var error: String? = null,
    
    // Número de reintentos realizados
    var retryCount: Int = 0,
    
    // ID del archivo subido
    var fileId: String? = null,
    
    // URL del archivo subido
    var fileUrl: String? = null,
    
    // Tamaño del archivo en bytes
    var fileSize: Long? = null,
    
    // Tipo MIME del archivo
    var contentType: String? = null,
    
    // Marcas de tiempo
    val createdAt: Long = TimeUtils.nowMs(),
    var updatedAt: Long = TimeUtils.nowMs(),
    
    // Información adicional
    val employeeId: String? = null
) {
    // Constantes
    companion object {
        // Tamaño máximo de archivo (50MB)
        const val MAX_FILE_SIZE_BYTES = 50L * 1024 * 1024
        
        // Número máximo de reintentos
        const val MAX_RETRIES = 5
    }
    
    /**
     * Convierte la entrada a un mapa.
     */
    fun toMap(): Map<String, Any?> {
        // Keys mirror the property names. Status is written in lowercase (for example "failed") so
        // that MediaUploadStatus.fromString can read it back.
        return mapOf(
            "uploadId" to uploadId,
            "uri" to uri,
            "type" to type,
            "patrolId" to patrolId,
            "organizationId" to organizationId,
            "groupId" to groupId,
            "checkpointId" to checkpointId,
            "checkpointVisitId" to checkpointVisitId,
            "checkpointName" to checkpointName,
            "progress" to progress,
            "status" to status.toJsonString(),
            "error" to error,
            "retryCount" to retryCount,
            "fileId" to fileId,
            "fileUrl" to fileUrl,
            "fileSize" to fileSize,
            "contentType" to contentType,
            "createdAt" to createdAt,
            "updatedAt" to updatedAt,
            "employeeId" to employeeId
        )
    }
    
    /**
     * Verifica si la entrada está en un estado de subida activo.
     */
    val isInProgress: Boolean
        get() = status in listOf(
            MediaUploadStatus.UPLOADING,
            MediaUploadStatus.PROCESSING,
            MediaUploadStatus.ATTACHING
        )
    
    /**
     * Verifica si la entrada puede reintentar la subida.
     */
    fun canRetry(): Boolean {
        // Only FAILED entries qualify. retryCount values 0 to 4 allow another attempt, and at 5
        // retrying stops. This check does not increment retryCount, so the caller has to do that
        // for the limit to apply.
        return status == MediaUploadStatus.FAILED && retryCount < MAX_RETRIES
    }
    
    /**
     * Infiere el tipo MIME del archivo basado en el tipo de medio.
     */
    fun inferContentType(): String {
        // The match is exact and case-sensitive, so "Photo" or "VIDEO" falls through to the
        // generic binary type.
        return when (type) {
            "photo" -> "image/jpeg"
            "video" -> "video/mp4"
            else -> "application/octet-stream"
        }
    }
}
