/*
 * Mirrors a frozen folder hierarchy, loading each folder lazily. The root node stands for the
 * library folder and uses the store hash as its content hash. On first access, a node loads its
 * ".list" FOLDER_HASH resource by content hash and fills in its child folders and resource
 * entries. Name lookups walk the path elements down from the root, and listing walks the nodes
 * recursively. Loading the root also records the valid-since date, and checkRootHashValid
 * remembers whether that load succeeded.
 */
package de.dorrevia.mtext.tonic.resource.frozen;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.resource.FolderHashResource;
import de.dorrevia.mtext.docstore.resource.IResourceInfoCollection;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

class ResourceTree {
	private final IResourceProvider mResourceProvider;
	private final String mResourceStoreHash;
	private final Node mRoot;
	/**
	 * Null until checked once; afterwards it holds the cached outcome.
	 */
	private Boolean mRootHashValid;
	private Date mValidSince;

	private class Node {
		private final FolderInfo mInfo;
		/**
		 * Volatile so the double-checked test in load sees the maps filled by another thread.
		 */
		private volatile boolean mLoaded;
		/**
		 * Null until load runs, so these maps are only read through getChildren and getResources.
		 */
		private Map<String, Node> mChildren;
		private Map<String, ResourceInfo> mResources;
		
		Node(FolderInfo info) {
			mInfo = info;
		}
		
		private Node addChild(FolderInfo info) {
			Node child = new Node(info);
			// Keyed by the last path element, which is the key getNode looks up while walking a
			// path.
			mChildren.put(info.getFolderName().getLastPathElement(), child);
			return child;
		}
		
		private void addResource(ResourceInfo info) {
			mResources.put(info.getFullName().getName(), info);
		}
		
		public FolderInfo getInfo() {
			return mInfo;
		}
		
		public Map<String, Node> getChildren() throws ProviderException {
			load();
			return mChildren;
		}
		
		public Map<String, ResourceInfo> getResources() throws ProviderException {
			load();
			return mResources;
		}

		/**
		 * Double-checked locking on the node itself. The maps are created before the provider
		 * call, so if loading throws, mLoaded stays false and the next call retries with fresh
		 * maps.
		 */
		private void load() throws ProviderException {
			if (! mLoaded) {
				synchronized (this) {
					if (! mLoaded) {
						mChildren = new HashMap<>();
						mResources = new HashMap<>();
						
						// The listing is fetched by content hash with no date, so it is the exact
						// frozen snapshot of this folder.
						FolderHashResource folderHash = (FolderHashResource)mResourceProvider.loadResource(null, 
								new DocumentName(mInfo.getFolderName(), ".list"),
								ResourceType.FOLDER_HASH,
								null, null, mInfo.getContentHash());
						folderHash.getSubfolders().forEach(this::addChild);
						folderHash.getResources().forEach(this::addResource);
						
						// Only the root's listing supplies the tree-wide valid-since date.
						if (mRoot == this) {
							mValidSince = folderHash.getValidSince();
						}
						// Set last so that a thread seeing true also sees both maps fully
						// populated.
						mLoaded = true;
					}
				}
			}
		}
	}
	
	public ResourceTree(IResourceProvider resourceProvider, String resourceStoreHash) {
		mResourceProvider = resourceProvider;
		mResourceStoreHash = resourceStoreHash;
		mRoot = new Node(new FolderInfo(FolderName.LIB_FOLDER_NAME, mResourceStoreHash));
	}
	
	/**
	 * Example: for a folder with path elements library, a and b, and a name x, getNode walks root,
	 * then a, then b, and the content hash of entry x in b's resources is returned. An unknown
	 * folder or entry gives null.
	 */
	public String resolveHash(DocumentName resolvedName) throws ProviderException {
		FolderName folderName = resolvedName.getFolderName();
		if (! folderName.isAbsolute()) throw new IllegalArgumentException("Resolved name must be absolute, but was " + resolvedName);
		Node node = getNode(folderName);
		if (node == null) return null;
		
		// Answering ".list" from the node's own info avoids loading that folder's listing.
		if (resolvedName.getName().equals(".list")) {
			// special case: the .list entry has the contentHash of the folder
			return node.getInfo().getContentHash();
		} else {
			ResourceInfo resourceInfo = node.getResources().get(resolvedName.getName());
			return resourceInfo == null ? null : resourceInfo.getContentHash();
		}
	}
	
	/**
	 * A null folder means the root. Each element other than "library" descends one level and loads
	 * the node on the way; a missing child ends the walk with null.
	 */
	private Node getNode(FolderName folderName) throws ProviderException {
		Node node = mRoot;
		if (folderName != null) {
			for (String folder : folderName.getPathElements()) {
				if (! folder.equals("library")) {
					node = node.getChildren().get(folder);
					if (node == null) return null;
				}
			}
			return node;
		}
		return node;
	}

	public void listResources(IResourceInfoCollection collection, FolderName base, String namePrefix,
			ResourceType resourceType, boolean recurseSubfolders) throws ProviderException {
		Node node = getNode(base);
		if (node != null) {
			// A null base always lists the whole tree recursively, whatever recurseSubfolders
			// says.
			listNode(node, collection, namePrefix, resourceType, recurseSubfolders || base == null);
		}
	}

	private void listNode(Node node, IResourceInfoCollection collection, String namePrefix,
			ResourceType resourceType, boolean recurseSubfolders) throws ProviderException {
		for (ResourceInfo resource : node.getResources().values()) {
			if (matches(resource, namePrefix, resourceType)) {
				collection.add(resource);
			}
		}
		
		if (recurseSubfolders) {
			for (Node child : node.getChildren().values()) {
				listNode(child, collection, namePrefix, resourceType, recurseSubfolders);
			}
		}
	}

	/**
	 * The prefix is tested against the simple name only. A null or generic type matches
	 * everything; any other type must be one of the types derived from the resource's name.
	 */
	private boolean matches(ResourceInfo resource, String namePrefix, ResourceType resourceType) {
		if (namePrefix != null && ! resource.getFullName().getName().startsWith(namePrefix)) return false;

		if (resourceType == null || resourceType == ResourceType.GENERIC || resourceType == ResourceType.GENERIC_NOT_CACHED) {
			return true;
		}

		for (ResourceType indexedResourceType : ResourceType.fromDocumentName(resource.getFullName())) {
			if (indexedResourceType == resourceType) return true;
		}
		
		return false;
	}

	/**
	 * Only ResourceNotFoundException is turned into false. Other ProviderExceptions propagate and
	 * leave the value null, so a later call tries again.
	 */
	public boolean checkRootHashValid() throws ProviderException {
		if (mRootHashValid == null) {
			try {
				mRoot.load();
				mRootHashValid = true;
			} catch (ResourceNotFoundException e) {
				Debug.message("Could not resolve frozen resource hash '" + mResourceStoreHash + "', using latest version of resources instead.", 3);
				mRootHashValid = false;
			}
		}
		return mRootHashValid;
	}

	/**
	 * Null until the root has been loaded.
	 */
	public Date getValidSince() {
		return mValidSince;
	}
}
