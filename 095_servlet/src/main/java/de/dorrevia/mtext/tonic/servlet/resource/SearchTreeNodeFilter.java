package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.tonic.resource.SearchTreeFolderInfo;
import de.dorrevia.mtext.tonic.resource.SearchTreeNode;
import de.dorrevia.mtext.tonic.resource.SearchTreeResourceInfo;
import de.dorrevia.mtext.tonic.resource.serialize.impl.SearchTreeNodeSerializer;
import de.dorrevia.mtext.tonic.serialize.SerializerRegistry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.NoSuchElementException;

/**
 * Implementation of class {@link SearchTreeNode} for filtering other SearchTreeNode instances in order to simulate pagination.
 */
public class SearchTreeNodeFilter extends SearchTreeNode {
	private final SearchTreeNode mDelegate;

	private final int mFolderFrom;
	private final int mFolderCount;
	private final int mResourceFrom;
	private final int mResourceCount;

	private final List<SearchTreeFolderInfo> mFolders;
	private final List<SearchTreeResourceInfo> mResources;

	static {
		SerializerRegistry.getInstance().registerSerializerFactory((Class) SearchTreeNodeFilter.class, new SearchTreeNodeSerializer.Factory());
	}

	/**
	 * Create a SearchTreeNodeFilter that filters the given search tree node.
	 *
	 * @param delegate the other search tree node to filter
	 * @param from the filter start position
	 * @param count the number of elements in the filtered SearchTreeNode
	 */
	public SearchTreeNodeFilter(SearchTreeNode delegate, int from, int count) {
		this(delegate, from, count, null);
	}

	/**
	 * Create a SearchTreeNodeFilter that filters the given search tree node.
	 * <p>
	 * Depending on additional sorting parameters, the search tree nodes are sorted below the filtered tree.
	 *
	 * @param delegate the other search tree node to filter
	 * @param from the filter start position
	 * @param count the number of elements in the filtered SearchTreeNode
	 * @param orderBy the requested sorting parameters
	 * @param asc true, to sort in ascending order
	 * @param locale the required locale
	 */
	public SearchTreeNodeFilter(SearchTreeNode delegate, int from, int count, String orderBy, boolean asc, Locale locale) {
		// Sorting after the window is computed is fine, because the counts do not depend on order
		// and the entries are copied after sorting.
		this(delegate, from, count, () -> delegate.sort(locale, ResourceLoaderServletUtil.parseOrderBy(orderBy), asc));
	}

	/**
	 * @param sort sorts the delegate before its entries are copied, or null to keep its order
	 */
	private SearchTreeNodeFilter(SearchTreeNode delegate, int from, int count, Runnable sort) {
		super(delegate.getPath());
		mDelegate = delegate;
		// A negative start is treated as 0, and a count of 0 or less as unlimited.
		if(from < 0) {
			from = 0;
		}
		if(count <= 0) {
			count = Integer.MAX_VALUE;
		}

		// The delegate's subfolders and resources must be Lists for these size lookups.
		int folderCount = ((List<?>)delegate.getSubfolders()).size();
		// Folders come before resources in one combined index. With 3 folders and 10 resources,
		// from=1,count=4 gives folders 1..2 and resources 0..1; from=5,count=4 gives no folders
		// and resources 2..5.
		if(from < folderCount) {
			mFolderFrom = from;
			mFolderCount = Math.min(count, folderCount - from);
			from = 0;
			count -= mFolderCount;
		}
		else {
			mFolderFrom = 0;
			mFolderCount = 0;
			from -= folderCount;
		}
		int resourceCount = ((List<?>)delegate.getResources()).size();
		mResourceFrom = from;
		// This is negative when from lies past the last resource; Itr then yields nothing.
		mResourceCount = Math.min(count, resourceCount - from);
		synchronized(delegate) {
			if(sort != null) {
				sort.run();
			}
			mFolders = new ArrayList<>((List<SearchTreeFolderInfo>)delegate.getSubfolders());
			mResources = new ArrayList<>((List<SearchTreeResourceInfo>)delegate.getResources());
		}
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.resource.SearchTreeNode#getTotalLength()
	 */
	@Override
	public int getTotalLength() {
		// Reports the unfiltered total so a client can page through all entries.
		return mDelegate.getTotalLength();
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.resource.SearchTreeNode#getSubfolders()
	 */
	@Override
	public Iterable<SearchTreeFolderInfo> getSubfolders() {
		final Iterable<SearchTreeFolderInfo> original = mFolders;
		return new Iterable<SearchTreeFolderInfo>() {
			@Override
			public Iterator<SearchTreeFolderInfo> iterator() {
				return new Itr<>(mFolderFrom, mFolderCount, original.iterator());
			}
		};
	}

	/* (non-Javadoc)
	 * @see de.dorrevia.mtext.tonic.resource.SearchTreeNode#getResources()
	 */
	@Override
	public Iterable<SearchTreeResourceInfo> getResources() {
		final Iterable<SearchTreeResourceInfo> original = mResources;
		return new Iterable<SearchTreeResourceInfo>() {
			@Override
			public Iterator<SearchTreeResourceInfo> iterator() {
				return new Itr<>(mResourceFrom, mResourceCount, original.iterator());
			}
		};
	}

	private static class Itr<E> implements Iterator<E> {
		private int mCount;
		private final Iterator<E> mDelegate;

		/**
		 * Skips from elements up front and stops early if the delegate is shorter.
		 */
		Itr(int from, int count, Iterator<E> delegate) {
			mDelegate = delegate;
			while(from > 0 && mDelegate.hasNext()) {
				--from;
				mDelegate.next();
			}
			mCount = count;
		}

		@Override
		public E next() {
			if(mCount > 0) {
				--mCount;
				return mDelegate.next();
			}
			throw new NoSuchElementException();
		}

		@Override
		public boolean hasNext() {
			return mCount > 0 && mDelegate.hasNext();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
}
