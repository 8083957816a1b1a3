/*
 * Application subclass that sets up process-wide services before any screen runs. Multidex is
 * installed in attachBaseContext. onCreate then starts the Fresco image pipeline, native crash
 * reporting and WeChat sharing, opens two named preference stores and sets push debugging. It
 * keeps itself in a static field so other code can reach the stores and version info through
 * getInstance, which returns null until onCreate has run.
 */
package cn.dorreza.library;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import cn.dorreza.library.common.AppPreferences;
import cn.dorreza.library.common.MallPreferences;
import cn.dorreza.library.common.AppUtils;
import cn.dorreza.library.common.CacheDirs;
import cn.dorreza.library.common.FrescoNetworkFetcher;
import cn.dorreza.library.common.WeChatShareManager;

import cn.dorreza.library.common.Logger;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.tencent.android.tpush.XGPushConfig;
import com.tencent.stat.StatConfig;

import java.io.File;
import java.util.Map;

public class FFApp extends MultiDexApplication {

    public static boolean debugEnabled = false;
    public static boolean crashReportEnabled = false;
    public static boolean pushEnabled = false;
    public static boolean statEnabled = false;


    private static FFApp instance = null;
    public static boolean imageCacheReady = false;
    public static boolean frescoInitialized = false;
    public static Map<String, String> extraHeaders;
    /**
     * Backed by the "dqc_config" store and null until onCreate. Handed out by getDqcPrefs,
     * getPreferences, getUserConfig and getAppSettings.
     */
    private AppPreferences    dqcPrefs = null;
    /**
     * Backed by "mall_config"; returned by getMallPrefs and getAppState.
     */
    private MallPreferences   mallPrefs= null;
    private boolean walletLibrary = false;
    public Intent    pendingIntent;

    public boolean getWalletLibrary() {
        return walletLibrary;
    }

    public void setWalletLibrary(boolean walletLibray) {
        this.walletLibrary = walletLibray;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files so classes outside the main dex can load; this must
        // happen before onCreate touches them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        // Set first so that Logger.setDebug below reads false.
        AppUtils.isDebug=false;
        // Fresco is initialized before super.onCreate and before instance is set, so the image
        // pipeline is ready before any activity starts.
        initFresco();
        StatConfig.initNativeCrashReport(this,null);

        super.onCreate();
        WeChatShareManager.getInstance().init(this.getApplicationContext());
        dqcPrefs = new AppPreferences(this, "dqc_config");
        mallPrefs= new MallPreferences(this, "mall_config");
        // Assigned only after both preference stores exist, so a non-null instance already has
        // them.
        instance = this;

        Logger.setDebug(AppUtils.isDebug);
        XGPushConfig.enableDebug(this, false);
    }

    private void initFresco() {
        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(this)
                .setBaseDirectoryPath(new File(CacheDirs.picsDir))
                .setBaseDirectoryName("image_cache")
                .setMaxCacheSize(52428800L)
                .setMaxCacheSizeOnLowDiskSpace(10485760L)
                .setMaxCacheSizeOnVeryLowDiskSpace(2097152L)
                .build();

        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setNetworkFetcher(new FrescoNetworkFetcher())
                .setMainDiskCacheConfig(diskCacheConfig)
                .build();
        Fresco.initialize(this,config);
    }

    public static FFApp getInstance() {
        return instance;
    }

    public AppPreferences getDqcPrefs() {
        return dqcPrefs;
    }

    public MallPreferences getMallPrefs() {
        return mallPrefs;
    }

    // The same two stores under the names the screens use.
    public AppPreferences getPreferences() {
        return dqcPrefs;
    }

    public AppPreferences getUserConfig() {
        return dqcPrefs;
    }

    public AppPreferences getAppSettings() {
        return dqcPrefs;
    }

    public MallPreferences getAppState() {
        return mallPrefs;
    }

    public String getVersionName() {
        // Returned unchanged if the package lookup throws.
        String str = "0.00";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            str = packageInfo.versionName;
        }catch (Exception e) {
            e.printStackTrace();

        }
        return str;
    }

    public int getVersionCode() {
        // Zero is the fallback when the lookup fails.
        int code = 0;
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            code = packageInfo.versionCode;
        }catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }
}
