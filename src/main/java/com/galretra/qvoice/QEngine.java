/*
 * Holds one native engine handle and forwards start, feed, set, reset and cancel to it. init
 * stores the Handler before it creates the engine, because onEvent reads that Handler for every
 * event the engine reports. destory clears the handle.
 */
package com.galretra.qvoice;

import android.os.Handler;

/**
 * One engine of libQvoice (vad, asr, tts, semdlg, eval or bfio, as the params' role says). Each
 * event that the engine reports reaches the Handler given to init as a Message: what is the event's
 * code, obj its data (a byte[], or null).
 */
public class QEngine {

	public enum FeedType {
		QENGINE_FEED_DATA, QENGINE_FEED_END
	}

	private native long engineNew(long session, String params);
	private native static int engineStart(long engine);
	private native static int engineFeed(long engine, byte[] data, boolean end);
	private native static int engineSet(long engine, String params);
	private native static int engineReset(long engine);
	private native static int engineCancel(long engine);
	private native static void engineDelete(long engine);

	static {
		System.loadLibrary("Qvoice");
	}

	/**
	 * The native engine; 0 while none is open.
	 */
	private long engine = 0;
	private Handler handler;

	public boolean init(long session, String params, Handler handler) {
		this.handler = handler;
		engine = engineNew(session, params);
		return engine != 0;
	}

	public int start() {
		return engineStart(engine);
	}

	public int feed(byte[] data, FeedType type) {
		// Only QENGINE_FEED_END sets the native end flag. QENGINE_FEED_DATA, and a null type, feed
		// without ending.
		return engineFeed(engine, data, type == FeedType.QENGINE_FEED_END);
	}

	public int set(String params) {
		return engineSet(engine, params);
	}

	public int reset() {
		return engineReset(engine);
	}

	public boolean cancelEngine() {
		// Only a native result of 0 counts as success. Every other code becomes false.
		return engineCancel(engine) == 0;
	}

	public void destory() {
		engineDelete(engine);
		// Resetting to 0 marks the engine as closed for the next init.
		engine = 0;
	}

	/**
	 * Called by libQvoice, on the thread that fed the engine, for each event.
	 */
	private void onEvent(int what, byte[] data) {
		handler.obtainMessage(what, data).sendToTarget();
	}
}
