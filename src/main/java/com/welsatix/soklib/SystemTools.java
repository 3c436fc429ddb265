/*
 * Static device helpers that probe CPU, model, telephony and running tasks, copy asset bytes to
 * files, checksum byte arrays and build an expansion-file name. The only shared state is the wake
 * lock field kept by keepScreenOn, so its on and off calls must pair across callers. Most helpers
 * catch exceptions, log them and fall back to false or to doing nothing, instead of throwing.
 */
package com.welsatix.soklib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.Adler32;

import org.apache.http.util.EncodingUtils;

public class SystemTools {
	

	public static boolean checkIsIntelAtomCPU(){
		String cpuInfoPath = "/proc/cpuinfo";
		String content = "";
		try {
			FileInputStream fin = new FileInputStream(cpuInfoPath);
			// available() is 0 for /proc files: one read of up to 8 KB holds the first CPU's vendor.
			byte[] buf = new byte[8192];
			int len = fin.read(buf);
			fin.close();
			// read returns -1 on an empty stream; clamping to 0 yields "" rather than a bad
			// length.
			content = EncodingUtils.getString(buf, 0, Math.max(len, 0), "UTF-8");
			if(content.indexOf("GenuineIntel") >= 0){
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		// Logged only when the vendor string is not found or reading failed.
		Log.i("com.welsatix.soklib.SystemTools","cpuinfo:"+content);
		return false;
	}
	
	public static boolean checkIsMiPad2(){
		boolean isMiPad2 = false;
		String model = Build.MODEL;
		// True when the model contains the matched string, or otherwise when CPU_ABI2 contains
		// "x86".
		if( (model != null) && (model.indexOf("MI PAD 2") >= 0) ){
			isMiPad2 = true;
		}else{
			String abi2 = Build.CPU_ABI2;
			if( (abi2 != null) && (abi2.indexOf("x86") >= 0) ){
				isMiPad2 = true;
			}
		}
		return isMiPad2;
	}
	
	private static PowerManager.WakeLock mWakeLock = null;
	/**
	 * Only the most recently acquired lock is held in mWakeLock: passing true releases an earlier
	 * one first. Passing false releases that one and clears it; with none held it does nothing.
	 */
	public static void keepScreenOn(Context context,boolean isOn){
		if(isOn){
			PowerManager power = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			if(mWakeLock != null)
				mWakeLock.release();
			// SCREEN_DIM keeps the screen on, dimmed at most; ON_AFTER_RELEASE lets it stay on
			// briefly after release.
			mWakeLock = power.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "=keepScreenOn=");
			mWakeLock.acquire();	
		}else{
			if(mWakeLock != null){
				mWakeLock.release();
				mWakeLock = null;
			}
		}
	}
	
	//== 检查当前设备是否是手机
	public static boolean isCellphone(Context context) {
		
		TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
		String imei = tm.getDeviceId();
        // A null device ID or the all-zero ID counts as not a phone.
        if (imei == null || imei.equals("000000000000000")) { 
            return false;  
        }
		return true; 
	} 
	
	
	public static boolean isEmulator(Context context){
		boolean result = false;
		
		try{
			// A null MODEL would throw here; the catch turns that into false.
			if (Build.MODEL.equals("sdk") || Build.MODEL.equals("google_sdk")) {
				result = true;
	        }
			
		}catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 *返回byte数组的Adler32校验值
	 */
	public static long getCRC32Value(byte[] buf){
		// Adler32 starts at 1, so an empty array returns 1.
		Adler32  adler32 = new Adler32();
		adler32.update(buf);
		return adler32.getValue();
	}
	
	/**
	 * 把assets中的文件写到指定路径
	 * @param fromFile
	 * @param toPath
	 */
	public static void readFromAssets(Context ctx,String fromFile,String toPath){
		byte[] buf = null;
		try {
			InputStream ins = ctx.getResources().getAssets().open(fromFile);
			// available() is taken as the full size and read once. If opening fails, buf stays
			// null; if the size is 0, the array is empty; in both cases nothing is written.
			int len = ins.available();
			buf  = new byte[len];
			ins.read(buf);
			ins.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		//写入
		if(buf != null && buf.length > 0){
			File fl = new File(toPath);		
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(fl);
				fos.write(buf);
				fos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}
	
	@SuppressLint("NewApi")
	private static String getObbFileName(Context ctx){
		String pkgName = ctx.getPackageName();
		PackageInfo pi = null;
		try {
			pi = ctx.getPackageManager()
					.getPackageInfo(ctx.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		int versionCode = pi.versionCode;
		// versionCode 12 and package pkg give "main.12.pkg.obb".
		return "main."+versionCode+"."+pkgName+".obb";
	}
	
	/**
	 * 取得当前的Activity名称
	 */
	 public static String getCurrentActivityName(Context ctx){
		ActivityManager am = (ActivityManager)ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for at most one task, the most recent. The class name of its top activity is
		// returned.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		ComponentName compInfo = list.get(0).topActivity;
		return compInfo.getClassName();
	}
	
	
}
