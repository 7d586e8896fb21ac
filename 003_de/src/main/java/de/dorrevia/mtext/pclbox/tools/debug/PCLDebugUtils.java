/*
 * Prepares state maps for debug printing. extractPropertiesFromObjects rebuilds the input as a
 * tree of LinkedHashMaps with String keys. Nested maps are copied recursively, lists become maps
 * keyed "[0]", "[1]" and so on, and page layouts and page boundaries become maps of their named
 * fields; any other value stays as a leaf. filter then walks that tree along key paths and removes
 * leaves the predicate rejects, as well as maps that end up empty.
 */
package de.dorrevia.mtext.pclbox.tools.debug;

import de.dorrevia.mtext.pclbox.layout.PCLPageLayout;
import de.dorrevia.mtext.pclbox.layout.PCLPageSize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class PCLDebugUtils {
	
	public static Map<String,Object> extractPropertiesFromObjects(Map<String,Object> state) {
		Map<String,Object> result = new LinkedHashMap<>();
		
		for (Map.Entry<?, ?> entry : state.entrySet()) {
			// Keys are turned into strings; two keys with the same string form collapse into one
			// entry, and the later one wins.
			String k = entry.getKey().toString();
			Object v = entry.getValue();
			buildTree(result, k, v);	
		}
		
		return result;
	}
	
	private static void buildTree(Map<String,Object> result, String name, Object state) {
		if (state instanceof Map) {
			Map<String,Object> map = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) state).entrySet()) {
				String k = entry.getKey().toString();
				Object v = entry.getValue();
				buildTree(map, k, v);	
			}
			result.put(name, map);
			
		} else if (state instanceof List) {
			// For example, the list [x, y] becomes {"[0]"=x, "[1]"=y}, so lists can be filtered by
			// index path like map entries.
			Map<String,Object> map = new LinkedHashMap<>();
			List<?> list = (List<?>) state;
			for (int i = 0; i < list.size(); i++) {
				buildTree(map, "[" + i + "]", list.get(i));	
			}
			result.put(name, map);
			
		} else if (state instanceof PCLPageLayout) {
			PCLPageLayout mPageLayout = (PCLPageLayout) state;
			Map<String,Object> map = new LinkedHashMap<>();
			// Each field goes back through buildTree, so pageBoundaries is expanded further by the
			// branch below.
			buildTree(map, "pageNumber", mPageLayout.mPageNumber);
			buildTree(map, "sizeSelector", mPageLayout.mSizeSelector);
			buildTree(map, "simplexDuplexMode", mPageLayout.mSimplexDuplexMode);
			buildTree(map, "duplexPageSide", mPageLayout.mDuplexPageSide);
			buildTree(map, "orientation", mPageLayout.mOrientation);
			buildTree(map, "pageBoundaries", mPageLayout.mPageBoundaries);
			result.put(name, map);
			
		} else if (state instanceof PCLPageSize.PCLPageBoundaries) {
			PCLPageSize.PCLPageBoundaries boundaries = (PCLPageSize.PCLPageBoundaries) state;
			Map<String,Object> map = new LinkedHashMap<>();
			buildTree(map, "physicalPageWidth", boundaries.mPhysicalPageWidth);
			buildTree(map, "physicalPageHeight", boundaries.mPhysicalPageHeight);
			buildTree(map, "logicalPageWidth", boundaries.mLogicalPageWidth);
			buildTree(map, "maximumLogicalPageLength", boundaries.mMaximumLogicalPageLength );
			buildTree(map, "marginSideLogicalPage", boundaries.mMarginSideLogicalPage);
			buildTree(map, "marginTopBottomLogicalPage", boundaries.mMarginTopBottomLogicalPage);
			buildTree(map, "marginPrintableArea", boundaries.mMarginPrintableArea);
			buildTree(map, "marginDefaultHPGLPictureFrame", boundaries.mMarginDefaultHPGLPictureFrame);
			result.put(name, map);
			
		} else {
			// Any other value is stored as the same object, unconverted.
			result.put(name, state);
		}
	}
	
	public static void filter(Map<String,Object> state, Predicate<List<String>> filter) {
		// Starts with an empty path; the top-level map itself is never removed, even when it ends
		// up empty.
		filter(state, Collections.emptyList(), filter);
	}
	
	/**
	 * Returns whether the value should stay: a leaf by the predicate, a map if anything is left in
	 * it. Example: for {a={b=1}} with a predicate that accepts only ["a","c"], b is rejected, then
	 * a becomes empty and is removed too.
	 */
	private static boolean filter(Object state, List<String> path, Predicate<List<String>> filter) {
		if (state instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) state;
			for (Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator(); iterator.hasNext(); ) {
				Map.Entry<?, ?> entry = iterator.next();
				String k = entry.getKey().toString();
				Object v = entry.getValue();
				
				// Each entry gets its own copy of the path, so sibling entries do not share or
				// grow one list.
				List<String> newPath = new ArrayList<>(path);
				newPath.add(k);
				if (!filter(v, newPath, filter)) {
					// Removing through the iterator lets entries go during the loop without a
					// ConcurrentModificationException; the map must support removal, which the
					// LinkedHashMaps built above do.
					iterator.remove();
				}
			}
			
			// A map that was empty to begin with is also reported as removable.
			return !map.isEmpty();

		} else {
			return filter.test(path);
		}
	}
	
}
