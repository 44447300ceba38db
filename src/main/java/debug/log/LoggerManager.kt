package debug.log

import java.util.HashMap

class LoggerManager private constructor(){
    private var filesDirPath: String? = null
    private val logFolderName = "logs"
    private val logFileExtension = "log"
    private val loggerMap = HashMap<String,RotateLogger>()

    /**
     * Null until init. Otherwise there is one RotateLogger per module, created on first request
     * and reused. Callers on several threads are served one at a time.
     */
    @Synchronized
    fun getLogger(moduleName: String): RotateLogger? {
        if (filesDirPath == null) {
            return null
        }
        if (!loggerMap.keys.contains(moduleName)) {
            val logName = "$moduleName.$logFileExtension"
            loggerMap[moduleName] = RotateLogger(filesDirPath!!, logFolderName, logName)
        }
        return loggerMap[moduleName]!!
    }

    /**
     * Loggers already created keep their earlier path.
     */
    fun init(filesDirPath: String) {
        this.filesDirPath = filesDirPath
    }

    companion object {
        fun getInstance(): LoggerManager = Holder.getInstance()
    }

    private object Holder {
        private val instance = LoggerManager()
        fun getInstance() = instance
    }
}
