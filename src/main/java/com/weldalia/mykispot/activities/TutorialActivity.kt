/*
 * Shows a tutorial pager before registration and gates the move into registration on the
 * terms-and-conditions agreement held by the shared companion tcAndPP. onCreate starts the
 * agreement flow first and shows the loading indicator while the user has not agreed; onPause
 * hides it again. The next button steps through the pages. On the last page it opens
 * Registration1Activity only if the user has agreed, and otherwise restarts the agreement flow.
 * attachBaseContext wraps the context with the saved language before the layout is inflated.
 */
package com.weldalia.mykispot.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.weldalia.mykispot.MyContextWrapper
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.ViewPagerAdapter
import com.weldalia.tcpp.TCAndPP

class TutorialActivity : AppCompatActivity() {
    private val preferences = MyPreferences()
    /**
     * Compared with the zero-based currentItem, so the value 3 stands for the fourth page.
     */
    private val MAXIMUM_PAGES=3

    private var viewPager: ViewPager2? = null

    companion object{
        /**
         * A single instance shared across activities; Registration2Activity also calls
         * onConfirmRegistration on it.
         */
        var tcAndPP:TCAndPP = TCAndPP()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial)
        startTermsAndConditions()
        if(!tcAndPP.isNewUserAgreed())
        {
            findViewById<View>(R.id.loadingIndicatorInTutorial).visibility=View.VISIBLE
        }

        viewPager = findViewById(R.id.viewPagerTutorial)
        viewPager!!.adapter = ViewPagerAdapter(this)
        setListeners()
    }

    override fun onPause() {
        super.onPause()
        // Hides the indicator that onCreate or the next button showed, so it is not still visible
        // when the user returns.
        findViewById<View>(R.id.loadingIndicatorInTutorial).visibility=View.INVISIBLE
    }
    override fun attachBaseContext(newBase: Context) {
        val languageCode = MyPreferences().getString(newBase,"languageChosen","en")
        var language="en"
        // A null stored value falls back to "en".
        if(languageCode!=null){
            language=languageCode
        }
        super.attachBaseContext(MyContextWrapper.wrap(newBase, language))
    }

    private fun startTermsAndConditions() {
        tcAndPP.setColorAgree("#009490", "#FFFFFF")
        tcAndPP.setColorDecline("#8B2E27", "#FFFFFF")

        val languageCode = preferences.getString(this,"languageChosen","en")

        tcAndPP.startTCAndPPOnStartRegister(this,languageCode)
    }



    private fun setListeners() {

        val buttonNext: Button = findViewById(R.id.buttonNextStepTutorial)
        buttonNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // On the last page, the indicator is shown while registration opens; otherwise the
                // pager advances one page with animation.
                if (viewPager!!.currentItem == MAXIMUM_PAGES) {
                    findViewById<View>(R.id.loadingIndicatorInTutorial).visibility=View.VISIBLE
                    openRegistration()
                } else {
                    viewPager!!.setCurrentItem(viewPager!!.currentItem + 1, true)
                }
            }

        })

        val buttonCancel: Button = findViewById(R.id.buttonCancelTutorial)
        buttonCancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Cancel replaces the whole task with the login screen.
                setIntent(Intent(this@TutorialActivity, LoginActivity::class.java))
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
                finish()
            }

        })


    }

    private fun openRegistration() {
        // Without agreement there is no navigation; the agreement flow starts again, and the
        // indicator stays visible until onPause.
        if(tcAndPP.isNewUserAgreed()){
            setIntent(Intent(this, Registration1Activity::class.java))
            startActivity(intent)
            finish()
        }else{
            val languageCode = preferences.getString(this,"languageChosen","en")
            tcAndPP.startTCAndPPOnStartRegister(this,languageCode)
        }

    }
}
