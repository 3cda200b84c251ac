/*
 * Turns error reports from the native voice session into log output. errorCode uses JsonUtils to
 * pull the errID and errLevel fields out of the info text, parses both as integers, and switches
 * on errID against the int constants declared here. Each known ID writes one Chinese message under
 * the qtk-QVoiceError tag, at error level except 11114, which is logged at debug. For 11006 and
 * 11203 it also records the error time and moves a matching notice time forward once more than
 * eight seconds have passed since the last move. mErrorCode is a separate process-wide string with
 * its own getter and setter, and errorCode does not touch it.
 */
package com.galretra.qvoice;

import android.content.Context;
import android.util.Log;

import com.galretra.utils.JsonUtils;

/**
 * 错误码定义及错误提示输出
 * 
 */
public class QVoiceError {
	
	/**
	 * Public and static, so one value is shared by every caller in the process.
	 */
	public static String mErrorCode;	//错误代码  对象
	
	public static String getErrorCode() {
		return mErrorCode;
	}
	
	public static void setErrorCode(String mErrorCode) {
		QVoiceError.mErrorCode = mErrorCode;
	}

	/**
	 * LOG日志输出TAG
	 */
	private static final String TAG = "qtk-" + QVoiceError.class.getSimpleName();

	/**
	 * 同类错误提示的间隔时间（毫秒）
	 */
    private static final long SHOW_TOAST_TIME = 1000 * 8;

    // Session MODULE: code: 110xx
    public static final int QTK_SESSION_PARAMS_ERR    = 11001; //Session参数格式错误 
    /**
     * Session IDs here run from 11001 to 11033 with gaps; every constant used as a case label must
     * keep a distinct value, because duplicate case labels do not compile.
     */
    public static final int QTK_LOG_INVALID	   	  = 11002; //LOG初始化失败
    public static final int QTK_APPID_INVALID	   	  = 11003; //应用ID未设置
    public static final int QTK_SECRETKEY_INVALID     = 11004; //应用秘钥未设置
    public static final int QTK_USRID_INVALID         = 11005; //获取设备唯一标志失败
    public static final int QTK_SRVSEL_FAILED         = 11006; //自动选择IP失败
    public static final int QTK_AUTH_FAILED           = 11007; //验证失败    
    /**
     * No constant covers 11008 through 11020, so those IDs reach the default branch and log
     * nothing.
     */
    public static final int QTK_OUT_TIMELIMIT         = 11021; //SDK使用期限过期
    public static final int QTK_ENGINE_PARAMS_ERR     = 11022; //Session启动参数格式错误
    public static final int QTK_ENGINE_ROLE_INVALID   = 11023; //SDK引擎角色类型无效或未设置
    public static final int QTK_CFG_NOTSET            = 11024; //SDK引擎配置文件未设置
    public static final int QTK_CFG_NOTEXIST          = 11025; //配置文件指定路径不存在
    public static final int QTK_CFG_UNREADABLE        = 11026; //读取配置文件失败
    public static final int QTK_MIC_NOTMATCH          = 11027; //麦克风阵列与配置不匹配
    public static final int QTK_MIC_POS_FMTERR        = 11028; //麦克风坐标参数错误
    public static final int QTK_CFG_NEW_FAILED        = 11029; //打开配置文件失败
    public static final int QTK_INSTANSE_NEW_FAILED   = 11030; //创建SDK引擎实例失败
    public static final int QTK_ENGINE_CANCEL_INVALID = 11031; //当前引擎不支持cancel接口
    public static final int QTK_ENGINE_SET_INVALID    = 11032; //SDK运行时参数设置失败
    public static final int QTK_ENGINE_NOTIFY_INVALID = 11033; //SDK引擎回调未设置
    
    // MODULE MGR: code: 110xx
    public static final int QTK_MODULE_ROLE_INVALID   = 11041; //Module类型无效

    // REMOTE MGR: code: 110xx
    public static final int QTK_ASR_TIMEOUT           = 11051; //云端识别请求超时
    public static final int QTK_TTS_TIMEOUT           = 11052; //云端合成请求超时
    public static final int QTK_NLP_TIMEOUT           = 11053; //云端语义请求超时
    public static final int QTK_EVAL_TIMEOUT          = 11054; //云端评测请求超时
    public static final int QTK_ASR_NOT_CREDIBLE      = 11055; //识别结果未达到最低置信度要求
    public static final int QTK_ENGINE_NO_RESPONSE    = 11056; //无结果返回
    
