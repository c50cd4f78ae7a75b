/*
 * Registers a new tracker: the user enters its ID, name and phone number, and they are sent to the
 * server. On success, ChooseFunctionalityActivity opens with that ID. The ID can come from a QR
 * scan, the phone from the contacts picker, and an optional square profile picture from the crop
 * screen. All three return through onActivityResult, which tells them apart by request code. The
 * cropped picture's Uri waits in pictureUriMain until the server accepts the tracker, and only
 * then is it saved under the tracker ID.
 */
package com.weldalia.mykispot.fragments

import android.app.Activity
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.ProfileImageHandler
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.SupportHandler
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.Utils
import com.weldalia.mykispot.activities.ChooseFunctionalityActivity
import com.google.android.material.imageview.ShapeableImageView
import com.google.gson.JsonObject
import com.google.zxing.integration.android.IntentIntegrator
import com.google.zxing.integration.android.IntentResult
import com.theartofdev.edmodo.cropper.CropImage
import com.theartofdev.edmodo.cropper.CropImageView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit

class AddNewTrackerFragment : Fragment() {

    /**
     * Uri of the last successful crop. It stays null when no picture was chosen, and then nothing
     * is saved after adding.
     */
    private var pictureUriMain: Uri? = null
    /**
     * Request code for the contacts pick, checked in onActivityResult to route that result to the
     * phone field.
     */
    private val PICK_NUMBER: Int = 122

