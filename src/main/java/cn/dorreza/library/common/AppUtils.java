/*
 * Static helpers shared across screens; the only state here is the two public flags. Time helpers
 * shift device time onto the server clock using the offset stored in FFApp's preferences, so
 * getCurrentTime and formatDateLabel fall back to plain device time until that offset is set. The
 * login check, cookie sync and config readers all read FFApp.getInstance(), so the application
 * object must exist before they are called. Most text parsers swallow bad input and return 0, "",
 * today, an empty list or the caller's default instead of throwing.
 */
package cn.dorreza.library.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.dorreza.library.FFApp;
import cn.dorreza.library.LoginActivity;
import cn.dorreza.library.MallCommonH5Activity;
import cn.dorreza.library.model.RecommendPackageEntity;
import cn.dorreza.library.views.controls.PopDialog;

import com.drabeto.borrow.R;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.stat.StatService;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Common helpers: time, formatting, toasts and dialogs, login, images, analytics and logging.
 */
public class AppUtils {

    /** Log output goes to android.util.Log only while this is true (set by FFApp). */
    public static boolean isDebug = false;

    /** Shows the test-mode server switch in the settings screen. */
    public static boolean isTestMode = false;

    /**
     * Eleven digits in all: a 1, then a digit from 3 to 9, then nine more. isMobileNumber trims
     * first, so surrounding spaces pass but inner spaces or a leading + do not.
     */
    private static final Pattern MOBILE_PATTERN = Pattern.compile("^1[3-9]\\d{9}$");

    // ---------------------------------------------------------------- time

    /**
     * Current time in milliseconds on the server's clock: device time plus the difference to the
     * server stored at start-up (AppPreferences.setSystemTime). This is the request "time" param.
     */
    public static long getCurrentTime() {
        FFApp app = FFApp.getInstance();
        // Without an app instance or preferences the offset is 0 and plain device time is
        // returned. The stored offset is added as it is, so a negative value moves the clock back.
        long offset = app != null && app.getDqcPrefs() != null ? app.getDqcPrefs().getSystemTime() : 0;
        return System.currentTimeMillis() + offset;
    }

    /** Device time in milliseconds, used to work out the difference to the server's time. */
    public static long getLocalTime() {
        return System.currentTimeMillis();
    }

    /** The device time in milliseconds as text, used for file names and local creation dates. */
    public static String getCurrentTimeString() {
        return String.valueOf(System.currentTimeMillis());
    }

    /** Parses a date text (milliseconds, "yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd") to milliseconds. */
    public static long toTimestamp(String date) {
        if (isEmpty(date)) {
            return 0;
        }
        String text = date.trim();
        // A digits-only text is taken as milliseconds already, e.g. "1500" gives 1500. A run too
        // long for a long makes parseLong throw NumberFormatException, which is not caught here.
        if (text.matches("\\d+")) {
            return Long.parseLong(text);
        }
        // Longest pattern first: parse(String) stops once the pattern is used up and ignores the
        // rest, so trying "yyyy-MM-dd" first would accept a full date-time and drop its time.
        // Times are read in the device's default time zone.
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(text).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        // No pattern matched; this gives the same 0 as an empty input, so callers cannot tell the
        // two apart.
        return 0;
    }

