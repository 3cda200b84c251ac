/*
 * Runs the three services end to end in one session: text is synthesised into audio, that audio is
 * recognised back into text, and the text is sent off for an answer. Each stage is asynchronous,
 * so its listener stores the result in a volatile field and the test polls that field with
 * HelperFixture.waitFor before the next stage reads it. The id from initSession is passed to every
 * helper's init, and all helpers are deleted before exitSession ends the session.
 */
package com.galretra.qvoice.example;

import android.content.Context;

import com.galretra.qvoice.AsrHelper;
import com.galretra.qvoice.HelperFixture;
import com.galretra.qvoice.NluHelper;
import com.galretra.qvoice.QSession;
import com.galretra.qvoice.TtsManager;
import com.galretra.utils.JsonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * What an app does with qvoice, under Robolectric as the host and the stand-in libQvoice: speak a
 * sentence, recognise that audio, and ask about the text. Run it with
 * mvn -B test -Dtest=QvoiceExample
 */
@RunWith(RobolectricTestRunner.class)
public class QvoiceExample {
	private final ByteArrayOutputStream speech = new ByteArrayOutputStream();
	/**
	 * Set from listener callbacks and polled by the test thread, and null means that stage hasn't
	 * reported yet.
	 */
	private volatile byte[] spoken;
	private volatile String said, answer;

	@Test
	public void run() throws Exception {
		QSession qSession = new QSession(RuntimeEnvironment.getApplication());
		qSession.setQSessionCallback(new QSession.QSessionCallBack() {
			public void errorCode(String error) {
				System.out.println("session reports " + error);
			}
		});
		long session = qSession.initSession("example-app", "example-key");
		System.out.println("session " + session);

		// The app's resource zip, as its raw resource.
		Context app = HelperFixture.appWithZip(RuntimeEnvironment.getApplication(),
				"audio.cfg", "mic=mic.pcm\nspk=spk.pcm\n", "vad.1.0.android.bin", "", "cldasr.v0.0.7.bin", "",
				"cldtts.v0.0.7.bin", "", "cldsemdlg.v.0.7.bin", "天气=明天晴，有微风\n你好=你好，我在听\n");
		TtsManager tts = TtsManager.getInstance(app);
		tts.copyRes(HelperFixture.RAW_QVOICE);
		tts.setListener(new TtsManager.GalretraTtsListener() {
			public void ttsStart() {
			}

			public void ttsEnd() {
				// ttsEnd marks completion: spoken takes the whole buffer gathered by getData, and
				// setting it releases the wait.
				spoken = speech.toByteArray();
				System.out.println("tts: " + spoken.length + " bytes of audio");
			}

			public void getData(byte[] data) {
				speech.write(data, 0, data.length);
			}
		});
		tts.init(session, tts.TYPE_TTS_CLOUND);
		tts.start("请问明天天气怎么样");
		HelperFixture.waitFor(() -> spoken != null);

		AsrHelper asr = AsrHelper.getInstance(app);
		asr.setListener(new AsrHelper.GalretraAsrListener() {
			public void onSpeechStart() {
			}

			public void onSpeechEnd() {
			}

			public void finalResult(String result) {
				said = JsonUtils.getJsonString(result, "rec");
				System.out.println("asr: " + result);
			}

			public void hintResult(String result) {
			}

			public void getData(byte[] data) {
			}

			public void noResponse(String response) {
			}

			public void getVolume(int volume) {
			}
		});
		asr.init(session, asr.TYPE_ASR_CLOUND);
		asr.start(false);
		// Feeds the audio in slices of at most 3200 bytes, so 8000 bytes go as 3200, 3200 and
		// 1600, with Math.min cutting the last slice short.
		for (int off = 0; off < spoken.length; off += 3200) {
			asr.feedData(Arrays.copyOfRange(spoken, off, Math.min(off + 3200, spoken.length)));
		}
		HelperFixture.waitFor(() -> said != null);

		NluHelper nlu = NluHelper.getInstance(app);
		nlu.setListener(new NluHelper.GalretraNluListener() {
			public void getResult(String result) {
				answer = result;
				System.out.println("nlu: " + result);
			}

			public void noResponse() {
				// An empty answer still ends the wait below, so a missing response doesn't hang
				// the test.
				answer = "";
				System.out.println("nlu: no answer");
			}
		});
		nlu.init(session, nlu.TYPE_NLU_CLOUND);
		nlu.start(said);
		HelperFixture.waitFor(() -> answer != null);

		asr.stop();
		asr.delete();
		tts.delete();
		nlu.delete();
		qSession.exitSession(session);
	}
}
