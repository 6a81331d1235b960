package co.garlador.garlador;

import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

/**
 * A list of potential states of a share.
 *
 */
@Keep
public enum ShareState {
    /**
     * The annotation values are the names used for each state in the serialized form.
     */
    @SerializedName("sent") SENT,
    @SerializedName("clicked") CLICKED,
    @SerializedName("opened") OPENED,
    @SerializedName("installed") INSTALLED,
}
