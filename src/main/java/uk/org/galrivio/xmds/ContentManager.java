/*
 * Builds the info screen's status and error texts from static fields of XmdsSettings, XmdsState
 * and MediaLibrary. It also parses the CMS's required-files XML into two parallel lists. Each
 * loadRequiredFiles call clears both lists before filling them, so they describe only the latest
 * document. notifyScheduleUpdated posts a ScheduleUpdatedEvent on the default EventBus. The
 * instance holds no sync state beyond these lists and the context.
 */
package uk.org.galrivio.xmds;

import android.content.Context;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.greenrobot.eventbus.EventBus;
import org.joda.time.format.DateTimeFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import dialogs.DisplayManager;
import dialogs.MediaLibrary;
import events.ScheduleUpdatedEvent;

/**
 * The content manager: one sync session with the CMS, the required files it lists, and the
 * status texts of the info screen.
 */
public class ContentManager {
    public final Context context;
    /**
     * Paths in the same order as requiredFiles; index i of each list describes the same file.
     */
    public final ArrayList<String> libraryFiles = new ArrayList<>();
    public final ArrayList<RequiredFile> requiredFiles = new ArrayList<>();

    public ContentManager(Context context) {
        this.context = context;
    }

    public ContentManager(Context context, DisplayManager displayManager) {
        this(context);
    }

    /**
     * One item per line. lastCheck shows as never until a check has run, the licence line asks
     * isLicenced with false, and the progress line is left out when progressMessage is empty.
     */
    public String getStatusText() {
        return "CMS: " + XmdsSettings.cmsAddress + "\nDisplay: " + XmdsSettings.displayName
                + "\nConnection: " + XmdsState.connectionStatus
                + "\nLast check: " + (XmdsState.lastCheck == null ? "never" : DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(XmdsState.lastCheck))
                + "\nCMS active: " + XmdsState.isCmsActive()
                + "\nSchedule: " + XmdsState.scheduleStatus
                + "\nRequired files: " + XmdsState.requiredFilesStatus + " (" + MediaLibrary.isPending() + " pending)"
                + "\nDownload window: " + XmdsSettings.downloadWindowStatus
                + "\nLicence: " + (XmdsState.isLicenced(context, false) ? "licensed " + XmdsState.licenceType : "not licensed")
                + (XmdsSettings.progressMessage.isEmpty() ? "" : "\n" + XmdsSettings.progressMessage);
    }

    public String getErrorText() {
        // The failed-connections line appears only when the count is above zero.
        return (XmdsState.lastError.isEmpty() ? "No errors" : XmdsState.lastError)
                + (XmdsState.failedConnections > 0 ? "\nFailed connections: " + XmdsState.failedConnections : "");
    }

    public void loadRequiredFiles(String requiredFilesXml) throws Exception {
        // Malformed XML throws while parsing, before either list is cleared.
        loadRequiredFiles(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(requiredFilesXml))));
    }

    public void loadRequiredFiles(Document document) {
        requiredFiles.clear();
        libraryFiles.clear();
        // getElementsByTagName finds file elements at any depth, in document order.
        NodeList files = document.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element element = (Element) files.item(i);
            RequiredFile file = new RequiredFile();
            file.path = element.getAttribute("path");
            file.type = element.getAttribute("type");
            file.id = element.getAttribute("id");
            // A missing or non-numeric size throws NumberFormatException; entries added before it
            // stay in both lists.
            file.size = Long.parseLong(element.getAttribute("size"));
            file.md5 = element.getAttribute("md5");
            // Only the exact value 1 marks a file as streaming; an absent attribute reads as an
            // empty string, which gives false.
            file.streaming = "1".equals(element.getAttribute("streaming"));
            requiredFiles.add(file);
            libraryFiles.add(file.path);
        }
    }

    public void notifyScheduleUpdated() {
        EventBus.getDefault().post(new ScheduleUpdatedEvent());
    }
}
