/*
 * Holds at most one PageLayout per PageType and fills missing ones from an optional parent
 * PageLayouts that is loaded by document path. Layouts come from the constructors or the Builder,
 * and the parent path comes from Builder.setParentRef. resolveParentRef must run before lookups
 * can inherit, because getPageLayout only follows an mParent that is already loaded. Resolution
 * loads the parent through the ResourceLoaderContext in ContextRegistry, recurses into the
 * parent's own parent, and reports used documents to a notifying loader. It then resolves the refs
 * of each effective PageLayout.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.resource.loader.ResourceLoaderException;
import de.dorrevia.mtext.tonic.resource.loader.ResourceUseNotificationReciever;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;
import de.dorrevia.mtext.tonic.serialize.ResourceLoaderContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;

import java.util.EnumMap;
import java.util.Map;

public class PageLayouts implements SourceTrackPrimitiveValue
{
	/**
	 * Each setter writes straight into the instance under construction and replaces the entry for
	 * its PageType; a null value is stored, and lookups treat it like a missing entry.
	 */
	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<PageLayouts>
	{
		@Override
		protected PageLayouts createInstance()
		{
			return new PageLayouts();
		}
		
		public Builder setLocalFirst(PageLayout value)
		{
			getBuiltInstance().mLayouts.put(PageType.FIRST, value);
			return this;
		}

		public Builder setLocalFront(PageLayout value)
		{
			getBuiltInstance().mLayouts.put(PageType.FRONT, value);
			return this;
		}

		public Builder setLocalBack(PageLayout value)
		{
			getBuiltInstance().mLayouts.put(PageType.BACK, value);
			return this;
		}

		public Builder setLocalDefault(PageLayout value)
		{
			getBuiltInstance().mLayouts.put(PageType.DEFAULT, value);
			return this;
		}
		
		public Builder setParentRef(String value) throws SerializationException
		{
			getBuiltInstance().mParentRef = value;
			return this;
		}
	}
	
	public static final Resource.RepresentationKey<PageLayouts> PAGE_LAYOUTS = new Resource.RepresentationKey<PageLayouts>("page_layouts");

	/**
	 * Runs once at class initialization and registers the factory under PAGE_LAYOUTS, the key
	 * resolveParentRef uses to get a loaded resource's PageLayouts.
	 */
	static
	{
		RepresentationFactoryRegistry registry = RepresentationFactoryRegistry.getInstance();
		registry.register((new DeserializedObjectRepresentationFactory<PageLayouts>(PageLayouts.class, PAGE_LAYOUTS, false)));
	}

	/**
	 * EnumMap keeps PageType declaration order and accepts null values, so getLocalLayouts can
	 * yield nulls, such as the three unset types from createDefaultBodyPageLayouts.
	 */
	private final Map<PageType, PageLayout> mLayouts = new EnumMap<PageType, PageLayout>(PageType.class);
	private String mParentRef;
	/**
	 * Volatile because resolveParentRef publishes it inside a synchronized block while
	 * getPageLayout reads it without a lock.
	 */
	private volatile PageLayouts mParent;
	private DocumentName mResolvedDocumentName;
	/**
	 * Base folder that was current at the last parent load; isParentBaseChanged compares against
	 * it.
	 */
	private FolderName mParentBase;
	
	private PageLayouts()
	{
		
	}
	
	public PageLayouts(PageLayout first, PageLayout front, PageLayout back, PageLayout defaultPageLayout)
	{
		mLayouts.put(PageType.FIRST, first);
		mLayouts.put(PageType.FRONT, front);
		mLayouts.put(PageType.BACK, back);
		mLayouts.put(PageType.DEFAULT, defaultPageLayout);
	}
	
	public PageLayouts(Map<PageType, PageLayout> values)
	{
		if (values != null)
		{
			for (Map.Entry<PageType, PageLayout> entry : values.entrySet())
			{
				mLayouts.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Falls back to the parent, which asks its own parent in turn, so the nearest layer with a
	 * non-null entry wins. Example: the child sets only FIRST and the parent sets DEFAULT, so
	 * getDefault() returns the parent's DEFAULT.
	 */
	public PageLayout getPageLayout(PageType pageType)
	{
		PageLayout pageLayout =  this.mLayouts.get(pageType);
		// Read once into a local so that the null check and the call see the same parent even if
		// another thread replaces it.
		PageLayouts parent = mParent;
		if (pageLayout == null && parent != null)
		{
			pageLayout = parent.getPageLayout(pageType);
		}
		
		return pageLayout;
	}
	
	private PageLayout getLocalPageLayout(PageType pageType)
	{
		return this.mLayouts.get(pageType);		
	}
	
	public Iterable<PageLayout> getLocalLayouts()
	{
		return this.mLayouts.values();
	}

	public String getParentRef()
	{
		return this.mParentRef;
	}

	public PageLayouts getParent()
	{
		return mParent;
	}

	/**
	 * The getLocal getters ignore the parent, while the unprefixed getters below inherit through
	 * getPageLayout.
	 */
	public PageLayout getLocalFirst()
	{
		return getLocalPageLayout(PageType.FIRST);
	}
	
	public PageLayout getLocalFront()
	{
		return getLocalPageLayout(PageType.FRONT);
	}
	
	public PageLayout getLocalBack()
	{
		return getLocalPageLayout(PageType.BACK);
	}
	
	public PageLayout getLocalDefault()
	{
		return getLocalPageLayout(PageType.DEFAULT);
	}

	public PageLayout getFirst()
	{
		return getPageLayout(PageType.FIRST);
	}
	
	public PageLayout getFront()
	{
		return getPageLayout(PageType.FRONT);
	}
	
	public PageLayout getBack()
	{
		return getPageLayout(PageType.BACK);
	}
	
	public PageLayout getDefault()
	{
		return getPageLayout(PageType.DEFAULT);
	}
	
	public static PageLayouts.Builder builder() 
	{
		return new PageLayouts.Builder();
	}

	public void resolveParentRef(boolean force)
	{
		boolean notifyLoadResource = true;
		if (this.mParentRef != null)
		{
			ContextRegistry registry = ContextRegistry.getInstance();
			ResourceLoaderContext loaderContext = registry.get(ResourceLoaderContext.class); 
			// Checked without the lock to skip synchronization once a parent is resolved, then
			// checked again inside the lock because another thread may have loaded it meanwhile.
			if (((force == true) && isParentBaseChanged()) || this.mParent == null)
			{	
				if (loaderContext != null)
				{
					synchronized(this)
					{
						if (((force == true) && isParentBaseChanged()) || this.mParent == null)
						{	
							// Published only once fully loaded; a failed load leaves no parent
							// rather than a stale one.
							try 
							{
								DocumentName parentName = DocumentName.fromPath(this.mParentRef);
								Resource resource = loaderContext.loadResource(null, parentName);
								// Cleared only after loadResource returns, so the use notification
								// below runs when the parent was already resolved or the load
								// threw, and is skipped after a fresh load.
								notifyLoadResource = false;
								DocumentName resourceName = resource.getName();
								PageLayouts parent = resource.getRepresentation(PAGE_LAYOUTS);
								this.mParentBase = BaseContext.checkBase(null);
								// The parent is named before it recurses with the same force flag,
								// so that its own notifications can report that name.
								parent.setResolvedDocumentName(resourceName);
								parent.resolveParentRef(force);
								this.mParent = parent;
							}
							catch (ResourceLoaderException e) 
							{
								// A load failure goes to the global handler and mParent is
								// cleared; lookups then use local layouts only.
								this.mParent = null;
								ResourceLoaderException.globalHandler(e, false);
							}						
						}					
					}
				}
			}
			
			if (notifyLoadResource && loaderContext != null)
			{
				if (loaderContext.getResourceLoader() instanceof ResourceUseNotificationReciever)
				{
					ResourceUseNotificationReciever resourceLoader = (ResourceUseNotificationReciever) loaderContext.getResourceLoader(); 
					notifyResourceUsed(resourceLoader);
				}
			}
		} 
		
		// Runs even without a parent ref, and after mParent is set, so that layouts inherited from
		// ancestors get resolved too.
		resolvePageLayoutsParentRefs(force);
	}

	private boolean isParentBaseChanged()
	{
		// Both null means unchanged, exactly one null means changed, and otherwise equals decides.
		FolderName currentBase = BaseContext.checkBase(null);
		if (this.mParentBase == null)
		{
			if (currentBase != null)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else if (currentBase != null)
		{
			return !this.mParentBase.equals(currentBase);
		}
		else
		{
			return true;
		}
	}

	/**
	 * Walks up the parent chain and reports each set document name; an instance whose name was
	 * never set reports nothing itself but still passes the loader on to its parent.
	 */
	private void notifyResourceUsed(ResourceUseNotificationReciever resourceLoader)
	{
		if (resourceLoader.needsNotifications())
		{
			if (this.mResolvedDocumentName != null)
			{
				resourceLoader.resourceUsed(this.mResolvedDocumentName);
			}
			
			if ((this.mParent != null))
			{
				this.mParent.notifyResourceUsed(resourceLoader);
			}
		}
	}

	private void resolvePageLayoutsParentRefs(boolean force)
	{
		for (PageType pageType : PageType.values())
		{
			PageLayout pageLayout = getPageLayout(pageType);
			if (pageLayout != null)
			{
				pageLayout.resolveParentRef(force);
			}
		}
	}

	/**
	 * Only DEFAULT is set, so getFirst, getFront and getBack return null.
	 */
	public static PageLayouts createDefaultBodyPageLayouts()
	{
		return new PageLayouts(null, null, null, PageLayout.createDefaulBodyPageLayout());
	}

	public DocumentName getResolvedDocumentName()
	{
		return mResolvedDocumentName;
	}

	public void setResolvedDocumentName(DocumentName resolvedDocumentName)
	{
		this.mResolvedDocumentName = resolvedDocumentName;
	}
}
