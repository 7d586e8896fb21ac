/*
 * Loads a folder tree from the server one piece at a time. Each folder is fetched as its ".list"
 * resource, parsed into a ResourceTreeNode and linked in through the parent and child maps.
 * populate(null) fetches the root library folder. populate(project) needs that root, then fetches
 * the project's folder and, through FolderTreeCallback, every folder below it, keeping each
 * outstanding request in mPending under the project. When a project has no pending request left,
 * listeners get done; each failure marks its folder in mFailedRequests and is reported through
 * onException.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderInfo;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.LineSource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ResourceTree
{
	/**
	 * Outstanding ".list" requests grouped by the project that started them; root loads are stored
	 * under the null key. An entry is removed once its set empties, so a present key means work is
	 * still in flight.
	 */
	private final HashMap<FolderName, HashSet<LoadRequestBuilder.PendingRequest>> mPending = new HashMap<>();
	protected final ListenerList<ResourceTreeListener> mListeners;
	/**
	 * Projects whose loading finished, whether it worked or not; after the root load this set also
	 * holds null, because fireDone(null) adds it.
	 */
	protected final Set<FolderName> mPopulatedProjects = new HashSet<>();
	protected ResourceTreeNode mRoot;
	/**
	 * Child-to-parent links; the root maps to null.
	 */
	protected final Map<ResourceTreeNode, ResourceTreeNode> mParents = new HashMap<>();
	/**
	 * For each parent, its loaded child nodes keyed by the last path element of their folder.
	 */
	protected final Map<ResourceTreeNode, Map<String, ResourceTreeNode>> mChildren = new HashMap<>();
	/**
	 * These three values come from the headers of the root listing or of loadResourceStoreHashes,
	 * and stay null until such a response arrives.
	 */
	protected String mLastActivation = null;
    protected String mResourceStoreHash;	
    protected String mPrincipalHash;	
    
    public String getLastActivation()
    {
    	return mLastActivation;
    }
    

    public String getResourceStoreHash()
    {
    	return mResourceStoreHash;
    }
    

    public String getPrincipalHash()
    {
    	return mPrincipalHash;
    }
    
    
    protected boolean mRootPopulated = false;
    /**
     * Folder names whose ".list" load failed or could not be sent. A folder in here is never
     * requested again by loadFolder, and a failed root or project makes isPopulated true.
     */
    protected final Set<FolderName> mFailedRequests = new HashSet<>();
    

    protected ResourceTree(ListenerList<ResourceTreeListener> listeners)
	{
		// A null list is replaced by a fresh empty one, so mListeners is never null.
		mListeners = listeners != null ? listeners : new ListenerList<ResourceTreeListener>();
	}

	public ResourceTree()
	{
		this(null);
	}


    public ResourceTree discardTreeKeepListeners()
    {
        // The new tree starts empty and unpopulated but shares this tree's listener list, so
        // listeners registered here also receive the new tree's events.
        return new ResourceTree(mListeners);
    }


    private void loadFolder(ResourceTreeNode parent, FolderName folder, FolderName project, String hash)
	{
        // A folder that failed once is skipped for good, and no pending entry is made for it, so
        // completion checks do not wait on it.
        if (mFailedRequests.contains(folder))
            return;

		final DocumentName resourceName = new DocumentName(folder, ".list");
		FolderTreeCallback callback = new FolderTreeCallback(resourceName, project, parent);
		try
		{
			// The request is recorded under the project, not the folder, so isPending(project)
			// stays true until every folder of that project has answered.
			LoadRequestBuilder.PendingRequest request = LoadRequestBuilder.loadResource(resourceName, hash, callback);
			putPending(project, request);
		}
		catch (RequestException e)
		{
			// Sending failed: the folder is marked failed through fireOnException, and nothing is
			// recorded as pending.
			fireOnException(resourceName, e);
		}
	}


	public void populate(FolderName project)
	{
        ResourceLoader.trace("RT: populate ", project);

		// A null project means the root, which is loaded without a parent node and without a known
		// hash.
		if (project == null)
			loadFolder(null, FolderName.LIB_FOLDER_NAME, null, null);
		else
		{
			ResourceTreeNode node = getRoot();
			if (node != null)
			{
				String lastPathElement;
				// For a project fragment, the fragment's last path element is looked up among the
				// root's subfolders. A fragment missing from the root counts as an empty project
				// and finishes at once without an error.
				FolderName projectFragmentName = project.getProjectFragmentName();
				if (projectFragmentName != null)
				{
					lastPathElement = projectFragmentName.getLastPathElement();
					if (node.getSubfolder(lastPathElement) == null)
					{
						// -> silently ignore
                        mPopulatedProjects.add(project);     // -> done
						fireDone(project);
						return;
					}
				}
				else
				{
					lastPathElement = project.getLastPathElement();
				}
				// Only the root's direct subfolders are searched, so the project must sit right
				// below the root; its content hash from the root listing is passed on to the load.
				FolderInfo subfolder = node.getSubfolder(lastPathElement);
				if (subfolder != null)
					loadFolder(node, subfolder.getFolderName(), project, subfolder.getContentHash());
				else
				{
                    // A project absent from the root is marked populated and reported as not
                    // found, which also puts it into mFailedRequests.
                    mPopulatedProjects.add(project);     // -> done
                    fireOnException(new DocumentName(project, ".list"), new ResourceNotFoundException(project, null, null));
				}
			}
			else
			{
                ResourceLoader.trace("RT: root not yet loaded and request for project " + project + " was made.");
				// Before the root listing has arrived no project can be resolved. The project is
				// reported as not found and is thereby marked failed, so isPopulated(project)
				// turns true.
				fireOnException(new DocumentName(project, ".list"), new ResourceNotFoundException(project, null, null));
			}
		}
	}
	
	// load the resource store hashes without requesting any resources.
	public void loadResourceStoreHashes()
	{
		try
		{
			// Only the root headers are wanted here; the body is ignored, and a non-200 status is
			// dropped without any event.
			LoadRequestBuilder.loadResourceStoreHashes(new RequestCallback()
			{
				@Override
				public void onResponseReceived(Request request, Response response)
				{
	                 if (response.getStatusCode() == Response.SC_OK)
	                     extractRootResponseHeaders(response);
				}

				@Override
				public void onError(Request request, Throwable exception)
				{
	                // fireOnException adds the root folder to mFailedRequests. Noting the earlier
	                // state and removing the folder again keeps a failed hash request from marking
	                // the root tree as failed.
	                boolean rootFailed = mFailedRequests.contains(FolderName.LIB_FOLDER_NAME);
	                fireOnException(new DocumentName(FolderName.LIB_FOLDER_NAME, ".list"), exception);
	                if (!rootFailed)
	                    mFailedRequests.remove(FolderName.LIB_FOLDER_NAME);
				}
			});
		}
		catch (RequestException e)
		{
			fireOnException(new DocumentName(FolderName.LIB_FOLDER_NAME, ".list"), e);
		}		
	}

	/**
	 * @param project the project. null if the entire tree should be retrieved.
	 */
	public boolean isPopulated(FolderName project)
	{
		// Reads as (root loaded and project finished) or project failed or root failed, so
		// failures count as populated and callers stop waiting. Example: once populate(null) is
		// done, mRootPopulated is true and null is in mPopulatedProjects, so isPopulated(null) is
		// true.
		return mRootPopulated && mPopulatedProjects.contains(project) || mFailedRequests.contains(project) 
                || mFailedRequests.contains(FolderName.LIB_FOLDER_NAME);
	}

	/**
	 * @param project the project. null if the entire tree should be retrieved.
	 */
	protected boolean isPending(FolderName project)
	{
		HashSet<LoadRequestBuilder.PendingRequest> requests = mPending.get(project);
		// Until the root listing arrives, and unless it failed, every project counts as pending;
		// after that, only projects with requests in mPending do.
		return (!mRootPopulated && !mFailedRequests.contains(FolderName.LIB_FOLDER_NAME)) || (requests != null && !requests.isEmpty());
	}

	protected void putPending(FolderName project, LoadRequestBuilder.PendingRequest request)
	{
		HashSet<LoadRequestBuilder.PendingRequest> requests = mPending.get(project);
		// The project's set is created on first use.
		if (requests == null)
		{
			requests = new HashSet<>();
			mPending.put(project, requests);
		}
		requests.add(request);
	}

	protected void removePending(FolderName project, Request request)
	{
		HashSet<LoadRequestBuilder.PendingRequest> requests = mPending.get(project);
		if (requests != null)
		{
			// The callback only has the GWT Request, so the matching PendingRequest is found by
			// asking each entry whether it wraps that request.
			LoadRequestBuilder.PendingRequest pending = findPendingRequest(requests, request);
			if (pending != null)
				requests.remove(pending);

			// Dropping the empty set keeps finished projects out of the map.
			if (requests.isEmpty())
				mPending.remove(project);
		}
	}


	private LoadRequestBuilder.PendingRequest findPendingRequest(HashSet<LoadRequestBuilder.PendingRequest> requests, Request request)
	{
		for (LoadRequestBuilder.PendingRequest pending : requests)
		{
			if (pending.hasRequest(request))
				return pending;
		}

		return null;
	}


	/**
	 * @param project the project. null if the entire tree should be retrieved.
	 */
	public boolean isPopulateStartedOrDone(FolderName project)
	{
		// True once populate has been started for this project, whether it is still loading, done
		// or failed; before the root arrives it is true for every project.
		return isPopulated(project) || isPending(project);
	}


	protected void extractRootResponseHeaders(Response response)
	{
		// Every root response overwrites these values, and listeners are notified each time.
		mLastActivation = response.getHeader("x-kw-last-activation");
		mResourceStoreHash = response.getHeader("x-kw-root-hash");
		mPrincipalHash = response.getHeader("x-kw-principal-hash");
		fireResourceStoreHashesLoaded();
	}


	/**
	 * Handles the reply to one folder's ".list" request: mParent is the node to attach to (null
	 * for the root), and mProject is the key under mPending.
	 */
	private class FolderTreeCallback implements RequestCallback
	{
		/**
		 * @param project the project to retrieve. null if the entire tree should be retrieved.
		 */
		public FolderTreeCallback(DocumentName resourceName, FolderName project, ResourceTreeNode parent)
		{
			mResourceName = resourceName;
			mParent = parent;
			mProject = project;
		}

		private final DocumentName mResourceName;
		private final ResourceTreeNode mParent;
		private final FolderName mProject;

		public void onResponseReceived(Request request, Response response)
		{
			// Removed first so that the isPending checks below see only requests still running,
			// including the subfolder loads started further down.
			removePending(mProject, request);
			if (response.getStatusCode() == Response.SC_OK)
			{
				try
				{
					ResourceTreeNode node = ResourceTree.readResourceTreeNode(mResourceName.getFolderName(), response.getText());
					addTreeNode(mParent, node);
					// Only the root load sets mRootPopulated and reads the store headers.
					// Subfolders of the root are not followed, so populate(null) loads only the
					// top level.
					if (mParent == null)
					{
						extractRootResponseHeaders(response);
						mRootPopulated = true;
					}
					else if (mProject != null)
					{
						// Each subfolder load is registered as pending before the check below, so
						// done for a project fires only after the deepest folder has answered.
						// Example: a project with folders a and a/b finishes after three
						// responses.
						for (FolderInfo subfolder : node.getSubfolders())
							loadFolder(node, subfolder.getFolderName(), mProject, subfolder.getContentHash());
					}
				}
				catch (IOException e)
				{
					// Reported as an error; the return keeps done from firing a second time.
					onError(request, e);
					return;
				}
				// The root load (null project) fires done at once; a project fires done only when
				// this was its last pending request.
				if (mProject == null || !isPending(mProject))
				{
                    fireDone(mProject);
				}
			}
			else
			{
				// Any non-200 status becomes a resource loader exception and goes through the
				// error path.
				onError(request, ResourceLoader.createResourceLoaderException(response, mResourceName));
			}
		}

		@Override
		public void onError(Request request, Throwable exception)
		{
			removePending(mProject, request);
			fireOnException(mResourceName, exception);
			// A failed folder still lets its project finish once nothing else is pending, so
			// listeners get onException followed by done.
			if (!isPending(mProject))
			{
                ResourceLoader.trace("RT: onError");
                fireDone(mProject);
			}
		}
   }
	
	
	
	/**
	 * Hands a response body to the folder reader one line at a time.
	 */
	private static class StringLineSource implements LineSource
	{
		private String mContents;
		private int mPos = 0;
		
		public StringLineSource(String contents)
		{
			mContents = contents;
		}
		
		public String readLine() throws IOException
		{
			// Any read after close fails.
			if (mContents == null)
				throw new IOException("StringLineSource already closed");
			
			if (mPos >= mContents.length())
				return null;
			
			// Lines end only at '\n', so a '\r' stays at the line end. Example: "a\nb\n" yields
			// "a", "b", then null, so a trailing newline adds no empty line; an empty text yields
			// null at once.
			int next = mContents.indexOf('\n', mPos);
			String result;
			if (next > -1)
			{
				result = mContents.substring(mPos, next);
				mPos = next + 1;
			}
			else
			{
				result = mContents.substring(mPos);
				mPos = mContents.length();
			}
			return result;
		}

		public void close()
		{
			mContents = null;
		}
	}
	
	
	/**
	 * Parses a ".list" body into the node for the given folder through FolderHashResourceReader; a
	 * read failure surfaces as IOException.
	 */
	public static ResourceTreeNode readResourceTreeNode(FolderName name, String text) throws IOException
    {
		StringLineSource source = new StringLineSource(text);
		FolderHashResourceReader reader = new FolderHashResourceReader(name);
		reader.load(source);
        return reader.getResult();
    }


	public void addResourceTreeListener(ResourceTreeListener listener)
    {
		mListeners.add(listener);
    }


	public void removeResourceTreeListener(ResourceTreeListener listener)
	{
		mListeners.remove(listener);
	}


	/**
	 * This method is called if a complete tree or a project was loaded.
	 * @param project the project. null if the entire tree was loaded.
	 */
	protected void fireDone(FolderName project)
    {
        ResourceLoader.trace("RT: project loaded ", project);
        // Added before listeners run, so isPopulated already answers true inside their done
        // callbacks, provided the root is loaded.
        mPopulatedProjects.add(project);
		mListeners.forEach(new ListenerList.ListenerAction<ResourceTreeListener>()
        {
		    @Override
			public void run(ResourceTreeListener listener)
            {
            	listener.done(ResourceTree.this, project);
            }
        });
    }
	
	
	private void fireResourceStoreHashesLoaded()
	{
		mListeners.forEach(new ListenerList.ListenerAction<ResourceTreeListener>()
        {
		    @Override
			public void run(ResourceTreeListener listener)
            {
            	listener.resourceStoreHashesLoaded(ResourceTree.this);
            }
        });		
	}


	protected void fireOnException(final DocumentName resourceName, final Throwable e)
    {
        // Marks the folder of the failing resource, not the resource itself, so a failing project
        // listing makes isFailedProject(project) true before listeners are told.
        mFailedRequests.add(resourceName.getFolderName());
		mListeners.forEach(new ListenerList.ListenerAction<ResourceTreeListener>()
        {
		    @Override
			public void run(ResourceTreeListener listener)
            {
            	listener.onException(ResourceTree.this, resourceName, e);
            }
        });
    }
	
	

	protected void addTreeNode(ResourceTreeNode parent, ResourceTreeNode node)
	{
        // A null parent makes the node the new root. A child with the same last path element as an
        // existing child replaces it in the child map.
        mParents.put(node, parent);
        if (parent == null)
            mRoot = node;
        else
        {
            Map<String, ResourceTreeNode> list = mChildren.get(parent);
            if (list == null)
            {
                list = new HashMap<String, ResourceTreeNode>();
                mChildren.put(parent, list);
            }
            String name = node.getFolder().getLastPathElement();
            list.put(name, node);
        }
	}


	public ResourceTreeNode getRoot()
	{
		return mRoot;
	}


	/**
	 * Returns the recorded parent of the given node: null for the root and for nodes never added.
	 */
	public ResourceTreeNode getParent(ResourceTreeNode parent)
	{
		return mParents.get(parent);
	}


	public Iterable<ResourceTreeNode> getChildren(ResourceTreeNode parent)
	{
		Map<String, ResourceTreeNode> map = mChildren.get(parent);
		// An empty list rather than null when the node has no loaded children.
		return map == null ? Collections.<ResourceTreeNode>emptyList() : map.values();
	}

	
	public ResourceTreeNode getChild(ResourceTreeNode parent, String name)
	{
		Map<String, ResourceTreeNode> map = mChildren.get(parent);
		return map == null ? null : map.get(name);
	}


	public DocumentName[] findTranslationResources(DocumentName resourceName) throws ResourceNotFoundException
	{
		ResourceTreeNode node = getRoot();
		// The walk starts at the root and skips "library" elements, because the root is the
		// library folder loaded by populate(null); any other missing element raises
		// ResourceNotFoundException.
		for (String folder : resourceName.getFolderName().getPathElements())
		{
			if (! folder.equals("library"))
			{
				node = getChild(node, folder);
				if (node == null)
					throw new ResourceNotFoundException(null, resourceName, null);
			}
		}
		ArrayList<DocumentName> result = new ArrayList<DocumentName>();
		String name = resourceName.getName();
		for (ResourceInfo r : node.getResources())
		{
			String n = r.getName().getName();
			// Prefix match: for name "form", both "form.de.translation" and "formal.translation"
			// are returned, but "form.xml" is not.
			if (n.startsWith(name) && n.endsWith(".translation"))
				result.add(r.getFullName());
		}
		return result.toArray(new DocumentName[result.size()]);
	}
	
	
	public void listResources(FolderName base, DocumentName resourceName, List<DocumentName> result) throws ResourceLoaderException
	{
		ResourceTreeNode node = getRoot();
		FolderName folderName = resourceName.getFolderName();
		// A relative folder with a non-empty name is resolved below base before the walk.
		if (folderName.isRelative() && folderName.getName().length() > 0)
			base = base.addSubFolder(folderName.getName());
		for (String folder : base.getPathElements())
		{
			if (!folder.equals("library"))
			{
				node = getChild(node, folder);
				// A folder that is not loaded adds no entries instead of raising an error; the
				// result list is only appended to, never cleared.
				if (node == null)
					return;
			}
		}
		String name = resourceName.getName();
		for (ResourceInfo r : node.getResources())
		{
			String n = r.getName().getName();
			// An empty name matches every resource in the folder.
			if (n.startsWith(name))
				result.add(r.getFullName());
		}
	}
	
	
    
    public String resolveHash(DocumentName resolvedName) throws ResourceNotFoundException
    {
        ResourceTreeNode node = getRoot();
        for (String folder : resolvedName.getFolderName().getPathElements())
		{
			if (! folder.equals("library"))
			{
				node = getChild(node, folder);
				if (node == null)
					throw new ResourceNotFoundException(null, resolvedName, null);
			}
		}
        // Anything after a '?' is dropped before lookup, so "a.xml?v=2" resolves as "a.xml".
        ResourceInfo resourceInfo = node.getResourceInfo(resolvedName.getName().split("[?]")[0]);	// $NON-NLS-1$
        if (resourceInfo == null)
        {
        	// A folder's own ".list" is not among its resources, so its hash is the content hash
        	// that the parent's listing gives for this folder.
        	if (".list".equals(resolvedName.getName())) //$NON-NLS-1$
        	{
        		ResourceTreeNode parent = mParents.get(node);
        		return parent.getSubfolder(node.getFolder().getLastPathElement()).getContentHash();
        	}
        	else
        		throw new ResourceNotFoundException(null, resolvedName, null);
        }
        else
        	return resourceInfo.getContentHash(); 
    }
    

	public boolean isFailedProject(FolderName projectFolder)
	{
		// True only for folders whose own ".list" load failed; failures of subfolders are stored
		// under their own names.
		return mFailedRequests.contains(projectFolder);
	}
}
