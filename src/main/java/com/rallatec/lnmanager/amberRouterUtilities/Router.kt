/*
 * Provides a base router client whose blocking command methods all hand back a default
 * CommandResult, with each one paired with an overload that runs it off the main thread and
 * reports through an AsyncCallback. Each callback overload wraps the matching open method in an
 * anonymous NetworkAsyncTask, so subclass overrides run in doInBackground and their result drives
 * onStop and then onSuccess or onFailure. Login state is the single accessToken field, which
 * isAuthenticated reads and resetAuthentication clears. Host names, version strings and error
 * codes live in the companion object and are shared by every instance.
 */
package com.rallatec.lnmanager.amberRouterUtilities

import android.os.AsyncTask
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import java.util.concurrent.Executors

open class Router {
    /**
     * A mutable result holder whose defaults are success false, errorCode ERR_COMMON_NONE and a
     * fresh HttpResponse, so a result nobody fills in is reported as a failure with no error code.
     */
    class CommandResult(
            var success: Boolean = false,
            var errorCode: Int = ERR_COMMON_NONE,
            var httpResponse: NetworkRequestFunctions.HttpResponse = NetworkRequestFunctions.HttpResponse()) {
        override fun toString(): String {
            return "{success: $success, errorCode: $errorCode, httpResponse: $httpResponse}"
        }
    }

    /**
     * All four hooks have empty default bodies, so an implementer overrides only the ones it
     * needs.
     */
    interface AsyncCallback {
        fun onStart() {}
        fun onStop() {}
        fun onSuccess(result: CommandResult) {}
        fun onFailure(result: CommandResult) {}
    }

    /**
     * AsyncTask runs onPreExecute and onPostExecute on the UI thread, so the callbacks can touch
     * views, while doInBackground, supplied by each anonymous subclass, runs on the executor
     * thread.
     */
    abstract class NetworkAsyncTask(private val asyncCallback: AsyncCallback):
            AsyncTask<Void, Void, CommandResult>() {
        override fun onPreExecute() {
            super.onPreExecute()
            asyncCallback.onStart()
        }
        override fun onPostExecute(result: CommandResult) {
            super.onPostExecute(result)
            // onStop always fires before the outcome callback, so for example a progress indicator
            // hidden in onStop is gone before onSuccess or onFailure runs.
            asyncCallback.onStop()
            if (result.success) {
                asyncCallback.onSuccess(result)
            }else{
                asyncCallback.onFailure(result)
            }
        }
    }

