/*
 * Turns the outcome of a share sheet into an outgoing event and a listener callback. onShareResult
 * reads and clears the built-in channel saved in SharingManager, picks one of three event kinds,
 * and dispatches it through LinkManager. It then posts the matching callback to the listener's
 * handler. A process-wide instance is kept in a volatile static through setInstance and
 * getInstance.
 */
package co.garlador.garlador;

import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

class ShareResultHandler {
    private volatile Garlador.ShareListener shareListener;

    private final LinkManager eventDispatcher;
    private final SharingManager sharingManager;
    private final SessionIdHolder sessionProvider;

    ShareResultHandler(@NonNull LinkManager eventDispatcher,
                       @NonNull SharingManager sharingManager,
                       @NonNull SessionIdHolder sessionProvider) {
        this.eventDispatcher = eventDispatcher;
        this.sharingManager = sharingManager;
        this.sessionProvider = sessionProvider;
    }

    @NonNull
    private OutgoingEvent buildShareAction(boolean didShare, String shareId, String sessionId) {
        String builtInChannel = this.sharingManager.getSelectedChannel();
        // Clean up saved built-in channel
        this.sharingManager.setSelectedChannel(null);

        OutgoingEvent action;
        if (didShare) {
            action = CompletedShareAction.create(sessionId, shareId, builtInChannel);
        } else {
            boolean hasChannelInfo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
            boolean clientNeedsToShareChannel = builtInChannel == null || builtInChannel.isEmpty();

            if (hasChannelInfo && clientNeedsToShareChannel) {
                action = ChooserShareAction.create(sessionId, shareId, builtInChannel);
            } else {
                action = GenericShareAction.create(sessionId, shareId, builtInChannel);
            }
        }
        return action;
    }

    void onShareResult(final boolean didShare, final String shareId) {
        final OutgoingEvent action = this.buildShareAction(didShare, shareId, this.sessionProvider.getSessionId());

        this.eventDispatcher.dispatch(action);
        // Read once, so a listener cleared before the runnable runs is still the one told.
        final Garlador.ShareListener shareListener = this.shareListener;
        if (shareListener != null) {
            GarladorUtils.runOnHandler(shareListener, new Runnable() {
                @Override
                public void run() {
                    // A chooser event reports a dismissed sheet, a completed event a confirmed
                    // share, and a generic event an unknown outcome.
                    if (action instanceof ChooserShareAction) {
                        shareListener.didDismissShare();
                    } else if (action instanceof CompletedShareAction) {
                        shareListener.didCompleteShare();
                    } else {
                        shareListener.didPossiblyCompleteShare();
                    }
                }
            });
        }

    }

    void setShareListener(@Nullable Garlador.ShareListener shareListener) {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one. Clearing the listener leaves the stored handler in place.
        if (shareListener != null) {
            DeveloperCallback.callbackHandler.set(new Handler());
        }
        this.shareListener = shareListener;
    }

    private static volatile ShareResultHandler resultHandler;
    @Nullable
    static ShareResultHandler getInstance() {
        return resultHandler;
    }
    static void setInstance(ShareResultHandler shareResultHandler) {
        resultHandler = shareResultHandler;
    }
}
