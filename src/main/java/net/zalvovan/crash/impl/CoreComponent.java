/*
 * Holds the process-wide settings and device facts that crash reporting draws on: endpoint URLs,
 * per-type on/off switches, session and user identity, network type and persisted flags. The
 * constructor checks its arguments, makes a session id and runs the emulator check. enable must
 * then be called to open the preference stores, read the mobile codes and create the crash
 * directories under the app's files dir. Most configuration comes from the params map through
 * getConfigValue, and most URL getters cache the first non-empty value in static fields that every
 * instance shares. Persistent state lives in three SharedPreferences stores; reads and writes on
 * the crash and auth stores do nothing until enable has opened them.
 */
package net.zalvovan.crash.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.crash.CrashReportConfig;

import org.json.JSONException;
import org.json.JSONObject;

class CoreComponent extends Component {
    /**
     * Static caches shared by every instance for the life of the process. An empty string means
     * not yet resolved, so a getter reads the params again until it finds a non-empty value.
     */
    private static String agreementHost = "";
    private static String agreementUrl = "";
    private static String anrUrl = "";
    private static SharedPreferences authPrefs = null;
    private static SharedPreferences cachePrefs = null;
    private static ConnectivityManager connectivityManager = null;
    /**
     * Relative paths created under the app files directory in list order. The parent comes first
     * because createCrashDirs uses mkdir, which makes one level only.
     */
    private static final List<String> crashDirs = new ArrayList<>();
    private static String crashHost = "";
    private static SharedPreferences crashPrefs = null;
    private static String crashUrl = "";
    private static String customUrl = "";
    private static String exceptionUrl = "";
    private static String httpStatUrl = "";
    private static String latencyUrl = "";
    private static String metaInfoUrl = "";
    private static String minimalReportUrl = "";
    /**
     * These defaults stay until enable splits a non-empty network operator string; until then
     * getMccMnc yields "000/00".
     */
    private static String mobileCountryCode = "000";
    private static String mobileNetworkCode = "00";
    private static String pingUrl = "";
    private static String platformUrl = "";
    private static String appLoadUrl = "";
    /**
     * Per-type switches, seeded false for five types in the static block. Types that are not
     * seeded are absent until setComponentEnabled adds them.
     */
    private static final Map<ReportType, Boolean> componentStates = new ConcurrentHashMap<>(5);
    private static String sendInfoUrl = "";
    private String androidId = "";
    private String appVersion = "";
    /**
     * Set by the first checkEmulator call so the sensor probe runs at most once per instance.
     */
    private AtomicBoolean emulatorCheckStarted = new AtomicBoolean(false);
    private CrashReportConfig config = new CrashReportConfig();
    /**
     * Read from the crash store in enable before the stored flag is reset, so it describes the
     * previous run.
     */
    private boolean crashedLastSession = false;
    private String deviceKey = "";
    private boolean emulator = false;
    private String gameId = "";
    /**
     * Source for getConfigValue and for the direct geolocation, isoCity and clientIp lookups; the
     * constructor keeps the caller's map itself.
     */
    private Map<String, String> params = new HashMap<>();
    private String playerId = "";
    /**
     * Unlike the static URL caches, this cache belongs to one instance.
     */
    private String roundUrl = "";
    /**
     * Holds 32 uppercase hex characters; getSessionId makes a new one if it is empty.
     */
    private String sessionId;
    private String userName = "";

    boolean didCrashOnLastSession() {
        return this.crashedLastSession;
    }

    boolean isNdkSupport() {
        return this.config.getNdkSupport();
    }

    boolean isEmulator() {
        return this.emulator;
    }

    private enum HashAlgorithm {
        MD5,
        SHA256
    }

    static {
        crashDirs.add("/nmscrash");
        crashDirs.add("/nmscrash/dump_current");
        crashDirs.add("/nmscrash/dump_last");
        crashDirs.add("/nmscrash/dump_context");
        crashDirs.add("/nmscrash/dump_cached");
        crashDirs.add("/nmscrash/bc_current");
        crashDirs.add("/nmscrash/bc_last");
        crashDirs.add("/nmscrash/load");
        crashDirs.add("/nmscrash/network");
        crashDirs.add("/nmscrash/ndk_crashes");
        crashDirs.add("/nmscrash/lib");
        crashDirs.add("/nmscrash/console_current");
        crashDirs.add("/nmscrash/console_last");
        crashDirs.add("/nmscrash/round");
        // Only these five report types start with an entry, and isComponentEnabled returns false
        // for them until they are switched on.
        componentStates.put(ReportType.EXCEPTION, false);
        componentStates.put(ReportType.CUSTOM, false);
        componentStates.put(ReportType.PLATFORM, false);
        componentStates.put(ReportType.NETWORK, false);
        componentStates.put(ReportType.ANR, false);
    }

