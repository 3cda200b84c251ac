/*
 * Base class for the helper tests, run under Robolectric. Every test gets a fresh session and its
 * poll thread, and both are closed afterwards. The class builds resource zips and contexts that
 * serve them as a raw resource for copyRes, and it writes resource files into res. It turns text
 * into PCM and back, and reads private fields by reflection. It drives the main looper while
 * waiting, because listener events only show up after that looper runs.
 */
package com.galretra.qvoice;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What the helpers' tests share: an app context, an open session, resource files under
 * <filesDir>/qvoice/, and audio spoken in the stand-in's run-length code.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HelperFixture {
	/** The raw resource id that the app hands to copyRes. */
	public static final int RAW_QVOICE = 0x7f0a0001;

	Context app;
	QSession qSession;
	long session;
	Thread poll;
	File res;

	@Before
	public void openSession() throws Exception {
		app = RuntimeEnvironment.getApplication();
		res = new File(app.getFilesDir(), "qvoice");
		qSession = new QSession(app);
		// The session is opened before pollThread runs, because pollThread reads the thread of the
		// session opened last.
		session = qSession.initSession("app", "key");
		poll = pollThread();
	}

	/**
	 * Waits for the poll thread to end too: one that starts late would poll the next session.
	 */
	@After
	public void closeSession() throws Exception {
		qSession.exitSession(session);
		// join waits at most five seconds, and a thread still alive after that does not fail the
		// test.
		poll.join(5000);
	}

	/** The thread that polls the session that was opened last. */
	static Thread pollThread() throws Exception {
		return (Thread) field(QSession.class, "thread");
	}

	/** A private field's value: of owner, or a static one of the class owner. */
	static Object field(Object owner, String name) throws Exception {
		// For a Class owner the field is looked up on that class, and Field.get ignores its
		// argument for static fields.
		Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/** app, with the zip of the given name=content files as its raw resource RAW_QVOICE. */
	public static Context appWithZip(Context app, String... files) throws IOException {
		return appWithRaw(app, zip(files));
	}

	/** The zip of the given name=content files, all under qvoice/. */
	static byte[] zip(String... files) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry("qvoice/"));
		// files come in pairs, so files[0] is a name and files[1] its content. An odd count throws
		// on the missing content.
		for (int i = 0; i < files.length; i += 2) {
			zip.putNextEntry(new ZipEntry("qvoice/" + files[i]));
			zip.write(files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		// close finishes the last entry and writes the zip's central directory, so the bytes are
		// complete only after it.
		zip.close();
		return bytes.toByteArray();
	}

	/** app, with data as its raw resource RAW_QVOICE. */
	static Context appWithRaw(Context app, byte[] data) {
		Resources real = app.getResources();
		// Only openRawResource is replaced. Every other lookup uses the real assets, display
		// metrics and configuration.
		Resources raw = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
			@Override
			public InputStream openRawResource(int id) {
				if (id != RAW_QVOICE) {
					throw new NotFoundException();
				}
				// Each call returns a new stream over the same bytes, so the resource can be
				// opened more than once.
				return new ByteArrayInputStream(data);
			}
		};
		// Only getResources is replaced. Everything else, getFilesDir included, still comes from
		// app.
		return new ContextWrapper(app) {
			@Override
			public Resources getResources() {
				return raw;
			}
		};
	}

	/** Writes name=content files under <filesDir>/qvoice/. */
	File write(String... files) throws IOException {
		res.mkdirs();
		for (int i = 0; i < files.length; i += 2) {
			// Takes the same name and content pairs as zip, each written as UTF-8, and an existing
			// file is replaced.
			Files.write(new File(res, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		return res;
	}

	/** text spoken in the stand-in's code at amplitude amp, with 300 ms of silence around it. */
	static byte[] speak(String text, int amp) {
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// 9600 zero bytes is 4800 samples, or 300 ms at 16 kHz.
		byte[] silence = new byte[9600];
		pcm.write(silence, 0, silence.length);
		for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
			// A byte value b becomes b+1 samples at amp followed by one zero sample that ends the
			// run, so 'A' (65) gives 66 loud samples and then a zero. The & 0xff keeps bytes above
			// 127, as in multi-byte UTF-8, positive.
			for (int i = 0; i <= (b & 0xff) + 1; i++) {
				int sample = i <= (b & 0xff) ? amp : 0;
				pcm.write(sample & 0xff);
				// Little-endian: the low byte goes first, and for 8000 this writes 0x40 and then
				// 0x1F.
				pcm.write(sample >> 8);
			}
		}
		pcm.write(silence, 0, silence.length);
		return pcm.toByteArray();
	}

	/** Reads the stand-in's code back out of pcm. */
	static String hear(byte[] pcm) {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int run = 0;
		// Counts consecutive non-zero samples, and a zero sample closes the run and writes run-1
		// as one byte. This reverses speak, so 66 loud samples give 65.
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			if (pcm[i] != 0 || pcm[i + 1] != 0) {
				run++;
			} else {
				// A run longer than 256 cannot come from one byte and is dropped, as are the empty
				// runs between silent samples. A run still open at the end of pcm is never
				// written.
				if (run > 0 && run <= 256) {
					text.write(run - 1);
				}
				run = 0;
			}
		}
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Runs job on a thread of its own, and fails unless it ends within two seconds. */
	static void endsSoon(Runnable job) throws Exception {
		Thread thread = new Thread(job);
		// A daemon thread does not keep the JVM alive if job hangs.
		thread.setDaemon(true);
		thread.start();
		thread.join(2000);
		if (thread.isAlive()) {
			throw new AssertionError("still running");
		}
	}

	/** The native device of the QAudio that helper holds; 0 once deleted. */
	static Object audio(Object helper) throws Exception {
		// Reads the helper's private mAudio, then that QAudio's private audio handle.
		return field(field(helper, "mAudio"), "audio");
	}

	/** Runs the main looper until done says so, for at most ten seconds. */
	public static void waitFor(Callable<Boolean> done) throws Exception {
		// Every 20 ms round first runs all due main-looper tasks, so posted callbacks are
		// delivered, and then checks done.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			// The deadline is checked after done, so a condition that is already true never times
			// out.
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** Lets what is on its way arrive: runs the main looper for a while. */
	static void settle(long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// Drains the looper until the time has passed. A wait of more than about ten seconds hits
		// waitFor's limit and fails.
		waitFor(() -> System.currentTimeMillis() > end);
	}

	static void writeFile(File file, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
	}
}
