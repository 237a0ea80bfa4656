package com.fenroro.connect.ui.call.webrtc

import com.fenroro.connect.ui.call.webrtc.constraints.WebRtcConstraints
import org.webrtc.MediaConstraints

// todo make mandatoryKeyValuePairs/optionalKeyValuePairs as extension properties on the MediaConstraints
//  instead of on WebRtcConstraints
fun MediaConstraints.addConstraints(constraints: WebRtcConstraints<*, *>) {
    // Pairs are appended, not merged, so applying the same constraints twice leaves duplicate keys
    // in both lists.
    mandatory.addAll(constraints.mandatoryKeyValuePairs)
    optional.addAll(constraints.optionalKeyValuePairs)
}

/**
 * Applied in argument order, so earlier constraints' pairs come first in each list.
 */
fun MediaConstraints.addConstraints(vararg constraints: WebRtcConstraints<*, *>) =
    constraints.forEach { addConstraints(it) }
