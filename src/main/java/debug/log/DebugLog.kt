/*
 * Top-level helpers that format a message at a priority level and pass it to the module's
 * RotateLogger from LoggerManager. The message is dropped when the manager has not been
 * initialized. debugErr adds the caller's file, line, class and method, plus the exception's full
 * stack trace.
 */
package debug.log

import android.content.Context
import android.net.Uri
import java.io.PrintWriter
import java.io.StringWriter
import java.util.ArrayList

private val TAG: String = "DebugLog"
fun getTAG(): String {
    return TAG
}
/**
 * Standard priority levels.
 */
const val VERBOSE = 2
const val DEBUG = 3
const val INFO = 4
const val WARN = 5
const val ERROR = 6
const val ASSERT = 7


fun debugErr(e: Exception, stackTrace: Array<StackTraceElement>, module: String) {
    // Reads frame index 2 of the given trace, so the array needs at least three elements. The
    // class name keeps only the part after the last dot.
    val fName = stackTrace[2].fileName
    val cName = stackTrace[2].className.substring(stackTrace[2].className.lastIndexOf(".")+1)
    val mName = stackTrace[2].methodName
    val lineNum = stackTrace[2].lineNumber
    val stackTraceErr = getStackTrace(e)
    debugMsg(ERROR,  "$fName::$lineNum Class: $cName, Method: $mName(), $stackTraceErr", module)
}



fun debugMsg(msg: String, module: String) {
    debugMsg(DEBUG, "DebugMsg: $msg", module)
}

fun debugValue(value: Any, module: String) {
    debugMsg(WARN, "DebugValue: $value", module)
}


fun debugMsg(level: Int, msg: String, module: String) {
    debugMsg(level, msg, null, module)
}

fun debugMsg(level: Int, msg: String, throwable: Throwable?, module: String) {
    val logger = LoggerManager.getInstance().getLogger(module)
    // A null throwable or message becomes an empty string, leaving a trailing space after msg.
    logger?.log(level, "$msg ${throwable?.message?:""}")
}

private fun getStackTrace(e : Exception) : String {
    val errors = StringWriter()
    e.printStackTrace(PrintWriter(errors))
    return errors.toString()
}

fun getAllLogs(context: Context, module: String) :ArrayList<Uri>? {
    val logger = LoggerManager.getInstance().getLogger(module)
    return logger?.getLogList(context)
}
