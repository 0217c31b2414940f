/*
 * Makes AudioTrack's static native output sample rate query return 44100 instead of Robolectric's
 * 0, so audio code that sizes itself from that rate gets a device-like value.
 */
package com.GarvaVex.BubblePopLibrary;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/** The device's part for audio output: its native output sample rate, which Robolectric leaves at 0. */
@Implements(AudioTrack.class)
public class DeviceAudio extends ShadowAudioTrack {

	@Implementation
	protected static int native_get_output_sample_rate(int streamType) {
		return 44100;
	}
}
