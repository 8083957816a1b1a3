/*
 * Copies the bundled city database from a raw resource into the app's data folder the first time
 * it is opened, then opens it with SQLite. Callers run open() to make sure the file exists and
 * close() to release this helper's handle. The copied file is then opened again by path elsewhere.
 */
package cn.dorreza.library.selectcity.citylist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.drabeto.borrow.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 城市selectcity数据库定义
 */
public class CityDbHelper {

    /**
     * Built from the platform data directory plus the package folder; every reader of the city
     * database appends "/fflibrary.db" to it.
     */
    public static final String dbDirectory = "/data" + Environment.getDataDirectory()
            .getAbsolutePath() + "/com.drabeto.borrow";
    private SQLiteDatabase database;
    /**
     * Copy chunk of 400,000 bytes; the raw resource is streamed through it until read returns no
     * more data.
     */
    private final int copyBufferSize = 400 * 1000;
    private Context context;

    public CityDbHelper(Context context) {

        this.context = context;
    }

    public void open() {

        database = copyAndOpen(dbDirectory + "/fflibrary.db");
    }

    /**
     * 从res/raw里copy数据库
     */
    private SQLiteDatabase copyAndOpen(String dbFile) {

        File file = new File(dbFile);
        // An existing file is never overwritten: nothing is copied or opened here, and the current
        // field value is returned, which is null on a new helper.
        if (!file.exists()) {
            InputStream inputStream = context.getResources().openRawResource(R.raw.flibrary);
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(dbFile);
                byte[] buffer = new byte[copyBufferSize];
                int count = 0;
                while ((count = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, count);
                }
                outputStream.close();
                inputStream.close();
                // Both streams are closed before SQLite opens the file, so it reads the fully
                // written copy; the second close in finally does nothing more.
                return (database = SQLiteDatabase.openOrCreateDatabase(dbFile, null));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A partly written file is removed so that the next open fails the exists check
                // and copies again.
                file.delete();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return database;
    }

    /**
     * 关闭数据库
     */
    public void close() {

        if (database != null && database.isOpen()) {
            database.close();
        }
    }
}
