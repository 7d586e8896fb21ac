package de.dorrevia.mtext.docstore.provider;

import de.dorrevia.mtext.docstore.model.DocumentVersion;
import de.dorrevia.mtext.docstore.storage.DocumentDatabase;
import de.dorrevia.mtext.docstore.storage.DocumentNotFoundException;
import de.dorrevia.mtext.docstore.storage.NotAllowedException;
import de.dorrevia.mtext.docstore.storage.SeriousStorageException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.sql.SQLException;
import java.util.Date;

/**
 * Caches the version list of each document by id. Entries are refreshed on demand when a caller
 * knows of a newer version.
 */
public class DocumentVersionCache {

    private Cache<Long, DocumentVersion[]> mVersionCache;
    private final IDocumentDatabaseProvider mDatabaseProvider;

    public DocumentVersionCache(DocumentDatabase database) {
        this(new SimpleDocumentDatabaseProvider(database));
    }

    public DocumentVersionCache(IDocumentDatabaseProvider databaseProvider) {
        mVersionCache = new Cache<>(10, 0.8f, 250L, 1L);
        mDatabaseProvider = databaseProvider;
    }

    /**
     * Ermittelt die passende gueltige Versionsnummer fuer einen uebergebenen Zeitpunkt
     *
     * @param documentId
     *            Die ID des Dokuments
     * @param validAt
     *            Der Zeitpunkt, zu dem die Version gueltig sein soll oder null, wenn die neueste Version zurueckgegeben
     *            werden soll
     * @param versionHash
     *            Der Versions-Hash, nach dem auf Wunsch gesucht wird
     * @param mayUseCache
     *            True, wenn der Versions-Cache verwendet werden darf
     * @return Die Versionsnummer oder -1, wenn kein Versionsnummer existiert, die diese Bedingung erfuellt
     * @throws SeriousStorageException
     *             Wird geworfen, wenn ein schwerwiegender Fehler 'unterhalb' der DocumentDatabase vorliegt
     * @throws NotAllowedException
     *             Wird geworfen, wenn das Lese-Recht fuer das Dokument nicht gegeben ist
     */
    public long findValidVersionNumber(long documentId, Date validAt, String versionHash, boolean mayUseCache) throws SeriousStorageException, NotAllowedException, SQLException {
        // Passing -1 as versionInHeader turns off the staleness check on the cached entry.
        DocumentVersion result = findValidVersion(documentId, validAt, versionHash, mayUseCache, -1);

        // A deletion is reported as -1, the same as a document or version that does not exist.
        return result.isDeletion() ? -1 : result.getVersion();
    }

    @SuppressWarnings("checkstyle:designforextension")
    @SuppressFBWarnings(value = "SECUHE", justification="Die Funktion mit Literal bietet denselben Schutz wie mit einem Parameter.")
    public DocumentVersion findValidVersion(long documentId, Date validAt, String versionHash, boolean mayUseCache, long versionInHeader) throws SeriousStorageException, NotAllowedException, SQLException {
        DocumentVersion[] documentVersions = null;

        if (mayUseCache) {
            documentVersions = mVersionCache.find(documentId);
            // The last array entry is taken as the newest version. If it is older than the version
            // the caller already saw, the cached list is dropped and reloaded.
            if (versionInHeader > -1 && documentVersions != null && documentVersions[documentVersions.length - 1].getVersion() < versionInHeader) {
                documentVersions = null;
            }
        }

        if (documentVersions == null) {
            DocumentDatabase db = mDatabaseProvider.borrowDatabaseInstance();

            try {
                // A missing document returns a -1 placeholder without caching. The finally block
                // still returns the borrowed database instance.
                documentVersions = db.getDocumentVersions(documentId, null);
            } catch (DocumentNotFoundException e) {
                // versionsnummer -1 bedeutet, dass ein nicht-existierendes Dokument angefordert wurde. Das wird
                // in der Aufrufer-Methode entsprechend abgewickelt
                return new DocumentVersion(documentId, -1);
            } finally {
                mDatabaseProvider.returnDatabaseInstance(db);
            }

            // neu ermittelte Versionsinformation in Cache uebernehmen
            if (mayUseCache) {
                // Calls that bypass the cache also never fill it.
                mVersionCache.add(documentId, documentVersions);
            }
        }

        // A hash lookup takes precedence over validAt. Scanning from the end means the newest
        // version with that hash wins.
        if (versionHash != null) {
            for (int i = documentVersions.length - 1; i >= 0; i--) {
                if (versionHash.equals(documentVersions[i].getContentHash())) {
                    return documentVersions[i];
                }
            }

            // zu diesem Versions-Hash wurde keine Version gefunden
            return new DocumentVersion(documentId, -1);
        }

        // A missing change date counts as time 1, so such a version is valid at any later point in
        // time. Versions dated at or before the epoch are skipped. Example: change dates 100 and
        // 200 with validAt 150 return the version dated 100.
        long validAtTime = (validAt == null) ? 1L : validAt.getTime();

        for (int i = documentVersions.length - 1; i >= 0; i--) {
            Date date = documentVersions[i].getChangeDate();
            long time = (date != null) ? date.getTime() : 1L;

            if (time > 0) {
                if (validAt == null) {
                    return documentVersions[i];
                } else if (time <= validAtTime) {
                    return documentVersions[i];
                }
            }
        }

        // die gesuchte Version nicht gefunden
        return new DocumentVersion(documentId, -1);
    }

    public void remove(long documentId) {
        mVersionCache.remove(documentId);
    }

    public void clear() {
        mVersionCache.clear();
    }
}
