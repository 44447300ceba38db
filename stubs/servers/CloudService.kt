// Stands in for the cloud account service the app calls over HTTPS at the host the device reports
// in /api/cloud/get_info (cloud_serv.host): account status, registration, activation e-mail and
// activation (initialUtilities/CloudRelateFunctionsAndVariables.kt,
// initialPages/EmailVerificationFragment.kt). Accounts, passwords and activation codes live in
// memory; activationCode() is what the user would read in the e-mail. The device stand-in also
// asks it about accounts and device names, as the real device asks its cloud.
package stubs

import java.util.concurrent.ThreadLocalRandom
import org.json.JSONObject

/** Starting accounts (active, e-mail to password) and device names already taken by other devices. */
data class CloudSettings(
    val accounts: Map<String, String> = mapOf("owner@example.com" to "Cloudpass1"),
    val takenDeviceNames: Set<String> = setOf("TakenName01"),
)

class CloudService(val address: String, settings: CloudSettings = CloudSettings()) {
    /**
     * The status values get_status answers; the app compares them with its strings
     * const_active_cloud_account_status, const_not_active_cloud_account_status and
     * const_no_exist_cloud_account_status (and the literal "ACTIVE").
     */
    companion object {
        const val ACTIVE = "ACTIVE"
        const val NOT_ACTIVE = "NOT_ACTIVE"
        const val NOT_EXIST = "NOT_EXIST"
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val PASSWORD = Regex("^(?=.*\\d)(?=.*[A-Z])(?=.*[a-z])[a-zA-Z0-9!@#\$%^&*()_+\\-=/\\\\.]{8,32}$")
    }

    private class Account(var password: String, var active: Boolean, var code: String?)

    private val accounts = settings.accounts.mapValuesTo(LinkedHashMap()) { (_, pw) -> Account(pw, true, null) }
    private val deviceNames = settings.takenDeviceNames.toMutableSet()
    /** How many activation e-mails each account was sent. */
    private val mailsSent = HashMap<String, Int>()

    private val server = StandInServer("cloud", address, 443, Tls.serverContext()) { call -> synchronized(this) { route(call) } }

    fun start() = server.start()
    fun stop() = server.stop()

    // ---- what a test reads, as a user reads the e-mail -----------------------------------------

    /** The activation code last e-mailed to [email], or null if none is pending. */
    @Synchronized fun activationCode(email: String): String? = accounts[email]?.code

    @Synchronized fun activationMailsSent(email: String): Int = mailsSent[email] ?: 0

    @Synchronized fun status(email: String): String = accounts[email]?.let { if (it.active) ACTIVE else NOT_ACTIVE } ?: NOT_EXIST

    // ---- what the device stand-in asks ---------------------------------------------------------

    /** Null when [email] is an active account with [password], else the device's error id. */
    @Synchronized fun checkLogin(email: String, password: String): String? {
        val account = accounts[email]
        return when {
            account == null || !account.active -> "CloudUserAccountInvalid"
            account.password != password -> "CloudUserPasswordInvalid"
            else -> null
        }
    }

    @Synchronized fun isDeviceNameTaken(name: String): Boolean = deviceNames.any { it.equals(name, ignoreCase = true) }

    @Synchronized fun claimDeviceName(name: String, previous: String?) {
        previous?.let { deviceNames.remove(it) }
        deviceNames.add(name)
    }

    // ---- HTTP ------------------------------------------------------------------------------------

    private fun ok(data: Any = JSONObject.NULL) = Reply.json(JSONObject().put("result", true).put("data", data))

    /** register's failures: "err":{"id":...} (CloudErrorHandler.handleRegister). */
    private fun fail(id: String) = Reply.json(JSONObject().put("result", false).put("err", JSONObject().put("id", id)))

    /** activation's failures: "error":"[Id]: text", the app maps the part before ':' (handleActive). */
    private fun failActive(id: String, text: String) = Reply.json(JSONObject().put("result", false).put("error", "[$id]: $text"))

    private fun newCode(email: String): String {
        val code = String.format("%06d", ThreadLocalRandom.current().nextInt(1_000_000))
        accounts[email]?.code = code
        mailsSent[email] = (mailsSent[email] ?: 0) + 1
        return code
    }

    private fun route(call: Call): Reply? {
        if (call.method != "POST") return null
        return when (call.path) {
            "/life/v1/account/get_status" -> ok(JSONObject().put("status", status(call.str("user_account"))))

            "/life/v1/account/register" -> {
                val email = call.str("user_account")
                val password = call.str("password")
                val existing = accounts[email]
                when {
                    !EMAIL.matches(email) -> fail("CloudAccountFormatError")
                    !PASSWORD.matches(password) -> fail("PasswordFormatError")
                    call.str("reg_key").isEmpty() -> fail("CloudUnrecognizedDevice")
                    existing != null && existing.active -> fail("CloudAccountSimilarExist")
                    else -> {
                        // A new account, or a not yet activated one registered again: new password, new code.
                        if (existing == null) accounts[email] = Account(password, false, null) else existing.password = password
                        newCode(email)
                        ok()
                    }
                }
            }

            "/life/v1/account/resend_activation" -> {
                val account = accounts[call.str("user_account")]
                if (account == null || account.active) fail("CloudUserAccountInvalid")
                else { newCode(call.str("user_account")); ok() }
            }

            "/life/v1/cloud/account/active" -> {
                val email = call.str("account")
                val account = accounts[email]
                when {
                    account == null -> failActive("CloudUserAccountInvalid", "no such account")
                    account.active -> failActive("CloudAccountActivated", "account already active")
                    account.password != call.str("password") -> failActive("CloudUserAccountInvalid", "wrong password")
                    account.code == null || account.code != call.str("token") -> failActive("ActivationTokenInvalid", "wrong code")
                    else -> {
                        account.active = true
                        account.code = null
                        ok()
                    }
                }
            }

            else -> null
        }
    }
}
