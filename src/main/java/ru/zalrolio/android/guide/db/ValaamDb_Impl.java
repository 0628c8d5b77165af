/*
 * Room database with two tables, each holding only scene names as a text primary key: one for
 * favorite scenes and one for seen scenes. createOpenHelper hands a RoomOpenHelper delegate to the
 * configured SQLite helper factory. That delegate creates, drops, validates and opens the schema,
 * and on open it stores the database and starts the invalidation tracker. The tracker watches both
 * tables, so queries observed through the DAOs learn of writes. Each DAO is built once on first
 * request and shares this database instance.
 */
package ru.zalrolio.android.guide.db;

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

import ru.zalrolio.android.guide.db.favorites.FavoritesSceneIndexDao;
import ru.zalrolio.android.guide.db.favorites.FavoritesSceneIndexDao_Impl;
import ru.zalrolio.android.guide.db.seen_scenes.SeenSceneIndexDao;
import ru.zalrolio.android.guide.db.seen_scenes.SeenSceneIndexDao_Impl;

/**
 * Written in the form Room's annotation processor generates, since none runs in this build. The
 * tables are the ones the DAO implementations query.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class ValaamDb_Impl extends ValaamDb {
  // Filled lazily by favoriteScenesIndexDao; volatile so a thread that skips the lock still sees a
  // fully built DAO.
  private volatile FavoritesSceneIndexDao _favoritesSceneIndexDao;

  // Same lazy, once-only pattern as the favorites DAO, filled by seenScenesIndexDao.
  private volatile SeenSceneIndexDao _seenSceneIndexDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1 goes to the delegate, and the same hash string is passed as both the
    // identity hash and its legacy form; RoomOpenHelper compares it with the row kept in
    // room_master_table when the database opens and throws if they differ.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // A text primary key on scene_name means a name is stored at most once per table, and NOT
        // NULL rejects a null name.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `favorites_scenes_index` (`scene_name` TEXT NOT NULL, PRIMARY KEY(`scene_name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `seen_scenes_index` (`scene_name` TEXT NOT NULL, PRIMARY KEY(`scene_name`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 holds the identity hash that RoomOpenHelper checks on later opens; INSERT OR
        // REPLACE keeps it a single row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '72efd1fd5f58d765c06f675c8965c4e8')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on a destructive migration; registered callbacks hear of it only after both tables
        // are gone.
        _db.execSQL("DROP TABLE IF EXISTS `favorites_scenes_index`");
        _db.execSQL("DROP TABLE IF EXISTS `seen_scenes_index`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The database is stored and the invalidation tracker set up before any callback runs, so
        // callbacks can already query and their writes are tracked.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // Removes Room's FTS content sync triggers before a migration changes the tables.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Expected shape of each table: one non-null TEXT column scene_name at primary-key
        // position 1, with no default, no foreign keys and no indices. TableInfo.read takes the
        // actual shape from the database, and the first table that differs makes validation fail
        // with both shapes in the message.
        final HashMap<String, TableInfo.Column> _columnsFavoritesScenesIndex = new HashMap<String, TableInfo.Column>(1);
        _columnsFavoritesScenesIndex.put("scene_name", new TableInfo.Column("scene_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysFavoritesScenesIndex = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesFavoritesScenesIndex = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFavoritesScenesIndex = new TableInfo("favorites_scenes_index", _columnsFavoritesScenesIndex, _foreignKeysFavoritesScenesIndex, _indicesFavoritesScenesIndex);
        final TableInfo _existingFavoritesScenesIndex = TableInfo.read(_db, "favorites_scenes_index");
        if (! _infoFavoritesScenesIndex.equals(_existingFavoritesScenesIndex)) {
          return new RoomOpenHelper.ValidationResult(false, "favorites_scenes_index(ru.zalrolio.android.guide.db.favorites.FavoritesSceneIndex).\n"
                  + " Expected:\n" + _infoFavoritesScenesIndex + "\n"
                  + " Found:\n" + _existingFavoritesScenesIndex);
        }
        final HashMap<String, TableInfo.Column> _columnsSeenScenesIndex = new HashMap<String, TableInfo.Column>(1);
        _columnsSeenScenesIndex.put("scene_name", new TableInfo.Column("scene_name", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSeenScenesIndex = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSeenScenesIndex = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSeenScenesIndex = new TableInfo("seen_scenes_index", _columnsSeenScenesIndex, _foreignKeysSeenScenesIndex, _indicesSeenScenesIndex);
        final TableInfo _existingSeenScenesIndex = TableInfo.read(_db, "seen_scenes_index");
        if (! _infoSeenScenesIndex.equals(_existingSeenScenesIndex)) {
          return new RoomOpenHelper.ValidationResult(false, "seen_scenes_index(ru.zalrolio.android.guide.db.seen_scenes.SeenSceneIndex).\n"
                  + " Expected:\n" + _infoSeenScenesIndex + "\n"
                  + " Found:\n" + _existingSeenScenesIndex);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "72efd1fd5f58d765c06f675c8965c4e8", "72efd1fd5f58d765c06f675c8965c4e8");
    // configuration.name names the database file; the callback ties the helper's create, upgrade
    // and open events to the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // There are no shadow (FTS) tables and no views, so only the two tables are observed.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "favorites_scenes_index","seen_scenes_index");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the database allows main-thread queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both deletes share one transaction, so either both tables are emptied or, on failure,
      // neither is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `favorites_scenes_index`");
      _db.execSQL("DELETE FROM `seen_scenes_index`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes pending pages back to the main
      // file; the returned cursor is closed at once.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite cannot VACUUM inside a transaction, so the file is compacted only when no outer
      // transaction is still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public FavoritesSceneIndexDao favoriteScenesIndexDao() {
    // Double-checked locking: the unlocked read serves every call after the first, and the second
    // check inside the lock stops two threads from each building a DAO.
    if (_favoritesSceneIndexDao != null) {
      return _favoritesSceneIndexDao;
    } else {
      synchronized(this) {
        if(_favoritesSceneIndexDao == null) {
          _favoritesSceneIndexDao = new FavoritesSceneIndexDao_Impl(this);
        }
        return _favoritesSceneIndexDao;
      }
    }
  }

  @Override
  public SeenSceneIndexDao seenScenesIndexDao() {
    // Same double-checked pattern as favoriteScenesIndexDao.
    if (_seenSceneIndexDao != null) {
      return _seenSceneIndexDao;
    } else {
      synchronized(this) {
        if(_seenSceneIndexDao == null) {
          _seenSceneIndexDao = new SeenSceneIndexDao_Impl(this);
        }
        return _seenSceneIndexDao;
      }
    }
  }
}
