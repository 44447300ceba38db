// Stands in for the device's router: HTTP port 80, /cgi-bin/*.cgi, as amberRouterUtilities/
// AmberRouter.kt calls it (JSON text in, raw JSON replies out, token in the
// Cookie "name"). It keeps its admin password, sessions, wizard mode (until a WAN mode is set),
// WAN mode and whether that gives internet, both Wi-Fi bands and its firmware.
package stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

/** Starting state of the router. */
data class RouterSettings(
    val adminPassword: String = "admin1234",
    /** Fresh or reset router: login answers 302 until a WAN mode is set through wiz_wan.cgi. */
    val wizardMode: Boolean = false,
    /** The WAN mode set: DHCP, STATIC, PPPOE or BRIDGE. */
    val wanType: String = "DHCP",
    /** What the line upstream offers (autoDetect.cgi's answer); null: no cable, nothing works. */
    val upstream: String? = "DHCP",
    /** The PPPoE account the provider accepts, when upstream is PPPOE. */
    val pppoeUser: String = "user@isp",
    val pppoePassword: String = "isp-pass",
    val ssid2g: String = "HomeWiFi",
    val ssid5g: String = "HomeWiFi-5G",
    val wifiPassword: String = "wifipass1",
    val firmware: String = "1.2.5",
    val lastFirmwareUpdate: String = "2024-01-15 10:30:00",
    val serialNumber: String = "00001234",
)

