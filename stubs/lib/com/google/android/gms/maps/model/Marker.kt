// Stand-in for the Google Maps SDK's MarkerOptions, Marker, BitmapDescriptor and BitmapDescriptorFactory
package com.google.android.gms.maps.model

import android.graphics.Bitmap

class BitmapDescriptor(val bitmap: Bitmap?)

object BitmapDescriptorFactory {
    fun fromBitmap(image: Bitmap?) = BitmapDescriptor(image)
}

class MarkerOptions {
    lateinit var position: LatLng
        private set
    var title: String? = null
        private set
    var icon: BitmapDescriptor? = null
        private set

    fun position(latLng: LatLng) = apply { position = latLng }
    fun title(text: String) = apply { title = text }
    fun icon(descriptor: BitmapDescriptor) = apply { icon = descriptor }
}

class Marker internal constructor(options: MarkerOptions) {
    /**
     * Fixed at creation in this stub, whereas the SDK's Marker can be moved and retitled after it
     * is added.
     */
    val position = options.position
    val title = options.title
    val icon = options.icon
    var tag: Any? = null
    var isInfoWindowShown = false
        private set

    fun showInfoWindow() {
        isInfoWindowShown = true
    }
}
