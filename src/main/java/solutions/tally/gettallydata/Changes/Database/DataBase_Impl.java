/*
 * Concrete Room database behind DataBase, with one table, tbl_DataItem, that holds ledger items.
 * createOpenHelper wires a RoomOpenHelper delegate that creates the table on first open, drops it
 * on destructive migration, checks that the live table matches the expected columns, and forwards
 * lifecycle events to any registered callbacks. The invalidation tracker watches the same table,
 * and dataItemDao lazily creates the single DAO bound to this database.
 */
package solutions.tally.gettallydata.Changes.Database;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public final class DataBase_Impl extends DataBase {
  private volatile DataItemDao _dataItemDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // Schema version 1. createAllTables, onValidateSchema and the insert and query SQL in
    // DataItemDao_Impl all assume the same five columns, so a column change has to be made in all
    // of them together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `tbl_DataItem` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `name` TEXT NOT NULL, `openingBalance` TEXT NOT NULL, `closingBalance` TEXT NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Stores the same string that is passed to RoomOpenHelper below. The two must stay equal,
        // because Room compares the stored value with it when the database opens and throws if
        // they differ.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'b8f4e2cf95d05085d53df6539a48c703')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Dropping the table loses all its rows, and callbacks hear of it through
        // onDestructiveMigration only after the table is gone.
        _db.execSQL("DROP TABLE IF EXISTS `tbl_DataItem`");
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        DataBase_Impl.this.internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape: id is the only primary-key column (position 1), every column is NOT NULL
        // with no default, and there are no foreign keys or indices. TableInfo.read must yield an
        // equal description, or validation fails with both descriptions in the message.
        final HashMap<String, TableInfo.Column> _columnsTbl_DataItem = new HashMap<String, TableInfo.Column>(5);
        _columnsTbl_DataItem.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsTbl_DataItem.put("type", new TableInfo.Column("type", "INTEGER", true, 0, null, 1));
        _columnsTbl_DataItem.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
        _columnsTbl_DataItem.put("openingBalance", new TableInfo.Column("openingBalance", "TEXT", true, 0, null, 1));
        _columnsTbl_DataItem.put("closingBalance", new TableInfo.Column("closingBalance", "TEXT", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysTbl_DataItem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesTbl_DataItem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoTbl_DataItem = new TableInfo("tbl_DataItem", _columnsTbl_DataItem, _foreignKeysTbl_DataItem, _indicesTbl_DataItem);
        final TableInfo _existingTbl_DataItem = TableInfo.read(_db, "tbl_DataItem");
        if (!_infoTbl_DataItem.equals(_existingTbl_DataItem)) {
          return new RoomOpenHelper.ValidationResult(false, "tbl_DataItem(solutions.tally.gettallydata.ledger.model.LedgerItem).\n"
                  + " Expected:\n" + _infoTbl_DataItem + "\n"
                  + " Found:\n" + _existingTbl_DataItem);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "b8f4e2cf95d05085d53df6539a48c703", "47f1968907bb0b858f9efeba7e182f43");
    // The open helper gets the file name and the callback above, and the factory in the
    // configuration picks the concrete SQLite implementation.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfig.name(config.name);
    _sqliteConfig.callback(_openCallback);
    final SupportSQLiteOpenHelper.Configuration _db = _sqliteConfig.build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_db);
    return _helper;
  }

  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Rows are deleted inside a transaction. Afterwards a full WAL checkpoint runs, and VACUUM
    // shrinks the file only once no transaction is open, because VACUUM cannot run inside one.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `tbl_DataItem`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only tbl_DataItem is tracked, with no shadow tables and no views.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "tbl_DataItem");
  }

  @Override
  public DataItemDao dataItemDao() {
    // Double-checked creation: the volatile field lets the fast path skip the lock, and the
    // recheck inside the lock keeps a single DAO instance per database.
    if (_dataItemDao != null) {
      return _dataItemDao;
    } else {
      synchronized(this) {
        if(_dataItemDao == null) {
          _dataItemDao = new DataItemDao_Impl(this);
        }
        return _dataItemDao;
      }
    }
  }
}