class AmberRouterStandIn(
    val address: String,
    settings: RouterSettings = RouterSettings(),
    /** Where the router looks for new firmware; none: it is up to date. */
    private val catalogue: FirmwareCatalogue? = null,
) {
    private class Wifi(var radioOff: Int, var ssid: String, var passphrase: String)

    private var password = settings.adminPassword
    private val sessions = mutableSetOf<String>()
    var wizardMode = settings.wizardMode; private set
    var wanType = settings.wanType; private set
    private val upstream = settings.upstream
    private val providerUser = settings.pppoeUser
    private val providerPassword = settings.pppoePassword
    private var static = JSONObject()
    private var pppoeUser = ""
    private var pppoePass = ""
    private val wifi2g = Wifi(0, settings.ssid2g, settings.wifiPassword)
    private val wifi5g = Wifi(0, settings.ssid5g, settings.wifiPassword)
    var firmware = settings.firmware; private set
    private var lastFirmware = settings.lastFirmwareUpdate
    private val serial = settings.serialNumber
    /** Rounds of admin_fw_upg.cgi answered in the current upgrade. */
    private var upgradeRound = 0

    init {
        if (wanType == "PPPOE") { pppoeUser = providerUser; pppoePass = providerPassword }
        if (wanType == "STATIC") static = staticFields("192.168.10.2", "255.255.255.0", "192.168.10.1", "8.8.8.8", "")
    }

    private val server = StandInServer("router", address, 80) { call -> synchronized(this) { route(call) } }

    fun start() = server.start()
    fun stop() = server.stop()

    /** Whether the router reaches the internet: out of wizard mode, with the WAN mode the line needs. */
    @Synchronized fun hasInternet(): Boolean = !wizardMode && when (wanType) {
        "BRIDGE" -> upstream != null
        "PPPOE" -> upstream == "PPPOE" && pppoeUser == providerUser && pppoePass == providerPassword
        "STATIC" -> upstream == "STATIC" && static.optString("staticIp").isNotEmpty()
        else -> upstream == wanType
    }

    @Synchronized fun wifi(band5g: Boolean): Triple<Boolean, String, String> =
        (if (band5g) wifi5g else wifi2g).let { Triple(it.radioOff == 0, it.ssid, it.passphrase) }

    @Synchronized fun adminPassword(): String = password

    // ---- HTTP ------------------------------------------------------------------------------------

    private fun reply(vararg pairs: Pair<String, Any>): Reply =
        Reply.json(JSONObject().apply { pairs.forEach { (k, v) -> put(k, v) } })

    /** A second DNS left empty is not kept, so get_wan reports none (the app sends none then). */
    private fun staticFields(ip: String, mask: String, gateway: String, dns1: String, dns2: String) = JSONObject()
        .put("staticIp", ip).put("staticNetmask", mask).put("staticGateway", gateway)
        .put("staticPriDns", dns1).apply { if (dns2.isNotEmpty()) put("staticSecDns", dns2) }

    private fun wan(withSecrets: Boolean): JSONObject {
        val json = JSONObject().put("result", "get_wan_success").put("connectionType", wanType)
            .put("internet", if (hasInternet()) 1 else 0)
        if (withSecrets) {
            if (wanType == "STATIC") static.keys().forEach { json.put(it, static.get(it)) }
            if (wanType == "PPPOE") json.put("pppoeUser", pppoeUser).put("pppoePass", pppoePass)
        }
        return json
    }

    private fun route(call: Call): Reply? {
        if (!call.path.startsWith("/cgi-bin/")) return null
        val authorized = call.cookie("name")?.let { it in sessions } ?: false
        val body = call.body
        return when (call.path.removePrefix("/cgi-bin/")) {
            "login.cgi" -> when {
                wizardMode -> reply("result" to 302)
                body.optString("Password") != password -> reply("result" to 403)
                else -> {
                    val token = UUID.randomUUID().toString().replace("-", "")
                    sessions.add(token)
                    reply("result" to 200, "name" to token)
                }
            }

            "autoDetect.cgi" -> reply("type" to (upstream ?: "NULL"))

            "wiz_wan.cgi" -> if (!wizardMode) reply("result" to 302) else setWan(body)

            "wan.cgi" -> if (!authorized) reply("result" to 302) else setWan(body)

            "get_guest_info.cgi" -> when (body.optString("action")) {
                "get_system" -> reply("result" to "get_system_success", "sn" to serial)
                "get_wan" -> Reply.json(wan(withSecrets = false))
                else -> reply("result" to 400)
            }

            "get_info.cgi" -> if (!authorized) reply("result" to 302) else when (body.optString("action")) {
                "get_system" -> reply("result" to "get_system_success", "fw_ver" to firmware, "last_fw" to lastFirmware)
                "get_wan" -> Reply.json(wan(withSecrets = true))
                "get_wireless_2g" -> reply("result" to "get_wireless_2g_success", "radio_off_2G" to wifi2g.radioOff,
                    "mssid_0" to wifi2g.ssid, "passphrase" to wifi2g.passphrase)
                "get_wireless_5g" -> reply("result" to "get_wireless_5g_success", "radio_off_5G" to wifi5g.radioOff,
                    "mssid_0" to wifi5g.ssid, "passphrase" to wifi5g.passphrase)
                else -> reply("result" to 400)
            }

            "admin_pswd.cgi" -> when {
                !authorized -> reply("result" to 302)
                body.optString("passwd_old") != password -> reply("result" to 403)
                body.optString("passwd_new").isEmpty() -> reply("result" to 400)
                else -> { password = body.optString("passwd_new"); reply("result" to 200) }
            }

            "wireless_main.cgi" -> {
                val entries = call.bodyArray
                if (!authorized) reply("result" to 302)
                else if (entries == null || entries.length() == 0) reply("result" to "fail")
                else {
                    val changes = (0 until entries.length()).map { entries.getJSONObject(it) }
                    val valid = changes.all {
                        val band = it.optString("wlan_conf")
                        (band == "2860" || band == "rtdev") && it.optString("mssid_0").length in 1..32 &&
                            it.optString("passphrase").length in 8..63
                    }
                    if (!valid) reply("result" to "fail") else {
                        for (c in changes) {
                            val five = c.optString("wlan_conf") == "rtdev"
                            val w = if (five) wifi5g else wifi2g
                            w.radioOff = c.optInt(if (five) "radio_off_5G" else "radio_off_2G", w.radioOff)
                            w.ssid = c.optString("mssid_0")
                            w.passphrase = c.optString("passphrase")
                        }
                        reply("result" to "success")
                    }
                }
            }

            "admin_fw_upg.cgi" -> if (!authorized) reply("result" to 302) else upgradeFirmware()

            else -> null
        }
    }

    /**
     * wan.cgi / wiz_wan.cgi: a mode change through BRIDGE reboots the router ("reboot"); otherwise
     * result 0 with status 1 when the new mode reaches the internet, status 0 when it does not.
     */
    private fun setWan(body: JSONObject): Reply {
        val type = body.optString("connectionType")
        if (type !in setOf("DHCP", "STATIC", "PPPOE", "BRIDGE")) return reply("result" to 400)
        if (type == "STATIC" && body.optString("staticIp").isEmpty()) return reply("result" to 400)
        if (type == "PPPOE" && body.optString("pppoeUser").isEmpty()) return reply("result" to 400)
        val reboot = type == "BRIDGE" || wanType == "BRIDGE"
        wanType = type
        wizardMode = false
        if (type == "STATIC") static = staticFields(body.optString("staticIp"), body.optString("staticNetmask"),
            body.optString("staticGateway"), body.optString("staticPriDns"), body.optString("staticSecDns"))
        if (type == "PPPOE") { pppoeUser = body.optString("pppoeUser"); pppoePass = body.optString("pppoePass") }
        if (reboot) { sessions.clear(); return reply("result" to "reboot") }
        return reply("result" to 0, "status" to if (hasInternet()) 1 else 0)
    }

    /**
     * The app asks again until it gets a code it knows: 10001 nothing to upgrade, 10010 done.
     * In between the router answers 10004 (downloading) and 10007 (installing), which the app does
     * not list, so it asks again.
     */
    private fun upgradeFirmware(): Reply {
        val target = catalogue?.versionFor("LW$serial")
        if (target == null || target == firmware) return reply("result" to "10001")
        upgradeRound++
        return when (upgradeRound) {
            1 -> reply("result" to "10004")
            2 -> reply("result" to "10007")
            else -> {
                upgradeRound = 0
                firmware = target
                lastFirmware = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                sessions.clear()
                reply("result" to "10010")
            }
        }
    }
}
