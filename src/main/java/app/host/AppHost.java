/*
 * Bootstraps the application process and then serves as its process-wide host. The private
 * constructor, reached through initialize(), sets global flags, platform hooks, options storage, a
 * screen-state receiver and ad placements, and skips most of that when the NaN self-check fails.
 * The model is loaded on demand through loadModel(). Its task ends in onModelLoadFinished(), which
 * starts settings, billing, licensing, location, weather and scheduling services and then posts
 * finishWork() to the main thread to mark the host ready. Save tasks raised after loading are
 * gathered in a watcher so runWhenWorkFinished() can wait for them. Activity, screen, orientation
 * and night-mode changes are counted or compared here and passed on through the public signals and
 * listeners.
 */
package app.host;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.android.deskclock.YoAlarmInitReceiver;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.squareup.picasso.Picasso;

import ads.AdsConfig;
import ads.InterstitialOwner;
import ads.NativeSplashOwner;
import ads.RewardedVideoOwner;

import alarmclock.ClockProviderConfig;

import app.main.FileUris;
import app.main.MainFragment;

import app.power.ActivityRegistry;
import app.power.ModelRequester;
import app.power.PowerOptions;

import app.settings.NotificationOptions;
import app.settings.OptionsFileLoader;
import app.settings.OptionsFileStorage;
import app.settings.OptionsPreferences;

import async.PendingResult;

import billing.BillingHelper;

import bootstrap.Bootstrap;

import cache.DataCache;

import common.Analytics;
import common.AnalyticsTracker;
import common.AppFlags;
import common.Callback;
import common.CrashReporter;
import common.Diagnostics;
import common.ErrorReporting;
import common.ModelLoader;

import consent.ConsentController;

import control.ActivityController;

import core.AppContext;
import core.Logger;
import core.PlatformInfo;
import core.RemoteConfigSource;

import crash.NativeCrashHandler;

import debugtools.DebugTools;

import defaults.Defaults;

import device.DeviceInfo;
import device.DisplayInfo;

import dialogs.DialogFactory;

import features.FeatureSwitch;

import flags.FeatureFlags;

import geo.LocationService;

import graphics.GraphicsOptions;

import helpers.Strings;
import helpers.ThreadGuard;

import home.HomeController;

import integration.AppIntegration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import landscapes.NativeLandscapeLoader;

import logging.AppLogger;

import model.HostModel;
import model.ModelLoadTask;

import platform.ActivityControllerFactory;
import platform.PlatformConfig;
import platform.UriProvider;

import reminder.ReminderScheduler;

import remoteconfig.RemoteSettings;

import resources.ResourceLoader;

import reward.RewardTracker;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.task.BaseTask;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;

import session.SessionFactory;

import signals.Signal;

import temperature.TemperatureNotifier;

import text.TextUtil;

import time.TimeUtil;
import time.Timer;

import ui.UiFlags;
import ui.UiOptions;

import update.UpdateController;

import updater.WeatherUpdater;

import visual.VisualOptions;

import weathercheck.WeatherChecker;

import work.WorkScheduler;

import yo.activity.MainActivity;
import yo.alarm.lib.AlarmService;
import yo.alarm.lib.AlarmStateManager;
import yo.app.R;
import yo.host.YoWindowApplication;
import yo.host.service.OngoingNotificationService;
import yo.lib.mp.model.Edition;
import yo.lib.mp.model.Store;
import yo.lib.mp.model.Version;
import yo.lib.mp.model.YoAdvertisingModel;
import yo.lib.mp.model.YoModel;
import yo.lib.mp.model.YoRemoteConfig;
import yo.lib.mp.model.landscape.LoadShowcaseTask;
import yo.lib.mp.model.location.GeoLocationMonitor;
import yo.lib.mp.model.location.LocationManager;
import yo.lib.mp.model.options.DebugOptions;
import yo.lib.mp.model.options.GeneralSettings;
import yo.lib.mp.model.options.MpOptions;
import yo.lib.mp.model.options.Options;
import yo.lib.mp.model.server.LocationServer;
import yo.lib.mp.model.weather.MomentWeather;
import yo.lib.mp.model.weather.WeatherManager;
import yo.notification.rain.WeatherUpdateWorker;

public class AppHost {

    private final YoWindowApplication application;
    public Signal appStartSignal = new Signal<>();
    public Signal activitySignal = new Signal<>();
    public Signal screenOnSignal = new Signal<>();
    public Signal screenOffSignal = new Signal<>();
    public Signal nightModeSignal = new Signal<>();
    public CrashReporter crashReporter;
    public AnalyticsTracker analyticsTracker;

    public PlatformFactory platformFactory = new PlatformFactory();
    public SharedState sharedState = new SharedState();

    private LifecycleHelper lifecycleHelper;

    public SessionFactory sessionFactory = new SessionFactory();

