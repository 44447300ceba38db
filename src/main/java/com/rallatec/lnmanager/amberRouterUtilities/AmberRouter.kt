package com.rallatec.lnmanager.amberRouterUtilities

import android.net.Uri
import com.rallatec.lnmanager.debugErr
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.regex.Pattern
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Check [Class WifiRouter] for implemented APIs.
 */
class AmberRouter : WifiRouter() {
    /**
     * Endpoint file names, each appended as a path segment after strApiDir. Three getters share
     * get_info.cgi and are told apart only by the action value in the request body.
     */
    override val strApiDir = "cgi-bin"
    override val strApiLogin = "login.cgi"
    override val strApiSysInfoGet = "get_info.cgi"
    override val strApiGuestInfoGet = "get_guest_info.cgi"
    override val strApiPasswordSet = "admin_pswd.cgi"
    override val strApiWanDetect = "autoDetect.cgi"
    override val strApiWanGet = "get_info.cgi"
    override val strApiWanSet = "wan.cgi"
    /**
     * Used instead of strApiWanSet when setWanConnectionType runs without a session token.
     */
    override val strApiWanSetUnauthorized = "wiz_wan.cgi"
    override val strApiWifiGet = "get_info.cgi"
    override val strApiWifiSet = "wireless_main.cgi"
    override val strApiFwUpg = "admin_fw_upg.cgi"

    /**
     * JSON keys for request bodies and replies. strAccessToken names both the token field in the
     * login reply and the entry that carries the token on later requests.
     */
    override val strAccessToken = "name"
    override val strCommonResult = "result"
    override val strLoginKeyPassword = "Password"
    override val strPasswordKeyNewParam = "passwd_new"
    override val strPasswordKeyOldParam = "passwd_old"
    override val strSysInfoGetOk = "get_system_success"
    override val strSysInfoGetParam = "get_system"
    override val strSysInfoKeyFirmwareVersion = "fw_ver"
    override val strSysInfoKeyGetParam = "action"
    override val strWanKeyConnectionType = "connectionType"
    override val strWanKeyDetectConnectionType = "type"
    override val strWanKeyDetectParam = "detect"
    override val strWanKeyGetParam = "action"
    override val strWanKeyInternet = "internet"
    override val strWanKeyMacClone = "macCloneEnbl"
    override val strWanKeyPppoePassword = "pppoePass"
    override val strWanKeyPppoeUsername = "pppoeUser"
    override val strWanKeyStaticDnsPrimary = "staticPriDns"
    override val strWanKeyStaticDnsSecondary = "staticSecDns"
    override val strWanKeyStaticGateway = "staticGateway"
    override val strWanKeyStaticIp = "staticIp"
    override val strWanKeyStaticNetmask = "staticNetmask"
    override val strWanKeyStatus = "status"

    /**
     * Values written under strWanKeyConnectionType; bundleWanConnectionParams compares type
     * against the static and PPPoE values to decide which extra fields to add.
     */
    override val strWanConnectionTypeBridge = "BRIDGE"
    override val strWanConnectionTypeDhcp = "DHCP"
    override val strWanConnectionTypePppoe = "PPPOE"
    override val strWanConnectionTypeStaticIp = "STATIC"

    /**
     * A detected type equal to this marker is treated as a failed detection.
     */
    override val strWanDetectTypeUnknown = "NULL"

    /**
     * Marker the reply's result field must equal for getWanConnectionType to succeed;
     * strWanGetParam is the action value that asks for it.
     */
    override val strWanGetOk = "get_wan_success"
    override val strWanGetParam = "get_wan"
    override val strWanSetResultReboot = "reboot"

