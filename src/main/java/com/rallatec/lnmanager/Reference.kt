package com.rallatec.lnmanager

/**
 * Out-parameter holder: a callee fills data for its caller.
 */
class Reference<T> {
    var data: T? = null
}
