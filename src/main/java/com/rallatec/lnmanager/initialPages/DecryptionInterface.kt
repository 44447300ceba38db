/*
 * Callback that reports whether a volume decryption attempt succeeded.
 */
package com.rallatec.lnmanager.initialPages

interface DecryptionInterface {
    fun onFinish(success: Boolean)
}
