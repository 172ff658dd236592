/*
 * Gives Room the catalogue's schema and its data access objects. createOpenDelegate creates the
 * Fichier and Dossier tables on a new file, checks an existing file's columns against the expected
 * ones, and sets up the invalidation tracker on each open. The identity hash ties the schema
 * written by createAllTables to the one Room expects. The DAO getters build one DBFichier_Impl and
 * one DBDossier_Impl per database, on first use. Type converters, auto-migrations, foreign keys
 * and indices are all empty, so validation compares columns only.
 */
package la.daube.photochiotte;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * Written by hand in the form Room 2.7's annotation processor generates for AppDatabase (no
 * processor runs in this build); Room.databaseBuilder finds it by name.
 */
@SuppressWarnings({"unchecked", "deprecation", "removal"})
public final class AppDatabase_Impl extends AppDatabase {
  // Written into room_master_table when the tables are made, and compared by Room with the stored
  // value on open, so it has to change together with any change to the CREATE statements below.
  private static final String IDENTITY_HASH = "b41d7e9c03a2f5866e1c9d4a7f20b3e5";

  // Volatile so that the unlocked first check in dbFichier sees a fully built object made by
  // another thread.
  private volatile DBFichier _dBFichier;

  private volatile DBDossier _dBDossier;

  @Override
  @NonNull
  protected RoomOpenDelegate createOpenDelegate() {
    // Schema version 2; the same hash is given as both the identity hash and the legacy identity
    // hash.
    return new RoomOpenDelegate(2, IDENTITY_HASH, IDENTITY_HASH) {
      @Override
      public void createAllTables(@NonNull final SQLiteConnection connection) {
        // The defaults of 0 on the two selection columns must match the default "0" given to those
        // columns in onValidateSchema, or an existing file fails validation.
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Fichier` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `fichier` TEXT, `dossier` TEXT, `wallpaperselected` INTEGER NOT NULL DEFAULT 0, `lockscreenselected` INTEGER NOT NULL DEFAULT 0)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `Dossier` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dossier` TEXT, `fichierpardefaut` INTEGER NOT NULL)");
        SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Replacing the row with id 42 keeps one hash row however often the tables are made.
        SQLite.execSQL(connection, "INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '" + IDENTITY_HASH + "')");
      }

      @Override
      public void dropAllTables(@NonNull final SQLiteConnection connection) {
        // Only the two entity tables are dropped; room_master_table stays and is rewritten by
        // createAllTables when the tables are made again.
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Fichier`");
        SQLite.execSQL(connection, "DROP TABLE IF EXISTS `Dossier`");
      }

      @Override
      public void onCreate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      public void onOpen(@NonNull final SQLiteConnection connection) {
        // Runs on every open, so the tracker is set up for the connection whether the file was new
        // or not.
        internalInitInvalidationTracker(connection);
      }

      @Override
      public void onPreMigrate(@NonNull final SQLiteConnection connection) {
        // Removes Room's FTS sync triggers before a migration; this schema has no FTS tables.
        DBUtil.dropFtsSyncTriggers(connection);
      }

      @Override
      public void onPostMigrate(@NonNull final SQLiteConnection connection) {
      }

      @Override
      @NonNull
      public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull final SQLiteConnection connection) {
        // Each Column gives the name, the type, the not-null flag, the place in the primary key (1
        // for uid, 0 otherwise) and the default value; TableInfo.equals compares these with what
        // the file holds.
        final Map<String, TableInfo.Column> _columnsFichier = new HashMap<String, TableInfo.Column>(5);
        _columnsFichier.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichier.put("fichier", new TableInfo.Column("fichier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichier.put("dossier", new TableInfo.Column("dossier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsFichier.put("wallpaperselected", new TableInfo.Column("wallpaperselected", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        _columnsFichier.put("lockscreenselected", new TableInfo.Column("lockscreenselected", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoFichier = new TableInfo("Fichier", _columnsFichier, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingFichier = TableInfo.Companion.read(connection, "Fichier");
        // The first table that differs ends validation with a message showing the expected and the
        // found table, so Dossier is checked only when Fichier matched.
        if (!_infoFichier.equals(_existingFichier)) {
          return new RoomOpenDelegate.ValidationResult(false, "Fichier(la.daube.photochiotte.Fichier).\n"
              + " Expected:\n" + _infoFichier + "\n Found:\n" + _existingFichier);
        }
        final Map<String, TableInfo.Column> _columnsDossier = new HashMap<String, TableInfo.Column>(3);
        _columnsDossier.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDossier.put("dossier", new TableInfo.Column("dossier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No default here, because the CREATE statement gives fichierpardefaut none.
        _columnsDossier.put("fichierpardefaut", new TableInfo.Column("fichierpardefaut", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoDossier = new TableInfo("Dossier", _columnsDossier, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingDossier = TableInfo.Companion.read(connection, "Dossier");
        if (!_infoDossier.equals(_existingDossier)) {
          return new RoomOpenDelegate.ValidationResult(false, "Dossier(la.daube.photochiotte.Dossier).\n"
              + " Expected:\n" + _infoDossier + "\n Found:\n" + _existingDossier);
        }
        return new RoomOpenDelegate.ValidationResult(true, null);
      }
    };
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables and no views; these two names are the tables whose changes observers can
    // follow.
    return new InvalidationTracker(this, new HashMap<String, String>(0), new HashMap<String, Set<String>>(0), "Fichier", "Dossier");
  }

  @Override
  public void clearAllTables() {
    // false: there are no foreign keys, so the clear does not have to switch their checks off
    // first.
    super.performClear(false, "Fichier", "Dossier");
  }

  @Override
  @NonNull
  protected Map<KClass<?>, List<KClass<?>>> getRequiredTypeConverterClasses() {
    final Map<KClass<?>, List<KClass<?>>> _typeConvertersMap = new HashMap<KClass<?>, List<KClass<?>>>();
    // Each DAO class maps to the converter classes its implementation declares, turned into KClass
    // values by toKClasses.
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(DBFichier.class), toKClasses(DBFichier_Impl.getRequiredConverters()));
    _typeConvertersMap.put(JvmClassMappingKt.getKotlinClass(DBDossier.class), toKClasses(DBDossier_Impl.getRequiredConverters()));
    return _typeConvertersMap;
  }

  private static List<KClass<?>> toKClasses(List<Class<?>> classes) {
    final List<KClass<?>> _result = new ArrayList<KClass<?>>(classes.size());
    for (Class<?> _class : classes) {
      _result.add(JvmClassMappingKt.getKotlinClass(_class));
    }
    return _result;
  }

  @Override
  @NonNull
  public Set<KClass<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecClasses() {
    return new HashSet<KClass<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> createAutoMigrations(@NonNull final Map<KClass<? extends AutoMigrationSpec>, ? extends AutoMigrationSpec> autoMigrationSpecs) {
    return new ArrayList<Migration>();
  }

  @Override
  public DBFichier dbFichier() {
    // Double-checked: the fast path reads the volatile field without a lock, and the second check
    // under the lock keeps two threads from each building a DAO.
    if (_dBFichier != null) {
      return _dBFichier;
    }
    synchronized (this) {
      if (_dBFichier == null) {
        _dBFichier = new DBFichier_Impl(this);
      }
      return _dBFichier;
    }
  }

  @Override
  public DBDossier dbDossier() {
    if (_dBDossier != null) {
      return _dBDossier;
    }
    synchronized (this) {
      if (_dBDossier == null) {
        _dBDossier = new DBDossier_Impl(this);
      }
      return _dBDossier;
    }
  }
}
