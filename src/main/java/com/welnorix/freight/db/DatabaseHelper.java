/*
 * SQLite store, table msg, of shipping notes keyed by the pair shippingNoteNumber and
 * serialNumber, with an optional remark. Callers use the shared instance from getInstance and call
 * openReadLink before anything that writes through the cached mDB: delete, the update methods and
 * the batch insert. The single-row insert and the queries open their own connection with
 * getWritableDatabase or getReadableDatabase. The batch insert looks each pair up with query, then
 * either updates the existing row or inserts a new one, so repeated pairs do not pile up through
 * that path.
 */
package com.welnorix.freight.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.welnorix.freight.entity.DataModel;

import java.util.ArrayList;
import java.util.List;

/**
 * 提供SQLiteOpenHelper类，封装了创建和管理数据库的方法，我们通常会创建一个继承它的子类
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "Library"; //数据库名字
    private static final int DATABASE_VERSION = 1; //数据库版本
    private static final String TABLE_NAME = "msg"; //数据库表名

    /**
     * Shared instance from getInstance. It is built with the first Context passed, and later calls
     * return it whatever their argument.
     */
    private static DatabaseHelper mHelper = null;
    /**
     * Connection cached by openReadLink. delete, every update overload and insert(List) write
     * through it rather than calling getWritableDatabase.
     */
    private SQLiteDatabase mDB = null;

    /**
     * id INTEGER PRIMARY KEY makes id the SQLite rowid, so the value insert returns is the new
     * row's id. The table declares no uniqueness on the shipping note and serial number pair; only
     * insert(List) checks for an existing pair before writing.
     */
    String sql = "CREATE TABLE msg(id INTEGER PRIMARY KEY, shippingNoteNumber VARCHAR, serialNumber VARCHAR, remark VARCHAR, shippingNoteInfo VARCHAR)";


    /**
     * 构造函数
     *
     * @param context
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    public static DatabaseHelper getInstance(Context context) {
        if (mHelper == null) {
            mHelper = new DatabaseHelper(context);
        }
        return mHelper;
    }

    public SQLiteDatabase openReadLink() {//返回一个可读的SQLiteDatabase对象
        // Reopens only when no connection is cached or the cached one was closed. It goes through
        // mHelper, so getInstance must have run first.
        if (mDB == null || !mDB.isOpen()) {
            mDB = mHelper.getReadableDatabase();
        }
        return mDB;
    }

    /**
     * 该函数是在数据库第一次被创建时执行，例如这里提供一些创建表格，初始化的数据
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // 当第一次创建数据库时才会调用此函数，一般将创建表的命令写在此处
        db.execSQL(sql);
    }

    /**
     * 该函数是在数据库的版本发生变化时会被调用
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //一般在实际项目中是不能这样做的，正确的做法是加入判断，如果该表不存在，再创建它
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        // Dropping and recreating the table discards every stored row whenever DATABASE_VERSION
        // goes up.
        onCreate(db);
    }

    /**
     * 插入
     *
     * @param shippingNote_number
     * @param serial_number
     * @param shippingNoteInfo
     */
    public long insert(String shippingNote_number, String serial_number, String shippingNoteInfo) {
        // Writes three columns and leaves remark NULL, unlike insert(List), which stores an empty
        // string. Returns the new row id, or -1 if SQLite rejects the row. It does not look for an
        // existing row with the same pair.
        SQLiteDatabase db = getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("shippingNoteNumber", shippingNote_number);
        cv.put("serialNumber", serial_number);
        cv.put("shippingNoteInfo", shippingNoteInfo);


        // 第一个参数是表名，第二个参数是强行插入null值得数据列的列名，一般用不到这个功能,第三个参数是一个ContentValues对象
        return db.insert(TABLE_NAME, null, cv);
    }

    public List<DataModel> query(String shippingNoteNumber, String serialNumber) {
        List<DataModel> list = new ArrayList();
        DataModel model;
        String sqlWhere = "SELECT * FROM msg WHERE shippingNoteNumber = ? and serialNumber = ?";
        String[] args = new String[]{shippingNoteNumber, serialNumber};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlWhere, args);
        // From before the first row, moveToNext lands on row one. The loop stops on isLast, so an
        // empty result gives an empty list.
        if (cursor.moveToNext()) {
            while (true) {
                model = new DataModel();
                model.setId(cursor.getInt(cursor.getColumnIndex("id")));
                model.setSerialNumber(cursor.getString(cursor.getColumnIndex("serialNumber")));
                model.setShippingNoteNumber(cursor.getString(cursor.getColumnIndex("shippingNoteNumber")));
                model.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                model.setShippingNoteInfo(cursor.getString(cursor.getColumnIndex("shippingNoteInfo")));
                list.add(model);
                if (cursor.isLast()) {
                    break;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    /**
     * Same loop as the two-key query, but id is not read from the cursor, so the models carry no
     * row id.
     */
    public List<DataModel> query(String shippingNoteNumber) {
        List<DataModel> list = new ArrayList();
        String sqlWhere = "SELECT * FROM msg WHERE shippingNoteNumber = ?";
        String[] args = new String[]{shippingNoteNumber};
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(sqlWhere, args);
        if (cursor.moveToNext()) {
            while (true) {
                DataModel model = new DataModel();
                model.setSerialNumber(cursor.getString(cursor.getColumnIndex("serialNumber")));
                model.setShippingNoteNumber(cursor.getString(cursor.getColumnIndex("shippingNoteNumber")));
                model.setShippingNoteInfo(cursor.getString(cursor.getColumnIndex("shippingNoteInfo")));
                model.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                list.add(model);
                if (cursor.isLast()) {
                    break;
                }
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }

    public List<DataModel> queryAll() {
        List<DataModel> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        // Null columns, selection and ordering select every column of every row, in whatever order
        // SQLite returns them. moveToFirst is false on an empty table, which gives an empty list.
        Cursor cursor = db.query(false, TABLE_NAME, null, null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                DataModel model = new DataModel();
                model.setSerialNumber(cursor.getString(cursor.getColumnIndex("serialNumber")));
                model.setShippingNoteNumber(cursor.getString(cursor.getColumnIndex("shippingNoteNumber")));
                model.setShippingNoteInfo(cursor.getString(cursor.getColumnIndex("shippingNoteInfo")));
                model.setRemark(cursor.getString(cursor.getColumnIndex("remark")));
                list.add(model);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return list;
    }

    public void delete(String shippingNoteNumber, String serialNumber) {
        String[] whereArgs = {shippingNoteNumber, serialNumber};
        if (mDB != null) {
            // Acts only once openReadLink has cached a connection; before that, the call returns
            // without deleting.
            mDB.delete(TABLE_NAME, "shippingNoteNumber = ? and serialNumber = ?", whereArgs);
        }
    }

    public void update(int id, String shippingNoteNumber, String serialNumber, String shippingNoteInfo) {
        String[] whereArgs = {Integer.toString(id)};
        ContentValues cv = new ContentValues();
        cv.put("shippingNoteNumber", shippingNoteNumber);
        cv.put("serialNumber", serialNumber);
        cv.put("shippingNoteInfo", shippingNoteInfo);
        if (mDB != null) {
            // Rewrites the three columns of the row with this id and leaves remark untouched. Like
            // delete, it does nothing until openReadLink has run.
            mDB.update(TABLE_NAME, cv, "id = ?", whereArgs);
        }

    }

    /**
     * No bind arguments are passed, so any values in whereClause must already be literal in the
     * string.
     */
    public int update(DataModel model, String whereClause) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("shippingNoteNumber", model.getShippingNoteNumber());
        initialValues.put("serialNumber", model.getSerialNumber());
        initialValues.put("shippingNoteInfo", model.getShippingNoteInfo());

        // Returns the number of rows changed. remark is not among the values, so it keeps its
        // stored content.
        return mDB.update(TABLE_NAME, initialValues, whereClause, null);
    }

    // 使用绑定参数更新，避免拼接SQL
    private int update(DataModel model, String whereClause, String[] whereArgs) {
        ContentValues initialValues = new ContentValues();
        initialValues.put("shippingNoteNumber", model.getShippingNoteNumber());
        initialValues.put("serialNumber", model.getSerialNumber());
        initialValues.put("shippingNoteInfo", model.getShippingNoteInfo());

        return mDB.update(TABLE_NAME, initialValues, whereClause, whereArgs);
    }

    /**
     * Upserts each model keyed on shippingNoteNumber and serialNumber and returns the id of the
     * last row handled; an empty list returns the initial -1. mDB must already be cached by
     * openReadLink.
     */
    public long insert(List<DataModel> msgList) {

        long id = -1;
        for (int i = 0; i < msgList.size(); i++) {
            DataModel model = msgList.get(i);
            String whereClause = "shippingNoteNumber = ? and serialNumber = ?";
            String[] whereArgs = {model.getShippingNoteNumber(), model.getSerialNumber()};

            // Existing rows are found through query, which reads through getReadableDatabase,
            // while writes go through mDB.
            List<DataModel> items = query(model.getShippingNoteNumber(), model.getSerialNumber());
            if (items.size() > 0) {
                update(model, whereClause, whereArgs);
                // On a match, every row with that pair is updated and the first match's id is
                // reported; remark keeps its stored value.
                id = items.get(0).getId();
            } else {
                ContentValues initialValues = new ContentValues();
                initialValues.put("shippingNoteNumber", model.getShippingNoteNumber());
                initialValues.put("serialNumber", model.getSerialNumber());
                initialValues.put("shippingNoteInfo", model.getShippingNoteInfo());
                // An empty or null remark is stored as an empty string, so rows written by this
                // path hold no NULL remark.
                initialValues.put("remark", TextUtils.isEmpty(model.getRemark()) ? "" : model.getRemark());
                id = mDB.insert(TABLE_NAME, "", initialValues);
                // A failed insert stops the loop and returns -1. Rows written for earlier models
                // stay, since no transaction wraps the loop.
                if (id == -1) {
                    return id;
                }
            }
        }
        return id;
    }

}
