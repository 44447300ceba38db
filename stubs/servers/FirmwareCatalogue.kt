// Stands in for the router firmware catalogue the app fetches from
// https://firmware.example/release_router_current.json (AmberRouter.getNewFirmwareStatus): one
// JSON file over HTTPS on a loopback address; the run maps the host name firmware.example to that
// address (-Djdk.net.hosts.file, see StandIns.HOSTS_FILE_CONTENT).
package stubs

import org.json.JSONObject

/**
 * What the catalogue offers for the router model "AC2600": the Default release for every router,
 * and a Trial release for the serial numbers ("LW" + sn) listed as candidates.
 */
data class CatalogueSettings(
    val defaultVersion: String = "1.2.5",
    val trialVersion: String = "1.2.7",
    val trialCandidates: List<String> = emptyList(),
    val supportedMin: String = "1.0.0",
    val supportedMax: String = "9.9.9",
)

class FirmwareCatalogue(val address: String, val settings: CatalogueSettings = CatalogueSettings()) {
    private val server = StandInServer("firmware", address, 443, Tls.serverContext()) { call ->
        if (call.method == "GET" && call.path == "/release_router_current.json") Reply.json(catalogue()) else null
    }

    /** The version a router with serial number [routerSn] ("LW" + sn) would be upgraded to. */
    fun versionFor(routerSn: String): String =
        if (settings.trialCandidates.any { it == routerSn }) settings.trialVersion else settings.defaultVersion

    private fun release(version: String) = JSONObject()
        .put("version", version)
        .put("supported_min", settings.supportedMin)
        .put("supported_max", settings.supportedMax)

    private fun catalogue() = JSONObject().put(
        "models", JSONObject().put(
            "AC2600", JSONObject()
                .put("Default", release(settings.defaultVersion))
                .put("Trial", release(settings.trialVersion)
                    .put("candidate", settings.trialCandidates.joinToString(",")))
        )
    )

    fun start() = server.start()
    fun stop() = server.stop()
}
