/*
 * A Room database holding FileEntity rows in app.db, reached through one process-wide instance.
 * getInstance uses double-checked locking on a volatile field, so concurrent first callers build
 * only one database. It passes the application context, so no activity is held. DateConverter
 * stores Date columns as epoch milliseconds, keeping null as null both ways.
 */
package videodownloader.pinterest.video.download.pinterestdownloader.data;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverter;
import androidx.room.TypeConverters;

import java.util.Date;

import app.data.dao.FileDao;
import app.data.entity.FileEntity;

/**
 * Version 1 with no migrations on the builder, so a change to FileEntity's columns needs a new
 * version and a migration.
 */
@Database(entities = {FileEntity.class}, version = 1, exportSchema = false)
@TypeConverters(AppDatabase.DateConverter.class)
public abstract class AppDatabase extends RoomDatabase {
    private static volatile AppDatabase instance;

    public abstract FileDao fileDao();

    public static AppDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (AppDatabase.class) {
                if (instance == null) {
                    instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "app.db").build();
                }
            }
        }
        return instance;
    }

    public static class DateConverter {
        @TypeConverter
        public static Long toTime(Date date) {
            return date == null ? null : date.getTime();
        }

        @TypeConverter
        public static Date toDate(Long time) {
            return time == null ? null : new Date(time);
        }
    }
}
