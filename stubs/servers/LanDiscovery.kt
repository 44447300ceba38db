// Plays the phone's LAN for the app's discovery under Robolectric (its host): the phone's mDNS is
// Robolectric's ShadowNsdManager, and this harness answers the app's discovery and resolve listeners
// with the services "announced" on it, as the network would. Not a stand-in of a server.
package stubs

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress

/**
 * The phone's NsdManager as Robolectric plays it, except that a stopped discovery is reported from
 * the system's own thread, as on a phone (Robolectric reports it inside the caller's
 * stopServiceDiscovery call), and that a resolve listener can be released once it is answered, as
 * a phone releases it before it reports the result. Registered for every test in robolectric.properties.
 */
@Implements(NsdManager::class)
class LanNsdManager : ShadowNsdManager() {
    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) {
        Thread { super.stopServiceDiscovery(listener) }.start()
    }

    fun release(listener: NsdManager.ResolveListener) = removeResolveListener(listener)
}

class LanDiscovery(private val serviceType: String = "_lwfinder._tcp.") {
    private val services = ArrayList<NsdServiceInfo>()
    private val served = HashSet<NsdManager.DiscoveryListener>()
    @Volatile private var running = true
    private val thread = Thread({ loop() }, "lan-discovery").apply { isDaemon = true }

    /** Announces a service at [address] with the given TXT records (null: a key without a value), to discoveries started from now on. */
    fun announce(name: String, address: String, txt: Map<String, String?>): LanDiscovery {
        val info = NsdServiceInfo().apply {
            serviceName = name
            serviceType = this@LanDiscovery.serviceType
            host = InetAddress.getByName(address)
            port = 80
            txt.forEach { (key, value) -> setAttribute(key, value) }
        }
        synchronized(services) { services.add(info) }
        return this
    }

    fun start(): LanDiscovery { thread.start(); return this }

    fun stop() { running = false; thread.join(1000) }

    private fun loop() {
        val nsd = RuntimeEnvironment.getApplication().getSystemService(Context.NSD_SERVICE) as NsdManager
        val shadow = Shadow.extract<LanNsdManager>(nsd)
        while (running) {
            for (listener in shadow.getDiscoveryListeners(serviceType).orEmpty()) {
                if (!served.add(listener)) continue
                listener.onDiscoveryStarted(serviceType)
                for (service in synchronized(services) { services.toList() }) {
                    val found = NsdServiceInfo().apply { serviceName = service.serviceName; serviceType = this@LanDiscovery.serviceType }
                    listener.onServiceFound(found)
                    // The app resolves one service at a time, reusing its listener: answer each resolve
                    // as it is asked, releasing the listener first, as a phone does.
                    val deadline = System.currentTimeMillis() + 2000
                    while (running && System.currentTimeMillis() < deadline) {
                        val resolver = shadow.getResolveListeners(found).orEmpty().lastOrNull()
                        if (resolver != null) { shadow.release(resolver); resolver.onServiceResolved(service); break }
                        Thread.sleep(20)
                    }
                }
            }
            Thread.sleep(50)
        }
    }
}
