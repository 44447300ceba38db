/*
 * Shifts numbered copies of a log file in one folder so that a new file can take the base name.
 * rotate lists the name-sorted files whose names start with the base name. It deletes from the end
 * until fewer than fileLimit remain, then renames each file by position to base.1, base.2 and so
 * on.
 */
package debug.log

import android.util.Log
import java.io.File
import java.util.ArrayList

class FileRotate constructor (
    private val targetFolder: String,
    private val targetName: String,
    private val fileLimit: Int = 10
) {

    private fun getFileList() : ArrayList<File> {
        val files = ArrayList<File>()
        try {
            val logFiles = ArrayList<File>()
            for (file in File(targetFolder).listFiles().sorted()) {
                if (file.name.startsWith(targetName)) {
                    logFiles.add(file)
                }
            }
            files.addAll(logFiles)
        } catch (e: Exception) {
            Log.d(getTAG(), "getFileList e:${e.message}")
        }
        return files
    }

    fun rotate() {
        val files = getFileList()
        // With a limit of 5 and five files, i runs from 0 down to 0. That deletes one file,
        // leaving four.
        if (files.size - fileLimit >= 0) {
            for (i in files.size - fileLimit downTo 0) {
                val delFile = files.last()
                try {
                    delFile.delete()
                } catch (e: Exception) {
                    Log.d(getTAG(), "delete e:${e.message}")
                }
                files.removeAt(files.size - 1)
            }
        }
        // Renames run from the highest index down. With [x.log, x.log.1], x.log.1 becomes x.log.2
        // before x.log becomes x.log.1, so no rename lands on a name still in use.
        for (i in files.size downTo 1) {
            val newPath = File(targetFolder, "$targetName.$i")
            val oldFile = files[i - 1]
            if (oldFile != newPath) {
                try {
                    oldFile.renameTo(newPath)
                } catch (e: Exception) {
                    Log.d(getTAG(), "renameTo e:${e.message}")
                }
            }
        }
    }
}
