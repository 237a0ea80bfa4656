package com.fenroro.connect.ui.call.webrtc.constraints

import org.webrtc.MediaConstraints

/**
 * Values for constraints of one kind, mandatory and optional, in the order added; a constraint added
 * again keeps its place and takes the new value.
 */
class WebRtcConstraints<T : WebRtcConstraint<E>, E> {
    /**
     * LinkedHashMap keeps insertion order, and putting an existing key replaces its value in
     * place.
     */
    private val mandatory = LinkedHashMap<T, E>()
    private val optional = LinkedHashMap<T, E>()

    fun addMandatoryConstraint(constraint: T, value: E) {
        mandatory[constraint] = value
    }

    fun addOptionalConstraint(constraint: T, value: E) {
        optional[constraint] = value
    }

    /**
     * Built fresh on each read from the current contents of the map.
     */
    val mandatoryKeyValuePairs: List<MediaConstraints.KeyValuePair>
        get() = mandatory.map { (constraint, value) -> constraint.toKeyValuePair(value) }

    val optionalKeyValuePairs: List<MediaConstraints.KeyValuePair>
        get() = optional.map { (constraint, value) -> constraint.toKeyValuePair(value) }
}
