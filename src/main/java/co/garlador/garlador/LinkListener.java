package co.garlador.garlador;

import android.support.annotation.NonNull;

/** Told of every event that {@link LinkManager} records, on the recording thread. */
abstract class LinkListener {
    /** The host app's version name, for listeners that pass events on. Null until start. */
    static volatile String hostAppVersion;

    /**
     * The field is volatile, so the recording thread sees a version set from another thread.
     */
    static void setHostAppVersion(String version) {
        hostAppVersion = version;
    }

    abstract void onEventRecorded(@NonNull OutgoingEvent event);
}
