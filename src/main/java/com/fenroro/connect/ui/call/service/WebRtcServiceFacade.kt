/*
 * Extends ServiceFacade with two service operations: releasing all call resources and posting a
 * message notification.
 */
package com.fenroro.connect.ui.call.service

import com.fenroro.connect.model.message.ApptMessage

interface WebRtcServiceFacade : ServiceFacade {

    /**
     * Cleans all resources
     */
    fun stop()

    fun showMsgNotification(apptMessage: ApptMessage)
}
