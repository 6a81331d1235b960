/*
 * Sends analytics events, share records, share status queries, media files and debug reports to
 * the backend over HTTP, and passes the results on to optional listeners. Each operation checks
 * its input on the caller's thread and, except updateShares, also serializes the body there. It
 * then posts a Runnable to the background handler, which executes the call synchronously inside
 * Logger instrumentation. Results go to the listener fields. Failures may also go to
 * retryScheduler, which can be null, and then no retry is scheduled. Listeners are invoked
 * directly on the handler thread. The updateShares callback is the one exception and goes through
 * GarladorUtils.runOnHandler.
 */
package co.garlador.garlador;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Class for handling gateway data interchange (events, shares, gifs)
 */
class ApiClient {
    /**
     * Serves both as the Accept header on every request and as the content type of every JSON body
     * this class posts.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/vnd.garlador.v2+json");
    private final OkHttpClient httpClient;
    private final String baseUrl;
    /**
     * Volatile so that a scheduler set through setRetryScheduler is seen by the runnables that
     * read it on the handler thread. Null means failures schedule no retry.
     */
    private volatile RetryScheduler retryScheduler;
    private final Gson serializer;
    private ShortCodeListener shortCodeListener;
    private ReferralCodeListener referralListener;
    /**
     * Starts at 0, so the first submitDebugData call always passes the 30-second throttle. It is
     * read and written on the calling thread, not on the handler.
     */
    private long lastDebugSubmitMillis;
    /**
     * Every network call in this class runs in a Runnable posted here. postTask lets other code
     * queue work on the same handler.
     */
    private final Handler handler;
    private GifUploadListener gifListener;
    private SharesListener sharesListener;
    private EventsFailedListener eventsFailedListener;
    private EventsListener eventsListener;