    /**
     * Any null argument throws before a field is set. The emulator check runs here on the calling
     * thread and can block for up to one second while it waits for accelerometer events.
     */
    public CoreComponent(Context context, String gameId, HashMap<String, String> params, CrashReportConfig config, String userName, String appVersion) throws Exception {
        if (context == null || gameId == null || params == null || config == null || userName == null || appVersion == null) {
            throw new Exception("Invalid construct arguments.");
        }
        this.context = context;
        this.gameId = gameId;
        this.params = params;
        this.config = config;
        this.userName = userName;
        this.appVersion = appVersion;
        this.sessionId = generateSessionId();
        this.emulator = checkEmulator();
    }

    /**
     * Existing directories count as success. The loop returns false at the first mkdir failure
     * without trying the rest, and enable stores that result as the enabled state.
     */
    private boolean createCrashDirs() {
        for (String dirPath : crashDirs) {
            File file = new File(this.context.getFilesDir(), dirPath);
            if (!file.exists() && !file.mkdir()) {
                return false;
            }
        }
        return true;
    }

    /**
     * UUID text loses its four hyphens, leaving 32 hex digits in upper case.
     */
    private String generateSessionId() {
        return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    public void disable() {
        this.enabled.set(false);
    }

    public void enable() throws Exception {
        // A second call throws here and leaves the already enabled component enabled.
        if (isEnabled()) {
            throw new Exception("Already enabled component.");
        }
        try {
            // The stores are static, so only the first enable in the process opens them. The
            // crash-store block below, which reads and resets the last-session flag, runs only
            // then, and an instance enabled later keeps crashedLastSession false.
            if (authPrefs == null) {
                authPrefs = this.context.getApplicationContext().getSharedPreferences("ZalvovanS.Auth", Context.MODE_PRIVATE);
            }
            if (crashPrefs == null) {
                crashPrefs = this.context.getApplicationContext().getSharedPreferences("ZalvovanS.CrashReport", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = crashPrefs.edit();
                // These keys are dropped each time the store is first opened in a process; then
                // the user name, app version, OS version and SDK version are rewritten.
                editor.remove("CrashReport.LastCrashPopup");
                editor.remove("CrashReport.Logging");
                editor.remove("CrashReport.Immediately");
                editor.remove("CrashReport.NDKSupport");
                editor.remove("CrashReport.UnityVersion");
                editor.remove("CrashReport.UnityScriptingBackend");
                if (!TextUtils.isEmpty(this.userName)) {
                    editor.putString("CrashReport.UserName", this.userName);
                }
                if (!TextUtils.isEmpty(this.appVersion)) {
                    editor.putString("CrashReport.AppVersion", this.appVersion);
                }
                editor.putString("CrashReport.OsVersion", Build.VERSION.RELEASE);
                editor.putString("CrashReport.CrashReportSDKVersion", "v1.6.1");
                // The stored flag is read before the put below resets it, so this run sees whether
                // the previous run marked a crash through setDidCrashOnLastSession.
                this.crashedLastSession = crashPrefs.getBoolean("CrashReport.DidCrashOnLastSession", false);
                editor.putBoolean("CrashReport.DidCrashOnLastSession", false);
                // commit writes synchronously, so the reset is on disk before enable returns.
                editor.commit();
            }
            // connectivityManager is static, so after any instance's enable, getNetworkType works
            // for every instance.
            PackageManager packageManager = this.context.getPackageManager();
            TelephonyManager telephonyManager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
            connectivityManager = (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Operator codes are taken only on devices that report the telephony feature.
            boolean isSupportMobileHw = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            String networkOperator = telephonyManager.getNetworkOperator();
            if (!TextUtils.isEmpty(networkOperator) && isSupportMobileHw) {
                // The operator string splits into its first three characters and the rest, e.g.
                // "45005" gives "450" and "05". A non-empty string shorter than three characters
                // makes substring throw, and the catch turns that into a disabled component and a
                // new exception.
                mobileCountryCode = networkOperator.substring(0, 3);
                mobileNetworkCode = networkOperator.substring(3);
            }
            // A directory failure leaves the component disabled without throwing, so callers learn
            // of it only through isEnabled.
            this.enabled.set(createCrashDirs());
            CrashLogger.info(CoreComponent.class.getSimpleName() + " :::: Initializing Successfully Completed :::: ");
        } catch (Exception e) {
            // Any failure, including a missing system service, disables the component and rethrows
            // carrying only the original message.
            disable();
            throw new Exception("Exception occurred during CoreComponent initializing. Exception Message : " + e.getMessage());
        }
    }

    /**
     * Returns the held config object itself, whereas getConfig returns the result of clone().
     */
    CrashReportConfig getRawConfig() {
        return this.config;
    }

    /**
     * The cached static value is returned once it is non-empty. An unset appload_url is not
     * cached, so the params are checked again on the next call; the other private URL getters work
     * the same way.
     */
    private String getAppLoadUrl() {
        if (!TextUtils.isEmpty(appLoadUrl)) {
            return appLoadUrl;
        }
        appLoadUrl = getConfigValue("appload_url", "");
        return appLoadUrl;
    }

    /**
     * Only a non-empty ANDROID_ID is cached. When the platform gives none, "anonymous" is returned
     * without caching, so the lookup repeats on the next call.
     */
    String getAndroidId() {
        if (!TextUtils.isEmpty(this.androidId)) {
            return this.androidId;
        }
        String secureId = Settings.Secure.getString(this.context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(secureId)) {
            return "anonymous";
        }
        this.androidId = secureId;
        return secureId;
    }

    private String getCrashUrl() {
        if (!TextUtils.isEmpty(crashUrl)) {
            return crashUrl;
        }
        crashUrl = getConfigValue("crash_url", "");
        return crashUrl;
    }

    private String getCustomUrl() {
        if (!TextUtils.isEmpty(customUrl)) {
            return customUrl;
        }
        customUrl = getConfigValue("custom_url", "");
        return customUrl;
    }

    private String getExceptionUrl() {
        if (!TextUtils.isEmpty(exceptionUrl)) {
            return exceptionUrl;
        }
        exceptionUrl = getConfigValue("exception_url", "");
        return exceptionUrl;
    }

    /**
     * An absent or empty "geolocation" param yields "", and getCountryCode then falls back to the
     * default locale's country.
     */
    private String getGeolocation() {
        String strParam = this.params.get("geolocation");
        if (TextUtils.isEmpty(strParam)) {
            return "";
        }
        return strParam;
    }

    private String getHttpStatUrl() {
        if (!TextUtils.isEmpty(httpStatUrl)) {
            return httpStatUrl;
        }
        httpStatUrl = getConfigValue("httpstat_url", "");
        return httpStatUrl;
    }

    String getIsoCity() {
        try {
            String strParam = this.params.get("isoCity");
            if (!TextUtils.isEmpty(strParam)) {
                return strParam;
            }
            return "";
        } catch (Exception e) {
            return "";
        }
    }

    private String getLatencyUrl() {
        if (!TextUtils.isEmpty(latencyUrl)) {
            return latencyUrl;
        }
        latencyUrl = getConfigValue("latency_url", "");
        return latencyUrl;
    }

    /**
     * Reads the value setChecksum stored under sessionId plus "realchecksum". The cache store is
     * opened on demand, so this works before enable; a missing entry returns "".
     */
    static String getChecksum(Context context, String sessionId) {
        if (cachePrefs == null) {
            initCachePrefs(context);
        }
        String encryptedChecksum = cachePrefs.getString(sessionId + "realchecksum", "");
        try {
            // Only values that are already URL-safe are accepted
            if (URLEncoder.encode(encryptedChecksum, Charset.forName("UTF-8").name()).equals(encryptedChecksum)) {
                return encryptedChecksum;
            }
            return "";
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Uses the given context directly. On the first open in a process it removes three older keys,
     * and the null checks keep this removal to once per process.
     */
    private static void initCachePrefs(Context context) {
        if (cachePrefs == null) {
            cachePrefs = context.getSharedPreferences("ZalvovanS.CrashReport.GMC2", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cachePrefs.edit();
            editor.remove("ZalvovanS.CountryCode");
            editor.remove("ZalvovanS.CityCode");
            editor.remove("ZalvovanS.PublicIP");
            editor.commit();
        }
    }

    /**
     * Never empty, because the joined string always contains "/"; before enable, or without
     * telephony, the static defaults give "000/00".
     */
    String getMccMnc() {
        String mccMnc = mobileCountryCode + "/" + mobileNetworkCode;
        return TextUtils.isEmpty(mccMnc) ? "000/00" : mccMnc;
    }

    private String getMetaInfoUrl() {
        if (!TextUtils.isEmpty(metaInfoUrl)) {
            return metaInfoUrl;
        }
        metaInfoUrl = getConfigValue("metainfo_url", "");
        return metaInfoUrl;
    }

    private String getMinimalReportUrl() {
        if (!TextUtils.isEmpty(minimalReportUrl)) {
            return minimalReportUrl;
        }
        minimalReportUrl = getConfigValue("minimal_report_url", "");
        return minimalReportUrl;
    }

    private String getAnrUrl() {
        if (!TextUtils.isEmpty(anrUrl)) {
            return anrUrl;
        }
        anrUrl = getConfigValue("anr_url", "");
        return anrUrl;
    }

    /**
     * Returns "unknown" until some enable has set connectivityManager, and "disconnected" when
     * there is no active network. Mobile subtypes group into 2g, 3g, lte (LTE and IWLAN) and 5g;
     * wifi, ethernet and wimax map by network type.
     */
    String getNetworkType() {
        if (connectivityManager == null) {
            return "unknown";
        }
        if (connectivityManager.getActiveNetworkInfo() == null) {
            return "disconnected";
        }
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null) {
            return "unknown";
        }
        int type = networkInfo.getType();
        if (type == ConnectivityManager.TYPE_MOBILE) {
            // A mobile subtype that is not listed leaves the switch and reaches the final check,
            // which returns "unknown" because the type is not VPN.
            switch (networkInfo.getSubtype()) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return "2g";
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return "3g";
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return "lte";
                case TelephonyManager.NETWORK_TYPE_NR:
                    return "5g";
            }
        } else if (ConnectivityManager.TYPE_WIFI == type) {
            return "wifi";
        } else {
            if (ConnectivityManager.TYPE_ETHERNET == type) {
                return "ethernet";
            }
            if (ConnectivityManager.TYPE_WIMAX == type) {
                return "wimax";
            }
        }
        // TYPE_VPN is tested only on API 21 and later; on older releases every unmatched type is
        // "unknown".
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || ConnectivityManager.TYPE_VPN != type) {
            return "unknown";
        }
        return "vpn";
    }

    /**
     * Returns what setPreviousNetworkInfo last stored, so the value survives restarts; returns ""
     * before enable.
     */
    String getPreviousNetworkInfo() {
        if (crashPrefs != null) {
            return crashPrefs.getString("CrashReport.PreviousNetworkInfo", "");
        }
        return "";
    }

    /**
     * Parses the JSON object that setRealMap stored under sessionId plus "real" and turns each
     * top-level value into a string with optString, e.g. {"a":1} becomes a -> "1". A missing entry
     * gives an empty map, and so does unparsable text, after it is logged.
     */
    static HashMap<String, String> getRealMap(Context context, String sessionId) {
        if (cachePrefs == null) {
            initCachePrefs(context);
        }
        HashMap<String, String> map = new HashMap<>();
        String realMapString = cachePrefs.getString(sessionId + "real", "");
        if (TextUtils.isEmpty(realMapString)) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(realMapString);
            Iterator<String> iterator = object.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                map.put(key, object.optString(key));
            }
            return map;
        } catch (JSONException e) {
            CrashLogger.error("Error to parse. Error message : " + e.getMessage());
            return new HashMap<>();
        }
    }

    private String getPingUrl() {
        if (!TextUtils.isEmpty(pingUrl)) {
            return pingUrl;
        }
        pingUrl = getConfigValue("ping_url", "");
        return pingUrl;
    }

    private String getPlatformUrl() {
        if (!TextUtils.isEmpty(platformUrl)) {
            return platformUrl;
        }
        platformUrl = getConfigValue("platform_url", "");
        return platformUrl;
    }

    /**
     * Makes a new id only when the field is empty; the constructor normally sets it.
     */
    String getSessionId() {
        if (TextUtils.isEmpty(this.sessionId)) {
            this.sessionId = generateSessionId();
        }
        return this.sessionId;
    }

    private String getRoundUrl() {
        if (!TextUtils.isEmpty(this.roundUrl)) {
            return this.roundUrl;
        }
        this.roundUrl = getConfigValue("round_url", "");
        return this.roundUrl;
    }

    // Heuristic emulator detection: x86 ABI plus a motionless accelerometer or a missing radio
    boolean checkEmulator() {
        boolean isX86Abi = false;
        // compareAndSet lets only the first caller run the probe. Because the constructor makes
        // that first call, later calls return the stored emulator field without touching the
        // sensors.
        if (!this.emulatorCheckStarted.compareAndSet(false, true)) {
            return this.emulator;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21 and later any SUPPORTED_ABIS entry that starts with "x86" counts, e.g.
            // {"x86_64", "arm64-v8a"}; older releases check CPU_ABI and CPU_ABI2.
            String[] supportedAbis = Build.SUPPORTED_ABIS;
            int i = 0;
            while (true) {
                if (i >= supportedAbis.length) {
                    break;
                } else if (supportedAbis[i].startsWith("x86")) {
                    isX86Abi = true;
                    break;
                } else {
                    i++;
                }
            }
        } else {
            isX86Abi = (!TextUtils.isEmpty(Build.CPU_ABI) && Build.CPU_ABI.startsWith("x86")) || (!TextUtils.isEmpty(Build.CPU_ABI2) && Build.CPU_ABI2.startsWith("x86"));
        }
        String radioVersion = Build.getRadioVersion();
        String networkOperator = ((TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator();
        // radioMissing is true when the baseband version is empty while a network operator is
        // reported.
        boolean radioMissing = TextUtils.isEmpty(radioVersion) && !TextUtils.isEmpty(networkOperator);
        SensorManager sensorManager = (SensorManager) this.context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) {
            // Without an accelerometer the answer rests on the ABI and radio checks and is not
            // stored in this.emulator here.
            return isX86Abi && radioMissing;
        }
        // Waits for ten accelerometer events or one second, whichever comes first, and an
        // interrupt only ends the wait early. Events arrive on the SensorChecker thread through a
        // Handler on its looper, so this thread just blocks on the latch. The 100 passed to
        // registerListener is the sampling period in microseconds.
        CountDownLatch latch = new CountDownLatch(10);
        SensorChecker checker = new SensorChecker("CrashReportSensorChecker", latch);
        checker.start();
        sensorManager.registerListener(checker, sensor, 100, new Handler(checker.getLooper()));
        try {
            latch.await(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
        }
        // isStill is read after the wait. If no event has given a non-zero reading, the initial
        // values are still zero and the result is false.
        boolean isSensorStill = checker.isStill();
        sensorManager.unregisterListener(checker, sensor);
        checker.quitSafely();
        // Reports an emulator only when the ABI is x86 and either the sensor stayed still or
        // radioMissing holds; e.g. an x86 device with a moving sensor and a radio version gives
        // false. A false result leaves this.emulator unchanged.
        if (!isX86Abi || (!isSensorStill && !radioMissing)) {
            return false;
        }
        this.emulator = true;
        return this.emulator;
    }

    /**
     * An empty or non-numeric breadcrumb_limit gives 100. A numeric value is returned as parsed
     * with no bounds, so "-5" gives -5.
     */
    int getBreadcrumbLimit() {
        String breadcrumbLimitString = getConfigValue("breadcrumb_limit", "");
        if (TextUtils.isEmpty(breadcrumbLimitString)) {
            return 100;
        }
        try {
            return Integer.parseInt(breadcrumbLimitString);
        } catch (NumberFormatException e) {
            return 100;
        }
    }

    /**
     * The host is parsed once and cached statically, while a malformed URL returns "" without
     * caching. getAgreementUrl falls back to a fixed default, so with no agreement_url set the
     * host comes from that default.
     */
    String getAgreementHost() {
        if (!TextUtils.isEmpty(agreementHost)) {
            return agreementHost;
        }
        try {
            agreementHost = new URL(getAgreementUrl()).getHost();
            return agreementHost;
        } catch (MalformedURLException e) {
            return "";
        }
    }

    /**
     * A missing logcat_line means "0", and non-numeric text gives 100. The result is then clamped
     * to 0..1000, e.g. "5000" gives 1000 and "-3" gives 0.
     */
    int getLogcatLineLimit() {
        int logcatLineLimit;
        try {
            logcatLineLimit = Integer.parseInt(getConfigValue("logcat_line", "0"));
        } catch (NumberFormatException e) {
            logcatLineLimit = 100;
        }
        if (logcatLineLimit > 1000) {
            logcatLineLimit = 1000;
        } else if (logcatLineLimit < 0) {
            logcatLineLimit = 0;
        }
        return logcatLineLimit;
    }

    /**
     * Stores under the same sessionId plus "realchecksum" key that getChecksum reads, and commits
     * synchronously.
     */
    static void setChecksum(Context context, String sessionId, String encryptedChecksum) {
        if (cachePrefs == null) {
            initCachePrefs(context);
        }
        SharedPreferences.Editor editor = cachePrefs.edit();
        editor.putString(sessionId + "realchecksum", encryptedChecksum);
        editor.commit();
    }

    /**
     * A configured agreement_url is cached once non-empty. The built-in default is returned
     * without caching, so a value added to the caller's map later still takes over.
     */
    String getAgreementUrl() {
        if (!TextUtils.isEmpty(agreementUrl)) {
            return agreementUrl;
        }
        String url = getConfigValue("agreement_url", "");
        if (TextUtils.isEmpty(url)) {
            return "https://agreement-rest.vendor.example";
        }
        agreementUrl = url;
        return agreementUrl;
    }

    /**
     * Returns "-1" when API is absent or empty.
     */
    String getApiVersion() {
        return getConfigValue("API", "-1");
    }

    /**
     * Tries the field, then the stored AppVersion, then the package versionName. Only the first
     * two sources fill the field, so the package fallback and its two marker strings are computed
     * again on every call.
     */
    String getAppVersion() {
        if (!TextUtils.isEmpty(this.appVersion)) {
            return this.appVersion;
        }
        String version = "";
        if (crashPrefs != null) {
            version = crashPrefs.getString("CrashReport.AppVersion", "");
            if (!TextUtils.isEmpty(version)) {
                this.appVersion = version;
                return version;
            }
        }
        PackageInfo packageInfo = CrashUtils.getPackageInfo(this.context);
        if (packageInfo != null) {
            version = packageInfo.versionName;
            if (version == null) {
                version = "versionNameIsNull";
            }
        } else {
            version = "packageInfoIsNull";
        }
        return version;
    }

    String getClientIp() {
        String strParam = this.params.get("clientIp");
        if (TextUtils.isEmpty(strParam)) {
            return "";
        }
        return strParam;
    }

    public CrashReportConfig getConfig() {
        return this.config.clone();
    }

    /**
     * An empty value counts as missing, so a key set to "" yields defaultValue.
     */
    String getConfigValue(String key, String defaultValue) {
        if (this.params == null) {
            return defaultValue;
        }
        String val = this.params.get(key);
        return TextUtils.isEmpty(val) ? defaultValue : val;
    }

    String getCountryCode() {
        String geolocation = getGeolocation();
        return TextUtils.isEmpty(geolocation) ? Locale.getDefault().getCountry() : geolocation;
    }

    /**
     * Works like getAgreementHost but has no default URL, so an unset or malformed crash_url gives
     * "".
     */
    String getCrashHost() {
        if (!TextUtils.isEmpty(crashHost)) {
            return crashHost;
        }
        try {
            crashHost = new URL(getCrashUrl()).getHost();
            return crashHost;
        } catch (MalformedURLException e) {
            return "";
        }
    }

    Context getContext() {
        return this.context;
    }

    /**
     * Reads the auth store on every call, and the field keeps the last non-empty value, so a key
     * later removed from the store is still returned. Before enable it returns the field, which
     * starts as "".
     */
    String getDeviceKey() {
        if (authPrefs != null) {
            String key = authPrefs.getString("ZalvovanS.DeviceKey", "");
            if (!TextUtils.isEmpty(key)) {
                this.deviceKey = key;
            }
        }
        return this.deviceKey;
    }

    /**
     * An empty gameId is reported as "unknown".
     */
    String getGameId() {
        return TextUtils.isEmpty(this.gameId) ? "unknown" : this.gameId;
    }

    String getAppPackageName() {
        if (this.context == null) {
            return "Unknown";
        }
        return this.context.getApplicationContext().getPackageName();
    }

    /**
     * Follows the same pattern as getDeviceKey, using the PlayerID key.
     */
    String getPlayerId() {
        if (authPrefs != null) {
            String playerIdValue = authPrefs.getString("ZalvovanS.PlayerID", "");
            if (!TextUtils.isEmpty(playerIdValue)) {
                this.playerId = playerIdValue;
            }
        }
        return this.playerId;
    }

    /**
     * Configured values are cached; the fixed default is returned without caching, as in
     * getAgreementUrl.
     */
    String getSendInfoUrl() {
        if (!TextUtils.isEmpty(sendInfoUrl)) {
            return sendInfoUrl;
        }
        String url = getConfigValue("send_info_url", "");
        if (TextUtils.isEmpty(url)) {
            return "https://help.vendor.example/terms/crash_report";
        }
        sendInfoUrl = url;
        return sendInfoUrl;
    }

    /**
     * The key is "SendButtonFlag." plus getUserName(), so a change of user name switches to a
     * different flag; returns false before enable.
     */
    boolean getSendButtonFlag() {
        boolean sendButtonFlag = false;
        String currentUser = getUserName();
        if (crashPrefs != null) {
            sendButtonFlag = crashPrefs.getBoolean("SendButtonFlag." + currentUser, false);
        }
        return sendButtonFlag;
    }

    /**
     * Returns "" for a missing key, and also before enable.
     */
    String getStoredString(String key) {
        if (crashPrefs != null) {
            return crashPrefs.getString(key, "");
        }
        return "";
    }

    String getUnityVersion() {
        return this.config.getUnityVersion();
    }

    String getUnrealVersion() {
        return this.config.getUnrealVersion();
    }

    /**
     * Sends each listed report type to its URL getter. Any other type, and any URL that is not
     * configured, yields "".
     */
    String getUrlFor(ReportType reportType) {
        switch (reportType) {
            case PING:
                return getPingUrl();
            case HTTPSTAT:
                return getHttpStatUrl();
            case NETWORK:
                return getLatencyUrl();
            case CRASH:
                return getCrashUrl();
            case CRASH_MINIMAL:
                return getMinimalReportUrl();
            case EXCEPTION:
                return getExceptionUrl();
            case PLATFORM:
                return getPlatformUrl();
            case CUSTOM:
                return getCustomUrl();
            case LOAD:
                return getAppLoadUrl();
            case ROUND:
                return getRoundUrl();
            case METAINFO:
                return getMetaInfoUrl();
            case ANR:
                return getAnrUrl();
            default:
                return "";
        }
    }

    /**
     * Tries the field, then the stored user name, then getAndroidId, which can return "anonymous".
     * Only the stored name is cached into the field, so the Android id fallback is looked up again
     * on each call.
     */
    String getUserName() {
        if (!TextUtils.isEmpty(this.userName)) {
            return this.userName;
        }
        if (crashPrefs != null) {
            String name = crashPrefs.getString("CrashReport.UserName", "");
            if (!TextUtils.isEmpty(name)) {
                this.userName = name;
                return name;
            }
        }
        return getAndroidId();
    }

    /**
     * True only when the value is exactly "1".
     */
    boolean isAgreementApi() {
        String apiUseString = getConfigValue("agreement_api", "");
        return !TextUtils.isEmpty(apiUseString) && apiUseString.equals("1");
    }

    /**
     * True unless the value is exactly "0", so a missing or empty value means enabled;
     * isAgreementPopup and isMinimalInfoSendUse use the same rule.
     */
    boolean isAgreementMoreInfo() {
        String moreInfoString = getConfigValue("agreement_more_info", "");
        return TextUtils.isEmpty(moreInfoString) || !moreInfoString.equals("0");
    }

    boolean isAgreementPopup() {
        String strPopupUse = getConfigValue("agreement_popup", "");
        return TextUtils.isEmpty(strPopupUse) || !strPopupUse.equals("0");
    }

    /**
     * The key is "AlwaysAgreement." plus the current user name, so each user has a separate flag.
     */
    boolean isAlwaysAgreement() {
        String currentUser = getUserName();
        if (crashPrefs != null) {
            return crashPrefs.getBoolean("AlwaysAgreement." + currentUser, false);
        }
        return false;
    }

    /**
     * The map is a ConcurrentHashMap, so a null reportType throws NullPointerException from
     * containsKey; types that were never set return false.
     */
    boolean isComponentEnabled(ReportType reportType) {
        if (componentStates.containsKey(reportType)) {
            return componentStates.get(reportType);
        }
        return false;
    }

    /**
     * Reads the stored set without copying because it only tests membership; returns false before
     * enable.
     */
    boolean isIgnoredCrash(String packageName) {
        if (crashPrefs != null) {
            return crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<>()).contains(packageName);
        }
        return false;
    }

    void addIgnoredCrash(String packageName) {
        if (crashPrefs != null) {
            // Copy the stored set; the instance returned by SharedPreferences must not be modified
            Set<String> ignoreSet = new HashSet<>(crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
            ignoreSet.add(packageName);
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putStringSet("CrashReport.IgnoreCrashSet", ignoreSet);
            editor.commit();
        }
    }

    /**
     * Removing a name that is not there still writes back the same set.
     */
    void removeIgnoredCrash(String packageName) {
        if (crashPrefs != null) {
            Set<String> ignoreSet = new HashSet<>(crashPrefs.getStringSet("CrashReport.IgnoreCrashSet", new HashSet<String>()));
            ignoreSet.remove(packageName);
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putStringSet("CrashReport.IgnoreCrashSet", ignoreSet);
            editor.commit();
        }
    }

    /**
     * Only the exact value "y" turns this on, and the default is "n"; isRoundLogging works the
     * same way.
     */
    boolean isLogcatLogging() {
        if (getConfigValue("logcat_logging", "n").equals("y")) {
            return true;
        }
        return false;
    }

    boolean isMinimalInfoSendUse() {
        String useString = getConfigValue("minimal_info_send_use", "");
        return TextUtils.isEmpty(useString) || !useString.equals("0");
    }

    boolean isRoundLogging() {
        if (getConfigValue("round_logging", "n").equals("y")) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing before enable; commit writes synchronously.
     */
    void putStoredString(String key, String value) {
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    void removeStoredKey(String key) {
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * The key is built from the user name at call time, so it pairs with isAlwaysAgreement only
     * while the user name stays the same.
     */
    void setAlwaysAgreement(boolean flag) {
        String currentUser = getUserName();
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("AlwaysAgreement." + currentUser, flag);
            editor.commit();
        }
    }

    /**
     * The field is updated even before enable, but the value is stored only once the crash store
     * is open.
     */
    void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.AppVersion", appVersion);
            editor.commit();
        }
    }

    /**
     * The map is static, so the switch applies to every instance.
     */
    void setComponentEnabled(ReportType reportType, boolean enabled) {
        componentStates.put(reportType, enabled);
    }

    /**
     * Changes only the stored flag, not this run's crashedLastSession; the next process's enable
     * reads the flag and resets it.
     */
    void setDidCrashOnLastSession(boolean didCrash) {
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("CrashReport.DidCrashOnLastSession", didCrash);
            editor.commit();
        }
    }

    void setPreviousNetworkInfo(String networkInfo) {
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.PreviousNetworkInfo", networkInfo);
            editor.commit();
        }
    }

    /**
     * Stores the raw text; getRealMap expects it to be a JSON object and returns an empty map
     * otherwise.
     */
    static void setRealMap(Context context, String sessionId, String realString) {
        if (cachePrefs == null) {
            initCachePrefs(context);
        }
        SharedPreferences.Editor editor = cachePrefs.edit();
        editor.putString(sessionId + "real", realString);
        editor.commit();
    }

    void setSendButtonFlag(boolean flag) {
        String currentUser = getUserName();
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putBoolean("SendButtonFlag." + currentUser, flag);
            editor.commit();
        }
    }

