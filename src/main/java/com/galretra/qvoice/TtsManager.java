/*
 * Drives a QEngine for text-to-speech without playing anything itself; synthesized audio is handed
 * to the listener through getData. init builds the resource string and initialises the engine with
 * a main-looper handler, and start feeds the whole text. The engine's start, data and end messages
 * become ttsStart, getData and ttsEnd calls on the main thread. STATE leaves START_STATE only
 * through stop, so each start after the first needs a successful stop before it, even after ttsEnd
 * has fired.
 */
package com.galretra.qvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galretra.utils.FileUtils;
import com.galretra.utils.ToastUtils;
import com.galretra.utils.ZipUtils;

import java.io.IOException;
import java.io.InputStream;

public class TtsManager {

	private final String TAG = "qtk-" + TtsManager.class.getSimpleName();
	private QEngine mTtsEngine;
	private String mResTts;
	
	private Context mContext;
	private String mPath;
	/**
	 * Static, so all instances share one listener; delete leaves it set.
	 */
	private static GalretraTtsListener mListener = null;
	private boolean initSuccessed = false;
	/**
	 * Holds the most recent instance built by getInstance.
	 */
	private static TtsManager mTtsManager = null;
	public final int TYPE_TTS_LOCAL = 1;
	public final int TYPE_TTS_CLOUND = 2;
	private int TYPE_TTS;
	private Handler handler;
	private final int START_STATE = 3;
	private final int STOP_STATE = 4;
	/**
	 * STATE starts at 5, meaning never started, and start accepts that value alongside STOP_STATE.
	 */
	private int STATE = 5;
	/**
	 * Last non-null payload from the engine. A message without an object leaves the previous bytes
	 * here, and those are what getData receives.
	 */
	private byte[] mData;

	TtsManager(Context context) {
		mContext = context;
		mPath = mContext.getApplicationContext().getFilesDir()
				.getAbsolutePath()
				+ "/";
		mTtsEngine = new QEngine();
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.obj != null) {
					mData = (byte[]) msg.obj;
				}
				
				switch (msg.what) {
				// engine: synthesis started
				case 20:
					if (mListener != null) {
						mListener.ttsStart();
					}
					break;
				// engine: synthesized audio data
				case 21:

					if (mListener != null) {
						mListener.getData(mData);
					}

					break;

				// engine: synthesis finished
				case 22:
					if (mListener != null) {
						mListener.ttsEnd();
					}

					break;

				default:
					break;
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Each call builds a fresh manager and engine and overwrites mTtsManager.
	 */
	public static TtsManager getInstance(Context context) {
		mTtsManager = new TtsManager(context);
		return mTtsManager;
	}

	public void setListener(GalretraTtsListener listener) {
		mListener = listener;
	}

	public interface GalretraTtsListener {
		void ttsStart();

		void ttsEnd();

		void getData(byte[] data);
	}

	/**
	 * Rejects a zero session, then picks the local or cloud resource by type, with default
	 * settings of volume 3, speed 0.9 and pitch 1.3. Any other type skips the check and keeps
	 * mResTts as it is. The engine's init result is recorded in initSuccessed and returned.
	 */
	public boolean init(long session, int type) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		TYPE_TTS = type;
		switch (type) {
		case TYPE_TTS_LOCAL:
			mResTts = "role=tts;cfg=" + mPath
					+ "qvoice/localtts.meimei.v0.0.7.bin" + ";use_bin=1;"
					+ "res=girl;tts_volume=3;tts_speed=0.9;tts_pitch=1.3;";
			if (!checkRecBin(mPath + "qvoice/localtts.meimei.v0.0.7.bin",
					"本地合成资源不存在!")) {
				Log.e(TAG, "本地合成资源不存在!");
				return false;
			}
			break;

		case TYPE_TTS_CLOUND:
			mResTts = "role=tts;cfg=" + mPath + "qvoice/cldtts.v0.0.7.bin"
					+ ";use_bin=1;" + "res=girl;tts_volume=3;tts_speed=0.9;tts_pitch=1.3;";
			if (!checkRecBin(mPath + "qvoice/cldtts.v0.0.7.bin", "云端合成资源不存在!")) {
				Log.e(TAG, "云端合成资源不存在!");
				return false;
			}
			break;

		default:
			break;
		}
		boolean ret = mTtsEngine.init(session, mResTts, handler);
		if (ret) {
			initSuccessed = true;
		} else {
			initSuccessed = false;
			Log.e(TAG, " init failed");
		}
		return ret;
	}

