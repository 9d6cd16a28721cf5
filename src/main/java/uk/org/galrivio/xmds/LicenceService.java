package uk.org.galrivio.xmds;

import android.content.Context;

import com.google.common.base.Strings;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.org.galrivio.log.LogManager;

/**
 * Licence checks: remote asks the licence server (address in the settings), local reads the
 * stored outcome of the last check.
 */
public final class LicenceService {
    private LicenceService() {
    }

    public static boolean checkRemote(Context context) throws IOException, JSONException {
        if (Strings.isNullOrEmpty(XmdsSettings.licenceServerUrl)) {
            LogManager.getLogger("LicenceService").warn("checkRemote: no licence server address");
            return false;
        }
        final Request request = new Request.Builder()
                .url(XmdsSettings.licenceServerUrl)
                .post(new FormBody.Builder()
                        .add("hardwareKey", Strings.nullToEmpty(XmdsSettings.hardwareKey))
                        .add("licenceCode", Strings.nullToEmpty(XmdsSettings.licenceCode))
                        .build())
                .build();
        try (Response response = XmdsState.httpClient.newCall(request).execute()) {
            final String body = response.body() == null ? "" : response.body().string();
            LogManager.getLogger("LicenceService").info("checkRemote: HTTP %d %s", response.code(), body);
            return response.code() == 200 && new JSONObject(body).optBoolean("licensed", false);
        }
    }

    public static boolean checkLocal(Context context) {
        return XmdsState.isLicenced(context, true);
    }
}
