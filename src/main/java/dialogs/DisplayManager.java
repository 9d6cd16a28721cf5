/*
 * Reads schedule.xml from the media library, picks the layout to show and builds it in the
 * Player's main frame: regions become WidgetAreas, drawer media wait in a map for
 * showDrawerWidget, and action elements become touch overlays. start registers for schedule and
 * download events, whose handlers post to the main thread and act only while started. show always
 * clears first, and clear writes a stat row for the layout that was up, so every shown layout is
 * logged once as it goes.
 */
package dialogs;

import android.content.ContentValues;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.signage.player.R;

import events.DownloadCompleteEvent;
import events.ScheduleUpdatedEvent;

import geometry.TouchBounds;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilderFactory;

import logstore.LogDatabase;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import overlay.OverlayItem;

import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Player;

/**
 * Plays the cached schedule in the Player's main layout: the current layout's regions as widget
 * areas, its touch actions as overlays, the splash when there is nothing to show.
 */
public class DisplayManager {
    /**
     * Format of the schedule's fromdt and todt attributes and of the stat rows' times.
     */
    public static final DateTimeFormatter DATE_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

    public final Player player;
    /**
     * Gates the posted event handlers, so a task queued before stop does nothing.
     */
    public boolean started = false;
    public ArrayList<WidgetArea.Widget> mediaWidgets = new ArrayList<>();
    public ArrayList<WidgetArea> widgetAreas = new ArrayList<>();
    public WidgetLayer widgetLayer;
    public final ArrayList<OverlayItem> touchOverlays = new ArrayList<>();
    /**
     * Drawer widgets by id; they are not shown with the layout but only through showDrawerWidget.
     */
    public final HashMap<Integer, WidgetArea.Widget> drawer = new HashMap<>();
    /**
     * Both ids stay 0 when nothing is shown, which tells clear to write no stat row.
     */
    public int layoutId = 0;
    public int scheduleId = 0;
    public LocalDateTime shownAt;
    /**
     * The scaled layout's area, from the last successful show.
     */
    public TouchBounds screen;
    public final ImageView splash;
    public final Handler handler = new Handler(Looper.getMainLooper());

    public DisplayManager(Player player) {
        this.player = player;
        splash = new ImageView(player);
        splash.setImageResource(R.drawable.icon);
        splash.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public ArrayList<OverlayItem> getTouchOverlays() {
        return touchOverlays;
    }

    public void start() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // Registration is checked first, so start can be called again without registering twice.
        started = true;
        reload();
    }

    public void stop() {
        // started goes false before clear, so tasks already posted find it false and return.
        started = false;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        clear();
    }

    @Subscribe
    public void onScheduleUpdated(ScheduleUpdatedEvent event) {
        // Events come from worker threads; the views belong to the main thread.
        handler.post(() -> {
            if (!started) {
                return;
            }
            // Reason 0 empties the screen and shows only the splash; any other reason rebuilds
            // from the schedule.
            if (event.reason == 0) {
                clear();
                frame().addView(splash);
            } else {
                reload();
            }
        });
    }

    @Subscribe
    public void onDownloadComplete(DownloadCompleteEvent event) {
        handler.post(() -> {
            if (started) {
                reload();
            }
        });
    }

