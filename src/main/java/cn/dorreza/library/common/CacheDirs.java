/*
 * Works out the cache folder paths when the class loads, preferring external storage and falling
 * back to an internal cache directory. The subfolder strings are only paths and are not created
 * here.
 */
package cn.dorreza.library.common;

import android.annotation.SuppressLint;
import android.os.Environment;

import java.io.File;

@SuppressLint("SdCardPath")
public class CacheDirs {
	public static String rootDir;
	public static String cacheDir;
	public static String picsDir;
	public static String recordsDir;
	public static String musicDir;
	
	static {
		rootDir = Environment.getExternalStorageDirectory()+"/.appLibrary/";
		File root = new File(rootDir);
		if ((!root.mkdirs()) && (!root.exists())) {
			// external storage unavailable: fall back to the app's internal cache
			File fallbackDir = new File("/data/data/com.drabeto/cache//appLibrary/");
			fallbackDir.mkdirs();
			rootDir = fallbackDir.getAbsolutePath() + "/";
		}	
		cacheDir = rootDir + "cache/";
		picsDir = cacheDir + "pics/";
		recordsDir = cacheDir + "records/";
		musicDir = cacheDir + "music/";
	}

}
