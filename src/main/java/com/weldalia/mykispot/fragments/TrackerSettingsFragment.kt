/*
 * Shows and edits the settings of the tracker held in TrackerInformationHandler.selectedTracker,
 * filling every field from that shared state once the view exists. Most rows open a dialog or
 * sub-screen added over the trackerSettingsFragment container. Name and phone edits go to the
 * server together through changeNameOrPhoneOfTracker. On success, updatePhoneAndNameFields reloads
 * the tracker and refreshes HomeActivity's list. The spinner uses HomeActivity's adapter and
 * passes tracker switches back to the activity. Several paths cast the host to HomeActivity, so
 * that cast throws under any other host.
 */
package com.weldalia.mykispot.fragments

import android.content.DialogInterface
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.ProfileImageHandler
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.fragments.popups.DialogBatterySaveModeFragment
import com.weldalia.mykispot.fragments.popups.DialogDeleteTrackerFragment
import com.weldalia.mykispot.fragments.popups.DialogResetTrackerFragment
import com.weldalia.mykispot.fragments.popups.DialogRestartTracker
import com.weldalia.mykispot.fragments.popups.DialogTurnOffTracker
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonObject
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class TrackerSettingsFragment : Fragment() {

  companion object {
    const val TRACKER_SETTINGS_TAG: String = "trackerSettingsFullScreen"
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
    return inflater.inflate(R.layout.fragment_tracker_settings, container, false)
  }

  /**
   * Listeners are attached before setSpinner. The adapter and selection set there may then fire
   * onItemSelected, which ignores the current index. The battery-save row is hidden for "asset"
   * mode. The switch is on only when batterySaveMode is exactly "1", so any other value or null
   * leaves it off. The loading indicator starts hidden and is shown again only when the user picks
   * a different tracker.
   */
  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    setListeners()
    val selectedTracker = TrackerInformationHandler.selectedTracker
    if (selectedTracker.mode == "asset") {
      requireView().findViewById<View>(R.id.llBatterySave).visibility = View.GONE
    }
    if (ProfileImageHandler.uriImageGlobal != null) {
      requireView().findViewById<ShapeableImageView>(R.id.imageInTrackerSettings).setImageURI(ProfileImageHandler.uriImageGlobal)
    }
    setSpinner()
    requireView().findViewById<Switch>(R.id.switchBatterySaveInSettings).isChecked =
      selectedTracker.batterySaveMode == "1"
    requireView().findViewById<EditText>(R.id.etNameOfTrackerInTrackerSettings).setText(
      selectedTracker.nickname
    )
    requireView().findViewById<EditText>(R.id.etPhoneNumberInTrackerSettings).setText(
      selectedTracker.phoneNumber
    )
    requireView().findViewById<TextView>(R.id.tvImeiOfTracker).setText(selectedTracker.id)
    requireView().findViewById<View>(R.id.loadingIndicatorInTrackerSettings).visibility = View.INVISIBLE
  }

  /**
   * Sets only the switch, not the stored mode. requireView throws if this fragment has no view at
   * the time of the call.
   */
  fun updateBatteryMode(status: Boolean) {
    requireView().findViewById<Switch>(R.id.switchBatterySaveInSettings).isChecked = status
  }

  internal fun updatePhoneAndNameFields() {
    val selectedTracker = TrackerInformationHandler.selectedTracker
    // The host is cast and captured before the request. The callback below can then reach the
    // activity even after this screen is removed.
    val home = activity as HomeActivity

    // Reloads the tracker from the server, then overwrites both fields with the stored values and
    // refreshes the activity's tracker list (the fields only while this screen is still shown).
    TrackerInformationHandler.getTrackerInformation(selectedTracker.id) { isSuccessful ->
      if (isSuccessful) {
        if (view != null) {
          requireView().findViewById<EditText>(R.id.etNameOfTrackerInTrackerSettings).setText(
            TrackerInformationHandler.selectedTracker.nickname
          )
          requireView().findViewById<EditText>(R.id.etPhoneNumberInTrackerSettings).setText(
            TrackerInformationHandler.selectedTracker.phoneNumber
          )
        }
        home.loadTrackersInformation()
      } else {
        // Shown only when the reload fails, not when the save itself fails; on home, since this
        // screen may be gone by then.
        Toast.makeText(home, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
      }
    }
  }

  /**
   * With exactly one tracker the dropdown button is hidden and the spinner is disabled. With two
   * or more both are available.
   */
  private fun setSpinner() {
    if (TrackerInformationHandler.allTrackers.size == 1) {
      requireView().findViewById<View>(R.id.ibShowSpinnerInSettings).visibility = View.GONE
      requireView().findViewById<Spinner>(R.id.spinnerInTrackerSettings).isEnabled = false
    } else {
      requireView().findViewById<View>(R.id.ibShowSpinnerInSettings).visibility = View.VISIBLE
      requireView().findViewById<Spinner>(R.id.spinnerInTrackerSettings).isEnabled = true
    }
    if (requireView().findViewById<View>(R.id.spinnerInTrackerSettings) != null) {
      requireView().findViewById<Spinner>(R.id.spinnerInTrackerSettings).adapter =
        (activity as HomeActivity).adapter
    }
    // Selecting selectedTrackerIndex matches the guard in onItemSelected, so this initial
    // selection starts no tracker reload.
    requireView().findViewById<Spinner>(R.id.spinnerInTrackerSettings).setSelection(TrackerInformationHandler.selectedTrackerIndex)
  }

  private fun setListeners() {
    // Each row commits an add on childFragmentManager and then runs executePendingTransactions.
    // The added fragment is attached before the click handler returns rather than on a later
    // frame. Each click adds a new instance with the same tag.
    requireView().findViewById<LinearLayout>(R.id.llPersonalize).setOnClickListener {
      childFragmentManager.beginTransaction()
        .add(R.id.trackerSettingsFragment, PersonalizeFragment(), "personalize").commit()
      childFragmentManager.executePendingTransactions()
    }

    requireView().findViewById<LinearLayout>(R.id.llTurnOFF).setOnClickListener {
      childFragmentManager.beginTransaction()
        .add(R.id.trackerSettingsFragment, DialogTurnOffTracker(), "turnOffTrackerTag").commit()
      childFragmentManager.executePendingTransactions()
    }

    requireView().findViewById<LinearLayout>(R.id.llRestart).setOnClickListener {
      childFragmentManager.beginTransaction()
        .add(R.id.trackerSettingsFragment, DialogRestartTracker(), "restartTrackerTag").commit()
      childFragmentManager.executePendingTransactions()
    }

    requireView().findViewById<RelativeLayout>(R.id.llBatterySave).setOnClickListener {
      val batterySaveModeFragment =
        DialogBatterySaveModeFragment.newInstance("trackerSettingCallSamuraiJack")
      childFragmentManager.beginTransaction()
        .add(R.id.trackerSettingsFragment, batterySaveModeFragment, "batterySaveMode")
        .commit()
      childFragmentManager.executePendingTransactions()
    }


    // The crop flow is started from the host activity, so its result is delivered to the activity
    // rather than to this fragment. When the fragment is detached and activity is null, the tap
    // does nothing.
    requireView().findViewById<ShapeableImageView>(R.id.imageInTrackerSettings).setOnClickListener {
      val hostActivity = activity
      if (hostActivity != null) {
        CropImage.activity()
          .setAspectRatio(1, 1) // square crop - 1:1 ratio
          .setGuidelines(CropImageView.Guidelines.ON)
          .start(hostActivity)
      }

    }


    // Done sends both the name and the phone field, since the flag is true, not just the name. Any
    // other editor action discards the typed text and restores the stored nickname. Returning
    // false leaves the event to the default handling.
    requireView().findViewById<EditText>(R.id.etNameOfTrackerInTrackerSettings).setOnEditorActionListener(object :
      TextView.OnEditorActionListener {
      override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          changeNameOrPhoneOfTracker(true) { isSuccessful ->
            if (isSuccessful) {
              updatePhoneAndNameFields()
              // Only success gets a toast here. A network failure yields false and nothing is
              // shown. An error response never reaches this callback.
              Toast.makeText(context, R.string.name_changed_successfully, Toast.LENGTH_SHORT).show()
            }
          }
        } else {
          requireView().findViewById<EditText>(R.id.etNameOfTrackerInTrackerSettings).setText(
            TrackerInformationHandler.selectedTracker.nickname
          )
        }
        return false
      }
    })

    requireView().findViewById<EditText>(R.id.etPhoneNumberInTrackerSettings).setOnEditorActionListener(object :
      TextView.OnEditorActionListener {
      override fun onEditorAction(view: TextView, actionId: Int, event: KeyEvent?): Boolean {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
          // Same flow as the name field: both fields are sent, and only success is acknowledged.
          changeNameOrPhoneOfTracker(true) { isSuccessful ->
            if (isSuccessful) {
              updatePhoneAndNameFields()
              Toast.makeText(context, R.string.number_changed_successfully, Toast.LENGTH_SHORT).show()
            }
          }
        } else {
          requireView().findViewById<EditText>(R.id.etPhoneNumberInTrackerSettings).setText(
            TrackerInformationHandler.selectedTracker.phoneNumber
          )
        }
        return false
      }
    })

    requireView().findViewById<LinearLayout>(R.id.llDeviceMode).setOnClickListener {
      childFragmentManager.beginTransaction().add(
        R.id.trackerSettingsFragment,
        DeviceModeFromSettingsFragment(),
        "deviceModeFromSettings"
      ).commit()
      childFragmentManager.executePendingTransactions()
    }

    requireView().findViewById<LinearLayout>(R.id.llDeleteTracker).setOnClickListener {
      // The last remaining tracker cannot be deleted. A plain message with a do-nothing OK button
      // is shown instead of the delete dialog.
      if (TrackerInformationHandler.allTrackers.size == 1) {
        showDialogOK(resources.getString(R.string.cant_delete_last_tracker),
          object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {}
          })
      } else {
        openDeleteTrackerFragment()
      }
    }

    // Unlike the other rows, this adds DNDFragment through the activity's supportFragmentManager.
    // The fragment belongs to the activity, not to this fragment, and the container id is resolved
    // in the activity's layout.
    requireView().findViewById<LinearLayout>(R.id.llDndMode).setOnClickListener {
      (activity as HomeActivity).supportFragmentManager.beginTransaction()
        .add(R.id.trackerSettingsFragment, DNDFragment(), "dndTag").commit()
      (activity as HomeActivity).supportFragmentManager.executePendingTransactions()
    }

    requireView().findViewById<LinearLayout>(R.id.llFullReset).setOnClickListener {
      childFragmentManager.beginTransaction()
        .add(R.id.trackerSettingsFragment, DialogResetTrackerFragment(), "resetTrackerFragment").commit()
      childFragmentManager.executePendingTransactions()
    }

    requireView().findViewById<ImageButton>(R.id.backButtonInTrackerSettings).setOnClickListener(object : View.OnClickListener {
      override fun onClick(view: View) {
        // Leaving first saves the name and phone. The screen is removed and the bottom navigation
        // is shown again only when the save succeeds. On failure the screen stays open with the
        // edited text.
        changeNameOrPhoneOfTracker(true) { isSuccessful ->
          if (isSuccessful) {
            updatePhoneAndNameFields()
            activity?.supportFragmentManager?.beginTransaction()?.remove(this@TrackerSettingsFragment)?.commit()
            if ((activity != null) && activity!!.findViewById<View>(R.id.bttm_nav) != null) {
              activity!!.findViewById<View>(R.id.bttm_nav).visibility = View.VISIBLE
            }
          }
        }
      }
    })

    requireView().findViewById<LinearLayout>(R.id.llSosNumbersOfTracker).setOnClickListener {
      childFragmentManager.beginTransaction()
        .add(R.id.trackerSettingsFragment, SosAndWhitelistFragment(), "sosWhitelistTag")
        .commit()
      childFragmentManager.executePendingTransactions()
    }


    requireView().findViewById<Spinner>(R.id.spinnerInTrackerSettings).onItemSelectedListener =
      object : AdapterView.OnItemSelectedListener {
        // Positions equal to the current index, such as the initial setSelection, are ignored. For
        // a new position the loader is shown and HomeActivity.selectNewTracker does the switch.
        // Nothing in this fragment hides the loader again afterwards.
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
          if (position != TrackerInformationHandler.selectedTrackerIndex) {
            requireView().findViewById<View>(R.id.loadingIndicatorInTrackerSettings).visibility = View.VISIBLE
            (activity as HomeActivity).selectNewTracker(position)
          }
        }

        override fun onNothingSelected(parent: AdapterView<*>) {}
      }
  }

  /**
   * When the fragment is detached, no dialog is shown and the listener is never called.
   */
  private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
    if (activity != null) {
      AlertDialog.Builder(activity!!)
        .setMessage(message)
        .setPositiveButton("OK", okListener)
        .create()
        .show()
    }
  }

  /**
   * The field texts are read when the call is made, not when the response arrives. When the flag
   * is false the params map stays empty, yet the request is still sent. onResult(true) fires only
   * for HTTP 200 with "isok" true, and onResult(false) only on transport failure. Other responses
   * are reported through Utils.handleErrorOnRequest without calling onResult, so callers get no
   * callback for them.
   */
  internal fun changeNameOrPhoneOfTracker(isCalledForChangingName: Boolean, onResult: (status: Boolean) -> Unit) {
    val apiInterface = RetrofitInstance.retrofitInstance.create(
      ApiInterface::class.java
    )
    val params: HashMap<String, String> = HashMap()
    if (isCalledForChangingName) {
      params["watchId"] = TrackerInformationHandler.selectedTracker.id
      params["watchName"] =
        requireView().findViewById<EditText>(R.id.etNameOfTrackerInTrackerSettings).text.toString()
      params["watchPhone"] =
        requireView().findViewById<EditText>(R.id.etPhoneNumberInTrackerSettings).text.toString()
    }
    val call = apiInterface.changeTrackerNameOrPhone(Token.authorization, params)
    call.enqueue(object : Callback<JsonObject?> {
      override fun onResponse(call: Call<JsonObject?>?, response: Response<JsonObject?>) {
        // Nothing is shown once the screen is closed; the save stands on the server.
        if (!isAdded) return
        // A null body, a missing "isok" key or a false value all lead to the error branch.
        val isok = response.body()?.get("isok")?.asBoolean
        if (response.code() == 200 && isok == true) {
          onResult(true)
        } else {
          if (activity != null) {
            // resources requires the fragment to be attached, which the isAdded check above
            // guarantees at this point.
            if (activity?.applicationContext != null) Utils.handleErrorOnRequest(activity!!.applicationContext, response, resources)
          }
        }
      }

      // This runs even when the fragment is no longer added. Every caller in this class acts only
      // on true, so false has no visible effect.
      override fun onFailure(call: Call<JsonObject?>?, t: Throwable?) {
        onResult(false)
      }
    })
  }

  /**
   * Opened only when more than one tracker exists, as checked by the delete row.
   */
  private fun openDeleteTrackerFragment() {
    childFragmentManager.beginTransaction()
      .add(R.id.trackerSettingsFragment, DialogDeleteTrackerFragment(), "deleteTrackerFragment").commit()
    childFragmentManager.executePendingTransactions()
  }
}