    /**
     * Counts activities that have started and not yet stopped. onActivityStarted() sends
     * activitySignal when the count goes from 0 to 1, and onActivityStopped() sends it when the
     * count returns to 0, so listeners see only the first start and the last stop.
     */
    private int activeCount = 0;
    /**
     * Last known screen state. The constructor seeds it from DeviceInfo, and afterwards only
     * screenReceiver changes it, firing a signal only when the value flips.
     */
    private boolean screenOn;

    /**
     * Set as the constructor's first step. getInstance() throws until then, and isInitialized()
     * reports whether it has happened.
     */
    public static AppHost instance = null;

    public static long startTimeMs;

    /**
     * Non-null when checkNaNSupport() failed during construction, in which case the main setup
     * block of the constructor was skipped.
     */
    public Exception initError;
    /**
     * Set by finishWork() once the post-load start-up has run; isReady() returns it, so it stays
     * false when resources failed to load.
     */
    private boolean startupDone;
    private boolean paused = false;
    private ConfigurationHandler configurationHandler;

    private ModelLoadTask modelLoadTask;
    /**
     * Hands model loading to other modules. Both methods go through getInstance(), so they work
     * only after initialize().
     */
    public ModelLoader modelLoader = new ModelLoader() {
        @Override
        public boolean isLoaded() {
            return AppHost.getInstance().isLoadFinished();
        }

        @Override
        public void load(Callback callback) {
            AppHost.getInstance().loadModel(callback);
        }
    };

    /**
     * Created in onModelLoadFinished() as a watcher composite. Save tasks from the weather cache,
     * options and location writes are added to it so runWhenWorkFinished() can wait for them. It
     * is null before the model has loaded.
     */
    private CompositeTask workWatcher;
    private long lastPauseTime;
    private Refresher refresher;
    /**
     * Created by workFinishedListener on the first finished options save and reused for every
     * later one.
     */
    private Timer idleTimer;
    private HomeController homeController;

    private DataCache dataCache;

    private SessionTracker sessionTracker;
    private BillingHelper billingHelper;
    private HostModel model;
    /**
     * Id of the location service currently installed in the geo location monitor.
     * locationServiceListener compares against it so a new service is built only when the id
     * really changes.
     */
    private String locationServiceId;
    private RemoteSettings settings;
    private RewardTracker rewardTracker;

    private UpdateController updateController;
    private NetworkMonitor networkMonitor;
    private WeatherChecker weatherChecker;
    private ReminderScheduler reminderScheduler;
    private WeatherUpdater weatherUpdater;
    private TemperatureNotifier temperatureNotifier;
    public boolean debugMode = false;
    /**
     * Notified by handleConfigurationChange() when orientation changes. Because this is a set,
     * adding the same listener twice registers it only once.
     */
    private Set<OrientationListener> orientationListeners = new HashSet<>();
    /**
     * Last seen orientation and uiMode, seeded from the application configuration in the
     * constructor and compared against each new configuration.
     */
    private int orientation;
    private int uiMode;

    private LifecycleCallbacks lifecycleCallbacks;

    /**
     * Both are false as they stand, so the Debug.startMethodTracing blocks in the constructor and
     * in onModelLoadFinished() are skipped.
     */
    private boolean traceStartup = false;
    private boolean traceLoad = false;


    public interface OrientationListener {
        void onOrientationChanged(boolean isPortrait);
    }

    /**
     * HUAWEI store gives huawei_fused and any other store gives google_fused. Used whenever
     * DebugOptions names no location service.
     */
    public static String getDefaultLocationServiceId() {
        return YoModel.store.equals(Store.HUAWEI) ? "huawei_fused" : "google_fused";
    }

