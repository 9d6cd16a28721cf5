/*
 * checkRemote posts the hardware key and licence code as a form to the licence server, over
 * XmdsState's shared HTTP client, and reads a JSON answer. checkLocal asks XmdsState for the
 * stored outcome. LicenceServiceReceiver calls them in that order and uses the local result only
 * when the remote one is false or throws.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;

/**
 * Licence checks: remote asks the licence server, local reads the stored outcome of the last check.
 */
public final class LicenceService {
    public static final String LICENCE_SERVER_URL = "https://licence.check.example/licence";

    private LicenceService() {
    }

    /**
     * Asks the licence server, keeping the licence type and trial end that its answer gives. An
     * answer that is not a licence is stored as not licensed, so the stored outcome carries a
     * licence only while the server can't be reached.
     */
    public static boolean checkRemote(Context context) throws IOException, JSONException {
        // Null settings are sent as empty strings, so each form field always has a value.
        final Request request = new Request.Builder()
                .url(LICENCE_SERVER_URL)
                .post(new FormBody.Builder()
                        .add("hardwareKey", Strings.nullToEmpty(XmdsSettings.hardwareKey))
                        .add("licenceCode", Strings.nullToEmpty(XmdsSettings.licenceCode))
                        .build())
                .build();
        // try-with-resources closes the response, and with it the connection, on every path.
        try (Response response = XmdsState.httpClient.newCall(request).execute()) {
            // A null body becomes an empty string, which fails to parse below and yields the empty
            // answer.
            final String body = response.body() == null ? "" : response.body().string();
            LogManager.getLogger("LicenceService").info("checkRemote: HTTP %d %s", response.code(), body);
            JSONObject answer;
            // A body that isn't JSON becomes an empty answer instead of an exception, so it counts
            // as not licensed.
            try {
                answer = new JSONObject(body);
            } catch (JSONException e) {
                answer = new JSONObject();
            }
            // Both HTTP 200 and licensed true are needed; for example, a 500 reply carrying
            // licensed true still gives false.
            final boolean licensed = response.code() == 200 && answer.optBoolean("licensed", false);
            // Type and trial end are written even on a refusal; if the answer lacks them they
            // become an empty string and 0.
            XmdsState.licenceType = answer.optString("licenceType", "");
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putLong("trialEnd", answer.optLong("trialEnd", 0)).apply();
            if (!licensed) {
                // Network errors throw before this point, so only a reply from the server can
                // store false here.
                XmdsState.setLicenced(context, false, true);
            }
            return licensed;
        }
    }

    public static boolean checkLocal(Context context) {
        return XmdsState.isLicenced(context, true);
    }
}
