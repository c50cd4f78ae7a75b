/*
 * Switches battery save mode on the selected tracker. If the mode is already "1", onCreateView
 * sends "0" at once and returns no view, so no dialog appears. Otherwise it inflates a
 * confirmation popup whose activate button sends "1". A successful reply sets the shared companion
 * flag and reloads trackers on HomeActivity. It then removes this fragment from the manager
 * matching the caller tag stored in the arguments. onAttach reads that tag before onCreateView, so
 * both the view and no-view paths know where to close from.
 */
package com.weldalia.mykispot.fragments.popups

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.HomeActivity
import com.weldalia.mykispot.fragments.TrackerSettingsFragment
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogBatterySaveModeFragment : Fragment() {

    /**
     * Stays empty when no caller tag is passed; then neither branch in closeThisFragment matches
     * and the fragment is not removed.
     */
    private var fromWhereWeOpenedThisFragment = ""

    companion object{
        /**
         * Companion state shared by every instance. It is written in onViewCreated and after a
         * successful reply, and read when closing to update the tracker settings UI.
         */
        var isBatteryModeOn = false

        const val CALLED_FROM_QUICK_SETTINGS = "quickSettingCallSamuraiJack"
        const val CALLED_FROM_TRACKER_SETTINGS = "trackerSettingCallSamuraiJack"
        const val BATTERY_SAVE_MODE = "batterySaveMode"
        const val WHERE_IS_THIS_FRAGMENT_CALLED = "where"

        @JvmStatic
        fun newInstance(fromWhereWeCalledIT: String) =
            DialogBatterySaveModeFragment().apply {
                arguments = Bundle().apply {
                    // This literal equals WHERE_IS_THIS_FRAGMENT_CALLED, the key onAttach reads
                    // back.
                    putString("where", fromWhereWeCalledIT)
                }
            }

    }

    //on create view method
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Example: a tracker with batterySaveMode "1" gets a request with "0" and null is
        // returned, so onViewCreated never runs and no buttons are wired.
        return if ((TrackerInformationHandler.getSelectedTracker().batterySaveMode == "1")) {
            batterySaveMode("0")
            null
        } else {
            inflater.inflate(R.layout.fragment_battery_save_mode_dialog, container, false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        isBatteryModeOn = TrackerInformationHandler.getSelectedTracker().batterySaveMode == "1"

        requireView().findViewById<Button>(R.id.buttonCancelWhenBatterySaveModeIsDeactivate).setOnClickListener {
            closeThisFragment()
        }

        requireView().findViewById<Button>(R.id.buttonActivateBatterySaveMode).setOnClickListener {
            batterySaveMode("1")
        }
    }

    //attach the context
    override fun onAttach(context: Context) {
        super.onAttach(context)
        //catch the arguments

        arguments?.let {
            // onAttach precedes onCreateView, so the origin is set even when onCreateView
            // immediately sends the deactivation request.
            it.getString(WHERE_IS_THIS_FRAGMENT_CALLED)?.let {
                    where ->
                fromWhereWeOpenedThisFragment = where
            }
        }
    }

    //when we closeing the fragment
    private fun closeThisFragment(){
        //reloading the trackers information
        (activity as HomeActivity).loadTrackersInformation()

        //depending of where the fragment was called we closing it
        if (fromWhereWeOpenedThisFragment == CALLED_FROM_TRACKER_SETTINGS){
            // Expects the tracker settings fragment under this tag, because this popup is then
            // removed from that fragment's child manager.
            val trackerFragment = activity?.supportFragmentManager?.findFragmentByTag("trackerSettingsFullScreen") as TrackerSettingsFragment
            //calling the function for updating battery mode ui
            trackerFragment.updateBatteryMode(isBatteryModeOn)
            //after that we remove the fragment
            trackerFragment.childFragmentManager.beginTransaction().remove(this).commit()
        }else if (fromWhereWeOpenedThisFragment == CALLED_FROM_QUICK_SETTINGS){
            // From quick settings the popup lives in the activity's manager, so it is removed
            // there.
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        }
    }

    //service call to activate or deactivate battery save mode on tracker
    private fun batterySaveMode(activateBatteryModeReciver: String) {
        val idTracker = TrackerInformationHandler.getSelectedTracker().id

        val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        // The setting name is fixed; the value is "1" to switch on and "0" to switch off.
        val result = apiInterface.batterySave(Token.authorization, idTracker, "battery_save_mode", activateBatteryModeReciver)

        result.enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                //is it activate or deactivate battery mode
                if (response.code() == 200 && response.body()?.get("isok")?.asBoolean == true) {
                    if (activateBatteryModeReciver == "1") {
                        //happy results
                        Toast.makeText(context, R.string.battery_save_mode_on, Toast.LENGTH_SHORT).show()
                        // Set before closing so that updateBatteryMode receives the new state.
                        isBatteryModeOn = true
                        closeThisFragment()
                    } else {
                        //happy results
                        Toast.makeText(context, R.string.battery_save_mode_off, Toast.LENGTH_SHORT).show()
                        isBatteryModeOn = false
                        closeThisFragment()
                    }
                } else {
                    //sad results
                    activity?.applicationContext?.let { Utils.handleErrorOnRequest(it , response, resources) }
                }
            }

            // A failed request leaves the flag unchanged and keeps the popup open.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()

            }
        })
    }

}
