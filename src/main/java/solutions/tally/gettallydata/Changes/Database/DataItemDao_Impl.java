/*
 * Implements DataItemDao with SQL over tbl_DataItem, using the RoomDatabase passed in. Writes go
 * through a reusable insertion adapter or a shared delete statement, and each write is wrapped in
 * its own transaction. The two lookups bind the type to the same select, walk the cursor and copy
 * each row's five columns into a new LedgerItem. Cursors and pooled query objects are released in
 * finally blocks, so a failed read still frees them.
 */
package solutions.tally.gettallydata.Changes.Database;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import solutions.tally.gettallydata.ledger.model.LedgerItem;

public final class DataItemDao_Impl implements DataItemDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<LedgerItem> __insertionAdapterOfDataItem;

    /**
     * Compiled once and shared, so every acquire must be paired with a release after use.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByType;

    public DataItemDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfDataItem = new EntityInsertionAdapter<LedgerItem>(__db) {
            @Override
            public String createQuery() {
                // nullif turns an id of 0 into NULL, so SQLite's AUTOINCREMENT assigns a fresh id.
                // For example, an item with id 0 gets the next free id, while an item with id 7 is
                // stored as 7, and if 7 already exists OR ABORT makes the insert throw.
                return "INSERT OR ABORT INTO `tbl_DataItem` (`id`,`type`,`name`,`openingBalance`,`closingBalance`) VALUES (nullif(?, 0),?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, LedgerItem value) {
                stmt.bindLong(1, value.getId());
                stmt.bindLong(2, value.getType());
                // A null name, opening balance or closing balance is bound as NULL, which the NOT
                // NULL columns reject, so the insert throws instead of storing the row.
                if (value.getName() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getName());
                }
                if (value.getOpeningBal() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getOpeningBal());
                }
                if (value.getClosingBal() == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, value.getClosingBal());
                }
            }
        };
        this.__preparedStmtOfDeleteByType = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "delete from tbl_DataItem where type = ?";
                return _query;
            }
        };
    }

    @Override
    public void deleteByType(int type) {
        // Room's check that this blocking call is not made from inside a suspending transaction;
        // every method here makes it before touching the database.
        __db.assertNotSuspendingTransaction();
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByType.acquire();
        _stmt.bindLong(1, type);
        // The type is bound before the transaction starts, and the statement is released only
        // after the transaction ends. Every row of that type is removed, and a type with no rows
        // is not an error.
        __db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByType.release(_stmt);
        }
    }

    @Override
    public void insertAll(List<LedgerItem> itemList) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The whole list goes in one transaction, so if any insert aborts (a duplicate id or
            // null text), endTransaction rolls back and none of the list is kept.
            __insertionAdapterOfDataItem.insert(itemList);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void insert(LedgerItem dataItem) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfDataItem.insert(dataItem);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public LedgerItem findByType(int type) {
        // There is no ORDER BY or LIMIT: all matching rows are queried but only the first cursor
        // row is mapped, and SQLite decides which row comes first.
        final String _sql = "select* from tbl_DataItem where type = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        __db.assertNotSuspendingTransaction();
        // false means the cursor is used directly rather than copied, and null means there is no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column positions are looked up by name once, before reading rows, and a missing
            // column throws.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfOpeningBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "openingBalance");
            final int _cursorIndexOfClosingBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "closingBalance");
            final LedgerItem _result;
            if(_cursor.moveToFirst()) {
                _result = new LedgerItem();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result.setId(_tmpId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _result.setType(_tmpType);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _result.setName(_tmpName);
                final String _tmpOpeningBalance;
                _tmpOpeningBalance = _cursor.getString(_cursorIndexOfOpeningBalance);
                _result.setOpeningBal(_tmpOpeningBalance);
                final String _tmpClosingBalance;
                _tmpClosingBalance = _cursor.getString(_cursorIndexOfClosingBalance);
                _result.setClosingBal(_tmpClosingBalance);
            } else {
                // Null when no row has this type, e.g. findByType(3) on a table holding only type
                // 1 rows.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<LedgerItem> findAllByType(int type) {
        final String _sql = "select* from tbl_DataItem where type = ?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, type);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfOpeningBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "openingBalance");
            final int _cursorIndexOfClosingBalance = CursorUtil.getColumnIndexOrThrow(_cursor, "closingBalance");
            // Sized to the row count; an unknown type yields an empty list, never null.
            final List<LedgerItem> _result = new ArrayList<LedgerItem>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final LedgerItem _item;
                _item = new LedgerItem();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                final int _tmpType;
                _tmpType = _cursor.getInt(_cursorIndexOfType);
                _item.setType(_tmpType);
                final String _tmpName;
                _tmpName = _cursor.getString(_cursorIndexOfName);
                _item.setName(_tmpName);
                final String _tmpOpeningBalance;
                _tmpOpeningBalance = _cursor.getString(_cursorIndexOfOpeningBalance);
                _item.setOpeningBal(_tmpOpeningBalance);
                final String _tmpClosingBalance;
                _tmpClosingBalance = _cursor.getString(_cursorIndexOfClosingBalance);
                _item.setClosingBal(_tmpClosingBalance);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
