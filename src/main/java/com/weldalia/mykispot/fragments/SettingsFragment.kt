/*
 * Backs the settings screen: it shows the user's email, keeps the notification and tooltip
 * switches in step with saved preferences, switches the map type on both maps, logs the user out
 * and opens the language, terms, privacy and account screens. onCreateView inflates the layout,
 * and onViewCreated then fills it in. Switch positions are restored before any listener is
 * attached, so every later toggle rebuilds the notification flag string, registers it with
 * NotificationsHandler and saves it. All settings go through one MyPreferences instance under
 * string keys, and the loading indicator is shared by logout and the timed actions.
 */
package com.weldalia.mykispot.fragments

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.NotificationsHandler
import com.weldalia.mykispot.ProfileImageHandler
import com.weldalia.mykispot.R
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.UserInformationHandler
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.activities.LanguageActivity
import com.weldalia.mykispot.activities.LoginActivity
import com.weldalia.mykispot.fragments.popups.DialogChangePasswordAccountFragment
import com.weldalia.mykispot.fragments.popups.DialogDeleteAccountFragment
import com.weldalia.tcpp.TCAndPP
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.imageview.ShapeableImageView
import java.util.Timer
import java.util.TimerTask

class SettingsFragment : Fragment() {

    /**
     * Every read and write in this fragment uses this one helper, keyed by strings such as
     * "spaghetti_comb_notif", "mapType", "username" and "languageChosen".
     */
    private val preferences = MyPreferences()

    companion object {
        // Public constant string; nothing in this class reads it.
        const val SETTINGS_FRAGMENT_TAG = "settings"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The email is written once per view creation, so a change elsewhere shows only after the
        // view is rebuilt.
        requireView().findViewById<TextView>(R.id.etEmailOfUser).text = UserInformationHandler.getUserEmail()

        // Restoring switch states must come before setListeners, or setting isChecked here would
        // fire the listeners and re-register notifications on every screen open.
        setSwitchesToRightPosition()
        setListeners()
        setFlagOfLanguageChangeButton()
    }

    /**
     * Reads the saved five-character flag string, in which '1' means enabled, and checks the four
     * notification switches from its first four characters.
     */
    private fun setSwitchesToRightPosition() {
        // "11111"
        // 0. Sos
        // 1. Battery Level
        // 2. Zone Out
        // 3. Zone In
        // 4. Tutorial
        val spaghettiCombinationOfNotificationsActive =
            context?.let { preferences.getString(it, "spaghetti_comb_notif", "11111") } //"11111"
        // A missing context yields null here, and every notification switch then defaults to on.
        var spaghettiCombinationOfNotification: String = spaghettiCombinationOfNotificationsActive ?: "11111"

        // Missing trailing flags default to enabled
        while (spaghettiCombinationOfNotification.length < 5) {
            // For example, a stored "101" is padded to "10111". Characters beyond the fifth are
            // ignored.
            spaghettiCombinationOfNotification += "1"
        }

        requireView().findViewById<Switch>(R.id.switchNotificationSos).isChecked =
            spaghettiCombinationOfNotification[0] == '1'
        requireView().findViewById<Switch>(R.id.switchNotificationLowBattery).isChecked =
            spaghettiCombinationOfNotification[1] == '1'
        requireView().findViewById<Switch>(R.id.switchNotificationZoneOut).isChecked =
            spaghettiCombinationOfNotification[2] == '1'
        requireView().findViewById<Switch>(R.id.switchNotificationZoneIn).isChecked =
            spaghettiCombinationOfNotification[3] == '1'
        // The tooltip switch is restored from its own boolean key, not from the fifth flag
        // character, and it is off when unset or when there is no context.
        requireView().findViewById<Switch>(R.id.switchTooltips).isChecked =
            context?.let { preferences.getBoolean(it, "isTooltipsActive", false) } == true

    }