    private AppHost(YoWindowApplication application) {
        // Assigned before anything else so getInstance() already returns this object for any code
        // reached during construction.
        instance = this;
        this.application = application;

        // Test mode is cleared first, so the isTestMode checks below take their production branch
        // unless other code sets the flag again.
        AppFlags.isTestMode = false;
        analyticsTracker = platformFactory.createAnalyticsTracker();
        Analytics.setTracker(analyticsTracker);
        crashReporter = platformFactory.createCrashReporter();
        ErrorReporting.setReporter(crashReporter);
        AppContext.init(application);
        // Must run before the flags below, which read the Version.RELEASE and YoModel.store values
        // that configureStore() assigns.
        configureStore();

        startTimeMs = System.currentTimeMillis();
        if (traceStartup) {
            // Traces into the given file with a buffer of 80*1024*1024 = 83,886,080 bytes. Tracing
            // is stopped near the end of the setup block.
            Debug.startMethodTracing("/sdcard/host_start.trace", 80*1024*1024);
        }

        // the rest of the initialization is skipped when the runtime fails the NaN check
        initError = checkNaNSupport();
        if (initError == null) {
            // Portrait is the fallback when resources or their configuration are missing. Those
            // cases are reported, but construction continues.
            orientation = Configuration.ORIENTATION_PORTRAIT;
            Resources resources = application.getResources();
            if (resources != null) {
                Configuration configuration = resources.getConfiguration();
                if (configuration != null) {
                    this.orientation = configuration.orientation;
                    // uiMode keeps the night-mode bits that handleConfigurationChange() later
                    // compares against.
                    uiMode = resources.getConfiguration().uiMode;
                } else {
                    ErrorReporting.report(new IllegalStateException("myApplication.getResources().getConfiguration() is null"));
                }
            } else {
                ErrorReporting.report(new IllegalStateException("myApplication.getResources() is null"));
            }

            // configureStore() has set RELEASE to true and the store to BETA, so isDebug comes out
            // false and isBeta comes out true.
            AppFlags.isDebug = !Version.RELEASE;
            AppFlags.isBeta = YoModel.store == Store.BETA || !Version.RELEASE;
            MainFragment.debugEnabled = !AppFlags.isTestMode;

            UiFlags.productionMode = !AppFlags.isTestMode;
            UiOptions.productionMode = !AppFlags.isTestMode;
            FeatureSwitch.testMode = AppFlags.isTestMode;
            GraphicsOptions.enabled = true;
            PowerOptions.enabled = true;
            VisualOptions.enabled = true;
            if (AppFlags.isDebug) {
                configureReleaseMode();
            }

            if (AppFlags.isBeta) {
                Diagnostics.enabled = true;
            }

            // These factories resolve the host through getInstance() at call time rather than
            // capturing this object.
            PlatformConfig.activityControllerFactory = new ActivityControllerFactory() {
                @Override
                public ActivityController create(Activity activity) {
                    return getInstance().platformFactory.createActivityController(activity);
                }
            };

            PlatformConfig.uriProvider = new UriProvider() {
                @Override
                public PendingResult<Uri> getUri(String url) {
                    return FileUris.instance.getUri(url);
                }
            };

            PlatformConfig.fileProviderAuthority = "yo.app.fileprovider";
            int sdkInt = Build.VERSION.SDK_INT;
            // Scoped storage is assumed from Android Q (API 29) on; for example, API 28 gives
            // false and API 30 gives true.
            PlatformConfig.scopedStorage = sdkInt >= Build.VERSION_CODES.Q;
            if (AppFlags.isBeta) {
                Logger.logFormat("Host", "init: using scoped storage %b", PlatformConfig.scopedStorage);
            }
            PlatformConfig.appIntegration = new AppIntegration(application);
            PlatformConfig.resourceLoader = new ResourceLoader(application);

            AppLogger.instance.setEnabled(AppFlags.isDebug || AppFlags.isTestMode);
            if (AppFlags.isBeta) {
                enableOngoingNotificationService();
            }
            // Subscribes a listener that ignores every event on the logger signal.
            Logger.getSignal().listen(emptyListener);
            LoadShowcaseTask.ourShowcaseIntroductionVersionCode = 644;
            configurationHandler = new ConfigurationHandler();
            if (YoModel.isFree()) {
                billingHelper = new BillingHelper();
            }
            // Options are persisted as options.json in the app's files directory, and
            // OptionsFileLoader is attached as their load task.
            MpOptions options = Options.instantiate(new OptionsFileStorage(getContext().getFilesDir().getAbsolutePath() + "/options.json"));
            options.loadTask = new OptionsFileLoader();
            YoModel.mpOptions = options;

            // This session provider also supplies the consent controller that the ad block at the
            // end of the constructor reads through AdsConfig.
            AdsConfig.consentProvider = this.sessionFactory.create();
            // Memory figures divide bytes by 1048576 to give MB; for example, a maxMemory of
            // 268435456 logs as 256MB.
            String msgAboutHost = "Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB, memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB"
                    + ", flavor: unlimitedBeta";
            if (!AppFlags.isTestMode) {
                Logger.log(msgAboutHost + ", arch: " + System.getProperty("os.arch"));
            }

            PlatformConfig.platformService = platformFactory.createPlatformService();
            RemoteConfigSource remoteConfig = platformFactory.createRemoteConfigSource();
            // One remote config source feeds both the host's RemoteSettings and
            // YoModel.remoteConfig.
            this.settings = new RemoteSettings(remoteConfig);

            YoModel.remoteConfig = new YoRemoteConfig(remoteConfig);
            YoModel.options = OptionsFileLoader.getOptions();
            PlatformConfig.optionsStorage = OptionsFileLoader.getStorage();
            PlatformConfig.dialogFactory = new DialogFactory();

            lifecycleCallbacks = new LifecycleCallbacks();
            application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
            this.updateController = new UpdateController();
            PlatformConfig.updateController = this.updateController;
            this.networkMonitor = new NetworkMonitor();
            this.networkMonitor.start();

            // The initial screen state is read directly here; the receiver registered next keeps
            // it current.
            screenOn = DeviceInfo.isScreenOn(application.getApplicationContext());
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            application.getApplicationContext().registerReceiver(screenReceiver, intentFilter);

            // One requester lets the alarm service, the alarm init receiver and the alarm state
            // manager all trigger loadModel().
            ModelRequester alarmCallback = m -> AppHost.getInstance().loadModel(m);
            AlarmService.debug = AppFlags.isDebug;
            AlarmService.modelRequester = alarmCallback;
            YoAlarmInitReceiver.modelRequester = alarmCallback;
            AlarmStateManager.modelRequester = alarmCallback;
            AlarmStateManager.debug = AppFlags.isDebug;
            AlarmStateManager.eventLogger = (category, action, label) -> AppHost.logAnalyticsEvent(category, action, label);
            ActivityRegistry.setMainActivity(MainActivity.class);
            ClockProviderConfig.setAuthority("yo.app.deskclock.provider");

            if (traceStartup) {
                Debug.stopMethodTracing();
            }

            // A non-null name marks a resource the build cannot load. Storing it in
            // AppContext.failedResource makes finishWork() stop early, and makes a failed model
            // load return quietly instead of throwing.
            String missingResource = findMissingResource();
            if (missingResource != null) {
                AppContext.failedResource = missingResource;
                Logger.logTagged("Host", "init: failedToLoadResources!");
            }

            Bootstrap.init(application);

            Picasso.Builder picassoBuilder = new Picasso.Builder(application);
            Picasso.setSingletonInstance(picassoBuilder.build());
            Logger.log("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMs));
        }
        // Runs whether or not initError is set. For the free edition, each ad placement gets an id
        // chosen by store and test mode, and all three placements share the same consent
        // controller.
        if (YoModel.isFree()) {
            ConsentController gdprController = AdsConfig.consentProvider.getConsentController();
            YoAdvertisingModel advertisingModel = YoModel.ad;
            advertisingModel.gdprController = gdprController;

            String rewardedVideoAdId;
            if (AppFlags.isTestMode) {
                rewardedVideoAdId = "ca-app-pub-3940256099942544/5224354917";
            } else {
                rewardedVideoAdId = "YOUR_ADMOB_REWARDED_AD_UNIT_ID";
            }

            // On the HUAWEI store, this choice replaces the rewarded id picked just above.
            if (YoModel.store == Store.HUAWEI) {
                rewardedVideoAdId = AppFlags.isTestMode ? "testx9dtjwj8hp" : "YOUR_HUAWEI_REWARDED_AD_ID";
            }
            advertisingModel.rewardedVideoOwner = new RewardedVideoOwner(rewardedVideoAdId, gdprController);

            String interstitialAdId;
            if (YoModel.store == Store.HUAWEI) {
                interstitialAdId = AppFlags.isTestMode ? "testb4znbuh3n2" : "YOUR_HUAWEI_INTERSTITIAL_AD_ID";
            } else {
                interstitialAdId = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
            }
            advertisingModel.interstitialOwner = new InterstitialOwner(interstitialAdId, gdprController);

            String adId;
            if (YoModel.store == Store.HUAWEI) {
                adId = AppFlags.isTestMode ? "testy63txaom86" : "YOUR_HUAWEI_NATIVE_AD_ID";
            } else {
                adId = "YOUR_ADMOB_NATIVE_AD_UNIT_ID";
            }
            advertisingModel.nativeSplashOwner = new NativeSplashOwner(adId, gdprController);
        }
    }

    private void enableOngoingNotificationService() {
        OngoingNotificationService.enabled = true;
    }

    /**
     * Turns off assertions, tracing, timing and the remote settings cache, and turns on console
     * logging; the constructor calls this when AppFlags.isDebug is set.
     */
    private void configureReleaseMode() {
        AppFlags.assertionsEnabled = false;
        Logger.traceEnabled = false;
        Logger.timingEnabled = false;
        RemoteSettings.cacheEnabled = false;
        Logger.consoleEnabled = true;
    }


    /**
     * Applies the default preset and invalidates the written options; onModelLoadFinished() calls
     * this only on first launch.
     */
    private void invalidateOptions() {
        Defaults.apply(Defaults.getDefault());
        Options.getWrite().invalidate();
    }


    /**
     * Sets the edition, the release flag and the store before the constructor derives its flags
     * from them. Of the two store assignments, the second one is the value that holds.
     */
    private void configureStore() {
        YoModel.edition = Edition.UNLIMITED;
        Version.RELEASE = true;

        YoModel.store = Store.PLAY_STORE;
        YoModel.store = Store.BETA;

        // Native landscape infos are loaded through this hook when requested; the hook returns
        // null as the Kotlin Unit value.
        YoModel.landscapeRepo.loadNativeLandscapeInfos = () -> {
            NativeLandscapeLoader.Companion.load();
            return null;
        };
    }

    /**
     * Entry point. The constructor stores the new object in instance, so the result needs no
     * keeping.
     */
    public static void initialize(YoWindowApplication wApplication) {
        new AppHost(wApplication);
    }

    public static AppHost getInstance() {
        if (AppHost.instance == null) throw new IllegalStateException("ourInstance is null");
        return AppHost.instance;
    }

    public static boolean isInitialized() {
        return AppHost.instance != null;
    }

    public Context getContext() {
        return application;
    }

    public ConfigurationHandler getConfigurationHandler() {
        return this.configurationHandler;
    }

    public HomeController getHomeController() {
        return homeController;
    }

    /**
     * Puts action and label into the parameter map Analytics.logEvent takes and logs it under the
     * category as the event name; this serves as the alarm state manager's event logger.
     */
    private static void logAnalyticsEvent(String category, String action, String label) {
        Map<String, String> p = new HashMap<>();
        p.put("action", action);
        p.put("label", label);
        Analytics.logEvent(category, p);
    }

    private void onSettingsChange(Object e) {
        updateWeatherSettings();
    }

    private static String getClientId() {
        return GeneralSettings.getClientId();
    }

    /**
     * A failed token request is logged as an error unless logging is muted; a successful one logs
     * the token.
     */
    private static void onFirebaseTokenResult(Task<String> task) {
        if (!task.isSuccessful()) {
            if (!DeviceInfo.isLoggingMuted()) {
                Logger.logError("Firebase.getInstanceId failed", task.getException());
            }
            return;
        }
        String token = task.getResult();
        Logger.log("Firebase token: " + token);
    }

    /**
     * Posted to the main thread at the end of onModelLoadFinished(). When resources failed to load
     * it does nothing, so isReady() stays false. Otherwise it starts the update and home
     * controllers, both created before the post, and marks start-up done.
     */
    private Unit finishWork() {
        if (AppContext.failedResource != null) return null; // the application is broken
        updateController.start();
        homeController.start();
        startupDone = true;
        return null;
    }

    private void onModelLoaded(TaskEvent event) {
        onModelLoadFinished((ModelLoadTask) event.getTask());
    }

    /**
     * The event is ignored; only the stored callback runs.
     */
    private static void runCallback(Callback callback, Event e) {
        callback.run();
    }

    public HostModel getModel() {
        return model;
    }

    public long getLastPauseTime() {
        return lastPauseTime;
    }

    /**
     * Runs once, when the watcher's finish signal fires, and posts the pending action to the main
     * thread.
     */
    private static void reportWorkWatcherFinished(Function0 finish, Event e) {
        Logger.log("myWorkWatcher.onFinishSignal()");
        AppContext.getInstance().getMainThread().post(finish);
    }

    /**
     * Runs on the main thread through runWhenWorkFinished(). If no watched task is pending, the
     * action is posted straight away. Otherwise it waits for the watcher's next finish signal,
     * registered with once so the action runs a single time.
     */
    private Unit checkWorkFinished(Function0 finish) {
        Logger.log("myWorkWatcher.isFinished()=" + this.workWatcher.isFinished());
        if (this.workWatcher.isFinished()) {
            AppContext.getInstance().getMainThread().post(finish);
        }
        else {
            this.workWatcher.onFinishSignal.once(e -> reportWorkWatcherFinished(finish, e));
        }
        return null;
    }

    /**
     * Runs as the model load task's finish callback. A load error is swallowed when a resource is
     * known to be missing and is thrown as IllegalStateException otherwise. The model must already
     * have been handed over through setModel().
     */
    private void onModelLoadFinished(ModelLoadTask task) {
        if (task.getError() != null) {
            if (AppContext.failedResource != null) return;
            throw new IllegalStateException(task.getError().toString());
        }

        Logger.log("Host.onLoad(), launchCount=" + GeneralSettings.getActivitySessionCount() + ", this=" + this);
        ThreadGuard.check();

        if (model == null) throw new IllegalStateException("myModel is null");

        if (this.traceLoad) Debug.startMethodTracing("/sdcard/host_start.trace", 80*1024*1024);
        long timestamp = System.currentTimeMillis();

        // Time settings are applied before any of the services below start.
        TimeUtil.configure(OptionsPreferences.getTimeConfig());

        if (billingHelper != null) {
            YoModel.INSTANCE.getLicenseManager().billingModel = billingHelper.createBillingModel();
        }
        int versionCode = DeviceInfo.getVersionCode(application);

        
        int lastVersionCode = GeneralSettings.getLastVersionCode();
        // Both codes must be known, where -1 means unknown. A first install with no stored last
        // code therefore never counts as an update, but its code is stored, so the next update is
        // seen. The stored code is written only when it changes.
        if (versionCode != -1 && versionCode != lastVersionCode) {
            GeneralSettings.setLastVersionCode(versionCode);
            if (lastVersionCode != -1) RemoteSettings.onAppUpdated();
        }

        // The watcher must exist before the save listeners below are attached, because each of
        // them adds its task to it.
        workWatcher = new CompositeTask();
        workWatcher.setWatcher(true);
        LocationServer.paramsProvider = AppHost::getClientId;

        if (AppFlags.isDebug) DebugTools.install(application);

        if (AppFlags.isDebug && YoModel.store != Store.HUAWEI) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task1 -> {
                onFirebaseTokenResult(task1);
            });
        }

