package com.elmevex.domain.entity

/**
 * One fix of a patrol track. Coordinates are GeoJSON order: longitude, then latitude.
 */
data class GpsPoint(
    val coordinates: List<Double>,
    val timestamp: Long,
    val accuracy: Float,
    val altitude: Double,
    val speed: Float,
    val sequence: Long
)
