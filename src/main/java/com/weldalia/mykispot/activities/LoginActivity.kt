/*
 * Runs the sign-in screen: it reads the saved language to wrap the base context and choose a flag
 * icon, then wires buttons for language change, support, registration, forgot-password and login.
 * Login first checks the email and password fields, then signIn turns the pair into an HTTP Basic
 * header and calls the login endpoint through Retrofit without blocking. On HTTP 200 it stores the
 * credentials and profile fields in preferences and the shared handlers, then hands over to
 * TCAndPP.startOnLogin. A result with request code 666 and RESULT_OK opens HomeActivity on a
 * cleared task. The shared loading indicator is hidden on failure, on a non-200 reply or on that
 * result.
 */
package com.weldalia.mykispot.activities

import android.content.Context
import android.content.Intent
import android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK
import android.content.Intent.FLAG_ACTIVITY_NEW_TASK
import android.os.Bundle
import android.util.Base64
import android.util.Patterns
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyContextWrapper
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.SupportHandler
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.UserInformationHandler
import com.weldalia.mykispot.fragments.ForgotPassFragment
import com.weldalia.tcpp.TCAndPP
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonObject
import java.util.HashMap
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginActivity : AppCompatActivity() {

    private val context = this
    /**
     * Holds the last Base64 credential string built by signIn; it starts empty, and onResponse
     * stores credentials only while it is non-empty.
     */
    private var token: String = ""
    private val preferences = MyPreferences()
    /**
     * Set when the forgot-password fragment is added and cleared when back closes it;
     * onBackPressed checks both this flag and the tag lookup.
     */
    private var isForgotPassOpened = false

    override fun attachBaseContext(newBase: Context) {
        // Reads "languageChosen" from newBase, defaulting to "en", and falls back to "en" again if
        // the stored value is null before wrapping.
        val lang =
            MyPreferences().getString(newBase, "languageChosen", "en")
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lang ?: "en"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate so it is in place before the layout is inflated.
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Both calls use findViewById, so they must run after setContentView.
        setListeners()
        setFlagOfLanguageChangeButton()
    }


    override fun onBackPressed() {
        if (isForgotPassOpened && supportFragmentManager.findFragmentByTag("forgotPassFragment") != null) {
            val forgotPassFragment: ForgotPassFragment =
                supportFragmentManager.findFragmentByTag("forgotPassFragment") as ForgotPassFragment
            forgotPassFragment.closeThisFragment()
            isForgotPassOpened = false
        } else {
            // With no fragment open, back ends the activity and also removes its task from the
            // recent-apps list.
            finishAndRemoveTask()
        }
    }

    /**
     * Matches the code case-insensitively, so "BG" also gets the Bulgarian flag; any other code
     * leaves the image from the layout.
     */
    private fun setFlagOfLanguageChangeButton() {
        val lang =
            preferences.getString(this, "languageChosen", "en")
        if (lang.equals("bg", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.bulgarian_flag)
        } else if (lang.equals("en", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.english_flag)
        } else if (lang.equals("hu", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.ic_hungary)
        } else if (lang.equals("mk", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.macedonian_flag)
        } else if (lang.equals("el", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.ic_greece)
        } else if (lang.equals("de", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.german_flag)
        } else if (lang.equals("et", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.ic_flag_estonia)
        } else if (lang.equals("lv", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.ic_flag_latvia)
        } else if (lang.equals("lt", true)) {
            findViewById<ShapeableImageView>(R.id.languageChangeInLogin)
                .setImageResource(R.drawable.ic_flag_lithuania)
        }
    }

    private fun setListeners() {
        findViewById<ShapeableImageView>(R.id.languageChangeInLogin).setOnClickListener {
            findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.VISIBLE
            // Clears the chosen-language flag before restarting MainActivity; CLEAR_TASK with
            // NEW_TASK drops this activity and the rest of its task.
            preferences.putBoolean(this, "hasUserChosenLanguage", false)
            // This assigns the Activity's own intent property, replacing the intent the screen was
            // started with.
            intent = Intent(this, MainActivity::class.java)
            intent.flags = FLAG_ACTIVITY_CLEAR_TASK or FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            // The indicator is shown and hidden in the same handler, so it only covers the
            // synchronous startActivity call.
            findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.INVISIBLE
        }
        findViewById<ImageButton>(R.id.supportInLogin).setOnClickListener {
            findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.VISIBLE
            // The callback hides the indicator once the support dialog reports back.
            SupportHandler.showSupportDialog(this, 0) {
                findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.INVISIBLE
            }
        }
        findViewById<Button>(R.id.buttonRegister).setOnClickListener {
            findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.VISIBLE
            intent = Intent(this, TutorialActivity::class.java)
            startActivity(intent)
            findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.INVISIBLE
        }
        findViewById<Button>(R.id.buttonLogin).setOnClickListener {
            hideKeyboardInLoginActivity()
            if (makeValidation()) {
                findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.VISIBLE
                signIn(findViewById<EditText>(R.id.et_email)
                    .text.toString(),
                    findViewById<EditText>(R.id.et_password)
                        .text.toString()
                )
            }
        }
        findViewById<Button>(R.id.buttonForgotPassword).setOnClickListener {
            isForgotPassOpened = true
            supportFragmentManager.beginTransaction()
                .add(
                    R.id.rlloginActivity,
                    ForgotPassFragment(),
                    "forgotPassFragment"
                ).commit()
            // Runs the add right away, so onBackPressed can find the fragment by its tag straight
            // after the click.
            supportFragmentManager.executePendingTransactions()
        }
    }

    /**
     * Public wrapper, because hideKeyboard is a private extension.
     */
    fun hideKeyboardInLoginActivity() {
        hideKeyboard()
    }

    /**
     * Hides the keyboard using the focused view's window token; with nothing focused, only the
     * soft input mode is set to hidden.
     */
    private fun AppCompatActivity.hideKeyboard() {
        val view: View? = currentFocus
        if (view != null) {
            val imm: InputMethodManager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN)
    }

    private fun makeValidation() =
        if (findViewById<EditText>(R.id.et_email).text.isEmpty() ||
            findViewById<EditText>(R.id.et_password).text.isEmpty()
        ) {
            Toast.makeText(
                this,
                resources.getString(R.string.please_fill_all_the_fields),
                Toast.LENGTH_SHORT
            ).show()
            false
        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.et_email).text).matches()) {
                Toast.makeText(
                    this,
                    resources.getString(R.string.enter_valid_email),
                    Toast.LENGTH_SHORT
                ).show()
                false
            } else {
                true
            }
        }

    private fun signIn(email: String, password: String) {
        // HTTP Basic credentials: base64("email:password") without line wrapping
        val credentials = "$email:$password"
        token = Base64.encodeToString(credentials.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        val header: HashMap<String, String> =
            hashMapOf("Authorization" to "Basic $token")
        // A new ApiInterface proxy is created on every sign-in attempt.
        val apiInterface: ApiInterface =
            RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        // enqueue returns at once; Retrofit on Android delivers these callbacks on the main
        // thread, so they can touch views.
        apiInterface.login(header).enqueue(object : Callback<JsonObject> {
            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.INVISIBLE
                Toast.makeText(this@LoginActivity, R.string.login_failed, Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Parsed before the status check; this is null if the body is missing or has no
                // "data" object.
                val data = response.body()?.getAsJsonObject("data")
                if (response.code() == 200) {
                    // Credentials, the header and the user fields are stored only when a token was
                    // built.
                    if (token != "") {
                        preferences.putString(context, "token", token)
                        preferences.putString(context, "password", password)
                        preferences.putString(
                            context,
                            "username",
                            findViewById<EditText>(R.id.et_email).text.toString()
                        )
                        preferences.putBoolean(context, "hasToken", true)
                        preferences.putString(
                            context,
                            "userPHone",
                            data?.get("phone")?.takeUnless { it.isJsonNull }?.asString.toString()
                        )
                        // Updates the shared Authorization map so later requests send the same
                        // header.
                        Token.getAuthorization()["Authorization"] = "Basic $token"
                        UserInformationHandler.setUserPhone(data?.get("phone")?.takeUnless { it.isJsonNull }?.asString.toString())
                        UserInformationHandler.setUserEmail(data?.get("username")?.takeUnless { it.isJsonNull }?.asString.toString())
                    }
                    // Runs on every 200 reply, even when the guard above skipped storing; the
                    // indicator stays visible here.
                    TCAndPP().startOnLogin(
                        this@LoginActivity,
                        findViewById<EditText>(R.id.et_email).text.toString(),
                        preferences.getString(context, "languageChosen", "en")
                    )
                } else {
                    // Any status other than 200 shows the same no-such-user message.
                    findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.INVISIBLE
                    Toast.makeText(this@LoginActivity, R.string.no_such_user, Toast.LENGTH_SHORT)
                        .show()
                }
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Other request codes or results leave the screen and the indicator as they are.
        if (requestCode == 666 && resultCode == RESULT_OK) {
            intent = Intent(this, HomeActivity::class.java)
            intent.flags = FLAG_ACTIVITY_CLEAR_TASK or FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            findViewById<View>(R.id.loadingIndicatorInLogin).visibility = View.INVISIBLE
            finish()
        }
    }
}
