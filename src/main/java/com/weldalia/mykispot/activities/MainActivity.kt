/*
 * Routes the app at launch: it makes sure a per-install UUID exists in preferences, reads the
 * stored "hasToken" and "hasUserChosenLanguage" flags, and then opens the language screen, the
 * login screen or a token-based login request. The login request sends the stored token through
 * Retrofit. A 200 response with a "data" object fills UserInformationHandler, then loads tracker
 * ids and names before TCAndPP.startOnLogin runs. Each failure branch shown here ends in
 * goToLoginScreen. attachBaseContext applies the stored language before onCreate inflates the
 * layout.
 */
package com.weldalia.mykispot.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyContextWrapper
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.UserInformationHandler
import com.weldalia.mykispot.Utils
import com.weldalia.tcpp.TCAndPP
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.UUID

class MainActivity : AppCompatActivity() {
    /**
     * Holds the stored "hasToken" flag; it is set once in onCreate and decides the route together
     * with hasUserChosenLanguage.
     */
    var isUserLoggedIn = false
    var hasUserChosenLanguage = false
    internal val preferences = MyPreferences()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        TCAndPP.setSlug(this, "mykispot_generic")
        // The UUID is generated only while the stored value is empty, so later launches keep the
        // first one.
        if (preferences.getString(this, "UUID", "") == "") {
            preferences.putString(this, "UUID", UUID.randomUUID().toString())
        }

        isUserLoggedIn = preferences.getBoolean(this, "hasToken", false)
        hasUserChosenLanguage = preferences.getBoolean(this, "hasUserChosenLanguage", false)

        // Routing table: token and language lead to login(); no language leads to the language
        // screen whatever the token; language without a token leads to the login screen.
        if (isUserLoggedIn) {
            if (hasUserChosenLanguage) {
                val authorization = preferences.getString(this, "token", "")
                // The header goes into the shared Token.authorization map before login() starts,
                // and login() also builds its own header map from the same token.
                Token.authorization.put("Authorization", "Basic $authorization")
                login()
            } else {
                goToLanguageChooseScreen()
            }
        } else {
            if (hasUserChosenLanguage) {
                goToLoginScreen()
            } else {
                goToLanguageChooseScreen()
            }
        }
    }

    /**
     * Runs before onCreate, so the locale read from "languageChosen" applies to the layout; a null
     * stored value falls back to "en".
     */
    override fun attachBaseContext(newBase: Context) {
        var languageChosen = MyPreferences().getString(newBase, "languageChosen", "en")
        if (languageChosen == null) {
            languageChosen = "en"
        }

        super.attachBaseContext(MyContextWrapper.wrap(newBase, languageChosen))
    }

    /**
     * Sends the stored token as a Basic Authorization header through ApiInterface.login; the
     * result arrives asynchronously in the Callback below.
     */
    private fun login() {
        val authorization = preferences.getString(this, "token", "")
        val authorizationRequestData = java.util.HashMap<String, String>()
        authorizationRequestData["Authorization"] = "Basic $authorization"

        val apiInterface = RetrofitInstance.getRetrofitInstance()
            .create(ApiInterface::class.java)
        apiInterface.login(authorizationRequestData).enqueue(object : Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Retrofit gives a null body for non-2xx responses, so both that case and a
                // missing "data" object fall through to the run branch.
                val data = response.body()?.getAsJsonObject("data")
                data?.let {
                    // Only status 200 continues; any other successful status that carries data
                    // still goes to the login screen.
                    if (response.code() == 200) {

                        if (data.has("phone")) {
                            preferences.putString(
                                this@MainActivity, "userPHone",
                                data.get("phone")?.takeUnless { it.isJsonNull }?.asString.toString()
                            )
                        }
                        // When "phone" is missing or null, the null value turns into the text "null" here.
                        // The preference above is written only when the key exists.
                        UserInformationHandler.setUserPhone(data.get("phone")?.takeUnless { it.isJsonNull }?.asString.toString())
                        UserInformationHandler.setUserEmail(data.get("username")?.takeUnless { it.isJsonNull }?.asString.toString())

                        // Trackers must load before TCAndPP starts; if loading reports false, the
                        // user is sent to log in again.
                        TrackerInformationHandler.getIdsAndNamesOfTrackers { success ->
                            if (success) {
                                // Passes the stored "username" preference, not the username taken
                                // from this response.
                                TCAndPP().startOnLogin(
                                    this@MainActivity,
                                    preferences.getString(this@MainActivity, "username", ""),
                                    preferences.getString(this@MainActivity, "languageChosen", "en")
                                )
                            } else
                                goToLoginScreen()
                        }
                    } else {
                        goToLoginScreen()
                    }
                } ?: run {
                    goToLoginScreen()
                }
            }

            // Covers network and conversion errors: Utils handles the failure with the activity's
            // resources, then the login screen opens.
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                Utils.handleOnFailureRequest(this@MainActivity, resources)
                goToLoginScreen()
            }
        })
    }

    /**
     * NEW_TASK together with CLEAR_TASK empties the back stack, so Back cannot return to this
     * router; finish() ends it as well.
     */
    internal fun goToLoginScreen() {
        val intent = Intent(this, LoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    private fun goToHomeScreen() {
        val intent = Intent(this, HomeActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }

    /**
     * Started for result with request code 101 and this activity is not finished, so it stays to
     * receive onActivityResult.
     */
    private fun goToLanguageChooseScreen() {
        val intent = Intent(this, LanguageActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivityForResult(intent, 101)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only request code 666 with RESULT_OK opens the home screen; every other code or
            // result does nothing.
            666 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> goToHomeScreen()
                }
            }
        }
    }

}