    /**
     * Only strWifiCipherAes is written by setWifiConfig in this class.
     */
    override val strWifiCipherAes = "1"
    override val strWifiCipherTkipAes = "2"
    /**
     * Per-band values written under strWifiKeyConfig in each setWifiConfig entry, paired with the
     * band's own radio-off key below.
     */
    override val strWifiConfig2g = "2860"
    override val strWifiConfig5g = "rtdev"
    override val strWifiGetOk2G = "get_wireless_2g_success"
    override val strWifiGetOk5G = "get_wireless_5g_success"
    override val strWifiGetParam2G = "get_wireless_2g"
    override val strWifiGetParam5G = "get_wireless_5g"
    override val strWifiKeyCipher = "cipher"
    override val strWifiKeyConfig = "wlan_conf"
    override val strWifiKeyGetParam = "action"
    override val strWifiKeyPassword = "passphrase"
    /**
     * Each radio-off key takes 0 for an enabled radio and 1 for a disabled one.
     */
    override val strWifiKeyRadioOff2G = "radio_off_2G"
    override val strWifiKeyRadioOff5G = "radio_off_5G"
    override val strWifiKeySecurityMode = "security_mode"
    override val strWifiKeySsid = "mssid_0"
    override val strWifiResultFailed = "fail"
    override val strWifiResultOk = "success"
    override val strWifiSecurityModeWpa2psk = "WPA2PSK"

    /**
     * Body entry for doRouterFirmwareUpgrade; strLastFW is not read here.
     */
    override val strUpgradeParam = "upgrade"
    override val strUpgrade = "1"
    override val strLastFW = "last_fw"
    /**
     * Same endpoint as strApiFwUpg; doRouterFirmwareUpgrade builds its path from this one.
     */
    override val strApiAdminFwUpg = "admin_fw_upg.cgi"

    companion object {
        const val VERSION_INTERNET_CHECK = "1.2.4"
    }

    /**
     * Runs without a session token, since the header JSON is empty, so it can be called before
     * login.
     */
    override fun detectWanConnectionType(): CommandResult {
        val result = CommandResult()
        try {
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(strApiWanDetect)
                .build()

            // The detect flag is sent as the number 1, not as a string.
            val jsonWanDetect = JSONObject().put(strWanKeyDetectParam, 1)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(),
                jsonWanDetect.toString(),
                "POST",
                JSONObject(),
                httpRequestReadTimeoutDefault,
                httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            // On HTTP success the parsed body is stored on the result so callers can read the
            // detected type. A missing type key throws JSONException and leaves success false.
            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                val type = jsonBody.getString(strWanKeyDetectConnectionType)
                // An empty type or the unknown marker counts as failure even though the HTTP call
                // worked.
                if (type.isNotEmpty() && type != strWanDetectTypeUnknown)
                    result.success = true
            } else {
                // Other HTTP failures leave errorCode at whatever CommandResult sets by default.
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        }

        return result
    }

    /**
     * Requires a prior successful login, since the request carries accessToken.
     */
    override fun getSystemInformation(): CommandResult {
        val result = CommandResult()
        try {
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(strApiSysInfoGet)
                .build()

            val jsonSysInfoGet = JSONObject().put(strSysInfoKeyGetParam, strSysInfoGetParam)
            // An empty accessToken is still sent, so a call made before login goes out and the
            // router's reply decides the outcome.
            val jsonSysHeader = JSONObject().put(strAccessToken, accessToken)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(),
                jsonSysInfoGet.toString(),
                "POST",
                jsonSysHeader,
                httpRequestReadTimeoutDefault,
                httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                // Success needs the exact marker string; any other result value leaves success
                // false but keeps the parsed body.
                if (jsonBody.getString(strCommonResult) == strSysInfoGetOk)
                    result.success = true
            } else {
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
            result.httpResponse = NetworkRequestFunctions.HttpResponse(
                HttpURLConnection.HTTP_UNAUTHORIZED,
                "Unauthorized",
                ""
            )
        }

        return result
    }

