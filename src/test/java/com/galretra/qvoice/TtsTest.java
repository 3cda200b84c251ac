/*
 * Checks TtsHelper and TtsManager speech against spk.pcm, the speaker file that audio.cfg names.
 * The listener records start and end events and collects the audio it is given. hear turns that
 * audio back into text, which proves the spoken text reached the listener, and spk.pcm shows what
 * was played. The tests cover voice changes, refusing a second start while busy, stop cutting a
 * sentence, a new helper after delete, and init with explicit paths.
 */
package com.galretra.qvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TtsTest extends HelperFixture {
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream audio = new ByteArrayOutputStream();

	@Before
	public void setUp() throws Exception {
		write("audio.cfg", "spk=spk.pcm\n", "cldtts.v0.0.7.bin", "", "localtts.meimei.v0.0.7.bin", "");
	}

	private static int loudest(byte[] pcm) {
		int max = 0;
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			// Decodes signed little-endian 16-bit samples the same way calculateVolume does. The
			// abs runs on an int, so -32768 counts as 32768.
			max = Math.max(max, Math.abs((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8))));
		}
		return max;
	}

	/** Its player's thread hands on the audio only once its looper runs. */
	private static void feederReady(TtsHelper tts) throws Exception {
		// Reads the private field by reflection on every round until it is set.
		waitFor(() -> field(tts, "mHandler") != null);
	}

	private byte[] speakWith(TtsHelper tts, String text) throws Exception {
		audio.reset();
		events.clear();
		assertTrue(tts.start(text));
		// events is cleared before start, so events.get(0) must be this utterance's start.
		waitFor(() -> events.contains("end " + text));
		assertEquals("start " + text, events.get(0));
		// The collected audio must decode back to exactly the text given to start.
		assertEquals(text, hear(audio.toByteArray()));
		return audio.toByteArray();
	}

	/** Records tts's playStart and playEnd in events, and its audio in audio. */
	private void listen(TtsHelper tts) {
		tts.setListener(new TtsHelper.GalretraTtsListener() {
			public void playStart(String text) {
				events.add("start " + text);
			}

			public void playEnd(String text) {
				events.add("end " + text);
			}

			public void getData(byte[] data) {
				audio.write(data, 0, data.length);
			}
		});
	}

	@Test
	public void ttsHelperSpeaksThroughTheSpeaker() throws Exception {
		TtsHelper tts = TtsHelper.getInstance(app);
		listen(tts);
		// Before init, both start and setVoice must be refused.
		assertFalse(tts.start("早上好"));
		assertFalse(tts.setVoice(2, 1, 1));
		assertTrue(tts.init(session, tts.TYPE_TTS_CLOUND));
		feederReady(tts);

		byte[] first = speakWith(tts, "早上好");
		File spk = new File(res, "spk.pcm");
		// The speaker file must hold, byte for byte, the audio that was handed to the listener.
		assertArrayEquals(first, Files.readAllBytes(spk.toPath()));
		// The new voice settings must make the same text louder and shorter.
		assertTrue(tts.setVoice(4, 2, 1));
		byte[] second = speakWith(tts, "早上好");
		assertTrue(loudest(second) > loudest(first));
		assertTrue(second.length < first.length);

		// The size before the stopped utterance, to check that stopping it adds nothing to the
		// speaker file.
		long spoken = spk.length();
		assertTrue(tts.start("good night"));
		assertFalse(tts.start("again"));
		assertTrue(tts.stop());
		// A second stop, with nothing left to stop, returns false.
		assertFalse(tts.stop());
		// end is still reported for an utterance that was stopped.
		waitFor(() -> events.contains("end good night"));
		assertEquals(spoken, spk.length());
		speakWith(tts, "hello");
		// The feeder thread is captured before delete, and it must end afterwards while start on
		// the deleted helper fails.
		Thread feeder = (Thread) field(tts, "feedTtsData");
		tts.delete();
		assertFalse(tts.start("hello"));
		feeder.join(2000);
		assertFalse(feeder.isAlive());

		// getInstance after delete gives a fresh helper, which needs its own wait for the feeder.
		tts = TtsHelper.getInstance(app);
		feederReady(tts);
		assertTrue(tts.init(session, tts.TYPE_TTS_LOCAL, res + "/audio.cfg", res + "/localtts.meimei.v0.0.7.bin"));
		speakWith(tts, "path");
		// Without a listener, the end of an utterance lets the next one start.
		TtsHelper quiet = tts;
		quiet.setListener(null);
		assertTrue(quiet.start("quiet"));
		// The condition itself calls start, so the first true result means next has already begun.
		waitFor(() -> quiet.start("next"));
		quiet.delete();
	}

	@Test
	public void ttsHelperStopCutsTheSentenceBeingSpoken() throws Exception {
		TtsHelper tts = TtsHelper.getInstance(app);
		listen(tts);
		assertTrue(tts.init(session, tts.TYPE_TTS_CLOUND));
		feederReady(tts);
		File spk = new File(res, "spk.pcm");
		// 40 copies of the 13-character phrase, 520 characters in all.
		String sentence = String.join("", Collections.nCopies(40, "good morning "));

		assertTrue(tts.start(sentence));
		waitFor(() -> events.contains("start " + sentence));
		// Half a second into a sentence of more than three, a speaker that plays in real time is
		// still speaking.
		settle(500);
		assertTrue(tts.stop());
		waitFor(() -> events.contains("end " + sentence));
		long cut = spk.length();
		// The speaker got less than the listener was handed, so stop cut off playback partway.
		assertTrue(cut < audio.size());

		byte[] next = speakWith(tts, "next");
		// The next utterance plays in full after the cut, so the speaker file grows by exactly its
		// length.
		assertEquals(next.length, spk.length() - cut);
		tts.delete();
	}

	@Test
	public void ttsManagerHandsOnTheAudio() throws Exception {
		TtsManager tts = TtsManager.getInstance(app);
		tts.setListener(new TtsManager.GalretraTtsListener() {
			public void ttsStart() {
				events.add("start");
			}

			public void ttsEnd() {
				events.add("end");
			}

			public void getData(byte[] data) {
				audio.write(data, 0, data.length);
			}
		});
		assertTrue(tts.init(session, tts.TYPE_TTS_CLOUND));
		// setVoice must succeed right after init.
		assertTrue(tts.setVoice(1, 1, 1));
		assertTrue(tts.start("你好"));
		waitFor(() -> events.contains("end"));
		assertEquals("start", events.get(0));
		assertEquals("你好", hear(audio.toByteArray()));

		// Even after the end event, TtsManager refuses a new start until stop is called.
		assertFalse(tts.start("again"));
		assertTrue(tts.stop());
		audio.reset();
		assertTrue(tts.start("again"));
		// Four events: the start and end of each utterance.
		waitFor(() -> events.size() == 4);
		assertEquals("again", hear(audio.toByteArray()));
		tts.delete();

		tts = TtsManager.getInstance(app);
		// The local type with one resource path must also init.
		assertTrue(tts.init(session, tts.TYPE_TTS_LOCAL, res + "/localtts.meimei.v0.0.7.bin"));
		tts.delete();
	}
}
