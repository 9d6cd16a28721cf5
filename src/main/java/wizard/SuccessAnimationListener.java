/*
 * At the end of a fade, shows the licence activity's success message when success is true and
 * removes it from layout otherwise.
 */
package wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Shows the licence success message when its fade ends, or hides it.
 */
public final class SuccessAnimationListener extends AnimatorListenerAdapter {
    public final LicenceCheckActivity activity;
    public final boolean success;

    public SuccessAnimationListener(LicenceCheckActivity activity, boolean success) {
        this.activity = activity;
        this.success = success;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // GONE, rather than INVISIBLE, also frees the message's space in the layout.
        activity.successMessage.setVisibility(success ? View.VISIBLE : View.GONE);
    }
}
