/*
 * Lets the user pick the app language. Each child of the language list carries its language code
 * as a String tag. A tap stores that code, marks the choice as made, and restarts MainActivity in
 * a fresh task. attachBaseContext wraps the base context in the stored language, or "en" when none
 * is stored, so the screen itself is drawn in the current choice.
 */
package com.weldalia.mykispot.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.weldalia.mykispot.MyContextWrapper
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R

/** Language choice: each flag (tagged with its code) stores the language and restarts MainActivity. */
class LanguageActivity : AppCompatActivity() {
    private val preferences = MyPreferences()

    override fun attachBaseContext(newBase: Context) {
        val lang = MyPreferences().getString(newBase, "languageChosen", "en")
        super.attachBaseContext(MyContextWrapper.wrap(newBase, lang ?: "en"))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.AppTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_language)
        val list = findViewById<LinearLayout>(R.id.languageList)
        for (i in 0 until list.childCount) {
            // The tag is cast to String, so every child of the list needs a String tag.
            list.getChildAt(i).setOnClickListener { chooseLanguage(it.tag as String) }
        }
    }

    private fun chooseLanguage(code: String) {
        preferences.putString(this, "languageChosen", code)
        preferences.putBoolean(this, "hasUserChosenLanguage", true)
        val intent = Intent(this, MainActivity::class.java)
        // NEW_TASK together with CLEAR_TASK removes every activity in the task. The app then
        // restarts from MainActivity, whose context is wrapped in the new language.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}
