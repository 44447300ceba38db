// Stands in for the home server ("Amber") the app sets up and manages: HTTP on port 8080 (the
// loader's setup API: init status, network probes, disks, OS image download and install) and port
// 80 (system, auth, user, cloud, nasfs, eventlog, update, storage, /life/..., the notification
// texts /app/default/data/<lang>.json) of one loopback address. Replies use the device's envelope
// {"result":true,"data":...}; failures {"result":false,"err":{"id":...},"error":...} (the app reads
// err.id in some places and "error" in others). It keeps the state the app changes and reads back.
package stubs

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ThreadLocalRandom
import org.json.JSONArray
import org.json.JSONObject

/** A notification in the device's event log. */
data class DeviceEvent(val evtId: String, val variable: Map<String, String> = emptyMap(), val read: Boolean = false)

/** An invitation of a local user to a cloud account, as /api/nasfs/list_invite reports it. */
data class DeviceInvite(val localAccount: String, val cloudAccount: String, val accepted: Boolean = false, val expired: Boolean = false)

/**
 * The device's starting state: the one place a test chooses which flow of the app it reaches.
 * The defaults are a device that is set up (initialized, volume, name, wizard done); see the
 * presets in the companion for a new device and one waiting for the setup wizard.
 */
data class DeviceSettings(
    /** "uninitialized" (loader, no OS running), "initializing" (OS image being installed) or "initialized". */
    val initStatus: String = "initialized",
    /** Disk bays as /api/storage/get_disk_action names them: "New", "LifeOS", "Broken", ...; null: bay empty. */
    val disk1: String? = "LifeOS",
    val disk2: String? = "LifeOS",
    /** The loader's init reason: 1000 normal, 1002 asks to reboot or reload, anything else is fatal. */
    val initReason: Int = 1000,
    /** With LifeOS disks: whether an OS is installed on them, and whether the reset button kept the loader. */
    val osInstalled: Boolean = true,
    val stayInLoader: Boolean = false,
    /** The device's public-connection check ("up"); with a router it also needs the router's internet. */
    val internet: Boolean = true,
    /** Whether the download server answers (get_link_status) and the device's clock accepts its certificate. */
    val downloadServerReachable: Boolean = true,
    val serverCertValid: Boolean = true,
    /** OS images: the one on the download server (its catalogue version ends in the suffix) and the preloaded one. */
    val serverImageVersion: String = "1.23.0",
    val serverImageSuffix: String = "-1",
    val preloadAvailable: Boolean = true,
    val preloadVersion: String = "1.22.0",
    /** Running OS version, and the update the update server offers (if any). */
    val firmware: String = "1.23.0",
    val updateAvailable: Boolean = false,
    val updateVersion: String = "1.24.0",
    /** Volume1 exists (on the present disks), encrypted or not; an encrypted one starts locked. */
    val volume: Boolean = true,
    val volumeEncrypted: Boolean = false,
    val volumePassphrase: String = "volume-pass",
    /** The device's name on the cloud (global identity); null: none yet. */
    val name: String? = "MyAmberHome",
    /** Host name, model, serial number and MAC address the device announces. */
    val hostname: String = "AmberHome",
    val model: String = "AM1200-1",
    val serialNumber: String = "AM12000001",
    val macAddress: String = "00:11:32:aa:bb:cc",
    /** The administrator account (the app logs in with its string const_default_account). */
    val adminName: String = "admin",
    val adminPassword: String = "admin1234",
    /** Other local users, name to password. */
    val users: Map<String, String> = emptyMap(),
    val invites: List<DeviceInvite> = emptyList(),
    /** Setup wizard step (1 name, 2 admin password, 3 cloud) and its pending SystemInitiated notice. */
    val wizardStep: Int = 1,
    val systemInitiatedPending: Boolean = false,
    /** Cloud admin account (must exist on the cloud stand-in) and whether the device is associated with it. */
    val cloudAdmin: String? = null,
    val cloudAssociated: Boolean = false,
    val events: List<DeviceEvent> = emptyList(),
    /** Percent that each poll of a download or install progress moves on. */
    val progressStep: Int = 25,
    /** Milliseconds the health check (/api/system/get_health) takes to answer. */
    val healthDelayMs: Long = 0,
) {
    companion object {
        /** Out of the box: loader running, two new disks, nothing set up. */
        fun newDevice() = DeviceSettings(
            initStatus = "uninitialized", disk1 = "New", disk2 = "New", osInstalled = false,
            volume = false, name = null,
        )

        /** OS just installed: the app's login finds the SystemInitiated notice and opens the setup wizard. */
        fun wizardPending() = DeviceSettings(volume = false, name = null, systemInitiatedPending = true)
    }
}