    companion object {
        const val ADD_TRACKER_TAG = "addTrackerToThisProfile"

    }
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_add_new_tracker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //handling all click listeners on this page
        requireView().findViewById<ShapeableImageView>(R.id.ivProfileImageInAddTracker).setOnClickListener {
            // The crop screen opens only while the fragment has a context. The 1:1 ratio keeps the
            // picture square, and the result returns with
            // CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            context?.let { ctx ->
                CropImage.activity()
                        .setAspectRatio(1, 1)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(ctx, this)
            }
        }

        requireView().findViewById<ImageButton>(R.id.supportInAddTracker).setOnClickListener {
            // The indicator is shown before the support dialog opens and is hidden by the callback
            // passed to it.
            requireView().findViewById<View>(R.id.loadingIndicatorInAddTracker).visibility = View.VISIBLE
            SupportHandler.showSupportDialog(context, 0) {
                requireView().findViewById<View>(R.id.loadingIndicatorInAddTracker).visibility = View.INVISIBLE
            }
        }

        requireView().findViewById<ImageView>(R.id.ivPhonebookInAddTracker).setOnClickListener {
            pickNumberFromContacts(PICK_NUMBER)
        }

        requireView().findViewById<ImageView>(R.id.ivQRcodeScannerInAddTracker).setOnClickListener {
            // forSupportFragment sends the scan result to this fragment's onActivityResult, where
            // parseActivityResult picks it out.
            IntentIntegrator.forSupportFragment(this).apply {
                setBeepEnabled(false)
                initiateScan()
            }
        }

        requireView().findViewById<Button>(R.id.buttonNextInAddTracker).setOnClickListener {
            // The request is sent only when all three fields are non-empty. Otherwise
            // makeValidation has already shown a toast.
            if (makeValidation()) {
                addNewTracker()
            }
        }

        requireView().findViewById<ImageButton>(R.id.backButtonInAddTracker).setOnClickListener {
            Utils.closeFragmentOpenedFromSettings(activity, this)
        }
    }


    /**
     * The picker is limited to phone entries, so the returned Uri points to a single phone row
     * rather than a whole contact.
     */
    private fun pickNumberFromContacts(requestCode: Int) {
        val pickContactIntent = Intent(Intent.ACTION_PICK)
        pickContactIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(pickContactIntent, requestCode)
    }

    /**
     * Reads the first row behind the picked Uri and returns its cleaned number. It returns an
     * empty string when the intent, its Uri, the cursor or a first row is missing. The cursor is
     * closed on both the found and the not-found paths.
     */
    private fun getContactPhone(data: Intent?): String {
        if (data != null) {
            val uri = data.data
            if (uri != null) {
                val projection: Array<String> = arrayOf(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER)
                val cursor: Cursor? = requireContext().contentResolver.query(uri, projection, null, null, null)
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        val phoneIndex: Int = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        // The '+' becomes '00' before non-digits are stripped, so the
                        // international prefix survives. For example, "+33 6-12" becomes "0033
                        // 6-12" and then "0033612".
                        val phone = cursor.getString(phoneIndex).replace("+", "00").filter { Character.isDigit(it) }
                        cursor.close()
                        return phone
                    }
                    cursor.close()
                }
            }
        }
        return ""
    }

    private fun makeValidation(): Boolean {
        // Only empty text fails this check, so a field holding just spaces passes.
        if (requireView().findViewById<EditText>(R.id.etTrackerIDInAddTracker).text.toString() != "" &&
            requireView().findViewById<EditText>(R.id.etTrackerNameInAddTracker).text.toString() != "" &&
            requireView().findViewById<EditText>(R.id.etDevicePhoneNumberInAddTracker).text.toString() != "") {
            return true
        }

        Toast.makeText(context, resources.getString(R.string.please_fill_all_the_fields), Toast.LENGTH_SHORT).show()
        return false
    }


    private fun addNewTracker() {
        // Names over 50 characters are rejected before any request is made; exactly 50 is allowed.
        if (requireView().findViewById<EditText>(R.id.etTrackerNameInAddTracker).text.length > 50) {
            Toast.makeText(context, R.string.max_name, Toast.LENGTH_SHORT).show()
            return
        }

        // Shown here and hidden in both onResponse and onFailure.
        requireView().findViewById<View>(R.id.loadingIndicatorInAddTracker).visibility = View.VISIBLE
        // create a Retrofit instance and create the api service object
        val retrofit: Retrofit = RetrofitInstance.getRetrofitInstance()
        val apiInterface: ApiInterface = retrofit.create(ApiInterface::class.java)

        // prepare parameters for the request
        val parameters: HashMap<String, String> = HashMap()
        parameters["watchId"] = requireView().findViewById<EditText>(R.id.etTrackerIDInAddTracker).text.toString()
        // watchApi and pinCode are sent as fixed values, not read from the form.
        parameters["watchApi"] = "1"
        parameters["watchName"] = requireView().findViewById<EditText>(R.id.etTrackerNameInAddTracker).text.toString()
        parameters["watchPhone"] = requireView().findViewById<EditText>(R.id.etDevicePhoneNumberInAddTracker).text.toString()
        parameters["pinCode"] = "123456"


        // make an asynchronously request
        val callForAddingTracker: Call<JsonObject> =
                apiInterface.addNewTrackerToAccount(Token.authorization, parameters)
        // enqueue returns at once and the callbacks arrive later, possibly after the fragment has
        // been removed.
        callForAddingTracker.enqueue(object: Callback<JsonObject> {
            override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                // Stops early when the fragment is detached, because requireView, resources and
                // startActivity below need an attached fragment.
                if (!isAdded) return
                // Success needs both HTTP 200 and an isok field that is true. A missing body or
                // field makes isok null, which goes to the error branch.
                val isok = response.body()?.get("isok")?.asBoolean
                if (response.code() == 200 && isok == true) {
                    Toast.makeText(context, resources.getString(R.string.new_tracker_added_successful), Toast.LENGTH_SHORT).show()

                    context?.let { ctx ->
                        MyPreferences().putBoolean(
                                ctx,
                                "is_reg_for_notif",
                                false
                        )
                    }

                    activity?.applicationContext?.let { appContext ->
                        if (pictureUriMain != null) {
                            // The picture is saved only after the server accepts the tracker,
                            // keyed by the ID field's current text. A failed request therefore
                            // leaves no saved image.
                            ProfileImageHandler.saveImageToPhone(
                                    appContext, pictureUriMain!!,
                                    requireView().findViewById<EditText>(R.id.etTrackerIDInAddTracker).text.toString()
                            )
                        }
                    }

                    val intent = Intent(activity, ChooseFunctionalityActivity::class.java)
                    // CLEAR_TASK with NEW_TASK starts the activity in a fresh task, so Back does
                    // not return to this screen.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    // The ID field is read again here, at response time, for the extra passed to
                    // the next activity.
                    intent.putExtra("idOfTracker", requireView().findViewById<EditText>(R.id.etTrackerIDInAddTracker).text.toString())
                    startActivity(intent)
                    activity?.finish()
                }
                else {
                    activity?.applicationContext?.let { appContext -> Utils.handleErrorOnRequest(appContext, response, resources) }
                }
                // Runs after both branches, including success, where the activity is already
                // finishing.
                requireView().findViewById<View>(R.id.loadingIndicatorInAddTracker).visibility = View.INVISIBLE
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                if (!isAdded) return
                // On a network failure only the indicator is hidden, and no message is shown.
                requireView().findViewById<View>(R.id.loadingIndicatorInAddTracker).visibility = View.INVISIBLE
            }
        })
    }

    /**
     * A single handler for the scanner, the contacts picker and the crop screen.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // parseActivityResult returns non-null only for the scanner's request code. The else
        // branch therefore handles the contacts pick and the crop.
        val result: IntentResult? = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)
        if (result != null) {
            // A cancelled scan has null contents and leaves the ID field as it was.
            if (result.contents != null) {
                //sets the ID where it should go if someone scans a qr code
                requireView().findViewById<EditText>(R.id.etTrackerIDInAddTracker).setText(
                        Utils.bakeID(activity?.applicationContext, result.contents, resources)
                )
            }
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
            // A cancelled pick leaves the field as it was.
            if (requestCode == PICK_NUMBER && resultCode == Activity.RESULT_OK) {
                requireView().findViewById<EditText>(R.id.etDevicePhoneNumberInAddTracker).setText(
                        getContactPhone(
                                data
                        )
                )
            }

            // The crop result is read before checking resultCode, so both the success and the
            // error branch can use it.
            if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
                val cropImageResult = CropImage.getActivityResult(data)
                if (resultCode == Activity.RESULT_OK) {
                    // Only a successful crop replaces pictureUriMain. A cancelled crop keeps any
                    // earlier picture.
                    pictureUriMain = cropImageResult.uri
                    requireView().findViewById<ShapeableImageView>(R.id.ivProfileImageInAddTracker).setImageURI(pictureUriMain)
                }
                else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                    val error = cropImageResult.error
                    // On a crop error the user sees a toast, and the previous picture is kept.
                    Toast.makeText(context, R.string.problem_cropping_image, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
