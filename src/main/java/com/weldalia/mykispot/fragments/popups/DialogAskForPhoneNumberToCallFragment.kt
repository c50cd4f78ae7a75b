/*
 * Shows a popup where the user enters a phone number and asks the server to make the selected
 * tracker call that number. The field is prefilled with the stored user phone. Cancel removes the
 * popup and shows the bottom navigation again. The call button sends the request through Retrofit,
 * and only a successful reply closes the popup the same way. Both callbacks return early once the
 * fragment is no longer added, since they use its context and resources.
 */
package com.weldalia.mykispot.fragments.popups

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.UserInformationHandler
import com.weldalia.mykispot.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogAskForPhoneNumberToCallFragment : Fragment() {

    companion object{
        const val ASK_FOR_NUMBER_DIALOG_TAG = "askForNumberFragment"
    }

    /**
     * Read once when the fragment instance is constructed, not each time the view is shown.
     */
    private val userPhoneNumber = UserInformationHandler.getUserPhone()

    //on create view
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_ask_for_phone_number_to_call, container, false)
    }

    /**
     *after the view is created
     *we implemented onClickListeners for 2 buttons
     */

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<Button>(R.id.buttonCancelCallNumber).setOnClickListener {
            closeFragment()
        }

        requireView().findViewById<Button>(R.id.buttonCallNumber).setOnClickListener {
            makeTrackerToForceCallNumber()
        }

        // Posting defers setText to the view's message queue, so the prefill runs after
        // onViewCreated has returned.
        requireView().findViewById<EditText>(R.id.etPhoneForCalling).post {
            requireView().findViewById<EditText>(R.id.etPhoneForCalling).setText(userPhoneNumber)
        }
    }

    /**
     * closing the fragment
     */
     private fun closeFragment() {
        // Removes only this fragment from the activity's manager. The safe calls make both lines
        // do nothing when the fragment has no activity.
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
    }

    //service call to force the tracker to call the entered number
    private fun makeTrackerToForceCallNumber(){
        val idTracker = TrackerInformationHandler.getSelectedTracker().id

        // Sent exactly as typed; an empty field is not checked here and goes to the server as an
        // empty string.
        var numberToCall = requireView().findViewById<EditText>(R.id.etPhoneForCalling).text.toString()

        val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        val result = apiInterface.makeTrackerForceCallNumber(Token.authorization, idTracker, numberToCall)

        result.enqueue(object: Callback<JsonObject>{
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // The reply can arrive after the popup was closed; without this return, resources
                // and context would be used on a detached fragment.
                if (!isAdded) return
                // Both HTTP 200 and an "isok" value of true are needed; a missing body or field
                // yields null, which is not true, so it falls to the error handler.
                if (response.code() == 200 && response.body()?.get("isok")?.asBoolean == true){
                    Toast.makeText(context, resources.getString(R.string.call_initialized), Toast.LENGTH_SHORT).show()
                    closeFragment()
                }else{
                    activity?.applicationContext?.let { Utils.handleErrorOnRequest(it , response, resources) }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (!isAdded) return
                // The popup stays open, so the user can retry.
                Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
            }
        })
    }
}
