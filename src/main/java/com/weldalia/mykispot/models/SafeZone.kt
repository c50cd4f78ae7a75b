/*
 * Holds a named zone with a centre and radius; radius is stored as Float but exposed as Double.
 */
package com.weldalia.mykispot.models

import com.google.android.gms.maps.model.LatLng

class SafeZone(val name: String, val latlng: LatLng, private val radius: Float, val active: Int, val profile: Int) {

    val radiusDouble: Double
        get() = radius.toDouble()
}
