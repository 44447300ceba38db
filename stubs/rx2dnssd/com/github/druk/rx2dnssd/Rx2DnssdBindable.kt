// Stand-in for the com.github.druk:rx2dnssd library: browses, resolves and reads TXT records with org.jmdns:jmdns.
package com.github.druk.rx2dnssd

import android.content.Context
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableTransformer
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener

class Rx2DnssdBindable(@Suppress("UNUSED_PARAMETER") context: Context) : Rx2Dnssd {
    private var jmdns: JmDNS? = null

    override fun browse(regType: String, domain: String): Flowable<BonjourService> = Flowable.create({ emitter ->
        val dns = JmDNS.create()
        jmdns = dns
        val listener = object : ServiceListener {
            override fun serviceAdded(event: ServiceEvent) =
                emitter.onNext(BonjourService(event.name, regType, domain, false))
            override fun serviceRemoved(event: ServiceEvent) =
                emitter.onNext(BonjourService(event.name, regType, domain, true))
            override fun serviceResolved(event: ServiceEvent) {}
        }
        val type = "$regType.$domain"
        dns.addServiceListener(type, listener)
        emitter.setCancellable {
            dns.removeServiceListener(type, listener)
            dns.close()
            jmdns = null
        }
    }, BackpressureStrategy.BUFFER)

    /** Looks up the address and port of each found service; lost ones pass as they are. */
    override fun resolve() = FlowableTransformer<BonjourService, BonjourService> { upstream ->
        upstream.flatMap { service ->
            if (service.isLost) return@flatMap Flowable.just(service)
            val info = info(service) ?: return@flatMap Flowable.empty<BonjourService>()
            Flowable.just(service.copy(inet4Address = info.inet4Addresses.firstOrNull()?.hostAddress, port = info.port))
        }
    }

    /** Reads the TXT records of each resolved service. */
    override fun queryRecords() = FlowableTransformer<BonjourService, BonjourService> { upstream ->
        upstream.flatMap { service ->
            if (service.isLost) return@flatMap Flowable.just(service)
            val info = info(service) ?: return@flatMap Flowable.empty<BonjourService>()
            val records = HashMap<String, String>()
            for (key in info.propertyNames) records[key] = info.getPropertyString(key) ?: ""
            Flowable.just(service.copy(txtRecords = records))
        }
    }

    /**
     * In this stub, resolve and queryRecords can only look a service up while a browse holds the
     * JmDNS instance open; otherwise they emit nothing for that service. The library's resolve and
     * queryRecords ask the DNS-SD daemon directly and do not need a browse.
     */
    private fun info(service: BonjourService): ServiceInfo? =
        jmdns?.getServiceInfo("${service.regType}.${service.domain}", service.serviceName)
}
