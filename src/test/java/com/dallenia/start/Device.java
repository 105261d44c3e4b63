package com.dallenia.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.FileObserver;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.dallenia.mnd.PolicyOverrides;
import com.dallenia.mnd.SMSIMNDApplication;
import com.dallenia.nwd.common.UtilityFuncs;
import com.dallenia.permissions.PermissionsHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowFileObserver;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Plays the parts of the OS that Robolectric leaves to the test: the user grants the permissions
 * the manifest asks, started services are created and handed their intents, the clock moves with
 * real time, due alarms fire and due jobs run. Its two shadows (listed in @Config) make Robolectric
 * behave as a device where the start path depends on it.
 */
public final class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private long lastStep = System.currentTimeMillis();
    /** The app's scheduled jobs, with when each was scheduled or last ran (device clock). */
    private final Map<JobInfo, Long> jobs = new IdentityHashMap<>();
    /** The JobServices bound while a job of theirs runs. */
    private final Map<String, ServiceController<? extends JobService>> jobServices = new HashMap<>();

    /**
     * The device with the app installed: its receivers' manifest filters that carry data, which
     * Robolectric leaves out when it registers the receivers, are registered as declared.
     */
    public Device() throws Exception {
        // the wall clock shows the time of day (Robolectric's starts at 1970), and a scan has found nothing yet
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(new ArrayList<>());
        PackageManager pm = app.getPackageManager();
        for (ActivityInfo receiver : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_RECEIVERS).receivers) {
            for (IntentFilter filter : shadowOf(pm).getIntentFiltersForReceiver(new ComponentName(app, receiver.name))) {
                if (filter.countDataSchemes() > 0) {
                    app.registerReceiver((BroadcastReceiver) Class.forName(receiver.name).getDeclaredConstructor().newInstance(),
                            filter, receiver.exported ? Context.RECEIVER_EXPORTED : Context.RECEIVER_NOT_EXPORTED);
                }
            }
        }
    }

    {
        // the shared storage is mounted, and from now on the OS's log daemon takes the app's log lines
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (!(ShadowLog.stream instanceof LogDaemon)) ShadowLog.stream = new LogDaemon(ShadowLog.stream);
        // the platform's default SAX parser is Android's
        System.setProperty(SAXParserFactory.class.getName(), AndroidSAXParserFactory.class.getName());
    }

    /**
     * Android's default SAXParserFactory: namespace processing on, so a handler's startElement gets
     * each element's local name (the JVM's default factory, which Robolectric leaves, has it off).
     */
    public static final class AndroidSAXParserFactory extends SAXParserFactory {
        private final SAXParserFactory jvm = SAXParserFactory.newDefaultInstance();

        public AndroidSAXParserFactory() {
            setNamespaceAware(true);
        }

        @Override
        public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
            jvm.setNamespaceAware(isNamespaceAware());
            jvm.setValidating(isValidating());
            return jvm.newSAXParser();
        }

        @Override
        public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            jvm.setFeature(name, value);
        }

        @Override
        public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
            return jvm.getFeature(name);
        }
    }

    /** The groups of the platform's dangerous permissions that the manifest asks. */
    private static final Map<String, String> DANGEROUS = Map.of(
            Manifest.permission.READ_PHONE_STATE, Manifest.permission_group.PHONE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission_group.LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission_group.LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission_group.STORAGE);

    /**
     * The platform declares its permissions (Robolectric's package manager knows only the app's
     * own), and the user grants every permission the manifest asks, as on the permission screen.
     */
    public Device grantPermissions() throws Exception {
        PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        for (String name : pi.requestedPermissions) {
            if (name.startsWith("android.permission.")) {
                PermissionInfo info = new PermissionInfo();
                info.name = name;
                info.packageName = "android";
                info.group = DANGEROUS.get(name);
                info.protectionLevel = info.group != null ? PermissionInfo.PROTECTION_DANGEROUS : PermissionInfo.PROTECTION_NORMAL;
                shadowOf(app.getPackageManager()).addPermissionInfo(info);
            }
        }
        shadowOf(app).grantPermissions(pi.requestedPermissions);
        // the app's process starts afresh on this device (Robolectric keeps statics between tests)
        fresh(PermissionsHelper.class, "s_Instance");
        fresh(SMSIMNDApplication.class, "m_instance");
        fresh(PolicyOverrides.class, "instancePolicyOverrides");
        fresh(UtilityFuncs.class, "s_Instance");
        fresh(UtilityFuncs.class, "mTM");
        fresh(UtilityFuncs.class, "mCM");
        SMSIMNDApplication.setContext(app);
        // the phone has its IMEI and its Android ID (Robolectric's has neither)
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("490154203237518");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f8a2c61d04b97e5");
        return this;
    }

    private static void fresh(Class<?> cls, String singleton) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(singleton);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs what is due: main-looper work, started and stopped services, alarms and jobs whose time has come. */
    @SuppressWarnings("unchecked")
    public void step() throws ClassNotFoundException {
        // the device's clock (SystemClock, which the loopers keep time by) moves with real time
        long now = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - lastStep)));
        lastStep = now;
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ComponentName cn = intent.getComponent();
            ServiceController<? extends Service> sc = services.get(cn.getClassName());
            if (sc == null) {
                sc = Robolectric.buildService((Class<? extends Service>) Class.forName(cn.getClassName()), intent).create();
                services.put(cn.getClassName(), sc);
            }
            sc.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> sc = services.remove(intent.getComponent().getClassName());
            if (sc != null) sc.destroy();
        }
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            long due = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP
                    ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
            if (alarm.triggerAtTime <= due) alarms.fireAlarm(alarm);
        }
        runDueJobs();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * JobScheduler runs the jobs whose minimum latency (or period) has passed: it binds the job's
     * JobService and starts the job there; the service stays bound until its job is finished. A
     * one-off job leaves the schedule as it starts.
     */
    @SuppressWarnings("unchecked")
    private void runDueJobs() throws ClassNotFoundException {
        // a JobService whose job is finished is unbound
        jobServices.values().removeIf(sc -> shadowOf(sc.get()).getIsJobFinished() && sc.destroy() != null);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        long now = android.os.SystemClock.elapsedRealtime();
        jobs.keySet().retainAll(scheduler.getAllPendingJobs());
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            long since = jobs.computeIfAbsent(job, j -> now);
            if (now - since < (job.isPeriodic() ? job.getIntervalMillis() : job.getMinLatencyMillis())) continue;
            if (job.isPeriodic()) jobs.put(job, now);
            else scheduler.cancel(job.getId());
            String name = job.getService().getClassName();
            ServiceController<? extends JobService> sc = jobServices.get(name);
            if (sc == null) sc = Robolectric.buildService((Class<? extends JobService>) Class.forName(name)).create();
            if (sc.get().onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                    job.getTransientExtras(), null, 0, false, false, false, null, null, null))) {
                jobServices.put(name, sc);
            } else if (!jobServices.containsKey(name)) {
                sc.destroy();
            }
        }
    }

    /** Steps until the condition holds or the time is up; answers whether it holds. */
    public boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /**
     * Opens an activity as the launcher does. The broadcasts sent in onCreate are delivered
     * before it resumes: Robolectric keeps one object per manifest receiver, which two ordered
     * broadcasts in flight at once would share.
     */
    public <T extends Activity> ActivityController<T> open(Class<T> cls) throws Exception {
        ActivityController<T> controller = Robolectric.buildActivity(cls).create();
        step();
        controller.start().postCreate(null).resume().visible();
        step();
        return controller;
    }

    /** The running service of that class, or null. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> sc = services.get(cls.getName());
        return sc == null ? null : cls.cast(sc.get());
    }

    /**
     * A FileObserver as the device has it: watching a path that does not exist (such as
     * /data/local/tmp/<pkg>) watches nothing, where Robolectric's would throw.
     */
    @Implements(FileObserver.class)
    public static class DeviceFileObserver extends ShadowFileObserver {
        /** The observers now watching, with their folder and mask (the kernel's inotify watches). */
        static final Map<FileObserver, Map.Entry<File, Integer>> WATCHING = new ConcurrentHashMap<>();
        @RealObject private FileObserver observer;
        private Map.Entry<File, Integer> watch;

        @Implementation
        @Override
        protected void __constructor__(String path, int mask) {
            watch = Map.entry(new File(path), mask);
            super.__constructor__(path, mask);
        }

        @Implementation
        @Override
        protected synchronized void startWatching() {
            try {
                super.startWatching();
                if (watch != null) WATCHING.put(observer, watch);
            } catch (IOException e) {
                android.util.Log.w("FileObserver", "Unable to watch: " + e.getMessage());
            }
        }

        @Implementation
        @Override
        protected void stopWatching() {
            WATCHING.remove(observer);
            super.stopWatching();
        }
    }

    /** The phone camps on a GSM cell of that operator: the radio tells the telephony listeners. */
    public void entersCell(String operator, int lac, int cid) {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperator(operator);
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(lac, cid);
        shadowOf(tm).setCellLocation(cell);
    }

    /**
     * A file written in a watched folder is closed: the kernel reports CLOSE_WRITE to the
     * observers watching that folder, on the observers' thread (Robolectric's reports no close).
     */
    public void closeWrite(File file) throws InterruptedException {
        for (Map.Entry<FileObserver, Map.Entry<File, Integer>> w : DeviceFileObserver.WATCHING.entrySet()) {
            if (w.getValue().getKey().equals(file.getParentFile()) && (w.getValue().getValue() & FileObserver.CLOSE_WRITE) != 0) {
                Thread thread = new Thread(() -> w.getKey().onEvent(FileObserver.CLOSE_WRITE, file.getName()), "FileObserver");
                thread.start();
                thread.join(10_000);
            }
        }
    }

    /**
     * A receiver as the device runs it, where Robolectric differs: a broadcast naming a component
     * reaches only that component, and the result receiver of an ordered broadcast gets the
     * result even when a receiver aborted it. (A receiver is skipped by handing it an aborted flag.)
     * Each delivery finishes its own result: Robolectric hands an ordered broadcast's result to the
     * receiver when the broadcast reaches it, and a plain broadcast delivered before its turn replaced it.
     */
    @Implements(BroadcastReceiver.class)
    public static class DeviceBroadcastReceiver extends ShadowBroadcastReceiver {
        @RealObject private BroadcastReceiver self;
        /** The ordered broadcasts' results handed to this receiver and not yet delivered, oldest first. */
        private final Queue<BroadcastReceiver.PendingResult> ordered = new ConcurrentLinkedQueue<>();

        @Implementation
        protected void setPendingResult(BroadcastReceiver.PendingResult result) {
            ReflectionHelpers.setField(self, "mPendingResult", result);
            if (self.isOrderedBroadcast()) ordered.add(result);
        }

        @Override
        public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
            // a plain broadcast's delivery comes with its result, unfinished; any other is an ordered one's
            BroadcastReceiver.PendingResult given = self.getPendingResult();
            if (given == null || self.isOrderedBroadcast()
                    || ((ShadowBroadcastPendingResult) Shadow.extract(given)).getFuture().isDone()) {
                ReflectionHelpers.setField(self, "mPendingResult", ordered.poll());
            }
            boolean resultReceiver = !shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(intent).contains(self);
            ComponentName cn = intent.getComponent();
            if (resultReceiver && abort != null && abort.get()) {
                abort = new AtomicBoolean();
            } else if (!resultReceiver && cn != null && !cn.getClassName().equals(self.getClass().getName())) {
                abort = new AtomicBoolean(true);
            }
            super.onReceive(context, intent, abort);
        }
    }

    /**
     * The OS's log daemon: each android.util.Log line of the app (Robolectric's ShadowLog prints it
     * as "L/tag: message") goes to the log buffer that logcat (stubs/bin/logcat) reads, the file
     * $LOGCAT_BUFFER, in logcat's threadtime form; a stream that printed the lines before still does.
     */
    static final class LogDaemon extends PrintStream {
        private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("MM-dd HH:mm:ss.SSS");
        private final PrintStream before;

        LogDaemon(PrintStream before) {
            super(open(), true);
            this.before = before;
        }

        private static FileOutputStream open() {
            try {
                return new FileOutputStream(System.getenv("LOGCAT_BUFFER"), true);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public synchronized void println(String line) {
            if (before != null) before.println(line);
            super.println(String.format("%s %5d %5d %c %s", TIME.format(LocalDateTime.now()),
                    ProcessHandle.current().pid(), android.os.Process.myTid(), line.charAt(0), line.substring(2)));
        }

        /** A stack trace's lines, as they come. */
        @Override
        public synchronized void println(Object line) {
            if (before != null) before.println(line);
            super.println(line);
        }
    }

    /** Stops the running services as the OS does when the device shuts down. */
    public void shutdown() throws Exception {
        for (ServiceController<? extends Service> sc : services.values()) sc.destroy();
        services.clear();
        step();
    }
}
