/*
 * Lets the user pick one of three tracker modes (asset, pet, sos) for the selected tracker and
 * send it to the server. When the view is created, checkRightMode marks the tracker's current
 * mode. The three row listeners then keep trackerMode and the radio buttons in step. The OK
 * listener passes trackerMode and the tracker id to ChooseFunctionalityActivity.setMode, whose
 * result callback decides whether the host reloads and the fragment closes. The fragment must sit
 * in the child fragment manager of the fragment tagged trackerSettingsFullScreen, because
 * closeThisFragment removes it from there.
 */
package com.weldalia.mykispot.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.activities.ChooseFunctionalityActivity
import com.weldalia.mykispot.activities.HomeActivity

class DeviceModeFromSettingsFragment : Fragment() {

    val preferences = MyPreferences()
    /**
     * Mode chosen on screen; while it is empty, OK does nothing. checkRightMode fills it from the
     * selected tracker before any row is tapped.
     */
    var trackerMode = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_device_mode_from_settings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here, after inflation, because it finds the radio buttons through requireView().
        checkRightMode()

        requireView().findViewById<RelativeLayout>(R.id.rlAssetInDeviceModeFromSettings)
            .setOnClickListener {
                // Each row listener sets all three buttons, so exactly one stays checked. For
                // example, tapping this row while pet is shown sets trackerMode to asset, checks
                // asset and clears pet and sos.
                trackerMode = "asset"
                requireView().findViewById<RadioButton>(R.id.radioButtonAssetInDeviceModeFromSettings).isChecked =
                    true
                requireView().findViewById<RadioButton>(R.id.radioButtonPetInDeviceModeFromSettings).isChecked =
                    false
                requireView().findViewById<RadioButton>(R.id.radioButtonSosInDeviceModeFromSettings).isChecked =
                    false
            }

        requireView().findViewById<RelativeLayout>(R.id.rlPETInDeviceModeFromSettings)
            .setOnClickListener {
                trackerMode = "pet"
                requireView().findViewById<RadioButton>(R.id.radioButtonAssetInDeviceModeFromSettings).isChecked =
                    false
                requireView().findViewById<RadioButton>(R.id.radioButtonPetInDeviceModeFromSettings).isChecked =
                    true
                requireView().findViewById<RadioButton>(R.id.radioButtonSosInDeviceModeFromSettings).isChecked =
                    false
            }

        requireView().findViewById<RelativeLayout>(R.id.rlSOSInDeviceModeFromSettings)
            .setOnClickListener {
                trackerMode = "sos"
                requireView().findViewById<RadioButton>(R.id.radioButtonAssetInDeviceModeFromSettings).isChecked =
                    false
                requireView().findViewById<RadioButton>(R.id.radioButtonPetInDeviceModeFromSettings).isChecked =
                    false
                requireView().findViewById<RadioButton>(R.id.radioButtonSosInDeviceModeFromSettings).isChecked =
                    true
            }

        requireView().findViewById<Button>(R.id.buttonOkInDeviceModeFromSettings)
            .setOnClickListener {
                // Because checkRightMode copied the tracker's current mode, pressing OK without
                // tapping a row sends that same mode again.
                if (trackerMode != "") {
                    context?.let { context ->
                        requireView().findViewById<View>(R.id.loadingIndicatorInChooseModeFromSettings).visibility =
                            View.VISIBLE
                        requireView().findViewById<View>(R.id.loadingIndicatorInChooseModeFromSettings2).visibility =
                            View.VISIBLE
                        // The id is read when OK is pressed, so it follows the tracker selected at
                        // that moment, not the one selected when the screen opened.
                        val trackerId = TrackerInformationHandler.getSelectedTracker().id
                        ChooseFunctionalityActivity.setMode(
                            context,
                            resources,
                            trackerMode,
                            trackerId
                        ) {
                            // The trackers are reloaded in the host only on success, and only then
                            // does the fragment close. On failure it stays open. The indicators
                            // are hidden in both cases; once the screen is closed nothing is done.
                            if (!isAdded) return@setMode
                            if (it) {
                                (this.activity as HomeActivity).loadTrackersInformation()
                                closeThisFragment()
                            }
                            // Reached on both outcomes, after any close has been requested.
                            requireView().findViewById<View>(R.id.loadingIndicatorInChooseModeFromSettings).visibility =
                                View.INVISIBLE
                            requireView().findViewById<View>(R.id.loadingIndicatorInChooseModeFromSettings2).visibility =
                                View.INVISIBLE
                        }
                    }
                }
            }

        requireView().findViewById<Button>(R.id.buttonCancelInDeviceModeFromSettings)
            .setOnClickListener {
                closeThisFragment()
            }
    }

    private fun checkRightMode() {
        // An unknown or empty mode matches no branch, so every button stays unchecked while
        // trackerMode still holds that value.
        trackerMode = TrackerInformationHandler.getSelectedTracker().mode
        when (trackerMode) {
            "asset" -> {
                requireView().findViewById<RadioButton>(R.id.radioButtonAssetInDeviceModeFromSettings).isChecked =
                    true
            }
            "sos" -> {
                requireView().findViewById<RadioButton>(R.id.radioButtonSosInDeviceModeFromSettings).isChecked =
                    true
            }
            "pet" -> {
                requireView().findViewById<RadioButton>(R.id.radioButtonPetInDeviceModeFromSettings).isChecked =
                    true
            }
        }
    }

    fun closeThisFragment() {
        val trackerSettings =
            activity?.supportFragmentManager?.findFragmentByTag("trackerSettingsFullScreen") as Fragment
        // The removal goes through that parent's child manager, so this fragment is only found
        // there; commit() schedules the removal rather than running it at once.
        trackerSettings.childFragmentManager.beginTransaction().remove(this).commit()
    }

    companion object {
        const val DEVICE_MODE_FROM_SETTINGS_TAG = "deviceModeFromSettings"
    }
}
