/*
 * Sends JSON-bodied HTTP requests over HttpURLConnection, parses replies shaped as a JSON object
 * with "result", "data" and "error" keys, probes hosts with raw sockets, and watches whether the
 * Wi-Fi network has changed. setNetworkEnv records the current SSID and IP in
 * GeneralFunctionsVariables. After each request that gets a response, both sendRequest overloads
 * call isNetworkChanged with throwing on, so a changed SSID or IP surfaces as a ConnectException
 * that the same sendRequest catches and handles like a lost connection. Results come back either
 * as a raw body string for the isResponseValid and get* helpers, or as an HttpResponse holding
 * status, reason, body and any caught exception.
 */
package com.rallatec.lnmanager.installingUtilities

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.support.v4.content.ContextCompat
import android.util.Log
import com.rallatec.lnmanager.GeneralFunctionsVariables
import com.rallatec.lnmanager.LaunchApplication
import com.rallatec.lnmanager.debugErr
import com.rallatec.lnmanager.debugMsg
import java.io.BufferedReader
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.math.BigInteger
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.ByteOrder
import java.nio.channels.IllegalBlockingModeException
import java.nio.charset.Charset
import java.util.Arrays
import org.json.JSONException
import org.json.JSONObject

object NetworkRequestFunctions {

    /**
     * Read timeout in milliseconds (60 s) that isUrlReachable passes to sendRequest; connect
     * timeouts are set separately.
     */
    @JvmStatic
    val DEFAULT_TIMEOUT = 60000

    fun integerToStringIPv4(ip: Int): String = "${(ip and 0xFF)}.${(ip shr 8 and 0xFF)}.${(ip shr 16 and 0xFF)}.${(ip shr 24 and 0xFF)}"

    /**
     * Tries a TCP connect to port 80 with a 5000 ms timeout and returns true once connect returns,
     * since a failed connect throws instead. A null or disconnected NetworkInfo gives false
     * without opening a socket, and an IOException from close in the finally block is not caught,
     * so it reaches the caller.
     */
    @Throws(IOException::class)
    fun isURLReachable(url: String, netInfo: NetworkInfo?): Boolean { //return false if network is off
        if (netInfo == null || !netInfo.isConnected) {
            debugMsg("no network connection")
            return false
        }

        var socket: Socket? = null
        try {
            socket = Socket()
            socket.connect(InetSocketAddress(url, 80), 5000)
            debugMsg(if (socket.isConnected) "success to $url" else "fail to $url")
            return true
        } catch (e: IOException) {
            debugErr(e, Thread.currentThread().stackTrace)
            return false
        } finally {
            socket?.close()
        }
    }

    /**
     * Returns whether a TCP connect to host and port succeeded within timeout milliseconds,
     * without throwing for connect failures. Timeouts and unknown hosts are only kept for the
     * summary log line, while other failures are logged with a stack trace. Both specific catches
     * must stay above IOException, which they extend. A port outside 0..65535 or a negative
     * timeout lands in the IllegalArgumentException branch and returns false.
     */
    fun isURLReachable(url: String, port: Int, timeout: Int): Boolean {
        var connectionResultBool = false
        var connectionResultExceptionType: Any? = null
        var socket: Socket? = null
        try {
            socket = Socket()
            socket.connect(InetSocketAddress(url, port), timeout)
            connectionResultBool = socket.isConnected
        } catch (e: SocketTimeoutException) {
            connectionResultExceptionType = e
        } catch (e: UnknownHostException) {
            connectionResultExceptionType = e
        } catch (e: IOException) {
            debugErr(e, Thread.currentThread().stackTrace)
        } catch (e: IllegalArgumentException) {
            debugErr(e, Thread.currentThread().stackTrace)
        } catch (e: IllegalBlockingModeException) {
            debugErr(e, Thread.currentThread().stackTrace)
        } finally {
            socket?.close()
        }

        if (connectionResultBool) {
            debugMsg("try connecting $url -> ok")
        } else {
            debugMsg("try connecting " + url + " -> failed" +
                    if (connectionResultExceptionType == null)
                        ""
                    else
                        " ($connectionResultExceptionType)"
            )
        }

        return connectionResultBool
    }

