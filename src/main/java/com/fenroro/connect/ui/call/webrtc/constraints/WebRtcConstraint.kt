package com.fenroro.connect.ui.call.webrtc.constraints

import org.webrtc.MediaConstraints

/**
 * A common interface for WebRTC constraints
 */
interface WebRtcConstraint<T> {

    /**
     * Key sent to WebRTC as the constraint name, so it must match the exact spelling WebRTC
     * expects.
     */
    val constraintString: String

    /**
     * To create a [MediaConstraints.KeyValuePair] with value
     *
     * @param value the value for the constraint
     * @return [MediaConstraints.KeyValuePair], to allow building [MediaConstraints]
     */
    fun toKeyValuePair(value: T): MediaConstraints.KeyValuePair = MediaConstraints.KeyValuePair(constraintString, value.toString())
}
