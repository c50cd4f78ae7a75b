/*
 * Fragment that only inflates the marker_for_map layout, with no logic.
 */
package com.weldalia.mykispot.fragments

import androidx.fragment.app.Fragment
import com.weldalia.mykispot.R

class CustomMarkerFragment: Fragment(R.layout.marker_for_map) {
}