    /**
     * Same request body and success marker as getSystemInformation, sent to the guest endpoint,
     * with the same 401 substitution on parse errors.
     */
    override fun getGuestInformation(): CommandResult {
        val result = CommandResult()
        try {
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(strApiGuestInfoGet)
                .build()

            val jsonSysInfoGet = JSONObject().put(strSysInfoKeyGetParam, strSysInfoGetParam)
            val jsonSysHeader = JSONObject().put(strAccessToken, accessToken)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(), jsonSysInfoGet.toString(), "POST",
                jsonSysHeader, httpRequestReadTimeoutDefault, httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                if (jsonBody.getString(strCommonResult) == strSysInfoGetOk)
                    result.success = true
            } else {
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
            result.httpResponse = NetworkRequestFunctions.HttpResponse(
                HttpURLConnection.HTTP_UNAUTHORIZED,
                "Unauthorized",
                ""
            )
        }

        return result
    }

    /**
     * band picks both the action value sent and the marker expected back.
     */
    override fun getWifiConfig(band: RadioBand): CommandResult {
        val result = CommandResult()
        try {
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(strApiWifiGet)
                .build()

            // Any band other than BAND_5G requests the 2G data.
            val jsonWifiGet = JSONObject().put(
                strWifiKeyGetParam, if (band == RadioBand.BAND_5G)
                    strWifiGetParam5G else strWifiGetParam2G
            )
            val jsonHeader = JSONObject().put(strAccessToken, accessToken)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(), jsonWifiGet.toString(), "POST",
                jsonHeader, httpRequestReadTimeoutDefault, httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                val success = jsonBody.getString(strCommonResult)

                // A band that is neither BAND_2G nor BAND_5G gets the 2G request, but success is
                // never set for it.
                when (band) {
                    RadioBand.BAND_2G -> if (success == strWifiGetOk2G)
                        result.success = true
                    RadioBand.BAND_5G -> if (success == strWifiGetOk5G)
                        result.success = true
                    else -> { /* no-op */ }
                }
            } else {
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        }

        return result
    }

    /**
     * username is not sent; the router receives only the password.
     */
    override fun login(username: String, password: String): CommandResult {
        val result = CommandResult()
        // Cleared before the request so any failure, including a thrown exception, leaves no
        // earlier token in place for later calls.
        accessToken = ""
        try {
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(strApiLogin)
                .build()

            // Sent without a token header, since no session exists yet.
            val jsonLogin = JSONObject().put(strLoginKeyPassword, password)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(),
                jsonLogin.toString(),
                "POST",
                JSONObject(),
                httpRequestReadTimeoutDefault,
                httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                // The result field must be the number 200; a non-numeric value throws
                // JSONException and is caught below.
                if (jsonBody.getInt(strCommonResult) == 200) {
                    // The token is stored before the emptiness check, so a 200 reply with an empty
                    // name leaves accessToken empty and success false.
                    accessToken = jsonBody.getString(strAccessToken)
                    if (accessToken.isNotEmpty())
                        result.success = true
                }
            } else {
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        }

        return result
    }

    /**
     * Sends old and new passwords together in one body and needs the current session token.
     */
    override fun setPassword(oldPassword: String, newPassword: String): CommandResult {
        val result = CommandResult()
        try {
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(strApiPasswordSet)
                .build()

            val jsonPasswordSet = JSONObject()
                .put(strPasswordKeyOldParam, oldPassword)
                .put(strPasswordKeyNewParam, newPassword)
            val jsonHeader = JSONObject().put(strAccessToken, accessToken)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(), jsonPasswordSet.toString(), "POST",
                jsonHeader, httpRequestReadTimeoutDefault, httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                // Like login, success is a numeric result of 200 rather than a marker string.
                if (jsonBody.getInt(strCommonResult) == 200)
                    result.success = true
            } else {
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        }

        return result
    }

