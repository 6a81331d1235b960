package co.garlador.garlador;

import java.lang.reflect.Field;

/** Puts back the library's process-wide state, which Robolectric keeps between tests. */
final class ProcessState {
    /** As if the app's process started again: the next start() makes a new instance. */
    static void restart() throws Exception {
        set(Garlador.class, "instance", null);
    }

    /**
     * Puts back every static default the tests change through setters, since restart alone clears
     * only the instance.
     */
    static void reset() throws Exception {
        restart();
        set(Garlador.class, "pendingDeepLink", null);
        set(Garlador.class, "resetIdentityRequested", false);
        // the cached Gson keeps the first instance's context and referral state
        set(GarladorUtils.class, "gson", null);
        Clock.setLocalTimeOffset(0);
        SharingManager.resetShareInProgress();
        Garlador.setSharingStrategy(SharingStrategy.LINK);
        RecordingConfig.initDefaults();
        Recorder.setKeepCompletedRecordings(false);
        System.clearProperty("garlador.baseUrl");
    }

    /**
     * Static fields only: the target object passed to set is null.
     */
    private static void set(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
