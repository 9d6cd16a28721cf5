/*
 * At the end of a fade, applies the stored View visibility constant to one view of the licence
 * activity, so the view stays visible while it fades.
 */
package wizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import uk.org.galrivio.wizard.LicenceCheckActivity;

/**
 * Sets the final visibility of the licence form (0) or the progress view (1) when its fade ends.
 */
public final class VisibilityAnimationListener extends AnimatorListenerAdapter {
    public final LicenceCheckActivity activity;
    public final int visibility;
    public final int which;

    public VisibilityAnimationListener(LicenceCheckActivity activity, int visibility, int which) {
        this.activity = activity;
        this.visibility = visibility;
        this.which = which;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Only 0 selects the scroll view; 1 and every other value select the progress view.
        switch (which) {
            case 0:
                activity.scrollView.setVisibility(visibility);
                break;
            default:
                activity.progressView.setVisibility(visibility);
                break;
        }
    }
}
