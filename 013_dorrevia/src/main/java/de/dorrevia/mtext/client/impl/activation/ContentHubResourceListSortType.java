/*
 * Maps the integer column ids used by ContentHubFolderImpl.sort to sort kinds, with -1 meaning no
 * sorting. A lookup map is filled once from values() when the class is loaded.
 */
package de.dorrevia.mtext.client.impl.activation;

import java.util.HashMap;
import java.util.Map;

public enum ContentHubResourceListSortType {
	SORT_ITEM_NONE(-1),
	SORT_ITEM_NAME(0),
	SORT_ITEM_ID(1),
	SORT_ITEM_STATE(2),
	SORT_ITEM_CONTENT_HASH(3),
	SORT_ITEM_RESOURCE_VERSION(4),
	SORT_ITEM_MODIFIED_ON(5),
	SORT_ITEM_MODIFIED_BY(6),
	SORT_ITEM_CREATED_BY(7),
	SORT_ITEM_CREATED_ON(8);
	
	public final int mID;
	
	private static Map<Integer, ContentHubResourceListSortType> intToSortTypeMapping;
	
	static {
        intToSortTypeMapping = new HashMap<>();
        for (ContentHubResourceListSortType type : ContentHubResourceListSortType.values()) {
            intToSortTypeMapping.put(type.mID, type);
        }
    }
	
	ContentHubResourceListSortType(int id) {
        mID = id;
    }
	
    /**
     * Unknown ids return null because the map has no entry for them.
     */
    public static ContentHubResourceListSortType castIntToSortType(int number) {
        return intToSortTypeMapping.get(number);
    }
}
