/*
 * Carries out the DBDossier operations against the Dossier table through SQLite statements on a
 * Room database. The constructor builds three entity adapters that hold the insert, delete and
 * update SQL and how a Dossier's fields bind to it; the entity methods hand them a connection.
 * Every other method prepares its own SQL, binds arguments from index 1, steps the result and
 * copies columns into Dossier objects, closing the statement in a finally block. All work goes
 * through DBUtil.performBlocking and blocks the calling thread: reads run read-only with no
 * transaction, writes run writable inside a transaction. Name matching uses LIKE, so it ignores
 * ASCII case and treats % and _ in an argument as wildcards.
 */
package la.daube.photochiotte;

import androidx.annotation.NonNull;
import androidx.room.EntityDeleteOrUpdateAdapter;
import androidx.room.EntityInsertAdapter;
import androidx.room.RoomDatabase;
import androidx.room.util.DBUtil;
import androidx.room.util.SQLiteStatementUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DBDossier_Impl implements DBDossier {
  // Source of the connection for every call; set once in the constructor.
  private final RoomDatabase __db;

  private final EntityInsertAdapter<Dossier> __insertAdapterOfDossier;

  private final EntityDeleteOrUpdateAdapter<Dossier> __deleteAdapterOfDossier;

  private final EntityDeleteOrUpdateAdapter<Dossier> __updateAdapterOfDossier;

  public DBDossier_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfDossier = new EntityInsertAdapter<Dossier>() {
      @Override
      protected @NonNull String createQuery() {
        // nullif turns a uid of 0 into NULL, so an object whose uid was never set lets SQLite pick
        // the key when uid is the integer primary key; OR ABORT makes a constraint conflict fail
        // the statement with an exception.
        return "INSERT OR ABORT INTO `Dossier` (`uid`,`dossier`,`fichierpardefaut`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final Dossier entity) {
        // Parameter positions follow the column list above: 1 uid, 2 dossier, 3 fichierpardefaut;
        // a null name is bound as SQL NULL rather than as text.
        statement.bindLong(1, entity.uid);
        if (entity.dossier == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.dossier);
        }
        statement.bindLong(3, entity.fichierpardefaut);
      }
    };
    this.__deleteAdapterOfDossier = new EntityDeleteOrUpdateAdapter<Dossier>() {
      @Override
      protected @NonNull String createQuery() {
        // Rows are matched by uid alone, so the other fields of the passed object do not affect
        // which row is removed.
        return "DELETE FROM `Dossier` WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final Dossier entity) {
        statement.bindLong(1, entity.uid);
      }
    };
    this.__updateAdapterOfDossier = new EntityDeleteOrUpdateAdapter<Dossier>() {
      @Override
      protected @NonNull String createQuery() {
        // SET rewrites uid with the same value it matches on, so the row keeps its key while its
        // name and default index are replaced.
        return "UPDATE OR ABORT `Dossier` SET `uid` = ?,`dossier` = ?,`fichierpardefaut` = ? WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final Dossier entity) {
        statement.bindLong(1, entity.uid);
        if (entity.dossier == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.dossier);
        }
        statement.bindLong(3, entity.fichierpardefaut);
        // The fourth placeholder is the WHERE uid, bound again from the same field as position 1.
        statement.bindLong(4, entity.uid);
      }
    };
  }

  @Override public long[] insertAll(final List<Dossier> dossier) {
    // Writable and in a transaction, so the whole batch is inserted together; the returned array
    // holds the new row ids in list order.
    return DBUtil.performBlocking(__db, false, true, (_connection) -> {
      return __insertAdapterOfDossier.insertAndReturnIdsArray(_connection, dossier);
    });
  }

  @Override public void insert(final Dossier dossier) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfDossier.insert(_connection, dossier);
      return null;
    });
  }

  @Override public void delete(final Dossier dossier) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // Runs the DELETE for this object's uid; if that uid is absent, no row is removed.
      __deleteAdapterOfDossier.handle(_connection, dossier);
      return null;
    });
  }

  @Override public void update(final Dossier dossier) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfDossier.handle(_connection, dossier);
      return null;
    });
  }

  @Override public List<Dossier> getAll() {
    // Returns every folder sorted by name; an empty table gives an empty list, not null.
    final String _sql = "SELECT * FROM dossier ORDER BY dossier";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        // Column positions are looked up by name once before stepping, and a missing column throws
        // instead of reading the wrong field.
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDossier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dossier");
        final int _columnIndexOfFichierpardefaut = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fichierpardefaut");
        final List<Dossier> _result = new ArrayList<Dossier>();
        while (_stmt.step()) {
          final Dossier _item;
          _item = new Dossier();
          _item.uid = _stmt.getLong(_columnIndexOfUid);
          if (_stmt.isNull(_columnIndexOfDossier)) {
            _item.dossier = null;
          } else {
            _item.dossier = _stmt.getText(_columnIndexOfDossier);
          }
          // The stored integer comes back as a long and is narrowed to int.
          _item.fichierpardefaut = (int) (_stmt.getLong(_columnIndexOfFichierpardefaut));
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public String dossierDejaDansDB(final String dossier) {
    // Returns the stored spelling of the first matching folder name, or null when nothing matches;
    // since LIKE ignores ASCII case, 'Photos' finds a row holding 'photos' and returns 'photos'. A
    // null argument makes the comparison NULL, so no row matches.
    final String _sql = "SELECT dossier FROM dossier WHERE dossier LIKE ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (dossier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, dossier);
        }
        final String _result;
        if (_stmt.step()) {
          // Column 0 is the only selected column; a stored NULL and a missing row both yield null,
          // so the result alone does not tell them apart.
          if (_stmt.isNull(0)) {
            _result = null;
          } else {
            _result = _stmt.getText(0);
          }
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public List<Dossier> loadAllByIds(final int[] userIds) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM dossier WHERE uid IN (");
    // A null array still gets one placeholder, bound to NULL below, so the query reads IN (NULL),
    // matches nothing and returns an empty list. For {3, 7} the SQL becomes IN (?,?) with 3 bound
    // at 1 and 7 at 2.
    final int _size = userIds == null ? 1 : userIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _size);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (userIds == null) {
          _stmt.bindNull(_argIndex);
        } else {
          // Binding follows array order, one position per element, matching the placeholders
          // appended above.
          for (int _item : userIds) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
          }
        }
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDossier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dossier");
        final int _columnIndexOfFichierpardefaut = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fichierpardefaut");
        final List<Dossier> _result = new ArrayList<Dossier>();
        while (_stmt.step()) {
          final Dossier _item_1;
          _item_1 = new Dossier();
          _item_1.uid = _stmt.getLong(_columnIndexOfUid);
          if (_stmt.isNull(_columnIndexOfDossier)) {
            _item_1.dossier = null;
          } else {
            _item_1.dossier = _stmt.getText(_columnIndexOfDossier);
          }
          _item_1.fichierpardefaut = (int) (_stmt.getLong(_columnIndexOfFichierpardefaut));
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @SuppressWarnings("AndroidUnresolvedRoomSqlReference")
  @Override public Dossier findByName(final String dossier) {
    // Same match as dossierDejaDansDB but returns the whole row; with no ORDER BY, which of
    // several matching rows comes first is left to SQLite.
    final String _sql = "SELECT * FROM dossier WHERE dossier LIKE ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (dossier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, dossier);
        }
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfDossier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dossier");
        final int _columnIndexOfFichierpardefaut = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fichierpardefaut");
        final Dossier _result;
        // No matching row gives null rather than an empty Dossier.
        if (_stmt.step()) {
          _result = new Dossier();
          _result.uid = _stmt.getLong(_columnIndexOfUid);
          if (_stmt.isNull(_columnIndexOfDossier)) {
            _result.dossier = null;
          } else {
            _result.dossier = _stmt.getText(_columnIndexOfDossier);
          }
          _result.fichierpardefaut = (int) (_stmt.getLong(_columnIndexOfFichierpardefaut));
        } else {
          _result = null;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public void deleteFolderOrZipStartswith(final String dossier) {
    // Prefix delete: with '/sdcard/a' the pattern becomes '/sdcard/a%', removing '/sdcard/a',
    // '/sdcard/a/b' and also '/sdcard/ab'. A null argument makes the whole pattern NULL, so
    // nothing is deleted.
    final String _sql = "DELETE FROM dossier WHERE dossier LIKE ? || '%'";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (dossier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, dossier);
        }
        // One step runs the DELETE; it yields no rows, so the step result is not checked.
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public void deleteFolderOrZip(final String dossier) {
    // With no trailing %, only names equal to the argument up to ASCII case are deleted, unless
    // the argument itself holds % or _.
    final String _sql = "DELETE FROM dossier WHERE dossier LIKE ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (dossier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, dossier);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public void updateFichierParDefaut(final String dossier, final int indice) {
    // Sets the default file index on every folder whose name matches, which can be more than one
    // row when the argument has wildcards or rows differ only in case.
    final String _sql = "UPDATE dossier SET fichierpardefaut = ? WHERE dossier LIKE ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        // indice goes to the first placeholder (SET) and the name to the second (WHERE), matching
        // their order in the SQL.
        _stmt.bindLong(_argIndex, indice);
        _argIndex = 2;
        if (dossier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, dossier);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list because every column maps directly to a long, an int or a String.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
