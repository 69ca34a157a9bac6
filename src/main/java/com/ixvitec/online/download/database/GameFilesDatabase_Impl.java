package com.ixvitec.online.download.database;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;
import com.ixvitec.online.download.database.dao.FileHashDao;
import com.ixvitec.online.download.database.dao.FileHashDao_Impl;
import java.lang.Class;
import java.lang.Override;
import java.lang.String;
import java.lang.SuppressWarnings;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.annotation.processing.Generated;

@Generated("androidx.room.RoomProcessor")
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class GameFilesDatabase_Impl extends GameFilesDatabase {
  private volatile FileHashDao _fileHashDao;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    final RoomOpenDelegate _openDelegate = new RoomOpenDelegate(1, "efe0438620b465d0ef4d0678dc353b7c", "ea1e69e474afdcd1581c146fad131df0") {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `file_hashes` (`filePath` TEXT NOT NULL, `hash` TEXT NOT NULL, `lastModified` INTEGER NOT NULL, `size` INTEGER NOT NULL, `hashAlgorithm` TEXT NOT NULL, `lastChecked` INTEGER NOT NULL, PRIMARY KEY(`filePath`))");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'efe0438620b465d0ef4d0678dc353b7c')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `file_hashes`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(
          @NonNull final SQLiteConnection connection) {
        final Map<String, TableInfo.Column> _columnsFileHashes = new HashMap<String, TableInfo.Column>(6);
        _columnsFileHashes.put("filePath", new TableInfo.Column("filePath", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileHashes.put("hash", new TableInfo.Column("hash", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileHashes.put("lastModified", new TableInfo.Column("lastModified", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileHashes.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileHashes.put("hashAlgorithm", new TableInfo.Column("hashAlgorithm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFileHashes.put("lastChecked", new TableInfo.Column("lastChecked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final Set<TableInfo.ForeignKey> _foreignKeysFileHashes = new HashSet<TableInfo.ForeignKey>(0);
        final Set<TableInfo.Index> _indicesFileHashes = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoFileHashes = new TableInfo("file_hashes", _columnsFileHashes, _foreignKeysFileHashes, _indicesFileHashes);
        final TableInfo _existingFileHashes = TableInfo.read(connection, "file_hashes");
        if (!_infoFileHashes.equals(_existingFileHashes)) {
          return new RoomOpenDelegate.ValidationResult(false, "file_hashes(com.ixvitec.online.download.database.entities.FileHashEntity).\n"
                  + " Expected:\n" + _infoFileHashes + "\n"
                  + " Found:\n" + _existingFileHashes);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
    return _openDelegate;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    final Map<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final Map<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "file_hashes");
  }

  @Override
  public void clearAllTables() {
    super.performClear(false, "file_hashes");
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final Map<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(FileHashDao.class, FileHashDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final Set<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public FileHashDao fileHashDao() {
    if (_fileHashDao != null) {
      return _fileHashDao;
    } else {
      synchronized(this) {
        if(_fileHashDao == null) {
          _fileHashDao = new FileHashDao_Impl(this);
        }
        return _fileHashDao;
      }
    }
  }
}
