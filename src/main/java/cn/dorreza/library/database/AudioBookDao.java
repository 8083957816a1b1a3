/*
 * Stores recorded audio-book entries in table "_record" of the private database "fflibrary.db",
 * one row per recording, keyed by its first audio URL. insert, deleteByUrl and queryAll each run
 * the CREATE TABLE IF NOT EXISTS statement before their own SQL, so the table appears on first
 * use. update does not run it, so one of the others must have run first. update and delete match
 * rows by audiourl, and queryAll rebuilds AudioBook objects that each hold a one-element URL list.
 */
package cn.dorreza.library.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.dorreza.library.model.AudioBook;

import java.util.ArrayList;

public class AudioBookDao {
    private SQLiteDatabase database;
    private String tableName = "record";
    /**
     * The table name gets a leading underscore here and in every query, so the stored table is
     * "_record" while tableName stays "record".
     */
    private final String createTableSql =
            "CREATE table IF NOT EXISTS _" + tableName + " (" +
            "_id INTEGER PRIMARY KEY AUTOINCREMENT,title TEXT," +
            "isbn TEXT,bookimg TEXT,audiourl TEXT " +
            ",audiotime INTEGER,audiocreatedate INTEGER," +
            "audiodes TEXT)";
    private static AudioBookDao instance;

    public AudioBookDao(final Context context) {
        this.database = context.openOrCreateDatabase("fflibrary.db", Context.MODE_PRIVATE, null);
    }

    /**
     * Keeps the first instance created and ignores the context passed on later calls; the
     * constructor is still public, so other instances can open the same database.
     */
    public static AudioBookDao getInstance(final Context context){
        if (instance==null){
            instance=new AudioBookDao(context);
        }
        return instance;
    }

    public void insert(AudioBook audioBook) {
        database.execSQL(createTableSql);
        final String sql = "insert into _" + tableName + " (title,isbn,bookimg,audiourl,audiotime,audiocreatedate,audiodes) values(?,?,?,?,?,?,?)";
        // Only the first entry of the URL list is stored, so the list must hold at least one URL;
        // that URL is the key later used by update and deleteByUrl.
        database.execSQL(sql, new Object[] {
                audioBook.getAudioTitle(),
                audioBook.getAudioBookISBN(),
                audioBook.getAudioBookImg2(),
                audioBook.getAudioUrlList().get(0),
                audioBook.getAudioTime(),
                audioBook.getAudioCreateDate(),
                audioBook.getAudioDes()
        });
    }

    public void deleteByUrl(String audiourl){
        database.execSQL(createTableSql);
        String DELETE_DATA = "DELETE FROM _" + tableName+ " WHERE audiourl=?";
        // String.valueOf turns a null URL into the text "null", so a null argument deletes only
        // rows whose audiourl is that text.
        database.execSQL(DELETE_DATA, new Object[]{String.valueOf(audiourl)});
    }

    public void update(AudioBook audioBook){
        // Only title and audiodes change, on every row whose audiourl equals the book's first URL.
        ContentValues cv = new ContentValues();
        cv.put("title", audioBook.getAudioTitle());
        cv.put("audiodes",audioBook.getAudioDes());
        String where = "audiourl=?";
        database.update("_"+tableName, cv, where, new String[]{String.valueOf(audioBook.getAudioUrlList().get(0))});
    }

    public ArrayList<AudioBook> queryAll(){
        ArrayList<AudioBook> list=new ArrayList<AudioBook>();
        database.execSQL(createTableSql);
        //查询结果集
        Cursor c=null;
        // Descending _id puts the most recent insert first.
        String sql="SELECT * from _"+tableName+" ORDER BY _id DESC";
        c = database.rawQuery(sql , null);
        //返回实体
        while(c.moveToNext()) {
            AudioBook entity=new AudioBook();
            entity.setAudioTitle(c.getString(c.getColumnIndex("title")));
            entity.setAudioBookISBN(c.getString(c.getColumnIndex("isbn")));
            entity.setAudioBookImg(c.getString(c.getColumnIndex("bookimg")));
            entity.setAudioDes(c.getString(c.getColumnIndex("audiodes")));
            entity.setAudioTime(c.getLong(c.getColumnIndex("audiotime")));
            entity.setAudioCreateDate(c.getLong(c.getColumnIndex("audiocreatedate")));
            ArrayList<String> audioUrl = new ArrayList<String>();
            audioUrl.add( c.getString(c.getColumnIndex("audiourl")));
            entity.setAudioUrlList(audioUrl);
            list.add(entity);
        }
        c.close();

        return list;
    }

}
