/*
 * Creates one AmberRouter on first request and returns that same instance on every later call.
 */
package com.rallatec.lnmanager.amberRouterUtilities

object RouterManager {
    private var router: Router? = null

    fun getRouter(): Router {
        if (router == null)
            router = AmberRouter()

        return router!!
    }
}
