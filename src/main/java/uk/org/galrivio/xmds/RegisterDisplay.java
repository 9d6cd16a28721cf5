/*
 * register calls the XMDS registerDisplay with the display name, client type, version code and OS
 * release, parses the XML reply and writes the outcome into XmdsState's static fields. Reply
 * children whose names appear in the two lists are saved to the default shared preferences, as
 * strings or booleans, and XmdsSettings.applySettings then reloads them so they take effect at
 * once. Errors of any kind are caught and recorded, preferring a SOAP fault's own text. The
 * instance holds only the context and the silent flag.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import client.XmdsClientFactory;
import soap.SoapException;
import uk.org.galrivio.log.LogManager;

/**
 * Registers the display with the CMS, keeping a progress text in XmdsSettings.progressMessage
 * (none when silent).
 */
public final class RegisterDisplay {
    /**
     * Reply elements saved as strings; a name in neither list is ignored.
     */
    private static final List<String> TEXT_SETTINGS = Arrays.asList("displayName", "collectInterval",
            "screenOrientation", "refreshInterval", "uiMode", "actionBarAction", "settingsPassword", "emailAddress");
    /**
     * Reply elements saved as booleans.
     */
    private static final List<String> FLAG_SETTINGS = Arrays.asList("immersiveMode", "keepAdbEnabled", "checkFailed",
            "licenceFromCms");

    public final Context context;
    public final boolean silent;

    public RegisterDisplay(Context context, boolean silent) {
        this.context = context;
        this.silent = silent;
    }

    private void progress(String message) {
        // Silent instances never touch progressMessage, so hideProgress does nothing for them
        // either.
        if (!silent) {
            XmdsSettings.progressMessage = message;
        }
    }

    /**
     * Registers the display. The answer's code READY makes the CMS active; its settings are stored,
     * and its schedule and required-files hashes tell the sync whether to fetch them again.
     * A failure (or a back-off, which the client stores) leaves the CMS inactive with the error.
     */
    public void register() {
        progress("Registering the display with the CMS");
        try {
            String answer = XmdsClientFactory.create(context).registerDisplay(XmdsSettings.displayName, "android",
                    XmdsState.getVersionCode(context), "Android " + Build.VERSION.RELEASE);
            Element display = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(answer))).getDocumentElement();
            String code = display.getAttribute("code");
            String message = display.getAttribute("message");
            // Active only when status is 0 and code is READY; for example, status 0 with any other
            // code stays inactive and its message becomes lastError.
            XmdsState.cmsActive = "0".equals(display.getAttribute("status")) && "READY".equals(code);
            XmdsState.connectionStatus = code + ": " + message;
            // Any parsed reply resets the failure count, even one that leaves the CMS inactive.
            XmdsState.failedConnections = 0;
            XmdsState.lastError = XmdsState.cmsActive ? "" : message;
            XmdsState.newScheduleHash = display.getAttribute("scheduleHash");
            XmdsState.newRequiredFilesHash = display.getAttribute("requiredFilesHash");

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            for (Node node = display.getFirstChild(); node != null; node = node.getNextSibling()) {
                String name = node.getNodeName();
                // Text nodes between elements are named #text, which matches neither list, so they
                // are skipped.
                String value = node.getTextContent().trim();
                if (TEXT_SETTINGS.contains(name)) {
                    editor.putString(name, value);
                } else if (FLAG_SETTINGS.contains(name)) {
                    // 1, or true in any case, means on; anything else, including an empty element,
                    // is stored as false.
                    editor.putBoolean(name, value.equals("1") || value.equalsIgnoreCase("true"));
                }
            }
            // commit writes synchronously, so the new values are on disk before applySettings
            // reloads them.
            editor.commit();
            XmdsSettings.applySettings(prefs, context, false);
            progress("Registered: " + code);
            LogManager.getLogger("RegisterDisplay").info("register: %s %s", code, message);
        } catch (Exception e) {
            // A null exception message becomes the text null.
            String error = e instanceof SoapException ? ((SoapException) e).faultString : String.valueOf(e.getMessage());
            // Unlike success, a failure leaves failedConnections and the saved hashes as they
            // were.
            XmdsState.cmsActive = false;
            XmdsState.lastError = error;
            XmdsState.connectionStatus = "Registration failed: " + error;
            progress("Registration failed: " + error);
            LogManager.getLogger("RegisterDisplay").warn("register: %s", error);
        }
    }

    public void hideProgress() {
        progress("");
    }
}