        try {
            Analytics.setUserProperty("subscription_powered", Strings.fromBoolean(YoModel.INSTANCE.getLicenseManager().isSubscriptionPowered()));
        } catch (Exception e) {
            ErrorReporting.report(e);
        }
        int sdkInt = Build.VERSION.SDK_INT;
        // Native crash handling is turned off only for Motorola devices below Lollipop (API 21).
        // For example, a Motorola on API 19 disables it, while one on API 21 keeps it.
        boolean isMotorola = sdkInt < Build.VERSION_CODES.LOLLIPOP && "MOTOROLA".equalsIgnoreCase(Build.MANUFACTURER);
        Logger.log("isNativeCrashDevice=" + isMotorola);
        NativeCrashHandler.enabled = !isMotorola;

        // Remote settings start first, and every later change re-runs updateWeatherSettings(). It
        // is also called once here so the current values apply without waiting for a change.
        settings.start();
        settings.onChange.listen(settingsListener);
        updateWeatherSettings();

        // billingHelper exists only for the free edition, matching the check the constructor used
        // when creating it.
        if (YoModel.isFree()) {
            this.billingHelper.start();
        }

        lifecycleHelper = new LifecycleHelper();
        lifecycleHelper.start();
        YoModel.INSTANCE.getLicenseManager().start();
        // Weather cache saves, options saves and location write transactions all feed workWatcher.
        // Finished options saves also restart the idle refresh timer.
        WeatherManager.getCache().onSaveTaskLaunch.add(taskAddedListener);
        LocationManager locationManager = model.getLocationManager();
        refresher = new Refresher();

