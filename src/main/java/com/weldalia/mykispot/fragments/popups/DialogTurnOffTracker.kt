/*
 * Shows a password prompt that asks the server to power off the currently selected tracker once
 * the entered text matches the password stored in preferences. The OK button or the keyboard's
 * Done action first runs validatePassword, which also shows the loading indicator on success, and
 * then turnOffTracker, which enqueues the Retrofit call. Both callback paths hide the indicator
 * and remove this fragment from its host's child fragment manager. They then report the outcome in
 * a toast or through Utils.handleErrorOnRequest.
 */
package com.weldalia.mykispot.fragments.popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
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

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogTurnOffTracker : Fragment() {

    private val preferences: MyPreferences = MyPreferences()

    companion object {
        const val TURN_OFF_TRACKER_FRAGMENT_TAG = "turnOffTrackerTag"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_turn_off_tracker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonOkTurnOffTracker).setOnClickListener {
            if (validatePassword()) {
                turnOffTracker()
            }
        }

        requireView().findViewById<Button>(R.id.buttonCancelTurnOffTracker).setOnClickListener {
            closeThisFragment()
        }

        requireView().findViewById<EditText>(R.id.etPasswordForTurnOffTracker).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE && validatePassword()) {
                turnOffTracker()
            }
            // Returning false leaves the action unconsumed, so the EditText still runs its own
            // handling of it.
            return@setOnEditorActionListener false
        }
    }

    private fun validatePassword(): Boolean {
        // With no stored value the default "no" is compared; if the fragment has no context the
        // saved value is null and no entered text can match it.
        val savedPassword = context?.let { this.preferences.getString(it, "password", "no") }
        val enteredPassword: String = requireView().findViewById<EditText>(R.id.etPasswordForTurnOffTracker).text.toString()
        return if (enteredPassword == savedPassword) {
            // A successful check already starts the loading state here, and only the request
            // callbacks clear it.
            requireView().findViewById<View>(R.id.loadingIndicatorTurnOff).visibility = View.VISIBLE
            true
        } else {
            Toast.makeText(context, resources.getString(R.string.incorrect_pass), Toast.LENGTH_SHORT).show()
            false
        }
    }

    /**
     * Relies on this fragment having been added through the child fragment manager of the fragment
     * tagged trackerSettingsFullScreen; if no such fragment is found, the cast throws.
     */
    private fun closeThisFragment() {
        (activity?.supportFragmentManager?.findFragmentByTag("trackerSettingsFullScreen") as Fragment)
            .childFragmentManager.beginTransaction().remove(this).commit()
    }


    private fun turnOffTracker() {
        val trackerId = TrackerInformationHandler.selectedTracker.id

        val apiInterface = RetrofitInstance.retrofitInstance.create(ApiInterface::class.java)
        apiInterface.powerOffTracker(Token.authorization, trackerId).enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // The response can arrive after the fragment is removed, when requireView and
                // resources would throw.
                if (!isAdded) return
                val isok: Boolean? = response.body()?.get("isok")?.asBoolean
                requireView().findViewById<View>(R.id.loadingIndicatorTurnOff).visibility = View.INVISIBLE
                closeThisFragment()
                // Success needs both HTTP 200 and an isok of true; a 200 whose body is missing or
                // has isok false goes to the error handler.
                if (response.code() == 200 && isok == true) {
                    Toast.makeText(context, R.string.tracker_powering_off, Toast.LENGTH_SHORT).show()
                } else {
                    activity?.applicationContext?.let {
                        Utils.handleErrorOnRequest(it, response, resources)
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                if (!isAdded) return
                requireView().findViewById<View>(R.id.loadingIndicatorTurnOff).visibility = View.INVISIBLE
                closeThisFragment()
                Toast.makeText(context, resources.getString(R.string.problem_sending_command), Toast.LENGTH_SHORT).show()
            }
        })
    }
}
