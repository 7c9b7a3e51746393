/*
 * Gathers device details for requests and reports. The constructor reads maker, model, brand and
 * OS release from Build, and writes the package and version names into the given AppInfo. getImei
 * yields a stable identifier, cached in memory and kept both in VParams and in a file under the
 * user folder. The static helpers read the CPU count, frequencies and name from /sys and /proc,
 * returning 1, 0 or null when the files can't be read. getPhoneInfo joins all of these into one
 * text report.
 */
package com.fenterix.beauty.handler.cloud;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import com.dalterex.libs.comnutils.utils.FileUtils;
import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.StringUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.fenterix.beauty.MyApplication;
import com.fenterix.beauty.lib.VParams;
import com.fenterix.beauty.model.AppInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Random;
import java.util.regex.Pattern;

/**
 * 手机服务相关API
 */
public class PhoneService {
    private static final String TAG = "PhoneService";
	private String imei;
	private String modelName;
	private String systemVerInfo;
	private Context context;

	/**
	 * Paths read by the static CPU helpers; the frequency files describe cpu0 only.
	 */
	public static final String CPU_NAME_PATH = "/proc/cpuinfo";
	public static final String CPU_INFO_PATH = "/sys/devices/system/cpu/cpu0/cpufreq/";
	public static final String CPU_INFO_MIN_FREQ_PATH = CPU_INFO_PATH + "cpuinfo_min_freq";
	public static final String CPU_INFO_MAX_FREQ_PATH = CPU_INFO_PATH + "cpuinfo_max_freq";
	public static final String CPU_INFO_CUR_FREQ_PATH = CPU_INFO_PATH + "scaling_cur_freq";

	public PhoneService(Context context, AppInfo appInfo) {
		this.context = context;
		modelName = Build.MANUFACTURER + " " + Build.MODEL;
		systemVerInfo = Build.BRAND + " " + Build.VERSION.RELEASE;
		appInfo.appPackage = context.getPackageName();
		try {
			PackageManager mpm = context.getPackageManager();
			PackageInfo packInfo = mpm.getPackageInfo(appInfo.appPackage, 0);
			appInfo.appVersion = packInfo.versionName;

		} catch (PackageManager.NameNotFoundException e) {
			VLog.e(TAG, e);
		}// end try
	}

	/**
	 * 获取机器IMEI码,如果加入android_id_tagstring,则优先使用已经保存的android_id_tagstring,
	 * 然后取android_id,最后生成一个随机各个IMEI码
	 */
	public synchronized String getImei() {
		// Sources are tried in turn: the VParams value, then the saved file, then 0002 plus
		// ANDROID_ID, then 0002 plus the millisecond clock and a random number. The result is
		// written back to whichever store lacks it, and the instance lock makes concurrent callers
		// share one value.
		if (imei == null) {

			if (StringUtils.isEmpty(imei) || imei.length() < 6) {

				imei = VParams.getParam(VParams.ANDROID_ID, "");

				if (StringUtils.isEmpty(imei)) {
					String saveImeiFilePath = MyApplication.getApplication().appInfo.folderUserPath + IMEI_SAVE_FILE;
					imei = FileUtils.getFileContent(saveImeiFilePath);
					if (StringUtils.isEmpty(imei)) {
						if (StringUtils.isEmpty(imei)) {
							try {
								// Because of the prefix the text is never empty, so the random
								// fallback below runs only if this call throws.
								imei = "0002" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
							} catch (Exception e) {
								VLog.w(TAG, "Settings.Secure getDeviceId() failed.");
							}
						}
						// 如果imei还为空,则随机生成一个
						if (StringUtils.isEmpty(imei)) {
							Random r = new Random();
							// rid always has four digits, from 1000 to 9999, so the identifier is
							// "0002", the current millis, then for example 4821.
							int rid = r.nextInt(9000) + 1000;
							imei = "0002" + System.currentTimeMillis() + String.valueOf(rid);
							VLog.v(TAG, "make new imei = " + imei);
						} // if end
						VParams.setParam(VParams.ANDROID_ID, imei);
						FileUtils.saveToFile(imei, saveImeiFilePath);
					} else {
						VParams.setParam(VParams.ANDROID_ID, imei);
					} // if end
				} else {
					String saveImeiFilePath = MyApplication.getApplication().appInfo.folderUserPath + IMEI_SAVE_FILE;
					File saveImeiFile = new File(saveImeiFilePath);
					// Rewrites the file when it is missing or empty, so a cleared folder gets the
					// identifier back from VParams.
					if (!saveImeiFile.exists() || saveImeiFile.length() == 0) {
						FileUtils.saveToFile(imei, saveImeiFilePath);
					}
				}
			} // if end
		}
		return imei;
	}

