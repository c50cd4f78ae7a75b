/*
 * Shows a popup form for changing the account password, which is checked locally before it is sent
 * to the server. Cancel closes the popup, and OK calls changePassword only when validatePassword
 * returns true. validatePassword runs four checks in a fixed order and stops at the first failure
 * with a toast. changePassword sends an asynchronous Retrofit request. On success the stored
 * password and token are replaced and the popup closes; otherwise the error goes to
 * Utils.handleErrorOnRequest or to a failure toast.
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
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.UserInformationHandler
import com.weldalia.mykispot.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogChangePasswordAccountFragment : Fragment() {

    companion object {
        const val CHANGE_PASSWORD_FRAGMENT_TAG: String = "changePassword"
    }

    /**
     * Reads the stored "password" and "username" values, and writes the new "password" and "token"
     * after a successful change.
     */
    val preferences: MyPreferences = MyPreferences()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_change_account_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.buttonCancelChangePassword).setOnClickListener {
            closeThisFragment()
        }

        view.findViewById<Button>(R.id.buttonOkChangePassword).setOnClickListener {
            if (validatePassword()) {
                changePassword()
            }
        }
    }

    /**
     * Used by both Cancel and a successful change; it removes this fragment and shows the bottom
     * navigation bar again.
     */
    private fun closeThisFragment() {
        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
    }

    private fun validatePassword() : Boolean {

        // Falls back to "no" when no password is stored; it stays null if the fragment has no
        // activity.
        val currentPassword = activity?.applicationContext?.let { preferences.getString(it, "password", "no") }

        // Requires at least one digit, one lower-case letter, one upper-case letter, one of the
        // listed special characters, and six or more characters with no whitespace anywhere.
        // "Abc1!x" matches, "Abc1!" fails because it is only five characters, and "Abc 1!xy" fails
        // because of the space.
        val patternPassword: String =
                "\\A" +                 //start of the line
                        "(?=\\S*?[0-9])" +      //any number of visible characters followed by a number
                        "(?=\\S*?[a-z])" +      //any number of visible characters followed by a lower case letter
                        "(?=\\S*?[A-Z])" +      //any number of visible characters followed by an upper case letter
                        "(?=\\S*?[#?!@\$%^&*{}()_=/'\"`~:;,.|¿§«»ω⊙¤°℃℉€¥£¢¡®©-])" +  //any number of visible characters followed by a special character
                        "\\S{6,}" +             //six or more visible characters
                        "\\z"                   //end of the line
        val pattern = Regex(patternPassword)

        // Empty fields are checked first, so the later messages only appear once all three fields
        // hold text.
        if(view?.findViewById<EditText>(R.id.etNewPasswordForChangePassword)?.text?.isEmpty()!! ||
                view?.findViewById<EditText>(R.id.etOldPasswordForChangePassword)?.text?.isEmpty()!! ||
                view?.findViewById<EditText>(R.id.etRepeatNewPasswordForChangePassword)?.text?.isEmpty()!!) {
            Toast.makeText(activity?.applicationContext, resources.getString(R.string.please_fill_all_the_fields), Toast.LENGTH_SHORT).show()
            return false
        }

        // Plain text comparison between the typed old password and the value stored on the device.
        if(view?.findViewById<EditText>(R.id.etOldPasswordForChangePassword)?.text?.toString() != currentPassword) {
            Toast.makeText(activity?.applicationContext, resources.getString(R.string.incorrect_pass), Toast.LENGTH_SHORT).show()
            return false
        }

        if(view?.findViewById<EditText>(R.id.etNewPasswordForChangePassword)?.text?.toString() !=
                view?.findViewById<EditText>(R.id.etRepeatNewPasswordForChangePassword)?.text?.toString()) {
            Toast.makeText(activity?.applicationContext, resources.getString(R.string.new_pass_dont_match), Toast.LENGTH_SHORT).show()
            return false
        }

        // The pattern is checked last, so a mismatch between the two new fields is reported before
        // the requirements message.
        if(!pattern.matches(view?.findViewById<EditText>(R.id.etNewPasswordForChangePassword)?.text?.toString()!!)) {
            Toast.makeText(activity?.applicationContext, resources.getString(R.string.password_requirements), Toast.LENGTH_LONG).show()
            return false
        }

        return true
    }

    private fun changePassword() {

        val username: String? = context?.let { preferences.getString(it, "username", "") }
        // The new password is kept even when the dialog is closed before the answer.
        val appContext = requireContext().applicationContext
        // Read before the request so the callback stores the same value that was sent.
        var newPassword: String = view?.findViewById<EditText>(R.id.etNewPasswordForChangePassword)?.text.toString()
        val userPhone = UserInformationHandler.userPhone

        val apiInterface: ApiInterface = RetrofitInstance.retrofitInstance.create(ApiInterface::class.java)
        // The request is only sent when a username could be read, which needs a context; if there
        // is none, nothing happens and no message is shown.
        username?.let {
            apiInterface.changePassword(Token.authorization, it, userPhone, newPassword, it).apply {
                enqueue(object: Callback<JsonObject> {
                    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {

                        // Null when the body or its "isok" key is missing, which counts as failure
                        // below.
                        val isok = response.body()?.get("isok")?.asBoolean

                        // Both an HTTP 200 and "isok" true are needed before anything local is
                        // changed.
                        if(response.code() == 200 && isok == true) {
                            // Rebuilds the token from the username and the new password, and the
                            // rebuilt Token.token is saved right after.
                            Token.bakeToken(it, newPassword)
                            preferences.putString(appContext, "password", newPassword); preferences.putString(appContext, "token", Token.token)
                            // The preferences are written before this check, so the new
                            // credentials persist even when the popup is gone; only the toast and
                            // closing need an attached fragment.
                            if (!isAdded) return
                            Toast.makeText(context, resources.getString(R.string.pass_changed), Toast.LENGTH_LONG).show()
                            closeThisFragment()
                        } else {
                             // Any other status, or a 200 without "isok" true, leaves the stored
                             // password untouched.
                             activity?.applicationContext?.let { applicationContext ->
                                Utils.handleErrorOnRequest(applicationContext, response,
                                        resources)
                            }
                        }
                    }

                    // Network or conversion failure: nothing is stored and the popup stays open.
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(context, resources.getString(R.string.problem_sending_command), Toast.LENGTH_SHORT).show()
                    }

                })
            }
        }
    }
}
