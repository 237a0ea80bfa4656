/*
 * A chat message in an appointment thread, parsed by Gson, with display fields computed on the
 * client. validateMetadata should run first: it resolves the attachment against the metadata's
 * cdn, takes a file name from it, and formats createdAt into date and time strings. makeChain then
 * relies on that createdDate to compare this message with the next one, setting todayDate, whether
 * a date header shows, tail and, for the last message, viewType.
 */
package com.fenroro.connect.model.message

import android.util.Log
import com.google.gson.annotations.SerializedName
import com.fenroro.connect.model.Metadata
import com.fenroro.connect.utils.DateTimeUtil
import com.fenroro.connect.utils.StringUtil

data class ApptMessage (

        @SerializedName("id")
        var id: Int?,

        @SerializedName("appointment_id")
        var appointmentId: Int? = null,

        @SerializedName("contact_id")
        var contactId: Int? = null,

        @SerializedName("doctor_id")
        var doctorId: Int? = null,

        @SerializedName("from")
        var from: String? = null,

        @SerializedName("attachment")
        var attachment: String? = null,

        @SerializedName("message")
        var message: String? = null,

        @SerializedName("created_at")
        var createdAt: String? = null,

        @SerializedName("updated_at")
        var updatedAt: String? = null
){

    var viewType = 0
    var todayDate = false
    var fileName : String?= null
    var showDateSection = false
    var createdTime:String? =null
    var createdDate:String? = null
    var tail = true

    fun validateMetadata(metadata: Metadata?) {

        // Attachment
        metadata?.let {
            metadata.cdn?.let {
                attachment = StringUtil.getUrl(metadata.cdn!!,attachment)
            }
        }

        // fileName
        fileName = if(!attachment.isNullOrEmpty()) {
            try {
                val name = attachment!!
                // Keeps the text after the last slash, so ".../files/a.pdf" gives "a.pdf". With no
                // slash, lastIndexOf is -1 and the whole string is kept.
                name.substring(name.lastIndexOf('/')+1)
            }catch (ex:Exception){
                null
            }

        }else{
            null
        }

        // Created DateTime
        createdDate = DateTimeUtil.getServiceDateAsString(createdAt,"dd MMM yyyy")
        createdTime = DateTimeUtil.getServiceDateAsString(createdAt,"hh:mm aa")
    }

    fun makeChain(todayDate:String?,nextMessage:ApptMessage?) {
        this.todayDate = createdDate.equals(todayDate, ignoreCase = false)
        if(nextMessage!=null){
            val nextDate = DateTimeUtil.getServiceDateAsString(nextMessage.createdAt,"dd MMM yyyy")
            // A date header shows when the next message falls on another day. Within the same day,
            // tail is false while the same sender continues.
            showDateSection = this.createdDate != nextDate
            if(!showDateSection){
                tail = this.from != nextMessage.from
            }
        }
        else{
            // With no next message, this message gets viewType 2, a date header and a tail.
            viewType = 2
            showDateSection = true
            tail = true
        }
        Log.d("ChatVM","$createdDate - $createdTime - $showDateSection")
    }
}
