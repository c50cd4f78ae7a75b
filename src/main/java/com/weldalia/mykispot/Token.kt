/*
 * Builds an HTTP Basic credential from email and password and keeps it in a process-wide header
 * map that requests can reuse.
 */
package com.weldalia.mykispot

import android.util.Base64

import java.util.HashMap

class Token {

    companion object {
        @JvmField var authorization = HashMap<String, String>()
        fun getAuthorization() = authorization
        var token: String = ""

        /**
         * Each call overwrites token and the header; NO_WRAP keeps the Base64 on one line.
         */
        fun bakeToken(mail: String, password: String) {
            val data = "$mail:$password"
            token = Base64.encodeToString(data.toByteArray(), Base64.NO_WRAP)

            authorization["Authorization"] = "Basic $token"
        }
    }
}