    /**
     * Asks the device at connectedAmberIp, through its get_public_conn API on port 80, whether
     * hostname url is reachable. Returns true only when all three hold: the request finished with
     * status 200 and no exception, the JSON "result" is true, and "data" is exactly "up". Any
     * failure along the way gives false, including a network change detected after the reply.
     * Errors are not sent to NetworkLossEvent because notifyError is false.
     */
    fun isUrlReachable(url: String): Boolean {
        val requestUrl = buildRequestUrl("http://", GeneralFunctionsVariables.connectedAmberIp, "80", "/api/update/get_public_conn")

        val param = JSONObject().put("hostname", url)
        val responseClass = HttpResponse()

        val strRes = sendRequest(requestUrl, param, "POST", JSONObject(), DEFAULT_TIMEOUT, responseClass, false)

        return !(!responseClass.success || !isResponseValid(strRes) || getSuccessResponseData(strRes) != "up")
    }

    /**
     * Sends one request and returns the body as a single string, or "" if the status is not 200 or
     * nothing was read. A given httpResponse is cleared first so values from an earlier call
     * cannot leak, then filled with status, reason, body and any caught exception. Timeout,
     * refused connection and unknown host notify NetworkLossEvent only when notifyError is true;
     * no-route and other exceptions are just logged. The connect timeout is fixed at 5000 ms; only
     * the read timeout comes from the caller.
     */
    fun sendRequest(targetUrl: String, params: JSONObject, methodType: String, cookie: JSONObject, readTimeout: Int, httpResponse: HttpResponse? = null, notifyError: Boolean = true): String {

        httpResponse?.clear()

        val url = URL(targetUrl)
        val http = url.openConnection() as HttpURLConnection
        var readSb = StringBuffer() // read
        var line: String?

        try {
            http.apply {
                requestMethod = methodType
                connectTimeout = 5000
                this.readTimeout = readTimeout
                doInput = true
                if (methodType == "POST") doOutput = true
            }

            if (cookie.length() != 0)
                setCookiePropertToConnection(cookie, http)

            // Writing the body opens the output stream, which connects implicitly, so the cookie
            // header above has to be set before this.
            if (params.length() != 0) // set not empty param
                writePOSTParamsToConnection(params, http)

            http.connect()

            httpResponse?.statusCode = http.responseCode
            httpResponse?.reasonPhrase = http.responseMessage

            // 1. get response
            if (http.responseCode == 200) {
                val inputStream = http.inputStream
                val br = BufferedReader(InputStreamReader(inputStream))
                try {
                    // readLine drops line terminators, so a multi-line body comes back joined
                    // without newlines. A read error keeps whatever lines were appended so far.
                    line = br.readLine()
                    while (line != null) {
                        readSb.append(line)
                        line = br.readLine()
                    }

                } catch (e: IOException) {
                    debugMsg("io exception")
                } finally {
                    try {
                        br.close()
                    } catch (e: IOException) {
                        // no op
                    }

                }
            } else {
                // Debug log
                debugMsg("requestcode: " + http.responseCode)
            }

            // Reached only if nothing threw before it; on failure httpResponse keeps the empty
            // body set by clear.
            httpResponse?.body = HttpResponse.Body(readSb.toString())

            // Passing true makes a changed SSID or IP throw a ConnectException, which is caught
            // just below. The body already read is still returned, but httpResponse.exception is
            // set, so success becomes false.
            isNetworkChanged(LaunchApplication.context,true)

        } catch (e: SocketTimeoutException) {
            if (notifyError)
                NetworkLossEvent.notify(e.message + " (${e.javaClass.simpleName})")
            else
                debugErr(e, Thread.currentThread().stackTrace)
            httpResponse?.exception = e

        } catch (e: ConnectException) {
            if (notifyError)
                NetworkLossEvent.notify(e.message +" (${e.javaClass.simpleName})")
            else
                debugErr(e, Thread.currentThread().stackTrace)
            httpResponse?.exception = e

        } catch (e: NoRouteToHostException) {
            debugErr(e, Thread.currentThread().stackTrace)
            httpResponse?.exception = e

        } catch (e: UnknownHostException) {
            if (notifyError)
                NetworkLossEvent.notify(e.message + " (${e.javaClass.simpleName})")
            else
                debugErr(e, Thread.currentThread().stackTrace)
            httpResponse?.exception = e

        } catch (e: Exception) {
            debugErr(e, Thread.currentThread().stackTrace)
            httpResponse?.exception = e

        } finally {
            http.disconnect()

        }
        val apiName = targetUrl.substring(targetUrl.lastIndexOf('/'), targetUrl.length)
        debugMsg("HTTP request:$apiName $readSb")
        return readSb.toString()
    }

