// Stand-in for the Google Maps SDK's LatLng, LatLngBounds, CameraPosition and VisibleRegion
package com.google.android.gms.maps.model

data class LatLng(val latitude: Double, val longitude: Double)

data class CameraPosition(val target: LatLng, val zoom: Float)

class VisibleRegion(val latLngBounds: LatLngBounds)

class LatLngBounds(val southwest: LatLng, val northeast: LatLng) {
    /**
     * Plain ranges: in this stub, bounds that cross the 180th meridian contain no point, whereas
     * the SDK's bounds handle that wrap.
     */
    fun contains(point: LatLng?) = point != null &&
        point.latitude in southwest.latitude..northeast.latitude &&
        point.longitude in southwest.longitude..northeast.longitude

    class Builder {
        private val points = ArrayList<LatLng>()

        fun include(point: LatLng) = apply { points.add(point) }

        fun build(): LatLngBounds {
            check(points.isNotEmpty()) { "no included points" }
            return LatLngBounds(LatLng(points.minOf { it.latitude }, points.minOf { it.longitude }),
                LatLng(points.maxOf { it.latitude }, points.maxOf { it.longitude }))
        }
    }

    companion object {
        fun builder() = Builder()
    }
}
