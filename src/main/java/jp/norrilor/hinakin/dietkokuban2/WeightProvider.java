/*
 * Exposes a SQLite database through a content provider with three tables: settings as name and
 * integer parameter pairs, and dated weight and step rows. Each table answers at a collection URI
 * and at that URI plus a numeric row id; the matcher maps these six forms to codes that every
 * operation switches on, and unmatched URIs raise IllegalArgumentException. onCreate opens the
 * database once and all operations share that handle. Insert, update and delete notify observers
 * of the affected URI, and query cursors register on the requested URI so they hear those changes.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashMap;

public class WeightProvider extends ContentProvider {

    static final String PROVIDER_NAME = "jp.norrilor.hinakin.dietkokuban2.WeightProvider";
    /**
     * Base URIs for the three tables; insert appends the new row id to these, so row 7 of the
     * weight table comes back as CONTENT_URI2 with /7 appended.
     */
    static final String URL1 = "content://" + PROVIDER_NAME + "/setting";
    static final Uri CONTENT_URI1 = Uri.parse(URL1);

    static final String URL2 = "content://" + PROVIDER_NAME + "/weight";
    static final Uri CONTENT_URI2 = Uri.parse(URL2);

    static final String URL3 = "content://" + PROVIDER_NAME + "/step";
    static final Uri CONTENT_URI3 = Uri.parse(URL3);

    /**
     * Column names shared by the schema, the projection map and callers; parameter, weight and
     * step are declared INT, and cdate is declared TEXT.
     */
    static final String _ID = "_id";
    static final String COLOUMN_NAME = "name";
    static final String COLOUMN_VALUE = "parameter";
    static final String COLOUMN_DATE = "cdate";
    static final String COLOUMN_WEIGHT = "weight";
    static final String COLOUMN_STEP = "step";

    static final String TABLE_NAME = "personaltable";
    static final String TABLE_NAME2 = "weighttable";
    static final String TABLE_NAME3 = "steptable";

    /**
     * In each table _id is INTEGER PRIMARY KEY, which SQLite treats as the rowid and assigns when
     * an insert omits it.
     */
    private static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY,name TEXT,parameter INT )";

    private static final String SQL_CREATE_ENTRIES2 =
            "CREATE TABLE " + TABLE_NAME2 + " (_id INTEGER PRIMARY KEY,cdate TEXT,weight INT )";

    private static final String SQL_CREATE_ENTRIES3 =
            "CREATE TABLE " + TABLE_NAME3 + " (_id INTEGER PRIMARY KEY,cdate TEXT,step INT )";

    private static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + TABLE_NAME;
    private static final String SQL_DELETE_ENTRIES2 =
            "DROP TABLE IF EXISTS " + TABLE_NAME2;
    private static final String SQL_DELETE_ENTRIES3 =
            "DROP TABLE IF EXISTS " + TABLE_NAME3;

    /**
     * Codes returned by the matcher; each table has a collection code and an id code, and every
     * switch below handles them in these pairs.
     */
    static final int SETTINGS = 1;
    static final int SETTING_ID = 2;
    static final int WEIGHTS = 3;
    static final int WEIGHT_ID = 4;
    static final int STEPS = 5;
    static final int STEP_ID = 6;

    static final UriMatcher uriMatcher;
    static{
        // NO_MATCH gives unknown URIs a code no case handles, so they reach the default branch.
        // The # wildcard matches only a numeric segment, so get(1) in the id branches is a run of
        // digits.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(PROVIDER_NAME, "setting", SETTINGS);
        uriMatcher.addURI(PROVIDER_NAME, "setting/#", SETTING_ID);
        uriMatcher.addURI(PROVIDER_NAME, "weight", WEIGHTS);
        uriMatcher.addURI(PROVIDER_NAME, "weight/#", WEIGHT_ID);
        uriMatcher.addURI(PROVIDER_NAME, "step", STEPS);
        uriMatcher.addURI(PROVIDER_NAME, "step/#", STEP_ID);
    }

    /**
     * Database specific constant declarations
     */

    private SQLiteDatabase db;
    /**
     * Raising DATABASE_VERSION makes the helper run onUpgrade, which drops and recreates all three
     * tables.
     */
    static final String DATABASE_NAME = "weightset";
    private static final int DATABASE_VERSION = 1;

    @Override
    public boolean onCreate() {
        Context context = getContext();
        // getWritableDatabase creates the file and runs the helper's onCreate on first use; the
        // handle is kept for the provider's life and shared by every operation.
        WeightOpenHelper dbHelper = new WeightOpenHelper(context);
        /**
         * Create a write able database which will trigger its
         * creation if it doesn't already exist.
         */
        db = dbHelper.getWritableDatabase();
        return (db == null)? false:true;
    }

    // SQLiteOpenHelperを使ってデータの準備をする。
    private static class WeightOpenHelper extends SQLiteOpenHelper{

        WeightOpenHelper(Context context){
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }
        // テーブルを新しく作成する
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file does not yet exist, creating all three tables
            // together.
            db.execSQL(SQL_CREATE_ENTRIES);
            db.execSQL(SQL_CREATE_ENTRIES2);
            db.execSQL(SQL_CREATE_ENTRIES3);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            // Drops every table before recreating them, so stored settings, weights and steps are
            // discarded on any version change.
            db.execSQL(SQL_DELETE_ENTRIES);
            db.execSQL(SQL_DELETE_ENTRIES2);
            db.execSQL(SQL_DELETE_ENTRIES3);
            onCreate(db);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long rowID;
        // Collection and id URIs insert the same way; the id segment is not used and the row's _id
        // comes from the values or from SQLite.
        switch (uriMatcher.match(uri)) {
            case SETTINGS:
            case SETTING_ID:
                rowID = db.insert(TABLE_NAME, null, values);
                // db.insert returns -1 on failure and assigned rowids start at 1, so only a
                // positive id counts as success; anything else falls through to the SQLException
                // below.
                if (rowID > 0) {
                    Uri _uri = ContentUris.withAppendedId(CONTENT_URI1, rowID);
                    getContext().getContentResolver().notifyChange(_uri, null);
                    return _uri;
                }
                break;
            case WEIGHTS:
            case WEIGHT_ID:
                rowID = db.insert(TABLE_NAME2, null, values);
                if (rowID > 0) {
                    Uri _uri2 = ContentUris.withAppendedId(CONTENT_URI2, rowID);
                    getContext().getContentResolver().notifyChange(_uri2, null);
                    return _uri2;
                }
                break;
            case STEPS:
            case STEP_ID:
                rowID = db.insert(TABLE_NAME3, null, values);
                if (rowID > 0) {
                    Uri _uri3 = ContentUris.withAppendedId(CONTENT_URI3, rowID);
                    getContext().getContentResolver().notifyChange(_uri3, null);
                    return _uri3;
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }
        // Reached only when a matched insert returned a non-positive row id.
        throw new SQLException("Failed to add a record into " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setStrict(true);

        String actual_sort;
        switch (uriMatcher.match(uri)) {
            case SETTINGS:
                qb.setTables(TABLE_NAME);
                // One projection map serves all three tables and lists the columns of all of them,
                // so a column the chosen table lacks passes the map but SQLite then rejects the
                // query.
                qb.setProjectionMap(weightProjectionMap);
                // A null or empty sortOrder falls back to name here and to cdate for the weight
                // and step tables.
                actual_sort = (sortOrder != null && !sortOrder.equals("")? sortOrder : COLOUMN_NAME);
                break;
            case SETTING_ID:
                qb.setTables(TABLE_NAME);
                qb.setProjectionMap(weightProjectionMap);
                // The id branches add _id=<segment> to any caller selection, so the URI for
                // setting 5 limits the query to row 5.
                qb.appendWhere( _ID + "=" + uri.getPathSegments().get(1));
                actual_sort = (sortOrder != null && !sortOrder.equals("")? sortOrder : COLOUMN_NAME);
                break;
            case WEIGHTS:
                qb.setTables(TABLE_NAME2);
                qb.setProjectionMap(weightProjectionMap);
                actual_sort = (sortOrder != null && !sortOrder.equals("")? sortOrder : COLOUMN_DATE);
                break;
            case WEIGHT_ID:
                qb.setTables(TABLE_NAME2);
                qb.setProjectionMap(weightProjectionMap);
                qb.appendWhere( _ID + "=" + uri.getPathSegments().get(1));
                actual_sort = (sortOrder != null && !sortOrder.equals("")? sortOrder : COLOUMN_DATE);
                break;
            case STEPS:
                qb.setTables(TABLE_NAME3);
                qb.setProjectionMap(weightProjectionMap);
                actual_sort = (sortOrder != null && !sortOrder.equals("")? sortOrder : COLOUMN_DATE);
                break;
            case STEP_ID:
                qb.setTables(TABLE_NAME3);
                qb.setProjectionMap(weightProjectionMap);
                qb.appendWhere( _ID + "=" + uri.getPathSegments().get(1));
                actual_sort = (sortOrder != null && !sortOrder.equals("")? sortOrder : COLOUMN_DATE);
                break;
            default:
                throw new IllegalArgumentException("Invalid URI " + uri);
        }

        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, actual_sort);
        // The cursor listens on the requested URI and its descendants, so a cursor on the weight
        // URI also hears the change notified for weight row 7 after an insert.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Maps each column name to itself; the builder rejects requested columns absent from it, so a
     * new column must be added here before queries can project it.
     */
    private static final HashMap<String, String> weightProjectionMap;
    static {
        weightProjectionMap = new HashMap<String, String>();
        weightProjectionMap.put(_ID, _ID);
        weightProjectionMap.put(COLOUMN_NAME, COLOUMN_NAME);
        weightProjectionMap.put(COLOUMN_VALUE, COLOUMN_VALUE);
        weightProjectionMap.put(COLOUMN_DATE, COLOUMN_DATE);
        weightProjectionMap.put(COLOUMN_WEIGHT, COLOUMN_WEIGHT);
        weightProjectionMap.put(COLOUMN_STEP, COLOUMN_STEP);
    }

    @Override
    public String getType(Uri uri) {

        // No MIME type is reported for any URI.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        switch (uriMatcher.match(uri)){
            case SETTINGS:
                // A collection URI with a null selection deletes every row of the table.
                count = db.delete(TABLE_NAME, selection, selectionArgs);
                break;
            case SETTING_ID:
                String id = uri.getPathSegments().get(1);
                // Id URIs delete only that row, ANDed with any caller selection in parentheses:
                // weight row 3 with cdate=? becomes _id = 3 AND (cdate=?).
                count = db.delete( TABLE_NAME, _ID + " = " + id + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case WEIGHTS:
                count = db.delete(TABLE_NAME2, selection, selectionArgs);
                break;
            case WEIGHT_ID:
                String id2 = uri.getPathSegments().get(1);
                count = db.delete( TABLE_NAME2, _ID + " = " + id2 + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case STEPS:
                count = db.delete(TABLE_NAME3, selection, selectionArgs);
                break;
            case STEP_ID:
                String id3 = uri.getPathSegments().get(1);
                count = db.delete( TABLE_NAME3, _ID + " = " + id3 + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }
        // Observers are notified on the requested URI even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        // Same routing as delete: collection URIs update rows matching the selection, or all rows
        // when it is null, and id URIs narrow to _id plus the selection.
        switch (uriMatcher.match(uri)){
            case SETTINGS:
                count = db.update(TABLE_NAME, values, selection, selectionArgs);
                break;
            case SETTING_ID:
                count = db.update(
                        TABLE_NAME, values,
                        _ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case WEIGHTS:
                count = db.update(TABLE_NAME2, values, selection, selectionArgs);
                break;
            case WEIGHT_ID:
                count = db.update(
                        TABLE_NAME2, values,
                        _ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            case STEPS:
                count = db.update(TABLE_NAME3, values, selection, selectionArgs);
                break;
            case STEP_ID:
                count = db.update(
                        TABLE_NAME3, values,
                        _ID + " = " + uri.getPathSegments().get(1) + (!TextUtils.isEmpty(selection) ? " AND (" + selection + ')' : ""), selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri );
        }
        // Returns SQLite's affected-row count after notifying, even for updates that changed no
        // rows.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
