/*
 * Runs one shared ad, offer and downloadable-content system for the current activity, with
 * GetAdSystem building it once and rebuilding it when the activity changes. The constructor checks
 * the config, builds one request map of device, locale and app fields, restores saved state from
 * AdData, and starts three timer tasks: a per-minute offer countdown, a 30-second banner refresh
 * and a one-second session tick that calls RefreshSession once sessionTime passes Refresh. Server
 * replies come back through ServerResponce, which checks a salted SHA-1 hash and a rising stamp
 * before acting on invite, DLC or session data. getPackage downloads DLC files from stored mirrors
 * and the Download callbacks pass progress to the listener, while Pause and Resume gate all timer
 * work.
 */
package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sponsorpay.sdk.android.SponsorPay;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements ServerListener so the Server built in the constructor reports request results and
 * downloads back to this object; UI changes are posted through the separate handler field.
 */
public class AdSystem extends Handler implements ServerListener {
    /**
     * The activity the shared instance was built for; GetAdSystem compares against it to decide
     * whether to rebuild.
     */
    private static Activity activity = null;
    static int TotalPoints = 0;
    static int UnlockedGames = 0;
    static String region = "-";  // регион пользователя
    static int reward = 0;

    public static boolean mTextLoaded = false;
    /**
     * The single shared instance; many methods reach fields through it rather than through this.
     */
    private static AdSystem gAdSystem = null;
    /**
     * Static, so a listener set once stays in place when GetAdSystem builds a new instance.
     */
    private static AdSystemListener listener = null;
    /**
     * Filled on the first call to GetDeviceID(Activity) and reused after that.
     */
    private static String mDeviceID = null;
    /**
     * Seconds counted by the one-second timer task; when it passes Refresh it goes back to 0 and a
     * session request is sent.
     */
    int sessionTime = 0;
    /**
     * Checked by all three timer tasks; while true they do nothing, but the timer keeps firing.
     */
    private boolean paused = false; // true  - pause mode enabled

    public int InvitePoints = 0;
    private boolean redeemVisible = false;
    public boolean ad_is_visible = false;
    /**
     * Seconds between session requests, because it is compared against sessionTime, which rises
     * once per second; the server's "Refresh" value replaces it only when above 0.
     */
    private long Refresh = 30;// период обновления сессии
    /**
     * FeatureImage, FeatureText and FeatureLink are refilled from each session response, and
     * ShowCustomInterstitial needs all three to be non-empty.
     */
    private String FeatureImage = ""; // изображение баннера
    private String FeatureText = "";
    private String FeatureLink = "";
    /**
     * True only while the custom interstitial overlay is attached to rootView; onBackButton uses
     * it to decide whether back was handled.
     */
    private boolean FeatureOpen = false;
    private String language = "en"; // язык ответа сервера
    public int OfferID = -1; // идентификатор оффера
    public int OfferUID = -1; // уникальный идентификатор оффера
    /**
     * Counted in minutes and lowered by one on each tick of the per-minute timer task; a tick is
     * skipped while paused.
     */
    public long OfferTimeLeft = 0; // время действия оффера в минутах
    public int NextOfferID = 0; // идентификатор следующего оффера
    public long NextOfferTimeLeft = 0; // время до активации следующего оффера в минутах
    /**
     * Must hold every AdConfigKey value, or the constructor throws.
     */
    private HashMap<AdConfigKey, String> mConfig = null;
    /**
     * One request parameter map reused for every request; "cm" selects the command ("ss",
     * "useInvite" or "DLC"), and the methods that write to it are synchronized.
     */
    private HashMap<String, String> mSendData = null;
    /**
     * Banner actions are wrapped as Runnables so ServerResponce can post them to handler, which
     * runs them on the looper of the thread that built this object.
     */
    final Runnable hideBanner = new Runnable() {
        @Override
        public void run() {
            HideBanner();
        }
    };
    final Runnable showBanner = new Runnable() {
        @Override
        public void run() {
            ShowBanner();
        }
    };
    final Runnable changeBannerPriority = new Runnable() {
        @Override
        public void run() {
            // Reads the BANNER value stored from the latest server response, so the banner network
            // follows the server's choice.
            gAdSystem.adManager.SetPriority(gAdSystem.valueStorage.getString(AdDataKeys.BANNER));
        }
    };
    Context context;
    ViewGroup rootView;
    Server server;
    AdData valueStorage; // хранилище данных
    private AdManager adManager; // основной класс для разных баннерных систем
    Timer timer; // общий таймер для контроля показа рекламы
    Handler handler;
    public Location location; // локация на клиенте
    public boolean visible;
    LinearLayout redeemLayout;

