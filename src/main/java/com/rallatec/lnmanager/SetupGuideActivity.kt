/*
 * Runs a setup guide with a three-dot page indicator and, after a QR code scan, joins the device
 * to the Wi-Fi network that the code describes. onCreate links a ViewPager to the dots, while
 * onActivityResult and onRequestPermissionsResult drive the connection step by step, keyed by
 * request code and sharing qrCodeRawValue and wifiNetworkSuggestion between calls. On Android 10
 * the result is reported as failed at once. On Android 11 and above the code asks for location and
 * Wi-Fi state permissions, hands a suggestion to the system add-network screen and polls the
 * connected SSID. Below Android 10 a background task adds and enables a WifiConfiguration itself,
 * and every path ends in QRCodeConnectionClass.
 */
package com.rallatec.lnmanager

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSuggestion
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.ActivityCompat
import android.support.v4.app.FragmentActivity
import android.support.v4.view.ViewPager
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.rallatec.lnmanager.installingUtilities.SetupGuideViewPagerAdapter
import com.rallatec.lnmanager.qrCodeUtilities.AmberQRCodeValidationObject
import com.rallatec.lnmanager.qrCodeUtilities.QRCodeScanActivity

import java.lang.ref.WeakReference
import java.util.concurrent.Executors

import org.json.JSONException

