/*
 * Callbacks that report either a finished cloud step with its account, password and status type,
 * or an error with an optional code.
 */
package com.rallatec.lnmanager.initialUtilities

interface AfterInterface {
    enum class ErrorCode{
        UNKNOWN,
        ASSOCIATION,
        CLOUD_ADMIN_EXIST

    }
    fun onFinishCloudBehavior(account:String, password:String,type: CloudRelateFunctionsAndVariables.EnumTypeCheckingAccountStatus)
    fun onGetError(errorDescription: String="", errorCode: ErrorCode = ErrorCode.UNKNOWN)
}
