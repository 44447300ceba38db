// Stand-in for the com.github.druk:rx2dnssd library (not served by any registry here): only the members that
// MulticastingObject calls, handing the DNS-SD work on to org.jmdns:jmdns.
package com.github.druk.rx2dnssd

import io.reactivex.Flowable
import io.reactivex.FlowableTransformer

/** A DNS-SD service as browsed (name, type, domain), then resolved (host, port) and queried (TXT records). */
data class BonjourService(
    val serviceName: String,
    val regType: String,
    val domain: String,
    val isLost: Boolean,
    val inet4Address: String? = null,
    val port: Int = 0,
    val txtRecords: MutableMap<String, String>? = null
)

interface Rx2Dnssd {
    fun browse(regType: String, domain: String): Flowable<BonjourService>
    fun resolve(): FlowableTransformer<BonjourService, BonjourService>
    fun queryRecords(): FlowableTransformer<BonjourService, BonjourService>
}
