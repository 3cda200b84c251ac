/*
 * Drives a single processing engine that takes microphone audio, or audio pushed through feedData.
 * The engine posts speech, wake-up, cancel, direction and processed-audio messages to a
 * main-thread Handler, which forwards them to one static listener. A background thread waits on a
 * semaphore and reads the recorder while mStart is set, feeding each buffer to the engine;
 * start(), stop() and delete() release the semaphore to wake it. Calls go getInstance, copyRes,
 * init, start/stop pairs, then delete, which clears the singleton.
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

public class BfioHelper {
	private final String TAG = "qtk-" + BfioHelper.class.getSimpleName();

	/**
	 * Static, so one listener is shared across instances and survives delete().
	 */
	private static GalretraBfioListener mListener = null;

	private static BfioHelper mBfioHelper = null;
	private final int START_STATE = 0;
	private final int STOP_STATE = 1;
	public final int TYPE_ASR_LOCAL = 2;
	public final int TYPE_ASR_CLOUND = 3;

	private boolean initSuccessed = false;
	private Thread mRecordThread;
	/**
	 * Starts at 10, equal to STOP_STATE + 9, the value start() accepts besides STOP_STATE, so the
	 * first start() works.
	 */
	private int STATE = 10;
	private QEngine mBfioEngine;
	private Context mContext;
	private Handler mHandler;
	private String mPath;
	private byte[] mData = null;
	private String mResBfio;
	byte[] mRecordWav = null;
	private volatile boolean mRunning;
	private volatile boolean mStart;
	private boolean mIsUseRecord;
	private Semaphore mSem;
	private QAudio mAudio;
	private FileOutputStream mWavFile;

	BfioHelper(Context context) {

		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath()
				+ "/";
		mBfioEngine = new QEngine();
		mSem = new Semaphore(0);
		mAudio = new QAudio();
		mIsUseRecord = true;
		mRunning = true;
		mStart = false;

		// The engine gets this Handler in init, so its messages run here on the main thread; mData
		// keeps the last non-null payload, which a message without one reuses.
		mHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {

				if (msg.obj != null) {
					mData = (byte[]) msg.obj;
				}
				switch (msg.what) {

				case 0:// 语音开始
					if (mListener != null) {
						mListener.onSpeechStart();
					}
					break;
				case 2:// 语音结束
					if (mListener != null) {
						mListener.onSpeechEnd();
					}
					break;
				// The listener receives the engine's processed audio here; the raw recorder
				// buffers go only to the engine.
				case 1:// 处理后的音频数据
					if (mListener != null) {
						mListener.getData(mData);
					}
					break;
				case 3:// 唤醒
					if (mListener != null) {
						mListener.wakeUP();
					}
					break;
				case 4:// 取消识别
					if (mListener != null) {
						mListener.cancelAsr();
					}
					break;
				case 5:// 声源方向
					if (mListener != null) {
						// The direction payload is decoded as text with the platform default
						// charset.
						mListener.direction(new String(mData));
					}
					break;

				default:
					break;
				}

				super.handleMessage(msg);
			}
		};

		mRecordThread = new Thread(new Runnable() {
			public void run() {
				run_thr();
			}
		});
		mRecordThread.start();
	}

	/**
	 * Reads the recorder while mStart is set, reporting volume on this thread and feeding each
	 * buffer to the engine. Otherwise it blocks on the semaphore until start(), stop() or delete()
	 * releases it, and it exits once mRunning is false.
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
					// Volume is reported at most about every 100 ms: a buffer 120 ms after the
					// last report is reported and resets time1, one 80 ms after is not.
					if (time2 - time1 > 100) {
						if (mListener != null) {
							mListener.getVolume(volume);
						}
						time1 = time2;
					}

					mBfioEngine.feed(mRecordWav,
							QEngine.FeedType.QENGINE_FEED_DATA);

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

	public static BfioHelper getInstance(Context context) {

		if (mBfioHelper == null) {
			synchronized (BfioHelper.class) {
				if (mBfioHelper == null) {
					mBfioHelper = new BfioHelper(context);
				}
			}
		}

		return mBfioHelper;
	}

	public void setListener(GalretraBfioListener listener) {
		mListener = listener;
	}

	/**
	 * resBfio goes to the engine as given; only audio.cfg under the files directory is checked,
	 * with a toast when missing. initSuccessed becomes true only if the engine init succeeds.
	 */
	public boolean init(long session, String resBfio) {
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}
		// 根据录音管道判断audio.cfg配置文件是否存在
		if (!checkRecBin(mPath + "qvoice/" + "audio.cfg", "audio.cfg 配置文件不存在！")) {
			Log.e(TAG, "audio.cfg 配置文件不存在！");
			return false;
		}
		boolean suc = mAudio.newAudio(session, mPath + "qvoice/" + "audio.cfg");
		Log.d(TAG, "audio new:" + suc);
		if (!suc) {
			Log.e(TAG, "new audio failed");
			return false;
		}
		suc = mBfioEngine.init(session, resBfio, mHandler);
		if (suc) {
			initSuccessed = true;
			return true;
		} else {
			initSuccessed = false;
			Log.e(TAG, "asr init failed！");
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

		// Runs only after a successful init and from the stopped (1) or initial (10) state.
		if ((STATE == STOP_STATE || STATE == STOP_STATE + 9)
				&& initSuccessed) {
			int isok = mBfioEngine.start();
			if (0 == isok) {
				if (isUseRecord) {
					mIsUseRecord = true;
					mAudio.startRecord();
					mStart = true;
					mSem.release();
				} else {
					mIsUseRecord = false;
				}
				STATE = START_STATE;
				return true;
			} else {
				Log.e(TAG, "asr start failed！");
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

		// Accepts data only while started without recording; true when the engine feed returns 0.
		if ((STATE == START_STATE) && (!mIsUseRecord)) {
			initSuccessed = true;

			return mBfioEngine.feed(data, QEngine.FeedType.QENGINE_FEED_DATA) == 0;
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

			if (mIsUseRecord) {
				mStart = false;
				mSem.release();
				mAudio.stopRecord();
			}
			mBfioEngine.feed(null, QEngine.FeedType.QENGINE_FEED_END);
			mBfioEngine.cancelEngine();
			int reset = mBfioEngine.reset();
			// STATE moves to stopped whatever reset returns; the return value only reports whether
			// reset gave 0.
			STATE = STOP_STATE;
			return reset == 0;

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
		// Cleared before the release so the woken thread exits its loop. join() waits for it, so
		// teardown follows its last read and feed.
		mRunning = false;
		try {

			mSem.release();
			mRecordThread.join();

			if (mStart && mIsUseRecord) {
				mStart = false;
				mAudio.stopRecord();
			}
			mAudio.deleteAudio();

			mBfioEngine.destory();
			// Clearing the singleton makes the next getInstance() build a new helper.
			mBfioHelper = null;

		}

		catch (InterruptedException e) {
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

		String fn = mPath + res;
		// The qvoice folder marks a finished unpack. When it is absent, the raw archive is copied
		// to qvoice.zip, unpacked into the files directory and deleted.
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
	 * 创建保存音频的pcm文件夹
	 */
	public void createWavFile() {
		File file = new File("/sdcard/qvoice/");
		if (!file.exists() && !file.isDirectory())
			file.mkdir();

		try {
			// The stream is opened without append, so each call truncates mic.pcm; on failure
			// mWavFile keeps its earlier value.
			mWavFile = new FileOutputStream("/sdcard/qvoice/" + "mic" + ".pcm");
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
			// Written only when createWavFile() could open the stream.
			if (mWavFile != null) {
				mWavFile.write(wavData, 0, wavData.length);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

    private boolean checkRecBin(String fn, String txt) {
        if (!FileUtils.existes(fn)) {
            ToastUtils.show(mContext, txt);
            return false;
        }
        return true;
    }

	/**
	 * getVolume is called on the recording thread; all other callbacks come through the
	 * main-thread Handler.
	 */
	public interface GalretraBfioListener {

		void onSpeechStart();
		void onSpeechEnd();
		void getData(byte[] data);
		void wakeUP();
		void cancelAsr();
		void direction(String txt);
		void getVolume(int voice);
	}
}
