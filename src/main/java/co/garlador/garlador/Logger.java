/*
 * Collects the SDK's debug logs, crash reports and sampled timing records and hands them to the
 * upload client. Every static entry point forwards to the single instance. Debug, warning and
 * timing lines go to the Android log and also into ring buffers created with room for 50 entries,
 * each line prefixed with a seconds timestamp; these buffers are copied into every debug payload.
 * Instrumentation keeps a per-thread stack of open records: instrument pushes one when sampling
 * allows, the annotate methods set attributes on the top record, and stopInstrumentation pops it
 * into a shared list that takeEvents drains. A crash report made before setSubmitter is held and
 * sent once a submitter is attached.
 */
package co.garlador.garlador;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Stack;

final class Logger {
    /**
     * Written by setAppContext on any thread and read by diskUsage; volatile so the reader sees
     * the latest context.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile Context appContext = null;
    /**
     * Added to debug info under "package" only after setPackageName has given a non-null value.
     */
    private static String packageName = null;
    /**
     * Shared by all threads for the sampling draw in startInstrumentation.
     */
    private static final Random random = new SecureRandom();

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
        JNI.setDebug(enabled);
    }

    /**
     * Gates the debug, formatted-debug and timing logs; warnings and crash reports are recorded
     * whatever its value.
     */
    private static volatile boolean enabled = false;
    /**
     * The one instance every static method forwards to.
     */
    static final Logger instance = new Logger();

    /**
     * Null until attachSubmitter; volatile so a report on another thread sees it without taking
     * pendingLock.
     */
    private volatile ApiClient submitter;
    /**
     * Guards pendingDebugData, and makes the check-then-store in handleUncaughtException atomic
     * with the flush in attachSubmitter.
     */
    private final Object pendingLock = new Object();
    /**
     * Holds at most one held-back crash payload; a second report before a submitter exists
     * replaces the first.
     */
    private Map<String, Object> pendingDebugData;
    /**
     * Debug and warning lines, guarded by their own monitor.
     */
    private final RingBuffer<String> logTrace = new RingBuffer<>(50);
    /**
     * Timing lines from logTimingDetail, guarded by their own monitor.
     */
    private final RingBuffer<String> callTrace = new RingBuffer<>(50);
    /**
     * Closed instrumentation records, guarded by the Logger's own monitor: endInstrumentation's
     * synchronized block and drainEvents.
     */
    private final RingBuffer<InstrumentationRecord> finishedEvents = new RingBuffer<>(50);
    /**
     * Default rate for instrument: 0 turns it off, and N keeps about one call in N.
     */
    private volatile int sampleRate = 0;

    /**
     * Each thread gets its own stack of open records, so nesting on one thread never mixes with
     * another and pushes and pops need no lock.
     */
    private final ThreadLocal<Stack<InstrumentationRecord>> threadStacks = new ThreadLocal<Stack<InstrumentationRecord>>() {
        @Override
        protected Stack<InstrumentationRecord> initialValue() {
            return newStack();
        }

        protected Stack<InstrumentationRecord> newStack() {
            return new Stack<>();
        }
    };

    static void setSubmitter(ApiClient submitter) {
        instance.attachSubmitter(submitter);
    }
    /**
     * The field is written before the lock is taken. A concurrent report that checks again under
     * pendingLock therefore either sees the submitter or leaves its payload for the flush below.
     * The held payload is sent once and then dropped.
     */
    void attachSubmitter(ApiClient submitter) {
        this.submitter = submitter;
        synchronized (this.pendingLock) {
            if (this.pendingDebugData != null) {
                this.submitter.submitDebugData(this.pendingDebugData);
                this.pendingDebugData = null;
            }
        }
    }

    static void setSampleRate(int sampleRate) {
        instance.updateSampleRate(sampleRate);
    }
    void updateSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
    /**
     * The server's log settings; a setting the server leaves out keeps the current value.
     */
    static void applySettings(@Nullable SyncResponse.LogSettings settings) {
        if (settings != null && settings.sampleRate != null) {
            setSampleRate(settings.sampleRate);
        }
    }
    static void setPackageName(String packageName) {
        Logger.packageName = packageName;
    }
    static void setNativeDebugLogger() {
        JNI.setDebugLogger();
    }

    public static void debug(String message) {
        instance.debugWithThread(message);
    }
    /**
     * Stored lines look like "12.345 Thread main: message", with the prefix coming from
     * timestamp().
     */
    void debugWithThread(String message) {
        if (!enabled) return;
        String formatted = String.format("Thread %s: %s", threadName(), message);
        logAndroidDebug("Garlador", formatted);
        synchronized (this.logTrace) { logTrace.add(timestamp(formatted)); }
    }

    public static void debugFormatted(String template, Object... objects) {
        instance.logDebugFormatted(template, objects);
    }
    /**
     * Returning early skips the formatting work when logging is off.
     */
    void logDebugFormatted(String template, Object... objects) {
        if (!enabled) return;
        debugWithThread(formatMessage(template, objects));
    }
    /**
     * Formats only when arguments are given, so a template with a stray % and no arguments passes
     * through untouched. A bad pattern is reported as an exception, and the raw template is
     * returned instead.
     */
    private static String formatMessage(String fmt, Object... objects) {
        String formatted = fmt;
        if (objects != null && objects.length > 0) {
            try {
                formatted = String.format(fmt, objects);
            } catch (IllegalFormatException e) {
                reportException(e);
            }
        }
        return formatted;
    }

    public static void logTiming(String fmt, long start) {
        instance.logTimingDetail(fmt, start, null);
    }
    /**
     * start must be a System.nanoTime() value. A start 2,500,000 ns before now gives "Thread main:
     * load total_time=2.50ms", with any detail appended after a space. Locale.ENGLISH keeps the
     * decimal point a period.
     */
    void logTimingDetail(String fmt, long start, @Nullable String detail) {
        if (!enabled) return;

        long end = System.nanoTime();
        double elapsedMs = (end - start) / 1000000.0;
        String message = String.format(Locale.ENGLISH, "Thread %s: %s total_time=%.2fms", threadName(), fmt, elapsedMs);
        if (detail != null) {
            message = message + " " + detail;
        }
        logAndroidDebug("GarladorCanonical", message);
        synchronized (this.callTrace) { callTrace.add(timestamp(message)); }
    }

    private static void logAndroidDebug(String tag, String message) {
        try {
            Log.d(tag, message);
        } catch (RuntimeException ignored) {
            // Fall back to standard output where the Android log is unavailable.
            System.out.println(message);
        }
    }

    /**
     * Writes the throwable and each of its frames, then every cause in turn with all of its
     * frames. Shared frames are not trimmed, and suppressed exceptions are not included.
     */
    static String stackTraceToString(Throwable t) {
        StringBuilder s = new StringBuilder(t.toString() + "\n");
        for (StackTraceElement element : t.getStackTrace()) {
            s.append("\t at ").append(element.toString()).append("\n");
        }

        while (t.getCause() != null) {
            t = t.getCause();
            s.append("Caused by: ").append(t.toString()).append("\n");
            for (StackTraceElement element : t.getStackTrace()) {
                s.append("\t at ").append(element.toString()).append("\n");
            }
        }

        return s.toString();
    }

    private static String threadName() {
        return Thread.currentThread().getName();
    }

    /**
     * Example: ctx "sync" and an IOException "timeout" give the message "sync:
     * java.io.IOException: timeout". The new plain Exception keeps the original frames and cause.
     * Since it is never a WrappedException, handleUncaughtException will not rethrow it.
     */
    static void reportExceptionWithContext(@NonNull String ctx, @NonNull Exception e) {
        String msg = formatMessage("%s: %s: %s", ctx, e.getClass().getName(), e.getMessage());
        Exception toReport = new Exception(msg, e.getCause());
        toReport.setStackTrace(e.getStackTrace());
        reportException(toReport);
    }

    static void reportException(Throwable t) {
        instance.handleUncaughtException(t, Thread.currentThread());
    }

    static void reportExceptionInThread(Throwable t, Thread th) {
        instance.handleUncaughtException(t, th);
    }

    /**
     * Logs the trace as a warning and notes the error on the calling thread's open record, not on
     * the thread argument's. It then sends a payload of device info, traces, stack trace and
     * thread name, or holds that payload until a submitter exists.
     */
    void handleUncaughtException(Throwable t, Thread thread) {
        warn("Caught RuntimeException in thread %s: %s", thread.getName(), stackTraceToString(t));
        logErrorDetails(t);
        Map<String, Object> payload = new HashMap<>();
        payload.put("text", "Uncaught RuntimeException");
        // buildDebugInfo stores copies of the trace buffers as they are now.
        Map<String, Object> data = buildDebugInfo();
        data.put("stacktrace", stackTraceToString(t));
        data.put("thread", thread.getName());
        payload.put("data", data);

        if (this.submitter != null) {
            submitter.submitDebugData(payload);
        } else {
            debug("Not configured for connectivity yet, storing debug data for later");
            synchronized (this.pendingLock) {
                // attachSubmitter may have run since the check above; it takes this lock too.
                if (this.submitter != null) {
                    this.submitter.submitDebugData(payload);
                } else {
                    this.pendingDebugData = payload;
                }
            }
            // Submitted once a submitter is attached.
        }

        // Only WrappedException is rethrown after reporting; any other throwable ends here.
        if (t instanceof WrappedException) {
            throw (WrappedException)t;
        }
    }

    static void recordError(Throwable t) {
        instance.logErrorDetails(t);
    }
    /**
     * Both attributes land only if the calling thread has an open record; getMessage may be null
     * and is stored as is.
     */
    void logErrorDetails(Throwable t) {
        recordString("error", t.getClass().getName());
        recordString("error-message", t.getMessage());
    }

    static void submitDebugData(String description) {
        instance.sendDebugData(description);
    }
    /**
     * Unlike a crash report, a manual submission made before a submitter exists is dropped with a
     * warning rather than held.
     */
    void sendDebugData(String description) {
        if (this.submitter == null) {
            warn("Not submitting debug data since the SDK hasn't been configured yet, make sure you call Garlador.start() before calling submitDebugData");
            return;
        }
        Map<String, Object> payload = new HashMap<>();
        payload.put("text", description);
        payload.put("data", buildDebugInfo());
        this.submitter.submitDebugData(payload);
    }

    @NonNull
    static List<InstrumentationRecord> takeEvents() {
        return instance.drainEvents();
    }
    @NonNull
    synchronized List<InstrumentationRecord> drainEvents() {
        List<InstrumentationRecord> result = new ArrayList<>(finishedEvents.size());
        while (finishedEvents.size() > 0) {
            result.add(finishedEvents.removeFirst());
        }
        return result;
    }

    @Nullable
    static Map<String, Object> getEventsPayload() {
        return instance.buildEventsPayload();
    }
    @Nullable
    Map<String, Object> buildEventsPayload() {
        List<InstrumentationRecord> events = takeEvents();
        Map<String, Object> payload;
        if (events.size() == 0) {
            payload = null;
        } else {
            payload = new HashMap<>();
            payload.put("context", getDeviceContext());
            payload.put("data", events);
        }
        return payload;
    }

    private static Map<String, Object> getDeviceContext() {
        return instance.buildDeviceInfo();
    }
    /**
     * Builds a fresh map on each call, so callers may add keys to it.
     */
    private Map<String, Object> buildDeviceInfo() {
        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("hardware", Build.MODEL);
        deviceInfo.put("os", Build.VERSION.RELEASE);
        deviceInfo.put("platform", "Android");
        deviceInfo.put("sdkVersion", "3.3.2");
        return deviceInfo;
    }
    /**
     * Device info plus copies of both traces, the package name when set, disk figures and spare
     * heap.
     */
    private Map<String, Object> buildDebugInfo() {
        Map<String, Object> result = buildDeviceInfo();
        // Copies taken under each buffer's lock, so later logging neither changes nor races them.
        synchronized (this.callTrace) {
            List<String> calls = new ArrayList<>();
            for (String call : this.callTrace) calls.add(call);
            result.put("callTrace", calls);
        }
        synchronized (this.logTrace) {
            List<String> logs = new ArrayList<>();
            for (String log : this.logTrace) logs.add(log);
            result.put("logTrace", logs);
        }

        if (packageName != null) result.put("package", packageName);

        result.put("diskProperties", diskUsage());
        result.put("availableHeapSpace", availableHeap());
        return result;
    }
    /**
     * Sizes are in bytes. The "garlador" entry is present only after setAppContext, and it covers
     * the three SDK directories plus shared_prefs files whose names contain "garlador".
     */
    private static Map<String, Long> diskUsage() {
        // Figures are for the partition holding app data; getAvailableBytes counts only the space
        // usable by apps.
        StatFs stats = new StatFs(Environment.getDataDirectory().getPath());
        long availableBytes = stats.getAvailableBytes();
        long totalBytes = stats.getTotalBytes();

        Map<String, Long> result = new HashMap<>();
        result.put("free", availableBytes);
        result.put("capacity", totalBytes);
        if (appContext != null) {
            File filesDir = appContext.getFilesDir();
            long usedBytes = (
                    GarladorUtils.directorySize(new File(filesDir, "Garlador"))
                            + GarladorUtils.directorySize(new File(filesDir, "Garlador-Retry"))
                            + GarladorUtils.directorySize(new File(filesDir, "Garlador-Upload"))
            );

            // shared_prefs sits beside the files directory under the app's data directory;
            // listFiles returns null when it is missing or unreadable.
            File[] settingsFiles = new File(filesDir.getParentFile(), "shared_prefs").listFiles();
            if (settingsFiles != null) {
                for (File setting : settingsFiles) {
                    // Matching is case-sensitive, so only names containing the lower-case word
                    // count.
                    if (setting.getName().contains("garlador")) {
                        usedBytes += setting.length();
                    }
                }
            }

            result.put("garlador", usedBytes);
        }

        return result;
    }
    /**
     * Spare heap is the ceiling minus what is in use, so it counts room the heap has not grown
     * into yet. Example: max 256 MB, total 64 MB and free 16 MB give 256 − 48 = 208 MB.
     */
    private static long availableHeap() {
        Runtime runtime = Runtime.getRuntime();
        long usedHeap = runtime.totalMemory() - runtime.freeMemory();
        return runtime.maxMemory() - usedHeap;
    }

    /**
     * Seconds since the epoch with millisecond precision, for example "12.345 message".
     */
    private static String timestamp(String message) {
        double now = System.currentTimeMillis()/1000.0;
        return String.format(Locale.ENGLISH, "%.3f %s", now, message);
    }

    static void setAppContext(Context ctx) {
        appContext = ctx;
    }

    @AnyThread
    static void instrument(@NonNull String name) {
        instance.startInstrumentation(name, instance.sampleRate);
    }
    @AnyThread
    static void instrumentAtRate(@NonNull String name, int sampleRate) {
        instance.startInstrumentation(name, sampleRate);
    }
    /**
     * Sampling: a rate of 0 records nothing, 1 always records since nextInt(1) is 0, and 4 records
     * about a quarter of calls. A negative rate makes nextInt throw IllegalArgumentException.
     */
    @AnyThread
    void startInstrumentation(@NonNull String name, int sampleRate) {
        if (sampleRate == 0 || random.nextInt(sampleRate) != 0) return;

        InstrumentationRecord record = new InstrumentationRecord(name);
        Stack<InstrumentationRecord> s = this.threadStacks.get();
        // At depth 8 the new record is flagged and a StackOverflowError is reported, with its
        // error attributes going on the old top record. The stack is then cleared, so the new
        // record is pushed as the only one.
        if (s.size() >= 8) {
            record.attributes.put("instrumentation-error", "overflow");
            handleUncaughtException(new StackOverflowError("Instrumenting action caused overflow: " + name), Thread.currentThread());
            s.removeAllElements();
        }
        s.push(record);
        // Written after the push, so both values land on the new record.
        recordString("date", GarladorUtils.formatDate(new Date(Clock.nowMillis())));
        recordInt("instrumentationRate", sampleRate);
    }
    @AnyThread
    static void stopInstrumentation() {
        instance.endInstrumentation();
    }
    /**
     * Moves the start of the innermost open record on this thread back to startNanos, a value from
     * System.nanoTime(), so time spent before the record was opened is counted too.
     */
    @AnyThread
    static void startTiming(long startNanos) {
        Stack<InstrumentationRecord> s = instance.threadStacks.get();
        if (s.size() == 0) return;

        s.peek().startTime = startNanos;
    }
    @AnyThread @Nullable
    InstrumentationRecord endInstrumentation() {
        Stack<InstrumentationRecord> s = this.threadStacks.get();
        InstrumentationRecord record = null;
        if (s.size() > 0) {
            record = s.pop();
            record.finish();
            if (enabled) logTimingDetail(record.name, record.startTime, record.toString());
            synchronized (this) {
                this.finishedEvents.add(record);
            }
        }
        return record;
    }
    @AnyThread
    static void recordQueueWait(long queueWaitStart) {
        long now = System.nanoTime();
        float queueWaitMs = (now - queueWaitStart) / 1000000f;
        annotateDouble("queueWaitMs", queueWaitMs);
    }
    @AnyThread
    static void annotate(@NonNull String attr, String value) {
        instance.recordString(attr, value);
    }
    @AnyThread
    static void annotateInt(@NonNull String attr, int value) {
        instance.recordInt(attr, value);
    }
    @AnyThread
    static void annotateDouble(@NonNull String attr, double value) {
        instance.recordDouble(attr, value);
    }
    @AnyThread
    static void annotateBoolean(@NonNull String attr, boolean value) {
        instance.recordBoolean(attr, value);
    }

    @AnyThread
    void recordString(@NonNull String attr, String value) {
        // Writes to the innermost open record only. With none open, for example when sampling
        // skipped instrument, the value is dropped. The other record methods below follow the same
        // rule.
        Stack<InstrumentationRecord> s = this.threadStacks.get();
        if (s.size() == 0) return;

        InstrumentationRecord record = s.peek();
        record.attributes.put(attr, value);
    }
    @AnyThread
    void recordInt(@NonNull String attr, int value) {
        Stack<InstrumentationRecord> s = this.threadStacks.get();
        if (s.size() == 0) return;

        InstrumentationRecord record = s.peek();
        record.attributes.put(attr, value);
    }
    @AnyThread
    void recordDouble(@NonNull String attr, double value) {
        Stack<InstrumentationRecord> s = this.threadStacks.get();
        if (s.size() == 0) return;

        InstrumentationRecord record = s.peek();
        record.attributes.put(attr, value);
    }
    @AnyThread
    void recordBoolean(@NonNull String attr, boolean value) {
        Stack<InstrumentationRecord> s = this.threadStacks.get();
        if (s.size() == 0) return;

        InstrumentationRecord record = s.peek();
        record.attributes.put(attr, value);
    }

    public static void warn(String format, Object... objects) {
        Logger.instance.logWarning(format, objects);
    }
    /**
     * Not gated by enabled: warnings always reach the Android log and logTrace.
     */
    void logWarning(String format, Object... objects) {
        String message = formatMessage(format, objects);
        Log.w("Garlador", message);
        synchronized (this.logTrace) { this.logTrace.add(timestamp(message)); }
    }
}
