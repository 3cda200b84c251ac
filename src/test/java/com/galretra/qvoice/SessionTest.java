/*
 * Checks four areas: QSession error reporting, reopening after exit, the other initSession forms,
 * and copyRes unpacking the app's raw zip. It also checks the notices that init shows on failure.
 * Errors are seen both as JSON through the callback and as entries logged under qtk-QVoiceError.
 */
package com.galretra.qvoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class SessionTest extends HelperFixture {

	private static boolean logged(String message) {
		// Scans every entry under that tag for an exact match.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("qtk-QVoiceError")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void sessionReportsErrorsAndOpensAgainAfterExit() throws Exception {
		// The fixture's session is closed first, so this test controls which session is open.
		closeSession();
		List<String> errors = new CopyOnWriteArrayList<>();
		QSession qs = new QSession(app);
		qs.setQSessionCallback(new QSession.QSessionCallBack() {
			public void errorCode(String error) {
				errors.add(error);
			}
		});
		// An empty app id still gives a non-zero session, but errID 11003 is reported through the
		// callback and a message is logged.
		long first = qs.initSession("", "key");
		assertNotEquals(0, first);
		waitFor(() -> logged("错误提示：应用ID未设置"));
		assertEquals(11003, new JSONObject(errors.get(0)).getInt("errID"));

		// Read while first is open, and this thread must end once first exits.
		Thread firstPoll = pollThread();
		qs.exitSession(first);
		firstPoll.join(2000);
		assertFalse(firstPoll.isAlive());

		// A new session after exit must get a handle different from the first.
		long second = qs.initSession("app", "key");
		assertNotEquals(0, second);
		assertNotEquals(first, second);
		qs.exitSession(second);
		// The host and port form and the single params string form must also open.
		long fixedHost = qs.initSession("app", "key", "127.0.0.1", "8080");
		assertNotEquals(0, fixedHost);
		qs.exitSession(fixedHost);
		long whole = qs.initSession("appid=app;secretkey=key;");
		assertNotEquals(0, whole);
		qs.exitSession(whole);
	}

	@Test
	public void copyResUnpacksTheAppZipOnlyWhenQvoiceIsMissing() throws Exception {
		// A zip that breaks off in its last file leaves no qvoice folder, so the next call unpacks.
		char[] noise = new char[20000];
		// A seeded Random gives the same letters on every run.
		Random random = new Random(1);
		for (int i = 0; i < noise.length; i++) {
			noise[i] = (char) ('a' + random.nextInt(26));
		}
		byte[] whole = zip("audio.cfg", "mic=mic.pcm\n", "noise.bin", new String(noise));
		// Half the zip's bytes. copyRes must not throw on this and must leave no res folder
		// behind.
		TtsHelper.getInstance(appWithRaw(app, Arrays.copyOf(whole, whole.length / 2))).copyRes(RAW_QVOICE);
		assertFalse(res.exists());

		Context withZip = appWithZip(app, "audio.cfg", "mic=mic.pcm\n", "cldsemdlg.v.0.7.bin", "天气=晴\n");
		NluHelper nlu = NluHelper.getInstance(withZip);
		nlu.copyRes(RAW_QVOICE);
		assertEquals("mic=mic.pcm\n", new String(java.nio.file.Files.readAllBytes(new File(res, "audio.cfg").toPath()), "UTF-8"));
		assertTrue(new File(res, "cldsemdlg.v.0.7.bin").exists());
		// The zip copied into the files folder must be gone after unpacking.
		assertFalse(new File(app.getFilesDir(), "qvoice.zip").exists());

		new File(res, "audio.cfg").delete();
		// With res already present, copyRes does not unpack again, so the deleted audio.cfg stays
		// missing.
		nlu.copyRes(RAW_QVOICE);
		assertFalse(new File(res, "audio.cfg").exists());
		nlu.delete();
	}

	@Test
	public void initFailsOnSessionZeroAndOnAMissingResource() {
		NluHelper nlu = NluHelper.getInstance(app);
		// init must fail for session 0, and then for a real session because no resource was
		// written. In both cases the latest toast names what is missing.
		assertFalse(nlu.init(0, nlu.TYPE_NLU_CLOUND));
		assertFalse(nlu.init(session, nlu.TYPE_NLU_CLOUND));
		assertEquals("云端语义资源不存在!", ShadowToast.getTextOfLatestToast());
		nlu.delete();

		AsrHelper asr = AsrHelper.getInstance(app);
		assertFalse(asr.init(session, asr.TYPE_ASR_CLOUND));
		assertEquals("audio.cfg 配置文件不存在！", ShadowToast.getTextOfLatestToast());
		asr.delete();
	}
}
