/*
 * Stores the app's local users in one SQLite table, users, which is created on first open and
 * dropped and rebuilt on any version change. insertUser adds rows and lets SQLite assign the
 * integer id, which starts at 1 in an empty table. updateUser rewrites only the confirmed and
 * confirmdate columns of a row found by that id. getData returns a whole row by id, and
 * getAllUsers returns only the userid column of every row.
 */
package renvatec.patrick.ilostmykeys2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DBHelper extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "ilostmykeys.db";
    public static final String USERS_TABLE_NAME = "users";

    public DBHelper(Context context) {
        // Version 1; raising this number makes onUpgrade drop the table, so every stored user and
        // its confirmed state would be lost.
        super(context, DATABASE_NAME, null, 1);
    }

    /**
     * Column order matters: callers of getData read columns by index, and HomePage reads index 2
     * as the confirmed flag.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // column 1 is the id the server answered at registration
        db.execSQL("create table users (id integer primary key, userid text, confirmed text, confirmdate text, flag1 text, flag2 text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS users");
        onCreate(db);
    }

    /**
     * id is left out so SQLite assigns the next rowid; the row id that insert returns is not used.
     */
    public void insertUser(String userid, String confirmed, String confirmdate, String flag1, String flag2) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("userid", userid);
        contentValues.put("confirmed", confirmed);
        contentValues.put("confirmdate", confirmdate);
        contentValues.put("flag1", flag1);
        contentValues.put("flag2", flag2);
        this.getWritableDatabase().insert(USERS_TABLE_NAME, null, contentValues);
    }

    /**
     * Only the two confirmation columns change; an id with no row updates nothing and raises no
     * error.
     */
    public void updateUser(int id, String confirmed, String confirmdate) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("confirmed", confirmed);
        contentValues.put("confirmdate", confirmdate);
        this.getWritableDatabase().update(USERS_TABLE_NAME, contentValues, "id = ?", new String[] { Integer.toString(id) });
    }

    /**
     * The caller owns the cursor: it must move to the first row before reading and then close it;
     * for an unknown id the cursor is empty and moveToFirst returns false.
     */
    public Cursor getData(int id) {
        return this.getReadableDatabase().rawQuery("select * from users where id = ?", new String[] { Integer.toString(id) });
    }

    /**
     * The list size is the number of local users, which is what HomePage counts to pick its next
     * screen.
     */
    public ArrayList<String> getAllUsers() {
        ArrayList<String> array_list = new ArrayList<String>();
        Cursor res = this.getReadableDatabase().rawQuery("select userid from users", null);
        while (res.moveToNext()) {
            array_list.add(res.getString(0));
        }
        res.close();
        return array_list;
    }
}
