/*
 * Wraps a QEngine evaluator and a QAudio recorder for English speech evaluation, using either the
 * built-in recorder or audio the caller feeds in. An init call builds a role=eval resource string
 * for one of six types, and it must succeed before start is accepted. A STATE field then lets
 * start and stop alternate, and delete ends everything. A background thread waits on a semaphore
 * until start releases it, then reads recorder buffers, reports volume and raw data to the
 * listener and feeds the buffers to the engine. Engine messages arrive on a main-looper Handler
 * that calls the listener, which is static and so shared by every instance.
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
import java.util.concurrent.Semaphore;

/**
 * 英语评测辅助类
 *
 */
public class EngEvalHelper {

    private final String TAG = "qtk-" + EngEvalHelper.class.getSimpleName();

    private Context mContext = null;
    /**
     * Static, so a listener set through any instance serves every instance, including the handlers
     * and recording threads of earlier ones.
     */
    private static GalretraEvalListener listener = null;
    /**
     * Holds the instance last built by getInstance; delete sets it to null.
     */
    private static EngEvalHelper mEngEvalHelper = null;

    private QEngine mEvalEngine;
    private QAudio mAudio;
    /**
     * Last non-null payload seen by the handler; a message without obj reuses the bytes kept from
     * an earlier message.
     */
    private byte[] mData;
    /**
     * App files directory with a trailing slash; the built-in init looks for its files under its
     * qvoice folder.
     */
    private String mPath;
    private String mRes;

    long session;

    /**
     * Type codes for both init methods; a value outside 1 to 6 matches no case and leaves mRes
     * unchanged before the engine init uses it.
     */
    public final int CLD_SENT_EVAL = 1;
    public final int CLD_WORD_EVAL = 2;
    public final int CLD_SPLP_EVAL = 3;
    public final int LOCAL_SENT_EVAL = 4;
    public final int LOCAL_WORD_EVAL = 5;
    public final int LOCAL_SPLP_EVAL = 6;


    /**
     * STATE starts at 9, the never-started value; start accepts 9 or STOP_STATE, and stop accepts
     * only START_STATE.
     */
    private final int START_STATE=7;
    private final int STOP_STATE=8;
    private int STATE=9;

    private Handler mHandler;
    /**
     * Both flags are volatile because the recording thread reads them while the caller's thread
     * writes them.
     */
    private volatile boolean mRunning;   //  录音线程运行标示
    private volatile boolean mStart;     //  录音线程录音状态标示
    private Thread mRecordThread;   //  录音线程
    /**
     * Written by the recording thread and read by stop on the caller's thread.
     */
    byte[] mRecordWav=null;     //  录音数据
    /**
     * Starts with no permits, so the thread blocks at first and after each recording; start with
     * the recorder and delete each release one permit.
     */
    private Semaphore mSem;     //  录音线程信号量

    private boolean initSuccessed = false;
    private boolean mIsUseRecorder = false;



