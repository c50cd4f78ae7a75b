// Stand-in for the Google Maps SDK's CameraUpdateFactory and CameraUpdate
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import kotlin.math.log2
import kotlin.math.min

class CameraUpdate internal constructor(internal val move: (CameraPosition, Float) -> CameraPosition)

object CameraUpdateFactory {
    fun newLatLngZoom(target: LatLng, zoom: Float) = CameraUpdate { _, _ -> CameraPosition(target, zoom) }

    fun zoomTo(zoom: Float) = CameraUpdate { c, _ -> CameraPosition(c.target, zoom) }

    /** Centres the bounds at the highest zoom that fits them inside width x height less the padding. */
    fun newLatLngBounds(bounds: LatLngBounds, width: Int, height: Int, padding: Int) = CameraUpdate { _, density ->
        val sw = bounds.southwest
        val ne = bounds.northeast
        val y = (mercY(sw.latitude) + mercY(ne.latitude)) / 2
        val tile = 256 * density
        val zoom = min(
            log2(maxOf(width - 2 * padding, 1) / tile / (mercX(ne.longitude) - mercX(sw.longitude))),
            log2(maxOf(height - 2 * padding, 1) / tile / (mercY(sw.latitude) - mercY(ne.latitude))))
        CameraPosition(LatLng(latOf(y), (sw.longitude + ne.longitude) / 2), zoom.toFloat().coerceIn(2f, 21f))
    }
}
