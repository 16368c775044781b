package com.brasania.translator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * SQLite cache for push messages.
 * <p>
 * JPush Receiver (Java) writes messages when they arrive.
 * JS layer reads them and they are marked as consumed in one transaction.
 */
public class TrPushMessageDB extends SQLiteOpenHelper {

    /**
     * Log tag for the push message cache.
     */
    private static final String TAG = "TrPushMessageDB";
    private static final String DB_NAME = "tr_push_cache.db";
    /**
     * onUpgrade does nothing, so raising this version leaves the existing schema unchanged.
     */
    private static final int DB_VERSION = 1;

    private static final String TABLE = "pending_messages";
    /**
     * The id column is the server message_id and the primary key. This is what makes a repeated
     * push a no-op insert.
     */
    private static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
            + "id INTEGER PRIMARY KEY, "
            + "bridge_id INTEGER NOT NULL DEFAULT 0, "
            + "group_id INTEGER NOT NULL DEFAULT 0, "
            + "direction TEXT, "
            + "content TEXT, "
            + "translated_content TEXT, "
            + "msg_type TEXT DEFAULT 'text', "
            + "sender_wa TEXT, "
            + "timestamp INTEGER NOT NULL, "
            + "consumed INTEGER DEFAULT 0"
            + ")";
    /**
     * consumed is the filter for both the read and the prune queries.
     */
    private static final String CREATE_INDEX =
            "CREATE INDEX IF NOT EXISTS idx_consumed ON " + TABLE + " (consumed)";

    /**
     * Volatile is required for the double-checked locking in getInstance to publish a fully built
     * instance.
     */
    private static volatile TrPushMessageDB sInstance;

    /**
     * One helper per process. The application context is kept so no Activity is leaked.
     */
    public static TrPushMessageDB getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TrPushMessageDB.class) {
                if (sInstance == null) {
                    sInstance = new TrPushMessageDB(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private TrPushMessageDB(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
        db.execSQL(CREATE_INDEX);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // no-op
    }

    /**
     * Insert a parsed push message; duplicates by id are ignored.
     */
    public void insertMessage(long messageId, int bridgeId, int groupId, String direction,
                              String content, String translatedContent, String msgType,
                              String senderWa, long timestamp) {
        // Errors are logged, never thrown, so push callbacks cannot fail on the database.
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("id", messageId);
            values.put("bridge_id", bridgeId);
            values.put("group_id", groupId);
            // Nulls are replaced with defaults for these columns. content and translated_content
            // are stored as given.
            values.put("direction", direction != null ? direction : "");
            values.put("content", content);
            values.put("translated_content", translatedContent);
            values.put("msg_type", msgType != null ? msgType : "text");
            values.put("sender_wa", senderWa != null ? senderWa : "");
            values.put("timestamp", timestamp);
            values.put("consumed", 0);
            // With CONFLICT_IGNORE, a message that has already been consumed is not reset to
            // unconsumed when it arrives again.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        } catch (Exception e) {
            Log.e(TAG, "insertMessage failed", e);
        }
    }

    /**
     * Read all unconsumed messages as a JSON array, then mark them consumed.
     * Read and mark happen in a single transaction.
     * Returns the messages read so far (possibly empty) on error.
     */
    public JSONArray consumeMessages() {
        // Any rows read before an error are still returned, but the transaction is not committed,
        // so they stay unconsumed and are returned again on the next call.
        JSONArray result = new JSONArray();
        SQLiteDatabase db = null;
        try {
            db = getWritableDatabase();
            db.beginTransaction();
            try {
                Cursor cursor = db.query(TABLE, null,
                        "consumed = 0", null,
                        null, null, "id ASC");
                if (cursor != null) {
                    try {
                        while (cursor.moveToNext()) {
                            JSONObject obj = new JSONObject();
                            obj.put("id", cursor.getLong(cursor.getColumnIndexOrThrow("id")));
                            obj.put("bridge_id", cursor.getLong(cursor.getColumnIndexOrThrow("bridge_id")));
                            obj.put("group_id", cursor.getLong(cursor.getColumnIndexOrThrow("group_id")));
                            obj.put("direction", cursor.getString(cursor.getColumnIndexOrThrow("direction")));
                            obj.put("content", cursor.getString(cursor.getColumnIndexOrThrow("content")));
                            obj.put("translated_content", cursor.getString(cursor.getColumnIndexOrThrow("translated_content")));
                            obj.put("msg_type", cursor.getString(cursor.getColumnIndexOrThrow("msg_type")));
                            obj.put("sender_wa", cursor.getString(cursor.getColumnIndexOrThrow("sender_wa")));
                            obj.put("timestamp", cursor.getLong(cursor.getColumnIndexOrThrow("timestamp")));
                            result.put(obj);
                        }
                    } finally {
                        cursor.close();
                    }
                }
                // The update uses the same filter as the read, inside one transaction, so no row
                // is marked without having been returned.
                if (result.length() > 0) {
                    // Mark as consumed; old consumed rows are pruned below
                    ContentValues cv = new ContentValues();
                    cv.put("consumed", 1);
                    // Inside the transaction, rows inserted by other connections after the read
                    // cannot slip in between the read and this update.
                    db.update(TABLE, cv, "consumed = 0", null);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            // Auto-prune: delete consumed rows older than 24h to prevent unbounded growth
            long cutoff = System.currentTimeMillis() - 24 * 60 * 60 * 1000;
            int pruned = db.delete(TABLE, "consumed = 1 AND timestamp < ?",
                    new String[]{String.valueOf(cutoff)});
            if (pruned > 0) Log.i(TAG, "cleaned up " + pruned + " old consumed messages");
        } catch (Exception e) {
            Log.e(TAG, "consumeMessages failed", e);
        }
        return result;
    }
}
