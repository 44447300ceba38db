/*
 * Appends timestamped, level-tagged lines to one module's log file and rotates the file through
 * FileRotate when the next line would push it past the size limit. The constructor creates the
 * folder and the empty file; failures there are only logged. Each log call, under the object's
 * lock, opens the file for appending, reads its length, writes, flushes and closes it. getLogList
 * exposes the current and rotated files as FileProvider content URIs.
 */
package debug.log

import android.content.Context
import android.net.Uri
import android.support.v4.content.FileProvider
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

class RotateLogger constructor (filesDirPath: String, folderName: String, private var logName: String) {
    /**
     * 5 MiB. A write is preceded by rotation when the current size plus the message's UTF-8 byte
     * count exceeds this.
     */
    private val sizeLimit: Long = 5 * 1024 * 1024
    private val fileLimit: Int = 5
    private var currentLogSize: Long = 0
    private var writeLevel = VERBOSE
    private val dateFormat = "yyyy-MM-dd.HH:mm:ss"
    private var fileRotate: FileRotate
    private var logPath: String
    private var folder: String
    /**
     * Open only during a log call; closeLog always resets it to null, even when close throws.
     */
    private var fd: FileWriter? = null
    private val authority = "com.rallatec.lnmanager.fileprovider"

    init {
        val folderFile = File(filesDirPath, folderName)
        try {
            if (!folderFile.exists()) {
                folderFile.mkdirs()
            }
        } catch (e: Exception) {
            Log.d(getTAG(), "mkdirs e:${e.message}")
        }
        folder = folderFile.absolutePath

        val logFile = File(folderFile, logName)
        try {
            if (!logFile.exists()) {
                logFile.createNewFile()
            }
        } catch (e: Exception) {
            Log.d(getTAG(), "createNewFile e:${e.message}")
        }
        logPath = logFile.absolutePath
        Log.d(getTAG(), "logPath:$logPath")
        // With a fileLimit of 5, rotation leaves at most four numbered copies plus the reopened
        // base file.
        fileRotate = FileRotate(folder, logName, fileLimit)
    }

    private fun getNow(format: String): String {
        val sdf = SimpleDateFormat(format, Locale.US)
        return sdf.format(Date())
    }

    private fun openLog() {
        closeLog()
        try {
            val logFile = File(logPath)
            fd = FileWriter(logFile, true)
            // The size is read from disk on every open, so it is not carried over between calls.
            currentLogSize = logFile.length()
        } catch (e: Exception) {
            Log.d(getTAG(), "openLog e:${e.message}")
        }
    }

    private fun closeLog() {
        try {
            fd?.close()
        } catch (e: IOException) {
            Log.d(getTAG(), "closeLog e:${e.message}")
        } finally {
            fd = null
        }
    }

    @Synchronized fun log(level: Int, msg: String) {
        if (level < writeLevel) {
            return
        }
        if (msg.isEmpty()) {
            return
        }
        openLog()
        var logMsg = "[${getNow(dateFormat)}] [${getLevelString(level)}] $msg"
        val logMsgByte = logMsg.toByteArray(Charsets.UTF_8)

        try {
            // Example: with the file 10 bytes under the limit and a 20-byte line, the file rotates
            // first. The base name is then free, so openLog creates an empty file and
            // currentLogSize becomes 0.
            if (currentLogSize + logMsgByte.size > sizeLimit) {
                closeLog()
                fileRotate.rotate()
                openLog()
            }
            fd?.append(logMsg)?.appendLine()
            fd?.flush()
            currentLogSize += logMsgByte.size
        } catch (e: Exception) {
            Log.d(getTAG(), "log e:${e.message}")
        } finally {
            closeLog()
        }
    }

    fun getLogList(context: Context): ArrayList<Uri> {
        val files = ArrayList<Uri>()
        try {
            // Matching by prefix includes the base file and its numbered copies. Any exception,
            // such as a file outside the provider's configured paths, ends the loop and returns
            // the URIs gathered so far.
            for (file in File(folder).listFiles()) {
                if (file.name.startsWith(logName)) {
                    val uri = FileProvider.getUriForFile(context, authority, file)
                    files.add(uri)
                }
            }
        } catch (e: Exception) {
            Log.d(getTAG(), "getLogList e:${e.message}")
        }
        return files
    }

    private fun getLevelString(level: Int): String {
        return when (level) {
            VERBOSE -> "VERBOSE"
            DEBUG -> "DEBUG"
            INFO -> "INFO"
            WARN -> "WARN"
            ERROR -> "ERROR"
            ASSERT -> "ASSERT"
            else -> ""
        }
    }
}
