/*
 * Shows a popup that asks for the current password before deleting the account on the server.
 * Cancel removes the popup and shows the bottom navigation again. Both the OK button and the
 * keyboard's Done action call validatePasswordAndDeleteAccount, which calls deleteAccount only
 * when the typed text equals the stored "password" value. After a 200 response with "isok" true,
 * the code stops the main map timer, clears the local session data and trackers, and opens
 * LoginActivity in a fresh task. Other responses go to Utils.handleErrorOnRequest, and network
 * failures show a toast.
 */
package com.weldalia.mykispot.fragments.popups

import android.content.Intent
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
import com.weldalia.mykispot.NotificationsHandler
import com.weldalia.mykispot.ProfileImageHandler
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.LoginActivity
import com.weldalia.mykispot.fragments.MainMapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DialogDeleteAccountFragment : Fragment() {

    companion object {
        const val DELETE_ACCOUNT_FRAGMENT_TAG: String = "deleteAccountFragment"
    }

    private val preferences: MyPreferences = MyPreferences()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_delete_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.buttonCancelDeleteAccount).setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commit()
            activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
        }

        view.findViewById<Button>(R.id.buttonOkDeleteAccount).setOnClickListener {
            validatePasswordAndDeleteAccount()
        }

        // Returning false leaves the editor action unconsumed, so the system's default handling
        // for it still runs.
        view.findViewById<EditText>(R.id.etPasswordForDeleteAccount).setOnEditorActionListener { textView, actionId, keyEvent ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                validatePasswordAndDeleteAccount()
            }
            return@setOnEditorActionListener false
        }
    }

    private fun validatePasswordAndDeleteAccount() {
        // Falls back to "no" when no password is stored, the same as in the change-password popup.
        val currentPassword = activity?.applicationContext?.let { preferences.getString(it, "password", "no") }

        if(view?.findViewById<EditText>(R.id.etPasswordForDeleteAccount)?.text.toString() == currentPassword) {
            deleteAccount()
        } else {
            Toast.makeText(context, resources.getString(R.string.incorrect_pass), Toast.LENGTH_SHORT).show()
        }
    }

    private fun deleteAccount() {
        val apiInterface: ApiInterface = RetrofitInstance.retrofitInstance.create(ApiInterface::class.java)
        apiInterface.deleteAccount(Token.authorization).apply {
            enqueue(object: Callback<JsonObject> {
                override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                    // Stops when the fragment is detached, because every later step uses its
                    // activity or resources.
                    if (!isAdded) return

                    val isok = response.body()?.get("isok")?.asBoolean

                    // Account data is cleared locally only when the server reports success with
                    // both the status and the "isok" flag.
                    if(response.code() == 200 && isok == true) {
                        (activity?.supportFragmentManager?.findFragmentByTag("mainMap") as MainMapFragment).timer.cancel()

                        activity?.finish()

                        // The cleanup uses the application context, which stays usable after the
                        // activity finishes.
                        activity?.applicationContext?.let{ applicationContext ->

                            NotificationsHandler.unregisterFCM(applicationContext)

                            // Drops the profile image kept in the shared handler so it is not
                            // shown for the next login.
                            ProfileImageHandler.uriImageGlobal = null

                            // Empty token and username plus a false "hasToken" flag leave no
                            // stored session for the next start.
                            preferences.putString(applicationContext, "token", "")
                            preferences.putString(applicationContext, "username", "")
                            preferences.putBoolean(applicationContext, "hasToken", false)
                        }

                        // Tracker data is held outside the preferences and is cleared separately.
                        TrackerInformationHandler.clearAllTrackers()

                        val loginIntent = Intent(activity, LoginActivity::class.java)
                        // NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot
                        // return to the screens of the deleted account.
                        loginIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(loginIntent)
                        activity?.finish()
                    } else {
                        // On a non-200 status or a missing or false "isok", nothing local is
                        // cleared and the popup stays open.
                        activity?.applicationContext?.let { Utils.handleErrorOnRequest(it, response, resources) }
                    }
                }

                // Network or conversion failure: the account is kept and only a toast is shown.
                override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                    if (!isAdded) return
                    Toast.makeText(context, resources.getString(R.string.problem_sending_command), Toast.LENGTH_SHORT).show()
                }

            })
        }
    }
}
