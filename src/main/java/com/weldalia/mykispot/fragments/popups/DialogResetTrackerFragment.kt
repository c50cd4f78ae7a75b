/*
 * Shows a password prompt and, when the typed text matches the stored password, sends a reset
 * request for the currently selected tracker. The Reset button and the keyboard Done action both
 * go through validatePasswordAndResetTracker, which shows a loading indicator before starting the
 * call. Cancel only removes this dialog from the child fragment manager of the fragment tagged
 * trackerSettingsFullScreen. While the dialog is still added, the callback hides the indicator and
 * closes the dialog whatever the server answers. On success it also asks HomeActivity to reload
 * the tracker list; otherwise it passes the response to Utils.handleErrorOnRequest.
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
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.HomeActivity
import com.google.gson.JsonObject

import java.util.Objects

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogResetTrackerFragment : Fragment()
{
    companion object
    {
        const val RESET_TRACKER_FRAGMENT_TAG = "resetTrackerFragment"
    }

    /**
     * Created in the init block, so the stored password can be read as soon as a listener fires.
     */
    private lateinit var preferences : MyPreferences

    init
    {
        preferences = MyPreferences()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonResetTracker).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View ) {
                validatePasswordAndResetTracker()
            }
        })

        requireView().findViewById<Button>(R.id.buttonCancelResetTracker).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View ) {
                closeThisFragment()
            }
        })

        requireView().findViewById<EditText>(R.id.etPasswordForResetTracker).setOnEditorActionListener(object: TextView.OnEditorActionListener
        {
            override fun onEditorAction(editText: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean
            {
                // Returning false keeps the Done action unconsumed, so the editor's default
                // handling still follows the check.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    validatePasswordAndResetTracker()

                return false
            }
        });
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_reset_tracker_dialog, container, false)
    }

    /**
     * Requires the fragment tagged trackerSettingsFullScreen to be present; otherwise
     * requireNonNull throws NullPointerException.
     */
    private fun closeThisFragment()
    {
        val fragmentManager = this.activity?.supportFragmentManager
        val trackerSettings = Objects.requireNonNull(fragmentManager?.findFragmentByTag("trackerSettingsFullScreen"))!!
        trackerSettings.childFragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * Reads the stored "password" entry with "no" as the fallback argument and compares it with
     * the typed text. With no application context, the stored value stays null and the comparison
     * fails. The indicator is shown before resetTracker starts, so it stays visible for the whole
     * request.
     */
    private fun validatePasswordAndResetTracker()
    {
        var app_pass: String? = null

        if(activity?.applicationContext != null)
            app_pass = preferences.getString(activity?.applicationContext!!, "password", "no")

        var editText = requireView().findViewById<EditText>(R.id.etPasswordForResetTracker)
        var password_is_ok = editText.text.toString().equals(app_pass)

        if(password_is_ok)
        {
            requireView().findViewById<View>(R.id.loadingIndicatorReset).visibility = View.VISIBLE

            resetTracker()
        }
        else
        {
            Toast.makeText(context, resources.getString(R.string.incorrect_pass), Toast.LENGTH_SHORT).show()
        }
    }

    private fun resetTracker()
    {
        // Read at call time, so the reset targets whichever tracker is selected when the password
        // is confirmed.
        var trackerId = TrackerInformationHandler.selectedTracker.id

        var apiService = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)

        apiService.resetTracker(Token.getAuthorization(), trackerId).enqueue(object : Callback<JsonObject>
        {
            override fun onFailure(call: Call<JsonObject>, t: Throwable)
            {
                // Guards against a reply that arrives after the dialog was removed, when
                // requireView and resources would throw.
                if (!isAdded) return
                requireView().findViewById<View>(R.id.loadingIndicatorReset).visibility = View.INVISIBLE
                closeThisFragment()
                Toast.makeText(context, resources.getString(R.string.problem_sending_command), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>)
            {
                if (!isAdded) return
                var response_isok = response.body()?.get("isok")?.asBoolean

                requireView().findViewById<View>(R.id.loadingIndicatorReset).visibility = View.INVISIBLE
                // commit() only schedules the removal, so the view that requireView returns later
                // in this callback is still present.
                closeThisFragment()

                // Both HTTP 200 and isok true are needed; a 200 with isok false, or a missing
                // body, goes to the error handler.
                val request_ok = (response.code() == 200 && response_isok == true)

                if(request_ok)
                {
                    Toast.makeText(context, R.string.tracker_reseted, Toast.LENGTH_SHORT).show()

                    (activity as HomeActivity).loadTrackersInformation()
                    closeThisFragment()
                }
                else
                {
                    var applicationContext = activity?.applicationContext

                    if(applicationContext != null)
                        Utils.handleErrorOnRequest(applicationContext, response, resources)
                }

                // Shows the Reset button again whichever branch ran.
                requireView().findViewById<Button>(R.id.buttonResetTracker).visibility = View.VISIBLE
            }
        })
    }
}