    /** Parses a "yyyy-MM-dd" date; an empty or unreadable text gives today. */
    public static Date parseDate(String date) {
        if (!isEmpty(date)) {
            try {
                // Only the leading date must match; trailing text such as a time is ignored by
                // parse.
                return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(date.trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Empty and unreadable texts both fall back to the current device time, not midnight, so
        // the result carries today's hours and minutes.
        return new Date();
    }

    // ---------------------------------------------------------------- formatting

    public static String formatDate(Date date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    /**
     * A null date gives "" rather than throwing. A new SimpleDateFormat is built on every call, so
     * no formatter is shared between calls or threads.
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /** Formats a time given in milliseconds with the given pattern. */
    public static String formatDate(long time, String pattern) {
        return formatDate(new Date(time), pattern);
    }

    /** Formats a duration in milliseconds as mm:ss (minutes keep counting past an hour). */
    public static String formatDuration(long millis) {
        // Negative durations clamp to 0 and any part below a second is dropped, e.g. 3725900 ms is
        // 3725 s, printed as "62:05".
        long seconds = Math.max(0, millis) / 1000;
        return String.format(Locale.CHINA, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /** A "yyyy-MM-dd" day as 今天 / 明天, or the day itself. */
    public static String formatDateLabel(String date) {
        Calendar calendar = Calendar.getInstance();
        // Today and tomorrow are reckoned on the server clock, and the match is on exact text, so
        // the input must be zero-padded "yyyy-MM-dd". Any other day, or null, is returned
        // unchanged.
        calendar.setTimeInMillis(getCurrentTime());
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        if (format.format(calendar.getTime()).equals(date)) {
            return "今天";
        }
        // add rolls over month and year ends, so on the last day of a month tomorrow is the first
        // of the next.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        if (format.format(calendar.getTime()).equals(date)) {
            return "明天";
        }
        return date;
    }

    /** Counts of 10000 and more are shown in 万 with one decimal, e.g. 12345 gives 1.2万. */
    public static String formatCount(long count) {
        if (count < 10000) {
            return String.valueOf(count);
        }
        // Dividing by 10000.0 keeps the fraction. The one-decimal scale keeps a trailing zero, so
        // 10000 gives "1.0万" and 99999 rounds up to "10.0万".
        return BigDecimal.valueOf(count / 10000.0).setScale(1, RoundingMode.HALF_UP).toPlainString() + "万";
    }

    /** A money amount with two decimals; a text that is not a number is returned as it is. */
    public static String formatMoney(String amount) {
        if (isEmpty(amount)) {
            return "0.00";
        }
        try {
            // The text is trimmed before parsing, so " 3.456 " gives "3.46"; a null or empty text
            // gives "0.00".
            return formatMoney(Double.parseDouble(amount.trim()));
        } catch (NumberFormatException e) {
            return amount;
        }
    }

    public static String formatMoney(double amount) {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds
        // HALF_UP to "2.68", where new BigDecimal(2.675) would give "2.67".
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** The discount in 折 (current price / original price * 10), e.g. 50 of 100 gives "5". */
    public static String calcDiscount(double originalPrice, double currentPrice) {
        // A zero or negative original price gives "10", meaning no discount, and also keeps the
        // next line from dividing by zero.
        if (originalPrice <= 0) {
            return "10";
        }
        // The value is rounded to one decimal HALF_UP, then trailing zeros are stripped: 85 of 100
        // gives "8.5", and 80 of 100 gives 8.0, shown as "8". toPlainString keeps 10.0 as "10"
        // rather than "1E+1". A current price above the original gives more than 10.
        BigDecimal discount = BigDecimal.valueOf(currentPrice * 10 / originalPrice).setScale(1, RoundingMode.HALF_UP);
        return discount.stripTrailingZeros().toPlainString();
    }

    public static float round(double value, int scale) {
        // The rounded value is narrowed to float, so it keeps only about seven significant digits.
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP).floatValue();
    }

    public static double parseDouble(String value, double defaultValue) {
        if (isEmpty(value)) {
            return defaultValue;
        }
        try {
            // Whitespace-only text trims to "" and fails to parse, so it also gives the default.
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // ---------------------------------------------------------------- text

    public static boolean isEmpty(String text) {
        // Spaces count as content: " " is not empty.
        return text == null || text.length() == 0;
    }

    public static boolean isMobileNumber(String phone) {
        return phone != null && MOBILE_PATTERN.matcher(phone.trim()).matches();
    }

    public static String md5(String text) {
        try {
            // Produces the lower-case hex MD5 of the text's UTF-8 bytes, always 32 characters. The
            // b & 0xff drops the sign, so a byte of -1 prints as "ff". A null text, or any other
            // failure, is rethrown wrapped in IllegalStateException.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Joins the items with ",", the format splitToList reads back. */
    public static String joinToString(List<String> items) {
        // An empty list gives "". A null item is appended as "null", and an item that holds a
        // comma comes back as two items from splitToList.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(items.get(i));
        }
        return sb.toString();
    }

    public static List<String> splitToList(String text) {
        List<String> list = new ArrayList<String>();
        if (!isEmpty(text)) {
            // Empty pieces are dropped, so "a,,b" and ",a,b," both give [a, b]. The result is
            // always a new mutable list, empty for null or empty text.
            for (String item : text.split(",")) {
                if (item.length() > 0) {
                    list.add(item);
                }
            }
        }
        return list;
    }

    /** The string value of a key in a JSON object text (e.g. a push's custom content), or "". */
    public static String getJsonValue(String json, String key) {
        try {
            // Malformed or null JSON is caught and gives "", the same result as a missing key.
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** A package from a push's custom content: {"Sysno", "PackageBackGround", "homePictures"}. */
    public static RecommendPackageEntity parsePackage(String json) {
        // The entity is always returned, holding whatever was set before any failure; a text that
        // is not a JSON object leaves every field at the entity's defaults.
        RecommendPackageEntity entity = new RecommendPackageEntity();
        try {
            JSONObject object = new JSONObject(json);
            entity.setSysNo(object.optInt("Sysno"));
            List<String> backgroundPictures = new ArrayList<String>();
            // Each picture list always gets exactly one item. A missing key adds "" rather than
            // leaving the list empty, and a missing Sysno sets 0.
            backgroundPictures.add(object.optString("PackageBackGround"));
            entity.setBackgroundPictures(backgroundPictures);
            List<String> homePictures = new ArrayList<String>();
            homePictures.add(object.optString("homePictures"));
            entity.setHomePictures(homePictures);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entity;
    }

    /** An operation tip text from the app config (AppConfig/Normal OperationTips), or "". */
    public static String getConfigText(String key) {
        return readConfig(FFApp.getInstance().getPreferences().getOperationTips(), key);
    }

    /** A page address from the app config (AppConfig/Normal UrlConfig), or "". */
    public static String getConfigUrl(String key) {
        return readConfig(FFApp.getInstance().getPreferences().getUrlConfig(), key);
    }

    /**
     * Shared by getConfigText and getConfigUrl. An empty or unparseable config, or a missing key,
     * gives "", so callers only need to check for an empty result.
     */
    private static String readConfig(String config, String key) {
        if (isEmpty(config)) {
            return "";
        }
        try {
            return new JSONObject(config).optString(key, "");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    // ---------------------------------------------------------------- members

    /** The member type of a user: the highest of the identification ids, 0 without any. */
    public static int getMemberType(List<Integer> types) {
        // Starting at 0 means negative ids and null entries never win, e.g. [4, null, 6] gives 6
        // and a null list gives 0.
        int memberType = 0;
        if (types != null) {
            for (Integer type : types) {
                if (type != null && type > memberType) {
                    memberType = type;
                }
            }
        }
        return memberType;
    }

    /** The label text for a member type: 8 and above anchors, 5 to 7 teachers, 4 certified. */
    public static String getLevelName(int memberType) {
        // The checks run from the top down so the ranges do not overlap; types 0 to 3 and negative
        // types give an empty label.
        if (memberType >= 8) {
            return "主播";
        } else if (memberType >= 5) {
            return "老师";
        } else if (memberType == 4) {
            return "认证";
        }
        return "";
    }

    // ---------------------------------------------------------------- login

    public static boolean isLoggedIn() {
        // Logged in means only that a non-empty token is stored; the token is not checked with the
        // server here.
        return !isEmpty(FFApp.getInstance().getDqcPrefs().getToken());
    }

    public static void startLogin(Context context) {
        startLogin(context, false);
    }

    /** Opens the login screen; with needCallBack it returns to the caller instead of the main screen. */
    public static void startLogin(Context context, boolean needCallBack) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("is_need_call_back", needCallBack);
        // Starting an activity from a non-Activity context, such as the application, needs
        // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    // ---------------------------------------------------------------- messages

    public static void showToast(Context context, String message) {
        // A null context is ignored. Toast needs a thread with a Looper, normally the main thread.
        if (context == null) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /** The general failure toast, for a failed request or an unreadable reply. */
    public static void showNetworkError(Context context) {
        showToast(context, "网络不给力，请稍后再试");
    }

    /** One-button dialog; PopDialog routes the button by its label. */
    public static void showTipDialog(Context context, String title, String content, String buttonText) {
        new PopDialog(context, title, content, buttonText).show();
    }

    /** Whether external storage, where pictures are kept, is mounted and writable. */
    public static boolean checkAvailable() {
        // Only MEDIA_MOUNTED counts; a card mounted read-only reports MEDIA_MOUNTED_READ_ONLY and
        // gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void showUnavailableTip(Context context) {
        showToast(context, "存储卡不可用，请检查存储卡");
    }

    // ---------------------------------------------------------------- screens and views

    public static int dip2px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive sizes to the nearest pixel: 3 dp at
        // density 1.5 is 4.5 + 0.5 = 5 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int dip2px(float dp) {
        // Uses the system display metrics, so it needs no Context but ignores any density the
        // app's own resources carry.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        // In pixels, for the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static String getVersionName(Context context) {
        try {
            // A missing package, or any other failure, gives "" instead of a version name.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static void closeActivity(Activity activity) {
        activity.finish();
    }

    /** Title bar of a screen: sets txt_title and lets btn_back close the screen. */
    public static void initTitleBar(final Activity activity, View titleBar, String title) {
        // Both views are looked up inside titleBar, so its layout must use these ids; a missing
        // view is skipped rather than causing a failure.
        TextView titleText = (TextView) titleBar.findViewById(R.id.txt_title);
        if (titleText != null) {
            titleText.setText(title);
        }
        View backButton = titleBar.findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    public static void hideKeyboard(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // The token comes from the view's window, so the view must be attached. Flags 0 hides
            // the keyboard however it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Keeps a money input to at most two decimals and a leading digit. */
    public static void limitMoneyInput(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Editing s here calls this method again with the new text; that pass finds
                // nothing to change, so it stops. ".5" becomes "0.5", and "12.345" becomes
                // "12.34".
                String text = s.toString();
                int dot = text.indexOf('.');
                if (dot == 0) {
                    s.insert(0, "0");
                } else if (dot > 0 && text.length() - dot - 1 > 2) {
                    // dot + 3 keeps the point and two digits after it, e.g. in "1.23456" the dot
                    // is at 1, so everything from index 4 on is deleted.
                    s.delete(dot + 3, text.length());
                }
            }
        });
    }

    /** Opens a page in the app's web screen. */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, MallCommonH5Activity.class);
        intent.putExtra("url", url);
        // As in startLogin, a context that is not an Activity needs the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** Puts the user's token and key, and the login cookie, into the web views' cookie store. */
    public static void syncCookies(Context context, String token, String userKey) {
        AppPreferences prefs = FFApp.getInstance().getDqcPrefs();
        String domain = prefs.getDomain();
        // Without a stored domain nothing is written, and the web screen loads without these
        // cookies.
        if (isEmpty(domain)) {
            return;
        }
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Each setCookie call sets one name=value pair; the stored login cookie text is passed on
        // as it is.
        cookieManager.setCookie(domain, "token=" + token);
        cookieManager.setCookie(domain, "userKey=" + userKey);
        if (!isEmpty(prefs.getCookie())) {
            cookieManager.setCookie(domain, prefs.getCookie());
        }
        // flush writes the cookies to persistent storage now, so a page opened right after sees
        // them.
        cookieManager.flush();
    }

    // ---------------------------------------------------------------- images and files

    /** An image on the app's image host; a full address is used as it is. */
    public static Uri getImageUri(String path) {
        // null gives Uri.EMPTY, which shows nothing. Any other text that is not an http or https
        // address, even "", goes through ApiClient.getImageUrl.
        if (path == null) {
            return Uri.EMPTY;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return Uri.parse(path);
        }
        return Uri.parse(ApiClient.getImageUrl(path));
    }

    public static Uri getDefaultAvatarUri(Context context) {
        return new Uri.Builder().scheme("res").authority(context.getPackageName())
                .path(String.valueOf(R.drawable.defaul_head)).build();
    }

    /** Shows the first of a list of pictures. */
    public static void loadImage(SimpleDraweeView view, List<String> pictures) {
        // A null or empty list leaves the view as it was, so an earlier image stays shown.
        if (pictures != null && pictures.size() > 0) {
            view.setImageURI(getImageUri(pictures.get(0)));
        }
    }

    public static Bitmap decodeBitmap(String path) {
        // Decodes at full size; the result is null when the file is missing or is not an image.
        return BitmapFactory.decodeFile(path);
    }

    public static void saveBitmap(String path, Bitmap bitmap) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            // Parent folders are created first so FileOutputStream does not fail on a missing
            // directory; the mkdirs result is not checked.
            file.getParentFile().mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Saves as JPEG at quality 100, so transparency is lost. A failure is only printed, so
            // the caller cannot tell whether the file was written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void deleteFiles(String[] paths) {
        if (paths == null) {
            return;
        }
        for (String path : paths) {
            if (path != null) {
                File file = new File(path);
                // Only regular files are deleted. Folders, missing paths and null entries are
                // skipped, and a failed delete is ignored.
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    public static boolean fileExists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean fileExists(File file) {
        return file != null && file.exists();
    }

    // ---------------------------------------------------------------- analytics

    public static void trackEvent(Context context, String eventId) {
        // Counted by StatService under eventId; the overload below attaches key-value properties
        // to the event.
        StatService.trackCustomEvent(context, eventId);
    }

    public static void trackEvent(Context context, String eventId, Properties properties) {
        StatService.trackCustomKVEvent(context, eventId, properties);
    }

    // ---------------------------------------------------------------- logging

    public static void log(String tag, String message) {
        if (isDebug) {
            // String.valueOf turns a null message into the text "null". While isDebug is false
            // nothing is logged at any level.
            Log.d(tag, String.valueOf(message));
        }
    }

    public static void logInfo(String tag, String message) {
        if (isDebug) {
            Log.i(tag, String.valueOf(message));
        }
    }

    public static void logError(String tag, String message) {
        if (isDebug) {
            Log.e(tag, String.valueOf(message));
        }
    }
}
