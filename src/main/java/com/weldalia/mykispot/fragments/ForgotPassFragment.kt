/*
 * Shows a forgot-password screen where the user enters an email and a tracker ID, typed by hand or
 * filled in from a QR scan, and asks the server for a password reset. The Next button first shows
 * the loading indicator. makeValidation then either hides it again with a toast or lets
 * resetPassword send the Retrofit request, whose callbacks hide it once the reply or failure
 * arrives. On a successful reply the fragment removes itself from the activity's fragment manager.
 * Both the Next handler and closeThisFragment cast the host to LoginActivity, so the fragment has
 * to be shown inside that activity.
 */
package com.weldalia.mykispot.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.SupportHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.LoginActivity
import com.google.gson.JsonObject
import com.google.zxing.integration.android.IntentIntegrator
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Fragment that controls the forgot password screen
 */

class ForgotPassFragment : Fragment() {

    companion object{
        const val FORGOT_PASS_FRAGMENT = "forgotPassFragment"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<ImageButton>(R.id.supportInForgotPass).setOnClickListener {
            // Every time the support button is clicked the loading progress bar is set to visible
            requireView().findViewById<View>(R.id.loadingIndicatorInForgotPass).visibility = View.VISIBLE
            // The isOpened value is ignored, so the indicator is hidden whatever the dialog
            // reports.
            SupportHandler.showSupportDialog(this.context, 0) {isOpened ->
                // Once the dialog reports back, the loading progress bar is hidden again
                requireView().findViewById<View>(R.id.loadingIndicatorInForgotPass).visibility = View.INVISIBLE
            }
        }

        // When the QR code button is clicked then the intent to open an activity to read a QR code is started
        requireView().findViewById<ImageView>(R.id.ivQRcodeScannerInForgotPass).setOnClickListener {
            // Creating the integrator for this fragment sends the scan result back to this
            // fragment's onActivityResult rather than to the activity's.
            val qrScanner: IntentIntegrator = IntentIntegrator.forSupportFragment(this)
            qrScanner.setBeepEnabled(false)
            qrScanner.initiateScan()
        }

        // The indicator is made visible before validation runs, so every false return in
        // makeValidation must hide it again, and on success the request callbacks take over hiding
        // it.
        requireView().findViewById<Button>(R.id.btnNextInForgotPass).setOnClickListener {
            (activity as LoginActivity).hideKeyboardInLoginActivity()
            // Every time the sending buttons is clicked the loading progress bar is made visible
            requireView().findViewById<View>(R.id.loadingIndicatorInForgotPass).visibility = View.VISIBLE

            if (makeValidation()){
                resetPassword()
            }
        }

    }


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_forgot_pass, container, false)
    }

    /**
     * Method that confirms the fields
     * @return true if fields are good as false if anyone isn't
     */
    private fun makeValidation(): Boolean{

        // Both the tracker ID and user Email fields are read
        val userEmail = requireView().findViewById<EditText>(R.id.etEmailInForgotPass).text
        if (userEmail.isNotEmpty()) {
            val trackerID = requireView().findViewById<EditText>(R.id.etTrackerIDInForgotPass).text
            if (trackerID.isNotEmpty()){
                // The format is checked only after both fields are non-empty.
                // Patterns.EMAIL_ADDRESS needs a dotted domain, so "user@mail" fails here and
                // shows the invalid-email toast instead.
                if (Patterns.EMAIL_ADDRESS.matcher(requireView().findViewById<EditText>(R.id.etEmailInForgotPass).text)
                        .matches()
                ) {
                    return true
                }else{
                    requireView().findViewById<View>(R.id.loadingIndicatorInForgotPass).visibility = View.INVISIBLE

                    Toast.makeText(this.context, this.resources.getString(R.string.enter_valid_email), Toast.LENGTH_SHORT).show()

                    return false
                }
            }
        }
        requireView().findViewById<View>(R.id.loadingIndicatorInForgotPass).visibility = View.INVISIBLE

        Toast.makeText(this.context, this.resources.getString(R.string.please_fill_all_the_fields), Toast.LENGTH_SHORT).show()
        return false
    }

    private fun resetPassword(){
        // Both fields are read again at send time, untrimmed, exactly as they were when validation
        // passed.
        val userEmail = requireView().findViewById<EditText>(R.id.etEmailInForgotPass).text.toString()
        val trackerID = requireView().findViewById<EditText>(R.id.etTrackerIDInForgotPass).text.toString()
        val apiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)

        apiInterface.resetPassword(userEmail, trackerID, userEmail)
            .enqueue(object : Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // The reply can arrive after the fragment has been removed. requireView and
                    // resources would then throw, so the callback stops before touching the UI.
                    if (!isAdded) return
                    val isOK = response.body()?.get("isok")?.asBoolean
                    // A missing body or a missing key leaves isOK null, which counts as failure. A
                    // 200 reply carrying isok false also goes to the error handler.
                    if (response.code() == 200 && isOK == true) {
                        Toast.makeText(this@ForgotPassFragment.context, this@ForgotPassFragment.resources.getString(R.string.pass_will_be_sent_to_email),
                            Toast.LENGTH_LONG).show()
                       // commit() only schedules the removal, so the view is still there when the
                       // indicator is hidden below.
                       closeThisFragment()
                    } else {
                        // The error handler runs only while the fragment still has an activity. It
                        // is given the application context rather than the fragment's.
                        this@ForgotPassFragment.activity?.applicationContext?.let {
                            Utils.handleErrorOnRequest(
                                it,
                                response,
                                this@ForgotPassFragment.resources
                            )
                        }
                    }
                    requireView().findViewById<View>(R.id.loadingIndicatorInForgotPass).visibility = View.INVISIBLE
                }
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (!isAdded) return
                    requireView().findViewById<View>(R.id.loadingIndicatorInForgotPass).visibility = View.INVISIBLE
                    Toast.makeText(
                        this@ForgotPassFragment.context,
                        this@ForgotPassFragment.resources.getString(R.string.problem_sending_command),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The parser returns null for request codes that are not the scanner's, and those results
        // are passed to the superclass. A cancelled scan yields a result with null contents and
        // leaves the field unchanged.
        val result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null){
            if (result.contents != null){
                requireView().findViewById<EditText>(R.id.etTrackerIDInForgotPass).setText(
                    Utils.bakeID(this.activity?.applicationContext, result.contents, resources)
                )
            }
        }else{
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Shared by the success path: it hides the keyboard and the indicator, then detaches the
     * fragment from its activity.
     */
    fun closeThisFragment(){
        (activity as LoginActivity).hideKeyboardInLoginActivity()
        requireView().findViewById<View>(R.id.loadingIndicatorInForgotPass).visibility = View.INVISIBLE
        this.activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
    }
}