    /**
     * With authorized false the request goes to the guest endpoint with no token, so it works
     * before login; with true it uses get_info.cgi and the session token.
     */
    override fun getWanConnectionType(authorized: Boolean): CommandResult {
        val result = CommandResult()
        try {
            val apiWan = if (authorized) strApiWanGet else strApiGuestInfoGet
            val uri = Uri.Builder().scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(apiWan)
                .build()

            val jsonWan = JSONObject().put(strWanKeyGetParam, strWanGetParam)
            val jsonHeader = JSONObject()
            // The token entry is added only for authorized calls; otherwise an empty JSON is
            // passed as the cookie argument.
            if (authorized)
                jsonHeader.put(strAccessToken, accessToken)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(), jsonWan.toString(), "POST",
                jsonHeader, httpRequestReadTimeoutDefault, httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                if (jsonBody.getString(strCommonResult) == strWanGetOk)
                    result.success = true
            } else {
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        }

        return result
    }

    /**
     * Builds the WAN request body from type plus a positional params list; JSONException from put
     * propagates to setWanConnectionType's catch.
     */
    @Throws(JSONException::class)
    private fun bundleWanConnectionParams(type: String, authorized: Boolean, vararg params: String):
            JSONObject {
        val json = JSONObject().put(strWanKeyConnectionType, type)
        // Static IP expects params as IP, netmask, gateway, primary DNS and an optional secondary
        // DNS. With fewer than four, only the connection type is sent.
        if (type == strWanConnectionTypeStaticIp) {
            if (params.size >= 4) {
                json.put(strWanKeyStaticIp, params[0])
                    .put(strWanKeyStaticNetmask, params[1])
                    .put(strWanKeyStaticGateway, params[2])
                    .put(strWanKeyStaticDnsPrimary, params[3])
                // A blank fifth value is dropped, so a form with an empty secondary DNS sends no
                // key for it.
                if (params.size >= 5 && params[4].isNotBlank()) {
                    json.put(strWanKeyStaticDnsSecondary, params[4])
                }
            }
        } else if (type == strWanConnectionTypePppoe) {
            // PPPoE expects username then password; with fewer than two params neither is sent.
            // DHCP and bridge types carry only the type.
            if (params.size >= 2)
                json.put(strWanKeyPppoeUsername, params[0]).put(strWanKeyPppoePassword, params[1])
        }

        // The MAC clone flag is set to 0 only on the authorized endpoint; the unauthorized body
        // omits it.
        if (authorized) {
            json.put(strWanKeyMacClone, 0)
        }

        return json
    }

    /**
     * Same params contract as bundleWanConnectionParams; the chosen endpoint and token follow
     * authorized.
     */
    override fun setWanConnectionType(
        type: String,
        authorized: Boolean,
        vararg params: String
    ): CommandResult {
        // Starts from the base class result rather than a fresh CommandResult, then overwrites
        // httpResponse and may set success or errorCode.
        val result = super.setWanConnectionType(type, authorized, *params)
        try {
            val apiWan = if (authorized) strApiWanSet else strApiWanSetUnauthorized
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(apiWan)
                .build()

            val json = bundleWanConnectionParams(type, authorized, *params)
            val jsonHeader = JSONObject()
            if (authorized)
                jsonHeader.put(strAccessToken, accessToken)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(), json.toString(), "POST",
                jsonHeader, httpRequestReadTimeoutDefault, httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                // Two reply shapes count as success: a result string equal to the reboot marker,
                // or a numeric result of 0 with status 1. If result is some other non-numeric
                // string, getInt throws JSONException, caught below, and success stays false.
                result.httpResponse.body.data = jsonBody

                // Always put success in "result" to consider the command is successful if
                // we config wan connection successfully.
                if (jsonBody.getString(strCommonResult) == strWanSetResultReboot)
                    result.success = true
                else if (
                    jsonBody.getInt(strCommonResult) == 0 &&
                    jsonBody.getInt(strWanKeyStatus) == 1
                )
                    result.success = true
            } else {
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        }

        return result
    }

