package de.dorrevia.mtext.api;

/**
 * To return information about the repository, this interface is a specialization of {@link AbstractFolder} and the same rules apply.
 * <p>
 * <h1>Usage and look up</h1>
 * <p>
 * A {@link RootFolder} object is used for some searching in a repository.
 * The root folder can be used to find information about documents in the repository.
 * <p>
 * <h1>Folder structure used in mtext server</h1>
 * <p>
 * mtext server repository is structured as a tree of folders, each of them containing some documents and none, one or several subfolders.
 * There is a top-level folder, which here is named "root folder".
 * <p>
 * <h1>Folder names</h1>
 * <p>
 * Any folder in mtext server has a name. The name can be chosen freely to represent the folder content in a significant way.
 * An exception is the top-level folder, which has an empty name, so it will be dealt with like being nameless.
 * <p>
 * The folder names must be unique in the tree branch of their parent folder.
 * Although it is possible to have identical name of folders in different tree branches of the folder tree below the top-level folder, it is discouraged.
 * In user interfaces it might lead to confusions.
 * <p>
 * The names of folders under root are like names of virtual directories of a (hypothetical) browser based document previewer.
 * 
 * <p>
 * <h1>Available operations</h1>
 * <p>
 * Although the top-level folder is the root folder of the whole repository, you are not allowed to create and delete other folders from it, nor to delete it itself.
 * You will get {@link RuntimeException} thrown if you try.
 * <p>
 * You get the content of the top-level folder only, if you just call {@link #getDocuments()}. The problem is, that a strong connected tree of folders might be very big.
 * Thus it will be fetched partly from the server, whenever needed. But it will have a negative impact to the system performance, if you fetch whole folder tree.
 *
 */
public interface RootFolder extends AbstractFolder {
	
	/**
	 * Method to get the folder, identified by its folder name. The folder structure will be searched recursively.
	 * Names of folders should be unique to avoid unpredictable results for your application.
	 * <p>
	 * Be aware: This can be very expensive and have a negatively impact on system performance.
	 * @param name the name of the folder, which have to be found.
	 * @return the found folder.
	 * @throws IllegalArgumentException if the given name is <code>null</code>
	 * @throws FolderNotFoundException if a folder with given name couldn't be found.
	 * @throws MTextCommunicationException 
	 * @throws MTextInstanceClosedException 
	 */
	AbstractFolder getFolderByName(String name) throws IllegalArgumentException, FolderNotFoundException, MTextInstanceClosedException, MTextCommunicationException;

	/**
	 * Method to get the folder, identified by its folder name. The folder structure will be searched recursively.
	 * Names of folders should be unique to avoid unpredictable results for your application.
	 * <p>
	 * If the folder is required to be created, because of its absence, a new folder is created with given name in the same parent folder,
	 * where a folder with given name is expected to be normally located.
	 * <p>
	 * Be aware: This can be very expensive and have a negatively impact on system performance.
	 * @param name the name of the folder, which have to be found.
	 * @param create <code>true</code>, if the folder has to be creaded, if a folder with given name can't be found.
	 * @return the found folder.
	 * @throws IllegalArgumentException if the given name is <code>null</code>
	 * @throws FolderNotFoundException if the searched folder could neither found nor created.
	 * @throws FolderCreationException if creation of a new folder failed
	 * @throws MTextCommunicationException 
	 * @throws MTextInstanceClosedException 
	 */
	AbstractFolder getFolderByName(String name, boolean create) throws IllegalArgumentException, FolderNotFoundException, MTextInstanceClosedException, FolderCreationException, MTextCommunicationException;
}
