package com.rallatec.lnmanager

/**
 * Field names and values for two QR code layouts. Version 0 uses lower-case snake_case keys, and
 * version 1 uses four-letter upper-case keys such as QVER.
 */
class QRCodeObjects {
    companion object {
        // Encrypt Mode - OPEN
        const val CONST_ENCRYPT_MODE_OPEN = "OPEN"

        // Encrypt Mode - WPA
        const val CONST_ENCRYPT_MODE_WPA = "WPA"

        // Encrypt Mode - WPA2
        const val CONST_ENCRYPT_MODE_WPA2 = "WPA2"

        // SSID
        const val CONST_SSID = "SSID"

        // Version 0 Key: Encryption Type
        const val VERSION_0_KEY_ENCRYPTION_TYPE = "encryption_type"

        // Version 0 Key: Wifi Password
        const val VERSION_0_KEY_WIFI_PASSWORD = "wifi_password"

        // Version 1 Key: PROD
        const val VERSION_1_KEY_PROD = "PROD"

        // Version 1 Key: QRCode Version
        const val VERSION_1_KEY_QVER = "QVER"

        // Version 1 Key: SMAC
        const val VERSION_1_KEY_SMAC = "SMAC"

        // Version 1 Key: WFPW
        const val VERSION_1_KEY_WFPW = "WFPW"
    }
}
