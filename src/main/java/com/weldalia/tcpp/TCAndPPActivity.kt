/*
 * Checks or collects agreement to the terms for the mode passed in the intent. LOGIN mode first
 * asks the terms server whether the user has agreed. If so, it finishes at once with RESULT_OK;
 * otherwise it falls through to show. show fetches the texts and builds the screen in code. For
 * LOGIN and REGISTER it adds Agree and Decline buttons whose colours come from the "colors" extra,
 * and every path ends in done, which sets the result and finishes.
 */
package com.weldalia.tcpp

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request

/** The terms screen: checks the login user's agreement, else shows the texts with Agree/Decline (none for reading). */
class TCAndPPActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing mode extra means TC, the read-only terms text.
        val mode = intent.getIntExtra("mode", TCAndPP.TC)
        val username = intent.getStringExtra("username") ?: ""
        if (mode == TCAndPP.LOGIN) {
            TCAndPP.request(this, Request.Method.GET,
                "agreement?slug=${Uri.encode(TCAndPP.slug(this))}&username=${Uri.encode(username)}", null) {
                // A failed check hands null to this callback, so it shows the texts just as a "not
                // agreed" answer does.
                if (it?.optBoolean("agreed") == true) done(RESULT_OK) else show(mode, username)
            }
        } else {
            show(mode, username)
        }
    }

    private fun show(mode: Int, username: String) {
        val lang = intent.getStringExtra("language")
        TCAndPP.request(this, Request.Method.GET,
            "documents?slug=${Uri.encode(TCAndPP.slug(this))}&lang=${Uri.encode(lang)}", null) {
            // If the documents can't be fetched, the screen finishes with RESULT_CANCELED and
            // shows nothing.
            if (it == null) return@request done(RESULT_CANCELED)
            // optInt gives 0 when the answer has no "version".
            val version = it.optInt("version")
            val text = TextView(this)
            text.setPadding(40, 40, 40, 40)
            text.text = when (mode) {
                TCAndPP.TC -> it.optString("tc")
                TCAndPP.PP -> it.optString("pp")
                else -> it.optString("tc") + "\n\n" + it.optString("pp")
            }
            val layout = LinearLayout(this)
            layout.orientation = LinearLayout.VERTICAL
            layout.addView(text)
            // TCAndPP.intent always puts this extra, holding Agree background and text, then
            // Decline background and text; the !! throws if the activity is started without it.
            val colors = intent.getStringArrayExtra("colors")!!
            if (mode == TCAndPP.LOGIN || mode == TCAndPP.REGISTER) {
                layout.addView(button("Agree", colors[0], colors[1]) {
                    if (mode == TCAndPP.REGISTER) {
                        // A new user has no account yet, so the version is only kept in the
                        // companion and is posted later by onConfirmRegistration.
                        TCAndPP.newUserVersion = version
                        done(RESULT_OK)
                    } else {
                        // The screen finishes with RESULT_OK once the agreement request completes,
                        // whatever the server answers.
                        TCAndPP.agree(this, username, version) { done(RESULT_OK) }
                    }
                })
                layout.addView(button("Decline", colors[2], colors[3]) { done(RESULT_CANCELED) })
            }
            val scroll = ScrollView(this)
            scroll.addView(layout)
            setContentView(scroll)
        }
    }

    private fun button(label: String, background: String, textColor: String, click: () -> Unit): Button {
        val button = Button(this)
        button.text = label
        // Color.parseColor throws IllegalArgumentException for a string it can't parse, such as a
        // colour set without a leading '#'.
        button.setBackgroundColor(Color.parseColor(background))
        button.setTextColor(Color.parseColor(textColor))
        button.setOnClickListener { click() }
        return button
    }

    private fun done(result: Int) {
        setResult(result)
        finish()
    }
}
