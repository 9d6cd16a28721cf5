/*
 * Plain mutable holder with no logic: bounds gives the action's screen rectangle, and the other
 * fields stay null or 0 until set.
 */
package overlay;

import geometry.TouchBounds;

/**
 * One interactive action of the layout on screen, from an action element of its layout file.
 */
public class OverlayItem {
    public String type;
    public TouchBounds bounds;
    public String widgetKind;
    public int widgetId;
    public String action;
    public String layoutCode;
    public int targetId;
}
