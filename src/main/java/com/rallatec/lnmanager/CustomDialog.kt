/*
 * A Dialog tagged with a Priority; enum order LOW < NORMAL < HIGH.
 */
package com.rallatec.lnmanager

import android.app.Dialog
import android.content.Context

class CustomDialog(context: Context, val priority: Priority) : Dialog(context) {
    enum class Priority {
        LOW, NORMAL, HIGH
    }
}
