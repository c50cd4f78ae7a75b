/*
 * Opens a support chat dialog whose WebView loads a live chat page, passing the device's
 * ANDROID_ID, the selected tracker, the saved username and language, and fixed app details as
 * percent-encoded JSON query values. The ship callback reports what happened: true after the user
 * leaves through the close icon or the back key, false when the dialog has no window and nothing
 * is shown. The language and username are read from preferences, and the tracker from
 * TrackerInformationHandler.selectedTracker, each time the dialog opens.
 */
package com.weldalia.mykispot

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView

import com.weldalia.mykispot.models.TrackerInformation

import org.json.JSONObject

class SupportHandler {

    companion object {
        /**
         * Only read here, for the stored language and username.
         */
        private val preferences: MyPreferences = MyPreferences()

        /**
         * context must not be null: the !! on the Dialog constructor throws before anything is
         * shown.
         */
        fun showSupportDialog(
            context: Context?,
            api: Int,
            ship: (isOpened: Boolean) -> Unit
        ) {
            // Falls back to "EN" when no language is saved and to "" when no username is saved.
            val language: String? =
                context?.let { preferences.getString(it, "languageChosen", "EN") }
            val email: String? =
                context?.let { preferences.getString(it, "username", "") }
            val tracker: TrackerInformation = TrackerInformationHandler.selectedTracker

            val dialog = Dialog(context!!, R.style.DialogTheme)
            dialog.setContentView(R.layout.dialog_support)

            val window = dialog.window
            if (window != null) {
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

                val ivClose: ImageView = dialog.findViewById(R.id.iv_close)
                val webView: WebView = dialog.findViewById(R.id.wv_support)
                val android_id = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                )
                // The JSON is built by hand, and JSONObject.quote escapes each value and wraps it
                // in quotes, so api is sent as a string, e.g. api 3 becomes "api":"3".
                val watchJson = "{\"ID\":" + JSONObject.quote(tracker.id) +
                        ",\"nickname\":" + JSONObject.quote(tracker.nickname) +
                        ",\"api\":" + JSONObject.quote(api.toString()) + "}"
                // The username key holds a fixed literal, while the stored username preference
                // goes under email.
                val userJson = "{\"username\":\"ime\",\"phone\":" + JSONObject.quote(tracker.phoneNumber) +
                        ",\"email\":" + JSONObject.quote(email.toString()) + "}"
                // Uri.encode percent-encodes the braces, quotes and colons, so each JSON string
                // arrives as a single query value.
                webView.loadUrl(
                    "https://support-chat.example/livechat_1.php?UUID=" + Uri.encode(android_id.toString()) +
                            "&watch=" + Uri.encode(watchJson) +
                            "&user=" + Uri.encode(userJson) +
                            "&language=" + Uri.encode(language.toString()) +
                            "&app=" + Uri.encode("{\"ID\":\"YOUR_APP_ID\",\"mo\":\"GENERAL\",\"os\":\"Android\"}")
                )
                webView.setWebViewClient(WebViewClient())
                webView.getSettings().setJavaScriptEnabled(true)
                webView.getSettings().setDomStorageEnabled(true)
                webView.getSettings().setAllowFileAccessFromFileURLs(false)
                webView.getSettings().setAllowUniversalAccessFromFileURLs(false)
                webView.getSettings().setAllowContentAccess(true)
                webView.getSettings().setAllowFileAccess(false)
                // Hides the progress bar pb when a page finishes loading; this client replaces the
                // plain one set above.
                webView.setWebViewClient(object : WebViewClient() {
                    override fun onPageFinished(view: WebView, url: String) {
                        dialog.findViewById<View>(R.id.pb).setVisibility(View.GONE)
                    }
                })

                // The dialog is dismissed before the caller is told it was closed.
                ivClose.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        dialog.dismiss()
                        ship.invoke(true)
                        return
                    }
                })

                // Returns true for every key, so the dialog consumes all keys; only back dismisses
                // it and reports true.
                dialog.setOnKeyListener(object : DialogInterface.OnKeyListener {
                    override fun onKey(dialogInterface: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            dialog.dismiss()
                            ship.invoke(true)
                        }
                        return true
                    }
                })

                // Not cancelable, so touches outside the dialog do nothing, and the close icon and
                // back handler are the ways out, both of which call ship.
                dialog.setCancelable(false)
                dialog.show()
            } else {
                // With no window, no dialog is shown and the caller gets false.
                ship.invoke(false)
            }
        }
    }
}
