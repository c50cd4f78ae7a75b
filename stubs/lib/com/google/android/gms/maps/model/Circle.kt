// Stand-in for the Google Maps SDK's CircleOptions and Circle
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

class CircleOptions {
    var center: LatLng? = null
        private set
    var radius = 0.0
        private set
    var strokeWidth = 10f
        private set
    var fillColor = 0
        private set

    fun center(latLng: LatLng) = apply { center = latLng }
    fun radius(meters: Double) = apply { radius = meters }
    fun strokeWidth(width: Float) = apply { strokeWidth = width }
    fun fillColor(color: Int) = apply { fillColor = color }
}

class Circle internal constructor(private val map: GoogleMap, options: CircleOptions) {
    /**
     * Fixed at creation in this stub, whereas the SDK's Circle can change centre, radius and
     * colours after it is added.
     */
    val center = options.center
    val radius = options.radius
    val strokeWidth = options.strokeWidth
    val fillColor = options.fillColor

    fun remove() {
        map.circles.remove(this)
    }
}
