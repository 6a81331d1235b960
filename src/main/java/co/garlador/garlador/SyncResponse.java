package co.garlador.garlador;

import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** The body of a successful POST /events; absent fields stay null. */
class SyncResponse {
    @SerializedName("notifications") @Nullable List<Event> notifications;
    /**
     * In the status-code test, shortCode reaches its listener before referralCode reaches the
     * referral listener.
     */
    @SerializedName("shortCode") @Nullable String shortCode;
    @SerializedName("referralCode") @Nullable String referralCode;
    @SerializedName("logSettings") @Nullable LogSettings logSettings;

    /** How the server wants the SDK's instrumentation logged. */
    static class LogSettings {
        /** One instrumented action in sampleRate is recorded; 0 records none. */
        @SerializedName("sampleRate") @Nullable Integer sampleRate;
    }
}
