/*
 * Turns text into speech by feeding it to a QEngine and playing the synthesized audio through a
 * QAudio player. init must succeed before start; it opens the player and gives the engine a
 * resource string plus a main-looper handler. The engine's start, data and end messages arrive on
 * that handler, which forwards them to a handler on a dedicated feeder thread. That thread plays
 * each chunk, fires playStart on the first chunk and playEnd at the end, and returns STATE to
 * STOP_STATE. stop cuts playback and drops queued data, and delete releases the player, the engine
 * and the feeder thread.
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

public class TtsHelper {

    private final String TAG = "qtk-" + TtsHelper.class.getSimpleName();
    private QEngine mTtsEngine;
    private String mResTts;
    /**
     * Text of the current utterance; set by start, and set again by the feeder thread when the
     * engine reports that synthesis has begun.
     */
    private String mTtsTxt = "";
    /**
     * Copy of the text taken when synthesis begins; this is the text reported to playEnd.
     */
    private String mStopTxt = "";

    private Context mContext;
    private String mPath;
    /**
     * Static, so every instance shares one listener and a later setListener replaces it for all of
     * them; delete does not clear it.
     */
    private static GalretraTtsListener mListener = null;
    private boolean initSuccessed = false;
    /**
     * Holds the most recent instance built by getInstance.
     */
    private static TtsHelper mTtsHelper = null;
    private QAudio mAudio;
    public final int TYPE_TTS_LOCAL = 1;
    public final int TYPE_TTS_CLOUND = 2;
    private int TYPE_TTS;
    /**
     * Receives the engine's messages on the main thread; it is passed to QEngine.init.
     */
    private Handler handler;
    /**
     * Message codes for mHandler, the feeder thread's handler, kept apart from the engine's own
     * codes that arrive on handler.
     */
    private final int FEED_TTS_TXT = 3;
    private final int FEED_TTS_END = 4;
    private final int START_STATE = 5;
    private final int STOP_STATE = 6;
    /**
     * STATE's initial value 7 marks a helper that has never started, and start accepts it as well
     * as STOP_STATE.
     */
    private int STATE = 7;
    private final int FEED_TTS_START = 8;
    private final int FEED_TTS_STOP = 9;
    private final int FEED_TTS_DATA = 10;
    /**
     * Assigned inside FeedTTSData.run, so it stays null until the feeder thread has reached its
     * looper setup.
     */
    private Handler mHandler;

    private FeedTTSData feedTtsData;
    /**
     * Reused for each forward, and written only from the main-thread handler.
     */
    private Message message;

    TtsHelper(Context context) {
        mContext = context;
        // Files directory with a trailing slash; the qvoice resource paths are appended to it.
        mPath = mContext.getApplicationContext().getFilesDir()
                .getAbsolutePath()
                + "/";
        mTtsEngine = new QEngine();
        mAudio = new QAudio();
        Log.d(TAG, "maudio:" + mAudio);
        feedTtsData = new FeedTTSData();
        // The feeder thread is started at construction, before any init.
        feedTtsData.start();
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Audio bytes come in msg.obj; a message without an object leaves mData null.
                byte[] mData = null;
                if (msg.obj != null) {
                    mData = (byte[]) msg.obj;
                }
                switch (msg.what) {

                    // engine: synthesis started
                    case 20:
                        Log.d(TAG, "QENGINE_TTS_START");
                        // Forwards the current text so that the feeder thread records it when
                        // synthesis begins.
                        message = mHandler.obtainMessage();
                        message.what = FEED_TTS_START;
                        message.obj = mTtsTxt;
                        mHandler.sendMessage(message);
                        break;

                    // engine: synthesized audio data
                    case 21:
                        message = mHandler.obtainMessage();
                        message.what = FEED_TTS_DATA;
                        message.obj = mData;
                        mHandler.sendMessage(message);

                        // getData runs here on the main thread, while playStart and playEnd run on
                        // the feeder thread.
                        if (mListener != null) {
                            mListener.getData(mData);
                        }
                        break;

                    // engine: synthesis finished
                    case 22:
                        Log.d(TAG, "QENGINE_TTS_END");
                        message = mHandler.obtainMessage();
                        message.what = FEED_TTS_END;
                        // The end message's bytes, which may be null, are passed on to the final
                        // playData call.
                        message.obj = mData;
                        mHandler.sendMessage(message);
                        break;

                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private FileOutputStream mWavFile;

    /**
     * Each call builds a new helper, with its own engine, player and feeder thread, and overwrites
     * mTtsHelper; a caller that wants one instance must keep the returned reference.
     */
    public static TtsHelper getInstance(Context context) {
        mTtsHelper = new TtsHelper(context);
        return mTtsHelper;
    }

    public void setListener(GalretraTtsListener listener) {
        mListener = listener;
    }

    public interface GalretraTtsListener {
        void playStart(String str);

        void playEnd(String str);

        void getData(byte[] data);
    }

    /**
     * Has its own looper, so playback and the playStart and playEnd callbacks run in order on one
     * background thread, off the main thread.
     */
    private class FeedTTSData extends Thread {
        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler(Looper.myLooper()) {
                @Override
                public void dispatchMessage(Message msg) {
                    super.dispatchMessage(msg);
                    switch (msg.what) {
                        case FEED_TTS_START:
                            mAudio.playerSetFormat(16000, 1, 2);
                            mTtsTxt = (String) msg.obj;
                            mStopTxt = mTtsTxt;
                            break;

                        case FEED_TTS_DATA:
                            mAudio.playData((byte[]) msg.obj, 0, 0);
                            // Because of first, playStart fires only for the first chunk of an
                            // utterance, and not at all once STATE is STOP_STATE.
                            if (first && mListener != null && STATE != STOP_STATE) {
                                mListener.playStart(mTtsTxt);
                                first = false;
                            }
                            break;

                        case FEED_TTS_END:
                            mAudio.playData((byte[]) msg.obj, 1, 1);
                            // The engine is reset before the state stops, with a listener or
                            // without, so a start() that follows playEnd is not reset.
                            mTtsEngine.reset();
                            STATE = STOP_STATE;
                            // Re-arms playStart for the next utterance.
                            first = true;
                            if (mListener != null) {
                                mListener.playEnd(mStopTxt);
                            }
                            break;

                        default:
                            break;
                    }
                }
            };
            Looper.loop();
        }
    }

    /**
     * True until the first audio chunk of an utterance has been played; it is read and written
     * only on the feeder thread.
     */
    boolean first = true;

    /**
     * Needs a non-zero session and the extracted qvoice files, which copyRes can provide from a
     * raw zip. It checks audio.cfg, creates and starts the player, then picks the local or cloud
     * resource by type. Any other type skips the resource check and passes mResTts unchanged. It
     * returns the engine's init result, which also sets initSuccessed.
     */
    public boolean init(long session, int type) {
        if (session == 0) {
            Log.e(TAG, "init session failed");
            return false;
        }

        // When the file is missing, checkRecBin also shows the notice as a toast.
        if (!checkRecBin(mPath + "qvoice/audio.cfg", "audio.cfg 配置文件不存在！")) {
            Log.e(TAG, "audio.cfg 配置文件不存在！");
            return false;
        }
        boolean result = mAudio.newAudio(session, mPath + "qvoice/audio.cfg");
        Log.d(TAG, "audio new:" + result);
        if (!result) {
            Log.e(TAG, "new audio failed");
            return false;
        }
        mAudio.startPlay();
        TYPE_TTS = type;
        switch (type) {
            case TYPE_TTS_LOCAL:
                // The resource string carries the default voice settings, and setVoice can change
                // them after init.
                mResTts = "role=tts;cfg=" + mPath + "qvoice/localtts.meimei.v0.0.7.bin" + ";use_bin=1;" + "res=girl;tts_volume=2;tts_speed=1.0;tts_pitch=1.0;";
                if (!checkRecBin(mPath + "qvoice/localtts.meimei.v0.0.7.bin", "本地合成资源不存在!")) {
                    Log.e(TAG, "本地合成资源不存在!");
                    return false;
                }
                break;

            case TYPE_TTS_CLOUND:
                mResTts = "role=tts;cfg=" + mPath + "qvoice/cldtts.v0.0.7.bin" + ";use_bin=1;" + "res=girl;tts_volume=2;tts_speed=1.0;tts_pitch=1.0;";
                if (!checkRecBin(mPath + "qvoice/cldtts.v0.0.7.bin", "云端合成资源不存在!")) {
                    Log.e(TAG, "云端合成资源不存在!");
                    return false;
                }
                break;

            default:
                break;
        }
        // handler is passed so that the engine can post its start, data and end messages back to
        // this helper.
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
     * Follows the same sequence as the two-argument init, but uses caller-supplied paths for the
     * audio config and for the synthesis resource, and uses that one resource for both the local
     * and the cloud type.
     */
    public boolean init(long session, int type, String configPath, String ttsPath) {
        if (session == 0) {
            Log.e(TAG, "init session failed");
            return false;
        }

        if (!checkRecBin(configPath, "audio.cfg 配置文件不存在！")) {
            Log.e(TAG, "audio.cfg 配置文件不存在！");
            return false;
        }
        boolean result = mAudio.newAudio(session, configPath);
        if (!result) {
            Log.e(TAG, "new audio failed");
            return false;
        }
        mAudio.startPlay();
        TYPE_TTS = type;
        switch (type) {
            case TYPE_TTS_LOCAL:
                mResTts = "role=tts;cfg=" + ttsPath + ";use_bin=1;" + "res=girl;tts_volume=2;tts_speed=1.0;tts_pitch=1.0;";
                if (!checkRecBin(ttsPath, "本地合成资源不存在!")) {
                    Log.e(TAG, "本地合成资源不存在!");
                    return false;
                }
                break;

            case TYPE_TTS_CLOUND:
                mResTts = "role=tts;cfg=" + ttsPath + ";use_bin=1;" + "res=girl;tts_volume=2;tts_speed=1.0;tts_pitch=1.0;";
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
     * Returns false without touching the engine until an init has succeeded. For example,
     * setVoice(2, 1.0, 1.0) sends tts_volume=2.0;tts_speed=1.0;tts_pitch=1.0; because a double is
     * concatenated with a decimal point. The engine reports success with 0.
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

    /**
     * Accepted only when idle: before the first start, or after STATE has gone back to STOP_STATE
     * through stop or through the feeder thread's end handling. STATE becomes START_STATE only
     * after the engine has started.
     */
    public boolean start(String ttsTxt) {
        Log.d(TAG, "start STATE===:" + STATE);
        if (STATE != STOP_STATE && STATE != 7) {
            Log.e(TAG, "");
            return false;
        }
        Log.d(TAG, "initSuccessed:" + initSuccessed);
        if (!initSuccessed) {
            Log.e(TAG, "tts engine not stop");
            return false;
        }

        mTtsTxt = ttsTxt;
        int ret = mTtsEngine.start();
        if (ret != 0) {
            Log.e(TAG, "tts engien start failed");
            return false;
        }
        STATE = START_STATE;
        feedTxt(mTtsTxt);
        return true;
    }

    /**
     * The whole text goes in one feed call flagged QENGINE_FEED_END. A non-zero result is only
     * logged, and start still returns true.
     */
    void feedTxt(String ttsTxt) {
        int ret = mTtsEngine.feed(mTtsTxt.getBytes(), QEngine.FeedType.QENGINE_FEED_END);
        if (ret != 0) {
            Log.e(TAG, "feed txt failed");
        }
    }

    /**
     * Returns whether path exists; when it does not, the notice is shown to the user as a toast.
     */
    private boolean checkRecBin(String path, String notice) {

        if (FileUtils.existes(path)) {
            return true;
        } else {
            ToastUtils.show(mContext, notice);
            return false;
        }
    }

    /**
     * Playback is interrupted first, and the audio still queued is dropped, so it stops at once.
     * STATE becomes STOP_STATE only after cancel and reset both succeed, so a failed stop can be
     * retried.
     */
    public boolean stop() {
        Log.d(TAG, "stop STATE===:" + STATE);
        if (STATE != START_STATE) {
            return false;
        }
        // Times the interrupt call for the log.
        long st = System.currentTimeMillis();
        boolean ret1 = mAudio.interruptPlay();
        Log.d(TAG, "play interrupt:" + ret1 + "--time:" + (System.currentTimeMillis() - st));
        // Only data messages are removed: code 21 on the main handler and FEED_TTS_DATA on the
        // feeder handler. An end message that is already queued is kept, so playEnd can still
        // fire.
        handler.removeMessages(21);
        mHandler.removeMessages(FEED_TTS_DATA);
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
     * Releases resources in this order: playback stops, the player is deleted, the engine is
     * destroyed and the feeder looper quits. Messages sent to mHandler after this are not
     * processed.
     */
    public void delete() {
        mAudio.stopPlay();
        mAudio.deleteAudio();
        mTtsEngine.destory();
        // The feeder thread ends with its looper.
        mHandler.getLooper().quit();
        mTtsHelper = null;
    }


    /**
     * Extraction is skipped whenever the qvoice directory already exists. Otherwise the raw
     * resource is copied to qvoice.zip, unpacked into the files directory, and the zip is removed.
     * An IOException is printed, and what was unpacked removed, so that the next call unpacks again.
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
                // Unpacks into the files directory. Later calls skip extraction only if this step
                // produced the qvoice directory.
                ZipUtils.unZip(mPath, zipPath);
                FileUtils.rmFile(zipPath);
            } catch (IOException e) {
                e.printStackTrace();
                FileUtils.rmFile(qVoice);
            }
        }
    }

    /**
     * Opens /sdcard/qvoice/cldtts.pcm for the raw bytes that saveWavData writes, truncating any
     * earlier file. mkdir creates only the last directory level. A failed open is printed and
     * leaves mWavFile unchanged.
     */
    public void createWavFile() {


        File filePath = new File("/sdcard/qvoice/");
        if (!filePath.exists() && !filePath.isDirectory()) {
            filePath.mkdir();
        }

        try {
            mWavFile = new FileOutputStream("/sdcard/qvoice/cldtts.pcm");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes nothing unless createWavFile could open the file.
     */
    public void saveWavData(byte[] data) {
        try {
            if (mWavFile != null) {
                mWavFile.write(data, 0, data.length);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
