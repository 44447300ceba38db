/*
 * Parses a scanned QR code's text as a JSON object in one of two key layouts, either only checking
 * that the required fields are present and non-empty or copying them into this object's
 * properties. isQRCodeValid performs the check and changes no state, while analysisQRCode fills
 * version, ssid, wifiPassword and encryptionMethod, plus the private product and storageMac, from
 * the first layout that parses. Both methods try layout 0 before layout 1. Every path returns
 * false once the weakly held Context has been collected, even for well-formed JSON.
 */
package com.rallatec.lnmanager.qrCodeUtilities

import android.content.Context

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject

class AmberQRCodeValidationObject(private val weakContext: WeakReference<Context>) {

    /**
     * Stays -1 until analysisQRCode succeeds; it then becomes 0 for layout 0, or the QVER value
     * for layout 1.
     */
    var version: Int = -1
        private set(version) {
            field = version
        }

    var ssid: String = ""
        private set(ssid) {
            field = ssid
        }

    var encryptionMethod: String = ""
        private set(encryptionMethod) {
            field = encryptionMethod
        }

    var wifiPassword: String = ""
        private set(wifiPassword) {
            field = wifiPassword
        }

    private var product: Int = -1
        private set(product) {
            field = product
        }

    private var storageMac: String = ""
        private set(storageMac) {
            field = storageMac
        }

    /**
     * The two checks require different keys from the analysis: {"SSID":"a","wifi_password":"b"}
     * fails here because encryption_type is missing, yet analysisQRCode accepts it.
     */
    fun isQRCodeValid(qrCodeContent: String): Boolean {
        return isValidVersion0(qrCodeContent) || isValidVersion1(qrCodeContent)
    }

    /**
     * Content that has both SSID and wifi_password matches layout 0, so any layout 1 keys in it
     * are ignored.
     */
    fun analysisQRCode(qrCodeContent: String): Boolean {
        return isConformVersion0(qrCodeContent) || isConformVersion1(qrCodeContent)
    }

    private fun isConformVersion0(qrCodeContent: String): Boolean {
        try {
            val jsonObject = JSONObject(qrCodeContent)
            val context = weakContext.get()
            if (context != null) {
                // ssid is assigned before wifi_password is read, so if that key is missing, ssid
                // keeps the new value while this returns false.
                this.ssid = jsonObject.getString("SSID")
                this.wifiPassword = jsonObject.getString("wifi_password")
                this.version = 0
                // The encryption method is fixed rather than read from the content.
                this.encryptionMethod = "WPA2"
                return true
            }
        } catch (ignored: JSONException) {
        }

        return false
    }

    private fun isValidVersion0(qrCodeContent: String): Boolean {
        try {
            val jsonObject = JSONObject(qrCodeContent)
            val context = weakContext.get()
            if (context != null) {
                val ssidValue = jsonObject.getString("SSID")
                // An empty string counts the same as a missing key.
                if (ssidValue.length > 0) {
                    val wifiPasswordValue = jsonObject.getString("wifi_password")
                    if (wifiPasswordValue.length > 0) {
                        val encryptionTypeValue = jsonObject.getString("encryption_type")
                        return encryptionTypeValue.length > 0
                    }
                }
            }
        } catch (ignored: JSONException) {
        }

        return false
    }

    private fun isConformVersion1(qrCodeContent: String): Boolean {
        try {
            val jsonObject = JSONObject(qrCodeContent)
            val context = weakContext.get()
            if (context != null) {
                this.ssid = jsonObject.getString("SSID")
                this.wifiPassword = jsonObject.getString("WFPW")
                this.storageMac = jsonObject.getString("SMAC")
                // getInt throws, and so returns false, when PROD or QVER cannot be converted to an
                // int.
                this.product = jsonObject.getInt("PROD")
                this.version = jsonObject.getInt("QVER")
                this.encryptionMethod = "WPA2"
                return true
            }
        } catch (ignored: JSONException) {
        }

        return false
    }

    private fun isValidVersion1(qrCodeContent: String): Boolean {
        try {
            val jsonObject = JSONObject(qrCodeContent)
            val context = weakContext.get()
            if (context != null) {
                val ssidValue = jsonObject.getString("SSID")
                if (ssidValue.length > 0) {
                    val wifiPasswordValue = jsonObject.getString("WFPW")
                    if (wifiPasswordValue.length > 0) {
                        // PROD and QVER are read as strings here, so numeric JSON values pass
                        // through their text form.
                        val productValue = jsonObject.getString("PROD")
                        if (productValue.length > 0) {
                            val qverValue = jsonObject.getString("QVER")
                            if (qverValue.length > 0) {
                                val smacValue = jsonObject.getString("SMAC")
                                return smacValue.length > 0
                            }
                        }
                    }
                }
            }
        } catch (ignored: JSONException) {
        }

        return false
    }
}
