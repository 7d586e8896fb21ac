/*
 * Adapts an IResourceProvider to the resource-loader interfaces. It loads documents through the
 * provider and wraps each one in a Resource that holds the provider's IResource. Listing,
 * resolving and hash lookups are delegated to the provider, and provider errors are converted to
 * ResourceLoaderException or the loader's ResourceNotFoundException. Resources are shared across
 * all instances in a static cache keyed by the IResource's identity and an effective date; when
 * the caller gives no date, that date comes from walking the provider's decorator chain. A static
 * initializer registers two global factories: one reads the IResource as a String, the other
 * builds an XML Input. Each successful load and each resourceUsed call notifies the registered
 * ResourceUseListeners.
 */
package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.docstore.provider.Cache;
import de.dorrevia.mtext.docstore.provider.DefaultResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceChangeListener;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.IResourceProviderFactory;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceChangeListenerUtil;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.docstore.provider.ResourceProviderDecorator;
import de.dorrevia.mtext.docstore.provider.TimestampResourceProvider;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.IResource;
import de.dorrevia.mtext.resource.ResourceInfo;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.tonic.resource.frozen.FrozenResourceProvider;
import de.dorrevia.mtext.tonic.resource.loader.AbstractRepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.ContentHashResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.PreferredRepresentationResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceChangeListenerRegister;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoadPendingException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoader;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceUseNotificationReciever;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.XMLInputFactoryContext;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