    /**
     * Follows the same flow as the string-returning overload, with three differences: the body is
     * passed as ready-made text, the caller sets both timeouts, and a new HttpResponse is
     * returned. If something throws before the response is built, the result keeps status -1, an
     * empty reason and an empty body, with exception set. NoRouteToHostException is not a
     * ConnectException, so here it falls into the generic branch and never reaches
     * NetworkLossEvent.
     */
    fun sendRequest(targetUrl: String, params: String, methodType: String, cookie: JSONObject, readTimeout: Int, connectTimeout: Int, notifyError: Boolean = true): HttpResponse {

        var response = HttpResponse()
        var rspBody = ""

        val url = URL(targetUrl)
        val http = url.openConnection() as HttpURLConnection
        try {

            http.apply {
                requestMethod = methodType
                this.connectTimeout = connectTimeout
                this.readTimeout = readTimeout
                doInput = true
                // As in the other overload: output turns a GET into a POST, so only POST enables it.
                if (methodType == "POST") doOutput = true
            }

            if (cookie.length() != 0)
                setCookiePropertToConnection(cookie, http)

            if (params.isNotEmpty()) // set not empty param
                writePOSTParamsToConnection(params, http)

            http.connect()

            val statusCode = http.responseCode
            val reasonPhrase = http.responseMessage
            if (statusCode == 200) {
                val inputStream = http.inputStream
                // The whole body is read, however long; an empty body gives "".
                rspBody = String(inputStream.readBytes(), Charset.forName("UTF-8"))
            } else {
                debugMsg("HTTP response: $statusCode $reasonPhrase")
            }
            // Built before the network check, so if isNetworkChanged throws, the returned response
            // still carries status and body alongside the exception.
            response = HttpResponse(statusCode, reasonPhrase, rspBody)
            isNetworkChanged(LaunchApplication.context,true)

        } catch (e: SocketTimeoutException) {
            if (notifyError)
                NetworkLossEvent.notify(e.message + " (${e.javaClass.simpleName})")
            else
                debugErr(e, Thread.currentThread().stackTrace)
            response.exception = e

        } catch (e: ConnectException) {
            if (notifyError)
                NetworkLossEvent.notify(e.message + " (${e.javaClass.simpleName})")
            else
                debugErr(e, Thread.currentThread().stackTrace)
            response.exception = e

        } catch (e: UnknownHostException) {
            if (notifyError)
                NetworkLossEvent.notify(e.message + " (${e.javaClass.simpleName})")
            else
                debugErr(e, Thread.currentThread().stackTrace)
            response.exception = e

        } catch (e: Exception) {
            debugErr(e, Thread.currentThread().stackTrace)
            response.exception = e

        } finally {
            http.disconnect()
        }

        val apiName = targetUrl.substring(targetUrl.lastIndexOf('/') + 1)
        debugMsg("HTTP request: $apiName $rspBody")

        return response
    }

    fun buildRequestUrl(httpType: String, ipAddress: String, portNumber: String, ApiString: String): String {
        return "$httpType$ipAddress:$portNumber$ApiString"
    }

    fun buildRequestUrl(httpType: String, ipAddress: String, ApiString: String): String {
        return "$httpType$ipAddress:$ApiString"
    }

    /**
     * Puts authCode under authKeyName into the given object itself, replacing any earlier value
     * for that key. It returns that same object, so the caller's params change too.
     */
    fun getJsonObjectWithAuth(params: JSONObject, authKeyName: String): JSONObject {
        params.put(authKeyName, GeneralFunctionsVariables.authCode)
        return params
    }

    /**
     * Content-Type is set before outputStream is opened, because opening it connects and later
     * header changes would fail. Closing the stream ends the body, but sendRequest still reads the
     * response afterwards.
     */
    private fun writePOSTParamsToConnection(params: JSONObject, urlConnection: HttpURLConnection) {
        urlConnection.setRequestProperty("Content-Type", "application/json")
        val out = DataOutputStream(urlConnection.outputStream)
        out.write(params.toString().toByteArray(Charsets.UTF_8))
        out.flush()
        out.close()
    }

    /**
     * The text is sent as UTF-8 under a JSON content type as given, without being parsed.
     */
    private fun writePOSTParamsToConnection(params: String, urlConnection: HttpURLConnection) {
        urlConnection.setRequestProperty("Content-Type", "application/json")
        val out = DataOutputStream(urlConnection.outputStream)
        out.write(params.toByteArray(Charsets.UTF_8))
        out.flush()
        out.close()
    }

