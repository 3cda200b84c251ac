/*
 * Wraps one process-wide native session from the Qvoice library. Each initSession overload builds
 * or receives a string of key=value pairs separated by semicolons. If no session handle is stored,
 * it calls native init under a class lock, sets the error level to 0 on a nonzero handle, and
 * starts a thread. That thread calls getErrCode in a loop and passes each non-empty string to the
 * instance's callback and to QVoiceError.errorCode, stopping on an empty string or a cleared run
 * flag. exitSession frees the handle and resets the shared fields so a later initSession can open
 * a new session.
 */
package com.galretra.qvoice;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.Semaphore;

/**
 * QSession会话管理
 * 
 * <pre>
 * 创建会话后启动后台线程轮询会话错误码，并通过QSessionCallBack回调给应用；
 * exitSession销毁会话。
 * </pre>
 */
public class QSession {

	private final String TAG = "qtk-" + QSession.class.getSimpleName();

	/**
	 * Static and overwritten by every constructor call, so the helpers and the poll thread use the
	 * Context of the latest QSession; until one is built it is null and helpers that dereference
	 * it throw NullPointerException.
	 */
	private static Context mContext;
	private native static long init(String params);
	private native static void exit(long session);
	private native static void setErrLevel(long session, int level);
	private native static String getErrCode(long session);
	private native static void strErr(long session, int id);
		
	static {
		// Runs once when the class is initialized, before any native method here can be called; if
		// the library cannot be loaded, UnsatisfiedLinkError is thrown at that point.
		System.loadLibrary("Qvoice");
	}
	/**
	 * QSession
	 * @param ctx 应用Context
	 */
	public QSession(Context ctx) {
		mContext = ctx;
	}
	
	/**
	 * Zero means no open session; being static, every instance shares this one handle, and each
	 * this.session below reads this field.
	 */
	private static long session = 0;
	private static Thread thread = null;
	/**
	 * Volatile so the poll thread sees the value exitSession writes.
	 */
	private static volatile boolean run = false;
	private static Semaphore sem = new Semaphore(1);

	/**
	 * Acts only while a session is open, and exits that one; clearing run lets the poll thread
	 * leave its loop after its current getErrCode call returns.
	 */
	public void exitSession(long session) {
		if (this.session != 0) 
		{
			QSession.exit(this.session);
			Log.d(TAG, "session exit:" + this.session);
			this.session = 0;
			run = false;
			thread = null;
		}
	}
	
	/**
	 * The outer test skips the lock while a session is open, and the repeat test under the class
	 * lock keeps two concurrent callers from both calling init; an open session's handle is
	 * returned unchanged, and a failed init returns 0.
	 */
	public long initSession(String appid, String secretkey) {
		if (this.session == 0)
		{
		    synchronized(QSession.class)
		    {
		    	if (this.session == 0)
		        {
		    		// With appid a1 and secretkey k1 this starts
		    		// phrase=galretra;appid=a1;secretkey=k1; and then adds the fixed options.
		    		String param = "phrase=galretra;appid=" + appid + ";"
	                       + "secretkey=" + secretkey + ";"
	                       + "use_srvsel=1;use_cldhub=1;cache_path=/sdcard/qvoice;use_log=1;log_wav=1;timeout=3000;use_timer=1;";
			     			
		    		this.session = QSession.init(param);
		    		Log.d(TAG, "session:" + this.session);
					if(this.session != 0) {
                        setErrLevel(this.session, 0);
					}
					run = true;
					// 轮询会话错误码，取到空值时结束
					thread = new Thread() {
						public void run() {
							while (run) {					
								String error_str = QSession.getErrCode(session);
								if (TextUtils.isEmpty(error_str)) {
									break;
								}
									
								// callBack is read from the instance that ran initSession on every
								// pass, so a callback set later on that instance still receives
								// errors, and it runs on this background thread.
								if (callBack != null&&!TextUtils.isEmpty(error_str)) {
									callBack.errorCode(error_str);
									QVoiceError.errorCode(mContext,error_str);
								}
							}
						}
					};
					thread.start();
					sem.release();	
		        }
		    				
	        }
		}              
        return this.session;
	}
	/**
	 * Same flow as the two-argument overload, but the options pin the server with use_fix_ip=1
	 * plus the given host and port, leave out phrase, timeout and use_timer, and the handle is not
	 * logged.
	 */
	public long initSession(String appid, String secretkey, String ip, String port) {
		if (this.session == 0)
		{
		    synchronized(QSession.class)
		    {
		    	if (this.session == 0)
		        {
		    		String param = "appid=" + appid + ";"
	                       + "secretkey=" + secretkey + ";"
	                       + "use_srvsel=1;use_cldhub=1;cache_path=/sdcard/qvoice;use_log=1;log_wav=1;use_fix_ip=1;host=" + ip + ";port=" + port + ";";			     			
		    		this.session = QSession.init(param);

					if(this.session != 0) {
                        setErrLevel(this.session, 0);
					}
					run = true;
					thread = new Thread() {
						public void run() {
							while (run) {					
								String error_str = QSession.getErrCode(session);
								if (TextUtils.isEmpty(error_str)) {
									break;
								}
									
								if (callBack != null&&!TextUtils.isEmpty(error_str)) {
									callBack.errorCode(error_str);
									QVoiceError.errorCode(mContext,error_str);
								}
							}
						}
					};
					thread.start();
					sem.release();	
		        }
		    				
	        }
		}
		return this.session;
	}	
	public long initSession(String param) {
		if (this.session == 0)
		{
		    synchronized(QSession.class)
		    {
		    	if (this.session == 0)
		        {
		    		this.session = QSession.init(param);

					if(this.session != 0) {
                        setErrLevel(this.session, 0);
					}
					run = true;
					thread = new Thread() {
						public void run() {
							while (run) {					
								String error_str = QSession.getErrCode(session);
								if (TextUtils.isEmpty(error_str)) {
									break;
								}
									
								if (callBack != null&&!TextUtils.isEmpty(error_str)) {
									callBack.errorCode(error_str);
									QVoiceError.errorCode(mContext,error_str);
								}
							}
						}
					};
					thread.start();
					sem.release();	
		        }
		    				
	        }
		}           
		return this.session;
}	
	