    /**
     * Builds the single OkHttpClient used by every request. After construction only the listeners
     * and the retry scheduler can change.
     */
    public ApiClient(
        String appId,
        String appSecret,
        DeviceIdentifier deviceIdentifier,
        String baseUrl,
        @NonNull String appPackageName,
        @NonNull String appVersionName,
        @Nullable String dummyPackageName,
        @Nullable String dummyVersionName,
        Gson serializer
            ) {
        this.serializer = serializer;
        this.handler = GarladorUtils.createBackgroundHandler("APIClient");
        // Hawk credentials come from appId and appSecret, and the device id is attached as extra
        // data.
        HawkInterceptor.Builder hawkBuilder = new HawkInterceptor.Builder(appId, appSecret)
                .setExtraData(deviceIdentifier.getDeviceId());

        // Registers the MIME type of every ShareFormat through addUnhashedContentType. uploadGif
        // posts its bodies with exactly these types.
        for (ShareFormat format: ShareFormat.values()) {
            hawkBuilder.addUnhashedContentType(format.mimeType);
        }

        // Builds "Garlador/3.3.2 <package>/<version> Android/<sdk> (<model>)", optionally followed
        // by " <dummy package>" and then "/<dummy version>". The dummy version is appended only
        // when a dummy package is given.
        StringBuilder uaBuilder = new StringBuilder();
        uaBuilder.append("Garlador").append("/").append("3.3.2");
        uaBuilder.append(" ");
        uaBuilder.append(appPackageName).append("/").append(appVersionName);
        uaBuilder.append(" ");
        uaBuilder.append("Android").append("/").append(Build.VERSION.SDK_INT);
        uaBuilder.append(" ").append("(").append(Build.MODEL).append(")");
        if (dummyPackageName != null) {
            uaBuilder.append(" ").append(dummyPackageName);
            if (dummyVersionName != null) {
                uaBuilder.append("/").append(dummyVersionName);
            }
        }

        // Built once here and then copied onto each request by the interceptor below.
        Headers headers = new Headers.Builder()
                .add("Accept", JSON_MEDIA_TYPE.toString())
                .add("User-Agent", uaBuilder.toString())
                .build();

        OkHttpStats stats = new OkHttpStats();
        // Application interceptors run in the order added, so the Hawk interceptor sees each
        // request before Accept and User-Agent are set. Reordering them would change what it sees.
        // The same OkHttpStats instance is fed by both the network interceptor and the event
        // listener.
        httpClient = new OkHttpClient.Builder()
                .addNetworkInterceptor(new StatsInterceptor(stats))
                .addInterceptor(hawkBuilder.build())
                // OkHttp has no default headers, so an interceptor sets them on every request.
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request.Builder builder = chain.request().newBuilder();
                        for (int i = 0; i < headers.size(); i++) {
                            // header() replaces any value already present under that name, so
                            // these two headers override any per-request value.
                            builder.header(headers.name(i), headers.value(i));
                        }
                        return chain.proceed(builder.build());
                    }
                })
                .eventListener(stats)
                .build();
        this.baseUrl = baseUrl;
    }

    /**
     * Can be called at any time. Requests already queued read the field when they fail, not when
     * they were queued.
     */
    void setRetryScheduler(RetryScheduler scheduler) {
        this.retryScheduler = scheduler;
    }

    /**
     * Submit event data to the backend for integrating stats.
     */
    void sendEvents(final List<OutgoingEvent> events) {
        // The body has the shape {"data": [events], "metrics": {...}}. The "metrics" key is left
        // out when Logger has nothing to report.
        Map<String, Object> body = new HashMap<>();
        body.put("data", events);

        Map<String, Object> metrics = Logger.getEventsPayload();
        if (metrics != null) {
            body.put("metrics", metrics);
        }

        // The JSON string is made now, so the request carries the events as they are at call time.
        // The same list object is still handed to notifyEventsFailed later.
        final String json = serializer.toJson(body, new TypeToken<Map<String, Object>>(){}.getType());

        final Request request = new Request.Builder()
                .url(baseUrl + "/events")
                .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                .build();
        // Captured before posting, so recordQueueWait can measure how long the task waited on the
        // handler.
        final long enqueuedAt = System.nanoTime();
        handler.post(new Runnable() {
            public void run() {
                // Paired with stopInstrumentation in the finally block, so every exit path ends
                // the instrumentation.
                Logger.instrument("http");
                try {
                    Logger.recordQueueWait(enqueuedAt);
                    Response response = httpClient.newCall(request).execute();
                    // A code() value of 500 or more is treated like a network failure: listeners
                    // are told the events failed and a retry is scheduled. Values from 300 to
                    // 499 produce neither a callback nor a retry.
                    if (response.code() >= 500 ) {
                        notifyEventsFailed(events);
                    } else if (response.code() < 300) {
                        // Only a 2xx body is parsed. Its notifications, short code, referral code
                        // and log settings are spread out by handleSyncResponse.
                        handleSyncResponse(serializer.fromJson(response.body().string(), SyncResponse.class));
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.recordError(e);
                    // A network error is treated like a 5xx: the listener gets the events and a
                    // retry delay is chosen from them.
                    notifyEventsFailed(events);
                    Logger.warn("Failed to send events: %s", e.getMessage());
                } finally {
                    Logger.stopInstrumentation();
                }
            }
        });
    }

    /**
     * Fetches updated shares and notifications from the server.
     */
    void updateShares(List<Share> shares, final Garlador.ShareCallback callback) {
        // A null or empty list returns without ever invoking the callback.
        if (shares == null || shares.size() == 0) {
            Logger.debug("No shares given for update, ignoring");
            return;
        }

        List<String> referralCodes = new ArrayList<>();
        for (Share share : shares) {
            // Only shares whose referral code has a user id are queried. Each one is sent in the
            // form of the referral code's toString().
            if (share.getReferralCode() != null && share.getReferralCode().getUserId() != null) referralCodes.add(share.getReferralCode().toString());

            // Every share is marked not submitted, including shares that are left out of the
            // query.
            share.setIsSubmitted(false);
        }
        // When no share qualifies, the method returns early and the callback is never invoked.
        if (referralCodes.size() == 0) {
            Logger.debug("No shares with userId known, skipping update");
            return;
        }

        // With two qualifying codes A and B, the query becomes "?ids=A,B".
        final String query = "?ids=" + GarladorUtils.join(referralCodes, ",");
        final long enqueuedAt = System.nanoTime();
        // new Handler() binds to the Looper of the calling thread, so this method must be called
        // from a thread that has one. The handler is stored for later use by the callback.
        Garlador.ShareCallback.callbackHandler.set(new Handler());
        handler.post(new Runnable() {
            public void run() {
                Logger.instrument("http");
                try {
                    Logger.recordQueueWait(enqueuedAt);
                    Request request = new Request.Builder()
                            .url(baseUrl + "/shares" + query)
                            .get()
                            .build();

                    final Response response = httpClient.newCall(request).execute();
                    // A null response is handled like a network error: the callback gets an empty
                    // list and a retry is scheduled.
                    if (response == null) {
                        GarladorUtils.runOnHandler(callback, new Runnable() {
                            @Override
                            public void run() {
                                callback.shares(Collections.<Share>emptyList());
                            }
                        });
                        if (retryScheduler != null) retryScheduler.scheduleRetry();
                        return;
                    }
                    // When isSuccessful() is false, the callback gets an empty list and no retry is
                    // scheduled.
                    if (response.isSuccessful()) {
                        final ShareUpdateResponse updateResponse =
                                serializer.fromJson(response.body().string(), ShareUpdateResponse.class);
                        // Order on success: eventsListener receives any notifications, then
                        // sharesListener receives the shares, then the callback is posted with the
                        // same list.
                        handleShareUpdate(updateResponse);
                        notifySharesReceived(updateResponse.shares);
                        GarladorUtils.runOnHandler(callback, new Runnable() {
                            @Override
                            public void run() {
                                callback.shares(updateResponse.shares);
                            }
                        });
                    } else {
                        GarladorUtils.runOnHandler(callback, new Runnable() {
                            @Override
                            public void run() {
                                callback.shares(Collections.<Share>emptyList());
                            }
                        });
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.recordError(e);
                    Logger.warn("Failed to update shares: %s", e.getMessage());
                    // On an IOException the callback still fires, with an empty list, and a retry
                    // is scheduled.
                    GarladorUtils.runOnHandler(callback, new Runnable() {
                        @Override
                        public void run() {
                            callback.shares(Collections.<Share>emptyList());
                        }
                    });
                    if (retryScheduler != null) retryScheduler.scheduleRetry();
                } finally {
                    Logger.stopInstrumentation();
                }
            }
        });
    }

    /**
     * Uploads a recording file for the given share.
     */
    void uploadGif(final Context context, final ShareFormat format, final File file, final Share share) {
        // Both checks run on the caller's thread, so a rejected upload posts nothing to the
        // handler.
        if (file == null || share == null){
            Logger.warn("Error: Attempted GIF upload, but file or share object was null");
            return;
        }
        if (share.getReferralCode() == null) {
            Logger.debug("Ignoring gif upload since share doesn't have referral code");
            return;
        }
        final long enqueuedAt = System.nanoTime();
        handler.post(new Runnable() {
            public void run() {
                Logger.instrument("http");
                File copy = null;
                try {
                    Logger.recordQueueWait(enqueuedAt);
                    // The upload sends a copy, never the caller's file. The finally block deletes
                    // the copy on every path, including after handleGifFailure has passed it to
                    // gifListener.
                    copy = GarladorUtils.copyToUploads(context, file);
                    if (copy == null) {
                        Logger.debug("Failed to copy media for upload, aborting");
                        return;
                    }

                    // The share id is appended as a query parameter. The body is the raw media
                    // with the format's MIME type.
                    String path = "/gifs?shareId=" + share.getShareId();
                    Request request = new Request.Builder()
                            .url(baseUrl + path)
                            .post(RequestBody.create(MediaType.parse(format.mimeType), copy))
                            .build();

                    Response response = httpClient.newCall(request).execute();
                    // A non-2xx code below 500 is dropped without a listener call or a retry. Only
                    // 5xx counts as a failure.
                    if (!response.isSuccessful()) {
                        if (response.code() >= 500) {
                            Logger.debugFormatted("Failed to upload media, got %d",
                                    response.code());
                            handleGifFailure(copy, share);
                        }
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.recordError(e);
                    Logger.warn("Failed to upload media: %s", e.getMessage());
                    handleGifFailure(copy, share);
                } finally {
                    if (copy != null && !copy.delete()) {
                        Logger.debug("Failed to delete upload file: " + copy.getAbsolutePath());
                    }
                    Logger.stopInstrumentation();
                }
            }
        });
    }

    /**
     * Posts one share wrapped as {"data": share}. A successful response yields the share's id,
     * which is forwarded as a referral code.
     */
    void uploadShare(final Share share) {
        if (share == null) {
            Logger.warn("Error: Attempted to upload share, but was null");
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("data", share);
        final String json = serializer.toJson(body, new TypeToken<Map<String, Share>>(){}.getType());

        final Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                .build();

        final long enqueuedAt = System.nanoTime();
        handler.post(new Runnable() {
            public void run() {
                Logger.instrument("http");
                try {
                    Logger.recordQueueWait(enqueuedAt);
                    Response response = httpClient.newCall(request).execute();

                    // Success sends the returned id to handleShareResponse, then reports this one
                    // share to sharesListener.
                    if (response.isSuccessful()) {
                        handleShareResponse(serializer.fromJson(response.body().string(), IdHolder.class));
                        notifySharesReceived(Arrays.asList(share));
                    } else {
                        Logger.debugFormatted("Failed to upload share, got %d", response.code());
                        // A non-success code below 500 reports the share as failed and does not
                        // retry. A code of 500 or more retries without telling the listener.
                        if (response.code() < 500) {
                            notifyShareFailed(share);
                        } else {
                            if (retryScheduler != null) retryScheduler.scheduleRetry();
                        }
                    }
                    response.close();
                } catch (IOException e) {
                    Logger.recordError(e);
                    Logger.warn("Failed to submit share: %s", e.getMessage());
                    if (retryScheduler != null) retryScheduler.scheduleRetry();
                } finally {
                    Logger.stopInstrumentation();
                }
            }
        });
    }

    /**
     * Submit json blob to logging backend
     */
    void submitDebugData(Map<String, Object> debugData) {
        if (debugData == null) {
            Logger.debug("Ignoring null debug data");
            return;
        }
        // allow only one report every 30 seconds
        long currentMillis = System.currentTimeMillis();
        // Example: a last submit at 100000 ms and a call at 120000 ms gives 20000, which is under
        // 30000, so the data is dropped. The timestamp is stored before the request runs, so a
        // failed submit still starts a new window.
        if (currentMillis - lastDebugSubmitMillis < 30000) {
            Logger.debug("Not submitting debug data since it was recently submitted");
            return;
        }
        lastDebugSubmitMillis = currentMillis;
        final String body = serializer.toJson(debugData);

        final Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(JSON_MEDIA_TYPE, body))
                .build();
        final long enqueuedAt = System.nanoTime();
        handler.post(new Runnable() {
            public void run() {
                Logger.instrument("http");
                Response response = null;
                try {
                    Logger.recordQueueWait(enqueuedAt);
                    response = httpClient.newCall(request).execute();
                    // Returning on success skips the manual-submission log below, while the
                    // finally block still closes the response.
                    if (response.isSuccessful()) {
                        Logger.warn("Debug data submitted successfully");
                        return;
                    }
                } catch (IOException e) {
                    Logger.recordError(e);
                } finally {
                    // response is still null when execute() threw, and closeQuietly is called with
                    // it in that case too.
                    GarladorUtils.closeQuietly(response);
                    Logger.stopInstrumentation();
                }
                // Unsuccessful response or network error: log the blob for manual submission
                Logger.warn("Failed to submit debug data to Garlador, you can submit the " +
                        "following blob manually: %s", body);
            }
        });
    }

    /**
     * The setters store plain fields read later on the handler thread. Passing null turns that
     * callback off.
     */
    void setEventsListener(EventsListener eventsListener) {
        this.eventsListener = eventsListener;
    }

    void setShortCodeListener(ShortCodeListener listener) {
        this.shortCodeListener = listener;
    }

    void setReferralListener(ReferralCodeListener listener) {
        this.referralListener = listener;
    }

    void setEventsFailedListener(EventsFailedListener listener) {
        this.eventsFailedListener = listener;
    }

    public void setGifListener(GifUploadListener gifListener) {
        this.gifListener = gifListener;
    }

    public void setSharesListener(SharesListener sharesListener) {
        this.sharesListener = sharesListener;
    }

    /**
     * Called only after a successful share upload. Nothing is forwarded when the id is null or no
     * referral listener is set.
     */
    private void handleShareResponse(IdHolder idHolder) {
        if (idHolder.getId() != null && referralListener != null) {
            // The referral code passed on is the first eight characters of the returned id.
            referralListener.onReferralCodeUpdated(idHolder.getId().substring(0, 8));
            Logger.debug("Got referral code through share upload: " + idHolder.getId() );
        }
    }

    /**
     * Passes the events to the listener and schedules the next attempt.
     */
    private void notifyEventsFailed(List<OutgoingEvent> events) {
        // The listener is told first. The retry is scheduled only when a scheduler is set, and the
        // listener is called even when none is.
        if (eventsFailedListener != null) eventsFailedListener.onEventsFailed(events);
        if (retryScheduler != null) {
            // The default delay is 300000 ms. If any event has a non-null expedite value, the loop
            // stops at the first such event and the delay becomes 10000 ms.
            long delay = 300000L;
            for (OutgoingEvent event : events) {
                if (event.payload.expedite != null) {
                    delay = 10000L;
                    break;
                }
            }
            retryScheduler.schedule(delay);
        }
    }

    /**
     * Used both for 5xx responses and for IOExceptions during a media upload. The file passed on
     * is the temporary copy.
     */
    private void handleGifFailure(File file, Share share) {
        if (gifListener != null) gifListener.onGifUploadFailed(file, share);
        if (retryScheduler != null) retryScheduler.scheduleRetry();
    }

    private void notifySharesReceived(List<Share> shares) {
        if (sharesListener != null) {
            sharesListener.onSharesReceived(shares);
        }
    }

    private void notifyShareFailed(Share share) {
        if (sharesListener != null) {
            sharesListener.onSharesFailed(Arrays.asList(share));
        }
    }

    /**
     * An empty or null notifications list produces no listener call.
     */
    private void handleShareUpdate(ShareUpdateResponse updateResponse) {
        if (updateResponse.notifications != null
                && updateResponse.notifications.size() > 0
                && eventsListener != null) {
            eventsListener.onEventsReceived(updateResponse.notifications);
        }
    }

    /**
     * Each field is checked on its own, so a response may trigger any subset of the three
     * listeners. logSettings is passed to Logger even when it is null.
     */
    private void handleSyncResponse(SyncResponse response) {
        if (response.notifications != null && response.notifications.size() > 0 && eventsListener != null) {
            eventsListener.onEventsReceived(response.notifications);
        }
        if (response.shortCode != null && shortCodeListener != null) {
            shortCodeListener.onShortCodeReceived(response.shortCode);
        }

        if (response.referralCode != null && referralListener != null) {
            referralListener.onReferralCodeUpdated(response.referralCode);
        }

        Logger.applySettings(response.logSettings);
    }

    /**
     * Handler runs posted tasks in order, so a task posted here runs after requests that were
     * queued before it.
     */
    void postTask(Runnable task) {
        handler.post(task);
    }

    /**
     * onSharesReceived fires after a successful share update or upload. onSharesFailed fires only
     * for an upload rejected with a code below 500.
     */
    public interface SharesListener {
        void onSharesReceived(List<Share> shares);
        void onSharesFailed(List<Share> shares);
    }

    /**
     * Called when a media upload gets a 5xx response or throws an IOException.
     */
    public interface GifUploadListener {
        void onGifUploadFailed(File file, Share share);
    }

    /**
     * Receives the same list passed to sendEvents, on a 5xx response or a network error.
     */
    public interface EventsFailedListener {
        void onEventsFailed(List<OutgoingEvent> events);
    }

    /**
     * Fed from the sync response of sendEvents and from the first eight characters of an uploaded
     * share's id.
     */
    public interface ReferralCodeListener {
        void onReferralCodeUpdated(String referralCode);
    }

    /**
     * Fed only from the sync response of sendEvents.
     */
    public interface ShortCodeListener {
        void onShortCodeReceived(String shortCode);
    }

    /**
     * Called only with a non-empty list, taken from a sync response or a share update response.
     */
    public interface EventsListener {
        void onEventsReceived(List<Event> notifications);
    }

    /**
     * Gson fills these fields from the "data" and "notifications" keys of a /shares GET response.
     * Either may be null when the key is absent.
     */
    private static class ShareUpdateResponse {
        @SerializedName("data") private List<Share> shares;
        @SerializedName("notifications") private List<Event> notifications;
    }
}