    /**
     * Either band may be null to leave it out; both null returns the fresh result at once without
     * sending a request.
     */
    override fun setWifiConfig(
        wifiConfig2g: WifiConfig?,
        wifiConfig5g: WifiConfig?
    ): CommandResult {
        val result = CommandResult()
        if (wifiConfig2g == null && wifiConfig5g == null) return result

        try {
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(strApiWifiSet)
                .build()

            // The body is a JSON array with one object per supplied band, 2G first when both are
            // present.
            val jsonWifi = JSONArray()
            if (wifiConfig2g != null) {
                // Security mode and cipher are fixed to WPA2-PSK with AES; only enable, ssid and
                // password come from the caller. Enabled maps to radio-off 0.
                jsonWifi.put(
                    JSONObject().put(strWifiKeyConfig, strWifiConfig2g)
                        .put(strWifiKeyRadioOff2G, if (wifiConfig2g.enable) 0 else 1)
                        .put(strWifiKeySsid, wifiConfig2g.ssid)
                        .put(strWifiKeySecurityMode, strWifiSecurityModeWpa2psk)
                        .put(strWifiKeyCipher, strWifiCipherAes)
                        .put(strWifiKeyPassword, wifiConfig2g.password)
                )
            }

            if (wifiConfig5g != null) {
                jsonWifi.put(
                    JSONObject().put(strWifiKeyConfig, strWifiConfig5g)
                        .put(strWifiKeyRadioOff5G, if (wifiConfig5g.enable) 0 else 1)
                        .put(strWifiKeySsid, wifiConfig5g.ssid)
                        .put(strWifiKeySecurityMode, strWifiSecurityModeWpa2psk)
                        .put(strWifiKeyCipher, strWifiCipherAes)
                        .put(strWifiKeyPassword, wifiConfig5g.password)
                )
            }

            // Needs the session token; both bands go in one request and share one result.
            val jsonHeader = JSONObject().put(strAccessToken, accessToken)
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(), jsonWifi.toString(), "POST",
                jsonHeader, httpRequestReadTimeoutDefault, httpRequestConnectTimeoutDefault
            )
            result.httpResponse = httpResponse

            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                // A single success marker covers the whole array; the reply does not say which
                // band failed.
                if (jsonBody.getString(strCommonResult) == strWifiResultOk)
                    result.success = true
            } else {
                if (isNetworkLoss(httpResponse)) {
                    result.errorCode = ERR_NETWORK_LOSS
                }
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        }

