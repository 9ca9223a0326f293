/*
 * Declares the Room database that hands out the DataItemDao and keeps one process-wide instance of
 * it. Callers go through Companion.getDatabase, which builds the database on first use from the
 * application context under the file name "word_database". It stores the result in the static
 * field that getInstance and setInstance read and write.
 */
package solutions.tally.gettallydata.Changes.Database;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class DataBase extends RoomDatabase {

    public abstract DataItemDao dataItemDao();

    // Shared database instance, created lazily by Companion.getDatabase
    private static DataBase instance;

    public static final Companion Companion = new Companion();

    public static final void setInstance(DataBase dataBase) {
        instance = dataBase;
    }

    public static final DataBase getInstance() {
        return instance;
    }

    public static final class Companion {

        public final DataBase getDatabase(Context context) {
            DataBase instance = DataBase.getInstance();
            if (instance != null) {
                return instance;
            }
            // The second null check under the lock stops two threads that both saw null from
            // building two databases, so the thread that enters second returns the first thread's
            // instance.
            synchronized (this) {
                instance = DataBase.getInstance();
                if (instance != null) {
                    return instance;
                }
                RoomDatabase.Builder<DataBase> builder = Room.databaseBuilder(context.getApplicationContext(), DataBase.class, "word_database");
                builder.allowMainThreadQueries();
                DataBase db = builder.build();
                setInstance(db);
                return db;
            }
        }

        private Companion() {
        }
    }
}