    /**
     * As with setAppVersion, the field changes at once and the stored value only after enable.
     */
    void setUserName(String userName) {
        this.userName = userName;
        if (crashPrefs != null) {
            SharedPreferences.Editor editor = crashPrefs.edit();
            editor.putString("CrashReport.UserName", userName);
            editor.commit();
        }
    }

    /**
     * Runs its own looper thread that receives accelerometer events and adds up the absolute
     * change on each axis; checkEmulator reads isStill after its latch wait.
     */
    private static class SensorChecker extends HandlerThread implements SensorEventListener {
        private float initialX;
        private float initialY;
        private float initialZ = 0.0f;
        private CountDownLatch latch;
        private float lastX;
        private float lastY;
        private float lastZ = 0.0f;
        private float totalDeltaX;
        private float totalDeltaY;
        private float totalDeltaZ = 0.0f;

        public SensorChecker(String tag, CountDownLatch latch) {
            super(tag);
            this.latch = latch;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            // The first reading with any non-zero axis sets the initial magnitudes; while all
            // three are zero, this block runs again on the next event.
            if (this.initialX == 0.0f && this.initialY == 0.0f && this.initialZ == 0.0f) {
                this.initialX = Math.abs(event.values[0]);
                this.initialY = Math.abs(event.values[1]);
                this.initialZ = Math.abs(event.values[2]);
            }
            // The last values start at zero, so the first event adds its own absolute values to
            // the totals, equal to the initial magnitudes.
            this.totalDeltaX += Math.abs(event.values[0] - this.lastX);
            this.totalDeltaY += Math.abs(event.values[1] - this.lastY);
            this.totalDeltaZ += Math.abs(event.values[2] - this.lastZ);
            this.lastX = event.values[0];
            this.lastY = event.values[1];
            this.lastZ = event.values[2];
            // Each event counts the latch down once, so ten events release checkEmulator early.
            this.latch.countDown();
        }

        /**
         * Still means the totals exactly equal the initial magnitudes, i.e. every later event
         * repeated the first reading. E.g. a first reading of (0.1, 0.2, 9.8) gives an initial sum
         * and totals of 10.1; identical later readings add 0, so deltaSum is 0 and the result is
         * true, while any change adds to the totals and gives false. A zero initial sum returns
         * false.
         */
        boolean isStill() {
            float deltaSum = (this.totalDeltaX + this.totalDeltaY + this.totalDeltaZ) - (this.initialX + this.initialY + this.initialZ);
            if (this.initialX + this.initialY + this.initialZ == 0.0f || deltaSum != 0.0f) {
                return false;
            }
            return true;
        }
    }
}
