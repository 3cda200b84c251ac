/*
 * Checks BfioHelper wake-up detection on fed mono audio, on two-channel audio and on the
 * microphone file. Each listener call appends a word to events. fed returns the events from the
 * first end onward, so the tests compare only the order of end, wake or cancel, and direction.
 */
package com.galretra.qvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class BfioHelperTest extends HelperFixture {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final AtomicInteger volumes = new AtomicInteger();
	private BfioHelper bfio;
	private String params;

	@Before
	public void setUp() throws Exception {
		write("audio.cfg", "mic=mic.pcm\n", "wake.bin", "hi galretra\n");
		params = "role=bfio;cfg=" + res + "/wake.bin;";
		bfio = BfioHelper.getInstance(app);
		bfio.setListener(new BfioHelper.GalretraBfioListener() {
			public void onSpeechStart() {
				events.add("start");
			}

			public void onSpeechEnd() {
				events.add("end");
			}

			public void getData(byte[] data) {
				events.add("data");
			}

			public void wakeUP() {
				events.add("wake");
			}

			public void cancelAsr() {
				events.add("cancel");
			}

			public void direction(String txt) {
				events.add("direction " + txt);
			}

			public void getVolume(int voice) {
				volumes.incrementAndGet();
			}
		});
	}

	/** Feeds pcm and returns what was heard, from the first speech start. */
	private List<String> fed(byte[] pcm, String last) throws Exception {
		events.clear();
		assertTrue(bfio.start(false));
		// Each 1280-byte slice is 640 samples, which is 40 ms of mono 16 kHz audio.
		for (int off = 0; off < pcm.length; off += 1280) {
			assertTrue(bfio.feedData(Arrays.copyOfRange(pcm, off, Math.min(off + 1280, pcm.length))));
		}
		waitFor(() -> events.contains(last));
		assertTrue(bfio.stop());
		// The list starts at the first end, so the earlier start and data events are left out of
		// the comparison.
		return events.subList(events.indexOf("end"), events.size());
	}

	/** Two channels, a on the first and b on the second. */
	private static byte[] stereo(byte[] a, byte[] b) {
		// Interleaves frame by frame: a[0..1] goes to pcm[0..1], b[0..1] to pcm[2..3], then
		// a[2..3] to pcm[4..5]. The result is twice as long as a, and b must be at least as long.
		byte[] pcm = new byte[2 * a.length];
		for (int i = 0; i < a.length; i += 2) {
			pcm[2 * i] = a[i];
			pcm[2 * i + 1] = a[i + 1];
			pcm[2 * i + 2] = b[i];
			pcm[2 * i + 3] = b[i + 1];
		}
		return pcm;
	}

	@Test
	public void wakesOnFedAudio() throws Exception {
		assertTrue(bfio.init(session, params));
		assertEquals(Arrays.asList("end", "wake", "direction 0"), fed(speak("hi galretra", 8000), "direction 0"));
		assertEquals("start", events.get(0));
		assertTrue(events.contains("data"));
		// Speech that is not the wake phrase must end with cancel instead of wake and direction.
		assertEquals(Arrays.asList("end", "cancel"), fed(speak("hello", 8000), "cancel"));

		// Re-initialised for two channels. The wake phrase at amplitude 4000 on the first channel
		// and 8000 on the second is expected to report direction 180, where mono reported 0.
		assertTrue(bfio.init(session, params + "channel=2;"));
		byte[] twice = stereo(speak("hi galretra", 4000), speak("hi galretra", 8000));
		assertEquals(Arrays.asList("end", "wake", "direction 180"), fed(twice, "direction 180"));
		bfio.delete();
	}

	@Test
	public void wakesOnTheMicrophone() throws Exception {
		writeFile(new File(res, "mic.pcm"), speak("hi galretra", 8000));
		assertTrue(bfio.init(session, params));
		// Two runs show that a single init supports starting again after stop.
		for (int run = 0; run < 2; run++) {
			events.clear();
			assertTrue(bfio.start(true));
			waitFor(() -> events.contains("direction 0"));
			assertTrue(events.contains("wake"));
			assertTrue(bfio.stop());
		}
		assertTrue(volumes.get() > 0);
		// delete must end the recording thread, zero the device handle and return quickly when
		// called again.
		Thread record = (Thread) field(bfio, "mRecordThread");
		bfio.delete();
		assertFalse(record.isAlive());
		assertEquals(0L, audio(bfio));
		endsSoon(bfio::delete);
	}
}
