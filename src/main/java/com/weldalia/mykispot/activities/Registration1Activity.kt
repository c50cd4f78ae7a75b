/*
 * Handles the first registration step: it reads email, password, repeated password and phone,
 * validates them locally, and on success passes email, password and phone to Registration2Activity
 * as the extras "mail", "password" and "phoneNumber". The support button shows a loading indicator
 * until SupportHandler's callback hides it. The back button only finishes this activity.
 */
package com.weldalia.mykispot.activities

import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.weldalia.mykispot.R
import com.weldalia.mykispot.SupportHandler
import android.content.Intent

class Registration1Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_first_step)

        // The indicator is shown before the support dialog call and hidden only in its completion
        // callback.
        findViewById<ImageButton>(R.id.supportInRegister1).setOnClickListener {
            findViewById<View>(R.id.loadingIndicatorInRegister1).visibility =
                View.VISIBLE
            SupportHandler.showSupportDialog(this, 0) {
                findViewById<View>(R.id.loadingIndicatorInRegister1).visibility =
                    View.INVISIBLE

            }
        }

        findViewById<Button>(R.id.buttonNextStep).setOnClickListener {
            if (makeValidation()) {
                // Assigns the activity's own intent property instead of a local variable,
                // replacing the Intent that started this screen.
                intent = Intent(
                    this,
                    Registration2Activity::class.java
                )
                intent.putExtra("mail", findViewById<EditText>(R.id.etEmail).text.toString())
                intent.putExtra("password", findViewById<EditText>(R.id.etPassword).text.toString())
                intent.putExtra(
                    "phoneNumber",
                    findViewById<EditText>(R.id.etPhoneNumber).text.toString()
                )
                // This activity is not finished here, so Back from the second step returns to this
                // screen.
                startActivity(intent)
            }
        }

        findViewById<ImageButton>(R.id.backButtonInRegOne).setOnClickListener{
            finish()
        }
    }

    /**
     * Checks run in order and stop at the first failure, with one toast each: empty fields,
     * password mismatch, password rules, then email format.
     */
    private fun makeValidation(): Boolean {
        // Needs at least six non-space characters including a digit, a lowercase letter, an
        // uppercase letter and a listed symbol; "Abc1!x" passes, and "Abc12x" fails for lack of a
        // symbol.
        val passwordRegex = "\\A(?=\\S*?[0-9])(?=\\S*?[a-z])(?=\\S*?[A-Z])(?=\\S*?[#?!@$%^&*{}()_=/\\'\\\"`~:;,.|¿§«»ω⊙¤°℃℉€¥£¢¡®©-])\\S{6,}\\z".toRegex()

        // The repeated password is required here but is only compared against the password, never
        // passed on.
        if (findViewById<EditText>(R.id.etEmail).text.isEmpty() || findViewById<EditText>(R.id.etPassword).text.isEmpty() ||
            findViewById<EditText>(R.id.etRepeatPassword).text.isEmpty() || findViewById<EditText>(R.id.etPhoneNumber).text.isEmpty()
        ) {
            Toast.makeText(
                this,
                resources.getString(R.string.please_fill_all_the_fields),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        if (findViewById<EditText>(R.id.etPassword).text.toString() != findViewById<EditText>(R.id.etRepeatPassword).text.toString())
        {
            Toast.makeText(this, resources.getString(R.string.password_dont_match), Toast.LENGTH_SHORT).show()
            return false
        }

        // matches() requires the whole password to fit the pattern, which the \A and \z anchors
        // also enforce.
        if(!findViewById<EditText>(R.id.etPassword).text.toString().matches(passwordRegex))
        {
            Toast.makeText(this, resources.getString(R.string.password_requirements), Toast.LENGTH_LONG).show()
            return false
        }

        // The email format is checked last, so password errors are reported before an invalid
        // email.
        if (!Patterns.EMAIL_ADDRESS.matcher(findViewById<EditText>(R.id.etEmail).text).matches()) {
            Toast.makeText(
                this,
                resources.getString(R.string.enter_valid_email),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }
        return true
    }
}
