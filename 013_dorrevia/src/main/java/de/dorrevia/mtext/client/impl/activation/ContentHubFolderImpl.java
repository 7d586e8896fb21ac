/*
 * Represents one folder in a content hub tree, where the number of steps up to the root folder
 * marks a folder as host, repository or branch level. setPath derives the stored path, the view
 * path sent to the server, and a git path that builds on the parent's git path, so setParent must
 * run before setPath. getSubFolders fetches children from the server on its first call, converting
 * the returned folder trees recursively. sort reorders the attached resource list by a column id.
 * Most write operations of the folder interface do nothing or return null.
 */
package de.dorrevia.mtext.client.impl.activation;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.api.FolderCreationException;
import de.dorrevia.mtext.api.FolderDeletedException;
import de.dorrevia.mtext.api.FolderDeletionException;
import de.dorrevia.mtext.api.FolderOrigin;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.client.impl.server.AbstractFolderImpl;
import de.dorrevia.mtext.client.impl.server.FolderImpl;
import de.dorrevia.mtext.client.impl.server.MTextImpl;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.clientserver.TaskContentHubOperationData;
import de.dorrevia.mtext.clientserver.TaskResultContentHubOperation;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubFolder;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubResource;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.contenthubsupport.vcsconfig.dto.GitHostType;
import de.dorrevia.mtext.editor.common.IDocumentFolder;
import de.dorrevia.mtext.internalapi.activation.ISortedFolder;
import de.dorrevia.mtext.resource.FolderName;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class ContentHubFolderImpl extends AbstractFolderImpl implements ISortedFolder {

	private static final String LIBRARY = "\\library";

	private ContentHubFolderImpl mParent;

	private String mPath;

	private String mViewPath;

	private String mGitPath;

	private String mProjectType;

	/**
	 * A null list means the children are not loaded yet, and getSubFolders then asks the server;
	 * an empty list means they are loaded and there are none.
	 */
	private List<ContentHubFolderImpl> mFolders;
	
	/**
	 * The resource list that sort reorders in place; getComparableName also scans it for names
	 * starting with "#".
	 */
	private List<ContentHubResource> mResources = new ArrayList<>();
	
	/**
	 * When true, a name sort first groups resources by parent directory (sortByNameInPath) instead
	 * of comparing names alone.
	 */
	private boolean mPathComparison;

	private boolean mFoldersLoaded;

	private GitHostType mGitHostType;

	public ContentHubFolderImpl(MTextImpl mText) {
		super(mText);
	}

	public GitHostType getGitHostType() {
		return mGitHostType;
	}

	public void setGitHostType(GitHostType gitHostType) {
		mGitHostType = gitHostType;
	}

	public boolean isFoldersLoaded() {
		return mFoldersLoaded;
	}

	/**
	 * Creating the list here makes mFolders non-null, so a later getSubFolders returns these
	 * children and does not load from the server.
	 */
	public void addChild(ContentHubFolderImpl child) {
		if (mFolders == null) {
			mFolders = new ArrayList<>();
			mFolders.add(child);
		} else {
			mFolders.add(child);
		}
	}

	/**
	 * Depth 3 below the root is the branch level, under host (1) and repository (2).
	 */
	public boolean isBranch() {
		if (getNumberOfParents() == 3) {
			return true;
		}
		return false;
	}

	public boolean isRepo() {
		if (getNumberOfParents() == 2) {
			return true;
		}
		return false;
	}

	public boolean isHost() {
		if (getNumberOfParents() == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Counts steps up the parent chain until a root folder is reached; for a direct child of the
	 * root the loop runs once, giving 1. If the chain ends in null without a root, the count is
	 * the number of folders in the chain.
	 */
	private int getNumberOfParents() {
		int numberOfParents = 0;
		AbstractFolder parentFolder = this;
		while (!(parentFolder instanceof ContentHubRootFolderImpl) && parentFolder != null) {
			parentFolder = parentFolder.getParentFolder();
			numberOfParents++;
		}
		return numberOfParents;
	}

	@Override
	public void refresh() throws MTextInstanceClosedException, FolderDeletedException {
	}

	public Folder createSubFolder(String folderName)
			throws FolderDeletedException, MTextInstanceClosedException, FolderCreationException, MTextCommunicationException {
		return null;
	}

	@Override
	public String getName() throws MTextInstanceClosedException {
		// Returns the text after the last backslash, so "\library\a\b" gives "b"; a path with no
		// backslash is returned whole because lastIndexOf gives -1. setPath must have run first.
		return mPath.substring(mPath.lastIndexOf("\\") + 1);
	}

	@Override
	public String getQualifiedName() throws MTextInstanceClosedException {
		return mPath;
	}

	public boolean isEmpty() throws MTextInstanceClosedException, MTextCommunicationException {
		// A folder whose children are not loaded yet (mFolders null) counts as not empty, even if
		// it has no resources.
		if (mFolders != null && mFolders.isEmpty() && mResources.isEmpty()) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public AbstractFolder getParentFolder() throws FolderDeletedException, MTextInstanceClosedException {
		return mParent;
	}

	@Override
	public FolderOrigin getOrigin() {
		return null;
	}

	@Override
	protected void checkFolderDeleted() throws FolderDeletedException {
		// folder deletion not supported in ContentHub
	}

	@Override
	public FolderName getFolderName() {
		return new FolderName(mPath);
	}

	public boolean isRoot() {
		return false;
	}

	@Override
	public IDocumentFolder getParent() {
		return mParent;
	}

	public IDocumentFolder getFolderByName(FolderName name) {
		return null;
	}

	@Override
	public boolean isPermissionCheckDisabled() {
		return false;
	}

	@Override
	public boolean isDeleted() throws MTextInstanceClosedException {
		return false;
	}

	@Override
	public void delete() throws FolderDeletionException, MTextInstanceClosedException, MTextCommunicationException,
			FolderDeletedException {
		// folder deletion not supported in ContentHub
	}

	@Override
	public FolderImpl findSubfolder(String name) {
		return null;
	}

	public String getViewPath() {
		return mViewPath;
	}

	public String getGitPath() {
		return mGitPath;
	}

	/**
	 * The parent must already be set, because setGitPath reads the parent's git path.
	 */
	public void setPath(String path) {

		mPath = path;
		mViewPath = setViewPath(path);
		setGitPath(path, false);
	}

	/**
	 * Strips a leading "\root", then maps any path with host, repo and branch segments onto
	 * "\library". The leading backslash makes the first split element empty, so "\h\r\b\x\y"
	 * splits into 6 elements and becomes "\library\x\y", while "\h\r\b" (4 elements) becomes just
	 * "\library". Shorter paths and paths already under "\library" are returned unchanged.
	 */
	private static String setViewPath(String pathString) {
		String[] splitPath;
		if (pathString.startsWith("\\root")) {
			pathString = pathString.substring("\\root".length());
		}
		splitPath = pathString.split("\\\\");
		if (!pathString.startsWith("\\library") && splitPath.length >= 4) {
			StringBuilder sb = new StringBuilder();
			sb.append("\\library");
			if (splitPath.length > 4) {
				sb.append("\\");
				for (int i = 4; i < splitPath.length; i++) {
					sb.append(splitPath[i]);
					if (i + 1 != splitPath.length) {
						sb.append("\\");
					}
				}
			}
			return sb.toString();
		}
		return pathString;
	}

	public void setGitPath(String path, boolean ignoreParentPath) {
		// && binds tighter than ||, so a git path is computed when the parent has one or when
		// ignoreParentPath is true; otherwise it is cleared to null.
		if (mParent != null && mParent.getGitPath() != null || ignoreParentPath) {
			mGitPath = setGitPathForSubFolder(path);
		} else {
			mGitPath = null;
		}
	}

	@Override
	public ReadOnlyListIterator getSubFolders()
			throws FolderDeletedException, MTextInstanceClosedException, MTextCommunicationException {

		// The loaded flag is set before the request, so it stays true even if the server reports
		// an error.
		if (mFolders == null) {
			mFoldersLoaded = true;
			loadSubFolders();
		}
		return new ReadOnlyListIteratorImpl<>(mFolders.listIterator());
	}

	public List<ContentHubFolderImpl> getFolders() {
		return mFolders;
	}
	
	public void setFoldersLoaded(boolean isLoaded) {
		mFoldersLoaded = isLoaded;
	}

	public void setFolders(List<ContentHubFolderImpl> folders) {
		mFolders = folders;
	}
	
	/**
	 * Only the resource list is reordered; the subfolder list keeps the name order set when it was
	 * loaded.
	 */
	@Override
	public void sort(int id, boolean asc) {
		ContentHubResourceListSortType sortType = ContentHubResourceListSortType.castIntToSortType(id);
		
		switch (sortType) {
		case SORT_ITEM_NONE:
			break;
		case SORT_ITEM_NAME:
			if (mPathComparison) {
				sortByNameInPath(asc);
			} else {
				sortByName(asc);
			}
			break;
		case SORT_ITEM_ID:
			sortById(asc);
			break;
		case SORT_ITEM_STATE:
			sortByState(asc);
			break;
		case SORT_ITEM_CONTENT_HASH:
			sortByContentHash(asc);
			break;
		case SORT_ITEM_RESOURCE_VERSION:
			sortByResourceVersion(asc);
			break;
		case SORT_ITEM_MODIFIED_ON:
			sortByModifiedOn(asc);
			break;
		case SORT_ITEM_MODIFIED_BY:
			sortByModifiedBy(asc);
			break;
		case SORT_ITEM_CREATED_BY:
			sortByCreatedBy(asc);
			break;
		case SORT_ITEM_CREATED_ON:
			sortByCreatedOn(asc);
			break;
		default:
			break;
		}
	}
	
	public void setResources(List<ContentHubResource> resources) {
		mResources = resources;
	}

	public String getProjectType() {
		return mProjectType;
	}

	public void setProjectType(String projectType) {
		mProjectType = projectType;
	}

	public void setParent(ContentHubFolderImpl parent) {
		mParent = parent;
	}

	@SuppressFBWarnings("PATH_TRAVERSAL_IN")
	private String setGitPathForSubFolder(String pathString) {
		String parentGitPath = null;
		if (pathString.startsWith("\\library")) {
			if (mParent == null || (mParent != null && mParent.getGitPath() == null)) {
				parentGitPath = null;
			} else {
				String[] array = mParent.getGitPath().split("\\\\");
				if (array.length >= 4) {
					StringBuilder sb = new StringBuilder();
					sb.append("\\");
					sb.append(array[1]);
					sb.append("\\");
					sb.append(array[2]);
					sb.append("\\");
					sb.append(array[3]);
					parentGitPath = sb.toString();
				} else {
					parentGitPath = mParent.getGitPath();
				}				
				parentGitPath = parentGitPath + pathString.substring(pathString.indexOf('\\', 2));
			}		
		} else {
			parentGitPath = pathString;
		}
		return parentGitPath;
	}

	/**
	 * Builds the folder tree for one server folder, recursing into its children with the new
	 * folder as their parent.
	 */
	private ContentHubFolderImpl convertContentHubFolderToFolderImpl(ContentHubFolder contentHubFolder,
			ContentHubFolderImpl parent) {
		List<ContentHubFolderImpl> folders = new ArrayList<>();

		ContentHubFolderImpl contentHubFolderImpl = new ContentHubFolderImpl(mMText);
		// The parent is set before setPath so the new folder's git path can build on the parent's.
		contentHubFolderImpl.setParent(parent);

		// A path with no backslash is a plain name and is appended to the parent's path, e.g.
		// parent "\library\a" and "b" give "\library\a\b".
		if (contentHubFolder.getPath().contains("\\")) {
			contentHubFolderImpl.setPath(contentHubFolder.getPath());
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(parent.mPath);
			sb.append("\\");
			sb.append(contentHubFolder.getPath());;
			contentHubFolderImpl.setPath(sb.toString());
		}	
		
		contentHubFolderImpl.setProjectType(contentHubFolder.getProjectType());
		contentHubFolderImpl.setGitHostType(contentHubFolder.getGitHostType());

		List<ContentHubFolder> subFolders = contentHubFolder.getFolders();
		if (subFolders != null) {
			subFolders.forEach(folder -> folders.add(convertContentHubFolderToFolderImpl(folder, contentHubFolderImpl)));
		}

		// A null child list from the server stays null, so the children are fetched later by
		// getSubFolders; an empty list marks the folder as loaded with no children.
		if (folders.isEmpty()) {
			if (subFolders == null) {
				contentHubFolderImpl.setFolders(null);
			} else {
				contentHubFolderImpl.setFolders(new ArrayList<>());
			}
		} else {
			contentHubFolderImpl.setFolders(folders);
		}

		return contentHubFolderImpl;
	}

	/**
	 * The git path has the form "\host\repo\branch...", and its leading backslash leaves an empty
	 * first element, so indices 1 to 3 are the host, repo and branch ids. With fewer than 4
	 * elements, or no git path, the request gets no git context.
	 */
	void setGitContextInfo(TaskContentHubOperationData taskData) {
		String gitPath = getGitPath();
		if (gitPath == null) {
			return;
		}
		String[] pathElements = gitPath.split("\\\\");
		if (pathElements.length < 4) {
			return;
		}
		
		taskData.setGitHostId(pathElements[1]);
		taskData.setGitRepoId(pathElements[2]);
		taskData.setGitBranchId(pathElements[3]);		
	}

	/**
	 * Sends one GET_FOLDERS request for this folder's view path, with git context, the cached
	 * static tokens and the offline flag, and waits for the result.
	 */
	private void loadSubFolders() {
		TaskContentHubOperationData taskData = new TaskContentHubOperationData();
		taskData.setRequestTypeId(ContentHubServerRequestInfo.RequestType.GET_FOLDERS.getRequestTypeId());

		setGitContextInfo(taskData);
		if (ContentHubViewCache.INSTANCE.getStaticAccessTokens() != null) {
			taskData.setStaticTokens(ContentHubViewCache.INSTANCE.getStaticAccessTokens());
		}
		taskData.setOfflineMode(ContentHubViewCache.INSTANCE.isOfflineMode());
		taskData.setFolder(mViewPath);

		TaskResultContentHubOperation result = (TaskResultContentHubOperation) mMText.executeSingleTask(taskData);
		String requestErrorMessage = result.getRequestErrorMessage();
		
		if (requestErrorMessage == null) {
			List<ContentHubFolder> messageFolders = result.getFolders();
			// Children are sorted by lowercase name, so "Beta" comes after "alpha".
			mFolders = messageFolders.stream()
					.map(folder -> convertContentHubFolderToFolderImpl(folder, this))
					.sorted(Comparator.comparing(template -> ((ContentHubFolderImpl) template).getName().toLowerCase()))
					.collect(Collectors.toList());
		} else {
			// On a request error, mFolders is set to an empty list and the root folder is flagged
			// as not to be initialized.
			mFolders = new ArrayList<>();
			if (mMText instanceof MTextActivationServerImpl) {
				((MTextActivationServerImpl) mMText).dontInitializeContentHubRootFolder();
			}
		}
	}
	
	/**
	 * Both paths have the "\library" prefix removed, then their parent directories are compared,
	 * and names decide only within the same directory.
	 */
	private void sortByNameInPath(boolean asc) {
		mResources.sort((r1, r2) -> {
			String pathOne = r1.getPath();
			String pathTwo = r2.getPath();
			
			if (pathOne.startsWith(LIBRARY)) {
				pathOne = pathOne.substring(LIBRARY.length());
			}
			
			if (pathTwo.startsWith(LIBRARY)) {
				pathTwo = pathTwo.substring(LIBRARY.length());
			}
			
			int result = comparePathsWithoutFilesNames(pathOne, pathTwo, asc);
			if (result != 0) {
				return result;
			}
			
			String nameOne = getComparableName(r1.getName());
			String nameTwo = getComparableName(r2.getName());
			
            // compareTo is case-sensitive, so uppercase names sort before lowercase ones.
            return asc ? nameOne.compareTo(nameTwo) : nameTwo.compareTo(nameOne);
		});
	}
	
	private void sortByName(boolean asc) {
		mResources.sort((r1, r2) -> {
			String nameOne = getComparableName(r1.getName());
			String nameTwo = getComparableName(r2.getName());
			
            return asc ? nameOne.compareTo(nameTwo) : nameTwo.compareTo(nameOne);
        });
	}
	
	private void sortByState(boolean asc) {
		// States are compared by their constant names as text, so the order is alphabetical and
		// not the enum's declaration order.
		Comparator<ContentHubResource> compareByState = Comparator.comparing(r -> r.getState().name());
		if (!asc) {
			compareByState = compareByState.reversed();
		}
		mResources.sort(compareByState);
	}
	
	private void sortById(boolean asc) {
		mResources.sort((r1, r2) -> {
            long idOne = r1.getId();
            long idTwo = r2.getId();

            // Long.compare is used rather than subtracting the ids, so large values cannot
            // overflow the result.
            return asc ? Long.compare(idOne, idTwo) : Long.compare(idTwo, idOne);
        });
	}
	
	private void sortByContentHash(boolean asc) {
		mResources.sort((r1, r2) -> {
			String contentHashOne = r1.getContentHash();
            String contentHashTwo = r2.getContentHash();

            return asc ? contentHashOne.compareTo(contentHashTwo) : contentHashTwo.compareTo(contentHashOne);
        });
	}
	
	private void sortByResourceVersion(boolean asc) {
		mResources.sort((r1, r2) -> {
            long versionOne = r1.getActiveVersion();
            long versionTwo = r2.getActiveVersion();

            return asc ? Long.compare(versionOne, versionTwo) : Long.compare(versionTwo, versionOne);
        });
	}
	
	private void sortByCreatedBy(boolean asc) {
		mResources.sort((r1, r2) -> {
			String nameOne = r1.getCreatedBy();
            String nameTwo = r2.getCreatedBy();

            return asc ? nameOne.compareTo(nameTwo) : nameTwo.compareTo(nameOne);
        });
	}
	
	private void sortByCreatedOn(boolean asc) {
		mResources.sort((r1, r2) -> {
            long timeOne = r1.getCreatedOn();
            long timeTwo = r2.getCreatedOn();

            return asc ? Long.compare(timeOne, timeTwo) : Long.compare(timeTwo, timeOne);
        });
	}
	
	private void sortByModifiedBy(boolean asc) {
		mResources.sort((r1, r2) -> {
			String nameOne = r1.getModifiedBy();
            String nameTwo = r2.getModifiedBy();

            return asc ? nameOne.compareTo(nameTwo) : nameTwo.compareTo(nameOne);
        });
	}
	
	private void sortByModifiedOn(boolean asc) {
		mResources.sort((r1, r2) -> {
            long timeOne = r1.getModifiedOn();
            long timeTwo = r2.getModifiedOn();

            return asc ? Long.compare(timeOne, timeTwo) : Long.compare(timeTwo, timeOne);
        });
	}
	
	@SuppressFBWarnings("PATH_TRAVERSAL_IN")
	private static int comparePathsWithoutFilesNames(String firstPath, String secondPath, boolean asc) {
		// The file name is dropped through java.nio Paths, so resources are compared by the
		// directory part of their paths.
		firstPath = Paths.get(firstPath).getParent().toString();
		secondPath = Paths.get(secondPath).getParent().toString();
		
		return asc ? firstPath.compareTo(secondPath) : secondPath.compareTo(firstPath);
	}
	
	/**
	 * A leading dot is ignored when sorting. If some resource named "#name" has a remainder
	 * contained in the name without its dot, "#" is added so the two sort together: ".foo" beside
	 * "#foo" compares as "#foo". The scan over all resources runs for every comparison.
	 */
	private String getComparableName(String originalName) {
		if (originalName.startsWith(".")) {
			String withoutDot = originalName.substring(1);
			for (ContentHubResource resource : mResources) {
				if (resource.getName().startsWith("#") && withoutDot.contains(resource.getName().substring(1))) {
					return "#" + withoutDot;
				}
			}
			return withoutDot;
		} else {
			return originalName;
		}
	}
	
	public void setPathComparisonInsteadOfName(boolean comparision) {
		mPathComparison = comparision;
	}
}
