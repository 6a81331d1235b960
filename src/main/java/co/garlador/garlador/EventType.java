package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/** Types of the events passed to the host app, with the names the server sends. */
@Keep
public enum EventType {
    /** A Garlador link opened this app; made locally by {@link Garlador#handleDeepLink}. */
    @SerializedName("link-clicked") LINK_CLICKED,
    /** Someone opened a share that this user sent. */
    @SerializedName("sent-share-opened") SENT_SHARE_OPENED,
    /** This user opened a share that someone else sent. */
    @SerializedName("received-share-opened") RECEIVED_SHARE_OPENED
}
