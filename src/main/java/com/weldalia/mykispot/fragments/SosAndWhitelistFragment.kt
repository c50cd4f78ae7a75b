/*
 * Lets the user edit the selected tracker's three SOS numbers and seven whitelist numbers, and
 * sends only the changes to the server. The fields are first filled from
 * TrackerInformationHandler.selectedTracker. A phonebook icon next to each field opens the contact
 * picker, and the picked number is written back into the matching field. On save, makeChanges
 * enqueues one request per changed SOS slot and one per changed whitelist group, and the shared
 * counter pending tracks how many are still open. When that counter falls to zero,
 * reloadAfterSaves fetches the tracker again and checkIfThereWasAProblem compares the fields with
 * the refreshed values.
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
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

/**
 * Every helper below finds its fields through requireView, so it may run only while the fragment's
 * view exists; requireView throws IllegalStateException before onCreateView has returned or after
 * the view is destroyed.
 */
class SosAndWhitelistFragment : Fragment() {

    /**
     * The ten request codes, 111 to 120, tie a contact-pick result back to exactly one field.
     * onActivityResult routes on them, so they must stay distinct from each other and from any
     * other request code this fragment starts.
     */
    private val SELECT_PHONE_NUMBER_SOS1 = 111
    private val SELECT_PHONE_NUMBER_SOS2 = 112
    private val SELECT_PHONE_NUMBER_SOS3 = 113
    private val SELECT_PHONE_NUMBER_WHITELIST1 = 114
    private val SELECT_PHONE_NUMBER_WHITELIST2 = 115
    private val SELECT_PHONE_NUMBER_WHITELIST3 = 116
    private val SELECT_PHONE_NUMBER_WHITELIST4 = 117
    private val SELECT_PHONE_NUMBER_WHITELIST5 = 118
    private val SELECT_PHONE_NUMBER_WHITELIST6 = 119
    private val SELECT_PHONE_NUMBER_WHITELIST7 = 120
    /**
     * The fields are filled before the listeners are attached. Both steps need the inflated view,
     * which exists only from this callback on.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setPhoneNumbersToEditTexts()
        setListeners()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sos_white_list, container, false)
    }

    /**
     * Each SOS or whitelist row is a nested layout that reuses the same inner ids, so every lookup
     * finds the row by its own id first and then the icon inside it. Searching the root for the
     * icon id alone would always return the first row's icon.
     */
    private fun setListeners() {
        this.requireView().findViewById<View>(R.id.sosNumberEdit1)
            .findViewById<ImageView>(R.id.ivPhonebookInSosEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_SOS1)
            }
        this.requireView().findViewById<View>(R.id.sosNumberEdit2)
            .findViewById<ImageView>(R.id.ivPhonebookInSosEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_SOS2)
            }
        this.requireView().findViewById<View>(R.id.sosNumberEdit3)
            .findViewById<ImageView>(R.id.ivPhonebookInSosEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_SOS3)
            }
        this.requireView().findViewById<View>(R.id.whitelistNumberEdit1)
            .findViewById<ImageView>(R.id.ivPhonebookInWhitelistEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_WHITELIST1)
            }
        this.requireView().findViewById<View>(R.id.whitelistNumberEdit2)
            .findViewById<ImageView>(R.id.ivPhonebookInWhitelistEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_WHITELIST2)
            }
        this.requireView().findViewById<View>(R.id.whitelistNumberEdit3)
            .findViewById<ImageView>(R.id.ivPhonebookInWhitelistEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_WHITELIST3)
            }
        this.requireView().findViewById<View>(R.id.whitelistNumberEdit4)
            .findViewById<ImageView>(R.id.ivPhonebookInWhitelistEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_WHITELIST4)
            }
        this.requireView().findViewById<View>(R.id.whitelistNumberEdit5)
            .findViewById<ImageView>(R.id.ivPhonebookInWhitelistEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_WHITELIST5)
            }
        this.requireView().findViewById<View>(R.id.whitelistNumberEdit6)
            .findViewById<ImageView>(R.id.ivPhonebookInWhitelistEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_WHITELIST6)
            }
        this.requireView().findViewById<View>(R.id.whitelistNumberEdit7)
            .findViewById<ImageView>(R.id.ivPhonebookInWhitelistEdit).setOnClickListener {
                pickNumberFromContacts(SELECT_PHONE_NUMBER_WHITELIST7)
            }
        // makeChanges only enqueues its requests; the tracker is reloaded once they have all
        // answered. The loading indicator stays visible until that reload's callback runs.
        this.requireView().findViewById<Button>(R.id.buttonSaveSosWhiteList).setOnClickListener {
            // The indicator is shown before any request is enqueued, and only reloadAfterSaves
            // hides it again.
            this.requireView()
                .findViewById<View>(R.id.loadingIndicatorInSosAndWhitelist).visibility =
                View.VISIBLE
            // makeChanges raises pending synchronously before each enqueue. On Android, Retrofit
            // delivers callbacks on the main thread, so none of them can lower the counter before
            // the check on the next line runs.
            makeChanges()
            // If no field differed, nothing was enqueued and pending is still 0, so the reload has
            // to start here. Otherwise the last callback to answer starts it.
            if (pending == 0) reloadAfterSaves()
        }
        this.requireView().findViewById<ImageButton>(R.id.backButtonInSosWhitelist)
            .setOnClickListener {
                closeFragment()
            }
    }

    /**
     * Number of save requests still waiting for an answer. addSosNumber and addWhiteListNumbers
     * raise it just before they enqueue, and every onResponse and onFailure lowers it once, so the
     * reload fires exactly when the last request has answered.
     */
    private var pending = 0

    // Keep digits only, with "+" turned into the "00" international prefix: numbers are sent so and
    // compared so once saved.
    private fun CharSequence.withoutPlus() = toString().replace("+", "00").filter { it.isDigit() }

    /**
     * Asks TrackerInformationHandler for the selected tracker by id and passes the lambda as the
     * callback. The lambda hides the indicator and then runs the comparison that decides whether
     * the success toast is shown.
     */
    private fun reloadAfterSaves() {
        TrackerInformationHandler.getTrackerInformation(
            TrackerInformationHandler.selectedTracker.id
        ) {
            // Nothing is shown once the screen is closed.
            if (!isAdded) return@getTrackerInformation
            this.requireView()
                .findViewById<View>(R.id.loadingIndicatorInSosAndWhitelist).visibility =
                View.INVISIBLE
            // The comparison runs inside the callback so that it reads selectedTracker as it
            // stands after the reload, not the values that were on screen before the save.
            checkIfThereWasAProblem()
        }
    }

    /**
     * ACTION_PICK with the Phone content type lets the user choose a single phone entry rather
     * than a whole contact. The request code comes back unchanged in onActivityResult and names
     * the field to fill.
     */
    private fun pickNumberFromContacts(requestCode: Int) {
        val pickContactIntent = Intent(Intent.ACTION_PICK)
        pickContactIntent.type = ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE
        startActivityForResult(pickContactIntent, requestCode)
    }

    /**
     * Reads the NUMBER column of the first row behind the picked URI and returns it normalized by
     * withoutPlus. A null intent, a null URI, a null cursor or an empty cursor all give "".
     */
    private fun getContactPhone(data: Intent?): String {
        if (data != null) {
            // The content URI of the picked phone contact
            val contactUri: Uri = data.data ?: return ""
            // The columns to request
            val projection = arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER
            )

            // Query object
            val cursor: Cursor? =
                requireContext().contentResolver.query(contactUri, projection, null, null, null)

            // moveToFirst returns false when the query matched no rows, which falls through to the
            // empty result.
            if (cursor != null && cursor.moveToFirst()) {
                // NUMBER is part of the projection, so getColumnIndex finds it in this cursor.
                val number: String = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER))
                cursor.close()
                return number.withoutPlus()
            }

            // This closes the cursor on the empty-result path as well; the success path already
            // closed it before returning.
            cursor?.close()
        }
        return ""
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick leaves the field untouched. The request codes
     * are distinct, so at most one branch matches. The field text is replaced even when
     * getContactPhone returns "".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_PHONE_NUMBER_SOS1) {
                this.requireView().findViewById<View>(R.id.sosNumberEdit1)
                    .findViewById<EditText>(R.id.etSosEditNumber).setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_SOS2) {
                this.requireView().findViewById<View>(R.id.sosNumberEdit2)
                    .findViewById<EditText>(R.id.etSosEditNumber).setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_SOS3) {
                this.requireView().findViewById<View>(R.id.sosNumberEdit3)
                    .findViewById<EditText>(R.id.etSosEditNumber).setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_WHITELIST1) {
                this.requireView().findViewById<View>(R.id.whitelistNumberEdit1)
                    .findViewById<EditText>(R.id.etWhitelistEditNumber)
                    .setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_WHITELIST2) {
                this.requireView().findViewById<View>(R.id.whitelistNumberEdit2)
                    .findViewById<EditText>(R.id.etWhitelistEditNumber)
                    .setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_WHITELIST3) {
                this.requireView().findViewById<View>(R.id.whitelistNumberEdit3)
                    .findViewById<EditText>(R.id.etWhitelistEditNumber)
                    .setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_WHITELIST4) {
                this.requireView().findViewById<View>(R.id.whitelistNumberEdit4)
                    .findViewById<EditText>(R.id.etWhitelistEditNumber)
                    .setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_WHITELIST5) {
                this.requireView().findViewById<View>(R.id.whitelistNumberEdit5)
                    .findViewById<EditText>(R.id.etWhitelistEditNumber)
                    .setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_WHITELIST6) {
                this.requireView().findViewById<View>(R.id.whitelistNumberEdit6)
                    .findViewById<EditText>(R.id.etWhitelistEditNumber)
                    .setText(getContactPhone(data))
            }
            if (requestCode == SELECT_PHONE_NUMBER_WHITELIST7) {
                this.requireView().findViewById<View>(R.id.whitelistNumberEdit7)
                    .findViewById<EditText>(R.id.etWhitelistEditNumber)
                    .setText(getContactPhone(data))
            }
        }
    }

    /**
     * Each SOS slot is sent on its own, and only if its text differs from the stored value.
     * Whitelist slots are sent as whole groups: slots 1 to 5 as group "1", and slots 6 and 7 as
     * group "2". A group is sent if any one of its members differs. For example, editing only
     * whitelist field 4 sends one group "1" request carrying all five fields.
     */
    fun makeChanges() {
        val curTracker = TrackerInformationHandler.selectedTracker
        val sosNumber1
                : EditText = this.requireView().findViewById<View>(R.id.sosNumberEdit1)
            .findViewById<EditText>(R.id.etSosEditNumber)
        // The position is passed as the string "1", "2" or "3" and names the SOS slot on the
        // server.
        if (sosNumber1.text.toString() != curTracker.sosNumber1) {
            addSosNumber(
                "1",
                sosNumber1.text.toString()
            )
        }
        val sosNumber2
                : EditText = this.requireView().findViewById<View>(R.id.sosNumberEdit2)
            .findViewById<EditText>(R.id.etSosEditNumber)
        if (sosNumber2.text.toString() != curTracker.sosNumber2) {
            addSosNumber(
                "2",
                sosNumber2.text.toString()
            )
        }
        val sosNumber3
                : EditText = this.requireView().findViewById<View>(R.id.sosNumberEdit3)
            .findViewById<EditText>(R.id.etSosEditNumber)
        if (sosNumber3.text.toString() != curTracker.sosNumber3) {
            addSosNumber(
                "3",
                sosNumber3.text.toString()
            )
        }
        val whitelistNumber1
                : EditText = this.requireView().findViewById<View>(R.id.whitelistNumberEdit1)
            .findViewById<EditText>(R.id.etWhitelistEditNumber)
        // The negated chain of equalities is true as soon as any of the five fields differs from
        // whitelistFirstFive at the same index, with field 1 matched to index 0.
        if (
            !(whitelistNumber1.text.toString() == curTracker.whitelistFirstFive[0]
                    && (this.requireView().findViewById<View>(R.id.whitelistNumberEdit2)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
                    == curTracker.whitelistFirstFive[1]
                    && (this.requireView().findViewById<View>(R.id.whitelistNumberEdit3)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
                    == curTracker.whitelistFirstFive[2]
                    && (this.requireView().findViewById<View>(R.id.whitelistNumberEdit4)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
                    == curTracker.whitelistFirstFive[3]
                    && this.requireView()
                .findViewById<View>(R.id.whitelistNumberEdit5)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
                    == curTracker.whitelistFirstFive[4]))))
        ) {
            val whitelistNumber1Str
                    : String = this.requireView().findViewById<View>(R.id.whitelistNumberEdit1)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
            val whitelistNumber2Str
                    : String = this.requireView().findViewById<View>(R.id.whitelistNumberEdit2)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
            val whitelistNumber3Str
                    : String = this.requireView().findViewById<View>(R.id.whitelistNumberEdit3)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
            val whitelistNumber4Str
                    : String = this.requireView().findViewById<View>(R.id.whitelistNumberEdit4)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
            val whitelistNumber5Str
                    : String = this.requireView().findViewById<View>(R.id.whitelistNumberEdit5)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
            addWhiteListNumbers(
                "1",
                whitelistNumber1Str,
                whitelistNumber2Str,
                whitelistNumber3Str,
                whitelistNumber4Str,
                whitelistNumber5Str
            )
        }
        // The same test for the second group: field 6 is compared with whitelistSecondFive[0] and
        // field 7 with whitelistSecondFive[1].
        if (
            !(this.requireView().findViewById<View>(R.id.whitelistNumberEdit6)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
                    == curTracker.whitelistSecondFive[0]
                    && (this.requireView().findViewById<View>(R.id.whitelistNumberEdit7)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
                    == curTracker.whitelistSecondFive[1]))
        ) {
            val whitelistNumber6Str
                    : String = this.requireView().findViewById<View>(R.id.whitelistNumberEdit6)
                .findViewById<EditText>(R.id.etWhitelistEditNumber).text.toString()
            val whitelistNumber7
                    : EditText = this.requireView().findViewById<View>(R.id.whitelistNumberEdit7)
                .findViewById<EditText>(R.id.etWhitelistEditNumber)
            // Group "2" always takes five phone arguments, so the three positions without a field
            // are sent as empty strings.
            addWhiteListNumbers(
                "2",
                whitelistNumber6Str,
                whitelistNumber7.text.toString(),
                "",
                "",
                ""
            )
        }
    }

    /**
     * Normalizes the number, raises pending, and enqueues one SOS request for the given slot. The
     * counter has to be raised before enqueue so that it counts this request when the save button
     * checks it.
     */
    private fun addSosNumber(position: String, numberForSos: String) {
        val trackerId
                : String = TrackerInformationHandler.selectedTracker.id
        val apiInterface
                : ApiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        val phoneNumber : String = numberForSos.withoutPlus()
        val callForSos = apiInterface.addSosNumber(Token.authorization, trackerId, position, phoneNumber)
        pending++
        callForSos.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                // If the body is null or has no "isok" member, the safe calls yield null, and null
                // is treated the same as false below.
                val isok: Boolean? = response.body()?.get("isok")?.asBoolean

                // The request counts as failed unless the HTTP status is exactly 200 and the body
                // reports isok as true. Error display is handed to Utils.handleErrorOnRequest.
                if (response.code() != 200 || isok != true ) {
                    // activity is null once the fragment is detached, and then no error is shown.
                    activity?.applicationContext?.let { Utils.handleErrorOnRequest(it, response, resources) }
                }
                // pending is lowered on the success and error paths alike, so a rejected request
                // still lets the reload run.
                if (--pending == 0) reloadAfterSaves()

            }

            // Called when no response arrived at all, for example on a network error. It shows a
            // generic toast and still counts the request down.
            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                activity?.applicationContext?.let { Toast.makeText(it, R.string.problem_sending_command, Toast.LENGTH_SHORT).show() }
                if (--pending == 0) reloadAfterSaves()
            }
        })

    }

    /**
     * whitelistNumber selects the group, "1" or "2". The five phones fill that group's positions
     * in order, and empty strings clear the positions they go to.
     */
    private fun addWhiteListNumbers(
        whitelistNumber: String,
        phone1: String,
        phone2: String,
        phone3: String,
        phone4: String,
        phone5: String
    ) {
        val trackerId
                : String = TrackerInformationHandler.selectedTracker.id
        val apiInterface
                : ApiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        // "+359 (88) 123" is sent as "0035988123", and a blank field is sent as "".
        val phone1WithoutPlus : String = phone1.withoutPlus()
        val phone2WithoutPlus : String = phone2.withoutPlus()
        val phone3WithoutPlus : String = phone3.withoutPlus()
        val phone4WithoutPlus : String = phone4.withoutPlus()
        val phone5WithoutPlus : String = phone5.withoutPlus()
        // Raised before the call is built and enqueued, for the same reason as in addSosNumber.
        pending++
        val callForAddingNumbers : Call<JsonObject> = apiInterface.addWhitelistNumbers(
            Token.authorization, trackerId,
            whitelistNumber,
            phone1WithoutPlus, phone2WithoutPlus,
            phone3WithoutPlus, phone4WithoutPlus, phone5WithoutPlus
        )
        callForAddingNumbers.enqueue(object : Callback<JsonObject?> {
            override fun onResponse(call: Call<JsonObject?>, response: Response<JsonObject?>) {
                val isok: Boolean? = response.body()?.get("isok")?.asBoolean

                // HttpURLConnection.HTTP_OK is 200, so this is the same success rule as for the
                // SOS requests.
                if (response.code() != HttpURLConnection.HTTP_OK || isok != true)
                {
                    activity?.applicationContext?.let { Utils.handleErrorOnRequest(it, response, resources) }
                }
                // This is the last step on the success path; the reload starts only when no other
                // request is still open.
                if (--pending == 0) reloadAfterSaves()
            }

            override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                activity?.applicationContext?.let { Toast.makeText(it, R.string.problem_sending_command, Toast.LENGTH_SHORT).show() }
                // A failed send still counts down, so the indicator is hidden once every other
                // request has answered.
                if (--pending == 0) reloadAfterSaves()
            }
        })
    }

    /**
     * This fragment lives in the child fragment manager of the host fragment tagged
     * "trackerSettingsFullScreen", so it removes itself there. The !! throws if no fragment with
     * that tag is present.
     */
    private fun closeFragment() {
        val fragment: Fragment? = activity?.supportFragmentManager?.findFragmentByTag("trackerSettingsFullScreen")
        fragment!!.childFragmentManager.beginTransaction().remove(this).commit()
    }

    /**
     * Copies the stored numbers into their fields. Empty stored values are skipped, so those
     * fields keep the text the layout gives them.
     */
    private fun setPhoneNumbersToEditTexts() {
        val curTracker = TrackerInformationHandler.selectedTracker
        if (curTracker.sosNumber1 != "") {
            this.requireView().findViewById<View>(R.id.sosNumberEdit1)
                .findViewById<EditText>(R.id.etSosEditNumber)
                .setText(curTracker.sosNumber1)
        }
        if (curTracker.sosNumber2 != "") {
            this.requireView().findViewById<View>(R.id.sosNumberEdit2)
                .findViewById<EditText>(R.id.etSosEditNumber)
                .setText(curTracker.sosNumber2)
        }
        if (curTracker.sosNumber3 != "") {
            this.requireView().findViewById<View>(R.id.sosNumberEdit3)
                .findViewById<EditText>(R.id.etSosEditNumber)
                .setText(curTracker.sosNumber3)
        }
        // whitelistFirstFive indices 0 to 4 fill rows 1 to 5. Below, whitelistSecondFive indices 0
        // and 1 fill rows 6 and 7.
        if (curTracker.whitelistFirstFive[0] != "") {
            this.requireView().findViewById<View>(R.id.whitelistNumberEdit1)
                .findViewById<EditText>(R.id.etWhitelistEditNumber)
                .setText(curTracker.whitelistFirstFive[0])
        }
        if (curTracker.whitelistFirstFive[1] != "") {
            this.requireView().findViewById<View>(R.id.whitelistNumberEdit2)
                .findViewById<EditText>(R.id.etWhitelistEditNumber)
                .setText(curTracker.whitelistFirstFive[1])
        }
        if (curTracker.whitelistFirstFive[2] != "") {
            this.requireView().findViewById<View>(R.id.whitelistNumberEdit3)
                .findViewById<EditText>(R.id.etWhitelistEditNumber)
                .setText(curTracker.whitelistFirstFive[2])
        }
        if (curTracker.whitelistFirstFive[3] != "") {
            this.requireView().findViewById<View>(R.id.whitelistNumberEdit4)
                .findViewById<EditText>(R.id.etWhitelistEditNumber)
                .setText(curTracker.whitelistFirstFive[3])
        }
        if (curTracker.whitelistFirstFive[4] != "") {
            this.requireView().findViewById<View>(R.id.whitelistNumberEdit5)
                .findViewById<EditText>(R.id.etWhitelistEditNumber)
                .setText(curTracker.whitelistFirstFive[4])
        }
        if (curTracker.whitelistSecondFive[0] != "") {
            this.requireView().findViewById<View>(R.id.whitelistNumberEdit6)
                .findViewById<EditText>(R.id.etWhitelistEditNumber)
                .setText(curTracker.whitelistSecondFive[0])
        }
        if (curTracker.whitelistSecondFive[1] != "") {
            this.requireView().findViewById<View>(R.id.whitelistNumberEdit7)
                .findViewById<EditText>(R.id.etWhitelistEditNumber)
                .setText(curTracker.whitelistSecondFive[1])
        }
    }

    /**
     * Shows the success toast only when all three SOS fields and all seven whitelist fields, as sent, equal
     * the values in selectedTracker at the time this runs. Any mismatch ends silently, and error
     * display is left to the request callbacks.
     */
    fun checkIfThereWasAProblem() {
        // The checks are nested, so the first mismatch ends the method and no later field is read.
        val curTracker = TrackerInformationHandler.selectedTracker
        val sosNumber1: EditText =
            this.requireView().findViewById<View>(R.id.sosNumberEdit1)
                .findViewById(R.id.etSosEditNumber)
        // Each field is normalized with withoutPlus, as it was when sent, before it is compared
        // with the stored value. A field shown as "+359 88" therefore matches a stored "0035988".
        if (sosNumber1.text.withoutPlus() == curTracker.sosNumber1
        ) {
            val sosNumber2: EditText =
                this.requireView().findViewById<View>(R.id.sosNumberEdit2)
                    .findViewById<EditText>(R.id.etSosEditNumber)
            if (sosNumber2.text.withoutPlus() == curTracker.sosNumber2) {
                val sosNumber3: EditText =
                    this.requireView().findViewById<View>(R.id.sosNumberEdit3)
                        .findViewById<EditText>(R.id.etSosEditNumber)
                if (sosNumber3.text.withoutPlus() == curTracker.sosNumber3
                ) {
                    val whitelistNumber1Text
                            : String = this.requireView().findViewById<View>(R.id.whitelistNumberEdit1)
                        .findViewById<EditText>(R.id.etWhitelistEditNumber).text.withoutPlus()
                    // The five fields of the first group and the two of the second must all match;
                    // each && stops at the first pair that differs.
                    if (whitelistNumber1Text == curTracker.whitelistFirstFive[0]
                        && (this.requireView().findViewById<View>(R.id.whitelistNumberEdit2)
                            .findViewById<EditText>(R.id.etWhitelistEditNumber).text.withoutPlus()
                                == curTracker.whitelistFirstFive[1]
                                && (this.requireView().findViewById<View>(R.id.whitelistNumberEdit3)
                            .findViewById<EditText>(R.id.etWhitelistEditNumber).text.withoutPlus()
                                == curTracker.whitelistFirstFive[2]
                                && (this.requireView().findViewById<View>(R.id.whitelistNumberEdit4)
                            .findViewById<EditText>(R.id.etWhitelistEditNumber).text.withoutPlus()
                                == curTracker.whitelistFirstFive[3]
                                && this.requireView()
                            .findViewById<View>(R.id.whitelistNumberEdit5)
                            .findViewById<EditText>(R.id.etWhitelistEditNumber).text.withoutPlus()
                                == curTracker.whitelistFirstFive[4]))) && (
                                this.requireView().findViewById<View>(R.id.whitelistNumberEdit6)
                                    .findViewById<EditText>(R.id.etWhitelistEditNumber).text.withoutPlus()
                                        == curTracker.whitelistSecondFive[0]
                                        && (this.requireView().findViewById<View>(R.id.whitelistNumberEdit7)
                                    .findViewById<EditText>(R.id.etWhitelistEditNumber).text.withoutPlus()
                                        == curTracker.whitelistSecondFive[1]))
                    ) {
                        // The toast is the only feedback on success. Failures have already been
                        // reported by the request callbacks.
                        Toast.makeText(context, R.string.changes_done, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    companion object {
        const val SOS_WHITELIST_TAG = "sosWhitelistTag"
    }
}