	/**
	 * Same as the two-argument init, but ttsPath is the resource for either type.
	 */
	public boolean init(long session, int type, String ttsPath) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		TYPE_TTS = type;
		switch (type) {
		case TYPE_TTS_LOCAL:
			mResTts = "role=tts;cfg=" + ttsPath + ";use_bin=1;"
					+ "res=girl;tts_volume=3;tts_speed=0.9;tts_pitch=1.3;";
			if (!checkRecBin(ttsPath, "本地合成资源不存在!")) {
				Log.e(TAG, "本地合成资源不存在!");
				return false;
			}
			break;

		case TYPE_TTS_CLOUND:
			mResTts = "role=tts;cfg=" + ttsPath + ";use_bin=1;"
					+ "res=girl;tts_volume=3;tts_speed=0.9;tts_pitch=1.3;";
			if (!checkRecBin(ttsPath, "云端合成资源不存在!")) {
				Log.e(TAG, "云端合成资源不存在!");
				return false;
			}
			break;

		default:
			break;
		}
		boolean ret = mTtsEngine.init(session, mResTts, handler);
		if (ret) {
			initSuccessed = true;
		} else {
			initSuccessed = false;
			Log.e(TAG, " init failed");
		}
		return ret;
	}

	/**
	 * For example, setVoice(3, 0.9, 1.3) sends tts_volume=3.0;tts_speed=0.9;tts_pitch=1.3;, which
	 * matches init's defaults. It returns false before a successful init or when the engine
	 * returns non-zero.
	 */
	public boolean setVoice(double volume, double speed, double pitch) {
		if (initSuccessed) {
			String param = "tts_volume=" + volume + ";tts_speed="
					+ speed + ";tts_pitch=" + pitch + ";";

			int ret = mTtsEngine.set(param);
			if (ret == 0) {
				return true;
			} else {
				Log.e(TAG, "set voice failed");
				return false;
			}

		} else {
			return false;
		}
	}

	public boolean start(String ttsTxt) {
		// only from the stopped or the initial state
		if (STATE != STOP_STATE && STATE != 5) {
			return false;
		}
		if (!initSuccessed) {
			Log.e(TAG, "engine not init!");
			return false;
		}
		
		int ret = mTtsEngine.start();
		if (ret != 0) {
			return false;
		}
		ret = mTtsEngine.feed(ttsTxt.getBytes(), QEngine.FeedType.QENGINE_FEED_END);
		// STATE is set before the feed result is checked, so after a failed feed the manager stays
		// in START_STATE and stop must run before another start.
		STATE = START_STATE;
		if (ret != 0) {
			Log.e(TAG, "feed txt failed");
			return false;
		}

		return true;
	}

	public boolean stop() {
		if (STATE != START_STATE) {
			return false;
		}
		// The engine's end message does not change STATE, so this is the only way back to
		// STOP_STATE, and it needs both cancel and reset to succeed.
		boolean ret = mTtsEngine.cancelEngine();
		if (ret) {
			int result = mTtsEngine.reset();
			if (result != 0) {
				Log.e(TAG, "reset failed ");
				return false;
			} else {
				STATE = STOP_STATE;
				return true;
			}
		} else {
			Log.e(TAG, "set stop failed");
			return false;
		}
	}

	/**
	 * Only destroys the engine and clears mTtsManager; this class owns no player and no thread.
	 */
	public void delete() {
		mTtsEngine.destory();
		mTtsManager = null;
	}

	/**
	 * Unpacks the raw zip into the files directory unless the qvoice directory already exists,
	 * then removes the zip.
	 */
	public void copyRes(int id) {
		String qVoice = mPath + "qvoice";
		String zipPath = mPath + "qvoice.zip";
		if (!FileUtils.existes(qVoice)) {
			try {
				InputStream inputStream = mContext.getResources()
						.openRawResource(id);
				try {
					FileUtils.copyFile2(zipPath, inputStream);
				} finally {
					inputStream.close();
				}
				ZipUtils.unZip(mPath, zipPath);
				FileUtils.rmFile(zipPath);
			} catch (IOException e) {
				e.printStackTrace();
				// What was unpacked goes, so that the next call unpacks again.
				FileUtils.rmFile(qVoice);
			}
		}
	}
	
	/**
	 * Returns whether path exists, and shows notice as a toast when it does not.
	 */
	private boolean checkRecBin(String path, String notice) {

		if (FileUtils.existes(path)) {
			return true;
		} else {
			ToastUtils.show(mContext, notice);
			return false;
		}
	}
}
