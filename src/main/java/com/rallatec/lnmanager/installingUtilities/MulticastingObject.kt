/*
 * Finds devices advertising the _lwfinder._tcp service over multicast DNS. It collects the ones
 * that pass a model check into one list that all instances share through the companion object.
 * Building an instance runs the whole search at once and blocks the calling thread with
 * Thread.sleep until the search ends. From Android S onward an NsdHelper does the discovery; on
 * older versions an Rx2Dnssd browse, resolve and record-query chain does it. Both paths feed TXT
 * records into addAmber and hold a Wi-Fi multicast lock from initNSD until the matching
 * destroyNSD.
 */
package com.rallatec.lnmanager.installingUtilities

import android.content.Context
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import com.github.druk.rx2dnssd.Rx2Dnssd
import com.github.druk.rx2dnssd.Rx2DnssdBindable
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingPages.NsdHelper
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * numberOfFind counts one-second rounds before S and seconds of a single search from S on. If the
 * weak context is gone, initNSD does nothing and addAmber ignores records.
 */
class MulticastingObject(private var weakContext: WeakReference<Context>, numberOfFind: Int){
    private lateinit var rxDnssd: Rx2Dnssd
    private var browseDisposable: Disposable? = null
    private var multicastLock: WifiManager.MulticastLock? = null
    lateinit var nsdHelper: NsdHelper
    init {
        loopFind(numberOfFind)
    }

    /**
     * Every field but routerIP comes from a TXT value, or an empty string when the key is missing;
     * addAmber always leaves routerIP empty.
     */
    data class AmberData(val amberName: String, val model: String, val serialNumber: String, val version: String, val ipAddress: String, val macaddr: String, var routerIP: String)

    /**
     * Before S, each round browses for one second and the loop stops after the first round that
     * leaves the list non-empty; with finderNumber 3 and no device, that is three rounds. From S
     * on, one discovery runs for finderNumber × 1000 ms, e.g. 3000 ms.
     */
    private fun loopFind(finderNumber: Int){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            for (i in 0 until finderNumber) {
                initNSD()
                Thread.sleep(1000)
                destroyNSD()
                if (AmberList.isNotEmpty()) {
                    break
                }
            }
        }
        else{
            initNSD()
            Thread.sleep(finderNumber * 1000L)
            destroyNSD()
        }
    }
    private fun initNSD() {
        // Each round starts from an empty list, so only what the last round found is kept.
        AmberList.clear()
        val context = weakContext.get()
        if(context != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                acquireMulticastLock(context)
                // The callback reads nsdHelper, so the field is assigned before startDiscovery is
                // called.
                nsdHelper = object : NsdHelper(context) {
                    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
                        addAmber(nsdHelper.mapOfTxtRecords(serviceInfo))
                    }
                }
                nsdHelper.startDiscovery(
                    "_lwfinder._tcp")
            }else{
                rxDnssd = Rx2DnssdBindable(context)
                acquireMulticastLock(context)
                debugMsg("--RxDNSSD zeroconf-- start browse")
                browseDisposable = rxDnssd.browse(
                    "_lwfinder._tcp",
                    "local."
                )
                    .compose(rxDnssd.resolve())
                    .compose(rxDnssd.queryRecords())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        {
                            debugMsg(Log.DEBUG,"--RxDNSSD zeroconf-- onNext")
                            // Lost services are only logged; entries already added stay in the
                            // list.
                            if (it.isLost) {
                                debugMsg(
                                    "--RxDNSSD zeroconf-- service remove $it"
                                )
                            } else {
                                addAmber(it.txtRecords!!)
                                debugMsg(
                                    "--RxDNSSD zeroconf-- service add $it"
                                )
                            }
                        },
                        { error: Throwable ->
                            debugMsg(Log.ERROR,
                                "--RxDNSSD zeroconf-- onError",
                                error
                            )
                            // destroyNSD later releases again, which is a no-op because the field
                            // is nulled here.
                            releaseMulticastLock()
                        }
                    )
            }
        }
    }
    /**
     * Keeps a record only if it has a macaddr and its model matches the pattern. For example,
     * "AM12ab-c" passes, while "AM1234-XY" fails because only one character may follow the dash.
     * The serial number falls back from "serial_number" to "serial number". A MAC already in the
     * list is skipped, so the first record for a device wins.
     */
    internal fun addAmber(txtRecords: Map<String, String>){
        if (weakContext.get() != null){
            if(getFinderData(txtRecords,"macaddr").isEmpty()) return
            val serialNumber: String = getFinderData(txtRecords,"serial_number")
                .ifEmpty { getFinderData(txtRecords,"serial number") }
            if(!"^(AM12[0-9a-zA-Z]{2}-[0-9a-zA-Z])$".toRegex().containsMatchIn(getFinderData(txtRecords,"model"))) return
            val amberData = AmberData(
                getFinderData(txtRecords,"hostname"),
                getFinderData(txtRecords,"model"),
                serialNumber,
                getFinderData(txtRecords,"version"),
                getFinderData(txtRecords,"ip"),
                getFinderData(txtRecords,"macaddr"),
                ""
            )
            if(!isAmberInList(amberData.macaddr)) AmberList.add(amberData)
        }
    }
    private fun destroyNSD() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // No helper was made when the context was already gone at the start.
            if (::nsdHelper.isInitialized) nsdHelper.stopDiscovery()
            releaseMulticastLock()
        }
        else{
            debugMsg("--RxDNSSD zeroconf-- Stop browsing")
            // Ends the subscription so no later onNext reaches addAmber after the round.
            browseDisposable?.dispose()
            browseDisposable = null
            releaseMulticastLock()
        }
    }

    private fun getFinderData(dataMap: Map<String, String>, key: String): String{
        if(dataMap[key]!= null){
            return dataMap[key]!!
        }
        return ""
    }

    private fun isAmberInList(macAddress: String): Boolean{
        for(i in AmberList.indices){
            if(AmberList[i].macaddr == macAddress) return true
        }
        return false
    }

    companion object{
        /**
         * One list for the whole process; amberList returns this same mutable object, which any
         * instance may clear or fill.
         */
        private val AmberList = ArrayList<AmberData>()
        val amberList: ArrayList<AmberData>
            get() = AmberList
    }
    @Synchronized
    private fun acquireMulticastLock(context: Context) {
        val wifi = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // Each call makes a new lock and overwrites the field, so destroyNSD must release it
        // before the next initNSD acquires another.
        val lock = wifi.createMulticastLock("AmberManager")
        lock.acquire()
        multicastLock = lock
    }
    @Synchronized
    private fun releaseMulticastLock() {
        try{
            val localMulticastLock = multicastLock
            if(localMulticastLock != null && localMulticastLock.isHeld){
                localMulticastLock.release()
            }
            multicastLock = null
        }
        catch(e: RuntimeException){
            // Non-fatal. Sometimes there are over-released multicast lock
            // whose "release" throws RuntimeException.
            if(e.message?.startsWith("MulticastLock under-locked") == true){
                debugMsg(Log.ERROR,"--RxDNSSD zeroconf--", e)
            } else {
                throw e
            }
        }
    }
}
