/*
 * Tests the first-run ConfigActivity wizard: connecting by typed CMS address, connecting by a user
 * code linked through a sign-in process, and waiting in LoadingActivity until device provisioning
 * supplies a hardware key. Helpers start local server processes from Java files under stubs/, each
 * on a free port, and point XmdsState.httpClient at them; tearDown restores the original client
 * and destroys every process. ConfigInterface works on its own executor, so helpers wait on an
 * empty task and then idle the main looper to see what the wizard posts back.
 */
package wizard;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.preference.PreferenceManager;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;

import okhttp3.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import client.XmdsClientFactory;
import uk.org.galrivio.wizard.*;
import uk.org.galrivio.xmds.*;

@RunWith(RobolectricTestRunner.class)
public class ConfigWizardTest {
    final Application app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Captured when the test object is built, before any redirect replaces the shared client, so
     * tearDown can put it back.
     */
    final OkHttpClient original = XmdsState.httpClient;
    final List<Process> stubs = new ArrayList<>();
    /**
     * Set by wizard, which must run before connect, page or codeCheck.
     */
    ActivityController<ConfigActivity> c;

    public static int freePort() throws Exception {
        // Binding to port 0 makes the system choose a free port; the socket is closed on return so
        // the started process can bind it.
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    /** Starts a stand-in from stubs/ on a free port; returns its address once it listens. */
    public static String start(List<Process> stubs, String path, String... args) throws Exception {
        int port = freePort();
        // Runs the given source file with this JVM's own java launcher, passing the port first and
        // then args.
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", path, "" + port));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        stubs.add(p);
        // Blocks until the process prints its first line, taken as the sign that it is listening;
        // if the process exits first, readLine returns null and the address is returned anyway.
        new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
        return "http://127.0.0.1:" + port;
    }

    /** Points requests for host at a stand-in on this machine. */
    public static OkHttpClient redirect(OkHttpClient client, String host, String address) {
        HttpUrl to = HttpUrl.get(address);
        // Requests to other hosts pass unchanged; requests to host keep path and query but switch
        // to plain http and the target's host and port.
        return client.newBuilder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            return chain.proceed(!url.host().equals(host) ? chain.request() : chain.request().newBuilder()
                    .url(url.newBuilder().scheme("http").host(to.host()).port(to.port()).build()).build());
        }).build();
    }

    String cms(String key) throws Exception {
        // Each call gets its own empty temporary directory, so CMS processes in one test share no
        // files.
        return start(stubs, "stubs/cms/CmsStub.java", Files.createTempDirectory("cms").toString(), key);
    }

    @After
    public void tearDown() {
        XmdsState.httpClient = original;
        stubs.forEach(Process::destroy);
    }

    void wizard() {
        c = Robolectric.buildActivity(ConfigActivity.class).setup();
    }

    void connect(String address) throws Exception {
        // The key is fixed as key1, so only a CMS started with key1 accepts it.
        c.get().configInterface.manualConnect(address, "key1", "Lobby");
        // Waits at most 20 seconds for the wizard's queued connect work, then idles the main
        // looper so its results reach the activity.
        c.get().configInterface.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The wizard reports results through the last URL its web view loaded, either a page or a
     * javascript: call.
     */
    String page() { return shadowOf(c.get().webView).getLastLoadedUrl(); }

    @Test
    public void connectByAddress() throws Exception {
        wizard();
        assertEquals("file:///android_asset/config/config.html", page());
        String cms = cms("key1");
        connect(cms);
        assertEquals(cms, prefs.getString("serverAddress", ""));
        assertEquals("Lobby", XmdsSettings.displayName);
        assertTrue(XmdsState.isCmsActive());
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void connectByAddressErrors() throws Exception {
        wizard();
        // Text that is not a URL is rejected before any request: the page shows the incorrect-URL
        // message and no address is saved.
        connect("not a cms address");
        assertTrue(page().contains(app.getString(com.signage.player.R.string.wizard_error_incorrect_url)));
        assertFalse(prefs.contains("serverAddress"));

        connect(cms("another key"));
        assertFalse(XmdsState.lastError.isEmpty());
        // A CMS started with a different key refuses; the error reaches the page as a
        // manualConnectResponse call with the message JSON-quoted, and the wizard stays open.
        assertEquals("javascript:manualConnectResponse({error:true, message: " + JSONObject.quote(XmdsState.lastError) + "})", page());
        assertFalse(c.get().isFinishing());
    }

    ConfigInterface codeCheck(String cms) throws Exception {
        String signIn = start(stubs, "stubs/signin/SignInStub.java");
        // Every request to the code-check host now goes to the newly started sign-in process.
        XmdsState.httpClient = redirect(original, "auth.codecheck.example", signIn);
        ConfigInterface ci = c.get().configInterface;
        // With a CMS given, the user code is linked to it with key2 before checking starts; null
        // leaves the code unlinked.
        if (cms != null) {
            original.newCall(new Request.Builder().url(signIn + "/link?user_code=" + ci.userCode + "&cmsAddress=" + cms
                    + "&cmsKey=key2").post(RequestBody.create(new byte[0])).build()).execute().close();
        }
        ci.startCodeCheck();
        ci.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return ci;
    }

    @Test
    public void connectByCode() throws Exception {
        wizard();
        String cms = cms("key2");
        ConfigInterface ci = codeCheck(cms);
        assertEquals(cms, XmdsSettings.cmsAddress);
        assertEquals("key2", XmdsSettings.serverKey);
        assertTrue(XmdsState.isCmsActive());
        // A successful link clears the code and stops the checking loop.
        assertNull(ci.userCode);
        assertFalse(ci.running);
        assertTrue(c.get().isFinishing());
    }

    @Test
    public void codeNotLinkedKeepsCheckingUntilDestroyed() throws Exception {
        wizard();
        ConfigInterface ci = codeCheck(null);
        assertFalse(prefs.contains("serverAddress"));
        assertNotNull(ci.userCode);
        assertTrue(ci.running);
        // Destroying the activity stops the check and shuts its executor down.
        c.pause().stop().destroy();
        assertFalse(ci.running);
        assertTrue(ci.executor.isShutdown());
    }

    @Test
    public void waitsForProvisioning() throws Exception {
        XmdsClientFactory.getInstance(app).stop();
        UserManager um = (UserManager) app.getSystemService(Context.USER_SERVICE);
        Bundle pending = new Bundle();
        pending.putBoolean("provisioningPending", true);
        // The app's restrictions report provisioning as pending, so the wizard hands over to
        // LoadingActivity.
        shadowOf(um).setApplicationRestrictions(app.getPackageName(), pending);
        wizard();
        assertEquals(LoadingActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());

        // create, start, stop, start shows the activity being hidden and shown again while it
        // waits.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class).create().start().stop().start().get();
        // After a real 300 ms and an idle it must still be open, since no hardware key is supplied
        // yet.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(loading.isFinishing());
        // Adding a hardware key to the restrictions lets the activity finish and save the key; the
        // loop allows about 5 seconds.
        pending.putString("hardwareKey", "hw-42");
        shadowOf(um).setApplicationRestrictions(app.getPackageName(), pending);
        for (int i = 0; i < 50 && !loading.isFinishing(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(loading.isFinishing());
        assertEquals("hw-42", prefs.getString("hardwareKey", ""));
    }
}