    /**
     * Builds two flag strings from the live switch states. One is sent to notification
     * registration and one is saved locally. The shared flags run in different orders in the two
     * strings, so they are built separately.
     */
    private fun bakeSpaghettiCombinationForNotificationAndRegister() {
        var spaghettiCombinationSOS = "0"
        var spaghettiCombinationBATTERY = "0"

        if (requireView().findViewById<Switch>(R.id.switchNotificationSos).isChecked) {
            spaghettiCombinationSOS = "1"
        }
        if (requireView().findViewById<Switch>(R.id.switchNotificationLowBattery).isChecked) {
            spaghettiCombinationBATTERY = "1"
        }

        // Fixed "000" segment sits between the battery and zone flags in the registered string.
        // The saved string leaves it out.
        val spaghettiCombinationOFF = "000"
        var spaghettiCombinationOUT = "0"
        var spaghettiCombinationIN = "0"
        if (requireView().findViewById<Switch>(R.id.switchNotificationZoneOut).isChecked) {
            spaghettiCombinationOUT = "1"
        }
        if (requireView().findViewById<Switch>(R.id.switchNotificationZoneIn).isChecked) {
            spaghettiCombinationIN = "1"
        }
        // Fixed two-character suffix added to the end of the registered string.
        val userId = "01"

        var spaghettiCombinationTutorial = "0"
        if (requireView().findViewById<Switch>(R.id.switchTooltips).isChecked) {
            spaghettiCombinationTutorial = "1"
        }

        // Example: SOS on, battery off, zone out on, zone in off, tooltips on gives "10" + "000" +
        // "10" + "01" = "100001001" sent, and "10" + "10" + "1" = "10101" saved.
        val totalSpaghettiCombination =
            spaghettiCombinationSOS + spaghettiCombinationBATTERY + spaghettiCombinationOFF + spaghettiCombinationOUT + spaghettiCombinationIN + userId

        context?.let {
            // Registration runs on every switch change, before the new state is saved locally.
            NotificationsHandler.getFcmTokenAndRegisterToOurServer(
                it, totalSpaghettiCombination, true
            )
        }

        // Saved order is SOS, battery, zone out, zone in, tutorial, matching the indexes read by
        // setSwitchesToRightPosition.
        context?.let {
            preferences.putString(
                it,
                "spaghetti_comb_notif",
                spaghettiCombinationSOS + spaghettiCombinationBATTERY + spaghettiCombinationOUT + spaghettiCombinationIN + spaghettiCombinationTutorial
            )
        }
    }

    /**
     * Shows a confirmation dialog. Only the positive button calls logoutUser, Cancel does nothing,
     * and without a context no dialog appears.
     */
    private fun logout() {
        (context?.let {
            AlertDialog.Builder(it, R.style.AlertDialogCustom)
                .setMessage(R.string.are_you_ok_to_logout)
                ?.setPositiveButton(R.string.yes) { _: DialogInterface?, _: Int ->
                    logoutUser()
                }?.setNegativeButton(R.string.cancel) { _: DialogInterface?, _: Int -> }
        })?.show()
    }

    /**
     * Clears the session and returns to the login screen, showing the loading indicator while it
     * runs.
     */
    private fun logoutUser() {
        val loadingIndicator = requireView().findViewById<View>(R.id.loadingIndicatorInSettings)
        loadingIndicator.visibility = View.VISIBLE

        TrackerInformationHandler.getSelectedTracker().id

        val mainMap =
            activity?.supportFragmentManager?.findFragmentByTag("mainMap") as MainMapFragment
        // The fragment tagged "mainMap" must exist here, because the non-null cast throws
        // otherwise. Its timer is stopped so it no longer runs once the user is logged out.
        mainMap.timer.cancel()

        // finish only asks the activity to close, so the fragment stays attached for the rest of
        // this method and context and startActivity still work.
        activity?.finish()

        context?.let {
            NotificationsHandler.unregisterFCM(it)
            ProfileImageHandler.uriImageGlobal = null
            // Token and username are blanked and hasToken cleared, so the saved session no longer
            // looks logged in.
            preferences.putString(it, "token", "")
            preferences.putString(it, "username", "")
            preferences.putBoolean(it, "hasToken", false)
        }

        TrackerInformationHandler.clearAllTrackers()

        val intent = Intent(activity, LoginActivity::class.java)
        // CLEAR_TASK with NEW_TASK clears the current task before the login screen starts, so Back
        // cannot return to the home screen.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)

        loadingIndicator.visibility = View.INVISIBLE
    }

