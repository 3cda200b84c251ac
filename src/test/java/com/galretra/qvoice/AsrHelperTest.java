/*
 * Checks AsrHelper recognition on audio fed in 1000-byte slices and on the microphone file that
 * audio.cfg names. The listener records events as strings and counts volume and data calls, and
 * the tests wait on the main looper for the final result. It also checks that the helper restarts
 * after stop, can be rebuilt after delete with explicit cfg and params strings, and that delete
 * ends the recording thread and zeroes the device handle.
 */
package com.galretra.qvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class AsrHelperTest extends HelperFixture {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final AtomicInteger volumes = new AtomicInteger();
	private final AtomicInteger data = new AtomicInteger();
	private AsrHelper asr;

	@Before
	public void setUp() throws Exception {
		write("audio.cfg", "mic=mic.pcm\n", "vad.1.0.android.bin", "", "cldasr.v0.0.7.bin", "");
		asr = AsrHelper.getInstance(app);
		asr.setListener(new AsrHelper.GalretraAsrListener() {
			public void onSpeechStart() {
				events.add("start");
			}

			public void onSpeechEnd() {
				events.add("end");
			}

			public void finalResult(String result) {
				events.add("final " + result);
			}

			public void hintResult(String result) {
				events.add("hint " + result);
			}

			public void getData(byte[] pcm) {
				data.incrementAndGet();
			}

			public void noResponse(String response) {
				events.add("none " + response);
			}

			public void getVolume(int volume) {
				volumes.incrementAndGet();
			}
		});
	}

	private void feed(byte[] pcm) {
		// Each slice is at most 1000 bytes, and the last one is shorter when the length is not a
		// multiple of 1000.
		for (int off = 0; off < pcm.length; off += 1000) {
			assertTrue(asr.feedData(Arrays.copyOfRange(pcm, off, Math.min(off + 1000, pcm.length))));
		}
	}

	private void recogniseFed() throws Exception {
		assertTrue(asr.start(false));
		feed(speak("你好 world", 8000));
		// The final result arrives as JSON with the recognised text under rec.
		waitFor(() -> events.contains("final {\"rec\":\"你好 world\"}"));
		assertEquals("start", events.get(0));
		assertTrue(events.contains("hint {\"rec\":\"你好 world\"}"));
		assertTrue(events.contains("end"));
		assertTrue(asr.stop());
	}

	@Test
	public void recognisesFedAudio() throws Exception {
		assertTrue(asr.init(session, asr.TYPE_ASR_CLOUND));
		recogniseFed();

		events.clear();
		assertTrue(asr.start(false));
		// 32000 zero bytes is one second of silence at 16 kHz and 16 bits, and it must raise no
		// event at all.
		feed(new byte[32000]);
		settle(200);
		assertTrue(events.isEmpty());
		assertTrue(asr.stop());

		recogniseFed();
		asr.delete();

		// A deleted helper is not reused, so a fresh instance is set up with explicit paths
		// instead of a type.
		asr = AsrHelper.getInstance(app);
		events.clear();
		assertTrue(asr.init(session, res + "/audio.cfg", "role=vad;cfg=" + res + "/vad.1.0.android.bin;",
				"role=asr;cfg=" + res + "/cldasr.v0.0.7.bin;"));
		recogniseFed();
		asr.delete();
	}

	@Test
	public void recognisesTheMicrophone() throws Exception {
		String text = "hello world hello world hello world hello world hello world hello world";
		writeFile(new File(res, "mic.pcm"), speak(text, 8000));
		assertTrue(asr.init(session, asr.TYPE_ASR_CLOUND));
		assertTrue(asr.start(true));
		waitFor(() -> events.contains("final {\"rec\":\"" + text + "\"}"));
		assertTrue(volumes.get() > 0);
		assertTrue(data.get() > 0);
		assertTrue(asr.stop());

		events.clear();
		assertTrue(asr.start(true));
		waitFor(() -> events.contains("start"));
		assertTrue(asr.stop());
		// A stop right after speech starts must drop the pending result, so no final event may
		// arrive within 1.2 seconds.
		settle(1200);
		assertFalse(events.toString(), events.toString().contains("final"));

		// The thread is captured before delete so that its end can be checked afterwards.
		Thread record = (Thread) field(asr, "mRecordThread");
		asr.delete();
		assertFalse(record.isAlive());
		assertEquals(0L, audio(asr));
		// A second delete must return within two seconds.
		endsSoon(asr::delete);
		assertNotSame(asr, AsrHelper.getInstance(app));
		AsrHelper.getInstance(app).delete();
	}
}
