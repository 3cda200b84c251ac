/*
 * Checks that the ASR, TTS and BFIO helpers each write the bytes given to saveWavData, unchanged,
 * into their own file under /sdcard/qvoice, and that a save whose file can't be opened returns
 * without throwing.
 */
package com.galretra.qvoice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

public class WavFileTest extends HelperFixture {

	@Test
	public void helpersSaveAudioUnderSdcard() throws Exception {
		File sdcard = new File("/sdcard");
		// made records whether this test created /sdcard, so cleanup removes it and qvoice only
		// then and leaves an existing directory alone.
		boolean made = sdcard.mkdir();
		byte[] pcm = speak("pcm", 8000);
		try {
			AsrHelper asr = AsrHelper.getInstance(app);
			asr.createWavFile();
			asr.saveWavData(pcm);
			asr.delete();
			TtsHelper tts = TtsHelper.getInstance(app);
			tts.createWavFile();
			tts.saveWavData(pcm);
			BfioHelper bfio = BfioHelper.getInstance(app);
			bfio.createWavFile();
			bfio.saveWavData(pcm);
			bfio.delete();
			for (String name : new String[] {"cldasr.pcm", "cldtts.pcm", "mic.pcm"}) {
				File file = new File("/sdcard/qvoice", name);
				assertArrayEquals(pcm, Files.readAllBytes(file.toPath()));
				file.delete();
			}
			// A file that can't be opened takes nothing.
			assertTrue(new File("/sdcard/qvoice/cldtts.pcm").mkdir());
			tts = TtsHelper.getInstance(app);
			tts.createWavFile();
			// Passing here means only that no exception escapes, since nothing is read back.
			tts.saveWavData(pcm);
		} finally {
			new File("/sdcard/qvoice/cldtts.pcm").delete();
			if (made) {
				new File("/sdcard/qvoice").delete();
				sdcard.delete();
			}
		}
	}
}
