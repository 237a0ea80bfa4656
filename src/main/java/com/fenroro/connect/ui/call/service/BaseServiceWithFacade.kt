package com.fenroro.connect.ui.call.service

import android.app.Service

/**
 * A service that hands itself, as its facade, to its controller when created and takes itself back
 * when destroyed. Subclasses must have the controller ready before calling super.onCreate().
 */
abstract class BaseServiceWithFacade<F : ServiceFacade, C : BaseServiceController<F>> : Service() {

    abstract fun retrieveController(): C

    override fun onCreate() {
        super.onCreate()
        // The cast is not checked at run time, so a subclass must itself implement F.
        @Suppress("UNCHECKED_CAST")
        retrieveController().attachService(this as F)
    }

    override fun onDestroy() {
        // The controller drops the service before the platform tears it down.
        retrieveController().detachService()
        super.onDestroy()
    }
}
