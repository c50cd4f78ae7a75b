/*
 * Prompts for the app password and, when it matches the stored one, asks the server to restart the
 * currently selected tracker. validatePassword both checks the text and shows the loading
 * indicator. For that reason, OK and the keyboard Done action call it first and start
 * restartTracker only when it returns true. Cancel just removes this dialog from the child
 * fragment manager of the fragment tagged trackerSettingsFullScreen. While the dialog is still
 * added, the asynchronous callback hides the indicator and closes the dialog. It then either
 * confirms the restart with a toast or passes the response to Utils.handleErrorOnRequest.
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
import com.google.gson.JsonObject

import java.util.Objects

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogRestartTracker : Fragment()
{
    /**
     * Created in the init block, so it is ready before any listener reads the stored password.
     */
    private lateinit var preferences : MyPreferences

    companion object
    {
        const val RESTART_TRACKER_FRAGMENT_TAG = "restartTrackerTag"
    }

    init
    {
        preferences = MyPreferences()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?
    {
        return inflater.inflate(R.layout.fragment_restart_tracker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonOkRestartTracker).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view: View)
            {
                if(validatePassword())
                    restartTracker()
            }
        })

        requireView().findViewById<Button>(R.id.buttonCancelRestartTracker).setOnClickListener(object : View.OnClickListener
        {
            override fun onClick(view : View)
            {
                closeThisFragment()
            }
        })

        requireView().findViewById<EditText>(R.id.etPasswordForRestartTracker).setOnEditorActionListener(object: TextView.OnEditorActionListener
        {
            override fun onEditorAction(editText: TextView?, actionId: Int, keyEvent: KeyEvent?): Boolean
            {
                // Returning false below leaves the Done action unconsumed, so the editor's default
                // handling still runs after the check.
                if(actionId == EditorInfo.IME_ACTION_DONE)
                {
                    if(validatePassword())
                        restartTracker()
                }

                return false
            }
        });
    }

    /**
     * Returns true only for an exact match with the stored "password" entry, read with "no" as the
     * fallback argument. A null context leaves the stored value null, so the check fails. On
     * success it also shows the loading indicator, which the request callback hides again.
     */
    private fun validatePassword(): Boolean
    {
        var app_lock_password: String? = null

        if(context != null)
            app_lock_password = preferences.getString(context!!, "password", "no")

        var editText = requireView().findViewById<EditText>(R.id.etPasswordForRestartTracker)
        var password = editText.text.toString()

        var password_ok = password == app_lock_password

        if(password_ok)
        {
            requireView().findViewById<View>(R.id.loadingIndicatorRestart).visibility = View.VISIBLE
        }
        else
        {
            Toast.makeText(context, resources.getString(R.string.incorrect_pass), Toast.LENGTH_SHORT).show()
        }

        return password_ok
    }

    /**
     * The fragment tagged trackerSettingsFullScreen must exist; if it is missing, requireNonNull
     * throws NullPointerException before anything is removed.
     */
    private fun closeThisFragment()
    {
        val fragmentManager = this.activity?.supportFragmentManager
        val trackerSettings = Objects.requireNonNull(fragmentManager?.findFragmentByTag("trackerSettingsFullScreen"))!!

        trackerSettings.childFragmentManager.beginTransaction().remove(this).commit()
    }

    private fun restartTracker()
    {
        // Read at call time, so the restart targets whichever tracker is selected when the
        // password is accepted.
        var trackerId = TrackerInformationHandler.selectedTracker.id

        var apiService = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)

        apiService.restartTracker(Token.getAuthorization(), trackerId).enqueue(object : Callback<JsonObject>
        {
            override fun onFailure(call: Call<JsonObject>, t: Throwable)
            {
                // Skips the work if the reply arrives after the dialog was removed, since
                // requireView and resources would throw on a detached fragment.
                if (!isAdded) return
                requireView().findViewById<View>(R.id.loadingIndicatorRestart).visibility = View.INVISIBLE
                closeThisFragment()
                Toast.makeText(context, resources.getString(R.string.problem_sending_command), Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>)
            {
                if (!isAdded) return
                val response_isok = response.body()?.get("isok")?.asBoolean

                requireView().findViewById<View>(R.id.loadingIndicatorRestart).visibility = View.INVISIBLE
                // commit() only schedules the removal, so the rest of this callback still runs
                // with the fragment added.
                closeThisFragment()

                // Needs both HTTP 200 and isok true. For example, a 200 carrying isok false, or an
                // error reply with a null body, goes to the error handler instead of the restart
                // toast.
                val request_ok = (response.code() == 200 && response_isok == true)

                if(request_ok)
                {
                    Toast.makeText(context, R.string.tracker_restarting, Toast.LENGTH_SHORT).show()
                }
                else
                {
                    var applicationContext = activity?.applicationContext

                    if(applicationContext != null)
                        Utils.handleErrorOnRequest(applicationContext, response, resources)
                }
            }
        })
    }
}
