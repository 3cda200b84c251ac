/*
 * Wraps a QEngine for semantic understanding of text. An init call sets a role=semdlg resource in
 * one of three ways: a local or cloud file from the built-in qvoice folder, a caller path, or a
 * full parameter string. start wraps the text in a small JSON object and feeds it to the engine,
 * and it returns false until some init has succeeded. Results and timeouts reach a main-looper
 * Handler that calls a listener, which is static and shared by all instances. getInstance keeps
 * one instance until delete destroys the engine and clears it.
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

/**
 * 语音语义辅助类
 *
 */
public class NluHelper {
	
	private String TAG = "qtk-" + NluHelper.class.getSimpleName();
	private Context mContext = null;
	private Handler mHandler;
	private QEngine mNluEngine;

	/**
	 * Returned by getInstance; delete sets it to null so the next call builds a new helper.
	 */
	private static NluHelper mCldNluHelper = null;
	/**
	 * Last non-null handler payload; a message without obj reuses it.
	 */
	private byte[] mData;
	private String mPath;
	/**
	 * Static, so the last listener set serves every instance.
	 */
	private static GalretraNluListener listener = null;
	private String mResNlu;

	/**
	 * 引擎参数类型，本地
	 */
	public final int TYPE_NLU_LOCAL = 1;
	/**
	 * 引擎参数类型，云端
	 */
	public final int TYPE_NLU_CLOUND = 2;

