/*
 * Declares the folder-table operations: listing, lookup by name or by ids, insert, update and
 * delete of Dossier rows, deletion by name or prefix, and setting a folder's default file index.
 */
package la.daube.photochiotte;

import java.util.List;

public interface DBDossier {
    List<Dossier> getAll();

    String dossierDejaDansDB(String dossier);

    List<Dossier> loadAllByIds(int[] userIds);

    Dossier findByName(String dossier);

    long[] insertAll(List<Dossier> dossier);

    void insert(Dossier dossier);

    void delete(Dossier dossier);

    void update(Dossier dossier);

    void deleteFolderOrZipStartswith(String dossier);

    void deleteFolderOrZip(String dossier);

    void updateFichierParDefaut(String dossier, int indice);
}