    /**
     * Wires every control on the screen. All four notification switches share the same handler,
     * which rebuilds and re-registers the whole flag string.
     */
    private fun setListeners() {
        requireView().findViewById<LinearLayout>(R.id.llAddNewTrackerFromSettings)
            .setOnClickListener { openAddTrackerFragment() }

        requireView().findViewById<Switch>(R.id.switchNotificationLowBattery)
            .setOnCheckedChangeListener { _: CompoundButton?, _: Boolean ->
                bakeSpaghettiCombinationForNotificationAndRegister()
            }
        requireView().findViewById<Switch>(R.id.switchNotificationSos)
            .setOnCheckedChangeListener { _: CompoundButton?, _: Boolean ->
                bakeSpaghettiCombinationForNotificationAndRegister()
            }
        requireView().findViewById<Switch>(R.id.switchNotificationZoneIn)
            .setOnCheckedChangeListener { _: CompoundButton?, _: Boolean ->
                bakeSpaghettiCombinationForNotificationAndRegister()
            }
        requireView().findViewById<Switch>(R.id.switchNotificationZoneOut)
            .setOnCheckedChangeListener { _: CompoundButton?, _: Boolean ->
                bakeSpaghettiCombinationForNotificationAndRegister()
            }

        // The flag string is rebuilt first, so its tutorial character already matches isChecked
        // when the boolean below is written.
        requireView().findViewById<Switch>(R.id.switchTooltips)
            .setOnCheckedChangeListener { _: CompoundButton?, isChecked: Boolean ->
                bakeSpaghettiCombinationForNotificationAndRegister()
                if (isChecked) {
                    preferences.putBoolean(requireContext(), "isTooltipsActive", true)
                    // Recreating the activity rebuilds its screens with tooltips enabled. Turning
                    // them off only saves the preference.
                    activity?.recreate()
                } else {
                    preferences.putBoolean(requireContext(), "isTooltipsActive", false)
                }
            }
        requireView().findViewById<LinearLayout>(R.id.llChangePassword).setOnClickListener {
            openChangeAccountPasswordFragment()
        }
        requireView().findViewById<LinearLayout>(R.id.llDeleteAccount)
            .setOnClickListener { openDeleteAccountFragment() }
        requireView().findViewById<LinearLayout>(R.id.llTrackerSettings).setOnClickListener {
            openTrackerSettingsFragment()
        }
        requireView().findViewById<ImageButton>(R.id.ibLogoutInSettings)
            .setOnClickListener { logout() }
        requireView().findViewById<ShapeableImageView>(R.id.languageChangeInSettings)
            .setOnClickListener {
                val intent = Intent(activity, LanguageActivity::class.java)
                // NEW_TASK is set because the start comes from a fragment click without the
                // caller's task flags.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            }
        requireView().findViewById<ImageButton>(R.id.ibTopographicMapButton).setOnClickListener {
            // Shows the loading indicator for one second while both maps redraw.
            setLoadingTimer(1000)
            val mainMap =
                (activity as HomeActivity).fragmentManager.findFragmentByTag(
                    "mainMap"
                ) as MainMapFragment

            // The button's view tag carries the map type string. It is applied to the main map and
            // the history map, which must both be registered under those tags, and it is saved
            // under "mapType".
            mainMap.changeMapType(requireView().findViewById<ImageButton>(R.id.ibTopographicMapButton).tag.toString())

            val historyMap =
                (activity as HomeActivity).fragmentManager.findFragmentByTag(
                    "historyMap"
                ) as HistoryMapFragment
            historyMap.changeMapType(requireView().findViewById<ImageButton>(R.id.ibTopographicMapButton).tag.toString())

            context?.let {
                preferences.putString(
                    it, "mapType",
                    requireView().findViewById<ImageButton>(R.id.ibTopographicMapButton).tag.toString()
                )
            }
        }

        // Same flow as the topographic button, using the satellite button's tag.
        requireView().findViewById<ImageButton>(R.id.ibSatelliteMapButton).setOnClickListener {
            setLoadingTimer(1000)
            val mainMap =
                (activity as HomeActivity).fragmentManager.findFragmentByTag(
                    "mainMap"
                ) as MainMapFragment

            mainMap.changeMapType(requireView().findViewById<ImageButton>(R.id.ibSatelliteMapButton).tag.toString())

            val historyMap =
                (activity as HomeActivity).fragmentManager.findFragmentByTag(
                    "historyMap"
                ) as HistoryMapFragment
            historyMap.changeMapType(
                requireView().findViewById<ImageButton>(R.id.ibSatelliteMapButton).tag.toString()
            )

            context?.let {
                preferences.putString(
                    it, "mapType",
                    requireView().findViewById<ImageButton>(R.id.ibSatelliteMapButton).tag.toString()
                )
            }
        }

        requireView().findViewById<LinearLayout>(R.id.llTermsAndCond).setOnClickListener {
            // Four seconds of loading indicator cover the terms screen opening. Username and
            // language default to empty strings, or null without a context.
            setLoadingTimer(4000)
            val username =
                context?.let { preferences.getString(it, "username", "") }
            val languageName = context?.let { preferences.getString(it, "languageChosen", "") }
            val tcPP = TCAndPP()
            // Each call takes two hex colors for the agree and decline buttons.
            tcPP.setColorAgree("#009490", "#FFFFFF")
            tcPP.setColorDecline("#8B2E27", "#FFFFFF")
            tcPP.readTC(activity, username, languageName)
        }
        requireView().findViewById<LinearLayout>(R.id.llPrivacyPolicy).setOnClickListener {
            // Same as the terms handler, but opens the privacy policy through readPP.
            setLoadingTimer(4000)
            val username =
                context?.let { preferences.getString(it, "username", "") }
            val languageName = context?.let { preferences.getString(it, "languageChosen", "") }
            val tcPP = TCAndPP()
            tcPP.setColorAgree("#009490", "#FFFFFF")
            tcPP.setColorDecline("#8B2E27", "#FFFFFF")
            tcPP.readPP(activity, username, languageName)
        }
    }

    /**
     * Hides the bottom navigation and adds the tracker screen over homeCL with its tag.
     * executePendingTransactions commits it right away, so it can be found by tag as soon as this
     * returns.
     */
    private fun openAddTrackerFragment() {
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.INVISIBLE
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.homeCL, AddNewTrackerFragment(), "addTrackerToThisProfile")?.commit()
        activity?.supportFragmentManager?.executePendingTransactions()
    }