    // USB Audio DEV: code: 111xx
    public static final int QTK_USB_HOTPLUG_UNVALID   = 11101; //USB设备不支持热插拔
    /**
     * USB and audio device IDs start at 11101; 11114, the USB-connected notice, is declared after
     * the HTTP block instead of here.
     */
    public static final int QTK_USB_LEFT              = 11102; //USB阵列已拔出
    public static final int QTK_USB_OPEN_FAILED       = 11103; //打开USB阵列失败
    public static final int QTK_USB_CLAIM_FAILED      = 11104; //初始化USB阵列失败
    public static final int QTK_USB_UNSUPPORT         = 11105; //不支持USB

    /**
     * Player, recorder and PCM IDs continue the 111xx numbering straight after the USB ones.
     */
    public static final int QTK_PLAYER_START_FAILED   = 11106; //开始播放失败
    public static final int QTK_PLAYER_WRITE_FAILED   = 11107; //播放写数据失败
    public static final int QTK_RECORDER_START_FAILED = 11108; //开始录音失败
    public static final int QTK_RECORDER_READ_FAILED  = 11109; //录音读取数据失败
    public static final int QTK_PCM_NOT_READY         = 11110; //audio录音机未准备就绪
    public static final int QTK_PCM_START_FAILED      = 11111; //audio录音机启动失败
    public static final int QTK_PCM_READ_FAILED       = 11112; //audio录音读取数据失败
    public static final int GET_ASOUND_CARD_FAILED    = 11113; //获取audio录音机声卡失败

    // HTTP MODULE: code: 112xx
    public static final int QTK_HTTP_SND_FAILED  	   = 11201;  //发送网络数据失败    
    /**
     * The HTTP IDs skip 11210, so an errID of 11210 has no case and is ignored.
     */
    public static final int QTK_HTTP_RCV_FAILED  	   = 11202;  //接收网络数据失败    
    public static final int QTK_HTTP_CONNECT_FAILED 	= 11203;  //连接网络失败    
    public static final int QTK_HTTP_AUTH_FAILED  	   = 11204;  //服务端验证失败    
    public static final int QTK_HTTP_RESPONSE_FMTERR   = 11205;  //服务器返回结果格式错误
    public static final int QTK_NETWORK_BROKEN  		= 11206;  //网络连接断开    
    public static final int QTK_DNS_PARSE_FAILED  	   = 11207;  //DNS解析失败     
    public static final int QTK_SOCKET_NEW_FAILED 	   = 11208;  //创建SOCKET失败       
    public static final int QTK_SOCKET_ERROR   		   = 11209;  //SOCKET通信错误       
    public static final int QTK_SOCKET_HANGUP  		   = 11211;  //服务器端主动关闭连接       
    public static final int QTK_USB_ARRIVED       = 11114; //USB阵列已连接	

    /**
     * The notice times start at class load time; the error times take the time of the latest
     * matching error.
     */
    private static long connectNoticeTime = System.currentTimeMillis();
    /**
     * Zero until the first connect failure, afterwards the epoch-millisecond time of the most
     * recent one; the srvsel pair below works the same way for 11006.
     */
    private static long connectErrorTime = 0;
    private static long srvselNoticeTime = System.currentTimeMillis();
    private static long srvselErrorTime = 0;