class SetupGuideActivity : FragmentActivity() {
	/**
	 * Kept across the permission request and both add-network results, because the "_5G" retry on
	 * Android 11 and above rebuilds its suggestion from this value.
	 */
	var qrCodeRawValue: String? = null
	/**
	 * Set by sendWifiNetworkSuggestion, so the ADD_NETWORK and ADD_NETWORK_5G results know which
	 * SSID to poll for.
	 */
	var wifiNetworkSuggestion: WifiNetworkSuggestion? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.setup_guide_page)

		val viewPager = findViewById<ViewPager>(R.id.workflow_view_pager)
		val adapter = SetupGuideViewPagerAdapter(supportFragmentManager)
		viewPager.adapter = adapter
		viewPager.addOnPageChangeListener(ViewPageChangeListener())

		// The page listener only reacts to page changes, so the dot for the first page is selected
		// here.
		initDot1()
	}

	private fun initDot1() {
		val dotLayout = findViewById<LinearLayout>(R.id.dot_layout)
		val dot1 = dotLayout.findViewById<View>(R.id.dot1)

		dot1.isSelected = true
	}

	/**
	 * Results that are not RESULT_OK are ignored for every request code, and no toast is shown for
	 * them.
	 */
	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		debugMsg(Log.DEBUG, "SetupGuideActivity.onActivityResult ${requestCode} ${resultCode}")

		if ((requestCode == REQUEST_CODE_WIFI_SSID_RECEIVED) && (resultCode == Activity.RESULT_OK)) {
			if (data == null)
				return

			// If the extra is absent, qrCodeRawValue keeps the value from any earlier scan, while
			// the pre-Android-10 task below receives an empty string.
			val rawValue = data.getStringExtra("QRCode Content")
			if (rawValue != null)
				qrCodeRawValue = rawValue

			// Equality test: only API 29 takes this branch.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
				// no proper method to connect wifi in android 10
				debugMsg(Log.DEBUG, "no proper method to connect wifi in android 10")
				QRCodeConnectionClass().onResult(false)
			}
			else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// The raw value is not parsed yet; parsing waits for the grant, which arrives in
				// onRequestPermissionsResult with REQUEST_CODE_WIFI_SETTING_PERMISSION.
				val requestPermissions = arrayOf(
					Manifest.permission.ACCESS_COARSE_LOCATION,
					Manifest.permission.ACCESS_FINE_LOCATION,
					Manifest.permission.ACCESS_WIFI_STATE
				)
				// will call back to onRequestPermissionsResult
				ActivityCompat.requestPermissions(this, requestPermissions,
					REQUEST_CODE_WIFI_SETTING_PERMISSION
				)
			}
			else {
				// A weak reference keeps the task from holding the activity; each task step
				// returns early or false once the referent is gone.
				val weakContext = WeakReference<Context>(this)
				ConnectToWiFiInQRCodeAsyncTask(weakContext, rawValue?: "", QRCodeConnectionClass()).executeOnExecutor(Executors.newCachedThreadPool())
			}
		}
		else if ((requestCode == REQUEST_CODE_ADD_NETWORK) && (resultCode == Activity.RESULT_OK)) {
			// Returns without a toast when no suggestion was sent.
			val suggestion = wifiNetworkSuggestion?: return
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				// The first attempt uses the plain SSID. If polling fails, the callback rebuilds
				// the suggestion with "_5G" appended and opens the settings screen again under
				// REQUEST_CODE_ADD_NETWORK_5G.
				CheckIfConnectToSuggestionNetworkAsyncTask(WeakReference<Context>(this), suggestion, object : QRCodeConnectionInterface {
					override fun onResult(success: Boolean) {
						if (success) {
							QRCodeConnectionClass().onResult(success)
						}
						else {
							// The 5G retry stops without a toast if the raw value is missing or
							// cannot be parsed.
							val rawValue = qrCodeRawValue?: return
							val suggestion5G = getWifiNetworkSuggestionFromQRCodeRawValue(rawValue, true)?: return
							sendWifiNetworkSuggestion(suggestion5G, REQUEST_CODE_ADD_NETWORK_5G)
						}
					}
				}).executeOnExecutor(Executors.newCachedThreadPool())
			}
		}
		else if ((requestCode == REQUEST_CODE_ADD_NETWORK_5G) && (resultCode == Activity.RESULT_OK)) {
			// sendWifiNetworkSuggestion replaced the stored suggestion before launching this
			// request, so this polls for the "_5G" SSID and passes the outcome straight to
			// QRCodeConnectionClass with no further retry.
			val suggestion = wifiNetworkSuggestion?: return
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				CheckIfConnectToSuggestionNetworkAsyncTask(WeakReference<Context>(this), suggestion, QRCodeConnectionClass()).executeOnExecutor(Executors.newCachedThreadPool())
			}
		}
	}

	/**
	 * Returns null below Android 10 or when parsing gives a negative version. For example, ssid
	 * "Home" with connect5G true becomes "Home_5G". Only "WPA" and "WPA2" get a passphrase; any
	 * other method, "OPEN" included, builds an open-network suggestion.
	 */
	private fun getWifiNetworkSuggestionFromQRCodeRawValue(rawValue: String, connect5G: Boolean): WifiNetworkSuggestion? {
		var suggestion: WifiNetworkSuggestion? = null
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			val weakContext = WeakReference<Context>(this)
			val amberQRCodeValidationObject = AmberQRCodeValidationObject(weakContext)
			amberQRCodeValidationObject.analysisQRCode(rawValue)
			if (amberQRCodeValidationObject.version >= 0) {
				val networkSSID = amberQRCodeValidationObject.ssid + (if (connect5G) "_5G" else "")
				val networkPassword = amberQRCodeValidationObject.wifiPassword
				val encryptionType = amberQRCodeValidationObject.encryptionMethod
				val builder = WifiNetworkSuggestion.Builder()
					.setSsid(networkSSID)

				if ((encryptionType == "WPA") || (encryptionType == "WPA2"))
					builder.setWpa2Passphrase(networkPassword)

				debugMsg(Log.DEBUG, "getWifiNetworkSuggestion: ssid=$networkSSID, security=${encryptionType}")
				suggestion = builder.build()
			}
		}
		return suggestion
	}

	/**
	 * The suggestion stored here is the one onActivityResult later checks against the connected
	 * SSID.
	 */
	private fun sendWifiNetworkSuggestion(suggestion: WifiNetworkSuggestion, requestCode: Int) {
		val suggestions = arrayListOf(suggestion)
		val intent = Intent(Settings.ACTION_WIFI_ADD_NETWORKS)
		intent.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, suggestions)

		// see onActivityResult
		startActivityForResult(intent, requestCode)
		wifiNetworkSuggestion = suggestion
	}

	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
		debugMsg(Log.DEBUG, "SetupGuideActivity.onRequestPermissionsResult $requestCode ${permissions.contentToString()} ${grantResults.contentToString()}")

		when (requestCode) {
			REQUEST_CODE_CAMERA_PERMISSION -> {
				// Only the first grant result is read, so an empty array counts as denied.
				if (grantResults.isEmpty() || grantResults[0] == PackageManager.PERMISSION_DENIED) {
					Toast.makeText(this, getString(R.string.ambermanager_scanqrcode_nocamera_permission), Toast.LENGTH_LONG).show()
				}
				else {
					val intent = Intent()
					intent.setClass(this, QRCodeScanActivity::class.java)
					startActivityForResult(intent, REQUEST_CODE_WIFI_SSID_RECEIVED)
				}
			}
			REQUEST_CODE_WIFI_SETTING_PERMISSION -> {
				val rawValue = qrCodeRawValue
				// all() returns true for an empty array, so an empty grant result counts as
				// granted here, unlike in the camera branch.
				val isGranted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
				if (isGranted) {
					// A missing or unparseable raw value ends the flow with no toast.
					if (rawValue != null) {
						val suggestion = getWifiNetworkSuggestionFromQRCodeRawValue(rawValue, false)
						if (suggestion != null)
							sendWifiNetworkSuggestion(suggestion, REQUEST_CODE_ADD_NETWORK)
					}
				} else {
					Toast.makeText(this, getString(R.string.ambermanager_scanqrcode_nolocation_permission), Toast.LENGTH_LONG).show()
				}
			}
		}
	}

	/**
	 * An inner class because it looks up the dot views from the activity when it is built;
	 * onCreate builds it after setContentView, so those lookups can find the dots.
	 */
	private inner class ViewPageChangeListener : ViewPager.OnPageChangeListener {

		private val dotLayout = findViewById<LinearLayout>(R.id.dot_layout)
		private val dot1 = dotLayout.findViewById<View>(R.id.dot1)
		private val dot2 = dotLayout.findViewById<View>(R.id.dot2)
		private val dot3 = dotLayout.findViewById<View>(R.id.dot3)

		/**
		 * Clears all three dots and then selects the one for the new page; any position above 2
		 * leaves none selected.
		 */
		override fun onPageSelected(position: Int) {
			initDotColor()
			when (position) {
				0 -> {
					dot1.isSelected = true
				}
				1 -> {
					dot2.isSelected = true
				}
				2 -> {
					dot3.isSelected = true
				}
			}
		}

		private fun initDotColor() {
			dot1.isSelected = false
			dot2.isSelected = false
			dot3.isSelected = false
		}

		override fun onPageScrollStateChanged(state: Int) {}

		override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
	}

	/**
	 * The request codes tell the results apart in both callbacks. The checking time is the sleep
	 * before each connection poll, so 10 polls take about 10 seconds.
	 */
	companion object RequestCode {
		const val REQUEST_CODE_CAMERA_PERMISSION = 1001
		const val REQUEST_CODE_WIFI_SSID_RECEIVED = 1002
		const val REQUEST_CODE_WIFI_SETTING_PERMISSION = 1003
		const val REQUEST_CODE_ADD_NETWORK = 1004
		const val REQUEST_CODE_ADD_NETWORK_5G = 1005

		const val CONNECT_TO_NEW_WIFI_CHECKING_TIME: Long = 1000	// milliseconds
	}

	/**
	 * Called on the main thread from onPostExecute, with whether the target network was confirmed
	 * as connected.
	 */
	interface QRCodeConnectionInterface {
		fun onResult(success: Boolean)
	}

	/**
	 * Connection path used below Android 10. On a background thread it turns Wi-Fi on, parses the
	 * QR code, then tries "<ssid>_5G" and then "<ssid>". For each SSID it finds or adds a
	 * configured network, enables it and polls up to 10 times, one second apart. Each SSID tried
	 * is published as progress and shown in a loading dialog.
	 */
	@SuppressLint("StaticFieldLeak")
	private class ConnectToWiFiInQRCodeAsyncTask(private val weakContext: WeakReference<Context>, private val rawValue: String, private val qrCodeConnectionCallback: QRCodeConnectionInterface) : AsyncTask<Void, String, Boolean>() {

		/**
		 * Created on the first progress update only, so it stays uninitialized if doInBackground
		 * returns before publishing.
		 */
		private lateinit var dialog: Dialog
		private val amberQRCodeValidationObject = AmberQRCodeValidationObject(weakContext)

		override fun onProgressUpdate(vararg values: String) {
			super.onProgressUpdate(*values)

			val context = weakContext.get() ?: return
			val text = context.getString(R.string.ambermanager_loading_wait_connecting_to_ssid, values[0])
			// The first call creates and shows the dialog; later calls only rewrite its R.id.text
			// view, so the plain SSID replaces the "_5G" one.
			if (!::dialog.isInitialized) {
				dialog = Dialog(context)
				GeneralFunctionsVariables.showLoadingWaitDialog(dialog, text)
			} else
				dialog.findViewById<TextView>(R.id.text).text = text
		}

		override fun doInBackground(vararg params: Void?): Boolean {
			val context = weakContext.get()?: return false

			if (forceTurningOnWiFi()) {
				amberQRCodeValidationObject.analysisQRCode(rawValue)
				// A negative version means the code was not accepted. The task returns before any
				// progress, so onPostExecute finds no dialog.
				if (amberQRCodeValidationObject.version < 0)
					return false

				val defaultNetworkSSID = amberQRCodeValidationObject.ssid
				val networkPassword = amberQRCodeValidationObject.wifiPassword
				val encryptionType = amberQRCodeValidationObject.encryptionMethod

				// See if can connect to 5G network
				val networkSSID = "${defaultNetworkSSID}_5G"
				// For example, ssid "Home" is tried first as "Home_5G", then as "Home".
				publishProgress(networkSSID)

				var networkId = connectToWiFi(networkSSID, networkPassword, encryptionType)
				if (networkId != -1) {
					// At most 10 polls, about one second apart.
					val connected = loopCheckoutConnection(networkId, 10)
					if (connected)
						return true
				}

				// Can't connect to 5G, connect to default
				publishProgress(defaultNetworkSSID)

				networkId = connectToWiFi(defaultNetworkSSID, networkPassword, encryptionType)
				if (networkId != -1) {
					val connected = loopCheckoutConnection(networkId, 10)
					if (connected)
						return true
				}
			}
			return false
		}

		private fun forceTurningOnWiFi(): Boolean {
			val context = weakContext.get()?: return false
			val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
			// Spins without sleeping until the manager reports Wi-Fi enabled; returns false only
			// when the activity reference is gone.
			if (wifiManager.isWifiEnabled == false)
				wifiManager.isWifiEnabled = true
			while (wifiManager.isWifiEnabled == false)
				;	// wait until wifi is turned on
			return true
		}

		/**
		 * Runs on the main thread after doInBackground.
		 */
		override fun onPostExecute(result: Boolean) {
			super.onPostExecute(result)
			// the dialog only exists once progress has been published
			if (::dialog.isInitialized)
				GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
			qrCodeConnectionCallback.onResult(result)
		}

		/**
		 * Returns the id of a matching configured network or of a newly added one. It returns -1
		 * when the context is gone or addNetwork fails, and -1 makes the caller skip polling.
		 */
		private fun connectToWiFi(networkSSID: String, networkPassword: String, encryptionType: String): Int {
			var networkId = -1

			try {
				val context = weakContext.get()?: return networkId

				// see if in the configuredNetworks list
				debugMsg(Log.DEBUG, "Connecting WiFi: ssid=$networkSSID, security=${encryptionType}")
				val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
				val finderConfiguredNetworks = wifiManager.configuredNetworks
				if (finderConfiguredNetworks != null) {
					for (config in finderConfiguredNetworks) {
						// Configured SSIDs are compared in double quotes, the same form
						// getWiFiConfiguration writes at the SSID assignment.
						if (config.SSID == "\"$networkSSID\"") {
							networkId = config.networkId
							break
						}
					}
				}

				if (networkId == -1) {
					// not found necessary to add
					val wifiConfig = getWiFiConfiguration(networkSSID, networkPassword, encryptionType)
					networkId = wifiManager.addNetwork(wifiConfig)
				}
				// Drops any current connection first, then enables the target with disableOthers
				// set to true, then asks the manager to reconnect.
				if (networkId != -1) {
					debugMsg(Log.DEBUG, "Add WiFi config: id=${networkId}")

					// release device from connection to the other wifi if connected
					wifiManager.disconnect()

					// connecting to destination wifi
					wifiManager.enableNetwork(networkId, true)
					wifiManager.reconnect()
				}

			} catch (e: JSONException) {}

			return networkId
		}

		private fun getWiFiConfiguration(networkSSID: String, networkPassword: String, encryptionType: String): WifiConfiguration {
			val wifiConfig = WifiConfiguration()
			val context = weakContext.get()?: return wifiConfig

			wifiConfig.SSID = "\"$networkSSID\""
			// Encryption methods other than these set neither a key nor key management.
			when (encryptionType) {
				"WPA", "WPA2" -> {
					wifiConfig.preSharedKey = "\"$networkPassword\""
				}
				"OPEN" -> {
					wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
				}
			}
			return wifiConfig
		}

		/**
		 * Sleeps before every check and returns true at the first match. With 10 iterations it
		 * gives up after about 10 seconds.
		 */
		private fun loopCheckoutConnection(networkId: Int, numberOfIteration: Int): Boolean {
			var connected = false
			var counter = numberOfIteration
			while (counter > 0) {
				Thread.sleep(CONNECT_TO_NEW_WIFI_CHECKING_TIME)
				if (checkConnectedWiFiResult(networkId)) {
					connected = true
					debugMsg(Log.DEBUG, "WiFi connected:  id=$networkId")
					break
				}
				counter--
			}
			return connected
		}

		/**
		 * True only when the active network is connected and the WifiManager's current network id
		 * equals the target. The SSID lookup is used only for the log line.
		 */
		private fun checkConnectedWiFiResult(networkId: Int): Boolean {
			val context = weakContext.get()?: return false
			val connectivityManager = context.applicationContext.getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
			val netInfo = connectivityManager.activeNetworkInfo
			if ((netInfo != null) && (netInfo.isConnected)) {
				val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
				val confList = wifiManager.configuredNetworks
				val id = wifiManager.connectionInfo.networkId
				var currentSSID = "unknown"
				for (config in confList) {
					if (config.networkId == id) {
						currentSSID = config.SSID
						break
					}
				}
				debugMsg(Log.VERBOSE, "Current WiFi: id=$id, ssid=$currentSSID")
				if (id == networkId)
					return true
			}
			return false
		}
	}

	/**
	 * Confirmation path for Android 11 and above. It shows a loading dialog, then polls the
	 * current SSID up to 10 times, one second apart, until it matches the suggestion's SSID.
	 */
	@SuppressLint("StaticFieldLeak")
	private class CheckIfConnectToSuggestionNetworkAsyncTask(private val weakContext: WeakReference<Context>, private val suggestion: WifiNetworkSuggestion, private val qrCodeConnectionCallback: QRCodeConnectionInterface) : AsyncTask<Void, Void, Boolean>() {
		/**
		 * Created in onPreExecute unless the activity reference is already gone.
		 */
		private lateinit var dialog: Dialog

		override fun onPreExecute() {
			super.onPreExecute()

			val context = weakContext.get() ?: return
			val text = context.getString(R.string.ambermanager_loading_wait_connecting_to_ssid, suggestion.ssid)
			if (!::dialog.isInitialized) {
				dialog = Dialog(context)
				GeneralFunctionsVariables.showLoadingWaitDialog(dialog, text)
			}
		}

		override fun doInBackground(vararg params: Void?): Boolean {
			val context = weakContext.get()?: return false
			// A suggestion without an SSID counts as a failed connection.
			val networkSSID = suggestion.ssid?: return false

			debugMsg(Log.DEBUG, "Connecting WiFi: ssid=$networkSSID")
			if (loopCheckoutConnection(networkSSID, 10))
				return true
			return false
		}

		override fun onPostExecute(result: Boolean) {
			super.onPostExecute(result)
			GeneralFunctionsVariables.dismissDialogIfShowing(dialog)
			qrCodeConnectionCallback.onResult(result)
		}

		private fun loopCheckoutConnection(networkSSID: String, numberOfIteration: Int): Boolean {
			var connected = false
			var counter = numberOfIteration
			while (counter > 0) {
				Thread.sleep(CONNECT_TO_NEW_WIFI_CHECKING_TIME)
				if (checkConnectedWiFiResult(networkSSID)) {
					connected = true
					debugMsg(Log.DEBUG, "WiFi connected:  ssid=$networkSSID")
					break
				}
				counter--
			}
			return connected
		}

		private fun checkConnectedWiFiResult(networkSSID: String): Boolean {
			val context = weakContext.get()?: return false
			val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
			val currentSSID: String = wifiManager.connectionInfo.ssid
			debugMsg(Log.VERBOSE, "Current WiFi: ssid=$currentSSID")
			// The reported SSID may be wrapped in double quotes. removeSurrounding strips one pair
			// only when both ends have one, so "\"Home\"" compares as Home.
			if (currentSSID.removeSurrounding("\"") == networkSSID)
				return true

			return false
		}
	}
	/**
	 * Final step of every connection path. It shows a success or failure toast, and on success
	 * opens AmberListActivity and finishes, which removes this guide from the back stack.
	 */
	private inner class QRCodeConnectionClass : QRCodeConnectionInterface {
		override fun onResult(success: Boolean) {
			Toast.makeText(this@SetupGuideActivity, if(success) getString(R.string.ambermanager_scan_qrcode_connect_success) else getString(R.string.ambermanager_scan_qrcode_connect_fail), Toast.LENGTH_LONG).show()
			if (success) {
				val intent = Intent()
				intent.setClass(this@SetupGuideActivity, AmberListActivity::class.java)
				startActivity(intent)
				finish()
			}
		}
	}
}
