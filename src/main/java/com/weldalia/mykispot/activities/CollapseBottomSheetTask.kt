/*
 * Timer job that collapses the activity's standard bottom sheet, posting the change to the UI
 * thread because timer tasks run on a background thread.
 */
package com.weldalia.mykispot.activities

import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.util.TimerTask

internal class CollapseBottomSheetTask(private val task: MakeIntroGreatAgainTask) : TimerTask(){
    override fun run() {
        task.activity.runOnUiThread { task.activity.standardBottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED }
    }
}
