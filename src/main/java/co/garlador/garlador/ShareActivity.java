/*
 * Runs a prepared share intent and reports how it ended. onCreate takes the wrapped share intent
 * and share id from the launching intent and starts the share for a result. onActivityResult
 * passes success and the share id to ShareResultHandler, then clears SharingManager's in-progress
 * flag and closes the activity. The share id is saved to and restored from instance state, so the
 * result still carries it after the activity is recreated.
 */
package co.garlador.garlador;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;

/**
 * Starts the share intent for result and reports the outcome.
 */
public class ShareActivity extends Activity {
    private String shareId;
    static volatile long shareStartTime;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        final long started = System.nanoTime();
        try {
            super.onCreate(savedInstanceState);

            // A saved id means this is a recreated instance whose share was already started, so
            // returning avoids opening a second share screen; onRestoreInstanceState later fills
            // in shareId.
            if (savedInstanceState != null && savedInstanceState.containsKey("EXTRA_SHARE_ID")) {
                Logger.debug("Restored ShareActivity, no need to recreate share modal. Aborting");
                Logger.logTiming("ShareActivity.restored", started);
                return;
            }

            Intent intent = getIntent();
            Intent shareIntent = intent.getParcelableExtra("EXTRA_SHARE_INTENT");
            shareId = intent.getStringExtra("EXTRA_SHARE_ID");

            if (shareIntent == null) {
                Logger.debug("No share intent detected, aborting");
                finish();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && !intent.hasExtra("EXTRA_NEW_FLAG")) {
                Logger.debug("Restarting activity for API 23 and under");
                intent.putExtra("EXTRA_NEW_FLAG", true);
                startActivity(intent);
                finish();
            } else {
                startActivityForResult(shareIntent, 0);
                Logger.logTiming("ShareActivity.onCreate", started);
                // Zero means no start time was recorded, so the full share timing is skipped.
                if(shareStartTime > 0){
                  Logger.logTiming("fullShare", shareStartTime);
                }
            }
        } catch (RuntimeException t) {
            Logger.reportException(t);
            finish();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
        this.shareId = inState.getString("EXTRA_SHARE_ID");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("EXTRA_SHARE_ID", this.shareId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            final long started = System.nanoTime();
            super.onActivityResult(requestCode, resultCode, data);

            // Only request code 0, used above, is handled; the finally block still clears the flag
            // and finishes for any other code.
            if (requestCode != 0) return;

            ShareResultHandler shareResultHandler = ShareResultHandler.getInstance();
            if (shareResultHandler != null) {
                // Only RESULT_OK counts as success, so a cancelled share is reported as false; if
                // there is no handler, the result is dropped.
                shareResultHandler.onShareResult(resultCode == RESULT_OK, shareId);
            }

            Logger.logTiming("ShareActivity.onActivityResult", started);
        } catch (RuntimeException t) {
            Logger.reportException(t);
        } finally {
            // This is in finally so the in-progress flag is always cleared and the activity
            // closed, even when reporting throws.
            SharingManager.resetShareInProgress();
            finish();
        }
    }
}
