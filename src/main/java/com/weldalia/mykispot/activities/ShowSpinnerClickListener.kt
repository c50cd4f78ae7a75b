package com.weldalia.mykispot.activities

import android.view.View
import android.widget.Spinner
import com.weldalia.mykispot.R

/**
 * Opens the tracker spinner's dropdown from the arrow button beside it.
 */
internal class ShowSpinnerClickListener(private val activity: HomeActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.findViewById<Spinner>(R.id.spinnerForTrackersNames).performClick()
    }
}
