package la.daube.photochiotte;

import androidx.room.RoomDatabase;

/**
 * Room supplies the implementation. Each abstract accessor returns this database's DAO.
 */
public abstract class AppDatabase extends RoomDatabase {
    //Associates database and DAO interface
    public abstract DBFichier dbFichier(); //must be non-private
    public abstract DBDossier dbDossier(); //must be non-private
}
