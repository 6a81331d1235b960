package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Collects analytics events and sends them in batches. Events whose upload failed are kept in
 * the preferences until {@link #retryPending()} sends them again.
 */
class LinkManager implements ApiClient.EventsFailedListener {
    /**
     * The TypeToken keeps the element type, so Gson rebuilds OutgoingEvent objects.
     */
    private static final Type EVENT_LIST_TYPE = new TypeToken<List<OutgoingEvent>>(){}.getType();

    private final ApiClient apiClient;
    private final Gson gson;
    private final SharedPreferences preferences;
    private final List<OutgoingEvent> queue = new ArrayList<>();
    private final List<LinkListener> linkListeners = new CopyOnWriteArrayList<>();

    LinkManager(@NonNull Context context, @NonNull ApiClient apiClient, @NonNull Gson gson) {
        this.apiClient = apiClient;
        this.gson = gson;
        this.preferences = GarladorUtils.preferences(context);
        // Batches the client fails to send come back through onEventsFailed.
        apiClient.setEventsFailedListener(this);
    }

    void addLinkListener(@NonNull LinkListener listener) {
        linkListeners.add(listener);
    }

    /** Queues the event for the next {@link #flush()}. */
    void record(@NonNull OutgoingEvent event) {
        // The queue has its own lock, separate from the pending-events lock on this.
        synchronized (queue) {
            queue.add(event);
        }
        // Listeners run outside the lock. The copy-on-write list lets listeners be added while one
        // runs.
        for (LinkListener listener : linkListeners) {
            listener.onEventRecorded(event);
        }
    }

    /** Sends every queued event in one request. */
    void flush() {
        List<OutgoingEvent> events;
        synchronized (queue) {
            if (queue.isEmpty()) {
                return;
            }
            // The queue is copied and cleared under the lock, and sending happens outside it.
            // Events recorded during a send wait for the next flush.
            events = new ArrayList<>(queue);
            queue.clear();
        }
        apiClient.sendEvents(events);
    }

    /** Records the event and sends it at once, with anything queued before it. */
    void dispatch(@NonNull OutgoingEvent event) {
        record(event);
        flush();
    }

    /** Sends again the events whose upload failed. */
    void retryPending() {
        List<OutgoingEvent> pending;
        // Loading and removing under this means onEventsFailed cannot add events in between that
        // would then be lost.
        synchronized (this) {
            pending = loadPending();
            // The events are removed before sending. If this send fails too, they are saved again
            // only through onEventsFailed.
            preferences.edit().remove("garlador-pending-events").apply();
        }
        if (!pending.isEmpty()) {
            apiClient.sendEvents(pending);
        }
    }

    /** Called by the API client with the events it failed to send. */
    @Override
    public void onEventsFailed(List<OutgoingEvent> events) {
        synchronized (this) {
            // Newly failed events are appended to those still pending.
            List<OutgoingEvent> pending = loadPending();
            pending.addAll(events);
            preferences.edit().putString("garlador-pending-events", gson.toJson(pending, EVENT_LIST_TYPE)).apply();
        }
    }

    @NonNull
    private List<OutgoingEvent> loadPending() {
        String json = preferences.getString("garlador-pending-events", null);
        List<OutgoingEvent> pending = null;
        if (json != null) {
            try {
                pending = gson.fromJson(json, EVENT_LIST_TYPE);
            } catch (JsonParseException e) {
                // A stored list that cannot be parsed is reported and treated as empty. The next
                // save overwrites it.
                Logger.reportException(e);
            }
        }
        return pending != null ? pending : new ArrayList<OutgoingEvent>();
    }
}
