/*
 * Runs a two-stage speech pipeline. Microphone audio, or audio pushed through feedData, goes into
 * a voice-activity engine, and the messages both engines post to a main-thread Handler start, feed
 * and end a second recognition engine, whose results go to one static listener. A background
 * thread waits on a semaphore and reads the recorder while mStart is set; start(), stop() and
 * delete() release the semaphore to wake it. Calls go getInstance, copyRes, init, then start/stop
 * pairs, and finally delete, which clears the singleton so the next getInstance builds a new
 * helper.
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Semaphore;

public class AsrHelper {
	private String TAG = "qtk-" + AsrHelper.class.getSimpleName();

	/**
	 * Static, so one listener is shared by every instance, and it survives delete() and a later
	 * getInstance().
	 */
	private static GalretraAsrListener mListener = null;

	private static AsrHelper mCldAsrHelper = null;
	private final int START_STATE = 0;
	private final int STOP_STATE = 1;
	public final int TYPE_ASR_LOCAL = 2;
	public final int TYPE_ASR_CLOUND = 3;

	private boolean initSuccessed = false;
	private Thread mRecordThread = null;
	/**
	 * Starts at 4, which equals STOP_STATE + 3, the second value start() accepts, so the first
	 * start() works before any stop().
	 */
	private int STATE = 4;
	private QEngine mAsrEngine = null;
	private QEngine mVadEngine = null;
	private Context mContext = null;
	private Handler mHandler = null;
	private String mPath = "";
	private byte[] mData = null;
	private String mResCldAsr = "";
	private String mResVad = "";
	/**
	 * Last buffer read by the recording thread; only that thread writes it.
	 */
	byte[] mRecordWav = null;
	private volatile boolean mRunning;
	private volatile boolean mStart;
	private boolean mIsUseRecord;
	/**
	 * Starts with no permits, so the recording thread blocks until start() or delete() releases
	 * one.
	 */
	private Semaphore mSem;
	private QAudio mAudio = null;
	private FileOutputStream mWavFile;

	AsrHelper(Context context) {

		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/";
		mAsrEngine = new QEngine();
		mVadEngine = new QEngine();
		mAudio = new QAudio();
		mSem = new Semaphore(0);
		mIsUseRecord = true;
		mRunning = true;
		mStart = false;

		// Both engines are given this Handler in init, so their messages are handled here on the
		// main thread, in posting order. mData keeps the last non-null payload, so a message
		// without one reuses the previous bytes.
		mHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {

				if (msg.obj != null) {
					mData = (byte[]) msg.obj;
				}

				switch (msg.what) {
				// Speech onset, whichever engine posts it, opens a recognition turn; the following
				// code-1 buffers go to the recognizer, and code 2 ends its input and resets it.
				case 0:// 语音开始
					if (mListener != null) {
						mListener.onSpeechStart();
					}
					mAsrEngine.start();
					break;
				case 1:// 数据处理之后的反馈原始数据
					mAsrEngine.feed(mData, QEngine.FeedType.QENGINE_FEED_DATA);
					break;
				case 2:// 语音结束
					if (mListener != null) {
						mListener.onSpeechEnd();
					}
					mAsrEngine.feed(null, QEngine.FeedType.QENGINE_FEED_END);
					mAsrEngine.reset();
					break;
				case 10:// 最终识别结果
					// Payload bytes are decoded with the platform default charset.
					String result = new String(mData);
					if (mListener != null) {
						mListener.finalResult(result);
					}
					break;
				case 11:// 中间识别结果
					String str = new String(mData);
					if (mListener != null) {
						mListener.hintResult(str);
					}

					break;
				case 50:// 无响应
					if (mListener != null) {
						mListener.noResponse(new String(mData));
					}
					break;
				default:
					break;
				}

				super.handleMessage(msg);
			}
		};

		// The thread starts at once but waits in run_thr() on the semaphore until start(true) or
		// delete() releases it.
		mRecordThread = new Thread(new Runnable() {
			public void run() {
				run_thr();
			}
		});
		mRecordThread.start();
	}

	/**
	 * Reads the recorder on its own thread while mStart is set, reporting volume and raw buffers
	 * to the listener on this thread, not the main one, and feeding each buffer to the VAD engine.
	 * When mStart is clear it blocks on the semaphore; once delete() clears mRunning and releases
	 * it, the loop ends.
	 */
	void run_thr() {

		try {
			mSem.acquire();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}

		long time1 = System.currentTimeMillis();
		while (mRunning) {
			if (mStart) {
				mRecordWav = mAudio.readRecordData();
				long time2 = System.currentTimeMillis();
				if (mRecordWav != null) {

					int volume = mAudio.calculateVolume(20, mRecordWav);
					// Throttles volume callbacks: a buffer 250 ms after the last report is
					// reported and resets time1, while one at 150 ms is skipped; the VAD still
					// gets every buffer.
					if (time2 - time1 > 190) {
						if (mListener != null) {
							mListener.getVolume(volume);
						}
						time1 = time2;
					}
					mVadEngine.feed(mRecordWav,
							QEngine.FeedType.QENGINE_FEED_DATA);
					// 增加录音原始的数据
					if (mListener != null) {
						mListener.getData(mRecordWav);
					}
				}

			} else {
				try {
					mSem.acquire();
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

	/**
	 * Double-checked creation; the Context of the first call is kept until delete() clears the
	 * instance.
	 */
	public static AsrHelper getInstance(Context context) {

		if (mCldAsrHelper == null) {
			synchronized (AsrHelper.class) {
				if (mCldAsrHelper == null)
					mCldAsrHelper = new AsrHelper(context);
			}
		}

		return mCldAsrHelper;
	}

	public void setListener(GalretraAsrListener listener) {
		mListener = listener;
	}

	/**
	 * Checks the session, audio.cfg and the resource files under the files directory, showing a
	 * toast for any missing file. It then creates the recorder, inits VAD and, only if that
	 * succeeds, ASR. An unknown type leaves mResCldAsr unchanged, empty on first use.
	 * initSuccessed becomes true only when both engines init.
	 */
	public boolean init(long session, int type) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		// 根据录音管道判断audio.cfg配置文件是否存在
		if (!checkRecBin(mPath + "qvoice/" + "audio.cfg", "audio.cfg 配置文件不存在！")) {
			return false;
		}

		boolean suc = mAudio.newAudio(session, mPath + "qvoice/" + "audio.cfg");
		Log.d(TAG, "audio new:" + suc);
		if (!suc) {
			Log.e(TAG, "new audio failed");
			return false;
		}
		switch (type) {
		case TYPE_ASR_LOCAL:
			mResCldAsr = "role=asr" + ";" + "cfg=" + "/sdcard/localasr.bin"
					+ ";" + "use_json=1" + ";" + "min_conf=1.9" + ";";
			// 离线识别资源是否存在
			if (!checkRecBin("/sdcard/localasr.bin", "离线识别资源不存在！")) {
				return false;
			}
			break;
		case TYPE_ASR_CLOUND:
			mResCldAsr = "role=asr" + ";" + "cfg=" + mPath
					+ "qvoice/cldasr.v0.0.7.bin" + ";" + "use_json=1" + ";"
					+ "min_conf=1.9" + ";";
			// 在线识别资源是否存在
			if (!checkRecBin(mPath + "qvoice/cldasr.v0.0.7.bin", "在线识别资源不存在！")) {
				return false;
			}
			break;
		default:
			break;
		}
		mResVad = "role=vad" + ";" + "cfg=" + mPath
				+ "qvoice/vad.1.0.android.bin" + ";" + "use_bin=1" + ";"
				+ "left_margin=10" + ";" + "right_margin=10" + ";"
				+ "use_thread=1" + ";";
		// vad资源是否存在
		if (!checkRecBin(mPath + "qvoice/vad.1.0.android.bin", "vad资源不存在！")) {
			return false;
		}
		Log.d(TAG, "vad init begin");

		suc = mVadEngine.init(session, mResVad, mHandler);
		Log.d(TAG, "vad init:" + suc);
		if (suc) {
			suc = mAsrEngine.init(session, mResCldAsr, mHandler);
			if (suc) {
				initSuccessed = true;
				return true;
			} else {
				initSuccessed = false;
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Same sequence, but the caller's strings go to the engines as they are, and only cfgPath is
	 * checked for existence.
	 */
	public boolean init(long session, String cfgPath, String vadResPath,
			String asrResPath) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		Log.d(TAG, "audio cfg:" + cfgPath);
		// 根据录音管道判断audio.cfg配置文件是否存在
		if (!checkRecBin(cfgPath, "audio.cfg 配置文件不存在！")) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return false;
		}

		boolean suc = mAudio.newAudio(session, cfgPath);
		Log.d(TAG, "audio new:" + suc);
		if (!suc) {
			Log.e(TAG, "new audio failed");
			return false;
		}

		suc = mVadEngine.init(session, vadResPath, mHandler);
		if (suc) {
			suc = mAsrEngine.init(session, asrResPath, mHandler);
			if (suc) {
				initSuccessed = true;
				return true;
			} else {
				initSuccessed = false;
				Log.e(TAG, "asr init failed！");
				return false;
			}
		} else {
			Log.e(TAG, "vad init failed！");
			return false;
		}
	}

	/**
	 * 开始
	 *
	 * @param isUseRecord
	 *            是否录音
	 * @return 处理结果
	 */
	public boolean start(boolean isUseRecord) {

		// Runs only after a successful init and from the stopped (1) or initial (4) state; a
		// second start() while started returns false.
		if ((STATE == STOP_STATE || STATE == STOP_STATE + 3)
				&& initSuccessed) {
			int isok = mVadEngine.start();
			if (0 == isok) {
				// With recording, mStart is set before the release so the woken thread enters its
				// read loop; without it, audio must come through feedData().
				if (isUseRecord) {
					mIsUseRecord = true;
					boolean re = mAudio.startRecord();
					Log.d(TAG, "record start:" + re);
					mStart = true;
					mSem.release();
				} else {
					mIsUseRecord = false;
				}
				STATE = START_STATE;
				return true;
			} else {
				Log.d(TAG, "vad start failed!");
				return false;
			}
		} else {

			return false;
		}

	}

	/**
	 * 喂数据接口
	 *
	 * @param data
	 *            录音原始数据
	 * @return 返回true表示输入的数据正常；false表示参数值存在问题
	 */
	public boolean feedData(byte[] data) {

		// Accepts data only while started with isUseRecord false; true means the VAD feed returned
		// 0.
		if ((STATE == START_STATE) && (!mIsUseRecord)) {
			initSuccessed = true;

			return mVadEngine.feed(data, QEngine.FeedType.QENGINE_FEED_DATA) == 0;
		}
		return false;
	}

	/**
	 * 停止
	 *
	 * @return 处理结果
	 */
	public boolean stop() {

		if (STATE == START_STATE) {

			// mStart is cleared before the release, so the woken thread falls back to waiting on
			// the semaphore instead of reading the stopped recorder.
			if (mIsUseRecord) {
				mStart = false;
				mSem.release();
				mAudio.stopRecord();
			}
			mVadEngine.feed(null, QEngine.FeedType.QENGINE_FEED_END);
			int isok = mVadEngine.reset();
			if (0 == isok) {
				// 取消本次结果返回
				mAsrEngine.cancelEngine();
				isok = mAsrEngine.reset();
				if (0 == isok) {
					// STATE changes only if both resets return 0; otherwise it stays started, so
					// stop() may be called again.
					STATE = STOP_STATE;
					return true;
				} else {
					Log.e(TAG, "asr reset failed!");
					return false;
				}

			} else {
				Log.e(TAG, "vad reset failed!");
				return false;
			}

		} else {
			return false;
		}

	}

	/**
	 * 删除引擎
	 */
	public void delete() {

		// A second delete() finds the helper deleted already.
		if (!mRunning) {
			return;
		}
		// Cleared before the release so the woken thread leaves its loop. join() then waits for
		// it, so the recorder and engines are torn down only after its last read and feed.
		mRunning = false;
		try {

			mSem.release();
			mRecordThread.join();

			if (mStart && mIsUseRecord) {
				mStart = false;
				mAudio.stopRecord();
			}
			mAudio.deleteAudio();

			mVadEngine.destory();
			mAsrEngine.destory();
			// Clearing the singleton lets getInstance() build a fresh helper with new engines and
			// a new thread.
			mCldAsrHelper = null;

			mRecordThread = null;
		}

		catch (InterruptedException e) {
			Log.e(TAG, e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * copy资源
	 *
	 * @param resId
	 *            资源文件
	 */
	public void copyRes(int resId) {

		String res = "qvoice";

		// The unpacked qvoice folder is the marker: when it exists, the raw archive is not copied
		// again. Otherwise the archive is written to qvoice.zip, unpacked into the files directory
		// and then removed.
		String fn = mPath + res;
		if (!FileUtils.existes(fn)) {
			try {
				fn = mPath + "qvoice.zip";
				InputStream is = mContext.getResources().openRawResource(resId);
				try {
					FileUtils.copyFile2(fn, is);
				} finally {
					is.close();
				}
				ZipUtils.unZip(mPath, fn);
				FileUtils.rmFile(mPath + "qvoice.zip");
			} catch (IOException e) {
				e.printStackTrace();
				// What was unpacked goes, so that the next call unpacks again.
				FileUtils.rmFile(mPath + res);
			}
		}
	}

	/**
	 * 检查资源好否存在
	 *
	 * @param fn
	 *            资源文件名
	 * @param txt
	 *            提示语
	 */

	private boolean checkRecBin(String fn, String txt) {
		// Shows txt as a toast when the file is missing, so the user sees which resource is
		// absent.
		if (!FileUtils.existes(fn)) {
			ToastUtils.show(mContext, txt);
			return false;
		}
		return true;
	}

	/**
	 * 创建保存音频的pcm文件夹
	 */
	public void createWavFile() {
		File file = new File("/sdcard/qvoice/");
		if (!file.exists() && !file.isDirectory())
			file.mkdir();

		try {
			// The stream is opened without append, so each call truncates cldasr.pcm; on failure
			// mWavFile keeps its earlier value.
			mWavFile = new FileOutputStream("/sdcard/qvoice/" + "cldasr"
					+ ".pcm");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 保存音频数据
	 *
	 * @param wavData
	 *            音频数据
	 */
	public void saveWavData(byte[] wavData) {

		try {
			// Written only when createWavFile() could open the stream; the whole array is written.
			if (mWavFile != null) {
				mWavFile.write(wavData, 0, wavData.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * getVolume and getData are called on the recording thread; the other callbacks run on the
	 * main thread through the Handler.
	 */
	public interface GalretraAsrListener {

		void onSpeechStart();

		void onSpeechEnd();

		void finalResult(String fresult);

		void hintResult(String hresult);

		void getData(byte[] data);

		void noResponse(String Response);

		void getVolume(int voice);
	}

}
