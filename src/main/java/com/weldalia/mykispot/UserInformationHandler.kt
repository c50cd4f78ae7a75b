/*
 * Holds the user's phone and email in process-wide static fields, both starting empty, with
 * Java-style getters and setters.
 */
package com.weldalia.mykispot

class UserInformationHandler {

    companion object {
        @JvmField var userPhone = ""
        @JvmField var userEmail = ""
        fun getUserPhone() = userPhone
        fun setUserPhone(v: String) { userPhone = v }
        fun getUserEmail() = userEmail
        fun setUserEmail(v: String) { userEmail = v }
    }
}
