/*
 * Lets the user pick one of three tracker modes for a tracker whose id comes in the launching
 * intent, sends that mode to the server, and opens the home screen once the server accepts it.
 * Tapping a row stores the mode in trackerMode and checks only that row's radio button. The
 * next-step button reads trackerMode and the id and calls setMode. setMode makes an asynchronous
 * Retrofit call with Token.authorization, so the screen changes only after the response arrives.
 */
package com.weldalia.mykispot.activities

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.Utils
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ChooseFunctionalityActivity : AppCompatActivity() {

    private var trackerMode = ""
    val preferences = MyPreferences()

    companion object{
        const val ASSET = "asset"
        const val SOS = "sos"
        const val PET = "pet"
        const val NOT_CHOSEN_MODE = "thAsIstNEinGoOd"

        // Calls ship once per request: false on a network failure or a rejected response, and true
        // only when the server accepts the mode.
        fun setMode(
                context : Context,
                resources: Resources,
                mode: String,
                trackerId: String,
                ship: (result: Boolean) -> Unit){
            val apiInterface = RetrofitInstance.retrofitInstance.create(ApiInterface::class.java)

            apiInterface.setMode(
                            Token.authorization,
                            trackerId,
                            mode
                    )
                            .enqueue(object : Callback<JsonObject> {
                    override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                        Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
                        ship.invoke(false)
                    }

                    override fun onResponse(
                            call: Call<JsonObject>,
                            response: Response<JsonObject>
                    ) {
                        // Success needs both HTTP 200 and an "isok" field that is true. A 200
                        // whose body is missing, lacks the field, or has isok false still counts
                        // as failure; for example, 200 with isok false goes to the error handler
                        // and gives false.
                        val isOk = response.body()?.get("isok")?.asBoolean
                        if(response.code() == 200 && isOk == true){
                            ship.invoke(true)
                        }else{
                            Utils.handleErrorOnRequest(context, response, resources)
                            ship.invoke(false)
                        }
                    }
                })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_functionality)

        // Support button currently does nothing
        findViewById<ImageButton>(R.id.supportInChooseFunctionality).setOnClickListener{
        }

        // The id is null if the launcher did not add it, and then a tap on the next-step button
        // does nothing.
        val id = intent.getStringExtra("idOfTracker")
        // The launcher sets this to show the registration-success message; when it is absent, the
        // message stays hidden.
        val showSuccessMsg = intent.getBooleanExtra("showIsReg",false)
        if(showSuccessMsg){
            findViewById<TextView>(R.id.succReg).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.buttonNextStep).setOnClickListener {
            // trackerMode keeps its initial value until one of the three rows below is tapped, so
            // without a choice the user only gets a toast.
            if(trackerMode != ""){
                id?.let { trackerId ->
                    setMode(
                            applicationContext,
                            resources,
                            trackerMode,
                            trackerId
                    )
                    { ok ->
                        if (ok) {
                            intent = Intent(this, HomeActivity::class.java)
                            // These flags clear the existing task, so back navigation cannot
                            // return to this screen or the ones before it.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                            startActivity(intent)
                            finish()
                        }
                    }
                }
            }else{
                Toast.makeText(this, R.string.you_must_choose_mode, Toast.LENGTH_SHORT).show()
            }
        }

        // Each row handler unchecks the other two radio buttons itself, so exactly one stays
        // checked and it matches trackerMode.
        findViewById<RelativeLayout>(R.id.rlAsset).setOnClickListener {
            trackerMode = ASSET
            findViewById<RadioButton>(R.id.radioButtonPet).isChecked = false
            findViewById<RadioButton>(R.id.radioButtonSos).isChecked = false
            findViewById<RadioButton>(R.id.radioButtonAsset).isChecked = true
        }

        findViewById<RelativeLayout>(R.id.rlPET).setOnClickListener {
            trackerMode = PET
            findViewById<RadioButton>(R.id.radioButtonAsset).isChecked = false
            findViewById<RadioButton>(R.id.radioButtonSos).isChecked = false
            findViewById<RadioButton>(R.id.radioButtonPet).isChecked = true
        }

        findViewById<RelativeLayout>(R.id.rlSOS).setOnClickListener {
            trackerMode = SOS
            findViewById<RadioButton>(R.id.radioButtonAsset).isChecked = false
            findViewById<RadioButton>(R.id.radioButtonPet).isChecked = false
            findViewById<RadioButton>(R.id.radioButtonSos).isChecked = true
        }
    }
}