    private fun openTrackerSettingsFragment() {
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.INVISIBLE
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.homeCL, TrackerSettingsFragment(), "trackerSettingsFullScreen")?.commit()
        activity?.supportFragmentManager?.executePendingTransactions()
    }

    /**
     * Opens the dialog over homeCL without hiding the bottom navigation, unlike the two tracker
     * screens above.
     */
    private fun openChangeAccountPasswordFragment() {
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.homeCL, DialogChangePasswordAccountFragment(), "changePassword")?.commit()
        activity?.supportFragmentManager?.executePendingTransactions()
    }

    private fun openDeleteAccountFragment() {
        activity?.supportFragmentManager?.beginTransaction()
            ?.add(R.id.homeCL, DialogDeleteAccountFragment(), "deleteAccountFragment")?.commit()
        activity?.supportFragmentManager?.executePendingTransactions()
    }

    /**
     * Shows the indicator and hides it after delay milliseconds. The Timer is not a daemon, so its
     * thread keeps running until the task cancels it.
     */
    private fun setLoadingTimer(delay: Long) {
        requireView().findViewById<View>(R.id.loadingIndicatorInSettings).visibility = View.VISIBLE
        val timer = Timer("SettingUp", false)

        timer.schedule(object : TimerTask() {
            override fun run() {
                // Cancelling inside the one-shot task ends the timer thread, so each call leaves
                // no thread behind.
                timer.cancel()
                // Runs on the UI thread because views may only change there. The null-safe view
                // skips the update if the fragment's view is already gone.
                activity?.runOnUiThread { view?.findViewById<View>(R.id.loadingIndicatorInSettings)?.visibility = View.INVISIBLE }
            }
        }, delay)
    }

    private fun setFlagOfLanguageChangeButton() {
        // Defaults to "en" when nothing is saved. Without a context the name is null, and equals
        // with ignoreCase returns false for every branch.
        val currentLanguageName = context?.let { preferences.getString(it, "languageChosen", "en") }
        val languageButton = requireView().findViewById<ShapeableImageView>(R.id.languageChangeInSettings)
        // Matching ignores case, so "BG" also shows the Bulgarian flag. Any unlisted code keeps
        // the layout's default image.
        if (currentLanguageName.equals("bg", true)) {
            languageButton.setImageResource(R.drawable.bulgarian_flag)
        } else if (currentLanguageName.equals("en", true)) {
            languageButton.setImageResource(R.drawable.english_flag)
        } else if (currentLanguageName.equals("hu", true)) {
            languageButton.setImageResource(R.drawable.ic_hungary)
        } else if (currentLanguageName.equals("mk", true)) {
            languageButton.setImageResource(R.drawable.macedonian_flag)
        } else if (currentLanguageName.equals("el", true)) {
            languageButton.setImageResource(R.drawable.ic_greece)
        } else if (currentLanguageName.equals("de", true)) {
            languageButton.setImageResource(R.drawable.german_flag)
        } else if (currentLanguageName.equals("et", true)) {
            languageButton.setImageResource(R.drawable.ic_flag_estonia)
        } else if (currentLanguageName.equals("lv", true)) {
            languageButton.setImageResource(R.drawable.ic_flag_latvia)
        } else if (currentLanguageName.equals("lt", true)) {
            languageButton.setImageResource(R.drawable.ic_flag_lithuania)
        }
    }

    /**
     * Inflates without attaching to the container, because the fragment manager adds the view
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }
}
