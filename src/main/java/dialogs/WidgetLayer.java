/*
 * Shows a WidgetArea's view on top of a parent for one widget duration. show adds the view,
 * advances the area and schedules run. run cancels that schedule, stops the area's rotation and
 * removes the view. isActive reads from the view's parent whether it is on screen.
 */
package dialogs;

import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

/**
 * A widget from the layout's drawer shown over the whole layout for its duration (action
 * "navWidget"). Touches on it are checked against its area.
 */
public class WidgetLayer implements Runnable {
    public WidgetArea widgetArea;
    public final ViewGroup parent;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public WidgetLayer(ViewGroup parent, WidgetArea widgetArea) {
        this.parent = parent;
        this.widgetArea = widgetArea;
    }

    public void show() {
        // show needs isActive to be false, because a view can have only one parent.
        parent.addView(widgetArea.view);
        widgetArea.next();
        handler.postDelayed(this, widgetArea.current().duration * 1000L);
    }

    public boolean isActive() {
        return widgetArea.view.getParent() != null;
    }

    @Override
    public void run() {
        handler.removeCallbacks(this);
        widgetArea.stop();
        parent.removeView(widgetArea.view);
    }
}
