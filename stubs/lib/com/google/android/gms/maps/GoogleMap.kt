// Stand-in for the Google Maps SDK's GoogleMap, UiSettings and Projection: keeps markers, circles, camera and map type
package com.google.android.gms.maps

import android.view.View
import com.google.android.gms.maps.model.*
import kotlin.math.*

class GoogleMap internal constructor(private val view: View) {
    val markers = ArrayList<Marker>()
    val circles = ArrayList<Circle>()
    val uiSettings = UiSettings()
    var mapType = MAP_TYPE_NORMAL
    // Setting this to true checks no location permission in this stub, unlike the Maps SDK, which
    // throws a SecurityException without one.
    var isMyLocationEnabled = false
    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set
    private var onCameraMove: OnCameraMoveListener? = null

    fun interface OnCameraMoveListener {
        fun onCameraMove()
    }

    fun setOnCameraMoveListener(listener: OnCameraMoveListener?) {
        onCameraMove = listener
    }

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.move(cameraPosition, view.resources.displayMetrics.density)
        onCameraMove?.onCameraMove()
    }

    // Jumps at once, as moveCamera does, whereas the Maps SDK moves the camera gradually.
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions) = Marker(options).also { markers.add(it) }

    fun addCircle(options: CircleOptions) = Circle(this, options).also { circles.add(it) }

    fun clear() {
        markers.clear()
        circles.clear()
    }

    /** What the camera shows on a Web Mercator map of 256 dp tiles, over the view's size. */
    val projection: Projection
        get() {
            val dm = view.resources.displayMetrics
            val scale = 256 * dm.density * 2.0.pow(cameraPosition.zoom.toDouble())
            val w = (if (view.width > 0) view.width else dm.widthPixels) / 2 / scale
            val h = (if (view.height > 0) view.height else dm.heightPixels) / 2 / scale
            val x = mercX(cameraPosition.target.longitude)
            val y = mercY(cameraPosition.target.latitude)
            return Projection(VisibleRegion(LatLngBounds(
                LatLng(latOf(y + h), (x - w) * 360 - 180), LatLng(latOf(y - h), (x + w) * 360 - 180))))
        }

    companion object {
        const val MAP_TYPE_NORMAL = 1
        const val MAP_TYPE_SATELLITE = 2
    }
}

class UiSettings {
    var isCompassEnabled = true
}

class Projection(val visibleRegion: VisibleRegion)

internal fun mercX(lng: Double) = (lng + 180) / 360
internal fun mercY(lat: Double) = 0.5 - ln(tan(PI / 4 + Math.toRadians(lat) / 2)) / (2 * PI)
internal fun latOf(y: Double) = Math.toDegrees(2 * atan(exp((0.5 - y) * 2 * PI)) - PI / 2)