    EngEvalHelper(Context context) {
        mContext = context;
        mPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/";
        mEvalEngine = new QEngine();
        mAudio = new QAudio();
        mSem = new Semaphore(0);

        mRunning = true;
        mStart = false;
        mHandler = new Handler(Looper.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {

                if (null != msg.obj)
                    mData = (byte[]) msg.obj;

                switch (msg.what) {
                    // 评测结果
                    case 40: {

                        // Decodes the payload with the platform default charset.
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

        // Started in the constructor, so every helper owns a thread that blocks until the first
        // recorder start or until delete.
        mRecordThread = new Thread(new Runnable() {
            public void run() {
                run_thr();
            }
        });
        mRecordThread.start();
    }

    /**
     * Loops while mRunning. While mStart is set, it reads, reports and feeds each buffer.
     * state_stop remembers that it was recording, so once mStart drops the thread parks on the
     * semaphore again.
     */
    void run_thr() {
        int vol = 0;
        boolean state_stop = false;
        try {
            // Released by start with the recorder, or by delete so the loop can see mRunning false
            // and end.
            mSem.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        long spaceTime = System.currentTimeMillis();
        long timestamp = 0;
        while (mRunning) {
            if (mStart) {
                mRecordWav=mAudio.readRecordData();
                timestamp = System.currentTimeMillis();
                if(mRecordWav!=null) {
                    vol = mAudio.calculateVolume(20, mRecordWav);
                    // Limits volume reports to one per more than 30 ms. With the last report at
                    // 1000, a read at 1020 is not reported, but one at 1031 is, and spaceTime
                    // moves to 1031.
                    if(timestamp - spaceTime > 30){
                        spaceTime = timestamp;
                        if(null != listener){
                            listener.getVolume(vol);
                        }
                    }

                    // Each non-null buffer is fed whether or not a volume report went out; the
                    // feed result is not checked.
                    mEvalEngine.feed(mRecordWav, QEngine.FeedType.QENGINE_FEED_DATA);
                    if (null != listener)
                        listener.getRecordData(mRecordWav);
                }

                state_stop = true;
            } else if (state_stop) {
                state_stop = false;
                try {
                    mSem.acquire();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 获取EngEvalHelper类对象
     *
     * @param context: 上下文对象
     * @return EngEvalHelper 实例对象
     */
    public static EngEvalHelper getInstance(Context context) {
        // Builds a new helper, with its own recording thread, on every call and replaces the
        // stored one.
        mEngEvalHelper = new EngEvalHelper(context);
        return mEngEvalHelper;
    }

    /**
     * 外部必须初始化该对象，对外接口回调
     *
     * @param listener: 英语评测回调接口对象
     */
    public void setListener(GalretraEvalListener listener) {
        this.listener = listener;
    }

    /******************************
     * 内置本地配置文件的方式
     ****************************************/


    /**
     * 录音获取相应配置资源
     *
     * @param session 本次会话Session
     * @param type    获取录音数据的资源配置类型
     * @return 返回值：true 或 false
     */
    public boolean init(long session, int type) {

        // A zero session is refused before any file or device is touched.
        if (session == 0) {
            Log.e("galretra", "init session failed");
            return false;
        }
        // checkRecBin also shows the message as a toast when the file is missing.
        if (!checkRecBin(mPath + "qvoice/audio.cfg", "audio.cfg 配置文件不存在！"))
            return false;

        // The audio device is created before the type switch, so a missing evaluation resource
        // makes init return false after newAudio has succeeded.
        boolean isAudioSuc = mAudio.newAudio(session, this.mPath + "qvoice/audio.cfg");

        if (!isAudioSuc) {
            Log.e("galretra", "new audio failed");
            return false;
        }

        switch (type) {

            case CLD_SENT_EVAL:
                // The engine takes its resource as key=value pairs, each ending in ';'; cfg names
                // the same file checked on the next line.
                mRes = "role=eval;" + "cfg=" + this.mPath + "qvoice/eval.snt.v2.cld.bin;";
                if (!checkRecBin(mPath + "qvoice/eval.snt.v2.cld.bin", "云端句子资源不存在！"))
                    return false;
                break;
            case CLD_WORD_EVAL:
                mRes = "role=eval;" + "cfg=" + this.mPath + "qvoice/eval.wrd.v2.cld.bin;";
                if (!checkRecBin(mPath + "qvoice/eval.wrd.v2.cld.bin", "云端单词资源不存在！"))
                    return false;
                break;
            case CLD_SPLP_EVAL:
                mRes = "role=eval;" + "cfg=" + this.mPath + "qvoice/eval.splp.v2.cld.bin;";
                if (!checkRecBin(mPath + "qvoice/eval.splp.v2.cld.bin", "云端模糊评测资源不存在！"))
                    return false;
                break;
            case LOCAL_SENT_EVAL:
                mRes = "role=eval;" + "cfg=" + this.mPath + "qvoice/eval.snt.robust.lc.bin;";
                if (!checkRecBin(mPath + "qvoice/eval.snt.robust.lc.bin", "离线句子资源不存在！"))
                    return false;
                break;
            case LOCAL_WORD_EVAL:
                mRes = "role=eval;" + "cfg=" + this.mPath + "qvoice/eval.wrd.q1.lc.bin;";
                if (!checkRecBin(mPath + "qvoice/eval.wrd.q1.lc.bin", "离线单词资源不存在！"))
                    return false;
                break;
            case LOCAL_SPLP_EVAL:
                mRes = "role=eval;" + "cfg=" + this.mPath + "qvoice/eval.splp.v1.lc.bin;";
                if (!checkRecBin(this.mPath + "qvoice/eval.splp.v1.lc.bin", "模糊评测资源不存在！"))
                    return false;
                break;
        }

        Log.d("galretra", "res:" + mRes);

        // The engine is given the handler above, which turns its messages into listener calls.
        boolean result = mEvalEngine.init(session, mRes, mHandler);

        Log.d("galretra", "init:" + result);

        // initSuccessed gates start; a failed re-init clears it.
        if (result) {
            initSuccessed = true;
            return true;
        } else {
            initSuccessed = false;
            Log.e(TAG, "init failed.");
            return false;
        }
    }

    /******************************
     * 外部传入配置文件的方式
     ****************************************/

    /**
     * 录音获取相应配置资源
     *
     * @param session 本次会话Session
     * @param type    获取录音数据的资源配置类型
     * @param resPath 获取录音数据的资源路径
     * @param cfgPath 获取录音数据的本地配置路径，默认audio.cfg
     * @return 返回值：true 或 false
     */
    public boolean init(long session, int type, String resPath, String cfgPath) {

        // Same steps as the built-in init, but the caller supplies full paths; every type builds
        // the same cfg string, so type only chooses the toast text.
        if (session == 0) {
            Log.e("galretra", "init session failed");
            return false;
        }
        if (!checkRecBin(cfgPath, "audio.cfg 配置文件不存在！"))
            return false;
        boolean isAudioSuc = mAudio.newAudio(session, cfgPath);

        if (!isAudioSuc) {
            Log.e("galretra", "new audio failed");
            return false;
        }
        switch (type) {
            case CLD_SENT_EVAL:
                mRes = "role=eval;" + "cfg=" + resPath + ";";
                if (!checkRecBin(resPath, "云端句子资源不存在！"))
                    return false;
                break;
            case CLD_WORD_EVAL:
                mRes = "role=eval;" + "cfg=" + resPath + ";";
                if (!checkRecBin(resPath, "云端单词资源不存在！"))
                    return false;
                break;
            case CLD_SPLP_EVAL:
                mRes = "role=eval;" + "cfg=" + resPath + ";";
                if (!checkRecBin(resPath, "云端模糊评测资源不存在！"))
                    return false;
                break;
            case LOCAL_SENT_EVAL:
                mRes = "role=eval;" + "cfg=" + resPath + ";";
                if (!checkRecBin(resPath, "离线句子资源不存在！"))
                    return false;
                break;
            case LOCAL_WORD_EVAL:
                mRes = "role=eval;" + "cfg=" + resPath + ";";
                if (!checkRecBin(resPath, "离线单词资源不存在！"))
                    return false;
                break;
            case LOCAL_SPLP_EVAL:
                mRes = "role=eval;" + "cfg=" + resPath + ";";
                if (!checkRecBin(resPath, "模糊评测资源不存在！"))
                    return false;
                break;
        }

        Log.d("galretra", "res:" + mRes);

        boolean result = mEvalEngine.init(session, mRes, mHandler);

        Log.d("galretra", "init:" + result);

        if (result) {
            initSuccessed = true;
            return true;
        } else {
            initSuccessed = false;
            Log.e("galretra", "init failed.");
            return false;
        }
    }


    /*************************** 启动引擎 **********************************************/

    /**
     * 录音获取原始数据录音接口
     *
     * @param isUseRecorder 是否使用内部录音机
     * @param input         获取录音数据的评测内容
     * @return 返回值：true 或 false
     */
    public boolean start(boolean isUseRecorder, String input) {

        // 仅在初始状态或停止状态下可启动
        if (!(STATE==STOP_STATE||STATE==9)||(!initSuccessed))
            return false;
        // For input hello this sets evaltxt="hello"; before the engine starts.
        String evalText = "evaltxt=" + "\"" + input + "\";";
        mEvalEngine.set(evalText);
        // With the recorder, recording begins and the thread wakes before the engine starts, so it
        // may read buffers while start runs.
        if (isUseRecorder) {
            mAudio.startRecord();
            mStart = true;
            mSem.release();
            mIsUseRecorder = true;
        } else {
            mIsUseRecorder = false;
        }
        // Zero means the engine started; any other value undoes the recorder start below.
        int startResult = mEvalEngine.start();
        if (startResult == 0) {
            STATE=START_STATE;
            return true;

        } else {
            // 引擎启动失败
            // The recorder started above stops again.
            if (isUseRecorder) {
                mStart = false;
                mAudio.stopRecord();
            }
            Log.e(TAG, "start failed.");
            return false;
        }

    }

    /**************************** 数据馈入引擎 **********************************/

    /**
     * 外部音频数据馈入接口
     *
     * @param data 准备采集的音频数据
     * @return 返回值：true 或 false
     */
    public boolean feedData(byte[] data) {
        boolean result = false;
        // Accepts data only while started and only when the caller, not the recorder, supplies the
        // audio.
        if(!(STATE==START_STATE)||(mIsUseRecorder))
            return false;
        initSuccessed = true;
        if (initSuccessed) {
            int feedResult = mEvalEngine.feed(data, QEngine.FeedType.QENGINE_FEED_DATA);
            if (feedResult == 0) {
                result = true;
            }
        }

        return result;
    }

    /**
     * 录音停止接口
     *
     * @return 返回值：true 或 false
     */
    public boolean stop() {
        // Only a started session can stop, so a second stop returns false.
        if (!(STATE==START_STATE))
            return false;
        if (mIsUseRecorder) {
            // mStart is cleared first so the thread stops reading before the recorder stops.
            mStart = false;
            mAudio.stopRecord();
        }
        // The END type closes the utterance: with the recorder its last buffer is fed again with
        // it, fed audio ends with no data.
        mEvalEngine.feed(mIsUseRecorder ? mRecordWav : null, QEngine.FeedType.QENGINE_FEED_END);
        // Only reset's result decides the outcome, and the END feed's result is ignored; success
        // moves STATE to STOP_STATE so start is allowed again.
        int stopResult = mEvalEngine.reset();
        if (stopResult == 0) {
            STATE=STOP_STATE;
            return true;

        } else {
            return false;
        }
    }

    /**
     * 释放相关录音评测对象
     *
     */
    public void delete() {
        // A second delete() finds the helper deleted already.
        if (!mRunning)
            return;
        // Cleared before the release so the woken thread leaves its loop instead of waiting again.
        mRunning = false;
        // Returns false and does nothing when no session is started.
        stop();
        try {
            mSem.release();
            // This waits for the recording thread to finish before the device and the engine are
            // deleted, so no read or feed reaches them.
            mRecordThread.join();
            mAudio.deleteAudio();
            mEvalEngine.destory();
            mEngEvalHelper = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the raw resource to qvoice.zip, unzips it into mPath and deletes the zip. It is
     * skipped whenever mPath/qvoice already exists, and must run before the built-in init so that
     * init's file checks succeed.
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
     * Returns whether fn exists; when it does not, shows txt as a toast, and the caller then
     * returns false.
     */
    private boolean checkRecBin(String fn, String txt) {

        if (!FileUtils.existes(fn)) {
            ToastUtils.show(mContext, txt);
            return false;
        }

        return true;
    }

    /**
     * 英语评测相关回调接口信息
     *
     */
    public interface GalretraEvalListener {

        /**
         * 超时无响应回调接口
         */
        void noResponse();

        /**
         * 英语评测结果回调接口
         *
         * @param result: 评测结果
         */
        void getResult(String result);

        /**
         * 录音相关返回的音量回调接口
         *
         * @param volume: 音量信息
         */
        void getVolume(int volume);

        /**
         * 录音相关返回的原始数据回调接口
         *
         * @param data: 录音原始数据
         */
        void getRecordData(byte[] data);

    }


}
