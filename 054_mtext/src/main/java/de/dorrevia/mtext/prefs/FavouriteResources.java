/*
 * Holds an ordered list of FavouriteResource entries that can be appended, read by index,
 * iterated, and removed either as an entry or by the first entry whose name matches a
 * DocumentName.
 */
package de.dorrevia.mtext.prefs;

import de.dorrevia.mtext.resource.DocumentName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The FavouriteResources list stores links to user favourite resources, like templates and models, so
 * they can be directly opened in the studio.
 * 
 */
public class FavouriteResources implements Iterable<FavouriteResource> {
	private final List<FavouriteResource> mList;

	public FavouriteResources() {
		mList = new ArrayList<>();
	}

	/**
	 * Keeps the given list itself as backing store, so changes through this object and through the
	 * caller's list are visible to both.
	 */
	public FavouriteResources(final List<FavouriteResource> list) {
		mList = list;
	}

	@Override
	public Iterator<FavouriteResource> iterator() {
		return mList.iterator();
	}

	public void add(final FavouriteResource resource) {
		mList.add(resource);
	}

	public int size() {
		return mList.size();
	}

	public boolean isEmpty() {
		return mList.isEmpty();
	}

	public FavouriteResource get(final int index) {
		return mList.get(index);
	}

	/**
	 * Removes only the first entry whose name equals templateName and then stops, so later
	 * duplicates stay; nothing happens if none matches.
	 */
	public void remove(final DocumentName templateName) {
		for (int i = 0; i < mList.size(); i++) {
			FavouriteResource res = mList.get(i);
			if (res.getName().equals(templateName)) {
				mList.remove(i);
				break;
			}
		}
	}

	public void remove(final FavouriteResource resource) {
		mList.remove(resource);
	}
}
