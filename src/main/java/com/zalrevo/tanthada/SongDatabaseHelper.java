/*
 * Stores song metadata in a local SQLite table keyed by song id. It can add a row, test whether an
 * id exists, return all rows, and remove a row together with its file on disk.
 */
package com.zalrevo.tanthada;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class SongDatabaseHelper extends SQLiteOpenHelper {

    public SongDatabaseHelper(Context context) {
        super(context,"MySchoolImageDB.db",null,1);
    }
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table myimagetable(id  text primary key,songs_name text,singer text,music text,lyric text,album text)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so every stored row is lost.
        db.execSQL("DROP TABLE IF EXISTS myimagetable");
        onCreate(db);
    }

    public void insertSong(String id, String songs_name , String singer, String music, String lyric, String album)
    {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("id", id);
        cv.put("songs_name", songs_name);
        cv.put("singer", singer);
        cv.put("music", music);
        cv.put("lyric", lyric);
        cv.put("album", album);

        // SQLiteDatabase.insert returns -1 instead of throwing when the id already exists. The
        // result is ignored, so a duplicate insert leaves the first row unchanged.
        db.insert("myimagetable",null,cv);
    }

    public boolean hasSong(String id)
    {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM myimagetable where id = ?;",new String[]{String.valueOf(id)});
        int count=c.getCount();
        c.close();
        if(count==0) {
            return false;
        } else {
            return true;
        }
    }

    public void deleteSong(String id, String filePath)
    {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("SELECT * FROM myimagetable where id = ?;",new String[]{String.valueOf(id)});
        c.moveToNext();
        c.close();

        // The file is removed before the row. A missing file is skipped and the row is still
        // deleted.
        File fd = new File(filePath);
        if(fd.exists())
        {
            fd.delete();
        }
        db.delete("myimagetable","id=?",new String[]{String.valueOf(id)});
        db.close();
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor getAllSongs()
    {
        SQLiteDatabase db = getWritableDatabase();
        Cursor c = db.rawQuery("select * from myimagetable",null);
        return c;
    }

}
