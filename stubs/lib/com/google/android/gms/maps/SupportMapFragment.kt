// Stand-in for the Google Maps SDK's SupportMapFragment: a plain view whose GoogleMap keeps what it is given
package com.google.android.gms.maps

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

fun interface OnMapReadyCallback {
    fun onMapReady(map: GoogleMap)
}

class SupportMapFragment : Fragment() {
    var map: GoogleMap? = null
        private set
    private val waiting = ArrayList<OnMapReadyCallback>()

    /**
     * A blank FrameLayout in this stub that draws nothing of the map, unlike the SDK's fragment,
     * which shows the map.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View =
        FrameLayout(inflater.context)

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        val m = GoogleMap(view)
        map = m
        waiting.forEach { it.onMapReady(m) }
        waiting.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        map = null
    }

    fun getMapAsync(callback: OnMapReadyCallback) {
        map?.let { callback.onMapReady(it) } ?: waiting.add(callback)
    }
}
