/*
 * Decides whether to offer a downloadable OS image newer than the preloaded one. It sends three
 * POSTs to the device on port 8080, one after another: the release note, a preload validation
 * whose reply is ignored, and the preload availability. The parse helpers fill the fields as side
 * effects: getRnoteVersion sets downloadUrl, getDisusedVersions gives the disused list, and
 * getPreloadImageVersion sets preloadAvailable and preloadKeyword. showImageOption reads these
 * fields, and the verdict goes with downloadUrl and preloadKeyword to optionCallback.downloadImage
 * on the main thread.
 */
package com.rallatec.lnmanager.installingUtilities

import android.content.Context
import android.os.AsyncTask
import com.rallatec.lnmanager.GeneralFunctionsVariables.Companion.connectedAmberIp
import com.rallatec.lnmanager.debugMsg
import com.rallatec.lnmanager.installingPages.InstallAmberOsFragment
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.DEFAULT_TIMEOUT
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.buildRequestUrl
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.getSuccessResponseData
import com.rallatec.lnmanager.installingUtilities.NetworkRequestFunctions.sendRequest
import java.lang.ref.WeakReference
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CompareBuildInVersionAndServerImageAsyncTask(
    private val weakContext: WeakReference<Context>,
    private val optionCallback: InstallAmberOsFragment.OptionInterface
) :
    AsyncTask<Void, Void, Boolean>() {
    private var preloadAvailable = false
    private var preloadVersion = "0.0.0"
    private var preloadKeyword = ""
    private var downloadUrlVersion = "0.0.0"
    private var downloadUrl = ""
    /**
     * Assigned in doInBackground before showImageOption reads it; reading it earlier would throw.
     */
    private lateinit var disusedVersions: JSONArray

    override fun doInBackground(vararg p0: Void?): Boolean {
        val getRnote = sendRequest(
            buildRequestUrl(
                "http://",
                connectedAmberIp,
                "8080",
                "/api/system/get_rnote"
            ),
            JSONObject(),
            "POST",
            JSONObject(),
            DEFAULT_TIMEOUT
        )
        // The reply is discarded; only the order matters, since this runs before the availability
        // query.
        sendRequest(
            buildRequestUrl(
                "http://",
                connectedAmberIp,
                "8080",
                "/api/system/validate_preloadimage"
            ),
            JSONObject(),
            "POST",
            JSONObject(),
            DEFAULT_TIMEOUT
        )
        val getPreloadAvailable = sendRequest(
            buildRequestUrl(
                "http://",
                connectedAmberIp,
                "8080",
                "/api/setup/get_preload_avaiable"
            ),
            JSONObject(),
            "POST",
            JSONObject(),
            DEFAULT_TIMEOUT
        )
        // These three parses must all finish before showImageOption, which reads the fields they
        // set.
        downloadUrlVersion = getRnoteVersion(getRnote)
        disusedVersions = getDisusedVersions(getRnote)
        preloadVersion = getPreloadImageVersion(getPreloadAvailable)
        return showImageOption()
    }

    override fun onPostExecute(showOption: Boolean) {
        super.onPostExecute(showOption)
        optionCallback.downloadImage(showOption, downloadUrl, preloadKeyword)
    }

    /**
     * Returns true only if a preload exists, its version is not disused, both versions have
     * exactly three parts and the download version is higher. Example: download "2.1.0" and
     * preload "2.0.5" give [2,1,0] and [2,0,5]; the first parts are equal and 1 > 0, so true.
     * Equal versions give false and clear downloadUrl. The early false path clears preloadKeyword
     * but keeps downloadUrl.
     */
    private fun showImageOption(): Boolean {
        var disused = false
        // A version counts as disused only on an exact string match with a disuse key.
        for (i in 0..(disusedVersions.length() - 1)) {
            if (preloadVersion == disusedVersions.getString(i)) {
                disused = true
                break
            }
        }

        if (!preloadAvailable || disused) {
            preloadKeyword = ""
            return false
        }

        // A trailing dot leaves an empty last part, which is dropped: "2.1." becomes ["2","1"] and
        // then fails the size-3 check. An empty version gives no parts at all, so it returns
        // false.
        val downloadUrlVersionRegions = downloadUrlVersion.split("\\.".toRegex())
            .dropLastWhile { it.isEmpty() }
            .toTypedArray()
        val downloadUrlVersionInt = stringArrayToIntArray(downloadUrlVersionRegions)
        val preloadVersionRegions = preloadVersion.split("\\.".toRegex())
                .dropLastWhile { it.isEmpty() }
                .toTypedArray()
        val preloadVersionInt = stringArrayToIntArray(preloadVersionRegions)

        // version num: `big . middle . small`
        if (downloadUrlVersionInt.size == 3 && preloadVersionInt.size == 3
            && (downloadUrlVersionInt[0] > preloadVersionInt[0]
                    || downloadUrlVersionInt[0] == preloadVersionInt[0] && downloadUrlVersionInt[1] > preloadVersionInt[1]
                    || downloadUrlVersionInt[0] == preloadVersionInt[0] && downloadUrlVersionInt[1] == preloadVersionInt[1] && downloadUrlVersionInt[2] > preloadVersionInt[2])
        ) {
            return true
        }
        downloadUrl = ""
        return false
    }

    /**
     * Any part that is not a number becomes 0, so "2.x.1" compares as [2,0,1].
     */
    private fun stringArrayToIntArray(stringArray: Array<String>): IntArray {
        val array = IntArray(stringArray.size)
        for (i in stringArray.indices) {
            try {
                array[i] = Integer.parseInt(stringArray[i])
            } catch (e: NumberFormatException) {
                debugMsg("parsing exception in showImageOption. wrong firmware version to parse from String to Int")
                array[i] = 0
            }
        }
        return array
    }

    /**
     * Reads models.Gemini.default and sets downloadUrl before reading version. If version is
     * missing, downloadUrl stays set while "" is returned. A collected context or any JSON error
     * also gives "".
     */
    private fun getRnoteVersion(getRnote: String): String {
        val data = getSuccessResponseData(getRnote, weakContext)
        weakContext.get() ?: return ""

        return try {
            val gemini = JSONObject(data)
                .getJSONObject("models")
                .getJSONObject("Gemini")
                .getJSONObject("default")
            downloadUrl = gemini.getString("download_url")
            val ver = gemini.getString("version")
            // Only the text before the first '-' is kept: "2.1.0-rc3" becomes "2.1.0", and "2.1.0"
            // stays as it is.
            ver.substringBefore('-')
        } catch (e: JSONException) {
            debugMsg("JSONException when parse Rnote $getRnote")
            ""
        }
    }

    /**
     * preloadAvailable comes from "available"; keyword and version are read only when it is true.
     * If "keyword" is missing, preloadAvailable stays true but "" is returned, so showImageOption
     * finds no version parts and returns false.
     */
    private fun getPreloadImageVersion(getPreloadAvailable: String): String {
        val data = getSuccessResponseData(getPreloadAvailable, weakContext)
        weakContext.get() ?: return ""

        return try {
            val obj = JSONObject(data)
            preloadAvailable = obj.getBoolean("available")
            if (preloadAvailable) {
                preloadKeyword = obj.getString("keyword")
                obj.getString("version")
            } else {
                ""
            }
        } catch (e: JSONException) {
            ""
        }
    }

    /**
     * The disused versions are the key names of the optional disuse object, not its values; a
     * missing object or a parse error gives an empty array. Unlike the other parsers, this one
     * does not check the context.
     */
    private fun getDisusedVersions(getRnoteRsp: String): JSONArray {
        val data = getSuccessResponseData(getRnoteRsp, weakContext)
        return try {
            val disuse = JSONObject(data)
                .getJSONObject("models")
                .getJSONObject("Gemini")
                .optJSONObject("disuse")
            disuse?.names() ?: JSONArray()
        } catch (e: JSONException) {
            debugMsg("JSONException in getDisusedVersions() when parsing $getRnoteRsp")
            JSONArray()
        }
    }
}
