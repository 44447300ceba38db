// Starts and stops all the stand-ins for the outside world (device, router, cloud service,
// firmware catalogue) on fixed loopback addresses, and installs the phone's trust in their
// certificate. Not a stand-in itself.
package stubs

import java.io.File
import java.net.InetAddress

/** The starting state of each stand-in; the device's is the one that picks the app's flow. */
data class StandInSettings(
    val device: DeviceSettings = DeviceSettings(),
    val router: RouterSettings = RouterSettings(),
    val cloud: CloudSettings = CloudSettings(),
    val catalogue: CatalogueSettings = CatalogueSettings(),
    /** Without a router the device answers "null" to /api/pairdevice/get_ip and its internet is its own. */
    val withRouter: Boolean = true,
)

object StandIns {
    const val DEVICE = "127.0.0.2"
    const val ROUTER = "127.0.0.3"
    const val CLOUD = "127.0.0.4"
    const val FIRMWARE = "127.0.0.5"
    const val FIRMWARE_HOST = "firmware.example"

    /**
     * The hosts file the run gives the JVM (-Djdk.net.hosts.file=<file>, read once at JVM start):
     * it points the app's fixed catalogue host at the catalogue stand-in. Every other name then
     * fails to resolve, as names of the outside world should. stubs/servers/hosts holds this text.
     */
    const val HOSTS_FILE_CONTENT = "127.0.0.1 localhost\n$FIRMWARE $FIRMWARE_HOST\n"

    /** Print every request and reply (also -Dstubs.verbose=true). */
    @JvmStatic var verbose: Boolean = System.getProperty("stubs.verbose") == "true"

    var device: AmberDevice? = null; private set
    var router: AmberRouterStandIn? = null; private set
    var cloud: CloudService? = null; private set
    var catalogue: FirmwareCatalogue? = null; private set

    /** Starts all four (stopping any still running) and makes the app's HTTPS trust them. */
    @JvmStatic @JvmOverloads
    @Synchronized
    fun start(settings: StandInSettings = StandInSettings()): AmberDevice {
        stop()
        Tls.installTrust()
        val catalogue = FirmwareCatalogue(FIRMWARE, settings.catalogue).also { it.start(); this.catalogue = it }
        val cloud = CloudService(CLOUD, settings.cloud).also { it.start(); this.cloud = it }
        val router = if (settings.withRouter) AmberRouterStandIn(ROUTER, settings.router, catalogue).also { it.start(); this.router = it } else null
        val device = AmberDevice(DEVICE, settings.device, router, cloud).also { it.start(); this.device = it }
        checkFirmwareHost()
        return device
    }

    /** Shorthand: everything default except the device's starting state. */
    @JvmStatic
    fun start(device: DeviceSettings): AmberDevice = start(StandInSettings(device = device))

    @JvmStatic
    @Synchronized
    fun stop() {
        device?.stop(); device = null
        router?.stop(); router = null
        cloud?.stop(); cloud = null
        catalogue?.stop(); catalogue = null
    }

    /** Writes [HOSTS_FILE_CONTENT] to [file] (for a run that makes its hosts file itself). */
    @JvmStatic
    fun writeHostsFile(file: File) = file.writeText(HOSTS_FILE_CONTENT)

    /** Warns when firmware.example does not reach the catalogue (the run lacks the hosts file). */
    private fun checkFirmwareHost() {
        val resolved = try { InetAddress.getByName(FIRMWARE_HOST).hostAddress } catch (e: Exception) { null }
        if (resolved != FIRMWARE) {
            System.err.println("[stand-ins] $FIRMWARE_HOST resolves to $resolved, not $FIRMWARE: " +
                "run the JVM with -Djdk.net.hosts.file=<file holding \"$FIRMWARE $FIRMWARE_HOST\">")
        }
    }
}
