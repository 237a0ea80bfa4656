package com.fenroro.connect.ui.call.webrtc.audio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.util.Log

/**
 * Audio for a call: while started, the device is in communication mode with the microphone on, and
 * the sound goes to a wired headset when one is plugged in, else to the speaker phone. stop() puts
 * back the mode, speaker and microphone settings found at start.
 */
class AppRTCAudioManager private constructor(private val context: Context) {

    /**
     * EARPIECE is only ever listed as available and is never selected; NONE means the manager is
     * not started.
     */
    enum class AudioDevice { SPEAKER_PHONE, WIRED_HEADSET, EARPIECE, NONE }

    fun interface AudioManagerEvents {
        fun onAudioDeviceChanged(selectedAudioDevice: AudioDevice, availableAudioDevices: Set<AudioDevice>)
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var events: AudioManagerEvents? = null
    /**
     * These are filled by start and put back by stop.
     */
    private var savedAudioMode = AudioManager.MODE_INVALID
    private var savedIsSpeakerPhoneOn = false
    private var savedIsMicrophoneMute = false
    private var hasWiredHeadset = false
    private var selectedAudioDevice = AudioDevice.NONE

    private val wiredHeadsetReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reads the broadcast's state extra: 1 means plugged in, and any other value, or none,
            // means unplugged.
            hasWiredHeadset = intent.getIntExtra("state", 0) == 1
            updateAudioDeviceState()
        }
    }

    @Suppress("DEPRECATION")
    fun start(audioManagerEvents: AudioManagerEvents) {
        // events doubles as the started flag, so a second start while started is ignored.
        if (events != null) return
        events = audioManagerEvents
        // The current settings are saved before any change so stop can restore them.
        savedAudioMode = audioManager.mode
        savedIsSpeakerPhoneOn = audioManager.isSpeakerphoneOn
        savedIsMicrophoneMute = audioManager.isMicrophoneMute
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isMicrophoneMute = false
        // The state is read directly as well, so it is right before the first broadcast arrives.
        hasWiredHeadset = audioManager.isWiredHeadsetOn
        // ACTION_HEADSET_PLUG is sticky: registering delivers the current state at once.
        context.registerReceiver(wiredHeadsetReceiver, IntentFilter(Intent.ACTION_HEADSET_PLUG))
        updateAudioDeviceState()
    }

    @Suppress("DEPRECATION")
    fun stop() {
        // Calling stop without start, or calling it twice, does nothing.
        if (events == null) return
        events = null
        context.unregisterReceiver(wiredHeadsetReceiver)
        audioManager.isSpeakerphoneOn = savedIsSpeakerPhoneOn
        audioManager.isMicrophoneMute = savedIsMicrophoneMute
        audioManager.mode = savedAudioMode
        audioManager.abandonAudioFocus(null)
        selectedAudioDevice = AudioDevice.NONE
    }

    @Suppress("DEPRECATION")
    private fun updateAudioDeviceState() {
        val available = when {
            // With a headset plugged in, it is the only device offered.
            hasWiredHeadset -> setOf(AudioDevice.WIRED_HEADSET)
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) ->
                setOf(AudioDevice.SPEAKER_PHONE, AudioDevice.EARPIECE)
            else -> setOf(AudioDevice.SPEAKER_PHONE)
        }
        // A video call is heard on the speaker unless a headset is plugged in.
        val selected = if (hasWiredHeadset) AudioDevice.WIRED_HEADSET else AudioDevice.SPEAKER_PHONE
        audioManager.isSpeakerphoneOn = selected == AudioDevice.SPEAKER_PHONE
        if (selected != selectedAudioDevice) Log.d(TAG, "Audio device: $selectedAudioDevice -> $selected")
        selectedAudioDevice = selected
        // Listeners hear every update, even when the selected device did not change.
        events?.onAudioDeviceChanged(selected, available)
    }

    companion object {
        private const val TAG = "AppRTCAudioManager"

        fun create(context: Context) = AppRTCAudioManager(context)
    }
}
