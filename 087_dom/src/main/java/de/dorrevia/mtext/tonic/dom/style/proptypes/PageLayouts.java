/*
 * Holds at most one page layout per page type and can inherit missing ones from a parent set named
 * by a reference path. getPageLayout falls back along the parent chain when the local map has no
 * entry, while the getLocal methods never do. resolveParentRef loads the parent on demand through
 * the loader context in the context registry and records the base folder it was loaded under. It
 * then resolves the parent's own parent and the references of every layout reachable from this
 * instance. A static block registers a deserializing factory for this type under PAGE_LAYOUTS.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactory;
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

public class PageLayouts implements SourceTrackPrimitiveValue {

	/**
	 * Key under which a resource exposes its PageLayouts form; resolveParentRef asks the loaded
	 * parent resource for this representation.
	 */
	public static final Resource.RepresentationKey<PageLayouts> PAGE_LAYOUTS = new Resource.RepresentationKey<PageLayouts>(
			"page_layouts");

	static {
		// Runs at class initialization, so the factory is registered before any instance of this
		// class exists.
		RepresentationFactoryRegistry
				.getInstance()
				.register(
						(RepresentationFactory) new DeserializedObjectRepresentationFactory<PageLayouts>(
								PageLayouts.class, PAGE_LAYOUTS, false));
	}

	/**
	 * An entry stored with a null value counts as missing in getPageLayout and defers to the
	 * parent. values() iterates in enum order: FIRST, FRONT, BACK, DEFAULT.
	 */
	private final Map<PageType, PageLayout> mLayouts = new EnumMap<PageType, PageLayout>(
			PageType.class);

	/**
	 * Path parsed with DocumentName.fromPath when resolving; null means this set inherits from
	 * nothing.
	 */
	private String mParentRef;

	/**
	 * Volatile so that readers in getPageLayout, which take no lock, see a parent assigned inside
	 * the synchronized block of resolveParentRef.
	 */
	private volatile PageLayouts mParent;

	/**
	 * Name of the resource this set was loaded from, set by a child during its resolution and
	 * reported by notifyResourceUsed.
	 */
	private DocumentName mResolvedDocumentName;

	/**
	 * Snapshot of BaseContext.checkBase(null) taken at load time; a forced resolve reloads only if
	 * isParentBaseChanged reports a different base.
	 */
	private FolderName mParentBase; // BaseContext to use for mParent

	private PageLayouts() {
		// used by builder
	}

	/**
	 * All four keys are stored even for null arguments, so getLocalLayouts can yield nulls.
	 */
	public PageLayouts(PageLayout first, PageLayout front, PageLayout back,
			PageLayout defaultPageLayout) {
		mLayouts.put(PageType.FIRST, first);
		mLayouts.put(PageType.FRONT, front);
		mLayouts.put(PageType.BACK, back);
		mLayouts.put(PageType.DEFAULT, defaultPageLayout);
	}

	/**
	 * Entries are copied into this instance's own map; a null map gives an empty set.
	 */
	public PageLayouts(Map<PageType, PageLayout> values) {
		if (values != null) {
			for (Map.Entry<PageType, PageLayout> entry : values.entrySet()) {
				mLayouts.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Example: if FRONT has no local entry and the parent's FRONT is set, the parent's value is
	 * returned; with an unresolved parent the result is null. mParent is read once so the check
	 * and the call use the same parent.
	 */
	public PageLayout getPageLayout(PageType pageType) {
		PageLayout pageLayout = mLayouts.get(pageType);
		final PageLayouts parent = mParent;
		if (pageLayout == null && parent != null) {
			pageLayout = parent.getPageLayout(pageType);
		}
		return pageLayout;
	}

	private PageLayout getLocalPageLayout(PageType pageType) {
		return mLayouts.get(pageType);
	}

	/**
	 * Live view of the local values, in enum order; parent entries are never included.
	 */
	public Iterable<PageLayout> getLocalLayouts() {
		return mLayouts.values();
	}

	public String getParentRef() {
		return mParentRef;
	}

	public PageLayouts getParent() {
		return mParent;
	}

	public PageLayout getLocalFirst() {
		return getLocalPageLayout(PageType.FIRST);
	}

	public PageLayout getLocalFront() {
		return getLocalPageLayout(PageType.FRONT);
	}

	public PageLayout getLocalBack() {
		return getLocalPageLayout(PageType.BACK);
	}

	public PageLayout getLocalDefault() {
		return getLocalPageLayout(PageType.DEFAULT);
	}

	public PageLayout getFirst() {
		return getPageLayout(PageType.FIRST);
	}

	public PageLayout getFront() {
		return getPageLayout(PageType.FRONT);
	}

	public PageLayout getBack() {
		return getPageLayout(PageType.BACK);
	}

	public PageLayout getDefault() {
		return getPageLayout(PageType.DEFAULT);
	}

	public static Builder builder() {
		return new Builder();
	}

	/**
	 * With force false, a parent is loaded only if none is set. With force true, it is also
	 * reloaded when the base folder changed. A loader context is needed in both cases.
	 */
	public void resolveParentRef(boolean force) {
		if (mParentRef != null) {
			boolean needNotify = true;
			final ResourceLoaderContext loaderContext = ContextRegistry
					.getInstance().get(ResourceLoaderContext.class);
			if (((force && isParentBaseChanged()) || mParent == null)
					&& loaderContext != null) {
				synchronized (this) {
					// Repeats the check under the lock so two threads cannot both load the parent.
					if ((force && isParentBaseChanged()) || mParent == null) {
						// Published only once fully loaded; a failed load leaves no stale parent
						// behind.
						try {
							DocumentName parentName = DocumentName
									.fromPath(mParentRef);
							Resource resource = loaderContext.loadResource(
									null, parentName);
							// A resource was loaded, so the manual use notification below is
							// skipped. If loadResource throws first, the flag stays true and
							// notification still runs.
							needNotify = false;
							final DocumentName resourceName = resource.getName();
							final PageLayouts parent = resource.getRepresentation(PAGE_LAYOUTS);
							// The base is recorded before the parent is published, so later forced
							// calls compare against the base of this load.
							mParentBase = BaseContext.checkBase(null);
							// Lets the parent report its own name when notifyResourceUsed walks up
							// the chain.
							parent.setResolvedDocumentName(resourceName);
							// The parent's chain is resolved before it becomes visible through
							// mParent.
							parent.resolveParentRef(force);
							mParent = parent;
						} catch (ResourceLoaderException e) {
							mParent = null;
							ResourceLoaderException.globalHandler(e, false);
						}
					}
				}
			}
			// Notification happens only when the loader implements the receiver interface.
			if (needNotify && loaderContext != null
					&& loaderContext.getResourceLoader() instanceof ResourceUseNotificationReciever) {
				// we have not loaded a resource and therefore we need to notify
				// the mParent's resource manually
				final ResourceUseNotificationReciever resourceLoader = (ResourceUseNotificationReciever) loaderContext
						.getResourceLoader();
				notifyResourceUsed(resourceLoader);
			}
		}
		// Runs even when there is no parent reference, so the layouts' own references are always
		// resolved.
		resolvePageLayoutsParentRefs(force);
	}

	/**
	 * No stored base and no current base gives false. No stored base with a current base gives
	 * true. When both exist, the result is whether they differ. A stored base with no current base
	 * gives true.
	 */
	private boolean isParentBaseChanged() {
		FolderName currentBase = BaseContext.checkBase(null);
		if (mParentBase == null) {
			return currentBase != null;
		} else if (currentBase != null) {
			return !mParentBase.equals(currentBase);
		} else {
			return true;
		}
	}

	/**
	 * Reports this set's name, if known, and then walks the parent chain. A parent without a name
	 * is skipped, but its ancestors are still visited.
	 */
	private void notifyResourceUsed(
			final ResourceUseNotificationReciever resourceLoader) {
		if (resourceLoader.needsNotifications()) {
			if (mResolvedDocumentName != null) {
				resourceLoader.resourceUsed(mResolvedDocumentName);
			}
			if (mParent != null) {
				mParent.notifyResourceUsed(resourceLoader);
			}
		}
	}

	/**
	 * Uses getPageLayout rather than the local map, so layouts inherited from the parent are
	 * resolved as well.
	 */
	private void resolvePageLayoutsParentRefs(boolean force) {
		for (PageType pageType : PageType.values()) {
			PageLayout localPageLayout = getPageLayout(pageType);
			if (localPageLayout != null) {
				localPageLayout.resolveParentRef(force);
			}
		}
	}

	/**
	 * Only DEFAULT is set; FIRST, FRONT and BACK are stored as null and resolve to null without a
	 * parent.
	 */
	public static PageLayouts createDefaultBodyPageLayouts() {
		return new PageLayouts(null, null, null,
				PageLayout.createDefaulBodyPageLayout());
	}

	/**
	 * Writes straight into the private fields of the instance made by createInstance.
	 */
	public static class Builder extends
			de.dorrevia.mtext.tonic.utils.shared.builder.Builder<PageLayouts> {

		@Override
		protected PageLayouts createInstance() {
			return new PageLayouts();
		}

		public Builder setLocalFirst(PageLayout layout) {
			getBuiltInstance().mLayouts.put(PageType.FIRST, layout);
			return this;
		}

		public Builder setLocalFront(PageLayout layout) {
			getBuiltInstance().mLayouts.put(PageType.FRONT, layout);
			return this;
		}

		public Builder setLocalBack(PageLayout layout) {
			getBuiltInstance().mLayouts.put(PageType.BACK, layout);
			return this;
		}

		public Builder setLocalDefault(PageLayout layout) {
			getBuiltInstance().mLayouts.put(PageType.DEFAULT, layout);
			return this;
		}

		/**
		 * The value is stored as given; it is only parsed and loaded later, by resolveParentRef.
		 */
		public Builder setParentRef(String value) throws SerializationException {
			getBuiltInstance().mParentRef = value;
			return this;
		}

	}

	public DocumentName getResolvedDocumentName() {
		return mResolvedDocumentName;
	}

	public void setResolvedDocumentName(DocumentName resolvedDocumentName) {
		this.mResolvedDocumentName = resolvedDocumentName;
	}

}
