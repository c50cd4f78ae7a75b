/*
 * Switches to sound profile "3" via PersonalizeFragment.changeSoundProfile on click, with the home
 * loading indicator visible while the request is pending. On success the activity's
 * deselectAllSoundProfileButtons runs, and then the vibrate-only button in the bottom sheet is
 * marked selected. On failure the selection stays as it was.
 */
package com.weldalia.mykispot.activities

import android.view.View
import android.widget.ImageButton
import android.widget.RelativeLayout
import com.weldalia.mykispot.R
import com.weldalia.mykispot.fragments.PersonalizeFragment

internal class VibrateOnlyClickListener(private val activity: HomeActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility =
            View.VISIBLE
        PersonalizeFragment.changeSoundProfile(
            activity,
            activity.resources,
            "3"
        ) { isOK ->
            if (isOK) {
                activity.deselectAllSoundProfileButtons()
                activity.findViewById<View>(R.id.bottomSheetContent)
                    .findViewById<ImageButton>(R.id.ibVibrateOnlyInBottomSheet)
                    .isSelected = true
            }
            // This runs on both outcomes, so the indicator is always hidden once the callback
            // fires.
            activity.findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility =
                View.INVISIBLE
        }
    }
}