    /**
     * info must hold errID and errLevel values that parse as base-10 integers, or Integer.parseInt
     * throws NumberFormatException to the caller; on the session poll thread that exception is
     * uncaught and ends the thread. Example: an errID of 11007 selects the QTK_AUTH_FAILED case
     * and logs one error line.
     */
    public static void errorCode(Context context, String info) {
    	int ID = Integer.parseInt(JsonUtils.getJsonString(info, "errID"));
    	// The parsed level is thrown away, but the parse still runs, so a malformed errLevel stops
    	// the method before anything is logged.
    	Integer.parseInt(JsonUtils.getJsonString(info, "errLevel"));
    	// The case labels are the static final int constants above, which is why they must stay
    	// compile-time constants.
    	switch(ID){
         case QTK_SESSION_PARAMS_ERR: {
            Log.e(TAG, "错误提示：Session初始化参数格式错误");
            break;
        }
        case QTK_LOG_INVALID: {
            Log.e(TAG, "错误提示：LOG初始化失败");
            break;
        }
        case QTK_APPID_INVALID: {
            Log.e(TAG, "错误提示：应用ID未设置");
            break;
        }
        case QTK_SECRETKEY_INVALID: {
         	Log.e(TAG, "错误提示：应用秘钥未设置");
            break;
        }
        case QTK_USRID_INVALID: {
           Log.e(TAG, "错误提示：获取设备唯一标志失败");
            break;
        }
        case QTK_SRVSEL_FAILED: {
        	// srvselNoticeTime moves only after a gap of more than SHOW_TOAST_TIME, which is 8000 ms:
        	// with it at 0, an error at 5000 leaves it at 0, and one at 9000 sets it to 9000.
        	srvselErrorTime = System.currentTimeMillis();
        	if ((srvselErrorTime-srvselNoticeTime) > SHOW_TOAST_TIME) {
        		// Reads the clock a second time rather than reusing srvselErrorTime, so the stored
        		// notice time can be slightly later than the error time.
        		srvselNoticeTime = System.currentTimeMillis();
        	}   
        	// Logged on every 11006, whether or not the notice time moved.
        	Log.e(TAG, "错误提示：自动分配IP失败");
            break;
        }
        case QTK_AUTH_FAILED: {
            Log.e(TAG, "错误提示：验证失败");
            break;
        }
        case QTK_OUT_TIMELIMIT: {
            Log.e(TAG, "错误提示：SDK使用期限过期");
            break;
        }
        case QTK_ENGINE_PARAMS_ERR: {
            // Same text as the 11001 case, so these two IDs cannot be told apart from the log line
            // alone.
            Log.e(TAG, "错误提示：Session初始化参数格式错误");
            break;
        }
        case QTK_ENGINE_ROLE_INVALID: {
        	Log.e(TAG, "错误提示：SDK引擎类型无效或未设置");
            break;
        }
        case QTK_CFG_NOTSET: {
            Log.e(TAG, "错误提示：配置文件未设置");
            break;
        }
        case QTK_CFG_NOTEXIST: {
            Log.e(TAG, "错误提示：配置文件指定路径不存在");
            break;
        }
        case QTK_CFG_UNREADABLE: {
            Log.e(TAG, "错误提示：读取配置文件失败");
            break;
        }
        case QTK_MIC_NOTMATCH: {
            Log.e(TAG, "错误提示：麦克风阵列与配置不匹配");
            break;
        }
        case QTK_MIC_POS_FMTERR: {
            Log.e(TAG, "错误提示：麦克风坐标参数错误");
            break;
        }    
        case QTK_CFG_NEW_FAILED: {
            Log.e(TAG, "错误提示：打开配置文件失败");
            break;
        } 
        case QTK_INSTANSE_NEW_FAILED: {
        	Log.e(TAG, "错误提示：创建SDK引擎实例失败");
            break;
        }
        case QTK_ENGINE_CANCEL_INVALID: {
            Log.e(TAG, "错误提示：当前引擎不支持cancel接口");
            break;
        }
        case QTK_ENGINE_SET_INVALID: {
           Log.e(TAG, "错误提示：SDK运行时参数设置失败");
            break;
        }
        case QTK_ENGINE_NOTIFY_INVALID: {
           Log.e(TAG, "错误提示：SDK引擎回调未设置");
            break;
        }
        case QTK_MODULE_ROLE_INVALID: {
            Log.e(TAG, "错误提示：Module类型无效");
            break;
        }
        case QTK_ASR_TIMEOUT: {
       	 // The four cloud timeout IDs, 11051 to 11054, each log their own message and change no
       	 // state.
       	 Log.e(TAG, "错误提示：云端识别请求超时");
            break;
        }
        case QTK_TTS_TIMEOUT: {
            Log.e(TAG, "错误提示：云端合成请求超时");
            break;
        }
         case QTK_NLP_TIMEOUT: {
            Log.e(TAG, "错误提示：云端语义请求超时");
            break;
        }
         case QTK_EVAL_TIMEOUT: {
             Log.e(TAG, "错误提示：云端评测请求超时");
            break;
        }
         case QTK_ASR_NOT_CREDIBLE: {
             Log.e(TAG, "错误提示：识别结果未达到最低置信度要求");
            break;
        }
         case QTK_ENGINE_NO_RESPONSE: {
             Log.e(TAG, "错误提示：无结果返回");
            break;
        }
        // DEV codes in dev module 111xx
        case QTK_USB_HOTPLUG_UNVALID: {
            Log.e(TAG, "错误提示：USB设备不支持热插拔");
            break;
        }
        case QTK_USB_LEFT: {
            // 11102 reports that the USB array was pulled out; like the other device cases it only
            // logs.
            Log.e(TAG, "错误提示：USB阵列已拔出");
            break;
        }
        case QTK_USB_OPEN_FAILED: {
            Log.e(TAG, "错误提示：打开USB阵列失败");
            break;
        }
        case QTK_USB_CLAIM_FAILED: {
            Log.e(TAG, "错误提示：初始化USB阵列失败");
            break;
        }
        case QTK_USB_UNSUPPORT: {
            Log.e(TAG, "错误提示：不支持USB");
            break;
        }
        case QTK_PLAYER_START_FAILED: {
            Log.e(TAG, "错误提示：开始播放失败");
            break;
        }
        case QTK_PLAYER_WRITE_FAILED: {
            Log.e(TAG, "错误提示：播放写数据失败");
            break;
        }
        case QTK_RECORDER_START_FAILED: {
            Log.e(TAG, "错误提示：开始录音失败");
            break;
        }
        case QTK_RECORDER_READ_FAILED: {
            Log.e(TAG, "错误提示：录音读取数据失败");
            break;
        }
         case QTK_PCM_NOT_READY: {
         	Log.e(TAG, "错误提示：audio录音机未准备就绪");
            break;
        }
         case QTK_PCM_START_FAILED: {
         	Log.e(TAG, "错误提示：audio录音机启动失败");
            break;
        }
         case QTK_PCM_READ_FAILED: {
            Log.e(TAG, "错误提示：audio录音读取数据失败");
            break;
        }
         case GET_ASOUND_CARD_FAILED: {
            Log.e(TAG, "错误提示：获取audio录音机声卡失败");
            break;
        }
         case QTK_USB_ARRIVED: {
             // Only this case uses Log.d, since 11114 reports that the USB array connected rather
             // than a failure.
             Log.d(TAG, "提示：USB阵列已连接");
            break;
        }
        // HTTP codes in http module 112xx
        case QTK_HTTP_SND_FAILED: {
            Log.e(TAG, "错误提示：发送网络数据失败");
            break;
        }
        case QTK_HTTP_RCV_FAILED: {
            Log.e(TAG, "错误提示：接收网络数据失败");
            break;
        }
        case QTK_HTTP_CONNECT_FAILED: {
        	// Same 8000 ms window as the 11006 case, but tracked separately in the connect times.
        	connectErrorTime = System.currentTimeMillis();
        	if ((connectErrorTime-connectNoticeTime) > SHOW_TOAST_TIME) {
        		// As in the 11006 case, the notice time comes from a fresh clock read and moves
        		// only after a gap of more than 8000 ms.
        		connectNoticeTime = System.currentTimeMillis();
        	}
            // Logged on every 11203, whether or not the notice time moved.
            Log.e(TAG, "错误提示：连接网络失败");
            break;
        }
        case QTK_HTTP_AUTH_FAILED: {
            Log.e(TAG, "错误提示：服务端验证失败");
            break;
        }
        case QTK_HTTP_RESPONSE_FMTERR: {
           Log.e(TAG, "错误提示：服务器返回结果格式错误");
            break;
        }
        case QTK_NETWORK_BROKEN: {
            // 11206 reports a dropped network connection and, unlike 11203, keeps no timestamp.
            Log.e(TAG, "错误提示：网络连接断开");
            break;
        }
         case QTK_DNS_PARSE_FAILED: {
           Log.e(TAG, "错误提示：DNS解析失败");
            break;
        }
        case QTK_SOCKET_NEW_FAILED: {
            Log.e(TAG, "错误提示：创建SOCKET失败");
            break;
        }
        case QTK_SOCKET_ERROR: {
           Log.e(TAG, "错误提示：SOCKET通信错误");
            break;
        }
        case QTK_SOCKET_HANGUP: {
           // 11211 is the last HTTP ID with a case.
           Log.e(TAG, "错误提示：服务器端主动关闭连接");
           break;
        }
        // Any other ID, including a valid integer that matches no constant, ends the method
        // without output.
        default:break;
    	}
    }
}
