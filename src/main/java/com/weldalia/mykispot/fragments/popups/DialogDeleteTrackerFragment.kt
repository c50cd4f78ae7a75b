/*
 * Shows a password prompt and, once the typed text matches the stored password, asks the server to
 * delete the currently selected tracker. The OK button and the keyboard Done action both run
 * validatePassword and then deleteTracker. Cancel only removes this dialog from the child fragment
 * manager of the fragment tagged trackerSettingsFullScreen. The request runs asynchronously
 * through Retrofit. On success the callback removes the whole settings fragment, shows the bottom
 * navigation again, drops the tracker's push registration and asks HomeActivity to reload its
 * trackers; any other outcome shows an error.
 */
package com.weldalia.mykispot.fragments.popups

import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.NotificationsHandler
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.HomeActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject

import java.util.Objects

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogDeleteTrackerFragment : Fragment()
{
    /**
     * Built in the init block, so it exists before any listener reads the stored password.
     */
    private lateinit var preferences : MyPreferences

    companion object
    {
        const val DELETE_TRACKER_FRAGMENT_TAG = "deleteTrackerFragment"
    }

    init {
        preferences = MyPreferences()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_delete_tracker_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Deletion starts only after the password check passes; a wrong password leaves the dialog
        // open and shows a toast.
        requireView().findViewById<Button>(R.id.buttonOkDeleteTracker).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View ) {

                if(validatePassword())
                    deleteTracker()
            }
        })

        requireView().findViewById<Button>(R.id.buttonCancelDeleteTracker).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View ) {
                closeThisFragment()
            }
        })

        requireView().findViewById<EditText>(R.id.etPasswordForDeleteTracker).setOnEditorActionListener(object: TextView.OnEditorActionListener
        {
            override fun onEditorAction(editText: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean
            {
                // Returning false below leaves the action unconsumed, so the editor's default Done
                // handling still runs after the check.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if(validatePassword())
                        deleteTracker()
                }
                return false
            }
        });
    }

    /**
     * Compares the typed text with the stored "password" entry, read with "no" as the fallback
     * argument. If there is no context, the stored value stays null, and since the field text is
     * never null the check fails. Returns true only on an exact match.
     */
    private fun validatePassword(): Boolean
    {
        var context = context

        var app_lock_password: String? = null

        if(context != null)
            app_lock_password = preferences.getString(context, "password", "no")

        var editText = requireView().findViewById<EditText>(R.id.etPasswordForDeleteTracker)

        var password = editText.text.toString()

        var password_ok = password == app_lock_password

        if(!password_ok)
            Toast.makeText(context, resources.getString(R.string.incorrect_pass), Toast.LENGTH_SHORT).show()

        return password_ok
    }

    /**
     * The dialog lives in the child fragment manager of the fragment tagged
     * trackerSettingsFullScreen; if that fragment is not found, requireNonNull throws
     * NullPointerException.
     */
    private fun closeThisFragment()
    {
        val fragmentManager = this.activity?.supportFragmentManager
        val trackerSettings = Objects.requireNonNull(fragmentManager?.findFragmentByTag("trackerSettingsFullScreen"))!!

        trackerSettings.childFragmentManager.beginTransaction().remove(this).commit()
    }

    private fun deleteTracker()
    {
        // Captured before the request, so the callback unregisters the same id even if the
        // selection changes while the call is in flight.
        var trackerId = TrackerInformationHandler.selectedTracker.id

        var apiService = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)

        apiService.deleteTracker(Token.getAuthorization(), trackerId).enqueue(object : Callback<JsonObject>
        {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>)
            {
                // The reply may arrive after the dialog was removed; without this guard, the
                // resources and activity lookups below would fail on a detached fragment.
                if (!isAdded) return
                var responseBody = response.body()

                var response_code = response.code()
                var response_isok = responseBody?.get("isok")?.asBoolean

                // Success needs both HTTP 200 and a body field isok set to true. For example, a
                // 200 with isok false, or a non-2xx reply whose body() is null, takes the error
                // branch.
                var request_ok = (response_code == 200 && response_isok == true)

                if(request_ok)
                {
                    val fragmentManager = this@DialogDeleteTrackerFragment.activity?.supportFragmentManager
                    val trackerSettings = Objects.requireNonNull(fragmentManager?.findFragmentByTag("trackerSettingsFullScreen"))!!
                    // Removing the parent settings fragment also takes this dialog with it,
                    // because the dialog sits in that fragment's child manager.
                    fragmentManager?.beginTransaction()?.remove(trackerSettings)?.commit()

                    activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE

                    activity?.applicationContext?.let { NotificationsHandler.unregisterFCMOneDevice(it, trackerId) }

                    // Throws if the host activity is not a HomeActivity.
                    (activity as HomeActivity).loadTrackersInformation()

                    Toast.makeText(context, resources.getString(R.string.tracker_deleted), Toast.LENGTH_SHORT).show()
                }
                else
                {
                    // The error is reported only while an application context is reachable.
                    var applicationContext = activity?.applicationContext

                    if(applicationContext != null)
                        Utils.handleErrorOnRequest(applicationContext, response, resources)
                }
            }

            // Covers transport failures, where no HTTP response exists at all.
            override fun onFailure(call: Call<JsonObject>, t: Throwable)
            {
                if (!isAdded) return
                Toast.makeText(context, resources.getString(R.string.problem_sending_command), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
