/*
 * Checks EngEvalHelper scoring of recorded and fed speech against a reference text. The listener
 * queues each result as JSON, and queues noResponse as a score of -1. score stops the helper and
 * reads the oldest queued result. start must fail before init, and every evaluation type must init
 * before the explicit-path init that the runs use.
 */
package com.galretra.qvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class EngEvalHelperTest extends HelperFixture {
	private final List<String> results = new CopyOnWriteArrayList<>();
	private final AtomicInteger volumes = new AtomicInteger();
	private final AtomicInteger records = new AtomicInteger();

	private int score(EngEvalHelper eval) throws Exception {
		assertTrue(eval.stop());
		// remove(0) takes the oldest result, so any extra result would be read by the next call.
		waitFor(() -> !results.isEmpty());
		JSONObject result = new JSONObject(results.remove(0));
		return result.getInt("score");
	}

	private int recorded(EngEvalHelper eval, String spoken, String text) throws Exception {
		writeFile(new File(res, "mic.pcm"), speak(spoken, 8000));
		records.set(0);
		assertTrue(eval.start(true, text));
		// A second start while a run is still going must be refused.
		assertFalse(eval.start(true, text));
		// Stops only after at least eight recorded chunks have reached the listener.
		waitFor(() -> records.get() >= 8);
		return score(eval);
	}

	@Test
	public void scoresRecordedAndFedSpeech() throws Exception {
		write("audio.cfg", "mic=mic.pcm\n", "eval.snt.v2.cld.bin", "", "eval.wrd.v2.cld.bin", "",
				"eval.splp.v2.cld.bin", "", "eval.snt.robust.lc.bin", "", "eval.wrd.q1.lc.bin", "",
				"eval.splp.v1.lc.bin", "");
		EngEvalHelper eval = EngEvalHelper.getInstance(app);
		eval.setListener(new EngEvalHelper.GalretraEvalListener() {
			public void noResponse() {
				results.add("{\"score\":-1}");
			}

			public void getResult(String result) {
				results.add(result);
			}

			public void getVolume(int volume) {
				volumes.incrementAndGet();
			}

			public void getRecordData(byte[] data) {
				records.incrementAndGet();
			}
		});
		assertFalse(eval.start(false, "good morning"));
		for (int type : new int[] {eval.CLD_SPLP_EVAL, eval.CLD_WORD_EVAL, eval.LOCAL_SENT_EVAL,
				eval.LOCAL_WORD_EVAL, eval.LOCAL_SPLP_EVAL, eval.CLD_SENT_EVAL}) {
			assertTrue(eval.init(session, type));
		}
		assertTrue(eval.init(session, eval.CLD_SENT_EVAL, res + "/eval.snt.v2.cld.bin", res + "/audio.cfg"));

		assertEquals(100, recorded(eval, "good morning", "good morning"));
		assertTrue(volumes.get() > 0);
		int other = recorded(eval, "good evening", "good morning");
		// A different spoken phrase must score strictly between 0 and 100.
		assertTrue(other > 0 && other < 100);

		assertTrue(eval.start(false, "good morning"));
		byte[] pcm = speak("good morning", 8000);
		// Each 3200-byte slice is 1600 samples, which is 100 ms of 16 kHz mono audio.
		for (int off = 0; off < pcm.length; off += 3200) {
			assertTrue(eval.feedData(Arrays.copyOfRange(pcm, off, Math.min(off + 3200, pcm.length))));
		}
		assertEquals(100, score(eval));
		assertTrue(eval.start(false, "good morning"));
		// A stop with nothing fed yields noResponse, which is queued as -1.
		assertEquals(-1, score(eval));

		// delete must end the recording thread, zero the device handle and return quickly when
		// called again.
		Thread record = (Thread) field(eval, "mRecordThread");
		eval.delete();
		assertFalse(record.isAlive());
		assertEquals(0L, audio(eval));
		endsSoon(eval::delete);
	}
}