	/**
	 * Unlike the evaluation helper, this creates no thread; all work runs on the caller's thread
	 * and the handler.
	 */
	NluHelper(Context context) {
		mContext = context;
		mPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
		mNluEngine = new QEngine();
		mHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {

				if (null != msg.obj)
					mData = (byte[]) msg.obj;

				switch (msg.what) {
					// 语义结果
					case 30: {

						// Decoded with the platform default charset.
						String result = new String(mData);
						if (null != listener) {
							listener.getResult(result);
						}
					}
					break;

					// 超时无响应
					case 50: {
						if (null != listener) {
							listener.noResponse();
						}
					}
					break;
				}

				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 获取NluHelper类对象
	 * 
	 * @param context
	 *            上下文对象
	 * 
	 * @return NluHelper 实例对象
	 */
	public static NluHelper getInstance(Context context) {

		// Later calls return the stored instance and ignore their context.
		if (mCldNluHelper == null) {

			mCldNluHelper = new NluHelper(context);
		}

		return mCldNluHelper;
	}

	/**
	 * 外部必须初始化该对象，对外接口回调
	 * 
	 * @param listener
	 *            语音语义接口对象
	 */
	public void setListener(GalretraNluListener listener) {

		this.listener = listener;

	}

	public static interface GalretraNluListener {

		/**
		 * 语音语义的结果回调接口
		 * 
		 * @param result
		 *            返回结果
		 */
		void getResult(String result);

		/**
		 * 超时无响应回调接口
		 */
		void noResponse();
	}

	/**
     ******************************* 创建引擎 ***************************************/


	/**
	 * 内置本地资源配置文件
	 *
	 * @param session 本次会话Session
	 * @param type 类型，本地，云端
	 *
	 * @return 返回值：true 或 false
	 */
	public boolean init(long session, int type) {

		// A zero session is refused before any file check.
		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}

		switch (type) {
			case TYPE_NLU_LOCAL:
				// A type other than 1 or 2 matches no case and leaves mResNlu unchanged before
				// init uses it.
				mResNlu = "role=semdlg;" + "cfg=" + mPath + "qvoice/localsemdlg.bin;"
						+ "use_bin=1;" + "active_when_start=0;"+"use_json=1;";

				if (!checkRecBin(mPath+"qvoice/localsemdlg.bin",
						"本地语义资源不存在!")) {
					Log.e(TAG, "本地语义资源不存在!");
					return false;
				}
				break;

			case TYPE_NLU_CLOUND:

				mResNlu = "role=semdlg;" + "cfg=" + mPath + "qvoice/cldsemdlg.v.0.7.bin;"
						+ "use_bin=1;" + "active_when_start=0;"+"use_json=1;";

                if (!checkRecBin(this.mPath+"qvoice/cldsemdlg.v.0.7.bin",
                        "云端语义资源不存在!")) {
                    Log.e(TAG, "云端语义资源不存在!");
                    return false;
                }
				break;
		}

		// The engine is given the handler, which turns its messages into listener calls.
		boolean isReady = mNluEngine.init(session, mResNlu, mHandler);
		Log.d(TAG, "init:" + isReady);

		// initSuccessed is what start checks; a failed re-init clears it.
		if (isReady) {
			initSuccessed = true;
			return true;

		} else {
		    initSuccessed = false;
			Log.e(TAG, " init failed");
			return false;
		}
	}


	/**
	 * 外部传入配置文件方式
	 *
	 * @param session 本次会话Session
	 * @param type 类型，本地，云端
	 * @param resPath 资源配置路径
	 *
	 * @return 返回值：true 或 false
	 */
	public boolean init(long session, int type, String resPath) {

		if (session == 0) {
			Log.e(TAG, "init session failed");
			return false;
		}

		switch (type) {

			case TYPE_NLU_LOCAL:
				// Both types build the same string from resPath, so type only chooses the toast
				// text.
				mResNlu = "role=semdlg;" + "cfg=" + resPath + ";" + "use_bin=1;"
						+ "active_when_start=0;" + "use_json=1;";
				if (!checkRecBin(resPath,
						"本地语义资源不存在!")) {
					Log.e(TAG, "本地语义资源不存在!");
					return false;
				}
				break;

			case TYPE_NLU_CLOUND:

				mResNlu = "role=semdlg;" + "cfg=" + resPath + ";"
						+ "use_bin=1;" + "active_when_start=0;" + "use_json=1;";

				if (!checkRecBin(resPath,  "云端语义资源不存在!")) {
					Log.e(TAG, "云端语义资源不存在!");
					return false;
				}

				break;
		}

		boolean isReady = mNluEngine.init(session, mResNlu, mHandler);
		if (isReady) {
		    initSuccessed = true;
			return true;

		} else {
            initSuccessed = false;
			Log.e(TAG, " init failed");
			return false;
		}

	}

    /**
     * 全参数配置初始化方式
     *
     * @param session 本次会话Session
     * @param params 资源配置参数
     *
     * @return 返回值：true 或 false
     */
    public boolean init(long session, String params) {

        if (session == 0) {
            Log.e(TAG, "init session failed");
            return false;
        }

        // params goes to the engine as given, with no file check.
        boolean isReady = mNluEngine.init(session, params, mHandler);
        if (isReady) {
			initSuccessed = true;
            return true;

        } else {
			initSuccessed = false;
            Log.e(TAG, " init failed");
            return false;
        }

    }

	/**
	 * Set by all three init methods and read by start.
	 */
	private boolean initSuccessed=false;

	/**
	 * 获取语音语义识别的结果信息
	 * 
	 * @param input
	 *            语义理解的目标string输入
	 *
	 * @return 返回值：true 或 false
	 */
	public boolean start(String input) {
	    if (initSuccessed) {

            // 转义反斜杠、引号和换行、回车、制表符，保证拼出的 JSON 合法
            String text = input == null ? null : input.replace("\\", "\\\\").replace("\"", "\\\"")
                    .replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
            // For input say "hi" the bytes fed are {"rec":"say \"hi\""}; a null input gives
            // {"rec":"null"}.
            input = "{\"rec\":\"" + text + "\"" + "}";

            // The engine starts before the text is fed, and the feed is sent even if start failed.
            // Its result is ignored, so only start's result is returned; getBytes uses the default
            // charset.
            int ret = mNluEngine.start();
            mNluEngine.feed(input.getBytes(), QEngine.FeedType.QENGINE_FEED_DATA);

            if (ret == 0) {
                return true;

            } else {
                Log.e(TAG, " start failed !");
                return false;
            }
        }
        Log.e(TAG, " engine not init !");
		return false;
	}

	/**
	 * 停止语音语义识别
	 *
	 * @return 返回值：true 或 false
	 */
	public boolean stop() {
		// Keeps no state and does not check initSuccessed, so stop can be called any number of
		// times.
		int ret = mNluEngine.reset();
		if (ret == 0) {
			return true;
		} else {
			Log.e(TAG, " stop failed");
			return false;
		}
	}

	/**
	 * 语音语义销毁资源
	 * 
	 */
	public void delete() {
		// Clears the stored instance so the next getInstance builds a new helper and engine.
		mNluEngine.destory();
		mCldNluHelper = null;
	}

	/**
	 * 拷贝本地离线资源
	 * 
	 * @param resId
	 *            本地离线资源
	 */
	public void copyRes(int resId) {

		String res = "qvoice";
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
			} catch (IOException e1) {
				e1.printStackTrace();
				// What was unpacked goes, so that the next call unpacks again.
				FileUtils.rmFile(mPath + res);
			}
		}
	}

	/**
	 * Returns whether fn exists; when it does not, shows txt as a toast.
	 */
	private boolean checkRecBin(String fn, String txt) {

		if (!FileUtils.existes(fn)) {
			ToastUtils.show(mContext, txt);
			return false;
		}

		return true;
	}

}
