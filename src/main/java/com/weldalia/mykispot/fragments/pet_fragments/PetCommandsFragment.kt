/*
 * A screen with four command slots for the currently selected tracker. Tapping a slot, or its name
 * field, sends that numbered command through Retrofit and shows a toast with the result. Each
 * slot's name field can be renamed, and the name is persisted through MyPreferences under the keys
 * command1 to command4. All wiring happens in onViewCreated. The views are looked up by ID on
 * every use, and the tracker ID and authorization are read from shared objects only when a command
 * is sent. The network callbacks check isAdded before touching the UI, and onDestroy shows the
 * bottom navigation again.
 */
package com.weldalia.mykispot.fragments.pet_fragments

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RelativeLayout
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.weldalia.mykispot.ApiInterface
import com.weldalia.mykispot.MyPreferences
import com.weldalia.mykispot.R
import com.weldalia.mykispot.RetrofitInstance
import com.weldalia.mykispot.Token
import com.weldalia.mykispot.TrackerInformationHandler
import com.weldalia.mykispot.Utils
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The class keeps no view fields, so every requireView() call throws if it runs while the fragment
 * has no view.
 */
class PetCommandsFragment : Fragment() {


    /**
     * Does nothing when the fragment has no view or is not attached to an activity. It hides the
     * keyboard for the window that owns the fragment's view, and flag 0 requests no special hide
     * behaviour.
     */
    private fun hideKeyboard(fragment: Fragment) {
        fragment.view?.let { v ->
            fragment.activity?.let {
                // Hide Keyboard
                val inputMethodManager = it.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputMethodManager.hideSoftInputFromWindow(v.windowToken, 0)
            }
        }
    }


    /**
     * The suppression covers the touch listener below, which handles touches without calling
     * performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //--------------- activity fragment ui setup -----------------------

        //setting up back button
        requireView().findViewById<ImageButton>(R.id.backButtonInPetCommands).setOnClickListener {
            closeFragment()
        }

        // Tapping the background ends any renaming: it re-enables the slots, clears their focus,
        // stops the name fields from taking focus on touch, and closes the keyboard.
        requireView().findViewById<RelativeLayout>(R.id.petCommandsFragment)?.setOnClickListener {
            enableAllRL();
            clearFocusToAll()
            setIsFocusableInTouchModeToFalse()
            hideKeyboard(this)
        }
        // Returning false never consumes a touch, so the view's normal touch and click handling
        // still runs.
        view.setOnTouchListener { _, _ ->
            false
        }
        // A tap on a name field is forwarded to its slot, so it sends the same command as tapping
        // the slot, here command 1.
        requireView().findViewById<EditText>(R.id.etCommand1).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.rlCommand1).performClick()
        }
        requireView().findViewById<EditText>(R.id.etCommand2).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.rlCommand2).performClick()
        }
        requireView().findViewById<EditText>(R.id.etCommand3).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.rlCommand3).performClick()
        }
        requireView().findViewById<EditText>(R.id.etCommand4).setOnClickListener {
            requireView().findViewById<RelativeLayout>(R.id.rlCommand4).performClick()
        }

        // Each name field shows the name stored for its command; an unset one stays as the layout has it.
        listOf(R.id.etCommand1, R.id.etCommand2, R.id.etCommand3, R.id.etCommand4).forEachIndexed { i, id ->
            val name = MyPreferences().getString(requireContext(), "command${i + 1}", "")
            if (!name.isNullOrEmpty()) requireView().findViewById<EditText>(id).setText(name)
        }

        // -----command edit texts editor actions setup-----

        requireView().findViewById<EditText>(R.id.etCommand1).setOnEditorActionListener { _, actionId, _ ->
            checkIfDoneTyping(actionId, requireView().findViewById<EditText>(R.id.etCommand1).text.toString(), "command1")
            // Returning false leaves the action unconsumed, so the field's default Done handling
            // still runs after the name is saved.
            false
        }
        requireView().findViewById<EditText>(R.id.etCommand2).setOnEditorActionListener { _, actionId, _ ->
            checkIfDoneTyping(actionId, requireView().findViewById<EditText>(R.id.etCommand2).text.toString(), "command2")
            false

        }
        requireView().findViewById<EditText>(R.id.etCommand3).setOnEditorActionListener { _, actionId, _ ->
            checkIfDoneTyping(actionId, requireView().findViewById<EditText>(R.id.etCommand3).text.toString(), "command3")
            false
        }
        requireView().findViewById<EditText>(R.id.etCommand4).setOnEditorActionListener { _, actionId, _ ->
            checkIfDoneTyping(actionId, requireView().findViewById<EditText>(R.id.etCommand4).text.toString(), "command4")
            false
        }


        //---------sending commands setup-----------------------------

        requireView().findViewById<RelativeLayout>(R.id.rlCommand1)?.setOnClickListener {
            // The slot number is passed as a string, and it picks the branch in sendCommand that
            // calls the matching endpoint.
            sendCommand("1")
        }

        requireView().findViewById<RelativeLayout>(R.id.rlCommand2)?.setOnClickListener {
            sendCommand("2")
        }

        requireView().findViewById<RelativeLayout>(R.id.rlCommand3)?.setOnClickListener {
            sendCommand("3")
        }

        requireView().findViewById<RelativeLayout>(R.id.rlCommand4)?.setOnClickListener {
            sendCommand("4")
        }

    }

    /**
     * If the fragment is detached and has no context, the name is not saved, and nothing reports
     * this.
     */
    private fun saveTextToMemory(key: String, commandText: String) {
        var myPreferences = MyPreferences()
        context?.let { myPreferences.putString(it, key, commandText) }
    }


