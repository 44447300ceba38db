/*
 * Declares a callback that receives one of three unbind result codes.
 */
package com.rallatec.lnmanager.initialUtilities

interface UnbindCloudAdminInterface {
    enum class ResultCode {
        SUCCESS,
        ERROR_UNKNOWN,
        ERROR_UNBIND_WRONG_PASSWORD
    }

    fun onDone(result: ResultCode)
}