        sessionTracker = new SessionTracker();
        sessionTracker.start();

        Options.getRead().onChange.add(locationServiceListener);

        Options.getRead().onSaveTaskLaunch.add(optionsSaveListener);
        locationManager.repository.getWriteTransactionTask().onStartSignal.add(writeTransactionListener);

        // A location service id set in DebugOptions overrides the store default.
        locationServiceId = DebugOptions.INSTANCE.getLocationServiceId();
        if (locationServiceId == null) {
            locationServiceId = AppHost.getDefaultLocationServiceId();
        }
        LocationService locationService = platformFactory.createLocationService(application, locationServiceId);
        locationManager.getGeoLocationMonitor().setLocationService(locationService);
        // no install version code stored yet means this is the first launch
        boolean isFirstLaunch = AppFlags.isFirstLaunch = OptionsPreferences.getInstallVersionCode() == -1;
        // On first launch the install code is stored only when the current code is known, and the
        // options are reset to defaults.
        if (isFirstLaunch) {
            if (versionCode != -1) {
                OptionsPreferences.setInstallVersionCode(versionCode);
                LoadShowcaseTask.ourInstallVersionCode = versionCode;
            }
            invalidateOptions();
            Analytics.logEvent("host_first_launch", null);
        }

        // Reported as displayed only when the app's notification options, the temperature
        // notification and system-level notifications are all enabled.
        boolean isTemperatureNotificationGranted = NotificationOptions.areEnabled() && NotificationOptions.temperature.isEnabled() && NotificationManagerCompat.from(AppContext.getInstance().getContext()).areNotificationsEnabled();
        Map<String, String> params = new HashMap<>();
        params.put("displayed", Strings.fromBoolean(isTemperatureNotificationGranted));
        Analytics.logEvent("temperature_notification", params);

