/*
 * Batches rows from the log database into one XML document, sends it with the XMDS client and
 * deletes the sent rows if the CMS accepts them. upload is shared: run uses it for the log table
 * via submitLog, and StatsUploadTask uses it for the stat table via submitStats. Each call sends
 * at most 500 rows, so a larger backlog takes several runs.
 */
package uk.org.galrivio.xmds;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import client.XmdsClientFactory;
import logstore.LogDatabase;
import soap.XmdsClient;
import uk.org.galrivio.log.LogManager;

/**
 * Sends the stored log rows to the CMS and deletes the rows it took.
 */
public class FaultUploadTask implements Runnable {
    public final Context context;

    public FaultUploadTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        upload(context, "log", "logs", false);
    }

    /**
     * Sends up to 500 rows of table as XML, each row an element whose attributes are its columns,
     * and deletes them once the CMS has taken them.
     */
    static void upload(Context context, String table, String root, boolean stats) {
        SQLiteDatabase database = LogDatabase.getInstance(context).open();
        StringBuilder xml = new StringBuilder("<").append(root).append('>');
        // Highest id read; it stays -1 when the table is empty, which ends the call before the CMS
        // is contacted.
        long last = -1;
        // Ordering by id with a limit of 500 takes the oldest rows, so the last id read is the
        // largest in the batch.
        try (Cursor cursor = database.query(table, null, null, null, null, null, "id", "500")) {
            while (cursor.moveToNext()) {
                xml.append('<').append(table);
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // The id goes into no attribute; it is tracked only for the delete.
                    if (cursor.getColumnName(i).equals("id")) {
                        last = cursor.getLong(i);
                    } else if (!cursor.isNull(i)) {
                        // Null columns are omitted, and values are HTML-encoded so a quote can't
                        // end the attribute early; for example, a row with id 7 and message a"b
                        // becomes <log message="a&quot;b"/>.
                        xml.append(' ').append(cursor.getColumnName(i)).append("=\"").append(TextUtils.htmlEncode(cursor.getString(i))).append('"');
                    }
                }
                xml.append("/>");
            }
        }
        if (last < 0) {
            return;
        }
        xml.append("</").append(root).append('>');
        try {
            XmdsClient client = XmdsClientFactory.create(context);
            if (stats ? client.submitStats(xml.toString()) : client.submitLog(xml.toString())) {
                // Deleting by id <= last removes exactly the batch that was read and leaves rows
                // with higher ids for the next run.
                int deleted = database.delete(table, "id <= ?", new String[]{String.valueOf(last)});
                LogManager.getLogger("FaultUploadTask").info("upload: %s %s rows sent", deleted, table);
            } else {
                LogManager.getLogger("FaultUploadTask").warn("upload: the CMS refused the %s rows", table);
            }
        } catch (Exception e) {
            LogManager.getLogger("FaultUploadTask").warn("upload: %s rows not sent, %s", table, e.getMessage());
        }
    }
}
