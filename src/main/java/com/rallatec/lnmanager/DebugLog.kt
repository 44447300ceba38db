/*
 * Top-level logging helpers that forward each call to debug.log. They tag every message and log
 * lookup with MODULE_NAME, so output stays grouped under this module.
 */
package com.rallatec.lnmanager

import android.content.Context
import android.net.Uri

import java.util.ArrayList

const val MODULE_NAME: String = "am"

fun debugErr(e: Exception, stackTrace: Array<StackTraceElement>) {
    debug.log.debugErr(e, stackTrace, MODULE_NAME)
}

fun debugMsg(message: String) {
    debug.log.debugMsg(message, MODULE_NAME)
}

fun debugMsg(level: Int, message: String) {
    debug.log.debugMsg(level, message, MODULE_NAME)
}

fun debugMsg(level: Int, message: String, throwable: Throwable) {
    debug.log.debugMsg(level, message, throwable, MODULE_NAME)
}

/**
 * The nullable result is passed through from debug.log unchanged.
 */
fun getAllLogs(context: Context): ArrayList<Uri>? {
    return debug.log.getAllLogs(context, MODULE_NAME)
}