	public String getModelName() {
		return modelName;
	}

	public String getSystemVerInfo() {
		return systemVerInfo;
	}

	/**
	 * Name of the file under the user folder that keeps the identifier.
	 */
	public static final String IMEI_SAVE_FILE = ".psn";

	/**
	 * Counts entries named cpu plus exactly one digit, since matches needs the whole name: cpufreq
	 * and cpu10 are not counted.
	 */
	public static int getCpuNum() {
		FileFilter cpuFilter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				String name = pathname.getName();
				if (Pattern.matches("cpu[0-9]", name)) {
					return true;
				}
				return false;
			}
		};

		File dir = new File("/sys/devices/system/cpu/");
		int cpuCount = 1;
		try {
			// listFiles gives null when the directory can't be listed, which throws here and falls
			// back to 1.
			cpuCount = dir.listFiles(cpuFilter).length;
		} catch (Exception e) {
			VLog.d(TAG, "CPU Count: Failed.");
			cpuCount = 1;
		}
		return cpuCount;
	}

	/**
	 * Parses the first line of the sysfs file as an integer in kHz; a missing file, an empty file
	 * or a line that is not a number gives 0.
	 */
	public static int getMaxCpuFreq() {

		int result = 0;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(CPU_INFO_MAX_FREQ_PATH);
			br = new BufferedReader(fr);
			String text = br.readLine();
			result = Integer.parseInt(text.trim());
		} catch (Exception e) {
			result = 0;
			VLog.e(TAG, e);
		} finally {
			IoUtils.closeSilently(br);
			IoUtils.closeSilently(fr);
		}
		return result;
	}

	/**
	 * Same steps as getMaxCpuFreq, reading cpuinfo_min_freq instead.
	 */
	public static int getMinCpuFreq() {

		int result = 0;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(CPU_INFO_MIN_FREQ_PATH);
			br = new BufferedReader(fr);
			String text = br.readLine();
			result = Integer.parseInt(text.trim());
		} catch (Exception e) {
			result = 0;
			VLog.e(TAG, e);
		} finally {
			IoUtils.closeSilently(br);
			IoUtils.closeSilently(fr);
		}
		return result;
	}

	/**
	 * Same steps as getMaxCpuFreq, reading scaling_cur_freq, which is the current rate.
	 */
	public static int getCurCpuFreq() {

		int result = 0;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(CPU_INFO_CUR_FREQ_PATH);
			br = new BufferedReader(fr);
			String text = br.readLine();
			result = Integer.parseInt(text.trim());
		} catch (Exception e) {
			result = 0;
			VLog.e(TAG, e);
		} finally {
			IoUtils.closeSilently(br);
			IoUtils.closeSilently(fr);
		}
		return result;
	}

	/**
	 * 获取CPU名称
	 */
	public static String getCpuName() {
		// With no matching line readLine returns null, the loop throws, and the result is null.
		String result = null;
		FileReader fr = null;
		BufferedReader br = null;
		try {
			fr = new FileReader(CPU_NAME_PATH);
			br = new BufferedReader(fr);
			String text = br.readLine();
			// Current kernels start with the "processor : 0" index line: the name is on the old
			// "Processor", the "model name" or the "Hardware" line.
			while (!text.startsWith("Processor") && !text.startsWith("model name") && !text.startsWith("Hardware")) {
				text = br.readLine();
			}
			// Splits at the first colon followed by whitespace, so "Hardware : XYZ" gives "XYZ".
			String[] array = text.split(":\\s+", 2);
			result = array[1];
		} catch (Exception e) {
			result = null;
			VLog.e(TAG, e);
		} finally {
			IoUtils.closeSilently(br);
			IoUtils.closeSilently(fr);
		}

		return result;
	}

	/**
	 * 获取所有的硬件信息
	 */
	public String getPhoneInfo() {
		// Calling getImei here may create and persist the identifier; each frequency shows 0 if
		// its file can't be read.
		StringBuffer sb = new StringBuffer();

		sb.append("MODE:" + getModelName() + "\n");
		sb.append("System Version:" + getSystemVerInfo() + "\n");
		sb.append("IMEI:" + getImei() + "\n");
		sb.append("CPU:" + Build.CPU_ABI + "-" + Build.CPU_ABI2 + "\n");
		sb.append("CPU_NAME:" + PhoneService.getCpuName() + "\n");
		sb.append("CPU_MAX_FREQ:" + PhoneService.getMaxCpuFreq() + "KHZ" + "\n");
		sb.append("CPU_MIN_FREQ:" + PhoneService.getMinCpuFreq() + "KHZ" + "\n");
		sb.append("CPU_CUR_FREQ:" + PhoneService.getCurCpuFreq() + "KHZ" + "\n");

		return sb.toString();
	}

}