    /**
     * Builds one Cookie header from key=value pairs joined by ";" with no spaces, e.g.
     * {"a":1,"b":"x"} gives "a=1;b=x". Values are not escaped, and pairs follow the iteration
     * order of keys().
     */
    private fun setCookiePropertToConnection(args: JSONObject, urlConnection: HttpURLConnection) {
        val cookieStringBuilder = StringBuilder()
        val keyIter = args.keys()
        while (keyIter.hasNext()) {
            val key = keyIter.next()
            cookieStringBuilder.append("$key=${args.get(key)}")
            if (keyIter.hasNext()) {
                cookieStringBuilder.append(";")
            }
        }
        urlConnection.setRequestProperty("Cookie", cookieStringBuilder.toString())
    }

    /**
     * True only when the text parses as a JSON object whose "result" is true. An empty string,
     * unparsable text, or a missing or non-boolean "result" gives false.
     */
    fun isResponseValid(result: String): Boolean {
        if (result.isEmpty()) return false
        try {
            return JSONObject(result).getBoolean("result")
        } catch (e: JSONException) {
            debugMsg("JsonException in isResponseValid")
            return false
        }
    }

    /**
     * Also false once the Context behind weakContext has been collected; the Context is read only
     * to test that it still exists.
     */
    fun isResponseValid(result: String, weakContext: WeakReference<out Context?>): Boolean {
        if (result.isEmpty()) return false
        val context = weakContext.get()
        try {
            val obj = JSONObject(result)
            if (context != null) {
                return obj.getBoolean("result")
            }
        } catch (e: JSONException) {
            debugMsg("JsonException in isResponseValid")
        }
        return false
    }

    /**
     * Returns "data" as a string, or "" when the text is not a JSON object or has no "data".
     * Callers cannot tell an empty "data" from a failure.
     */
    fun getSuccessResponseData(result: String): String {
        try {
            return JSONObject(result).getString("data")
        } catch (e: JSONException) {
            debugMsg("JsonException in getSuccessResponseData")
        }
        return ""
    }

    /**
     * Also returns "" whenever the Context behind weakContext is gone, even if the JSON is well
     * formed.
     */
    fun getSuccessResponseData(result: String, weakContext: WeakReference<out Context?>): String {
        val context = weakContext.get()
        try {
            val obj = JSONObject(result)
            if (context != null) {
                return obj.getString("data")
            }
        } catch (e: JSONException) {
            debugMsg("JsonException in getSuccessResponseData")
        }
        return ""
    }

    /**
     * get(...).toString() turns non-string values into text: a number 5 gives "5", and a nested
     * object gives its JSON text. A missing key or bad JSON gives "" and logs both key and data.
     */
    fun getDesiredElementInResponseData(data: String, key: String): String {
        return try {
            JSONObject(data).get(key).toString()
        } catch (e: JSONException) {
            debugMsg("JsonException in getDesiredElement $key in getDesiredElementInResponseData $data")
            ""
        }
    }

    /**
     * Returns "" also when the referenced Context has been collected.
     */
    fun getDesiredElementInResponseData(data: String, key: String, weakContext: WeakReference<out Context?>): String {
        try {
            val obj = JSONObject(data)
            if (weakContext.get() != null) {
                return obj.get(key).toString()
            }
        } catch (e: JSONException) {
            debugMsg("JsonException in getDesiredElement $key in getDesiredElementInResponseData $data")
        }
        return ""
    }

    /**
     * Reads the "error" string from a failure reply; bad JSON or a missing "error" gives "".
     */
    fun getFailResponseError(result: String): String {
        try {
            return JSONObject(result).getString("error")
        } catch (e: JSONException) {
            debugMsg("JsonException in getFailResponseError")
        }
        return ""
    }

    /**
     * Also yields "" when the Context is no longer reachable.
     */
    fun getFailResponseError(result: String, weakContext: WeakReference<out Context?>): String {
        val context = weakContext.get()
        try {
            val obj = JSONObject(result)
            if (context != null) {
                return obj.getString("error")
            }
        } catch (e: JSONException) {
            debugMsg("JsonException in getSuccessResponseData")
        }
        return ""
    }


    @Throws(ConnectException::class)
    fun isNetworkChanged(context: Context, throwException: Boolean = false): Boolean {
        // "<unknown ssid>" is what Android reports when the SSID cannot be read, so a baseline
        // holding it is not compared.
        if (GeneralFunctionsVariables.usingSsid.isNotEmpty() && GeneralFunctionsVariables.usingSsid != "<unknown ssid>" && GeneralFunctionsVariables.usingIp.isNotEmpty()) {
            if (!hasSsidPermission(context)) {
                return false
            }
            val ssid = getWifiSsid(context)
            val ip = getWifiIp(context)
            if (GeneralFunctionsVariables.usingSsid != ssid || GeneralFunctionsVariables.usingIp != ip) {
                val message = "network changed, " + "ssid: '${GeneralFunctionsVariables.usingSsid}' -> '$ssid', " + "ip: '${GeneralFunctionsVariables.usingIp}' -> '$ip'"
                if (throwException) {
                    throw ConnectException(message)
                }
                debugMsg(Log.DEBUG, message)
                return true
            }
        }
        return false
    }

