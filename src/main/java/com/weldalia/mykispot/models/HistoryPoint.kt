/*
 * Holds one map history point: a time string, a coordinate and a type.
 */
package com.weldalia.mykispot.models

import com.google.android.gms.maps.model.LatLng

class HistoryPoint(var time: String, val latlng: LatLng, val type: String)
