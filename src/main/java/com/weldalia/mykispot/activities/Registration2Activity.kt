/*
 * Collects the tracker details for the second registration step, combines them with the e-mail,
 * password and user phone passed in from the previous screen, and sends them as one sign-up
 * request. onCreate reads the extras and wires the buttons; the next button runs setValues,
 * makeValidation and signUp in that order, because validation checks the fields that setValues has
 * just copied. onActivityResult serves three separate launches (the QR scan, the image crop and
 * the contact pick) and writes each result back into the form or into pictureUri. On a successful
 * response the session values are stored, the cropped image is saved, and the task is replaced by
 * the next screen.
 */
package com.weldalia.mykispot.activities

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.ProfileImageHandler
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.SupportHandler
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.UserInformationHandler
import com.weldalia.mykispot.Utils
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonObject
import com.google.zxing.integration.android.IntentIntegrator
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.HashMap

class Registration2Activity : AppCompatActivity() {
    private  val preferences=MyPreferences()
    /**
     * Request code that pairs the contact-picker launch in pickNumberFromContacts with its branch
     * in onActivityResult.
     */
    val PICK_PHONE_NUMBER_CODE = 888
     var password=""
    var trackerId=""
    var trackerName=""
    var mail=""
    var userPhoneNumber=""
    var trackerPhoneNumber=""
    /**
     * Stays null until a crop succeeds; while it is null, signUp saves no profile image.
     */
    var pictureUri: Uri? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register_second_step)

        // The `!!` makes the activity throw if it is started without any one of these three
        // extras.
        mail=intent.getStringExtra("mail")!!
        password=intent.getStringExtra("password")!!
        userPhoneNumber=intent.getStringExtra("phoneNumber")!!



        findViewById<ImageButton>(R.id.supportInRegister2).setOnClickListener(object:View.OnClickListener
        {
            override fun onClick(v: View?) {
                // The loading indicator is shown before the support dialog opens and is hidden
                // again only by the callback passed to showSupportDialog.
                findViewById<View>(R.id.loadingIndicatorInRegister2).visibility=View.VISIBLE
                SupportHandler.showSupportDialog(this@Registration2Activity,0){
                    findViewById<View>(R.id.loadingIndicatorInRegister2).visibility=View.INVISIBLE
                }
            }

        })
        findViewById<ImageView>(R.id.ivQRcodeScanner).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // The scan result returns through onActivityResult, where
                // IntentIntegrator.parseActivityResult recognises it.
                IntentIntegrator(this@Registration2Activity).initiateScan()
            }
        })


        val buttonNext :Button=findViewById(R.id.buttonNextStepRegistration2)
        buttonNext.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    setValues()
                    if(makeValidation()){
                        // Every plus becomes "00", e.g. "+4412" becomes "004412", so the
                        // international prefix survives signUp's digit filter. A second click
                        // changes nothing, since no plus remains.
                        trackerPhoneNumber=trackerPhoneNumber.replace("+","00")
                        userPhoneNumber=userPhoneNumber.replace("+","00")
                        signUp()
                    }
                }
            })
        val profileImage : ShapeableImageView =findViewById(R.id.sivProfileImageInRegistration)
        profileImage.setOnClickListener {
            // Crops to a square; the result arrives in onActivityResult under
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity()
                .setAspectRatio(1, 1)
                .setGuidelines(CropImageView.Guidelines.ON)
                .start(this@Registration2Activity)
        }
        findViewById<ImageView>(R.id.ivPhonebookForDevicePhoneNumber).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    pickNumberFromContacts(PICK_PHONE_NUMBER_CODE)
                }
            }

        )
        findViewById<ImageButton>(R.id.backButtonInRegTwo).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                this@Registration2Activity.finish()
            }

        })

    }

    private fun setValues() {
        // The raw text is copied without trimming, so a field that holds only spaces passes
        // makeValidation.
        trackerId=findViewById<EditText>(R.id.etTrackerID).text.toString()
        trackerName=findViewById<EditText>(R.id.etTrackerName).text.toString()
        trackerPhoneNumber=findViewById<EditText>(R.id.etDevicePhoneNumber).text.toString()
    }

    private fun pickNumberFromContacts(code: Int) {
        val intent = Intent(Intent.ACTION_PICK)
        intent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE

        startActivityForResult(intent, code)
    }
    private fun makeValidation():Boolean {
        // Fails if any of the three tracker fields is empty and shows one toast for all of them;
        // the name length is checked later, in signUp.
        return  when{

            trackerId.equals("") || trackerName.equals("") || trackerPhoneNumber.equals("")->{
                Toast.makeText(this,resources.getString(R.string.please_fill_all_the_fields),Toast.LENGTH_SHORT).show()
                false
            }else -> true
        }
    }


    private fun signUp(){

        // Names longer than 50 characters are rejected before any network call; exactly 50 is
        // accepted.
        if(trackerName.length>50)
        {
            Toast.makeText(this,R.string.max_name,Toast.LENGTH_SHORT).show()
           return
        }

        // This screen has one password, so it is sent as both password and passmatch.
        val mService : ApiInterface =  RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        val hashMap = HashMap<String, String>()

        hashMap["username"] = mail
        hashMap["password"] =password
        hashMap["passmatch"] = password
        // Keeps digits only, e.g. "0044 12-3" becomes "0044123".
        hashMap["userPhone"] =userPhoneNumber.filter{it.isDigit()}
        hashMap["watchId"] = trackerId
        hashMap["watchApi"] = "1"
        hashMap["watchName"] = trackerName
        hashMap["watchPhone"] =trackerPhoneNumber.filter{it.isDigit()}
        hashMap["pinCode"] = "123456"
        hashMap["mail"] = mail

        val call : Call<JsonObject> = mService.registerUser(hashMap)
        // The request runs asynchronously, and Retrofit delivers these callbacks on the Android
        // main thread, so the toasts and navigation below can touch the UI.
        call.enqueue(object : Callback<JsonObject?> {
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                Toast.makeText(this@Registration2Activity,R.string.registration_failed,Toast.LENGTH_SHORT).show()
            }



            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // isOK is null when the body or its "isok" key is missing, and null counts as
                // failure; success needs both HTTP 200 and isok true.
                val isOK = response.body()?.get("isok")?.asBoolean
                if(response.code()==200 && isOK== true ){
                    // Token.token is read right after bakeToken, so these two calls must stay in
                    // this order.
                    Token.bakeToken(mail,password)
                   preferences.putString(this@Registration2Activity,"token",Token.token)
                    preferences.putString(this@Registration2Activity,"username",mail)
                   preferences.putString(this@Registration2Activity,"password",password)
                   preferences.putString(this@Registration2Activity,"userPHone",userPhoneNumber)
                   preferences.putBoolean(this@Registration2Activity,"hasToken",true)
                   UserInformationHandler.setUserPhone(userPhoneNumber)
                   UserInformationHandler.setUserEmail(mail)
                   // The image is stored under the tracker id, and only when a crop succeeded.
                   pictureUri?.let { ProfileImageHandler.saveImageToPhone(this@Registration2Activity, it, trackerId) }

                    val languageCode=preferences.getString(this@Registration2Activity,"languageChosen","en")

                    // Uses the same shared companion instance that TutorialActivity used for the
                    // agreement flow.
                    TutorialActivity.tcAndPP.onConfirmRegistration(this@Registration2Activity,mail,languageCode)
                   // setIntent replaces this activity's intent, so `intent` below refers to the
                   // new one. CLEAR_TASK with NEW_TASK removes the earlier registration screens
                   // from the back stack.
                   setIntent(Intent(this@Registration2Activity,ChooseFunctionalityActivity::class.java))
                   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                   intent.putExtra("idOfTracker",trackerId)
                   intent.putExtra("showIsReg", true)
                   startActivity(intent)
                   finish()
                }else
                {
                    // Handles both HTTP errors and a 200 response whose isok is false or missing.
                    Utils.handleErrorOnRequest(this@Registration2Activity,response,resources)

                }

            }

        })
    }
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns null for request codes that do not belong to the scanner,
        // which routes crop and contact results to the else branch. A cancelled scan gives null
        // contents and leaves the field unchanged.
        val scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (scanResult != null) {
            if (scanResult.contents == null) {
            } else {
                val idTracker = scanResult.contents
                // The scanned text goes through Utils.bakeID before it fills the tracker id field.
                findViewById<EditText>(R.id.etTrackerID).setText(Utils.bakeID(this, idTracker,resources))
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val result = CropImage.getActivityResult(data)
                // Any other result code, such as a cancel, keeps the previous image and
                // pictureUri.
                if (resultCode == Activity.RESULT_OK) {
                    val resultUri: Uri = result.getUri()
                    findViewById<ShapeableImageView>(R.id.sivProfileImageInRegistration).setImageURI(resultUri)
                    pictureUri = resultUri

                } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = result.getError()
                    Toast.makeText(this,R.string.problem_cropping_image,Toast.LENGTH_SHORT).show()
                }
            }
            if(requestCode==PICK_PHONE_NUMBER_CODE){
                var phoneNum: String?
                var cursor: Cursor? = null
                // data is null when the picker is cancelled, so no query is made and the cursor
                // stays null.
                val contactData: Uri? = data?.getData()
                val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER
                )
                if (contactData != null) {
                    cursor = getContentResolver().query(contactData, projection, null, null, null)
                }
                if (cursor != null) {
                    // Only the first row is read; an empty cursor leaves the phone field
                    // untouched.
                    if (cursor.moveToFirst()){
                        phoneNum=cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                        findViewById<EditText>(R.id.etDevicePhoneNumber).setText(phoneNum)
                    }
                }

                // The cursor is closed whether or not a row was read.
                if (cursor != null) {
                    cursor.close()
                }
            }
        }

    }}
