package com.fenroro.connect.ui.call.service

/**
 * Works for one service at a time: [service] is set from attachService until detachService, null
 * otherwise.
 */
abstract class BaseServiceController<F : ServiceFacade> {

    /**
     * A read from any thread sees the latest attach or detach.
     */
    @Volatile
    var service: F? = null
        private set

    open fun attachService(service: F) {
        this.service = service
    }

    open fun detachService() {
        service = null
    }
}
