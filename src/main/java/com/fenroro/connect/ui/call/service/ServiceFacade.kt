package com.fenroro.connect.ui.call.service

/**
 * What a service offers its controller; the controller reaches the service only through this.
 */
interface ServiceFacade