        // Home is selected before HomeController is created and before the models are started.
        locationManager.selectLocation("#home", true);
        this.homeController = new HomeController();
        YoModel.start();
        model.start();


        if (AppFlags.isDebug) {
            setupDebugWeather();
        }

        // The weather updater may already exist, because getWeatherUpdater() creates it on first
        // use; for example, a night-mode change before loading creates it.
        dataCache = new DataCache();
        getWeatherUpdater().start();

        reminderScheduler = new ReminderScheduler(application);
        // When WorkManager is used, the weather check runs through WeatherUpdateWorker, the
        // temperature check work is cancelled and no reminder is scheduled. Otherwise the
        // reminder, weather check and temperature notifier schedule themselves.
        if (!PlatformInfo.useWorkManager) {
            reminderScheduler.schedule();
        }

        this.rewardTracker = new RewardTracker();

        weatherChecker = new WeatherChecker(application);
        if (PlatformInfo.useWorkManager) {
            WeatherUpdateWorker.enqueue(application);
        }
        else {
            weatherChecker.schedule();
        }

        temperatureNotifier = new TemperatureNotifier(application);
        if (PlatformInfo.useWorkManager) {
            WorkScheduler.getInstance(application).cancel("temperature_change_check");
        }
        else {
            temperatureNotifier.schedule();
        }

        // Posting rather than calling directly lets finishWork() run after the current main-thread
        // work.
        AppContext.getInstance().getMainThread().post(this::finishWork);

