/*
 * Shared stateless helpers: closing a settings fragment and showing the bottom navigation again,
 * formatting server timestamps, turning failed Retrofit responses into localized toasts, warning
 * about lost connectivity, and normalizing tracker IDs. handleErrorOnRequest first pulls an error
 * string from the error body, then from the success body, and maps known messages to specific
 * toasts, with a generic toast for anything else. handleOnFailureRequest relies on the private
 * checkNetworkState and only speaks up when the device is offline.
 */
package com.weldalia.mykispot

import android.content.Context
import android.content.res.Resources
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.view.View
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject

import java.util.Calendar

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Response

class Utils {

    companion object {

        // Close Fragments Opened From Settings and show the bottom navigation again
        fun closeFragmentOpenedFromSettings(activity: FragmentActivity?, fragmentToBeClosed: Fragment) {
            activity?.supportFragmentManager?.beginTransaction()?.remove(fragmentToBeClosed)?.commit()
            activity?.findViewById<BottomNavigationView>(R.id.bttm_nav)?.visibility = View.VISIBLE
        }

        /**
         * Reads fixed positions: year at characters 0–3, month at 5–6, day at 8–9, and the time as
         * the last 8 characters. A string shorter than 10 characters throws. The result is the
         * time alone when the date is today, and the time combined with the day and month name
         * otherwise.
         */
        fun bakeStringForDateAndHour(stringFromServe: String, resources: Resources, isForEvent: Boolean): String {
            var monthName = ""
            val day: String
            val month: String
            val year: String

            // A leading zero is dropped, e.g. "05" becomes "5", so the day matches Calendar's
            // unpadded day and displays without padding.
            if (stringFromServe[8].toString() == "0") day = stringFromServe[9].toString()
            else day = stringFromServe[8].toString() + stringFromServe[9].toString()

            month = stringFromServe[5].toString() + stringFromServe[6].toString()

            year = stringFromServe[0].toString() + stringFromServe[1].toString() +
                    stringFromServe[2].toString() + stringFromServe[3].toString()

            // A month outside "01"–"12" leaves monthName empty.
            when (month) {
                "01" -> monthName = resources.getString(R.string.jan)
                "02" -> monthName = resources.getString(R.string.feb)
                "03" -> monthName = resources.getString(R.string.mar)
                "04" -> monthName = resources.getString(R.string.apr)
                "05" -> monthName = resources.getString(R.string.may)
                "06" -> monthName = resources.getString(R.string.jun)
                "07" -> monthName = resources.getString(R.string.jul)
                "08" -> monthName = resources.getString(R.string.aug)
                "09" -> monthName = resources.getString(R.string.sep)
                "10" -> monthName = resources.getString(R.string.oct)
                "11" -> monthName = resources.getString(R.string.nov)
                "12" -> monthName = resources.getString(R.string.dec)
            }

            // Today is taken from the device clock in its default time zone, and all comparisons
            // are string matches against the server's fields.
            val currentTime = Calendar.getInstance()
            val currentDay = currentTime[Calendar.DAY_OF_MONTH]
            val currentMonth = currentTime[Calendar.MONTH] + 1
            // Zero-padded so it compares against the two-digit month from the server
            val currentMonthString = if (currentMonth < 10) "0$currentMonth" else currentMonth.toString()
            val currentYear = currentTime[Calendar.YEAR]

            // For events the date goes first on one line, e.g. day "5" in March gives "5 <mar
            // string> " followed by the 8-character time.
            if (isForEvent) {
                return if (currentDay.toString() == day && currentMonthString == month && currentYear.toString() == year) {
                    stringFromServe.takeLast(8)
                } else
                    day + " " + monthName + " " + stringFromServe.takeLast(8)
            }

            // Otherwise the time goes first, followed by a newline and then the day and month
            // name.
            return if (currentDay.toString() == day && currentMonthString == month && currentYear.toString() == year) {
                stringFromServe.takeLast(8)
            } else
                stringFromServe.takeLast(8) + "\n" + day + " " + monthName
        }

        // Handle Variety Of responses Types
        fun handleErrorOnRequest(context: Context, response: Response<out JsonObject?>, res: Resources) {
            // Stays empty when no message is found, which leads to the generic toast below.
            var errorMsg = ""
            if (response.errorBody() != null) {
                try {
                    // string() consumes the error body, so it is read only once. Non-JSON content
                    // or a missing "err" throws JSONException, which is caught and leaves errorMsg
                    // empty.
                    val jsonObject = JSONObject(response.errorBody()?.string())
                    errorMsg = jsonObject.getString("err")

                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

            // The top-level "err" is read after data.err, so it wins when both are present. A data
            // that is not an object is skipped; an err that is not a string (e.g. null) stops the reading.
            if (response.body() != null) {
                try {
                    if ((response.body()?.get("data") as? JsonObject)?.get("err")?.asString != null) {
                        errorMsg = ((response.body()?.get("data") as? JsonObject)?.get("err")?.asString).toString()
                    }
                    if (response.body()?.get("err")?.asString != null) {
                        errorMsg = (response.body()?.get("err")?.asString).toString()
                    }
                } catch (e: RuntimeException) {
                    e.printStackTrace()
                }
            }

            // Messages must match exactly; any other text, including empty, gets the short generic
            // problem_sending_command toast.
            when (errorMsg) {
                "id not online" -> {Toast.makeText(context, res.getString(R.string.tracker_isnt_online), Toast.LENGTH_LONG).show()}
                "unauthorized" -> {
                    // Stays silent when the hasToken preference is true, and reports an unknown
                    // user only when no token flag is stored.
                    if (!MyPreferences().getBoolean(context, "hasToken", false))
                        Toast.makeText(context, res.getString(R.string.no_such_user), Toast.LENGTH_LONG).show()
                }
                "this watchId is used, no watchOwner provided" -> {
                    Toast.makeText(
                        context, res.getString(R.string.tracker_has_owner), Toast.LENGTH_LONG).show()
                }
                "username already used" -> {
                    Toast.makeText(
                        context, res.getString(R.string.email_already_registered), Toast.LENGTH_LONG).show()
                }
                "watch id already used" -> {
                    Toast.makeText(
                        context, res.getString(R.string.tracker_has_owner), Toast.LENGTH_LONG).show()
                }
                else -> {
                    Toast.makeText(context, res.getString(R.string.problem_sending_command), Toast.LENGTH_SHORT).show()
                }
            }
        }

        /**
         * Nothing is shown for failures while the device is connected.
         */
        fun handleOnFailureRequest(context: Context, res: Resources) {
            if (!checkNetworkState(context)) {
                Toast.makeText(
                    context, res.getString(R.string.no_internet), Toast.LENGTH_LONG).show()
            }
        }

        /**
         * On API 23 and above, the device counts as online only if the active network has a Wi-Fi
         * or cellular transport, so any other transport yields false. Older versions use
         * NetworkInfo.isConnected on the active network.
         */
        private fun checkNetworkState(context: Context): Boolean {
            val connectivityManager =
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager;
            var result = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val network = connectivityManager.getActiveNetwork() ?: return false;
                val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false;
                result = when {
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> true;
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> true;
                    else -> false;

                }
            } else {
                val networkInfo = connectivityManager.getActiveNetworkInfo() ?: return false;
                return networkInfo.isConnected();
            }

            return result;
        }

        /**
         * A 10-character ID passes through unchanged. A 15-character ID loses its first 4 and last
         * 1 characters, e.g. "ABCD0123456789X" becomes "0123456789". Any other length returns "",
         * with a toast only when idString is non-null, so null returns "" silently.
         */
        fun bakeID(context: Context?, idString: String?, res: Resources): String {
            val trackerID: String

            // The length check also proves idString is non-null, which allows the assignment
            // without a cast.
            if (idString?.length == 10) trackerID = idString
            else if (idString?.length == 15) {
                trackerID = idString.drop(4).dropLast(1)
            } else {
                if (idString != null)
                    Toast.makeText(context, res.getString(R.string.not_right_id), Toast.LENGTH_SHORT).show()
                return ""
            }

            return trackerID
        }
    }
}
