package co.garlador.garlador;

import android.support.annotation.Keep;

/**
 * The strategy used to decide how to handle a share.
 *
 */
@Keep
public enum SharingStrategy {
  /**
   * The possible ways a share can be handled.
   */
  MEDIA, LINK
}