        if (traceLoad) {
            Debug.stopMethodTracing();
        }

    }

    /**
     * Forwards the configuration to its handler, then tells orientation listeners only when
     * orientation changed, passing whether the new one is portrait. Night mode is compared using
     * the night bits of the stored uiMode: a stored NIGHT_NO with a new night configuration
     * refreshes the weather updater and fires nightModeSignal. uiMode is stored only on such a
     * change.
     */
    public void handleConfigurationChange(Configuration configuration) {
        Logger.logTagged("Host", "onConfigurationChanged");
        this.configurationHandler.onConfigurationChanged(configuration);
        int newOrientation = configuration.orientation;
        if (newOrientation != this.orientation) {
            this.orientation = newOrientation;
            for (OrientationListener listener : orientationListeners) {
                listener.onOrientationChanged(configuration.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
        boolean wasNightModeEnabled = (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        boolean isNightModeEnabled = DisplayInfo.isNightMode(configuration);
        if (wasNightModeEnabled != isNightModeEnabled) {
            Logger.logFormat("Host", "nightModeChanged: %b", !wasNightModeEnabled);
            uiMode = configuration.uiMode;
            getWeatherUpdater().onNightModeChanged();
            nightModeSignal.fire();
        }
    }

    /**
     * True only after loadModel() has created the task and that task has finished; false before
     * any load.
     */
    public boolean isLoadFinished() {
        BaseTask task = this.modelLoadTask;
        return task != null && task.isFinished();
    }

    public boolean isReady() {
        return this.startupDone;
    }

    public boolean isActive() {
        return this.activeCount != 0;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void removeOrientationListener(OrientationListener listener) {
        this.orientationListeners.remove(listener);
    }

    /**
     * Creates and starts the load task on the first call only, and later calls share it. A
     * callback runs at once if the load has finished; otherwise it runs once on the finish signal,
     * so every caller during loading is called back. A null callback only makes sure loading is
     * under way.
     */
    public ModelLoadTask loadModel(Callback onStore) {
        ThreadGuard.check();
        if (modelLoadTask == null) {
            modelLoadTask = new ModelLoadTask();
            modelLoadTask.onFinishCallback = this::onModelLoaded;
            modelLoadTask.start();
        }
        if (modelLoadTask.isFinished()) {
            if (onStore != null) onStore.run();
            return modelLoadTask;
        }
        if (onStore != null) {
            modelLoadTask.onFinishSignal.once(e -> runCallback(onStore, e));
        }
        if (!modelLoadTask.isStarted()) {
            modelLoadTask.start();
        }
        return modelLoadTask;
    }

    /**
     * Returns an error if the runtime does not treat Float.NaN as NaN; the constructor then skips
     * its main setup.
     */
    private Exception checkNaNSupport() {
        if (!Float.isNaN(Float.NaN)) return new RuntimeException("NaN test failed");
        return null;
    }

    /**
     * Defers the check to the main thread. It needs a loaded model, because workWatcher is created
     * by onModelLoadFinished().
     */
    public void runWhenWorkFinished(Function0<Unit> finish) {
        AppContext.getInstance().getMainThread().post(() -> checkWorkFinished(finish));
    }

    /**
     * Records lastPauseTime only when the stop is part of a configuration change. activitySignal
     * is sent when the count drops from 1 to 0, and not for other stops.
     */
    public void onActivityStopped(boolean changingConfiguration) {
        if (changingConfiguration) lastPauseTime = TimeUtil.now();
        --this.activeCount;
        if (activeCount == 0) activitySignal.send(null);
    }

    /**
     * The signal is sent only on the 0 to 1 step; a second activity starting (1 to 2) sends
     * nothing.
     */
    public void onActivityStarted() {
        ++this.activeCount;
        if (activeCount == 1) {
            activitySignal.send(null);
        }
    }

    /**
     * The flag changes only when the state actually flips, so repeated calls do nothing;
     * markPaused() works the same way.
     */
    public void markResumed() {
        if(!paused) return;
        paused = false;
    }

    /**
     * Probes the required resources in a fixed order and returns the name of the first missing
     * one, or null when all are present. result is set before each probe, so an exception reports
     * the resource being probed; for example, a throw on the weather icon returns weatherIcon. The
     * UI atlas is checked by raw resource id, where 0 means absent.
     */
    private String findMissingResource() {
        String result = "settings";
        try {
            if (ContextCompat.getDrawable(application, R.drawable.ic_settings_grey600_24dp) == null) return result;
            result = "ic_yowindow";
            if (ContextCompat.getDrawable(application, R.drawable.ic_yowindow) == null) return result;
            result = "weatherIcon";
            if (ContextCompat.getDrawable(application, R.drawable.weather_icons_color_large_01) == null) return result;
            result = "temperatureIcon";
            if (ContextCompat.getDrawable(application, R.drawable.t0) == null) return result;
        }
        catch (Exception ignored) {
            return result;
        }
        if (getContext().getResources().getIdentifier("xhdpi_ui_bin", "raw", getContext().getPackageName()) == 0) return "uiAtlas";
        return null;
    }

    /**
     * Reads the transient weather radius, the feature flag values and the first-home-provider flag
     * from remote settings. It needs the model to be set.
     */
    private void updateWeatherSettings() {
        model.getLocationManager().setTransientWeatherRadiusMeters(settings.getNumber("transient_weather_radius_meters"));
        FeatureFlags.apply(settings.getValues());
        WeatherManager.firstHomeProviderIsDefault = settings.getBoolean("first_home_weather_provider_is_default");
    }

    private void setupDebugWeather() {
        createDebugWeather();
    }

    /**
     * An empty MomentWeather becomes the shared debug weather.
     */
    private void createDebugWeather() {
        MomentWeather weather = new MomentWeather();
        YoModel.debugWeather = weather;
    }

    public RewardTracker getRewardTracker() {
        return this.rewardTracker;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public BillingHelper getBillingHelper() {
        return billingHelper;
    }

    private static void ignoreEvent(Event e) {}
    private EventListener<Event> emptyListener = AppHost::ignoreEvent;

    private EventListener settingsListener = this::onSettingsChange;

    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_SCREEN_ON.equals(action)) {
                // On SCREEN_ON the actual state is queried, so the signal that fires follows the
                // queried state rather than the broadcast.
                boolean screenOn = DeviceInfo.isScreenOn(getContext());
                if(AppHost.this.screenOn != screenOn) {
                    AppHost.this.screenOn = screenOn;
                    if(screenOn) {
                        screenOnSignal.fire();
                    }
                    else {
                        screenOffSignal.fire();
                    }
                }
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Here screenOn is the host field; the off signal fires only if the screen was
                // marked on.
                if (screenOn) {
                    screenOn = false;
                    screenOffSignal.fire();
                }
            }
        }
    };

    private EventListener locationServiceListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            // Below Android 12 (API 31), each options change also triggers an update check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                updateController.update();
            }

            // handle location provider selection changes
            String locationServiceId = DebugOptions.INSTANCE.getLocationServiceId();
            if (locationServiceId == null) {
                locationServiceId = AppHost.getDefaultLocationServiceId();
            }
            // Equal ids keep the current service; only a changed id builds a new one.
            if (TextUtil.equal(AppHost.this.locationServiceId, locationServiceId)) return;
            AppHost.this.locationServiceId = locationServiceId;
            GeoLocationMonitor monitor = getInstance().getModel().getLocationManager().getGeoLocationMonitor();
            monitor.setLocationService(platformFactory.createLocationService(application, AppHost.this.locationServiceId));
        }
    };

    private EventListener taskAddedListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            BaseTask task = ((TaskEvent)event).getTask();
            workWatcher.add(task);
        }
    };

    private EventListener optionsSaveListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            BaseTask task = ((TaskEvent)event).getTask();
            workWatcher.add(task);
            // When this options save finishes, workFinishedListener restarts the idle refresh
            // timer.
            task.onFinishSignal.once(workFinishedListener);
        }
    };

    private EventListener writeTransactionListener = new EventListener() {
        @Override
        public void onEvent(Object event) {
            BaseTask task = ((TaskEvent)event).getTask();
            workWatcher.add(task);
        }
    };

    /**
     * Each finished options save resets and restarts one shared timer, created on first use, whose
     * tick calls refresher.refresh().
     */
    private EventListener<Event> workFinishedListener = new EventListener<Event>() {

        private void onIdleTimeout(Event e) {
            refresher.refresh();
        }

        @Override
        public void onEvent(Event e) {
            if (idleTimer == null) {
                idleTimer = new Timer(20000, 1);
                idleTimer.onTick.add(this::onIdleTimeout);
            }
            idleTimer.reset();
            idleTimer.start();
        }
    };

    public UpdateController getUpdateController() {
        return updateController;
    }

    public DataCache getDataCache() {
        return dataCache;
    }

    /**
     * Accepts the model exactly once and throws on a second call; onModelLoadFinished() throws if
     * this was never called.
     */
    public void setModel(HostModel model) {
        Logger.log("Host.init(), model=" + model);
        if (this.model != null) throw new IllegalStateException("myModel is already assigned");
        this.model = model;
        Logger.log("Host.init(), myModel=" + this.model + ", this=" + this);
    }

    public WeatherChecker getWeatherChecker() {
        return weatherChecker;
    }

    public RemoteSettings getSettings() {
        return settings;
    }

    public TemperatureNotifier getTemperatureNotifier() {
        return temperatureNotifier;
    }

    public void addOrientationListener(OrientationListener listener) {
        this.orientationListeners.add(listener);
    }

    public void markPaused() {
        if (paused) return;
        paused = true;
    }

    public LifecycleCallbacks getLifecycleCallbacks() {
        return this.lifecycleCallbacks;
    }

    /**
     * Created on first use, so configuration changes and the post-load start share the same
     * updater.
     */
    public WeatherUpdater getWeatherUpdater() {
        if (weatherUpdater == null) {
            weatherUpdater = new WeatherUpdater(application);
        }
        return weatherUpdater;
    }
}
