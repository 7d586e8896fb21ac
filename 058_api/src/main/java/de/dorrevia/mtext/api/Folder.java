package de.dorrevia.mtext.api;

/**
 * Verzeichnis, das auf ein bestimmtes Verzeichnis des Dokumentenbaums verweist.
 * 
 */
public interface Folder extends AbstractFolder {
	/**
	 * Liefert die im Verzeichnis enthaltenen Modell-Dokumente.
	 * 
	 * @return Modell-Dokumente.
	 * @throws FolderDeletedException
	 *             Verzeichnis wurde bereits gel√∂scht.
	 * @throws MTextInstanceClosedException
	 *             Fehler bei der Kommunikation mit dem eigentlichen MTextService.
	 */
	ReadOnlyListIterator getModelDocumentInformation() throws FolderDeletedException, MTextInstanceClosedException,
			MTextCommunicationException;

	/**
	 * Declares the same exceptions as getModelDocumentInformation. The raw ReadOnlyListIterator
	 * carries no element type, so elements must be cast.
	 */
	ReadOnlyListIterator getTextDocumentInformation() throws FolderDeletedException, MTextInstanceClosedException,
			MTextCommunicationException;

	/**
	 * Unlike the two document listings, this iterator is typed to ProjectInformation.
	 */
	ReadOnlyListIterator<ProjectInformation> getAvailableProjects() throws FolderDeletedException,
			MTextInstanceClosedException, MTextCommunicationException;

	/**
	 * Unlike the listing methods, this does not declare FolderDeletedException.
	 */
	boolean isDocumentExisting(String name) throws MTextInstanceClosedException, MTextCommunicationException;

	/**
	 * Sets the filter to use when retrieving document information.
	 */
	void setFilter(Filter filter);

	/**
	 * @return The filter used when retrieving document information.
	 */
	Filter getFilter();

	/**
	 * Delete this folder.
	 */
	void delete() throws FolderDeletionException, MTextInstanceClosedException, MTextCommunicationException;

	/**
	 * A failed rename is reported as FolderCreationException, so catching it also covers the
	 * subtype FolderAlreadyExistsException.
	 */
	void rename(String newName) throws FolderDeletedException, MTextInstanceClosedException, FolderCreationException,
			MTextCommunicationException;

	/**
	 * @return The number of documents contained in this folder.
	 */
	public int getDocumentCount();

	/**
	 * Sets the order to use to sort documents when accessing them.
	 */
	void sort(SortingOrderField field, boolean ascending) throws FolderDeletedException, MTextInstanceClosedException;
}
