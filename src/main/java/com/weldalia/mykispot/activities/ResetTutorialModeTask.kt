/*
 * Timer job that switches off the activity's tutorial mode when it fires.
 */
package com.weldalia.mykispot.activities

import java.util.TimerTask

internal class ResetTutorialModeTask(private val task: MakeIntroGreatAgainTask) : TimerTask(){
    override fun run() {
        task.activity.inTutorialMode = false

    }
}
