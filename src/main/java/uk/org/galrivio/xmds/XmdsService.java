/*
 * Runs one full sync cycle with the CMS each time an intent arrives, on the IntentService worker
 * thread. Control passes through a chain of guards: settings present, network up, server
 * reachable, no back-off and CMS active. It then fetches the schedule, fetches the required files
 * and queues their downloads within the download window and free storage, reports faults,
 * refreshes weather criteria, queues fault and stats uploads and sends a status report. Progress
 * is written into static status fields of XmdsState and XmdsSettings and announced through
 * EventBus and the ContentManager session. Registration runs before any sync, and the back-off is
 * checked again after it before the rest of the cycle may run.
 */
package uk.org.galrivio.xmds;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.preference.PreferenceManager;

import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.common.io.Files;
import com.signage.player.R;

import java.io.FileInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import events.DownloadCompleteEvent;
import events.ScheduleUpdatedEvent;

import org.joda.time.DateTime;
import org.greenrobot.eventbus.EventBus;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import dialogs.CriteriaManager;
import dialogs.ExpiredCriteriaFilter;
import dialogs.MediaLibrary;
import logstore.LogMessage;
import network.NetworkHelper;
import client.DeviceStatusProvider;
import client.XmdsClientFactory;
import soap.SoapException;
import soap.XmdsClient;
import storage.InsufficientStorageException;
import uk.org.galrivio.log.FaultRecorder;
import uk.org.galrivio.log.LogManager;
import uk.org.galrivio.player.Xibo;

/**
 * IntentService delivers intents one at a time on a single worker thread, so two sync cycles from
 * this service never run at once.
 */
public class XmdsService extends IntentService {

    /**
     * The name passed to the superclass is used for the worker thread.
     */
    public XmdsService() {
        super("XmdsService");
    }

