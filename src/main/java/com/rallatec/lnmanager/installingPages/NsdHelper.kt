/*
 * Wraps Android's NsdManager to discover DNS-SD services of one type and resolve them one at a
 * time, handing each result to overridable hooks. startDiscovery stops any earlier discovery,
 * builds fresh listeners and starts a new one. Each matching found service is resolved at once if
 * the single resolve listener is idle, or queued otherwise, and every resolve callback then starts
 * the next queued one. A coroutine Mutex, entered through runBlocking, keeps the discovering flag
 * and listener swaps in order between stop requests and the discovery and resolve callbacks.
 */
package com.rallatec.lnmanager.installingPages

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Looper
import android.util.Log
import com.rallatec.lnmanager.debugMsg
import kotlin.text.Charsets
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * An easy-to-use helper for NsdManager (DNS-SD utility)
 */
open class NsdHelper(val context: Context) {

    companion object {
        /**
         * Compile-time false, so log adds thread details only when this is set to true.
         */
        private const val LOG_DETAILS = false
    }

    /**
     * Every use goes through a safe call, so if no manager is returned the helper silently does
     * nothing.
     */
    private val nsdManager: NsdManager? = context.getSystemService(Context.NSD_SERVICE) as NsdManager?
    private val discoverResolveMutex = Mutex()
    /**
     * Holds found services waiting for the resolve listener; concurrent because onServiceFound and
     * onServiceLost change it without taking the mutex.
     */
    private val pendingServices = ConcurrentLinkedQueue<NsdServiceInfo>()
    /**
     * Set while a resolve is in flight. It is cleared when the queue turns up empty, or when a
     * resolve ends after discovery stopped, so a non-empty queue keeps the chain going through the
     * callbacks.
     */
    private val resolveListenerBusy = AtomicBoolean(false)
    private var resolveListener: NsdManager.ResolveListener? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var serviceType = ""
    /**
     * Set true only in onDiscoveryStarted and false only when the current listener stops; resolve
     * callbacks read it to decide whether to continue the queue or drop it.
     */
    private var isDiscovering = false

    fun startDiscovery(serviceType: String) {
        // This only requests a stop; onDiscoveryStopped for the old listener may arrive after the
        // new listener is installed.
        stopDiscovery()

        // For example "_http._tcp" becomes "_http._tcp.", the form compared against found
        // services' types.
        this.serviceType = validateServiceType(serviceType)

        log("nsd start discovery: ${this.serviceType}")
        // The resolve listener must exist first, because onServiceFound passes it straight to
        // resolveService.
        initializeResolveListener()
        initializeDiscoveryListener()
        nsdManager?.discoverServices(this.serviceType, NsdManager.PROTOCOL_DNS_SD, discoveryListener)
    }

    /**
     * Blocks the calling thread until the mutex is free. The listener field is cleared later, in
     * onDiscoveryStopped, not here.
     */
    fun stopDiscovery(): Unit = runBlocking {
        discoverResolveMutex.withLock {
            log("nsd stop discovery: $serviceType")
            discoveryListener?.let {
                try {
                    // Any exception, for example for a listener that is not registered, is logged
                    // and otherwise ignored.
                    nsdManager?.stopServiceDiscovery(discoveryListener)
                }
                catch (e: Exception) {
                    logError(e)
                }
            }
        }
    }

    open fun onServiceResolved(serviceInfo: NsdServiceInfo) { }

    open fun onServiceLost(serviceInfo: NsdServiceInfo) { }

    fun mapOfTxtRecords(serviceInfo: NsdServiceInfo) : Map<String, String> {
        // Values are decoded as UTF-8 and a null value becomes an empty string, so a key with no
        // value maps to "".
        return serviceInfo.attributes.mapValues { String(it.value ?: ByteArray(0), Charsets.UTF_8) }
    }

    private fun validateServiceType(serviceType: String): String {
        return if (!serviceType.endsWith('.')) {
            serviceType + '.'
        } else {
            serviceType
        }
    }

