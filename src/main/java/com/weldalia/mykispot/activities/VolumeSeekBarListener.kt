/*
 * Passes the main volume seek bar's position to PersonalizeFragment.setVolume only when the user
 * releases the thumb, because the progress and start-tracking callbacks are empty. The home
 * loading indicator covers the request, and on success the activity reloads tracker information to
 * refresh what is shown.
 */
package com.weldalia.mykispot.activities

import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import com.weldalia.mykispot.R
import com.weldalia.mykispot.fragments.PersonalizeFragment

class VolumeSeekBarListener(private val activity: HomeActivity) :
    SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progressValue: Int, fromUser: Boolean) {

    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        activity.findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility =
            View.VISIBLE
        // The value sent is one higher than the bar's progress: a bar at 0 sends "1" and a bar at
        // 9 sends "10".
        PersonalizeFragment.setVolume(
            activity,
            activity.resources,
            (activity.findViewById<SeekBar>(R.id.seekBarVolume).progress + 1).toString()
        ) { isOK ->
            if (isOK) {
                activity.loadTrackersInformation()
            }
            // This runs even when isOK is false, so a failed request still clears the indicator.
            activity.findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility =
                View.INVISIBLE
        }
    }
}
