/*
 * Carries out the DBFichier operations on the Fichier table, where each row holds a file name and
 * the name of its folder. Three adapters built in the constructor hold the insert, delete and
 * update SQL for whole Fichier objects; the other methods prepare their own statements, bind
 * arguments from index 1, step through results and close the statement in finally. Each call goes
 * through DBUtil.performBlocking and blocks the caller: reads run read-only outside a transaction,
 * writes run inside one. Name and folder filters use LIKE, which ignores ASCII case and treats %
 * and _ as wildcards. The wallpaper and lock-screen methods pair a count with an indexed lookup
 * over rows whose selection flag is 1.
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
public final class DBFichier_Impl implements DBFichier {
  private final RoomDatabase __db;

  private final EntityInsertAdapter<Fichier> __insertAdapterOfFichier;

  private final EntityDeleteOrUpdateAdapter<Fichier> __deleteAdapterOfFichier;

  private final EntityDeleteOrUpdateAdapter<Fichier> __updateAdapterOfFichier;

  public DBFichier_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfFichier = new EntityInsertAdapter<Fichier>() {
      @Override
      protected @NonNull String createQuery() {
        // A uid of 0 becomes NULL through nullif, so SQLite can pick the key when uid is the
        // integer primary key; columns not in this list, such as the selection flags read further
        // down, take their column default on insert.
        return "INSERT OR ABORT INTO `Fichier` (`uid`,`fichier`,`dossier`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final Fichier entity) {
        // Positions follow the column list: 1 uid, 2 fichier, 3 dossier; null strings are bound as
        // SQL NULL.
        statement.bindLong(1, entity.uid);
        if (entity.fichier == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.fichier);
        }
        if (entity.dossier == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.dossier);
        }
      }
    };
    this.__deleteAdapterOfFichier = new EntityDeleteOrUpdateAdapter<Fichier>() {
      @Override
      protected @NonNull String createQuery() {
        // Only uid selects the row to remove.
        return "DELETE FROM `Fichier` WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final Fichier entity) {
        statement.bindLong(1, entity.uid);
      }
    };
    this.__updateAdapterOfFichier = new EntityDeleteOrUpdateAdapter<Fichier>() {
      @Override
      protected @NonNull String createQuery() {
        // uid is rewritten with the value it is matched on, fichier and dossier are replaced, and
        // columns not named here keep their stored values.
        return "UPDATE OR ABORT `Fichier` SET `uid` = ?,`fichier` = ?,`dossier` = ? WHERE `uid` = ?";
      }

      @Override
      protected void bind(@NonNull final SQLiteStatement statement, final Fichier entity) {
        statement.bindLong(1, entity.uid);
        if (entity.fichier == null) {
          statement.bindNull(2);
        } else {
          statement.bindText(2, entity.fichier);
        }
        if (entity.dossier == null) {
          statement.bindNull(3);
        } else {
          statement.bindText(3, entity.dossier);
        }
        // Position 4 is the WHERE uid, taken from the same field as position 1.
        statement.bindLong(4, entity.uid);
      }
    };
  }

  @Override public void insertAll(final List<Fichier> fichier) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      // The whole list goes in within one transaction and the new ids are not returned; an OR
      // ABORT conflict on any element throws, ending the transaction without committing it.
      __insertAdapterOfFichier.insert(_connection, fichier);
      return null;
    });
  }

  @Override public void insert(final Fichier fichier) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __insertAdapterOfFichier.insert(_connection, fichier);
      return null;
    });
  }

  @Override public void delete(final Fichier fichier) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __deleteAdapterOfFichier.handle(_connection, fichier);
      return null;
    });
  }

  @Override public void update(final Fichier fichier) {
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      __updateAdapterOfFichier.handle(_connection, fichier);
      return null;
    });
  }

  @Override public List<Fichier> getAll(final String dossier) {
    // Lists the files of one folder sorted by name; no wildcard is added, so the match is exact up
    // to ASCII case, and a null folder matches nothing and returns an empty list.
    final String _sql = "SELECT * FROM fichier WHERE dossier LIKE ? ORDER BY fichier";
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
        final int _columnIndexOfFichier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fichier");
        final int _columnIndexOfDossier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dossier");
        final List<Fichier> _result = new ArrayList<Fichier>();
        while (_stmt.step()) {
          final Fichier _item;
          _item = new Fichier();
          // uid is read as a long and narrowed to int to fit Fichier.
          _item.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfFichier)) {
            _item.fichier = null;
          } else {
            _item.fichier = _stmt.getText(_columnIndexOfFichier);
          }
          if (_stmt.isNull(_columnIndexOfDossier)) {
            _item.dossier = null;
          } else {
            _item.dossier = _stmt.getText(_columnIndexOfDossier);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public String fichierDejaDansDB(final String fichier) {
    // Looks a file up by name and returns the folder of the first match rather than the name; null
    // when no file matches or its folder is NULL.
    final String _sql = "SELECT dossier FROM fichier WHERE fichier LIKE ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (fichier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fichier);
        }
        final String _result;
        if (_stmt.step()) {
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

  @Override public List<Fichier> fichierNomDejaDansDB(final String fichier) {
    // Suffix match: the pattern is '%' followed by the argument, so 'b.jpg' finds '/x/b.jpg' and
    // also '/x/ab.jpg'. All matches are returned, with no ORDER BY.
    final String _sql = "SELECT * FROM fichier WHERE fichier LIKE '%' || ?";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (fichier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fichier);
        }
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfFichier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fichier");
        final int _columnIndexOfDossier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dossier");
        final List<Fichier> _result = new ArrayList<Fichier>();
        while (_stmt.step()) {
          final Fichier _item;
          _item = new Fichier();
          _item.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfFichier)) {
            _item.fichier = null;
          } else {
            _item.fichier = _stmt.getText(_columnIndexOfFichier);
          }
          if (_stmt.isNull(_columnIndexOfDossier)) {
            _item.dossier = null;
          } else {
            _item.dossier = _stmt.getText(_columnIndexOfDossier);
          }
          _result.add(_item);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public int fichierGetUID(final String fichier) {
    // Returns the uid of the first matching file, or 0 when no file matches.
    final String _sql = "SELECT uid FROM fichier WHERE fichier LIKE ? LIMIT 1";
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (fichier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fichier);
        }
        final int _result;
        if (_stmt.step()) {
          _result = (int) (_stmt.getLong(0));
        } else {
          _result = 0;
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public List<Fichier> loadAllByIds(final int[] userIds) {
    final StringBuilder _stringBuilder = new StringBuilder();
    _stringBuilder.append("SELECT * FROM fichier WHERE uid IN (");
    // A null array gets one placeholder bound to NULL, giving IN (NULL), which matches no row;
    // otherwise there is one placeholder per element, so {5, 8, 9} gives IN (?,?,?).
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
          for (int _item : userIds) {
            _stmt.bindLong(_argIndex, _item);
            _argIndex++;
          }
        }
        final int _columnIndexOfUid = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "uid");
        final int _columnIndexOfFichier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "fichier");
        final int _columnIndexOfDossier = SQLiteStatementUtil.getColumnIndexOrThrow(_stmt, "dossier");
        final List<Fichier> _result = new ArrayList<Fichier>();
        while (_stmt.step()) {
          final Fichier _item_1;
          _item_1 = new Fichier();
          _item_1.uid = (int) (_stmt.getLong(_columnIndexOfUid));
          if (_stmt.isNull(_columnIndexOfFichier)) {
            _item_1.fichier = null;
          } else {
            _item_1.fichier = _stmt.getText(_columnIndexOfFichier);
          }
          if (_stmt.isNull(_columnIndexOfDossier)) {
            _item_1.dossier = null;
          } else {
            _item_1.dossier = _stmt.getText(_columnIndexOfDossier);
          }
          _result.add(_item_1);
        }
        return _result;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public void deleteFichierByName(final String fichier) {
    // Deletes every file whose name matches, exactly up to ASCII case unless the argument holds
    // wildcards.
    final String _sql = "DELETE FROM fichier WHERE fichier LIKE ?";
    DBUtil.performBlocking(__db, false, true, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        int _argIndex = 1;
        if (fichier == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindText(_argIndex, fichier);
        }
        _stmt.step();
        return null;
      } finally {
        _stmt.close();
      }
    });
  }

  @Override public void deleteFolderOrZip(final String dossier) {
    // Removes the file rows of one folder; rows in the Dossier table are not touched here.
    final String _sql = "DELETE FROM fichier WHERE dossier LIKE ?";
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

  @Override public void deleteFolderOrZipStartswith(final String dossier) {
    // Prefix delete on the folder column: '/sdcard/a' removes files in '/sdcard/a', '/sdcard/a/b'
    // and also '/sdcard/ab'; a null argument matches nothing.
    final String _sql = "DELETE FROM fichier WHERE dossier LIKE ? || '%'";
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

  @Override public int wallpaperCount() {
    // countSelected binds the flag placeholder to 1, so this counts the rows whose
    // wallpaperselected equals 1.
    return countSelected("SELECT COUNT(*) FROM fichier WHERE wallpaperselected = ?");
  }

  @Override public int lockscreenCount() {
    return countSelected("SELECT COUNT(*) FROM fichier WHERE lockscreenselected = ?");
  }

  @Override public String loadThisWallpaper(final int n) {
    // The lookups use the same filter as the counts and order by uid, so for n from 0 to count
    // minus 1 they walk the selection in a stable order as long as the rows stay unchanged.
    return loadSelected("SELECT fichier FROM fichier WHERE wallpaperselected = ? ORDER BY uid LIMIT 1 OFFSET ?", n);
  }

  @Override public String loadThisLockscreen(final int n) {
    return loadSelected("SELECT fichier FROM fichier WHERE lockscreenselected = ? ORDER BY uid LIMIT 1 OFFSET ?", n);
  }

  // Binds 1 to the single flag placeholder and returns the count; COUNT(*) always yields one row,
  // so the 0 branch only covers a missing result.
  private int countSelected(final String _sql) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, 1);
        return _stmt.step() ? (int) _stmt.getLong(0) : 0;
      } finally {
        _stmt.close();
      }
    });
  }

  // Binds the flag value 1 at position 1 and n as the OFFSET at position 2. With selected uids 4,
  // 9 and 12, n = 1 returns the name stored at uid 9, and n = 3 steps no row and returns null.
  private String loadSelected(final String _sql, final int n) {
    return DBUtil.performBlocking(__db, true, false, (_connection) -> {
      final SQLiteStatement _stmt = _connection.prepare(_sql);
      try {
        _stmt.bindLong(1, 1);
        _stmt.bindLong(2, n);
        // A row whose fichier is NULL also gives null, so null alone does not show that n was past
        // the end.
        return _stmt.step() && !_stmt.isNull(0) ? _stmt.getText(0) : null;
      } finally {
        _stmt.close();
      }
    });
  }

  // Returns an empty list because every column here maps to an int or a String without a
  // converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