    // Base implementations return an empty result; router-specific subclasses override them.
    open fun detectWanConnectionType(): CommandResult {
        return CommandResult()
    }
    /**
     * The task calls the open no-argument overload, so a subclass override is what runs in the
     * background. SERIAL_EXECUTOR runs tasks one at a time in submission order, so commands queued
     * this way never overlap.
     */
    fun detectWanConnectionType(handler: AsyncCallback) {
        object : NetworkAsyncTask(handler) {
            override fun doInBackground(vararg params: Void?): CommandResult {
                return detectWanConnectionType()
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    open fun getSystemInformation(): CommandResult {
        return CommandResult()
    }
    fun getSystemInformation(handler: AsyncCallback) {
        object : NetworkAsyncTask(handler) {
            override fun doInBackground(vararg params: Void?): CommandResult {
                return getSystemInformation()
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }
    open fun getGuestInformation(): CommandResult {
        return CommandResult()
    }
    fun  getGuestInformation(handler: AsyncCallback) {
        object : NetworkAsyncTask(handler) {
            override fun doInBackground(vararg params: Void?): CommandResult {
                return getGuestInformation()
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    open fun getWanConnectionType(authorized: Boolean = true): CommandResult {
        return  CommandResult()
    }
    /**
     * authorized sits before handler with a default, so callers that skip it must pass handler by
     * name; the value is forwarded unchanged to the blocking overload.
     */
    fun getWanConnectionType(authorized: Boolean = true, handler: AsyncCallback) {
        object : NetworkAsyncTask(handler) {
            override fun doInBackground(vararg params: Void?): CommandResult {
                return getWanConnectionType(authorized)
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }
    /**
     * This only checks that a token is held locally; the router is not asked whether the token is
     * still valid.
     */
    internal fun isAuthenticated():Boolean{
        return accessToken.isNotEmpty()
    }
    open fun login(username: String, password: String):CommandResult{
        return CommandResult()
    }
    fun login(username: String, password:String, handler: AsyncCallback){
        object : NetworkAsyncTask(handler){
            override fun doInBackground(vararg params: Void?): CommandResult {
                return login(username, password)
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }
    open fun doRouterFirmwareUpgrade(): CommandResult {
        return CommandResult()
    }
    fun doRouterFirmwareUpgrade(handler: AsyncCallback) {
        object : NetworkAsyncTask(handler) {
            override fun doInBackground(vararg params: Void?): CommandResult {
                return doRouterFirmwareUpgrade()
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }
    open fun getNewFirmwareStatus(): CommandResult {

        return  CommandResult()
    }
    // Runs on its own thread pool instead of the shared serial executor.
    fun getNewFirmwareStatus(handler: AsyncCallback) {
        object : NetworkAsyncTask(handler) {
            override fun doInBackground(vararg params: Void?): CommandResult {
                return getNewFirmwareStatus()
            }
        }.executeOnExecutor(Executors.newCachedThreadPool())
    }
    internal fun resetAuthentication() {
        accessToken = ""
    }

    open fun setPassword(oldPassword: String, newPassword: String): CommandResult {
        return CommandResult()
    }
    fun setPassword(oldPassword: String, newPassword: String, handler: AsyncCallback) {
        object : NetworkAsyncTask(handler) {
            override fun doInBackground(vararg params: Void?): CommandResult {
                return setPassword(oldPassword, newPassword)
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    /**
     * Only the count of params is checked: static IP needs at least 4 and PPPoE at least 2, and
     * other types accept any number. For example, PPPoE with just one value throws with "only 1
     * given". Because the type strings are open vals, the comparison uses the subclass values.
     */
    open fun setWanConnectionType(type: String, authorized: Boolean = true, vararg params: String): CommandResult {
        if (type == strWanConnectionTypeStaticIp) {
            if (params.size < 4) {
                throw IllegalArgumentException("At least 4 parameters are required for static IP (only ${params.size} given)")
            }
        } else if (type == strWanConnectionTypePppoe) {
            if (params.size < 2) {
                throw IllegalArgumentException("At least 2 parameters are required for PPPoE (only ${params.size} given)")
            }
        }
        return CommandResult()
    }

    /**
     * params arrives as an array and is spread with * into the vararg. The task's own vararg is
     * named taskParams so it does not shadow params.
     */
    fun setWanConnectionType(type: String, authorized: Boolean = true, params: Array<String>, handler: AsyncCallback) {
        object : NetworkAsyncTask(handler) {
            override fun doInBackground(vararg taskParams: Void?): CommandResult {
                return setWanConnectionType(type, authorized, *params)
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR)
    }

    /**
     * These values belong to the class rather than an instance, so any write to the var fields,
     * such as the version strings or newVersionDetected, is seen by every Router.
     */
    companion object {
        const val SCHEME_DEFAULT = "http"
        const val SCHEME_HTTP = "http"
        const val SCHEME_HTTPS = "https"
        const val PORT_DEFAULT = 80
        const val PORT_HTTP = 80

        /**
         * url starts with the same value as HOSTNAME but can be reassigned, while HOSTNAME stays
         * fixed.
         */
        var url = "router.vendor.example"
        const val HOSTNAME = "router.vendor.example"
        const val HTTP_REQUEST_METHOD_GET = "GET"
        const val HTTP_REQUEST_METHOD_POST = "POST"

        var routerCurrentVersion=""
        var routerSn="LW12345678"
        var routerNewVersion = ""
        var latestUpdate = ""
        var NO_BRIDGE_VERSION = "1.2.2"
        var newVersionDetected = false

        /**
         * Values for CommandResult.errorCode; ERR_COMMON_NONE is the constructor default.
         */
        const val ERR_COMMON_NONE = 0
        const val ERR_NETWORK_LOSS = 1


        const val FWROUTERRELEASEJSON = "release_router_current.json"
        const val URLDONLOAD = "download.vendor.example"
        const val URLDONLOAD2 = "download2.vendor.example"
        const val URLDONLOAD3 = "download3.vendor.example"
    }
    /**
     * API paths and request keys default to empty, and a subclass overrides the ones its commands
     * use. Being open, they are read through virtual dispatch, even from base methods.
     */
    open val strApiDir = ""
    open val strApiLogin = ""
    open val strApiSysInfoGet = ""
    open val strApiGuestInfoGet = ""
    open val strApiPasswordSet = ""
    open val strApiWanDetect = ""
    open val strApiWanGet = ""
    open val strApiWanSet = ""
    open val strApiWanSetUnauthorized = ""
    open val strApiFwUpg = ""
    open val strApiAdminFwUpg = ""
    open val strAccessToken = ""

    open val strCommonResult = ""
    open val strLoginKeyPassword = ""
    open val strPasswordKeyNewParam = ""
    open val strPasswordKeyOldParam = ""
    open val strSysInfoGetOk = ""
    open val strSysInfoGetParam = ""
    open val strSysInfoKeyFirmwareVersion = ""
    open val strSysInfoKeyGetParam = ""
    open val strWanKeyConnectionType = ""
    open val strWanKeyDetectConnectionType = ""
    open val strWanKeyDetectParam = ""
    open val strWanKeyGetParam = ""
    open val strWanKeyInternet = ""
    open val strWanKeyMacClone = ""
    open val strWanKeyPppoePassword = ""
    open val strWanKeyPppoeUsername = ""
    open val strWanKeyStaticDnsPrimary = ""
    open val strWanKeyStaticDnsSecondary = ""
    open val strWanKeyStaticGateway = ""
    open val strWanKeyStaticNetmask = ""
    open val strWanKeyStaticIp = ""
    open val strWanKeyStatus = ""

    /**
     * setWanConnectionType compares the requested type against these values to decide how many
     * parameters it requires.
     */
    open val strWanConnectionTypeDhcp = ""
    open val strWanConnectionTypeBridge = ""
    open val strWanConnectionTypePppoe = ""
    open val strWanConnectionTypeStaticIp = ""

    open val strWanDetectTypeUnknown = ""

    open val strWanGetOk = ""
    open val strWanGetParam = ""
    open val strWanSetResultReboot = ""
    open val strUpgradeParam = ""
    open val strUpgrade = ""
    open val strLastFW = ""

    /**
     * protected so subclass requests can use them; the read timeout default is twelve times the
     * connect timeout default.
     */
    protected  val httpRequestConnectTimeoutDefault = 5000
    protected  val httpRequestReadTimeoutDefault = 60000
    /**
     * The sole authentication state: resetAuthentication empties it, and isAuthenticated treats
     * any non-empty value as logged in. It is internal, so code in the same module can also set
     * it.
     */
    internal var accessToken = ""
}