class AmberDevice(
    val address: String,
    val settings: DeviceSettings = DeviceSettings(),
    /** The router the device sits behind (its address is /api/pairdevice/get_ip; its internet is the device's). */
    private val router: AmberRouterStandIn? = null,
    /** The cloud service (its address is cloud_serv.host; it checks accounts and names). */
    private val cloud: CloudService? = null,
) {
    private class Volume(
        val disks: List<String>, val allowFail: Int, val encrypted: Boolean, val passphrase: String, var unlocked: Boolean,
    ) {
        val folders = LinkedHashMap<String, JSONObject>()
    }

    private class Event(val evtId: String, val variable: Map<String, String>, val time: String, var read: Boolean)

    private class Invite(val localAccount: String, val cloudAccount: String, var accepted: Boolean, var expires: Long)

    companion object {
        private const val DAY = 24 * 3600 * 1000L
        private const val TB = 1_000_000_000_000L
        private val NAME = Regex("^[A-Za-z0-9][A-Za-z0-9-]{7,31}$")
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private const val PRELOAD_KEYWORD = "preload"

        /** The notification texts (/app/default/data/<lang>.json); "[key]" is filled from the event's variables. */
        private val MESSAGES = linkedMapOf(
            "SystemInitiated" to "The system has been initialized.",
            "FirmwareUpdated" to "The system was updated to version [version].",
            "UserCreated" to "User [user] was created.",
            "UserDeleted" to "User [user] was deleted.",
            "VolumeCreated" to "Volume [volume] was created.",
        )
        private val LANGUAGES = setOf("en", "fr", "zh_tw", "es", "de", "evt_i18n")

        private fun iso(time: Long): String =
            SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(time))
    }

    private val startedAt = System.currentTimeMillis()

    // ---- state -------------------------------------------------------------------------------------
    var initStatus = settings.initStatus; private set
    private val disks = linkedMapOf<String, String>().apply {
        settings.disk1?.let { put("disk1", it) }
        settings.disk2?.let { put("disk2", it) }
    }
    private var initReason = settings.initReason
    private var osInstalled = settings.osInstalled
    private var stayInLoader = settings.stayInLoader
    private var certValid = settings.serverCertValid

    private var installing = settings.initStatus == "initializing"
    private var installVersion = settings.serverImageVersion
    private var cleanInstall = true
    private var imageDownload = 0
    private var imageInstall = 0

    var name: String? = settings.name; private set
    private var cloudBound = settings.name != null
    private val users = linkedMapOf(settings.adminName to settings.adminPassword).apply { putAll(settings.users) }
    private val tokens = HashMap<String, String>()
    private val invites = settings.invites.mapTo(mutableListOf()) {
        Invite(it.localAccount, it.cloudAccount, it.accepted, System.currentTimeMillis() + if (it.expired) -DAY else 7 * DAY)
    }
    var cloudAdmin: String? = settings.cloudAdmin; private set
    /** The cloud account the device is logged in to (/life/ccstat "u"); null: not associated. */
    var associatedAccount: String? = if (settings.cloudAssociated) settings.cloudAdmin else null; private set
    /** The folders the cloud can reach; a device has /VPHome/LWSync from the start, like /home and /VPHome. */
    private val lifeFolders = mutableSetOf("/home", "/VPHome", "/VPHome/LWSync")
    private val exports = linkedMapOf<String, JSONArray>()

    private var volume: Volume? = if (settings.volume)
        Volume(disks.keys.map(::diskName), if (disks.size > 1) 1 else 0, settings.volumeEncrypted,
            settings.volumePassphrase, unlocked = !settings.volumeEncrypted)
    else null
    private val services = linkedMapOf<String, Boolean>()
    private val smartTasks = mutableListOf<String>()
    private val packages = mutableListOf<String>()
    var initialDone = settings.name != null && !settings.systemInitiatedPending; private set
    var wizardStep = settings.wizardStep; private set

    private val events = mutableListOf<Event>().apply {
        settings.events.forEach { add(Event(it.evtId, it.variable, iso(System.currentTimeMillis()), it.read)) }
        if (settings.systemInitiatedPending) add(Event("SystemInitiated", emptyMap(), iso(System.currentTimeMillis()), false))
    }

    var firmware = settings.firmware; private set
    private var updateAvailable = settings.updateAvailable
    private var updateVersion = settings.updateVersion
    /** up_to_date, fw_available, fw_downloading, fw_downloaded (OsVersionActivity's states). */
    private var updateStatus = if (settings.updateAvailable) "fw_available" else "up_to_date"
    private var updateDownload = 0
    private var lastUpdate = iso(startedAt - 30 * DAY)
    var rebootCount = 0; private set
    var poweredOff = false; private set

    private val loader = StandInServer("device", address, 8080) { call -> synchronized(this) { loaderApi(call) } }
    private val system = StandInServer("device", address, 80) { call -> synchronized(this) { systemApi(call) } }

    fun start() { loader.start(); system.start() }
    fun stop() { loader.stop(); system.stop() }

    // ---- what a test reads or does -------------------------------------------------------------------

    /** The service's TXT record the device announces (type _lwfinder._tcp), for the discovery harness. */
    @Synchronized fun txtRecord(): Map<String, String> = linkedMapOf(
        "hostname" to (name ?: settings.hostname),
        "model" to settings.model,
        "serial_number" to settings.serialNumber,
        "version" to firmware,
        "ip" to address,
        "macaddr" to settings.macAddress,
    )

    /** Local users, name to password. */
    @Synchronized fun users(): Map<String, String> = LinkedHashMap(users)

    @Synchronized fun unreadNotifications(): List<String> = events.filter { !it.read }.map { it.evtId }

    @Synchronized fun volumeExists(): Boolean = volume != null

    @Synchronized fun volumeUnlocked(): Boolean = volume?.unlocked == true

    @Synchronized fun invitation(localAccount: String): DeviceInvite? = invites.firstOrNull { it.localAccount == localAccount }
        ?.let { DeviceInvite(it.localAccount, it.cloudAccount, it.accepted, it.expires < System.currentTimeMillis()) }

    /** The invited person accepts the e-mailed invitation: the user turns "assoc". */
    @Synchronized fun acceptInvitation(localAccount: String) {
        invites.filter { it.localAccount == localAccount }.forEach { it.accepted = true }
    }

    // ---- envelope ----------------------------------------------------------------------------------

    private fun ok(data: Any? = null) = Reply.json(JSONObject().put("result", true).put("data", data ?: JSONObject.NULL))

    private fun fail(id: String) = Reply.json(
        JSONObject().put("result", false).put("err", JSONObject().put("id", id)).put("error", id))

    private fun diskName(bay: String) = if (bay == "disk1") "sda" else "sdb"

    private fun internetUp() = settings.internet && (router?.hasInternet() ?: true)

    private fun linkUp() = internetUp() && settings.downloadServerReachable

    private fun addEvent(evtId: String, variable: Map<String, String> = emptyMap()) {
        events.add(Event(evtId, variable, iso(System.currentTimeMillis()), false))
    }

    private fun downloadUrl() = "https://download.vendor.example/images/amber-${settings.serverImageVersion}.img"

    // ---- port 8080: the loader ------------------------------------------------------------------------

    private fun loaderApi(call: Call): Reply? = when (call.path) {
        "/api/system/get_init_status" -> ok(initStatus)
        "/api/setup/get_public_conn" -> ok(if (internetUp()) "up" else "down")
        "/api/setup/get_link_status" -> ok(if (linkUp()) "up" else "down")
        "/api/system/check_server_cert" -> ok(certValid)
        "/api/setup/set_ntp" -> { certValid = true; ok() }
        "/api/setup/get_init_reason" -> ok(initReason.toString())
        "/api/storage/get_disk_action" -> ok(JSONObject().apply { disks.forEach { (bay, state) -> put(bay, state) } })
        "/api/system/is_installed" -> ok(osInstalled && disks.containsValue("LifeOS"))
        "/api/system/is_stay_loader" -> ok(stayInLoader)
        "/api/system/sys_reboot" -> {
            rebootCount++
            stayInLoader = false
            // With an installed OS the device boots into it; otherwise it comes back to the loader.
            if (initStatus == "uninitialized" && osInstalled && disks.containsValue("LifeOS")) initStatus = "initialized"
            ok()
        }
        "/api/system/get_rnote" -> ok(JSONObject().put("models", JSONObject().put("Gemini", JSONObject()
            .put("default", JSONObject().put("download_url", downloadUrl()).put("version", settings.serverImageVersion + settings.serverImageSuffix))
            .put("disuse", JSONObject()))))
        "/api/system/validate_preloadimage" -> ok(settings.preloadAvailable)
        "/api/setup/get_preload_avaiable" -> ok(JSONObject().put("available", settings.preloadAvailable)
            .put("keyword", if (settings.preloadAvailable) PRELOAD_KEYWORD else "")
            .put("version", if (settings.preloadAvailable) settings.preloadVersion else ""))
        "/api/setup/get_host_name" -> ok(settings.hostname)
        "/api/system/downloadimg" -> downloadImage(call)
        "/api/update/get_download_status" -> {
            if (installing) imageDownload = minOf(100, imageDownload + settings.progressStep)
            ok(JSONObject().put("progress", if (!installing && initStatus == "initialized") 100 else imageDownload))
        }
        "/api/setup/get_progress" -> {
            if (installing && imageDownload == 100) {
                imageInstall = minOf(100, imageInstall + settings.progressStep)
                if (imageInstall == 100) finishInstall()
            }
            ok(JSONObject().put("percentage", if (!installing && initStatus == "initialized") 100 else imageInstall))
        }
        else -> null
    }

    /** Starts installing the image named by "url": the server image's URL or the preload keyword. */
    private fun downloadImage(call: Call): Reply {
        val url = call.str("url")
        return when {
            installing -> fail("ImageInstalling")
            url == PRELOAD_KEYWORD && settings.preloadAvailable -> {
                startInstall(settings.preloadVersion, call.body.optBoolean("clean"))
                imageDownload = 100 // nothing to download
                ok()
            }
            url == downloadUrl() && !linkUp() -> fail("DownloadServerUnreachable")
            url == downloadUrl() -> { startInstall(settings.serverImageVersion, call.body.optBoolean("clean")); ok() }
            else -> fail("ImageNotFound")
        }
    }

    private fun startInstall(version: String, clean: Boolean) {
        installing = true
        installVersion = version
        cleanInstall = clean
        imageDownload = 0
        imageInstall = 0
        initStatus = "initializing"
    }

    /** The installed OS boots: a fresh system, whose first notice (SystemInitiated) asks for the setup wizard. */
    private fun finishInstall() {
        installing = false
        initStatus = "initialized"
        firmware = installVersion
        osInstalled = true
        initReason = 1000
        stayInLoader = false
        disks.keys.toList().forEach { disks[it] = "LifeOS" }
        if (cleanInstall) {
            volume = null
            name = null
            cloudBound = false
            users.clear()
            users[settings.adminName] = settings.adminPassword
            tokens.clear()
            invites.clear()
            cloudAdmin = null
            associatedAccount = null
            events.clear()
            wizardStep = 1
            initialDone = false
        }
        updateStatus = if (updateAvailable) "fw_available" else "up_to_date"
        addEvent("SystemInitiated")
    }

    // ---- port 80: the running system ------------------------------------------------------------------

    private fun user(call: Call): String? = call.cookie("authorization_code")?.let { tokens[it] }

    private fun systemApi(call: Call): Reply? {
        val path = call.path
        if (path.startsWith("/app/default/data/") && path.endsWith(".json")) {
            val lang = path.removePrefix("/app/default/data/").removeSuffix(".json")
            if (lang !in LANGUAGES) return null
            return Reply.json(JSONObject().apply { MESSAGES.forEach { (id, msg) -> put(id, JSONObject().put("msg", msg)) } })
        }
        // Calls the app makes without the authorization cookie.
        when (path) {
            "/api/pairdevice/get_ip" -> return ok(router?.address)
            "/api/auth/auth" -> {
                val username = call.str("username")
                if (users[username] == null || users[username] != call.str("password")) return fail("AuthFailed")
                val token = UUID.randomUUID().toString().replace("-", "")
                tokens[token] = username
                return ok(JSONObject().put("access_token", token))
            }
            "/api/auth/unauth" -> { tokens.remove(call.str("token")); return ok() }
            "/api/system/get_status" -> return ok(if (volume?.let { it.encrypted && !it.unlocked } == true) "staged" else "ready")
            "/api/update/get_status" -> return ok(JSONObject()
                .put("status", updateStatus)
                .put("current_version", firmware)
                .put("last_time", lastUpdate)
                .put("info", JSONObject().put("available", updateAvailable).put("version", if (updateAvailable) updateVersion else "")))
            "/api/update/get_public_conn" -> return ok(if (internetUp()) "up" else "down")
        }
        val user = user(call)
        if (user == null) {
            // /life/ccstat answers raw JSON; without a session it reports no association.
            return if (path == "/life/ccstat") Reply.json(JSONObject().put("u", "")) else if (isKnown(path)) fail("AuthRequired") else null
        }
        return authorizedApi(call, user)
    }

    private fun isKnown(path: String) = path.startsWith("/api/") || path.startsWith("/life/")

    private fun authorizedApi(call: Call, user: String): Reply? = when (call.path) {
        // -- setup wizard
        "/api/system/init_wizard_step" -> {
            if (call.body.has("update_step")) wizardStep = call.body.optInt("update_step", wizardStep)
            ok(wizardStep)
        }
        "/api/package/install" -> { packages.add(call.str("name")); ok() }
        "/api/flowsystem/set_initial_done" -> { initialDone = true; ok() }
        "/api/user/modify_personal_info" -> {
            val password = call.body.optJSONObject("option")?.optString("password").orEmpty()
            if (password.isEmpty()) fail("InvalidArgument") else { users[user] = password; ok() }
        }

        // -- system
        "/api/system/get_sys_info" -> ok(sysInfo(call.str("components").split(',').map { it.trim() }))
        "/api/system/get_health" -> {
            Thread.sleep(settings.healthDelayMs)
            ok(JSONObject().put("level", if (disks.containsValue("Broken")) 2 else 0))
        }
        "/api/system/reboot" -> {
            rebootCount++
            volume?.let { if (it.encrypted) it.unlocked = false }
            ok()
        }
        "/api/system/poweroff" -> {
            // Answers, then goes dark: both ports stop listening.
            poweredOff = true
            Thread { Thread.sleep(500); stop() }.start()
            ok()
        }

        // -- storage
        "/api/storage/unlock_volume" -> {
            val v = volume
            when {
                v == null || call.str("volume_name") != "Volume1" -> fail("VolumeNotExist")
                !v.encrypted -> ok()
                call.str("option") != v.passphrase -> fail("VolumePassphraseInvalid")
                else -> { v.unlocked = true; ok() }
            }
        }
        "/api/storage/get_disk_name_list" -> ok(JSONArray().apply { disks.keys.forEach { put(diskName(it)) } })
        "/api/storage/create_volume_test" -> {
            val names = call.str("disk_string").split(' ').filter { it.isNotEmpty() }
            if (names.isEmpty() || !disks.keys.map(::diskName).containsAll(names)) fail("DiskNotExist")
            // Option 0: all disks' space, none may fail; option 1: mirrored when there are two disks.
            else ok(JSONArray().put(JSONObject().put("AllowFailDiskNum", 0))
                .put(JSONObject().put("AllowFailDiskNum", if (names.size > 1) 1 else 0)))
        }
        "/api/storage/get_volume_info" -> if (volume != null && call.str("volume_name") == "Volume1")
            ok(JSONObject().put("volume_name", "Volume1")) else fail("VolumeNotExist")
        "/api/storage/destroy_all_volume" -> { volume = null; ok() }
        "/api/storage/create_volume" -> createVolume(call)
        "/api/storage/add_smart_task" -> { smartTasks.add(call.str("task_name")); ok() }
        "/api/folder/create" -> {
            val v = volume
            val folder = call.str("folder_name")
            when {
                v == null || call.str("volume_name") != "Volume1" -> fail("VolumeNotExist")
                folder.isEmpty() -> fail("InvalidArgument")
                v.folders.containsKey(folder) -> fail("FolderExist")
                else -> { v.folders[folder] = JSONObject(); ok() }
            }
        }
        "/api/nasfs/set_folder_option" -> {
            val folder = volume?.folders?.get(call.str("path"))
            if (folder == null) fail("FolderNotExist") else {
                val option = call.body.optJSONObject("option") ?: JSONObject()
                option.keys().forEach { folder.put(it, option.get(it)) }
                ok()
            }
        }
        "/api/fileshare/set_service" -> { services[call.str("service")] = call.body.optBoolean("enable"); ok() }

        // -- users and invitations
        "/api/user/get_user_list_detail" -> ok(JSONArray().apply { users.keys.forEach { put(JSONObject().put("name", it)) } })
        "/api/user/create_user" -> {
            val username = call.str("username")
            when {
                !Regex("^[A-Za-z0-9_.-]{1,32}$").matches(username) -> fail("UserNameInvalid")
                users.keys.any { it.equals(username, ignoreCase = true) } -> fail("UserExist")
                call.str("password").isEmpty() -> fail("PasswordInvalid")
                else -> { users[username] = call.str("password"); addEvent("UserCreated", mapOf("user" to username)); ok() }
            }
        }
        "/api/user/modify_user" -> {
            val username = call.str("username")
            val password = call.body.optJSONObject("option")?.optString("password").orEmpty()
            when {
                username !in users -> fail("UserNotExist")
                password.isEmpty() -> fail("PasswordInvalid")
                else -> { users[username] = password; ok() }
            }
        }
        "/api/user/del_user" -> {
            val username = call.str("username")
            when {
                username == settings.adminName -> fail("UserCannotDelete")
                users.remove(username) == null -> fail("UserNotExist")
                else -> {
                    invites.removeAll { it.localAccount == username }
                    tokens.values.removeAll { it == username }
                    addEvent("UserDeleted", mapOf("user" to username))
                    ok()
                }
            }
        }
        "/api/nasfs/list_invite" -> ok(listInvites())
        "/api/nasfs/invite_login" -> {
            val local = call.str("local_account")
            val account = call.str("cloud_account")
            when {
                associatedAccount == null -> fail("NasfsNodeAdminNotAssociated")
                local !in users -> fail("NasfsInviteAssociateFail")
                !EMAIL.matches(account) -> fail("NasfsNodeInviteAssocCloudAccountFormatError")
                account == associatedAccount || invites.any { it.cloudAccount == account } ->
                    fail("NasfsNodeInviteAssocSimilarCloudAccountExist")
                else -> {
                    invites.removeAll { it.localAccount == local }
                    invites.add(Invite(local, account, false, System.currentTimeMillis() + 7 * DAY))
                    ok()
                }
            }
        }
        "/api/nasfs/remove_invite" -> {
            val items = call.body.optJSONArray("items") ?: JSONArray()
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                invites.removeAll { it.localAccount == item.optString("local_account") && it.cloudAccount == item.optString("cloud_account") }
            }
            ok()
        }
        "/api/nasfs/check_cloud_id_in_use" -> ok(invites.any { it.cloudAccount == call.str("cloud_id") })

        // -- cloud: binding, name, admin, association
        "/api/cloud/cloud_bind" -> if (!internetUp()) fail("CloudConnectionError") else { cloudBound = true; ok() }
        "/api/cloud/global_identity" -> ok(name)
        "/api/cloud/global_identity_gen" -> ok(generateName())
        "/api/cloud/global_identity_validate" -> nameError(call.str("display_name"))?.let(::fail) ?: ok()
        "/api/cloud/global_identity_acquire", "/api/cloud/global_identity_change" -> {
            val newName = call.str("display_name")
            val acquire = call.path.endsWith("_acquire")
            val error = nameError(newName) ?: when {
                acquire && name != null -> "CloudBindFinished"
                !acquire && name == null -> "CloudIdentityInvalid"
                else -> null
            }
            if (error != null) fail(error) else {
                cloud?.claimDeviceName(newName, name)
                name = newName
                ok()
            }
        }
        "/api/cloud/get_info" -> ok(JSONObject().put("cloud_serv", JSONObject().put("host", cloud?.address ?: "")))
        "/api/cloud/get_cloud_admin" -> ok(cloudAdmin)
        "/api/cloud/cloud_admin" -> {
            val error = when {
                !internetUp() -> "CloudConnectionError"
                !cloudBound -> "CloudNoBind"
                cloudAdmin != null -> "CloudBindFinished"
                else -> cloudLogin(call.str("username"), call.str("password"))
            }
            if (error != null) fail(error) else { cloudAdmin = call.str("username"); ok() }
        }
        "/api/cloud/rebind_cloud_admin" -> {
            val error = when {
                !internetUp() -> "CloudConnectionError"
                cloudAdmin == null -> "CloudNoBind"
                call.str("username") != cloudAdmin -> "CloudAdminNotMatch"
                else -> cloudLogin(call.str("username"), call.str("password"))
                    ?: cloudLogin(call.str("new_username"), call.str("new_password"))
            }
            if (error != null) fail(error) else { cloudAdmin = call.str("new_username"); ok() }
        }
        "/api/cloud/unbind_cloud_admin" -> {
            val admin = cloudAdmin
            // result true; data says whether the admin's cloud password was right.
            if (admin == null) fail("CloudNoBind")
            else if (cloudLogin(admin, call.str("password")) != null) ok(false)
            else { cloudAdmin = null; ok(true) }
        }
        "/life/ccstat" -> Reply.json(JSONObject().put("u", associatedAccount ?: ""))
        "/life/v1/cloud/register/key" -> ok(JSONObject().put("key", UUID.randomUUID().toString()))
        "/life/v1/cloud/logout" -> { associatedAccount = null; ok() }
        "/life/v1/cloud/login" -> {
            val account = call.str("account")
            val error = if (!internetUp()) "CloudConnectionError" else cloudLogin(account, call.str("password"))
            if (error != null) fail(error) else { associatedAccount = account; ok() }
        }
        "/life/v1/folder" -> {
            val source = call.body.optJSONObject("items")?.optJSONObject("source")
            val path = source?.optString("path").orEmpty()
            when {
                associatedAccount == null -> fail("CloudNoBind")
                call.str("action") != "mkdir" || source?.optString("root") != "local" || !path.startsWith("/") -> fail("InvalidArgument")
                path.substringBeforeLast('/').ifEmpty { "/" }.let { it != "/" && it !in lifeFolders } -> fail("FolderNotExist")
                else -> { lifeFolders.add(path); ok() }
            }
        }
        "/life/v1/node/export" -> {
            val items = call.body.optJSONArray("items") ?: JSONArray()
            val paths = (0 until items.length()).map { items.optJSONObject(it)?.optString("path").orEmpty() }
            when {
                associatedAccount == null -> fail("CloudNoBind")
                call.str("name").isEmpty() || paths.isEmpty() -> fail("InvalidArgument")
                paths.any { it !in lifeFolders } -> fail("FolderNotExist")
                else -> { exports[call.str("name")] = items; ok() }
            }
        }

        // -- notifications
        "/api/eventlog/notify_get" -> notifyGet(call.body)
        "/api/eventlog/notify_get_count" -> ok(events.count { !call.body.optBoolean("unread_only") || !it.read })

        // -- OS update
        "/api/update/do_download" -> when {
            !updateAvailable -> fail("UpdateNoAvailableVersion")
            !internetUp() -> fail("UpdateDownloadFail")
            else -> { updateStatus = "fw_downloading"; updateDownload = 0; ok() }
        }
        "/api/update/get_download_status" -> when (updateStatus) {
            "fw_downloading" -> {
                updateDownload = minOf(100, updateDownload + settings.progressStep)
                if (updateDownload == 100) updateStatus = "fw_downloaded"
                ok(JSONObject().put("status", if (updateDownload == 100) "successful" else "running").put("progress", updateDownload))
            }
            "fw_downloaded" -> ok(JSONObject().put("status", "successful").put("progress", 100))
            else -> ok(JSONObject().put("status", "none").put("progress", 0))
        }
        "/api/update/do_upgrade" -> when {
            !updateAvailable -> fail("UpdateNoAvailableVersion")
            updateStatus != "fw_downloaded" -> fail("UpdateImageNotExist")
            else -> {
                firmware = updateVersion
                updateAvailable = false
                updateStatus = "up_to_date"
                lastUpdate = iso(System.currentTimeMillis())
                rebootCount++
                addEvent("FirmwareUpdated", mapOf("version" to firmware))
                ok()
            }
        }
        else -> null
    }

    // ---- helpers of port 80 -------------------------------------------------------------------------

    /** Null when [account] / [password] log in to the cloud (the cloud stand-in decides; without one any e-mail does). */
    private fun cloudLogin(account: String, password: String): String? =
        cloud?.checkLogin(account, password) ?: if (EMAIL.matches(account) && password.isNotEmpty()) null else "CloudUserAccountInvalid"

    private fun nameError(candidate: String): String? = when {
        !cloudBound -> "CloudNoBind"
        !NAME.matches(candidate) -> "CloudNameFormatError"
        candidate.equals(name, ignoreCase = true) -> null
        cloud?.isDeviceNameTaken(candidate) == true -> "CloudNameInUsed"
        else -> null
    }

    private fun generateName(): String {
        while (true) {
            val candidate = "Amber-" + String.format("%06X", ThreadLocalRandom.current().nextInt(0x1000000))
            if (cloud?.isDeviceNameTaken(candidate) != true) return candidate
        }
    }

    private fun createVolume(call: Call): Reply {
        val names = call.str("disk_list").split(' ').filter { it.isNotEmpty() }
        val encrypt = call.body.optBoolean("encrypt")
        return when {
            volume != null -> fail("VolumeExist")
            call.str("volume_name") != "Volume1" -> fail("InvalidArgument")
            names.isEmpty() || !disks.keys.map(::diskName).containsAll(names) -> fail("DiskNotExist")
            disks.any { (bay, state) -> state == "Broken" && diskName(bay) in names } -> fail("DiskBroken")
            call.body.optInt("allow_fail") !in 0 until names.size -> fail("InvalidArgument")
            encrypt && call.str("passphrase").isEmpty() -> fail("InvalidArgument")
            else -> {
                volume = Volume(names, call.body.optInt("allow_fail"), encrypt, call.str("passphrase"), unlocked = true)
                addEvent("VolumeCreated", mapOf("volume" to "Volume1"))
                ok()
            }
        }
    }

    private fun sysInfo(components: List<String>): JSONObject {
        val json = JSONObject()
        for (c in components) when (c) {
            "uptime" -> {
                val s = (System.currentTimeMillis() - startedAt) / 1000
                json.put("uptime", "${s / 86400}d ${s % 86400 / 3600}h ${s % 3600 / 60}m")
            }
            "firmware" -> json.put("firmware", firmware)
            "network" -> json.put("network", JSONArray().put(JSONObject().put("inet", address)))
            "volume" -> json.put("volume", JSONArray().apply {
                volume?.let {
                    val total = (it.disks.size - it.allowFail).coerceAtLeast(1) * 2 * TB
                    val used = it.folders.size * 10_000_000_000L + 5_000_000_000L
                    put(JSONObject().put("totalspace", total).put("freespace", total - used))
                }
            })
        }
        return json
    }

    private fun listInvites(): JSONArray {
        val now = System.currentTimeMillis()
        val list = JSONArray()
        // The administrator's own association with the cloud admin account.
        associatedAccount?.let {
            list.put(JSONObject().put("local_account", settings.adminName)
                .put("info", JSONObject().put("type", "assoc").put("cloud_id", it).put("cloud_account", it)))
        }
        for (invite in invites) {
            val info = JSONObject().put("cloud_account", invite.cloudAccount)
            if (invite.accepted) info.put("type", "assoc").put("cloud_id", invite.cloudAccount)
            else info.put("type", "pre_assoc").put("expired", invite.expires < now).put("expired_date_iso", iso(invite.expires))
            list.put(JSONObject().put("local_account", invite.localAccount).put("info", info))
        }
        // "all" also lists each other local account, without "info" (UserActivity reads such an
        // admin entry as "cloud admin set, not associated").
        val listed = (0 until list.length()).map { list.getJSONObject(it).getString("local_account") }.toSet()
        users.keys.filter { it !in listed }.forEach { list.put(JSONObject().put("local_account", it)) }
        return list
    }

    /**
     * option {offset, limit, filters [{field, values}]}: events newest first, filtered; "total"
     * counts all matches. set_read marks all matching events as read, not only the page returned
     * (after answering their state): the app's notification page sends it with limit 1.
     */
    private fun notifyGet(body: JSONObject): Reply {
        val option = body.optJSONObject("option") ?: JSONObject()
        val filters = option.optJSONArray("filters") ?: JSONArray()
        var matching = events.reversed()
        for (i in 0 until filters.length()) {
            val filter = filters.optJSONObject(i) ?: continue
            val values = filter.optJSONArray("values") ?: JSONArray()
            val wanted = (0 until values.length()).map { values.optString(it) }.toSet()
            matching = when (filter.optString("field")) {
                "evt_id" -> matching.filter { it.evtId in wanted }
                "read" -> matching.filter { (if (it.read) "1" else "0") in wanted }
                else -> matching
            }
        }
        val offset = option.optInt("offset", 0).coerceAtLeast(0)
        val limit = option.optInt("limit", matching.size).coerceAtLeast(0)
        val page = matching.drop(offset).take(limit)
        val list = JSONArray()
        page.forEach {
            val variable = JSONObject().apply { it.variable.forEach { (k, v) -> put(k, v) } }
            list.put(JSONObject().put("evt_id", it.evtId).put("variable", variable)
                .put("time", it.time).put("read", if (it.read) 1 else 0))
        }
        if (body.optBoolean("set_read")) matching.forEach { it.read = true }
        return ok(JSONObject().put("total", matching.size).put("events", list))
    }
}
