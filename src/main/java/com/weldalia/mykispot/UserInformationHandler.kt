package com.weldalia.mykispot

class UserInformationHandler {

    /**
     * These are process-wide values held in the companion. Both start empty.
     */
    companion object {
        var userPhone = ""
        var userEmail = ""
    }
}