public class ResourceProviderResourceLoader implements ResourceLoaderContext, IResourceProviderFactory, 
	   ContentHashResourceLoader, ResourceChangeListenerRegister, ResourceUseNotificationReciever,
	   PreferredRepresentationResourceLoader
{


	/**
	 * Single provider behind every operation; newResourceProvider hands out this same instance
	 * rather than creating one.
	 */
	private final IResourceProvider mResourceProvider;

	/**
	 * Receives the name of each loaded or reported resource along with the representation the
	 * caller asked for. That representation is null when none was given or when the report came
	 * through resourceUsed(DocumentName).
	 */
	public interface ResourceUseListener
	{
		public void resourceUsed(DocumentName resourceName, Resource.RepresentationKey preferredRepresentation);
	}

	/**
	 * Builds the Input representation by parsing the IResource stream as UTF-8 XML. If fetching
	 * the IResource representation throws ResourceLoaderException, it parses the CONTENT string
	 * representation instead. Only XML and IO errors are wrapped here; a failure to get CONTENT
	 * propagates as it is.
	 */
	private static class InputRepresentationFactory extends AbstractRepresentationFactory<Input>
	{
		protected InputRepresentationFactory()
		{
			super(Input.INPUT, false, false);
		}

		@Override
		public Input createRepresentation(DocumentName resourceName, RepresentationFactory.ResourceRepresentations resourceRepresentations) throws ResourceLoaderException
		{
			XMLStreamReader reader;
			try
			{
				IResource resource = resourceRepresentations.getRepresentation(IRESOURCE);
				reader = XMLInputFactoryContext.createXMLStreamReader(resource.getStream(), "UTF-8");
			} catch(ResourceLoaderException e)
			{
				String content = resourceRepresentations.getRepresentation(Resource.CONTENT);
				try {
					reader = XMLInputFactoryContext.createXMLStreamReader(new StringReader(content));
                } catch(XMLStreamException e1)
				{
					throw new ResourceLoaderException(e1);
				}
			} catch (IOException | XMLStreamException e)
			{
				throw new ResourceLoaderException(e);
			}
			return new XMLStreamReaderInput(reader);
		}

	}

	/**
	 * Static, so two loaders that receive the same IResource object for the same effective date
	 * share one Resource.
	 */
	private final static Cache<Integer, Resource> mResourceCache = new Cache<Integer, Resource>(5000L);

	/**
	 * Key under which each cached Resource stores the provider's IResource; both factories
	 * registered below read their input from it.
	 */
	public static final Resource.RepresentationKey<IResource> IRESOURCE = new Resource.RepresentationKey<IResource>("iresource");


	public ResourceProviderResourceLoader(IResourceProvider resourceProvider)
	{
		mResourceProvider = resourceProvider;
	}

    @Override
    public Resource loadResource(FolderName base, DocumentName resourceName, Date validAt) throws ResourceLoaderException
    {
        return loadResource(base, resourceName, validAt, (String)null);
	}

    
	/**
	 * Listeners are called in registration order. Duplicates stay in the list and are notified
	 * once per registration, and remove drops only the first match.
	 */
	private List<ResourceUseListener> mResourceLoadListeners = new ArrayList<ResourceUseListener>();
    
	/**
	 * Runs once at class load and registers both factories in the global registry before any
	 * instance exists.
	 */
	static
	{
        // Reads the whole resource as text. It uses the StreamSource's Reader when one is present,
        // otherwise decodes the byte stream as UTF-8. The text is copied in 4096-char chunks, and
        // try-with-resources closes whichever reader was used.
        RepresentationFactoryRegistry.getInstance().register(new AbstractRepresentationFactory<String>(Resource.CONTENT, false, true) 
        {
            public String createRepresentation(DocumentName resourceName, RepresentationFactory.ResourceRepresentations resourceRepresentations) throws ResourceLoaderException 
            {
                IResource resource = resourceRepresentations.getRepresentation(IRESOURCE);
                try 
                {
                    Source source = resource.getSource();
                    Reader reader = null;
                    if (source instanceof StreamSource) 
                    {
                        StreamSource is = (StreamSource) source;
                        reader = is.getReader();
                    }
                    if (reader == null) 
                    {
                        InputStream stream = resource.getStream();
                        reader = new InputStreamReader(stream, "UTF-8");
                    }
                    char[] buf = new char[4096];
                    CharArrayWriter w = new CharArrayWriter();
                    int len;
                    try (Reader r = reader)
                    {
                        // read returns -1 only at end of stream; a 0-length read writes nothing
                        // and loops again.
                        while ((len = r.read(buf, 0, buf.length)) > -1)
                            w.write(buf, 0, len);
                    }
                    return w.toString();
                } 
                catch (IOException e) 
                {
                    throw new ResourceLoaderException(e.getMessage(), e);
                }
            }
        });
		RepresentationFactoryRegistry.getInstance().register(new InputRepresentationFactory());
	}

	public void addResourceUselistener(ResourceUseListener resourceLoadListener)
	{
	    mResourceLoadListeners.add(resourceLoadListener);
	}

    public void removeResourceUseListener(ResourceUseListener resourceLoadListener)
    {
        mResourceLoadListeners.remove(resourceLoadListener);
    }

    private void fireResourceUsed(DocumentName resourceName, Resource.RepresentationKey preferredRepresentation)
	{
	    for (Iterator<ResourceUseListener> i = mResourceLoadListeners.iterator(); i.hasNext();)
        {
            ResourceUseListener listener = i.next();
            listener.resourceUsed(resourceName, preferredRepresentation);
        }
	}

	@Override
	public Resource loadResource(FolderName base, DocumentName resourceName, Date validAt, String hash) throws ResourceLoaderException
	{
		return loadResource(base, resourceName, validAt, hash, null);
	}

	@Override
	public Resource loadResource(FolderName base, DocumentName resourceName, Date validAt, Resource.RepresentationKey<?> preferredRepresentation) throws ResourceLoaderException
	{
		return loadResource(base, resourceName, validAt, null, preferredRepresentation);
	}

	/**
	 * Keys on object identity, not content: if the provider returns a new IResource object for the
	 * same document, that gets a new cache entry. The same object loaded for another date also
	 * gets its own entry.
	 */
	private Integer getKey(IResource resource, Date validAt)
	{
		return Objects.hash(System.identityHashCode(resource), getValidAt(validAt));
	}

	/**
	 * A null date falls back to getLastActivationDate, which can itself be null; Objects.hash
	 * accepts the null.
	 */
	private Date getValidAt(Date validAt)
	{
		if(validAt != null)
		{
			return validAt;
		}
		return getLastActivationDate();
	}

	/**
	 * Absolute names drop the base entirely, while relative ones get it through
	 * BaseContext.checkBase. The provider is queried on every call; only the wrapping Resource is
	 * cached.
	 */
	private Resource loadResource(FolderName base, DocumentName resourceName, Date validAt, String hash, Resource.RepresentationKey<?> preferredRepresentation) throws ResourceLoaderException
	{
		base = resourceName.isAbsolute() ? null : BaseContext.checkBase(base);

		try
		{
			IResource resource = mResourceProvider.loadResource(base, resourceName, ResourceType.GENERIC, null, validAt, hash);
			Integer key = getKey(resource, validAt);
			Resource result = mResourceCache.find(key);
			if(result == null)
			{
				// interned string serves as a per-key lock
				String monitor = (mResourceCache.toString() + key.toString()).intern();
				synchronized (monitor)
				{
					// Checked again under the lock, so two threads that both missed the first
					// lookup create only one Resource for the key.
					result = mResourceCache.find(key);
					if (result == null)
					{
						// Seeded with just the IRESOURCE representation, which is the one both
						// registered factories read.
						result = new Resource(resource.getName());
						result.putRepresentation(IRESOURCE, resource);
						mResourceCache.add(key, result);
					}
				}
			}
			// Fires for cache hits as well as new entries, and uses the Resource's name rather
			// than the requested name.
			fireResourceUsed(result.getName(), preferredRepresentation);
			return result;
		} catch (ResourceNotFoundException e)
		{
			// The loader's not-found exception carries the checked base, which is null for
			// absolute names.
			throw new de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException(base, resourceName, validAt, e);
		} catch (ProviderException e)
		{
			throw new ResourceLoaderException(e.getMessage(), e, resourceName);
		}
	}


	public Resource loadResource(FolderName base, DocumentName resourceName) throws ResourceLoaderException, ResourceLoadPendingException {
		return loadResource(base, resourceName, null);
	}


	/**
	 * Unlike loading, the base is checked even for absolute names, and the resource type is
	 * inferred from the file name.
	 */
	public DocumentName resolveResourceName(FolderName base, DocumentName name, Date validAt) throws ResourceLoaderException {
		base = BaseContext.checkBase(base);
		try {
			return mResourceProvider.resolveResourceName(base, name, ResourceType.fromFilename(name.getName()), validAt);
		} catch (ResourceNotFoundException e) {
			throw new de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException(base, name, validAt, e);
		} catch (ProviderException e) {
			throw new ResourceLoaderException(e.getMessage(), e);
		}
	}


	/**
	 * Loads here complete synchronously, so nothing is ever pending and the listener methods below
	 * ignore their arguments.
	 */
	public boolean hasPendingLoads() {
		return false;
	}


	public void addPendingLoadListener(ResourceLoader.PendingLoadListener listener) {
	}


	public void removePendingLoadListener(ResourceLoader.PendingLoadListener listener) {
	}


	public DocumentName[] findTranslationResources(DocumentName resourceName) throws ResourceLoaderException,
			ResourceLoadPendingException {
		ArrayList<ResourceInfo> resources = new ArrayList<ResourceInfo>();
		try {
			// The project.metadata name is searched with listResources and every other name with
			// listProjectResources; both ask only for TRANSLATION resources in the name's folder.
			if(resourceName.getName().equals("project.metadata")) {
				mResourceProvider.listResources(resources, resourceName.getFolderName(), resourceName.getName(), ResourceType.TRANSLATION, null, false, null);
			} else {
				mResourceProvider.listProjectResources(resources, resourceName.getFolderName(), resourceName.getName(), ResourceType.TRANSLATION, null, false, null);
			}
		} catch (ProviderException e) {
			throw new ResourceLoaderException(e);
		}
		DocumentName[] result = new DocumentName[resources.size()];
		for (int i=0; i<resources.size(); i++) {
			result[i] = resources.get(i).getFullName();
		}
		return result;
	}


	public DocumentName[] listResources(FolderName base, DocumentName resourceName)
			throws ResourceLoaderException, ResourceLoadPendingException {
		List<ResourceInfo> resources = new ArrayList<ResourceInfo>();
		try {
			base = checkBaseFolder(base, resourceName);
			mResourceProvider.listResources(resources, base, resourceName.getName(), ResourceType.GENERIC, null, false, null);
		} catch (ProviderException e) {
			throw new ResourceLoaderException(e);
		}
		return getDocumentNames(resources);
	}


	public DocumentName[] listProjectResources(FolderName base, DocumentName resourceName)
			throws ResourceLoaderException, ResourceLoadPendingException {
		List<ResourceInfo> resources = new ArrayList<ResourceInfo>();
		try {
			base = checkBaseFolder(base, resourceName);
			mResourceProvider.listProjectResources(resources, base, resourceName.getName(), ResourceType.GENERIC, null, false, null);
		} catch (ProviderException e) {
			throw new ResourceLoaderException(e);
		}
		return getDocumentNames(resources);
	}

	/**
	 * For a relative folder in the name, that folder is appended below base and base's project
	 * fragments are reapplied to the result. Absolute folders return base unchanged. In the
	 * relative case base must not be null, or getProjectFragments throws NullPointerException.
	 */
	private FolderName checkBaseFolder(FolderName base, DocumentName resourceName) {
		if(resourceName.getFolderName().isRelative()) {
			List<String> folderFragments = base.getProjectFragments();
			base = base.addSubFolder(resourceName.getFolderName().toMTextString(false));
			base = base.getWithFragments(folderFragments);
		}
		return base;
	}

	private DocumentName[] getDocumentNames(List<ResourceInfo> resources) {
		DocumentName[] result = new DocumentName[resources.size()];
		for (int i=0; i<resources.size(); i++) {
			result[i] = resources.get(i).getFullName();
		}
		return result;
	}


	public IResourceProvider newResourceProvider()
	{
		return mResourceProvider;
	}
	
	public ResourceLoader getResourceLoader()
	{
		return this;
	}

	/**
	 * The argument must be an IResourceChangeListener, otherwise the cast throws
	 * ClassCastException.
	 */
	public void registerResourceListener(Object resourceChangeListener) {
		ResourceChangeListenerUtil.addResourceChangeListener(mResourceProvider, (IResourceChangeListener)resourceChangeListener);
	}

	/**
	 * Walks the decorator chain from the outer provider inward. A TimestampResourceProvider's
	 * timestamp is returned at once. A DefaultResourceProvider's timestamp is used unless it
	 * directly wraps a FrozenResourceProvider, and a FrozenResourceProvider's timestamp is used
	 * only when non-null. Otherwise the walk moves to the decorated provider and returns null once
	 * the chain ends.
	 */
	public java.util.Date getLastActivationDate() {
		IResourceProvider rp = mResourceProvider;
		while (rp != null) {
			if(rp instanceof TimestampResourceProvider) {
				return ((TimestampResourceProvider) rp).getTimestamp();
			}
			else if (rp instanceof DefaultResourceProvider && !(((ResourceProviderDecorator)rp).getDecorated() instanceof FrozenResourceProvider)) {
				return ((DefaultResourceProvider)rp).getTimestamp();
			} else if(rp instanceof FrozenResourceProvider) {
				Date timestamp = ((FrozenResourceProvider) rp).getTimestamp();
				if(timestamp != null) {
					return timestamp;
				}
			}
			rp = rp instanceof ResourceProviderDecorator ? ((ResourceProviderDecorator)rp).getDecorated() : null;
		}
		return null;
	}

	/**
	 * Returns null, not an empty set, when the provider lists no FOLDER_HASH entries. When entries
	 * exist, only those in project folders contribute their content hash, so the returned set can
	 * still be empty.
	 */
	@Override
	public Set<String> getProjectResourceHashes(FolderName base) throws ResourceLoaderException {
		List<ResourceInfo> resourceInfos = new ArrayList<>();
		try {
			mResourceProvider.listResources(resourceInfos, base, ResourceType.FOLDER_HASH);
			if(!resourceInfos.isEmpty()) {
				Set<String> result = new HashSet<>();
				for(ResourceInfo resourceInfo : resourceInfos) {
					if(resourceInfo.getFullName().getFolderName().isProjectFolder()) {
						result.add(resourceInfo.getContentHash());
					}
				}
				return result;
			} else {
				return null;
			}
		} catch (ResourceNotFoundException e) {
			throw new de.dorrevia.mtext.tonic.resource.loader.ResourceNotFoundException(base, DocumentName.fromResourceName(".list"), null, e);
		} catch (ProviderException e) {
			throw new ResourceLoaderException(e.getMessage(), e);
		}
	}

	@Override
	public void resourceUsed(DocumentName resourceName)
	{
		fireResourceUsed(resourceName, null);
	}

	/**
	 * True exactly when at least one ResourceUseListener is registered.
	 */
	@Override
	public boolean needsNotifications()
	{
		if(mResourceLoadListeners.size() > 0)
		{
			return true;
		}
		return false;
	}

}
