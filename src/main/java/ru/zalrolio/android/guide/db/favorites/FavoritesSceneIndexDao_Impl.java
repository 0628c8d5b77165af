/*
 * Stores and looks up favorite scene names in the favorites_scenes_index table through Room, one
 * column per row. The constructor builds an insert adapter and a delete adapter on the shared
 * RoomDatabase. insert and delete run their adapter inside a transaction. getAll and
 * isSceneFavorite take a pooled RoomSQLiteQuery, read a cursor, and release both in finally.
 */
package ru.zalrolio.android.guide.db.favorites;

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
public final class FavoritesSceneIndexDao_Impl implements FavoritesSceneIndexDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FavoritesSceneIndex> __insertionAdapterOfFavoritesSceneIndex;

  private final EntityDeletionOrUpdateAdapter<FavoritesSceneIndex> __deletionAdapterOfFavoritesSceneIndex;

  public FavoritesSceneIndexDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavoritesSceneIndex = new EntityInsertionAdapter<FavoritesSceneIndex>(__db) {
      @Override
      public String createQuery() {
        // With OR IGNORE, an insert that breaks a table constraint is skipped silently instead of
        // raising an error.
        return "INSERT OR IGNORE INTO `favorites_scenes_index` (`scene_name`) VALUES (?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoritesSceneIndex value) {
        // A null name is bound as SQL NULL through its own branch, so bindString never receives
        // null.
        if (value.getSceneName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSceneName());
        }
      }
    };
    this.__deletionAdapterOfFavoritesSceneIndex = new EntityDeletionOrUpdateAdapter<FavoritesSceneIndex>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched on scene_name alone. If NULL is bound, `= ?` is never true in SQL, so
        // deleting a null-named entry removes nothing.
        return "DELETE FROM `favorites_scenes_index` WHERE `scene_name` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FavoritesSceneIndex value) {
        if (value.getSceneName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getSceneName());
        }
      }
    };
  }

  @Override
  public void insert(final FavoritesSceneIndex favorite) {
    // Fails fast if a suspending Room transaction is active, because this blocking call would run
    // outside it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFavoritesSceneIndex.insert(favorite);
      // The transaction commits only if this line is reached. If insert throws, this line is
      // skipped and endTransaction rolls back.
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final FavoritesSceneIndex favorite) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted. That count is dropped here, so a missing row
      // goes unnoticed.
      __deletionAdapterOfFavoritesSceneIndex.handle(favorite);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FavoritesSceneIndex> getAll() {
    final String _sql = "SELECT * FROM favorites_scenes_index";
    // The query has zero bind arguments. It comes from a shared pool, which is why it is released
    // in finally.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The column index is resolved once by name, and the lookup throws if scene_name is absent
      // from the result.
      final int _cursorIndexOfSceneName = CursorUtil.getColumnIndexOrThrow(_cursor, "scene_name");
      // The list is pre-sized to the row count. An empty table yields an empty list, never null.
      final List<FavoritesSceneIndex> _result = new ArrayList<FavoritesSceneIndex>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final FavoritesSceneIndex _item;
        final String _tmpSceneName;
        _tmpSceneName = _cursor.getString(_cursorIndexOfSceneName);
        _item = new FavoritesSceneIndex(_tmpSceneName);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int isSceneFavorite(final String sceneName) {
    // Returns a count, not a boolean. If no row matches, the result is 0; if one matches, it is 1.
    final String _sql = "SELECT COUNT(scene_name) FROM favorites_scenes_index WHERE scene_name = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null sceneName binds NULL. Because `= NULL` never matches, the count comes back as 0.
    if (sceneName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, sceneName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // COUNT always returns one row. The else branch is only a fallback that also yields 0.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