    /**
     * Each early return below skips the progress hiding and completion log at the end; every other
     * path reaches them, including the not-active branch.
     */
    @Override
    public final void onHandleIntent(Intent intent) {
        // Pool counts are logged at the start and end of every cycle so that connection growth
        // between cycles can be compared.
        LogManager.getLogger("XFA:XmdsService").info("onHandleIntent: XMDS intent received at %s. There are %s " +
                "HTTP client connections in the pool and %s idle." ,
                new DateTime(), XmdsState.httpClient.connectionPool().connectionCount(),
                XmdsState.httpClient.connectionPool().idleConnectionCount());

        // Settings are reloaded from shared preferences on every cycle, so changes made between
        // cycles take effect without restarting the service.
        XmdsSettings.applySettings(PreferenceManager.getDefaultSharedPreferences(this), getApplicationContext(), false);

        // All three identifiers must be non-empty; if any is missing only the status text is set,
        // with no network traffic and no schedule notification.
        if (Strings.isNullOrEmpty(XmdsSettings.serverKey) || Strings.isNullOrEmpty(XmdsSettings.displayName)
        || Strings.isNullOrEmpty(XmdsSettings.hardwareKey)) {
            XmdsState.connectionStatus = getString(R.string.cms_status_config_not_initialised);
            return;
        }

        // Created before the network checks so that the early exits can still call
        // notifyScheduleUpdated on it.
        ContentManager syncSession = new ContentManager(getApplicationContext());

        // Ten or more failed connections, with checkFailed enabled, turn off the network fallback
        // if it is active; the count is incremented at the reachability check below.
        if (XmdsSettings.checkFailed && XmdsState.failedConnections >= 10) {
            LogManager.getLogger("XFA:XmdsService").warn("onHandleIntent: There are %s failed XMDS connections.", XmdsState.failedConnections);

            if (NetworkHelper.isFallbackActive(getApplicationContext()))
                NetworkHelper.setFallbackActive(getApplicationContext(), false);
        }

        if (!NetworkHelper.isConnected(getApplicationContext())) {
            LogManager.getLogger("XFA:XmdsService").warn("onHandleIntent: Network status is disconnected, skipping XMDS check.");
            XmdsState.connectionStatus = getString(R.string.cms_status_connection_not_available);
            syncSession.notifyScheduleUpdated();
            return;
        }

        // A zero result from ping counts as unreachable; the query string is appended to the
        // configured XMDS URL.
        Xibo.reachable = XmdsClient.ping(getApplicationContext(), XmdsSettings.xmdsUrl + "?what", false) != 0;
        if (!Xibo.isReachable()) {
            XmdsState.failedConnections++;
            LogManager.getLogger("XFA:XmdsService").warn("onHandleIntent: Network status is connected, " +
                    "cannot reach XMDS.");
            XmdsState.connectionStatus = getString(R.string.cms_status_connection_not_available);
            syncSession.notifyScheduleUpdated();
            return;
        }

        // Recorded only once the server has answered the ping, so lastCheck reflects the last
        // reachable check rather than the last attempt.
        XmdsState.lastCheck = new LocalDateTime();

        // A null back-off is replaced by a time a year in the past, which always compares as
        // expired.
        final LocalDateTime backOffUntil = XmdsClient.backOffUntil != null ? XmdsClient.backOffUntil : new LocalDateTime().minusYears(1);
        boolean canSync;
        if (!backOffUntil.isAfter(new LocalDateTime())) {
            // Registration runs only once the back-off has lapsed; the back-off is then read again
            // so a value set during registration is honoured, and syncing proceeds only if that
            // fresh value is also in the past.
            RegisterDisplay registerDisplay = new RegisterDisplay(getApplicationContext(), false);
            registerDisplay.register();
            // Back off has now expired.
            final LocalDateTime currentBackOff = XmdsClient.backOffUntil != null ? XmdsClient.backOffUntil : new LocalDateTime().minusYears(1);
            canSync = !(currentBackOff.isAfter(new LocalDateTime()));
        } else {
            LogManager.getLogger("XFA:XmdsService").info("onHandleIntent: XMDS has told us to back-off until %s", DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss").print(backOffUntil));
            canSync = false;
        }

        // Either a back-off or an inactive CMS marks both schedule and required-files status as
        // not active and skips every other step, including fault, weather, upload and status
        // reporting.
        if (!canSync || !XmdsState.isCmsActive()) {
            XmdsState.scheduleStatus = getApplicationContext().getString(R.string.status_cms_not_active);
            XmdsState.requiredFilesStatus = getApplicationContext().getString(R.string.status_cms_not_active);
            syncSession.notifyScheduleUpdated();
        } else {
            // The schedule is fetched when no new hash has been supplied or it differs, ignoring
            // case, from the stored one; scheduleHash is updated only after a valid document is
            // saved, so a failed fetch is tried again next cycle.
            boolean processSchedule = Strings.isNullOrEmpty(XmdsState.newScheduleHash) || !XmdsState.newScheduleHash.equalsIgnoreCase(XmdsState.scheduleHash);

            if (processSchedule) {
                Context context = getApplicationContext();

                // An unlicensed player keeps its existing schedule.xml and records the licence
                // status instead.
                if (!XmdsState.isLicenced(context, false)) {
                    XmdsState.scheduleStatus = context.getString(R.string.cms_status_not_licenced);
                } else {
                    XmdsState.scheduleStatus = "Pending...";

                    try {
                        String schedule = XmdsClientFactory.create(context).getSchedule();

                        // The response is parsed only to prove it is well-formed XML; the parsed
                        // document is discarded and the raw string is what gets stored.
                        boolean scheduleValid = false;
                        try {
                            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            final DocumentBuilder db = dbf.newDocumentBuilder();
                            final InputSource is = new InputSource(new StringReader(schedule));
                            db.parse(is);
                            scheduleValid = true;
                        } catch (Exception ignored) {
                            //nothing to do
                        }

                        if (scheduleValid) {
                            // getBytes uses the platform default charset; a failed write lands in
                            // the catch below with the old hash kept.
                            Files.write(schedule.getBytes(), MediaLibrary.getFile(context, "schedule.xml"));
                            XmdsState.scheduleStatus = context.getString(R.string.cms_status_schedule_utd);
                            XmdsState.scheduleHash = RequiredFile.computeHash(schedule);
                        } else {
                            // Throwing here routes invalid XML through the same logging and error
                            // status as a transport failure.
                            throw new Exception("Invalid XML returned by XMDS Schedule, ignoring.");
                        }

                    } catch (Exception e) {
                        TaskDispatcher.send(new LogMessage(context, "Schedule", e.getMessage()), true);
                        XmdsState.scheduleStatus = context.getString(R.string.cms_status_schedule_error);
                    }
                }
            } else {
                XmdsState.scheduleStatus = getApplicationContext().getString(R.string.status_skipped);
            }

            // Posted on every path through this branch, whether the schedule was fetched, skipped,
            // unlicensed or failed.
            EventBus.getDefault().post(new ScheduleUpdatedEvent());

            // Downloads count as pending only when the library reports pending files and the
            // download executor has active or queued work; if either is zero the required-files
            // step runs.
            boolean pendingDownloads = MediaLibrary.isPending() > 0
                    && TaskDispatcher.instance.downloadExecutor.getActiveCount()
                    + TaskDispatcher.instance.downloadExecutor.getQueue().size() != 0;
            if (pendingDownloads) {
                XmdsState.requiredFilesStatus = getApplicationContext().getString(R.string.status_required_files_pending);
            } else {
                Context applicationContext = getApplicationContext();
                final LocalDateTime now = new LocalDateTime();
                LocalDateTime windowStart;
                try {
                    // Times are read as hours and minutes on today's date; a missing colon, a
                    // non-numeric part or a null setting throws and falls back to midnight.
                    String[] start = XmdsSettings.windowStart.split(":");
                    windowStart = new LocalDateTime().withTime(Integer.parseInt(start[0]), Integer.parseInt(start[1]), 0, 0);
                } catch (Exception e) {
                    windowStart = new LocalDateTime().withTime(0, 0, 0, 0);
                }
                LocalDateTime windowEnd;
                try {
                    String[] end = XmdsSettings.windowEnd.split(":");
                    windowEnd = new LocalDateTime().withTime(Integer.parseInt(end[0]), Integer.parseInt(end[1]), 0, 0);
                } catch (Exception e) {
                    windowEnd = new LocalDateTime().withTime(0, 0, 0, 0);
                }

                // Window starts and ends at the same time, or
                //  windowStart < windowEnd && now is between start and end, or,
                //  otherwise now is not between windowEnd and windowStart
                boolean inWindow = (windowStart.compareTo(windowEnd) == 0) ||
                        (windowStart.isBefore(windowEnd)
                                ? windowStart.isBefore(now) && now.isBefore(windowEnd)
                                : !windowEnd.isBefore(now) || !now.isBefore(windowStart));
                // Worked cases: start 09:00 and end 17:00 use the strict test, so exactly 09:00 or
                // 17:00 is outside; start 22:00 and end 06:00 wrap midnight, so 23:00 and 05:00
                // are inside while 12:00 is outside, and the wrap test includes both bounds. Equal
                // times, including both settings failing to parse to midnight, mean always inside.
                if (!inWindow) {
                    DateTimeFormatter timeFormatter = DateTimeFormat.forPattern("HH:mm");
                    // The status names the current time and both bounds so the reason for skipping
                    // downloads is visible.
                    XmdsSettings.downloadWindowStatus = "Now: " + timeFormatter.print(now) + " not between " + timeFormatter.print(windowStart) + " and " + timeFormatter.print(windowEnd);
                }
                else {
                    XmdsSettings.downloadWindowStatus = applicationContext.getString(R.string.status_download_window);
                }

                if (inWindow) {
                    Context context = syncSession.context;
                    if (XmdsState.isLicenced(context, false)) {
                        if (MediaLibrary.isAvailable()) {
                            // The session's libraryFiles list is emptied before the required files
                            // are loaded and is later passed to tidyLibrary.
                            ArrayList<String> libraryFiles = syncSession.libraryFiles;
                            libraryFiles.clear();

                            // The label lets an empty required-files response break out of the try
                            // early, leaving the status at pending and skipping storage checks,
                            // cleanup and tidying.
                            requiredFilesUpdate:
                            try {
                                XmdsState.requiredFilesStatus = context.getString(R.string.status_required_files_pending);

                                // When the required-files hash is unchanged the CMS is not called;
                                // the rf.xml saved by an earlier cycle is parsed from the library
                                // instead and the status ends as skipped.
                                boolean requireSchedule = Strings.isNullOrEmpty(XmdsState.newRequiredFilesHash) || !XmdsState.newRequiredFilesHash.equalsIgnoreCase(XmdsState.requiredFilesHash);
                                Document scheduleDocument;
                                boolean skippedDownload = false;

                                if (requireSchedule) {
                                    String schedule = XmdsClientFactory.create(context).getRequiredFiles();
                                    if (schedule.isEmpty())
                                        break requiredFilesUpdate;

                                    Files.write(schedule.getBytes(), MediaLibrary.getFile(context, "rf.xml"));
                                    // rf.xml and its hash are stored before loading, so a later
                                    // cycle with an unchanged hash reads this same document.
                                    XmdsState.requiredFilesHash = RequiredFile.computeHash(schedule);

                                    syncSession.loadRequiredFiles(schedule);
                                } else {
                                    skippedDownload = true;
                                    MediaLibrary.getInstance(context);
                                    FileInputStream schedule = MediaLibrary.openFile(context, "rf.xml");
                                    scheduleDocument = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(schedule));
                                    syncSession.loadRequiredFiles(scheduleDocument);
                                }

                                // Detect disk space
                                ArrayList<String> requiredDownloads = new ArrayList<String>();
                                // Free space is measured on the volume holding the custom library
                                // when one is configured, otherwise on the app's files directory.
                                String libraryPath = XmdsSettings.useCustomLibrary ? XmdsSettings.libraryPath : context.getFilesDir().getPath();
                                long availableBytes = new StatFs(libraryPath).getAvailableBytes();

                                ArrayList<RequiredFile> requiredFiles = syncSession.requiredFiles;
                                // Ensure we have enough space.
                                int neededFiles = 0;
                                // availableBytes is a running budget: the size of each incomplete
                                // file that fits is subtracted, and larger ones are logged and
                                // skipped. With 100 MB free and files of 60, 50 and 30 MB, the
                                // first is dispatched leaving 40, the second is skipped, and the
                                // third is dispatched leaving 10.
                                for (RequiredFile requiredFile : requiredFiles) {
                                    // refresh the RequiredFile.
                                    requiredFile.refresh();

                                    if (!requiredFile.complete) {
                                        if (requiredFile.size > availableBytes) {
                                            TaskDispatcher.send(new LogMessage(context, 1, "XFA:RequiredFiles",
                                                    "Insufficient storage for " + requiredFile.path), true);
                                            // A file skipped for space is not added to
                                            // requiredDownloads, so it is absent from the list
                                            // handed to tidyLibrary.
                                            continue;
                                        }
                                        availableBytes -= requiredFile.size;

                                        try {
                                            // Streaming files, resources and files for which
                                            // isCached is true go through run with priority 1;
                                            // everything else is queued with priority 0.
                                            if (requiredFile.streaming || requiredFile.type.equalsIgnoreCase("resource") || requiredFile.isCached()) {
                                                TaskDispatcher.run(new FileDownloadTask(context, requiredFile, 1));
                                            } else {
                                                TaskDispatcher.queue(new FileDownloadTask(context, requiredFile, 0));
                                            }
                                            // neededFiles counts only files handed to the
                                            // dispatcher, not those skipped for space or by
                                            // exception.
                                            neededFiles++;
                                        } catch (InsufficientStorageException e) {
                                            TaskDispatcher.send(new LogMessage(context, 2, "XFA:RequiredFiles", e.getMessage()), true);
                                            // An InsufficientStorageException skips the file just
                                            // as the size check does, leaving it out of
                                            // requiredDownloads.
                                            continue;
                                        }
                                    }
                                    // Complete files and newly dispatched ones are both recorded
                                    // in requiredDownloads, which is passed to tidyLibrary.
                                    requiredDownloads.add(requiredFile.path);
                                }

                                String neededMessage = "Need to download " + neededFiles + " out of " + requiredFiles.size() + " files";
                                TaskDispatcher.send(new LogMessage(context, 2, "XFA:RequiredFiles", neededMessage), true);

                                MediaLibrary.removeObsolete(requiredFiles);

                                // The status shows whether the list came from the CMS or from the
                                // cached rf.xml.
                                if (skippedDownload) {
                                    XmdsState.requiredFilesStatus = context.getString(R.string.status_skipped);
                                }
                                else {
                                    XmdsState.requiredFilesStatus = context.getString(R.string.cms_status_schedule_utd);
                                }

                                MediaLibrary.cleanup(context);

                                // Tidy the library.
                                try {
                                    // Tidying failures are only logged; the required-files status
                                    // set above stands.
                                    MediaLibrary.tidyLibrary(context, requiredDownloads, libraryFiles, false);
                                } catch (Exception e) {
                                    TaskDispatcher.send(new LogMessage(context,"XFA:RequiredFiles", "Unable to tidy the library. " + e.getMessage()), true);
                                }

                                requiredDownloads.clear();

                            } catch (SoapException e) {
                                // SOAP faults are caught before the general handler so the
                                // server's fault string is logged and the status gets a SOAP
                                // prefix.
                                TaskDispatcher.send(new LogMessage(context, "XFA:RequiredFiles", e.faultString), true);

                                XmdsState.requiredFilesStatus = "SOAP " + context.getString(R.string.status_error);
                            } catch (Exception e) {
                                TaskDispatcher.send(new LogMessage(context, 2, "XFA:RequiredFiles", e.getMessage()), true);

                                XmdsState.requiredFilesStatus = context.getString(R.string.status_error);
                            }
                        } else {
                            // Reached when the media library reports it is unavailable; nothing is
                            // downloaded or tidied.
                            XmdsState.requiredFilesStatus = context.getString(R.string.status_storage_not_available);
                        }
                    } else
                        XmdsState.requiredFilesStatus = context.getString(R.string.cms_status_not_licenced);
                } else {
                    // Outside the window the status stays pending, so the next cycle that falls
                    // inside the window runs this step.
                    XmdsState.requiredFilesStatus = getApplicationContext().getString(R.string.status_required_files_pending);
                }
            }

            // Download completion is announced whenever nothing is pending, even if this cycle
            // queued nothing or skipped the required-files step.
            if (MediaLibrary.isPending() <= 0)
                EventBus.getDefault().post(new DownloadCompleteEvent());

            // Report faults to XMDS on this thread.
            Context context = getApplicationContext();
            try {
                // The no-faults message is informational only; the recorder is still refreshed and
                // its fault map still sent.
                if (!FaultRecorder.hasFaults()) {
                    LogManager.getLogger("ReportFaults").info("No faults currently recorded");
                }
                FaultRecorder.getInstance().refresh(context);
                XmdsClient xmdsClient = XmdsClientFactory.create(context);
                // Fault reporting needs XMDS version 6 or later; older servers are skipped without
                // a message. Any exception here is logged and does not stop the remaining steps.
                if (xmdsClient.getVersion() >= 6) {
                    Gson serializer = FaultRecorder.getInstance().serializer;
                    Collection faults = FaultRecorder.getInstance().faults.values();
                    // The fault map's values are copied into a list before serialising, so the
                    // JSON sent is an array.
                    if (!xmdsClient.reportFaults(serializer.toJson(new ArrayList<>(faults)))) {
                        LogManager.getLogger("ReportFaults").warn("XMDS returned false when reporting faults.");
                    }
                }
            } catch (Exception e) {
                LogManager.getLogger("ReportFaults").warn(e.getMessage());
            }

            // Weather is fetched only when the criteria manager's weatherNeeded flag is set.
            if (CriteriaManager.getInstance().weatherNeeded) {
                LogManager.getLogger("XFA:XmdsService").debug("onHandleIntent: weather criteria needed");
                Context weatherContext = getApplicationContext();
                LogManager.getLogger("GetWeather").debug("start");
                try {
                    CriteriaManager criteriaManager = CriteriaManager.getInstance();
                    LogManager.getLogger("CriteriaManager").debug("clearExpired");
                    // Expired criteria are removed first; new values are then set for every key
                    // the server returns.
                    criteriaManager.criteria.entrySet().removeIf(new ExpiredCriteriaFilter(0));

                    XmdsClient xmdsClient = XmdsClientFactory.create(weatherContext);
                    // The weather call needs XMDS version 7 or later; a response that is not a
                    // JSON object throws and is caught by the outer handler.
                    if (xmdsClient.getVersion() >= 7) {
                        JSONObject weather = new JSONObject(xmdsClient.getWeather());
                        Iterator<String> keys = weather.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // A bad value for one key skips only that key and the rest are still
                            // stored; each is set with the collect interval divided by 1000 as its
                            // second argument.
                            try {
                                CriteriaManager manager = CriteriaManager.getInstance();
                                String value = weather.getString(key);
                                manager.setCriteria(key, XmdsSettings.collectInterval / 1000, value);
                            } catch (JSONException e) {
                                LogManager.getLogger("GetWeather").warn("start: invalid key %s in weather response", key);
                            }
                        }
                    }
                } catch (Exception e) {
                    LogManager.getLogger("GetWeather").warn(e.getMessage());
                }
            } else
                LogManager.getLogger("XFA:XmdsService").debug("onHandleIntent: weather criteria not needed");

            // Queue a fault upload task to the dispatch thread.
            context = getApplicationContext();
            FaultUploadTask faultUploadTask = new FaultUploadTask(context);
            // Both upload tasks are built unconditionally but are handed to the executor only
            // while the reachable flag is set.
            if (Xibo.isReachable())
                TaskDispatcher.instance.executor.execute(faultUploadTask);

            // Queue the Stats Upload Task to the dispatch thread.
            context = getApplicationContext();
            StatsUploadTask statsUploadTask = new StatsUploadTask();
            statsUploadTask.context = context;
            if (Xibo.isReachable())
                TaskDispatcher.instance.executor.execute(statsUploadTask);

            // Report on our status via ReportStatus
            context = getApplicationContext();
            // Device state is captured once; if building the status string throws, the error is
            // logged and the report is still sent with its status left unset.
            DeviceStatusProvider dsp = DeviceStatusProvider.snapshot(getApplicationContext());
            final StatusReport statusReport = new StatusReport(1);
            statusReport.context = context;
            try {
                statusReport.status = dsp.getStatus().toString();
            } catch (Exception e) {
                TaskDispatcher.send(new LogMessage(context, 2, "XFA:StatusUpdateDispatch", e.getMessage()), true);
            }
            TaskDispatcher.send(statusReport);
        }

        // Progress (hide)
        Context context = getApplicationContext();
        // Hiding progress runs after both the sync and the not-active branch, but the early
        // returns above never reach it.
        RegisterDisplay registerDisplay = new RegisterDisplay(context, false);
        registerDisplay.hideProgress();

        LogManager.getLogger("XFA:XmdsService").info("onHandleIntent: XMDS intent completed at %s. There are %s " +
                        "HTTP client connections in the pool and %s idle." ,
                new DateTime(), XmdsState.httpClient.connectionPool().connectionCount(),
                XmdsState.httpClient.connectionPool().idleConnectionCount());
    }
}