    /**
     * From API 29, reading the SSID needs fine and coarse location plus location switched on. On
     * 27 and 28, coarse location plus location on is checked. Older versions need nothing extra
     * here.
     */
    private fun hasSsidPermission(context: Context): Boolean {
        when {
            Build.VERSION.SDK_INT >= 29 -> return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && isLocationEnabled(context)
            Build.VERSION.SDK_INT >= 27 -> return ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED && isLocationEnabled(context)
            else -> return true
        }
    }

    /**
     * Uses LocationManager.isLocationEnabled from Android P on. Earlier versions read the secure
     * LOCATION_MODE setting and treat a missing value as off.
     */
    private fun isLocationEnabled(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val locationManager =
                context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            locationManager.isLocationEnabled
        } else {
            Settings.Secure.getInt(
                context.contentResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF
            ) != Settings.Secure.LOCATION_MODE_OFF
        }
    }

    /**
     * Must run before isNetworkChanged can report anything, because empty saved values skip the
     * comparison. The saved SSID keeps the form getWifiSsid returns, quotes included.
     */
    fun setNetworkEnv(context: Context) {
        GeneralFunctionsVariables.usingSsid = getWifiSsid(context)
        GeneralFunctionsVariables.usingIp = getWifiIp(context)
        debugMsg(Log.DEBUG, "Save current ssid: '${GeneralFunctionsVariables.usingSsid}'")
        debugMsg(Log.DEBUG, "Save current ip:   '${GeneralFunctionsVariables.usingIp}'")
    }

    /**
     * BigInteger yields big-endian bytes, which are reversed on little-endian hosts: 0x0101A8C0
     * gives [01,01,A8,C0], reversed to 192.168.1.1. toByteArray gives the shortest form, so a
     * value whose top byte is 0, such as 0, yields fewer than four bytes. getByAddress then
     * rejects it and the result is "", as it is for a null ip.
     */
    private fun ipIntToStr(ip: Int?): String {
        val ipByteArray: ByteArray? = ip?.let { BigInteger.valueOf(it.toLong()).toByteArray() }
        var ipString = ""
        if (ipByteArray != null) {
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN) {
                ipByteArray.reverse()
            }
            try {
                ipString = InetAddress.getByAddress(ipByteArray).hostAddress ?: ""
            } catch (e: UnknownHostException) {
                debugMsg(Log.WARN, "ipIntToStr failed: ipByteArray=${Arrays.toString(ipByteArray)}")
            }
        }
        return ipString
    }

    /**
     * Returns "" when connection info is missing or no four-byte address can be formed.
     */
    fun getWifiIp(context: Context): String {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wi = wm.connectionInfo
        return ipIntToStr(wi?.ipAddress)
    }

    /**
     * Returns the SSID as Android gives it, normally in double quotes, or "" when there is no
     * connection info.
     */
    fun getWifiSsid(context: Context): String {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wi = wm.connectionInfo
        return wi?.ssid ?: ""
    }

    /**
     * Holds the outcome of one request. statusCode -1 means no status was received. success holds
     * only with no caught exception and a status of exactly 200, so a 204 or a detected network
     * change both count as failure.
     */
    class HttpResponse(
        var statusCode: Int = -1,
        var reasonPhrase: String = "",
        bodyString: String = ""
    ) {
        var exception: Exception? = null
        var body: Body = Body(bodyString)

        val success: Boolean
            get() = ((exception == null) && (statusCode == 200))

        /**
         * Restores the state of a freshly built instance, so sendRequest can refill one object
         * across calls.
         */
        fun clear() {
            statusCode = -1
            reasonPhrase = ""
            body = Body()
            exception = null
        }

        override fun toString(): String {
            return "{statusCode: $statusCode, reasonPhrase: \"$reasonPhrase\", body: $body}"
        }

        /**
         * Wraps the raw reply text; data is a mutable, untyped value kept beside it, starting as
         * null.
         */
        class Body(
            val rawString: String = ""
        ) {
            var data: Any? = null

            override fun toString(): String {
                return "{rawString: \"$rawString\"}"
            }
        }
    }
}
