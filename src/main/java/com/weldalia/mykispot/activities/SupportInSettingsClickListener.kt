package com.weldalia.mykispot.activities

import android.view.View
import android.widget.RelativeLayout
import com.weldalia.mykispot.R
import com.weldalia.mykispot.SupportHandler

/**
 * Opens the support dialog from the settings bar; the loading indicator shows until it closes.
 */
internal class SupportInSettingsClickListener(private val activity: HomeActivity) : View.OnClickListener {
    override fun onClick(view: View?) {
        activity.findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.VISIBLE
        SupportHandler.showSupportDialog(activity, 0) {
            activity.findViewById<RelativeLayout>(R.id.loadingIndicatorInHome).visibility = View.INVISIBLE
        }
    }
}
