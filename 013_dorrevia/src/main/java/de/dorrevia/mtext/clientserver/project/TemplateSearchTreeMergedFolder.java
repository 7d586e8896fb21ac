/*
 * Presents a search-tree folder built over several original folders, with results narrowed to
 * templates. A filter set here is pushed down to each original that accepts one, and then the
 * folder refreshes. When listing, an optional template type adds a document-type clause before the
 * base class applies its own additions. Without a filter of its own, the user-defined filter comes
 * from a parent of the docstore folder type. Subfolders and resources come back as read-only
 * iterators, and an I/O failure is reported and yields an empty listing instead of an exception.
 */
package de.dorrevia.mtext.clientserver.project;

import de.dorrevia.mtext.api.AbstractSearchTreeFolder;
import de.dorrevia.mtext.api.DocumentType;
import de.dorrevia.mtext.api.Filter;
import de.dorrevia.mtext.api.ReadOnlyListIterator;
import de.dorrevia.mtext.api.SearchTreeFolder;
import de.dorrevia.mtext.clientserver.ReadOnlyListIteratorImpl;
import de.dorrevia.mtext.docstore.model.DocumentTypeListFilter;
import de.dorrevia.mtext.docstore.model.FilterConverter;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.docstore.model.UserRolesFilterType;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFactoryBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeFolderBase;
import de.dorrevia.mtext.docstore.model.project.SearchTreeMergedFolderBase;
import de.dorrevia.mtext.util.debug.Debug;

import java.io.IOException;
import java.util.Collections;

public class TemplateSearchTreeMergedFolder extends SearchTreeMergedFolderBase implements SearchTreeFolder {

	/**
	 * Null or UNKNOWN means no document-type restriction is added to the listing filter.
	 */
	private final DocumentType mTemplateType;
	/**
	 * Stays null until setFilter is called; while null, getUserDefinedFilter defers to the parent.
	 */
	private Filter mFilter;
	
	public TemplateSearchTreeMergedFolder(String name, SearchTreeFactoryBase factory, Object parent, SearchTreeFolderBase[] originals, String[] roles, DocumentType templateType) {
		super(name, factory, parent, originals, roles);
		mTemplateType = templateType;
	}

	protected UserRolesFilterType getUserRolesFilterType() {
		return UserRolesFilterType.TEMPLATE;
	}
	
	@Override
	public void setFilter(Filter filter) {
		// This is an identity check, so passing the same instance again skips both propagation and
		// the refresh.
		if (mFilter != filter) {
			mFilter = filter;
			for (SearchTreeFolderBase origin: getOriginals()) {
				// Only originals of the API folder type receive the filter; other originals keep
				// whatever filter they had.
				if (origin instanceof AbstractSearchTreeFolder) {
					((AbstractSearchTreeFolder)origin).setFilter(filter);
				}
			}
			// The refresh runs after the originals are updated, so the recomputed content sees the
			// new filter.
			refresh();
		}
	}
	
	@Override
	protected ListFilter applyAdditionalFilters(ListFilter filter) {
		if (mTemplateType != null && mTemplateType != DocumentType.UNKNOWN) {
			// The type clause goes in first, so the base class's additions are applied on top of
			// it.
			filter = appendFilter(filter, new DocumentTypeListFilter(mTemplateType));
		}
		return super.applyAdditionalFilters(filter);
	}
	
	public ListFilter getUserDefinedFilter() {
		// The fully qualified name is needed because the imported AbstractSearchTreeFolder is a
		// different class with the same simple name.
		if (mFilter == null && getParent() instanceof de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolder) {
			return ((de.dorrevia.mtext.docstore.model.project.AbstractSearchTreeFolder)getParent()).getUserDefinedFilter();
		}
		return FilterConverter.convertFilter(mFilter, getResourceType());
	}
	
	@Override
	public SearchTreeFolder getParent() {
		Object parent = _getParent();
		// A parent of any other type, or a null parent, comes back as null.
		return (parent instanceof SearchTreeFolder) ? (SearchTreeFolder)parent : null;
	}

    @Override
    public ReadOnlyListIterator<SearchTreeFolder> getSubFolders() {
    	try {
			return new ReadOnlyListIteratorImpl<>(getSubFolderIterator());
		} catch (IOException e1) {
			Debug.reportException("Error getting subfolders.", e1);
			// Callers get an empty iterator rather than the IOException.
			return new ReadOnlyListIteratorImpl<>(Collections.EMPTY_LIST.listIterator());
		}   	
    }

    @Override
    public ReadOnlyListIterator getResources() {
    	try {
			return new ReadOnlyListIteratorImpl(super.getResourceIterator());
		} catch (IOException e) {
			Debug.reportException("Error getting the resources.", e);
		}
		return new ReadOnlyListIteratorImpl(Collections.emptyList().listIterator());
    }    
}
