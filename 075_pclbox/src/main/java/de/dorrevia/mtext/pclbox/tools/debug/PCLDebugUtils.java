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

/**
 * Several helper methods for dealing with the parser state.
 */
public class PCLDebugUtils {

    /**
     * Converts the given state into a tree of nested maps. Maps, lists, page layouts and page boundaries are replaced
     * by maps of their entries or properties, so e.g. a page layout becomes a map
     * <code>[pageNumber=1, sizeSelector=A4, ...]</code>. All other values are kept as they are.
     *
     * @param state The state map to extract the properties from. Must not be null.
     * @return A new map containing the extracted tree.
     */
    public static Map<String, Object> extractPropertiesFromObjects(Map<String, Object> state) {
        // A LinkedHashMap keeps the source map's iteration order, so the dump order matches it.
        Map<String, Object> result = new LinkedHashMap<>();

        for (Map.Entry<?, ?> entry : state.entrySet()) {
            // Keys are compared by their toString form. If two keys have the same text, the later
            // entry overwrites the earlier one.
            String k = entry.getKey().toString();
            Object v = entry.getValue();
            buildTree(result, k, v);
        }

        return result;
    }


    /**
     * Stores the expanded form of state under name in result, recursing into nested containers.
     */
    private static void buildTree(Map<String, Object> result, String name, Object state) {
        if (state instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();

            @SuppressWarnings("unchecked")
            Map<Object, Object> stateMap = (Map<Object, Object>) state;
            for (Map.Entry<?, ?> entry : stateMap.entrySet()) {
                String k = entry.getKey().toString();
                Object v = entry.getValue();
                buildTree(map, k, v);
            }

            result.put(name, map);
        } else if (state instanceof List) {
            Map<String, Object> map = new LinkedHashMap<>();

            List<?> list = (List<?>) state;
            for (int i = 0; i < list.size(); i++) {
                // List elements are keyed "[0]", "[1]", and so on, so filter paths can address
                // them, e.g. ["pens", "[2]"].
                buildTree(map, "[" + i + "]", list.get(i));
            }

            result.put(name, map);
        } else if (state instanceof PCLPageLayout) {
            Map<String, Object> map = new LinkedHashMap<>();

            PCLPageLayout pageLayout = (PCLPageLayout) state;
            // Each field goes through buildTree, so the nested page boundaries are expanded as
            // well.
            buildTree(map, "pageNumber", pageLayout.mPageNumber);
            buildTree(map, "sizeSelector", pageLayout.mSizeSelector);
            buildTree(map, "simplexDuplexMode", pageLayout.mSimplexDuplexMode);
            buildTree(map, "duplexPageSide", pageLayout.mDuplexPageSide);
            buildTree(map, "orientation", pageLayout.mOrientation);
            buildTree(map, "pageBoundaries", pageLayout.mPageBoundaries);

            result.put(name, map);
        } else if (state instanceof PCLPageSize.PCLPageBoundaries) {
            Map<String, Object> map = new LinkedHashMap<>();

            PCLPageSize.PCLPageBoundaries pageBoundaries = (PCLPageSize.PCLPageBoundaries) state;
            buildTree(map, "physicalPageWidth", pageBoundaries.mPhysicalPageWidth);
            buildTree(map, "physicalPageHeight", pageBoundaries.mPhysicalPageHeight);
            buildTree(map, "logicalPageWidth", pageBoundaries.mLogicalPageWidth);
            buildTree(map, "maximumLogicalPageLength", pageBoundaries.mMaximumLogicalPageLength);
            buildTree(map, "marginSideLogicalPage", pageBoundaries.mMarginSideLogicalPage);
            buildTree(map, "marginTopBottomLogicalPage", pageBoundaries.mMarginTopBottomLogicalPage);
            buildTree(map, "marginPrintableArea", pageBoundaries.mMarginPrintableArea);
            buildTree(map, "marginDefaultHPGLPictureFrame", pageBoundaries.mMarginDefaultHPGLPictureFrame);

            result.put(name, map);
        } else {
            // Anything not listed above is stored unchanged, including null.
            result.put(name, state);
        }
    }


    /**
     * Filters the given state so that the only remaining properties are the ones that are accepted by the given filter.
     *
     * @param state The state map from the extractPropertiesFromObjects() method. The map is modified in place.
     * @param filter The user defined filter. Must not be null.
     */
    public static void filter(Map<String, Object> state, Predicate<List<String>> filter) {
        // The result for the root is ignored. A root map that ends up fully filtered stays behind
        // as an empty map.
        filter(state, Collections.emptyList(), filter);
    }


    /**
     * path holds the keys from the root down to state. Returns whether state should stay in its
     * parent map.
     */
    private static boolean filter(Object state, List<String> path, Predicate<List<String>> filter) {
        if (state instanceof Map<?, ?>) {
            // Reduce all entries in the map -> if at least one entry remains, the map itself is included
            Map<?, ?> map = (Map<?, ?>) state;
            Iterator<? extends Map.Entry<?, ?>> iterator = map.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<?, ?> entry = iterator.next();
                String k = entry.getKey().toString();
                Object v = entry.getValue();
                // Each entry gets its own path copy so that sibling entries never share one list.
                List<String> newPath = new ArrayList<>(path);
                newPath.add(k);
                if (!filter(v, newPath, filter)) {
                    // Removing through the iterator avoids a ConcurrentModificationException
                    // during the loop.
                    iterator.remove();
                }
            }

            // The predicate is only ever asked about leaves. A map survives only if some entry
            // survives, so an empty map is always dropped from its parent.
            return !map.isEmpty();
        } else {
            return filter.test(path);
        }
    }

}