    private AdSystem(Activity act, Context context, HashMap<AdConfigKey, String> config, LinearLayout banner, ViewGroup rootView) {
        AdSystem.activity = act;
        this.context = context;
        // Runs before the Device fields are read into mSendData below.
        Device.Init(act, context);
        Log.d("ADSystem", "Init");
        this.rootView = rootView;
        banner.setGravity(Gravity.CENTER);
        FeatureOpen = false;
        mConfig = config;
        // A missing key fails construction with a RuntimeException, so later getConfigKey calls
        // only ever log.
        for (AdConfigKey key : AdConfigKey.values()) {
            if (!mConfig.containsKey(key)) {
                Log.e("ADSystem", "Incomplete config!!! Key: " + key.toString() + " undefined");
                throw new RuntimeException("Incomplete config!!! Key: " + key.toString() + " undefined");
            }
        }
        // A RuntimeException from SponsorPay.start is only logged, so the rest of the setup still
        // runs.
        try {
            SponsorPay.start(getConfigKey(AdConfigKey.SPONSORPAY_ADVERTIZER), GetDeviceID(act), getConfigKey(AdConfigKey.SPONSORPAY_TOKEN), context);
        } catch (RuntimeException ex) {
            Log.d("ADSystem", ex.getLocalizedMessage());
        }
        // Base parameters sent with every request; later methods overwrite "cm" and add keys such
        // as "spend" or "code".
        mSendData = new HashMap<String, String>();
        mSendData.put("cm", "ss");
        mSendData.put("cc", Device.NETWORK_COUNTRY_ISO);
        mSendData.put("did", GetDeviceID(act));
        mSendData.put("aid", Device.ANDROID_ID);
        mSendData.put("lang", language);
        mSendData.put("app", getConfigKey(AdConfigKey.OBVOVEL_APPID));
        mSendData.put("version", Device.APP_VERSION);
        mSendData.put("vcode", String.valueOf(Device.APP_CODE));
        mSendData.put("operatorName", Device.OPERATOR_NAME);
        mSendData.put("mac", Device.WIFI_ADDRESS);
        mSendData.put("lc", Device.LOCALE_COUNTRY);
        mSendData.put("ll", Device.LOCALE_LANG);
        mSendData.put("br", Build.BRAND);
        mSendData.put("av", Build.VERSION.RELEASE);
        mSendData.put("pm", Build.MODEL);
        mSendData.put("xx", String.valueOf(Device.LATITUDE)); // Latitude
        mSendData.put("yy", String.valueOf(Device.LONGITUDE)); // Longitude
        mSendData.put("rt", (isRooted() ? "1" : "0")); // Root equipped

        // The Server reports replies and failures back to this object through its ServerListener
        // methods.
        server = new Server("https://server1.adsystem.example/UDS/update_hd.php", this);
        // AdData holds values saved between runs; getStringPutIfEmpty fills only empty keys, so
        // values stored from the server outlive restarts.
        valueStorage = new AdData(act);  // считываем последние сохранённые настройки
        {
            // prepare default values
            valueStorage.getStringPutIfEmpty(AdDataKeys.BANNER, "Millennial");
            valueStorage.getStringPutIfEmpty(AdDataKeys.OFFERWALL, "Tapjoy");
            valueStorage.getStringPutIfEmpty(AdDataKeys.FEATURE, "Tapjoy");
            valueStorage.getStringPutIfEmpty(AdDataKeys.REGION, "-");
            valueStorage.getStringPutIfEmpty(AdDataKeys.STAMP, "0");
            valueStorage.getStringPutIfEmpty(AdDataKeys.TEST_MODE, "false");
            valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_ID, "-1");
            valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_UID, "-1");
            valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_TIME_LEFT, "0");
            valueStorage.getStringPutIfEmpty(AdDataKeys.SESSION_ID, "0");
            valueStorage.getStringPutIfEmpty(AdDataKeys.DLC_PRIMARY, "https://server1.adsystem.example/UDS/dlc/");
            valueStorage.getStringPutIfEmpty(AdDataKeys.DLC_SECONDARY, "https://server1.adsystem.example/UDS/dlc/");
            valueStorage.getStringPutIfEmpty(AdDataKeys.DLC_BASE, "https://server1.adsystem.example/DLC/");
            valueStorage.getStringPutIfEmpty(AdDataKeys.DLC_VERSION, "0");
        }
        try {
            // A stored REFRESH value that does not parse falls back to 30 seconds.
            Refresh = Long.parseLong(valueStorage.getStringPutIfEmpty(AdDataKeys.REFRESH, Long.toString(Refresh)));
        } catch (NumberFormatException ne) {
            Refresh = 30;
        }

        // Starting close to Refresh makes the first session request go out about four seconds
        // after start; for example, Refresh 30 gives 27, which ticks to 31 on the fourth second
        // and passes 30.
        sessionTime = (int) Refresh - 3;
        try {
            // An OFFER_ID that does not parse falls back to -1, the same as the default.
            OfferID = Integer.parseInt(valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_ID, Long.toString(OfferID)));
        } catch (NumberFormatException ne) {
            OfferID = -1;
        }
        try {
            OfferTimeLeft = Long.parseLong(valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_TIME_LEFT, Long.toString(OfferTimeLeft)));
        } catch (NumberFormatException ne) {
            OfferTimeLeft = 0;
        }
        // Takes off the whole minutes that passed since the last save; for example, 10 minutes
        // left and 270000 ms since saving gives 270000/60000 = 4, leaving 6. If OFFER_TIME_SAVE
        // reads as 0, elapsed time counts from the epoch, so the offer ends.
        if (OfferTimeLeft > 0) {
            long OfferTimeSave = 0;
            try {
                OfferTimeSave = Long.parseLong(valueStorage.getStringPutIfEmpty(AdDataKeys.OFFER_TIME_SAVE, Long.toString(OfferTimeSave)));
            } catch (NumberFormatException ne) {
                OfferTimeSave = 0;
            }
            long curTime = System.currentTimeMillis();
            OfferTimeLeft -= (curTime - OfferTimeSave) / 60000; // вычисляем новое время
            // An offer that ran out while the app was closed is cleared in memory and in storage,
            // with its ID set to 0; exactly 0 minutes left is not cleared here.
            if (OfferTimeLeft < 0) {
                valueStorage.putString(AdDataKeys.OFFER_ID, "0");
                valueStorage.putString(AdDataKeys.OFFER_TIME_LEFT, "0");
                OfferTimeLeft = 0;
                OfferID = 0;
            }
        }
        location = null;
        visible = false;
        redeemLayout = null;
        // AdManager gets the banner container and the saved banner network name; SetOfferwall then
        // applies the saved offerwall name.
        adManager = new AdManager(this, valueStorage.getString(AdDataKeys.BANNER), banner);
        adManager.SetOfferwall(valueStorage.getString(AdDataKeys.OFFERWALL));

        timer = new Timer();

        // Every minute, lowers both offer countdowns and saves the time left together with the
        // current time, which the restore step above needs to work out elapsed minutes.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!paused) {
                    if (OfferTimeLeft > 0) {
                        OfferTimeLeft -= 1;
                    }
                    if (NextOfferTimeLeft > 0) {
                        NextOfferTimeLeft -= 1;
                    }
                    valueStorage.putString(AdDataKeys.OFFER_TIME_LEFT, Long.toString(OfferTimeLeft));
                    valueStorage.putString(AdDataKeys.OFFER_TIME_SAVE, Long.toString(System.currentTimeMillis()));
                    valueStorage.Save();
                }
            }
        }, 1 * 60 * 1000, 1 * 60 * 1000);

        // Asks AdManager to refresh banner requests every 30 seconds, with the first call after 10
        // seconds.
        timer.schedule(new TimerTask() {
            @SuppressWarnings("NullableProblems")
            @Override
            public void run() {
                if (!paused) {
                    adManager.RefreshBannerRequests();
                }
            }
        }, 1000 * 10, 1000 * 30);

        // The one-second session tick; RefreshSession is synchronized, so it waits for any other
        // writer of mSendData.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!paused) {
                    sessionTime++;
                    if (sessionTime > Refresh) {
                        sessionTime = 0;
                        RefreshSession(0);
                    }
                }
            }
        }, 1000, 1000);
        // Built last, on the constructing thread's looper; ServerResponce posts the banner
        // Runnables to it.
        handler = new Handler();

    }

    /**
     * With an existing instance and the same activity, the config, banner and rootView arguments
     * are ignored and the old instance is returned.
     */
    public static AdSystem GetAdSystem(Activity act, Context context, HashMap<AdConfigKey, String> config, LinearLayout banner, ViewGroup rootView) {
        // A recreated activity gets an ad system of its own views; the old one's timers and
        // location updates end.
        if (gAdSystem != null && activity != act) {
            gAdSystem.timer.cancel();
            ((LocationManager) gAdSystem.context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gAdSystem.adManager);
            gAdSystem = null;
        }
        // Builds a new instance only when none exists, including right after the old one is
        // dropped above.
        return (gAdSystem != null) ? gAdSystem : (gAdSystem = new AdSystem(act, context, config, banner, rootView));
    }

    /**
     * The new language goes out with the next request because mSendData is reused.
     */
    public synchronized void setLanguage(String lang) {
        language = lang;
        mSendData.put("lang", language);
    }

    public void setListener(AdSystemListener listener) {
        AdSystem.listener = listener;
    }

    public AdSystemListener getListener() {
        return AdSystem.listener;
    }

    public Activity getActivity() {
        return AdSystem.activity;
    }

    /**
     * Returns an empty string for a missing key instead of throwing.
     */
    public String getConfigKey(AdConfigKey key) {
        String s = "";
        if (!mConfig.containsKey(key)) {
            Log.e("ADSystem", "Configuration incomplete!!! missing key: " + key);
        } else {
            s = mConfig.get(key);
        }
        return s;
    }

    /**
     * Returns null for a missing key and 0 for a value that does not parse as an int.
     */
    public Integer getConfigKeyInt(AdConfigKey key) {
        Integer i = null;
        if (!mConfig.containsKey(key)) {
            Log.e("ADSystem", "Configuration incomplete!!! missing key: " + key);
        } else {
            i = 0;
            try {
                i = Integer.parseInt(mConfig.get(key));
            } catch (Exception e) {
                Log.e("ADSystem", "Configuration incomplete!!! Wrong value for key: " + key);
            }
        }
        return i;
    }

    /**
     * Keys added here go out with every later request, since mSendData is never rebuilt.
     */
    public synchronized void setExtras(String key, String value) {
        mSendData.put(key, value);
    }

    /**
     * When offline nothing is queued; the session tick simply tries again after the next Refresh
     * period. The "spend" value stays in mSendData, so later useInvite and DLC requests carry the
     * last value too.
     */
    private synchronized void RefreshSession(int spendPoints) {
        if (checkInternetConnection()) {
            mSendData.put("cm", "ss");
            mSendData.put("spend", Integer.toString(spendPoints));
            server.SendRequest(mSendData);
        } else {
            Log.d("ADSystem", "No internet connection.");
        }
    }

    /**
     * True only for an Amazon manufacturer with one of the listed model strings.
     */
    public boolean IsKindleFire() {
        return "Amazon".equals(Build.MANUFACTURER) && ("Kindle Fire".equals(Build.MODEL) || "KFOT".equals(Build.MODEL) || "KFTT".equals(Build.MODEL) || "KFJWI".equals(Build.MODEL) || "KFJWA".equals(Build.MODEL));
    }

    /**
     * Only checks that the "amazon.inf" asset can be opened; its content is not read.
     */
    public boolean IsAmazonStore() {
        boolean found = false;
        try {
            InputStream in = activity.getAssets().open("amazon.inf");
            in.close();
            found = true;
        } catch (IOException e) {

        }
        return found;
    }

    /**
     * Compares the stored REGION after uppercasing, so "cn" and "CN" both match.
     */
    public boolean IsChina() {
        return (valueStorage.getString(AdDataKeys.REGION).toUpperCase().compareTo("CN") == 0);
    }

    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private static boolean isRooted() {

        // stage 1: Build.TAGS
        String buildTags = Build.TAGS;
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        }

        // stage 2: presence of Superuser.apk
        try {
            File file = new File("/system/app/Superuser.apk");
            if (file.exists()) {
                return true;
            }
        } catch (Throwable e1) {
        }

        return false;
    }

    /**
     * Needs an active network that reports both available and connected; no active network gives
     * false.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Returns null until the private overload has run, which the constructor does.
     */
    public String GetDeviceID() {
        return mDeviceID;
    }

    @SuppressWarnings({"unused", "UnusedAssignment"})
    private static String GetDeviceID(Activity activity) {
        if (mDeviceID == null) {
            TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            //noinspection ConstantConditions
            mDeviceID = tm.getDeviceId();
            if (mDeviceID == null) {
                mDeviceID = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                return mDeviceID;
            } else {
                return mDeviceID;
            }
        } else {
            return mDeviceID;
        }

    }

    /**
     * Removes the overlay with id 123456, which ShowCustomInterstitial sets, and shows the banner
     * again; returns true only when the overlay was open, so the caller can skip its own back
     * handling.
     */
    public boolean onBackButton() {
        boolean result = false;
        if (FeatureOpen) {
            FeatureOpen = false;
            View view = rootView.findViewById(123456);
            if (view != null) {
                rootView.removeView(view);
            }
            ShowBanner();
            result = true;
        }
        return result;
    }

    /**
     * Only acts while visible is true: it drops redeemLayout when the redeem view is marked
     * visible, and otherwise closes the offerwall unless an ad is showing.
     */
    public void OnBackButton() {
        if (visible) {
            if (redeemVisible) {
                if (redeemLayout != null) {
                    redeemLayout = null;
                    visible = false;
                }
            } else {
                if (!ad_is_visible) {
                    adManager.CloseOfferwall();
                }
            }
        }
    }

    public void getFile(String fileName) {

    }

    /**
     * Writes two lowercase hex digits per byte, adding a leading zero for values under 0x10; for
     * example, 0x0A becomes "0a" and 0xFF becomes "ff", so the result is always twice the length
     * of buf.
     */
    public static String asHex(byte[] buf) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            if ((buf[i] & 0xff) < 0x10) {
                strbuf.append("0");
            }
            strbuf.append(Long.toString(buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }

    public void ShowOfferWall() {
        adManager.ShowOfferwall();
    }

    public void ShowInterstitial() {
        adManager.ShowInterstitial();
    }

    public void ShowCustomInterstitial() {
        ShowCustomInterstitial(1);
    }

    /**
     * Scales src to width by height, then draws a round rectangle with a 12-pixel radius and uses
     * SRC_IN to keep bitmap pixels only inside it, so the corners become transparent.
     */
    private static Bitmap getRoundedCornerBitmap(Bitmap src, int width, int height) {

        Bitmap bitmap = Bitmap.createScaledBitmap(src, width, height, true);

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final float roundPx = 12.0f;

        paint.setAntiAlias(true);
        // Clears the new ARGB_8888 canvas to fully transparent before the mask is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // With SRC_IN, the bitmap shows only where the round rectangle already put pixels.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Shows a full-screen overlay with the feature image, text, Install and Cancel; if any of the
     * three feature fields is empty it reports CustomInterstitialFail to the listener instead.
     */
    public void ShowCustomInterstitial(int orientation) {
        if (FeatureImage.compareTo("") != 0
                && FeatureLink.compareTo("") != 0
                && FeatureText.compareTo("") != 0) {

            final LinearLayout layout = new LinearLayout(gAdSystem.context);
            // This id lets onBackButton find and remove the overlay.
            layout.setId(123456);
            // The touch and key listeners consume every event, so views under the overlay get no
            // input while it is open.
            layout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            layout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    return true;
                }
            });
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            layout.setBackgroundColor(Color.argb(255, 0, 0, 0));

            final Button btnCancel = new Button(gAdSystem.context);
            btnCancel.setText("Cancel");
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gAdSystem.rootView.removeView(layout);
                    FeatureOpen = false;
                    ShowBanner();
                }
            });

            final Button btnInstall = new Button(gAdSystem.context);
            btnInstall.setText("Install");
            btnInstall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gAdSystem.rootView.removeView(layout);
                    FeatureOpen = false;
                    ShowBanner();
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(FeatureLink));
                    activity.startActivity(browserIntent);
                }
            });


            final ImageView image = new ImageView(gAdSystem.context);
            final TextView text = new TextView(gAdSystem.context);
            text.setText(FeatureText);
            text.setGravity(Gravity.CENTER);
            final LinearLayout btnLayout = new LinearLayout(gAdSystem.context);
            // The overlay was just set to vertical, so the buttons sit side by side.
            if (layout.getOrientation() == LinearLayout.VERTICAL) {
                btnLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                btnLayout.setOrientation(LinearLayout.VERTICAL);
            }

            // Padding is one thirteenth of the root height, and the image is scaled to a square
            // four times that size; for example, a 1300-pixel root gives 100 pixels of padding and
            // a 400 by 400 image.
            final int paddingHeight = gAdSystem.rootView.getHeight() / 13;
            image.setPadding(0, paddingHeight, 0, 0);
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            text.setPadding(0, paddingHeight, 0, 0);
            btnLayout.setPadding(0, paddingHeight, 0, 0);
            // Uses the text after the last slash as the cache name; with no slash, lastIndexOf
            // gives -1 and the whole string is used.
            final String fileName = FeatureImage.substring(FeatureImage.lastIndexOf("/") + 1, FeatureImage.length());
            Log.w("ADSystem", "bitmap name: " + fileName);
            final File cachedFile = new File(this.context.getExternalFilesDir("ads"), fileName);
            // drop a cached image that is too small or older than a day
            if (cachedFile.exists() && cachedFile.length() < 10000) {
                cachedFile.delete();
            }
            // Drops a cached file whose last change is more than 24 hours old.
            if (cachedFile.exists() && cachedFile.lastModified() < System.currentTimeMillis() - 24 * 60 * 60 * 1000) {
                cachedFile.delete();
            }

            // The download gets its own ServerListener, so its callbacks do not reach this
            // object's DownloadCompleted or the package listener.
            server.downloadFile(new String[]{FeatureImage}, cachedFile.getAbsolutePath(), this.context, "", false,
                    new ServerListener() {
                        @Override
                        public void DownloadProgress(final int fileID, final int percent) {
                            Log.d("ADSystem", "Interstitial - downloading");
                        }

                        @Override
                        public void DownloadFailed(final int fileID, final String error) {
                            Log.e("ADSystem", "Interstitial - cant download image");
                        }

                        @Override
                        public void DownloadCompleted(final int fileID, final String filePath) {
                            // The overlay is built only if the listener still allows an
                            // interstitial at this point; rootView.post moves the view work onto
                            // the UI thread.
                            if (listener.canShowInterstitial()) {
                                gAdSystem.rootView.post(new Runnable() {
                                    @SuppressWarnings("unused")
                                    @Override
                                    public void run() {
                                        Log.d("ADSystem", "Interstitial - image recived:" + filePath);
                                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);

                                        image.setImageBitmap(getRoundedCornerBitmap(bitmap, paddingHeight * 4, paddingHeight * 4));
                                        layout.addView(image);
                                        layout.addView(text);
                                        btnLayout.addView(btnInstall);
                                        btnLayout.addView(btnCancel);

                                        layout.addView(btnLayout);
                                        btnLayout.setGravity(Gravity.CENTER);

                                        // Set only once the overlay is actually attached, so back
                                        // handling matches what is on screen.
                                        FeatureOpen = true;
                                        layout.setVisibility(View.VISIBLE);
                                        gAdSystem.rootView.addView(layout);
                                        gAdSystem.rootView.bringChildToFront(layout);
                                        // The banner stays hidden while the overlay is open;
                                        // Cancel, Install and onBackButton each show it again.
                                        HideBanner();
                                    }
                                });
                            } else {
                                Log.d("ADSystem", "canShowInterstitial - FALSE");
                            }
                        }

                        @Override
                        public void ServerResponce(int RequestID, String responce) {

                        }

                        @Override
                        public void ServerFail(int RequestID, Exception error) {
                            Log.e("ADSystem", "Interstitial:" + error);
                        }
                    });

        } else {
            listener.CustomInterstitialFail();
        }
    }

    public void HideBanner() {
        adManager.Hide();
    }

    public void ShowBanner() {
        adManager.Show();
    }

    /**
     * Returns the stored SESSION_ID as an int, or 0 when it does not parse; for example, "abc"
     * gives 0.
     */
    public int getInvite() {
        String session_id = gAdSystem.valueStorage.getString(AdDataKeys.SESSION_ID);
        int result = 0;
        try {
            result = Integer.parseInt(session_id);
        } catch (Exception ne) {
            result = 0;
        }
        return result;
    }

    /**
     * Sends "code" once and removes it after the send, but "cm" stays "useInvite" until
     * RefreshSession or updateDLC overwrites it.
     */
    public synchronized void useInvite(String inviteCode) {
        mSendData.put("cm", "useInvite");
        mSendData.put("code", inviteCode);
        server.SendRequest(mSendData);
        mSendData.remove("code");
    }

    /**
     * The reply carries dataResponce, which ServerResponce stores as DLC data and version.
     */
    private synchronized void updateDLC() {
        mSendData.put("cm", "DLC");
        server.SendRequest(mSendData);
    }

    @Override
    public void ServerResponce(int RequestID, String responce) {
        // Message format {JSON}&HASH
        // HASH = sha1(salt + {JSON})

        Log.i("ADSystem", "Responce:" + responce);
        try {
            // The part before the first "&" is the JSON body and the next part is the hash sent by
            // the server.
            String[] data = responce.split("&");
            MessageDigest digester = MessageDigest.getInstance("SHA1");
            // The local hash is the SHA-1 of a fixed salt string put before the JSON, written as
            // lowercase hex by asHex to match the server's format.
            String encode = "HASH_SALT_PLACEHOLDER" + data[0];
            digester.update(encode.getBytes());
            String hash = AdSystem.asHex(digester.digest());

            // Acts only when a hash part is present and equals the local hash exactly.
            if (data.length > 1 && data[1] != null && hash.compareTo(data[1]) == 0) {

                // Only a stamp strictly greater than the stored one is handled, so repeated or
                // older messages are ignored; the new stamp is recorded before processing.
                long currentStamp = Long.parseLong(gAdSystem.valueStorage.getString(AdDataKeys.STAMP));
                // json main data
                JSONObject json = new JSONObject(new JSONTokener(data[0]));
                long newStamp = json.getLong("Stamp");

                if (currentStamp < newStamp) {
                    // new stamp message
                    gAdSystem.valueStorage.putString(AdDataKeys.STAMP, Long.toString(newStamp));
                    // process message
                    int inviteResponce = json.optInt("inviteResponce");
                    int dataResponce = json.optInt("dataResponce");
                    // INVITE RESPONCE
                    if (inviteResponce == 1) {
                        // обработка ответа для приглашения
                        int points = json.optInt("Points");
                        int error = json.optInt("error");
                        try {
                            String msg = json.getString("msg");
                            if (listener != null) {
                                listener.inviteResponce(msg, error, points);
                                // After telling the listener, waits a second and then sends a
                                // session request with the invite points as "spend".
                                Thread.sleep(1000);
                                // redeem points from session
                                RefreshSession(points);
                            }
                        } catch (JSONException e) {
                            Log.d("ADSystem", "Invite msg not set");
                        }
                    } else {
                        // DATA RESPONCE
                        if (dataResponce == 1) {
                            Log.d("ADSystem", "dataResponce:" + json.toString(0));
                            try {
                                // store dlc data
                                gAdSystem.valueStorage.putString(AdDataKeys.DLC_VERSION, json.getString("DLCV"));
                                gAdSystem.valueStorage.putString(AdDataKeys.DLC_DATA, json.toString());
                            } catch (JSONException e) {
                                Log.d("ADSystem", "DLCV not set");
                            }
                        } else {
                            // обработка баннера
                            try {
                                // Each feature field is reset to an empty string before it is
                                // read, so a missing key leaves it empty and
                                // ShowCustomInterstitial then refuses to show.
                                FeatureImage = "";
                                FeatureImage = json.getString("FeatureImage");
                            } catch (JSONException e) {
                                Log.d("ADSystem", "FeatureImage not set");
                            }
                            try {
                                FeatureText = "";
                                FeatureText = json.getString("FeatureText");
                            } catch (JSONException e) {
                                Log.d("ADSystem", "FeatureText not set");
                            }
                            try {
                                FeatureLink = "";
                                FeatureLink = json.getString("FeatureLink");
                            } catch (JSONException e) {
                                Log.d("ADSystem", "FeatureLink not set");
                            }
                            try {
                                gAdSystem.valueStorage.putString(AdDataKeys.SESSION_ID, Integer.toString(json.getInt("SID")));
                            } catch (JSONException e) {
                                Log.d("ADSystem", "SID not set");
                            }

                            try {
                                gAdSystem.valueStorage.putString(AdDataKeys.BANNER, json.getString("Banner"));
                            } catch (JSONException e) {
                                Log.d("ADSystem", "Banner value not set");
                            }
                            try {
                                // DLC1 is passed through Base64.decode and stored as the primary
                                // DLC address used by getPackage.
                                gAdSystem.valueStorage.putString(AdDataKeys.DLC_PRIMARY, new String(Base64.decode(json.getString("DLC1"))));
                            } catch (JSONException e) {
                            }

                            // Any difference in the version text starts a DLC request; that reply
                            // stores the new DLCV, so the next session reply matches and the
                            // request is not sent again.
                            try {
                                String serverDlcVersion = json.getString("DLCV");
                                String localDlcVersion = gAdSystem.valueStorage.getString(AdDataKeys.DLC_VERSION);
                                if (serverDlcVersion.compareTo(localDlcVersion) != 0) {
                                    Log.d("ADSystem", "DLC update required");
                                    Thread.sleep(1000);
                                    updateDLC();
                                }
                            } catch (JSONException e) {
                            }
                            try {
                                gAdSystem.valueStorage.putString(AdDataKeys.DLC_SECONDARY, new String(Base64.decode(json.getString("DLC2"))));
                            } catch (JSONException e) {
                            }
                            try {
                                gAdSystem.valueStorage.putString(AdDataKeys.OFFERWALL, json.getString("Offerwall"));
                                adManager.SetOfferwall(valueStorage.getString(AdDataKeys.OFFERWALL));
                            } catch (JSONException e) {
                                Log.d("ADSystem", "Offerwall value not set");
                            }
                            try {
                                gAdSystem.valueStorage.putString(AdDataKeys.FEATURE, json.getString("Feature"));
                                adManager.SetInterstitial(valueStorage.getString(AdDataKeys.FEATURE));
                            } catch (JSONException e) {
                                Log.d("ADSystem", "Feature value not set");
                            }
                            try {
                                gAdSystem.valueStorage.putString(AdDataKeys.REGION, json.getString("Region"));
                            } catch (JSONException e) {
                                Log.d("ADSystem", "Region value not set");
                            }

                            // optInt gives 0 for a missing OfferID, so a reply without an offer
                            // clears the stored one.
                            OfferID = json.optInt("OfferID");
                            gAdSystem.valueStorage.putString(AdDataKeys.OFFER_ID, Integer.toString(OfferID));

                            OfferUID = json.optInt("OfferUID");
                            gAdSystem.valueStorage.putString(AdDataKeys.OFFER_UID, Integer.toString(OfferUID));


                            // Saving the current time next to the minutes left lets the
                            // constructor work out how much time passed across restarts.
                            OfferTimeLeft = json.optLong("OfferTime");// в минутах
                            gAdSystem.valueStorage.putString(AdDataKeys.OFFER_TIME_LEFT, Long.toString(OfferTimeLeft));
                            gAdSystem.valueStorage.putString(AdDataKeys.OFFER_TIME_SAVE, Long.toString(System.currentTimeMillis()));


                            // refresh timer
                            int refresh = json.optInt("Refresh");
                            // A missing or non-positive Refresh keeps the current period.
                            if (refresh > 0) {
                                gAdSystem.valueStorage.putString(AdDataKeys.REFRESH, Integer.toString(refresh));
                                gAdSystem.Refresh = refresh;
                            }
                            // The presence of a TestMode object turns test mode on; a missing one
                            // throws JSONException, which turns it off and stores "false".
                            try {
                                gAdSystem.adManager.testConfig = json.getJSONObject("TestMode");
                                gAdSystem.adManager.setTest(true);
                                gAdSystem.valueStorage.putString(AdDataKeys.TEST_MODE, "true");
                                if (gAdSystem.adManager.IsTest("ShowBanner")) {
                                    gAdSystem.handler.post(gAdSystem.showBanner);
                                }

                                if (gAdSystem.adManager.IsTest("HideBanner")) {
                                    gAdSystem.handler.post(gAdSystem.hideBanner);
                                }
                                Log.d("ADSystem", "TEST MODE enabled");
                            } catch (JSONException e) {
                                gAdSystem.adManager.setTest(false);
                                gAdSystem.valueStorage.putString(AdDataKeys.TEST_MODE, "false");
                            }
                            // Posted on every session reply so the banner priority follows the
                            // BANNER value just stored.
                            gAdSystem.handler.post(gAdSystem.changeBannerPriority);
                            int points = json.optInt("Points");
                            // Non-zero points go to the listener, then after a one-second wait a
                            // session request sends them back as "spend".
                            if (points != 0 && listener != null) {
                                listener.AdSystemPoints(ADSERVICES.OBVOVEL, points);
                                Thread.sleep(1000);
                                // redeem points from session
                                RefreshSession(points);
                            }
                            // Asks AdManager for point balances after each session reply.
                            adManager.RequestPoints();
                        }
                    }

                    // storage current user data
                    gAdSystem.valueStorage.Save();

                } else {
                    // already recived this stamp message
                    Log.d("ADSystem", "message already accepted. Ignoring.");

                }
            } else {
                // server hash not corrected
                Log.d("ADSystem", hash + "  " + data[1]);
            }
        } catch (Exception ex) {
            // Any failure in parsing, hashing or processing drops the message after logging.
            String error = ex.getMessage();
            if (error != null) {
                Log.e("ADSystem", error);
            } else {
                Log.e("ADSystem", "ServerResponce error at 855");
            }
        }
    }

    @Override
    public void ServerFail(int RequestID, Exception error) {
        Log.e("ADSystem", "ResponceFail:" + error.getMessage());
    }

    /**
     * Stops the work inside the timer tasks; the Timer itself keeps running.
     */
    public void Pause() {
        paused = true;
    }

    public void Resume() {
        paused = false;
        adManager.RequestPoints();
        // Resets the tick so a session request goes out about six seconds after resuming; for
        // example, Refresh 30 gives 25, which passes 30 on the sixth tick.
        sessionTime = (int) Refresh - 5;
    }

    public void onStop() {
        adManager.onStop();
    }

    public void onStart() {
        adManager.onStart();
    }

    /**
     * Reads the package's entry in DLC_DATA as "CRC#folder"; for example, "a1b2#maps" gives CRC
     * "a1b2" and folder "maps/". A missing entry leaves both empty, so the URLs end in just the
     * package name and no CRC is passed.
     */
    public int getPackage(String packageName) {

        String CRC = "";
        String subFolder = "";
        {
            try {
                JSONObject json = new JSONObject(new JSONTokener(gAdSystem.valueStorage.getString(AdDataKeys.DLC_DATA)));
                String values[] = json.getString(packageName).split("#");
                CRC = values[0];
                subFolder = values[1] + "/";
            } catch (Exception ex) {
                Log.e("ADSystem", "getPackage" + ex.getMessage());
            }
        }
        Log.d("ADSystem", "Download package: " + subFolder + packageName + " CRC:" + CRC);
        // Passes the primary, secondary and base DLC addresses in that order and saves the file
        // under the app's external "dlc" folder.
        return server.downloadFile(
                new String[]{
                        valueStorage.getString(AdDataKeys.DLC_PRIMARY) + subFolder + packageName,
                        valueStorage.getString(AdDataKeys.DLC_SECONDARY) + subFolder + packageName,
                        valueStorage.getString(AdDataKeys.DLC_BASE) + subFolder + packageName},
                this.context.getExternalFilesDir("dlc").getAbsolutePath() + "/" + packageName, this.context, CRC);
    }

    @Override
    public void DownloadProgress(int fileID, int percent) {
        // Forwards package download events from the Server to the listener.
        listener.PackageProgress(fileID, percent);
    }

    @Override
    public void DownloadFailed(int fileID, String errorMsg) {
        listener.PackageFail(fileID, errorMsg);
    }

    @Override
    public void DownloadCompleted(int fileID, String filePath) {
        listener.PackageDone(fileID, filePath);
    }
}
