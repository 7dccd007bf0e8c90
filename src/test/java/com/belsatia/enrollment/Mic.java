package com.belsatia.enrollment;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.Random;

/**
 * What the microphone hears, for the tests: each recording that the app starts hears one second
 * of quiet room, then the take, then quiet again, as 16 kHz 16-bit little-endian PCM.
 */
class Mic {
	enum Take { GOOD, CLIPPED, SILENT }

	static volatile Take take = Take.GOOD;
	/** Pitch of the voice, so that the two commands differ. */
	static volatile double pitch = 140;

	/** Robolectric asks for the source at each read: one source a recording. */
	private static final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources =
			Collections.synchronizedMap(new WeakHashMap<>());

	static void install() {
		ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> new ShadowAudioRecord.AudioRecordSource() {
			private long pos = 0;
			private final Random noise = new Random(7);

			@Override
			public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i + 1 < size; i += 2, pos++) {
					int v = (int) sample(pos / 16000.0) + noise.nextInt(61) - 30;
					v = Math.max(-32768, Math.min(32767, v));
					buffer.put(i, (byte) v);
					buffer.put(i + 1, (byte) (v >> 8));
				}
				return size;
			}
		}));
	}

	/** A voiced burst of 0.8 s from t = 1 s: harmonics of the pitch under a smooth envelope. */
	private static double sample(double t) {
		if (take == Take.SILENT || t < 1.0 || t >= 1.8)
			return 0;
		double env = Math.sin(Math.PI * (t - 1.0) / 0.8), v = 0;
		for (int h = 1; h <= 8; h++)
			v += Math.sin(2 * Math.PI * pitch * h * t) / h;
		return env * v * (take == Take.CLIPPED ? 40000 : 5000);
	}
}
