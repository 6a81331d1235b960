package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * A list of potential states of a share.
 *
 */
@Keep
public enum ShareState {
    /**
     * The annotation values are the names used for each state in the serialized form.
     */
    @ba(fab = "sent") SENT,
    @ba(fab = "clicked") CLICKED,
    @ba(fab = "opened") OPENED,
    @ba(fab = "installed") INSTALLED,
}
