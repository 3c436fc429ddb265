/*
 * Returns true as soon as one listed path exists, and false after all paths are checked without a
 * match.
 */
package com.solnonia.myplaysdk.util;

import java.io.File;

/**
 * 檢查裝置是否已 root：在常見路徑找 su 執行檔。
 */
public class RootChecker {
	private static final String[] SU_PATHS = {
			"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su",
			"/system/bin/failsafe/su", "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su"
	};

	public static boolean check() {
		for (String path : SU_PATHS) {
			// Only existence is tested, not whether the file can be run.
			if (new File(path).exists())
				return true;
		}
		return false;
	}
}
