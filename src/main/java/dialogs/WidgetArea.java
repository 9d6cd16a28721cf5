/*
 * Rotates the widgets of one region through a TextView placed at the region's pixel bounds inside
 * a FrameLayout. The caller fills widgets, adds view to a parent and calls next to start. When
 * there are several widgets, next posts this Runnable on a main-looper handler, so run calls next
 * again after the widget's duration, and stop cancels that pending turn.
 */
package dialogs;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import geometry.TouchBounds;

import java.util.ArrayList;

/**
 * One region of the layout on screen: its widgets play in turn, each for its duration. The
 * renderer is not part of the player: a plain stand-in view says which widget is showing.
 */
public class WidgetArea implements Runnable {

    public static class Widget {
        public final int id;
        public final String type;
        public final int duration;

        public Widget(int id, String type, int duration) {
            this.id = id;
            this.type = type;
            this.duration = duration;
        }
    }

    public final int regionId;
    public final TouchBounds bounds;
    public final ArrayList<Widget> widgets = new ArrayList<>();
    public final TextView view;
    /**
     * -1 means nothing is shown yet, and the first next moves it to 0.
     */
    public int index = -1;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public WidgetArea(Context context, int regionId, TouchBounds bounds) {
        this.regionId = regionId;
        this.bounds = bounds;
        view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        // Bounds are truncated to whole pixels, and the margins place the view at the region's
        // origin inside the FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) bounds.width, (int) bounds.height);
        params.leftMargin = (int) bounds.originX;
        params.topMargin = (int) bounds.originY;
        view.setLayoutParams(params);
    }

    public Widget current() {
        return index < 0 ? null : widgets.get(index);
    }

    public boolean hitTest(String widgetId, float x, float y) {
        Widget widget = current();
        // True only for the widget now showing, matched by its id as text, and only when the point
        // lies inside the region.
        return widget != null && String.valueOf(widget.id).equals(widgetId) && bounds.contains(x, y);
    }

    public void next() {
        // Cancels any pending turn first, so an early call never leaves two turns scheduled.
        handler.removeCallbacks(this);
        if (widgets.isEmpty()) {
            view.setText("");
            return;
        }
        // Wraps around: with 3 widgets the index goes -1, 0, 1, 2, 0.
        index = (index + 1) % widgets.size();
        Widget widget = widgets.get(index);
        view.setText(widget.type + " " + widget.id);
        // A lone widget stays: there is nothing to turn to.
        if (widgets.size() > 1) {
            // Duration is in seconds: 15 posts the next turn after 15000 ms.
            handler.postDelayed(this, widget.duration * 1000L);
        }
    }

    public void stop() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        next();
    }
}
