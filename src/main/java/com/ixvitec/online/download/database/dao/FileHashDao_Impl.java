/*
 * Stores and reads per-file hash records in the `file_hashes` table of a Room database, using
 * suspending calls that finish through the passed `Continuation`. Each method hands a lambda to
 * `DBUtil.performSuspending` along with the shared database, and the lambda runs against the
 * connection it is given. Both save methods share one insert adapter that binds an entity's six
 * fields. The read methods build `FileHashEntity` objects column by column in the order the
 * constructor expects, and the delete methods run a single statement.
 */
package com.ixvitec.online.download.database.dao;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.sqlite.SQLiteStatement;

import com.ixvitec.online.download.database.entities.FileHashEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class FileHashDao_Impl implements FileHashDao {
  /**
   * Database that every method passes to `DBUtil.performSuspending`, which supplies the connection
   * each lambda works on.
   */
  private final RoomDatabase __db;

  /**
   * Built once in the constructor and reused by both save methods, so the insert SQL and binding
   * rules live in one place.
   */
  private final EntityInsertAdapter<FileHashEntity> __insertAdapterOfFileHashEntity;

  public FileHashDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfFileHashEntity = new EntityInsertAdapter<FileHashEntity>() {
      @Override
      protected @NonNull String createQuery() {
        // `OR REPLACE` means a row that clashes on a unique or primary key is deleted and the new
        // one is inserted, so saving the same key twice leaves one row rather than failing.
        return "INSERT OR REPLACE INTO `file_hashes` (`filePath`,`hash`,`lastModified`,`size`,`hashAlgorithm`,`lastChecked`) VALUES (?,?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement,
          @NonNull final FileHashEntity entity) {
        // Placeholder indexes 1 to 6 must match the column order in the query above. Nullable
        // strings are bound as SQL NULL rather than passed on as null text.
        if (entity.getFilePath() == null) {
          statement.bindNull(1);
        } else {
          statement.bindText(1, entity.getFilePath());
        }
        if (entity.getHash() == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.getHash());
        }
        // The long fields are bound without a null check, so a record always stores a number in
        // these columns.
        statement.bindLong(3, entity.getLastModified());
        statement.bindLong(4, entity.getSize());
        if (entity.getHashAlgorithm() == null) {
          statement.bindNull(5);
        } else {
          statement.bindText(5, entity.getHashAlgorithm());
        }
        statement.bindLong(6, entity.getLastChecked());
      }
    };
  }

  @Override
  public Object saveFileHash(final FileHashEntity fileHash,
      final Continuation<? super Unit> $completion) {
    // The flags ask for a writable connection inside a transaction. The coroutine returns `Unit`
    // once the row is written.
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      __insertAdapterOfFileHashEntity.insert(_connection, fileHash);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object saveFileHashes(final List<FileHashEntity> fileHashes,
      final Continuation<? super Unit> $completion) {
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      // The whole list is inserted inside one transaction, so an exception on one row rolls back
      // the rows before it. An empty list writes nothing.
      __insertAdapterOfFileHashEntity.insert(_connection, fileHashes);
      return Unit.INSTANCE;
    }, $completion);
  }

  @Override
  public Object getFileHash(final String filePath,
      final Continuation<? super FileHashEntity> $completion) {
    final String _sql = "SELECT * FROM file_hashes WHERE filePath = ?";
    // A read-only connection with no transaction, since this only queries.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // A null path binds NULL, and `filePath = NULL` matches no row in SQL, so a null path
        // always yields a null result.
        if (filePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, filePath);
        }
        // Column positions are found by name because `SELECT *` fixes no order. A missing column
        // throws instead of reading the wrong field.
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hash");
        final int _columnIndexOfLastModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastModified");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfHashAlgorithm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hashAlgorithm");
        final int _columnIndexOfLastChecked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastChecked");
        final FileHashEntity _result;
        // Only the first row is read, and the method returns null when nothing matches.
        if (_stmt.step()) {
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpHash;
          if (_stmt.isNull(_columnIndexOfHash)) {
            _tmpHash = null;
          } else {
            _tmpHash = _stmt.getText(_columnIndexOfHash);
          }
          final long _tmpLastModified;
          // SQLite's `getLong` gives 0 for a NULL cell, so a stored NULL here comes back as 0.
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified);
          final long _tmpSize;
          _tmpSize = _stmt.getLong(_columnIndexOfSize);
          final String _tmpHashAlgorithm;
          if (_stmt.isNull(_columnIndexOfHashAlgorithm)) {
            _tmpHashAlgorithm = null;
          } else {
            _tmpHashAlgorithm = _stmt.getText(_columnIndexOfHashAlgorithm);
          }
          final long _tmpLastChecked;
          _tmpLastChecked = _stmt.getLong(_columnIndexOfLastChecked);
          _result = new FileHashEntity(_tmpFilePath,_tmpHash,_tmpLastModified,_tmpSize,_tmpHashAlgorithm,_tmpLastChecked);
        } else {
          _result = null;
        }
        return _result;
      } finally {
        // Closing in `finally` frees the statement even when a column lookup throws.
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object getAllHashes(final Continuation<? super List<FileHashEntity>> $completion) {
    final String _sql = "SELECT * FROM file_hashes";
    // A read-only connection with no transaction, like `getFileHash`.
    return DBUtil.performSuspending(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        final int _columnIndexOfFilePath = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "filePath");
        final int _columnIndexOfHash = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hash");
        final int _columnIndexOfLastModified = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastModified");
        final int _columnIndexOfSize = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "size");
        final int _columnIndexOfHashAlgorithm = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "hashAlgorithm");
        final int _columnIndexOfLastChecked = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "lastChecked");
        final List<FileHashEntity> _result = new ArrayList<FileHashEntity>();
        // Each `step()` moves to the next row until none are left. An empty table gives an empty
        // list, not null.
        while (_stmt.step()) {
          final FileHashEntity _item;
          final String _tmpFilePath;
          if (_stmt.isNull(_columnIndexOfFilePath)) {
            _tmpFilePath = null;
          } else {
            _tmpFilePath = _stmt.getText(_columnIndexOfFilePath);
          }
          final String _tmpHash;
          if (_stmt.isNull(_columnIndexOfHash)) {
            _tmpHash = null;
          } else {
            _tmpHash = _stmt.getText(_columnIndexOfHash);
          }
          final long _tmpLastModified;
          _tmpLastModified = _stmt.getLong(_columnIndexOfLastModified);
          final long _tmpSize;
          _tmpSize = _stmt.getLong(_columnIndexOfSize);
          final String _tmpHashAlgorithm;
          if (_stmt.isNull(_columnIndexOfHashAlgorithm)) {
            _tmpHashAlgorithm = null;
          } else {
            _tmpHashAlgorithm = _stmt.getText(_columnIndexOfHashAlgorithm);
          }
          final long _tmpLastChecked;
          _tmpLastChecked = _stmt.getLong(_columnIndexOfLastChecked);
          _item = new FileHashEntity(_tmpFilePath,_tmpHash,_tmpLastModified,_tmpSize,_tmpHashAlgorithm,_tmpLastChecked);
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object deleteFileHash(final String filePath,
      final Continuation<? super Unit> $completion) {
    // As in `getFileHash`, a null path matches nothing, so no row is deleted.
    final String _sql = "DELETE FROM file_hashes WHERE filePath = ?";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (filePath == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, filePath);
        }
        // One `step()` runs the DELETE. Matching zero rows is not an error.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @Override
  public Object clearAll(final Continuation<? super Unit> $completion) {
    final String _sql = "DELETE FROM file_hashes";
    return DBUtil.performSuspending(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Removes every row but leaves the table, so later saves need no schema work.
        _stmt.step();
        return Unit.INSTANCE;
      } finally {
        _stmt.close();
      }
    }, $completion);
  }

  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    // The DAO needs no type converters, since every column maps to a `String` or a `long`.
    return Collections.emptyList();
  }
}