        return result
    }

    /**
     * Reads a release list over HTTPS with GET instead of asking the router, and compares
     * Router.routerCurrentVersion against it. Every path, including both exception handlers, ends
     * with success true, so a failed lookup reports the same shape as "no upgrade needed".
     */
    override fun getNewFirmwareStatus(): CommandResult {
        val result = CommandResult()

        try {
            val uri = Uri.Builder()
                .scheme("https")
                .authority("firmware.example")
                .appendPath("release_router_current.json")
                .build()

            // The reply is parsed three times below; each parse walks the same models path to one
            // model entry.
            val responseJson = NetworkRequestFunctions.sendRequest(
                targetUrl = uri.toString(),
                params = JSONObject(),
                methodType = "GET",
                cookie = JSONObject(),
                readTimeout = httpRequestReadTimeoutDefault
            )
            // candidate is read as one string, and the serial test below is a substring match on
            // it, not a list lookup.
            val candidate = JSONObject(responseJson).getJSONObject("models").getJSONObject("AC2600").getJSONObject("Trial")
                .getString("candidate")
            val newBinary = JSONObject(responseJson).getJSONObject("models").getJSONObject("AC2600").getJSONObject("Trial")
            val defaultBinary = JSONObject(responseJson).getJSONObject("models").getJSONObject("AC2600").getJSONObject("Default")
            val outputJson = JSONObject()
            // Routers whose Router.routerSn appears in candidate are checked against the Trial
            // entry; all others against Default. Both branches apply the same rules.
            if (candidate.contains(Router.routerSn)) {
                // An equal version means no upgrade. compareVersion returns null for an empty
                // version, and null equals none of the labels, so an empty current version skips
                // this branch and also fails the range test.
                if (compareVersion(Router.routerCurrentVersion, newBinary.getString("version")).equals("same")) {
                    outputJson.put("need_to_upgrade", false)
                    outputJson.put("newVersion", null)
                    outputJson.put("currentVersion", Router.routerCurrentVersion)
                } else {
                    // Upgrade is offered only when the current version lies in
                    // supported_min..supported_max, both ends inclusive. Example: current 1.2.4,
                    // min 1.2.0, max 1.3.0 gives "great" and "little", so need_to_upgrade is true
                    // with newVersion from the entry.
                    val greatThanMin = compareVersion(
                        Router.routerCurrentVersion,
                        newBinary.getString("supported_min")
                    )
                    val lessThanMax = compareVersion(
                        Router.routerCurrentVersion,
                        newBinary.getString("supported_max")
                    )
                    // or and and here are Kotlin's non-short-circuit Boolean infix functions, so
                    // every equals call is evaluated.
                    if ((greatThanMin.equals("same") or greatThanMin.equals("great")) and (lessThanMax.equals("same") or lessThanMax.equals("little"))) {
                        outputJson.put("need_to_upgrade", true)
                        outputJson.put("newVersion", newBinary.getString("version"))
                        outputJson.put("currentVersion", Router.routerCurrentVersion)
                    } else {
                        outputJson.put("need_to_upgrade", false)
                        outputJson.put("newVersion", null)
                        outputJson.put("currentVersion", Router.routerCurrentVersion)
                    }
                }
            } else {
                if (compareVersion(Router.routerCurrentVersion, defaultBinary.getString("version")).equals("same")) {
                    outputJson.put("need_to_upgrade", false)
                    outputJson.put("newVersion", null)
                    outputJson.put("currentVersion", Router.routerCurrentVersion)
                } else {
                    val greatThanMin =
                        compareVersion(Router.routerCurrentVersion, defaultBinary.getString("supported_min"))
                    val lessThanMax =
                        compareVersion(Router.routerCurrentVersion, defaultBinary.getString("supported_max"))
                    if ((greatThanMin.equals("same") or greatThanMin.equals("great")) and (lessThanMax.equals("same") or lessThanMax.equals("little"))) {
                        outputJson.put("need_to_upgrade", true)
                        outputJson.put("newVersion", defaultBinary.getString("version"))
                        outputJson.put("currentVersion", Router.routerCurrentVersion)
                    } else {
                        outputJson.put("need_to_upgrade", false)
                        outputJson.put("newVersion", null)
                        outputJson.put("currentVersion", Router.routerCurrentVersion)
                    }
                }
            }
            // org.json removes a key put with a null value, so a no-upgrade result carries no
            // newVersion entry at all.
            result.httpResponse.body.data = outputJson
            result.success = true
        } catch (ex: UnsupportedOperationException) {
            // Errors fall back to the same no-upgrade object with success true; the JSON error
            // path does not log.
            debugErr(ex, Thread.currentThread().stackTrace)
            val outputJson = JSONObject()
            outputJson.put("need_to_upgrade", false)
            outputJson.put("newVersion", null)
            outputJson.put("currentVersion", Router.routerCurrentVersion)
            result.httpResponse.body.data = outputJson
            result.success = true
        } catch (ex: JSONException) {
            val outputJson = JSONObject()
            outputJson.put("need_to_upgrade", false)
            outputJson.put("newVersion", null)
            outputJson.put("currentVersion", Router.routerCurrentVersion)
            result.httpResponse.body.data = outputJson
            result.success = true
        }
        return result
    }

    /**
     * Sends the upgrade request to the router with the session token; the whole flash may run
     * inside this one call.
     */
    override fun doRouterFirmwareUpgrade(): CommandResult {
        val result = CommandResult()
        try {
            val uri = Uri.Builder()
                .scheme("http")
                .authority(Router.url)
                .appendPath(strApiDir)
                .appendPath(strApiAdminFwUpg)
                .build()

            val jsonUpgrade = JSONObject().put(strUpgradeParam, strUpgrade)
            val jsonHeader = JSONObject().put(strAccessToken, accessToken)
            // Read and connect timeouts are both 120000, far longer than the defaults the other
            // calls use.
            val httpResponse = NetworkRequestFunctions.sendRequest(
                uri.toString(), jsonUpgrade.toString(), "POST",
                jsonHeader, 120000, 120000
            )
            result.httpResponse = httpResponse

            // Any HTTP success whose body parses as JSON counts as success; no result marker is
            // checked.
            if (httpResponse.success) {
                val jsonBody = JSONObject(httpResponse.body.rawString)
                result.httpResponse.body.data = jsonBody
                result.success = true
            } else if (isNetworkLoss(httpResponse)) {
                result.errorCode = ERR_NETWORK_LOSS
            }
        } catch (ex: UnsupportedOperationException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        } catch (ex: JSONException) {
            debugErr(ex, Thread.currentThread().stackTrace)
        }

        return result
    }

    /**
     * Returns "great", "little" or "same" for bigV compared with smallV, or null when either is
     * empty. Non-digit characters inside each part are stripped first.
     */
    private fun compareVersion(bigV: String, smallV: String): String? {
        if (bigV.isEmpty() || smallV.isEmpty()) return null
        // Each part is stripped of all non-digits, so a part such as "4b" reads as 4.
        val pattern = Pattern.compile("[^0-9]")
        // Each dot-separated part is padded with leading zeros to the widest part of either
        // version, so "1.10.0" ranks above "1.9.0".
        val bigParts = bigV.split(".").map { pattern.matcher(it).replaceAll("") }
        val smallParts = smallV.split(".").map { pattern.matcher(it).replaceAll("") }
        val width = (bigParts + smallParts).maxOf { it.length }
        var splitBigV = bigParts.joinToString("") { it.padStart(width, '0') }
        var splitSmallV = smallParts.joinToString("") { it.padStart(width, '0') }

        // Fill the version string to have the same length.
        val strBuilder = StringBuffer()
        // The joined strings still differ in length when the part counts differ; trailing zeros
        // are added to the shorter one, so a missing part counts as 0. Example: "1.2" against
        // "1.2.4" gives "12" and "124", "12" becomes "120", and 120 < 124 returns "little".
        val diffDigi: Int = splitBigV.length - splitSmallV.length
        for (i in 0 until Math.abs(diffDigi)) {
            strBuilder.append("0")
        }

        if (diffDigi > 0) {
            strBuilder.insert(0, splitSmallV)
            splitSmallV = strBuilder.toString()
        } else if (diffDigi < 0) {
            strBuilder.insert(0, splitBigV)
            splitBigV = strBuilder.toString()
        }

        // The joined digits are compared as one number; the equal length and width make this match
        // a part-by-part comparison.
        val numBigV = splitBigV.toLong()
        val numSmallV = splitSmallV.toLong()
        return if (numBigV > numSmallV) {
            "great"
        } else if (numBigV < numSmallV) {
            "little"
        } else {
            "same"
        }
    }

    /**
     * Only these three exception types count as network loss; other failures leave errorCode
     * untouched in every caller.
     */
    private fun isNetworkLoss(httpResponse: NetworkRequestFunctions.HttpResponse): Boolean {
        return httpResponse.exception is SocketTimeoutException
            || httpResponse.exception is ConnectException
            || httpResponse.exception is UnknownHostException
    }
}
