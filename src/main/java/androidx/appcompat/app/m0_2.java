package androidx.appcompat.app;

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
import uk.org.galrivio.xmds.RequiredFile;
import uk.org.galrivio.xmds.XmdsSettings;
import uk.org.galrivio.xmds.XmdsState;

/**
 * The content manager: one sync session with the CMS, the required files it lists, and the
 * status texts of the info screen.
 */
public class m0_2 {
    public final Context d;
    public final ArrayList<String> g = new ArrayList<>();
    public final ArrayList<RequiredFile> f_2 = new ArrayList<>();

    public m0_2(Context context) {
        this.d = context;
    }

    public m0_2(Context context, DisplayManager displayManager) {
        this(context);
    }

    public String M() {
        return "CMS: " + XmdsSettings.cmsAddress + "\nDisplay: " + XmdsSettings.displayName
                + "\nConnection: " + XmdsState.connectionStatus
                + "\nLast check: " + (XmdsState.lastCheck == null ? "never" : DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(XmdsState.lastCheck))
                + "\nCMS active: " + XmdsState.isCmsActive()
                + "\nSchedule: " + XmdsState.scheduleStatus
                + "\nRequired files: " + XmdsState.requiredFilesStatus + " (" + MediaLibrary.isPending() + " pending)"
                + "\nDownload window: " + XmdsSettings.downloadWindowStatus
                + "\nLicence: " + (XmdsState.isLicenced(d, false) ? "licensed " + XmdsState.licenceType : "not licensed")
                + (XmdsSettings.progressMessage.isEmpty() ? "" : "\n" + XmdsSettings.progressMessage);
    }

    public String K() {
        return (XmdsState.lastError.isEmpty() ? "No errors" : XmdsState.lastError)
                + (XmdsState.failedConnections > 0 ? "\nFailed connections: " + XmdsState.failedConnections : "");
    }

    public void Y(String requiredFilesXml) throws Exception {
        Z(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(requiredFilesXml))));
    }

    public void Z(Document document) {
        f_2.clear();
        g.clear();
        NodeList files = document.getElementsByTagName("file");
        for (int i = 0; i < files.getLength(); i++) {
            Element element = (Element) files.item(i);
            RequiredFile file = new RequiredFile();
            file.path = element.getAttribute("path");
            file.type = element.getAttribute("type");
            file.id = element.getAttribute("id");
            file.size = Long.parseLong(element.getAttribute("size"));
            file.md5 = element.getAttribute("md5");
            file.streaming = "1".equals(element.getAttribute("streaming"));
            f_2.add(file);
            g.add(file.path);
        }
    }

    public void P() {
        EventBus.getDefault().post(new ScheduleUpdatedEvent());
    }
}
