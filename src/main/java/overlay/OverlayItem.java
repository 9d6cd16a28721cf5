package overlay;

import geometry.TouchBounds;

/**
 * One interactive action of the layout on screen, from an action element of its layout file.
 */
public class OverlayItem {
    /**
     * The trigger type, e.g. "touch".
     */
    public String type;
    /**
     * Where on the screen it listens; null when the action names no area.
     */
    public TouchBounds bounds;
    /**
     * What the action belongs to: "widget", "region" or "layout".
     */
    public String widgetKind;
    /**
     * The id of the widget or region it belongs to.
     */
    public int widgetId;
    /**
     * What it does: "next", "navLayout" or "navWidget".
     */
    public String action;
    /**
     * The layout that "navLayout" shows.
     */
    public String layoutCode;
    /**
     * The drawer widget that "navWidget" shows.
     */
    public int targetId;
}