    /**
     * After this, a touch on a name field does not give it focus for editing.
     */
    private fun setIsFocusableInTouchModeToFalse(){
        requireView().findViewById<EditText>(R.id.etCommand1).isFocusableInTouchMode = false
        requireView().findViewById<EditText>(R.id.etCommand2).isFocusableInTouchMode = false
        requireView().findViewById<EditText>(R.id.etCommand3).isFocusableInTouchMode = false
        requireView().findViewById<EditText>(R.id.etCommand4).isFocusableInTouchMode = false
    }

    /**
     * Only the Done action saves; other IME actions are ignored. An empty name is stored as it is,
     * and on the next open the load loop skips empty values, so the field shows the layout's text
     * again.
     */
    private fun checkIfDoneTyping(actionId: Int, commandText: String, keyCommandNumber: String){
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            Toast.makeText(context, "Command name changed!", Toast.LENGTH_SHORT).show()
            saveTextToMemory(keyCommandNumber,commandText)
            clearFocusToAll()
            enableAllRL()
        }
    }

    /**
     * Only the four slot layouts are cleared here; the name fields themselves are not touched.
     */
    private fun clearFocusToAll(){
        requireView().findViewById<RelativeLayout>(R.id.rlCommand1)?.clearFocus()
        requireView().findViewById<RelativeLayout>(R.id.rlCommand2)?.clearFocus()
        requireView().findViewById<RelativeLayout>(R.id.rlCommand3)?.clearFocus()
        requireView().findViewById<RelativeLayout>(R.id.rlCommand4)?.clearFocus()
    }

    /**
     * Sets all four slots back to enabled, whatever state they were in.
     */
    private fun enableAllRL(){
        requireView().findViewById<RelativeLayout>(R.id.rlCommand1)?.isEnabled = true
        requireView().findViewById<RelativeLayout>(R.id.rlCommand2)?.isEnabled = true
        requireView().findViewById<RelativeLayout>(R.id.rlCommand3)?.isEnabled = true
        requireView().findViewById<RelativeLayout>(R.id.rlCommand4)?.isEnabled = true
    }

    companion object {
        const val COMMANDS_TAG : String = "commands_tag"
    }

    override fun onDestroy() {
        super.onDestroy()

        // Makes the activity's bottom navigation visible again when this fragment is destroyed;
        // this is skipped if the fragment has no activity or the view is not found.
        activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(
            R.layout.fragment_pet_commands,
            container,
            false
        )
    }

    /**
     * Removes this fragment with no back-stack entry, so Back cannot bring it back. commit()
     * schedules the removal rather than running it at once.
     */
    private fun closeFragment() {
        activity?.supportFragmentManager?.beginTransaction()?.remove(this@PetCommandsFragment)
            ?.commit()
    }

    /**
     * The tracker ID is read from the shared selection at the moment of sending, and a new API
     * proxy is created for every send. The four branches differ only in the endpoint they call. A
     * commandId outside "1" to "4" matches no branch, so nothing is sent.
     */
    private fun sendCommand(commandId: String) {
        var trackerId = TrackerInformationHandler.selectedTracker.id
        val apiInterface: ApiInterface = RetrofitInstance.getRetrofitInstance().create(ApiInterface::class.java)
        when(commandId) {
            "1" -> {
                // enqueue runs the request in the background, and on Android, Retrofit delivers
                // the callbacks on the main thread.
                val call: Call<JsonObject> = apiInterface.sendCommand1(Token.authorization, trackerId)
                call.enqueue(object: Callback<JsonObject?> {
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        // The callback can arrive after the fragment has been removed, and
                        // returning early avoids showing a toast with a null context.
                        if (!isAdded) return
                        Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (!isAdded) return
                        // A null body, a missing "isok" key or a JSON null all make isok null,
                        // which counts as failure below.
                        val isok = response.body()?.get("isok")?.asBoolean

                        // Success needs both checks: a 200 with "isok": false, or a 201 with
                        // "isok": true, goes to the error handler.
                        if(response.code() == 200 && isok == true) {
                            Toast.makeText(context, R.string.command_sent, Toast.LENGTH_SHORT).show()
                        } else {
                            // The application context is passed so the error handler does not
                            // depend on this fragment's context; it is skipped when the activity
                            // is already gone.
                            activity?.applicationContext?.let {context ->
                                Utils.handleErrorOnRequest(context, response, resources)
                            }
                        }
                    }

                })
            }
            "2" -> {
                // This branch handles command 2 the same way as command 1, but against its own
                // endpoint.
                val call: Call<JsonObject> = apiInterface.sendCommand2(Token.authorization, trackerId)
                call.enqueue(object: Callback<JsonObject?> {
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (!isAdded) return
                        val isok = response.body()?.get("isok")?.asBoolean

                        if(response.code() == 200 && isok == true) {
                            Toast.makeText(context, R.string.command_sent, Toast.LENGTH_SHORT).show()
                        } else {
                            activity?.applicationContext?.let {context ->
                                Utils.handleErrorOnRequest(context, response, resources)
                            }
                        }
                    }

                })
            }
            "3" -> {
                // This branch handles command 3 the same way, with the same success test of a 200
                // status and "isok" being true.
                val call: Call<JsonObject> = apiInterface.sendCommand3(Token.authorization, trackerId)
                call.enqueue(object: Callback<JsonObject?> {
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (!isAdded) return
                        val isok = response.body()?.get("isok")?.asBoolean

                        if(response.code() == 200 && isok == true) {
                            Toast.makeText(context, R.string.command_sent, Toast.LENGTH_SHORT).show()
                        } else {
                            activity?.applicationContext?.let {context ->
                                Utils.handleErrorOnRequest(context, response, resources)
                            }
                        }
                    }

                })
            }
            "4" -> {
                // This branch handles command 4 the same way. A failed transport call goes to
                // onFailure, and a bad status goes to onResponse.
                val call: Call<JsonObject> = apiInterface.sendCommand4(Token.authorization, trackerId)
                call.enqueue(object: Callback<JsonObject?> {
                    override fun onFailure(call: Call<JsonObject?>, t: Throwable) {
                        if (!isAdded) return
                        Toast.makeText(context, R.string.problem_sending_command, Toast.LENGTH_SHORT).show()
                    }

                    override fun onResponse(
                        call: Call<JsonObject?>,
                        response: Response<JsonObject?>
                    ) {
                        if (!isAdded) return
                        val isok = response.body()?.get("isok")?.asBoolean

                        if(response.code() == 200 && isok == true) {
                            Toast.makeText(context, R.string.command_sent, Toast.LENGTH_SHORT).show()
                        } else {
                            activity?.applicationContext?.let {context ->
                                Utils.handleErrorOnRequest(context, response, resources)
                            }
                        }
                    }

                })
            }
        }
    }

}
