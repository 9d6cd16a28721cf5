/*
 * One process-wide SQLiteOpenHelper for the log and stat tables. getInstance creates it lazily,
 * open hands out a single writable connection and reopens it if it was closed, and insert writes
 * one LogMessage as a log row.
 */
package logstore;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The store of log rows and play statistics waiting to be sent to the CMS.
 */
public class LogDatabase extends SQLiteOpenHelper {
    private static LogDatabase instance;

    public SQLiteDatabase database;

    private LogDatabase(Context context) {
        super(context, "log.db", null, 1);
    }

    public static synchronized LogDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context lets the singleton outlive whichever activity or service
            // first asked for it.
            instance = new LogDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE log (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, level INTEGER, method TEXT, message TEXT, eventType TEXT, alertType TEXT, refId TEXT)");
        db.execSQL("CREATE TABLE stat (id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, fromDt TEXT, toDt TEXT, scheduleId INTEGER, layoutId INTEGER, widgetId TEXT, tag TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops both tables with their unsent rows and creates them empty.
        db.execSQL("DROP TABLE IF EXISTS log");
        db.execSQL("DROP TABLE IF EXISTS stat");
        onCreate(db);
    }

    /**
     * Synchronized on the same instance as insert, so two threads never open two connections at
     * once.
     */
    public synchronized SQLiteDatabase open() {
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }

    public synchronized void insert(LogMessage message) {
        ContentValues values = new ContentValues();
        // Fields left null in the LogMessage, such as eventType on a plain message, are stored as
        // NULL.
        values.put("date", message.date);
        values.put("level", message.level);
        values.put("method", message.method);
        values.put("message", message.message);
        values.put("eventType", message.eventType);
        values.put("alertType", message.alertType);
        values.put("refId", message.refId);
        open().insert("log", null, values);
    }
}