	public static abstract class QSessionCallBack {
		public abstract void errorCode(String errorcode);
	}
	public QSessionCallBack callBack = null;

	public void setQSessionCallback(QSessionCallBack callback) {
		this.callBack = callback;
	}
	private static String UserIDGET() {
		return getUniqueID();
	}
	private static String getIMEI() {
		TelephonyManager TelephonyMgr = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return TelephonyMgr.getDeviceId();
	}
	private static String getPesudoUniqueID(){
		// Gives 35 followed by 13 digits, each the last decimal digit of a Build field's length; a
		// BOARD twelve characters long contributes 2.
		return "35" + (Build.BOARD.length()%10)+ (Build.BRAND.length()%10) + (Build.CPU_ABI.length()%10) + (Build.DEVICE.length()%10) + (Build.DISPLAY.length()%10) + (Build.HOST.length()%10) + (Build.ID.length()%10) + (Build.MANUFACTURER.length()%10) + (Build.MODEL.length()%10) + (Build.PRODUCT.length()%10) + (Build.TAGS.length()%10) + (Build.TYPE.length()%10) + (Build.USER.length()%10); 
	}
	private String getAndroidID(){
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	private static String getWLANMACAddress(){
		WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		return wm.getConnectionInfo().getMacAddress();
	}
	private static String getBTMACAddress(){
		return BluetoothAdapter.getDefaultAdapter().getAddress();
	}
	// IMEI与WLAN MAC拼接后取MD5，输出大写十六进制
	private static String getUniqueID(){  
		String m_szImei = getIMEI(); 
	    String m_szWLANMAC = getWLANMACAddress(); 
	    // A null IMEI or MAC is joined as the text null, because string concatenation converts
	    // null that way.
	    String m_szLongID = m_szImei + m_szWLANMAC; 
	    MessageDigest m = null;
		try {
			m = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	    m.update(m_szLongID.getBytes(), 0, m_szLongID.length()); 
	    byte p[] = m.digest();
	    
	    String m_szUniqueID = ""; 
	    for (int i=0; i< p.length; ++i) 
	    { 
	    	// Masks the signed byte into 0..255, so byte -1 becomes 255 and prints ff.
	    	int b = (0xFF & p[i]); 
	        // Pads single hex digits, so 10 prints 0a; each byte then adds two characters, giving
	        // 32 for the 16-byte MD5 digest.
	        if (b <= 0xF) 
	        {  
	        	m_szUniqueID+="0";  
	        } 
	        m_szUniqueID+=Integer.toHexString(b); 
	    } 
	    m_szUniqueID = m_szUniqueID.toUpperCase(); 
	    return m_szUniqueID; 
	} 	
}
