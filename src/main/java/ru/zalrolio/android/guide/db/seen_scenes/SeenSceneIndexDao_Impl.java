/*
 * Records which scene names have been seen, in the seen_scenes_index table through Room. The
 * constructor prepares an insert adapter and a delete adapter on the shared RoomDatabase. insert
 * and delete each wrap their adapter in a transaction. getAll reads every row through a pooled
 * query and cursor, and both are freed in finally.
 */
package ru.zalrolio.android.guide.db.seen_scenes;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SeenSceneIndexDao_Impl implements SeenSceneIndexDao {

    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SeenSceneIndex> __insertionAdapterOfSeenSceneIndex;

    private final EntityDeletionOrUpdateAdapter<SeenSceneIndex> __deletionAdapterOfSeenSceneIndex;

    public SeenSceneIndexDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfSeenSceneIndex = new EntityInsertionAdapter<SeenSceneIndex>(__db) {
            @Override
            public String createQuery() {
                // OR IGNORE turns a constraint-violating insert into a no-op, so marking a scene
                // seen twice does not throw.
                return "INSERT OR IGNORE INTO `seen_scenes_index` (`scene_name`) VALUES (?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SeenSceneIndex value) {
                // Null names go through bindNull, which keeps a null value away from bindString.
                if (value.getSceneName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSceneName());
                }
            }
        };
        this.__deletionAdapterOfSeenSceneIndex = new EntityDeletionOrUpdateAdapter<SeenSceneIndex>(__db) {
            @Override
            public String createQuery() {
                // The WHERE clause compares only scene_name. A NULL argument never satisfies `=`,
                // so no row is deleted for a null name.
                return "DELETE FROM `seen_scenes_index` WHERE `scene_name` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SeenSceneIndex value) {
                if (value.getSceneName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSceneName());
                }
            }
        };
    }

    @Override
    public void insert(final SeenSceneIndex seenScene) {
        // Throws if called during a suspending Room transaction, where this blocking work would
        // escape that transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            __insertionAdapterOfSeenSceneIndex.insert(seenScene);
            // Marking success before endTransaction is what commits the write. An exception skips
            // this line and the change is rolled back.
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public void delete(final SeenSceneIndex seenScene) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // The affected-row count returned by handle is discarded, so deleting an unknown scene
            // is silent.
            __deletionAdapterOfSeenSceneIndex.handle(seenScene);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<SeenSceneIndex> getAll() {
        final String _sql = "SELECT * FROM seen_scenes_index";
        // The pooled statement has no arguments and must be released after the cursor closes,
        // which the finally block does.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // The index is looked up once by column name and throws if scene_name is missing.
            final int _cursorIndexOfSceneName = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_name");
            // The list is sized from the cursor's row count. No rows gives an empty list.
            final List<SeenSceneIndex> _result = new ArrayList<SeenSceneIndex>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final SeenSceneIndex _item;
                final String _tmpSceneName;
                // A NULL stored name comes back as null and is passed straight into the entity.
                _tmpSceneName = _cursor.getString(_cursorIndexOfSceneName);
                _item = new SeenSceneIndex(_tmpSceneName);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