    /**
     * Shows the layout the schedule makes current: the one of highest priority whose time and
     * criteria match and whose file is in the library, else the default, else the splash.
     */
    public void reload() {
        int fileId = 0;
        int schedule = 0;
        try {
            Element root = parse(MediaLibrary.getFile(player, "schedule.xml"));
            LocalDateTime now = LocalDateTime.now();
            // Starts below any priority, so the first matching layout is taken even at a negative
            // priority.
            int best = Integer.MIN_VALUE;
            boolean weather = false;
            NodeList layouts = root.getElementsByTagName("layout");
            for (int i = 0; i < layouts.getLength(); i++) {
                Element layout = (Element) layouts.item(i);
                // The window includes fromdt and excludes todt: a layout from 08:00:00 to 09:00:00
                // matches at 08:00:00 but not at 09:00:00.
                boolean matches = !now.isBefore(DATE_FORMAT.parseLocalDateTime(layout.getAttribute("fromdt")))
                        && now.isBefore(DATE_FORMAT.parseLocalDateTime(layout.getAttribute("todt")));
                NodeList criteria = layout.getElementsByTagName("criteria");
                for (int c = 0; c < criteria.getLength(); c++) {
                    Element criterion = (Element) criteria.item(c);
                    String metric = criterion.getAttribute("metric");
                    // weatherNeeded is set if any layout asks for a weather metric, even one
                    // outside its time window.
                    weather |= metric.startsWith("weather");
                    CriteriaManager.Criterion value = CriteriaManager.getInstance().criteria.get(metric);
                    // Every criterion must hold: a missing value, one whose expiry has come, or
                    // different trimmed text rejects the layout.
                    matches &= value != null && value.expires > SystemClock.elapsedRealtime()
                            && criterion.getTextContent().trim().equals(value.value);
                }
                int priority = intAttr(layout, "priority", 0);
                int file = intAttr(layout, "file", 0);
                // The strict > keeps the first of equal priorities in file order, and a layout
                // whose .xlf is not yet downloaded is passed over: with priorities 1 and 5 both
                // matching, 5 wins unless its file is missing.
                if (matches && priority > best && MediaLibrary.getFile(player, file + ".xlf").exists()) {
                    best = priority;
                    fileId = file;
                    schedule = intAttr(layout, "scheduleid", 0);
                }
            }
            CriteriaManager.getInstance().weatherNeeded = weather;
            NodeList defaults = root.getElementsByTagName("default");
            // The default is used only when no layout was chosen; its file is not checked here,
            // and show falls back to the splash if it cannot be parsed.
            if (fileId == 0 && defaults.getLength() > 0) {
                fileId = intAttr((Element) defaults.item(0), "file", 0);
            }
        } catch (Exception e) {
            // On any error the loop stops; fileId keeps whatever was chosen before it, 0 if
            // nothing, and show is still called.
            LogManager.getLogger("XFA:DisplayManager").warn("reload: no schedule to play, e = %s", e.getMessage());
        }
        show(fileId, schedule);
    }

    public void showLayout(String code) {
        try {
            // The layout code is read as a file id; a non-numeric code or a missing file only logs
            // a warning and leaves the screen as it is.
            int fileId = Integer.parseInt(code);
            if (MediaLibrary.getFile(player, fileId + ".xlf").exists()) {
                show(fileId, 0);
                return;
            }
        } catch (NumberFormatException ignored) {
        }
        LogManager.getLogger("XFA:DisplayManager").warn("showLayout: no layout %s", code);
    }

    public void showDrawerWidget(int widgetId) {
        WidgetArea.Widget widget = drawer.get(widgetId);
        if (widget == null) {
            LogManager.getLogger("XFA:DisplayManager").warn("showDrawerWidget: no widget %s", widgetId);
            return;
        }
        // The previous drawer layer, if any, is run before the new one replaces it.
        if (widgetLayer != null) {
            widgetLayer.run();
        }
        // The drawer widget gets an area with region id 0 covering the whole scaled layout.
        WidgetArea area = new WidgetArea(player, 0, screen);
        area.widgets.add(widget);
        widgetLayer = new WidgetLayer(frame(), area);
        widgetLayer.show();
    }

    public ArrayList<WidgetArea> findAreas(OverlayItem item) {
        ArrayList<WidgetArea> found = new ArrayList<>();
        for (WidgetArea area : widgetAreas) {
            boolean holds = false;
            for (WidgetArea.Widget widget : area.widgets) {
                // holds is true when any widget in the area has the overlay's source id.
                holds |= widget.id == item.widgetId;
            }
            // Source kinds match case-insensitively: layout selects every area, region the area
            // with that region id, widget each area holding that widget.
            if ("layout".equalsIgnoreCase(item.widgetKind)
                    || "region".equalsIgnoreCase(item.widgetKind) && area.regionId == item.widgetId
                    || "widget".equalsIgnoreCase(item.widgetKind) && holds) {
                found.add(area);
            }
        }
        return found;
    }