    private fun initializeDiscoveryListener() {
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onDiscoveryStarted(serviceType: String) = runBlocking {
                discoverResolveMutex.withLock {
                    isDiscovering = true
                    log("nsd discovery started: $serviceType")
                }
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                log("nsd service found: \"${serviceInfo.serviceName}\"")
                if (serviceInfo.serviceType == serviceType) {
                    // Only the caller that flips the flag from false to true starts a resolve; any
                    // others queue, since one shared listener serves all resolves.
                    if (resolveListenerBusy.compareAndSet(false, true)) {
                        nsdManager?.resolveService(serviceInfo, resolveListener)
                    } else {
                        pendingServices.add(serviceInfo)
                    }
                } else {
                    log("not our nsd service, ignored! ("+serviceInfo.serviceType+")")
                }
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                log("nsd service lost: \"${serviceInfo.serviceName}\"")
                // Only queued entries with the same name are dropped; a resolve already in flight
                // still completes.
                pendingServices.removeAll { it.serviceName == serviceInfo.serviceName }
                this@NsdHelper.onServiceLost(serviceInfo)
            }

            override fun onDiscoveryStopped(serviceType: String) {
                // Captured because inside runBlocking, this refers to the coroutine scope, not the
                // listener.
                val stoppedListener = this
                runBlocking {
                    discoverResolveMutex.withLock {
                        // A listener stopped by a restart leaves the discovery started after it alone.
                        if (discoveryListener === stoppedListener) {
                            isDiscovering = false
                            discoveryListener = null
                        }
                        log("nsd discovery stopped: $serviceType")
                    }
                }
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                log("nsd discovery starting failed, error=$errorCode")
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                log("nsd discovery stopping failed, error=$errorCode")
                // Blocks the callback thread for five seconds and retries, repeating for as long
                // as stopping keeps failing.
                Thread.sleep(5000)
                stopDiscovery()
            }
        }
    }

    private fun initializeResolveListener() {
        resolveListener = object : NsdManager.ResolveListener {
            // The hook runs while the mutex is held, and the Mutex is not reentrant, so an
            // override must not call stopDiscovery from this thread.
            override fun onServiceResolved(serviceInfo: NsdServiceInfo) = runBlocking {
                discoverResolveMutex.withLock {
                    log("nsd service resolved: ${dumpServiceInfo(serviceInfo)}")
                    // After discovery stops, the remaining queue is dropped unresolved and no
                    // callback is made, so a later discovery starts with a free listener.
                    if (isDiscovering) {
                        this@NsdHelper.onServiceResolved(serviceInfo)
                        resolveNextInQueue()
                    } else {
                        log("abort remaining jobs because nsd discovery stopped!")
                        pendingServices.clear()
                        resolveListenerBusy.set(false)
                    }
                }
            }

            // A failed resolve advances the queue like a success but skips the hook.
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) = runBlocking {
                discoverResolveMutex.withLock {
                    log("nsd service resolve failed: ${dumpServiceInfo(serviceInfo)}, error=$errorCode")
                    if (isDiscovering) {
                        resolveNextInQueue()
                    } else {
                        log("abort remaining jobs because nsd discovery stopped!")
                        pendingServices.clear()
                        resolveListenerBusy.set(false)
                    }
                }
            }
        }
    }

    private fun resolveNextInQueue() {
        // Takes the next queued service; when the queue is empty the flag is cleared, so the next
        // found service is resolved directly.
        pendingServices.poll()?.also {
            nsdManager?.resolveService(it, resolveListener)
        } ?: resolveListenerBusy.set(false)
    }

    /**
     * Builds a JSON-like string for log messages only, with TXT values decoded the same way as in
     * mapOfTxtRecords.
     */
    private fun dumpServiceInfo(serviceInfo: NsdServiceInfo): String {
        return StringBuilder().apply {
            append("{")
            append("\"host\":\"").append(serviceInfo.host).append("\", ")
            append("\"port\":").append(serviceInfo.port).append(", ")
            append("\"serviceName\":\"").append(serviceInfo.serviceName).append("\", ")
            append("\"serviceType\":\"").append(serviceInfo.serviceType).append("\", ")
            append("\"txtRecords\":").append("{")
                .append(serviceInfo.attributes.map { """"${it.key}": "${String(it.value ?: ByteArray(0), Charsets.UTF_8)}"""" }
                    .joinToString(", "))
                .append("}")
            append("}")
        }.toString()
    }

    private fun log(message: String) {
        debugMsg(message)

        if (LOG_DETAILS) {
            debugMsg(Log.INFO, "tid=${threadId}, uiThread=${isUiThread}")
        }
    }

    private fun logError(tr: Throwable) {
        debugMsg(Log.ERROR, tr.stackTraceToString())
    }

    private val threadId get() = Thread.currentThread().id

    /**
     * True when the calling thread's looper is the main looper; a thread without a looper gives
     * null and so false.
     */
    private val isUiThread get() = Looper.myLooper() == Looper.getMainLooper()

}