    public void show(int fileId, int schedule) {
        // Clearing first writes the stat row for the layout that was up and removes its views.
        clear();
        FrameLayout frame = frame();
        Element root;
        try {
            root = parse(MediaLibrary.getFile(player, fileId + ".xlf"));
        } catch (Exception e) {
            LogManager.getLogger("XFA:DisplayManager").warn("show: layout %s not playable, e = %s", fileId, e.getMessage());
            frame.addView(splash);
            return;
        }
        // The layout is scaled to fit the screen, from its top left corner.
        DisplayMetrics metrics = player.getResources().getDisplayMetrics();
        float width = intAttr(root, "width", metrics.widthPixels);
        float height = intAttr(root, "height", metrics.heightPixels);
        // The smaller ratio fits the whole layout: 1920x1080 on a 1280x800 screen gives min(0.667,
        // 0.741) = 0.667, so the layout fills 1280x720 and a region at left 960 lands at 640.
        float scale = Math.min(metrics.widthPixels / width, metrics.heightPixels / height);
        screen = new TouchBounds(0, 0, width * scale, height * scale);
        for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            if (element.getTagName().equals("region")) {
                WidgetArea area = new WidgetArea(player, intAttr(element, "id", 0), bounds(element, scale));
                NodeList media = element.getElementsByTagName("media");
                for (int i = 0; i < media.getLength(); i++) {
                    area.widgets.add(widget((Element) media.item(i)));
                }
                mediaWidgets.addAll(area.widgets);
                widgetAreas.add(area);
                frame.addView(area.view);
                area.next();
            } else if (element.getTagName().equals("drawer")) {
                NodeList media = element.getElementsByTagName("media");
                for (int i = 0; i < media.getLength(); i++) {
                    WidgetArea.Widget widget = widget((Element) media.item(i));
                    drawer.put(widget.id, widget);
                }
            } else if (element.getTagName().equals("action")) {
                OverlayItem item = new OverlayItem();
                item.type = element.getAttribute("triggerType");
                item.widgetKind = element.getAttribute("source");
                item.widgetId = intAttr(element, "sourceId", 0);
                item.action = element.getAttribute("actionType");
                item.layoutCode = element.getAttribute("layoutCode");
                item.targetId = intAttr(element, "widgetId", 0);
                // An action without width has no bounds of its own, and its bounds stay null.
                item.bounds = element.hasAttribute("width") ? bounds(element, scale) : null;
                touchOverlays.add(item);
            }
        }
        // These are set only after the layout is built; a failed parse leaves them 0, so the
        // splash is never logged as a layout.
        layoutId = fileId;
        scheduleId = schedule;
        shownAt = LocalDateTime.now();
        LogManager.getLogger("XFA:DisplayManager").info("show: layout %s, %s regions", fileId, widgetAreas.size());
    }

    public void clear() {
        // The row spans shownAt to now; resetting layoutId below keeps a second clear from logging
        // the same layout twice.
        if (layoutId != 0) {
            ContentValues values = new ContentValues();
            values.put("type", "layout");
            values.put("fromDt", shownAt.toString(DATE_FORMAT));
            values.put("toDt", LocalDateTime.now().toString(DATE_FORMAT));
            values.put("scheduleId", scheduleId);
            values.put("layoutId", layoutId);
            LogDatabase database = LogDatabase.getInstance(player);
            // Inserts lock the shared LogDatabase instance, so writers that lock the same object
            // do not interleave.
            synchronized (database) {
                database.open().insert("stat", null, values);
            }
        }
        if (widgetLayer != null) {
            widgetLayer.run();
            widgetLayer = null;
        }
        // Areas are stopped before their views are removed and the lists emptied.
        for (WidgetArea area : widgetAreas) {
            area.stop();
        }
        frame().removeAllViews();
        widgetAreas.clear();
        mediaWidgets.clear();
        touchOverlays.clear();
        drawer.clear();
        layoutId = 0;
        scheduleId = 0;
    }

    public FrameLayout frame() {
        // Throws NullPointerException if the Player has no main_layout view, e.g. before its
        // content is set.
        return Objects.requireNonNull(player.findViewById(R.id.main_layout));
    }

    public static Element parse(File file) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    public static int intAttr(Element element, String name, int fallback) {
        String value = element.getAttribute(name);
        // A missing or empty attribute gives the fallback; other text is trimmed and parsed, and
        // non-numeric text throws NumberFormatException.
        return value.isEmpty() ? fallback : Integer.parseInt(value.trim());
    }

    public static TouchBounds bounds(Element element, float scale) {
        // Each of left, top, width and height defaults to 0 and is multiplied by the layout scale.
        return new TouchBounds(intAttr(element, "left", 0) * scale, intAttr(element, "top", 0) * scale,
                intAttr(element, "width", 0) * scale, intAttr(element, "height", 0) * scale);
    }

    public static WidgetArea.Widget widget(Element media) {
        int duration = intAttr(media, "duration", 0);
        // A duration of 0, below 0 or missing becomes 10.
        return new WidgetArea.Widget(intAttr(media, "id", 0), media.getAttribute("type"), duration > 0 ? duration : 10);
    }
}
