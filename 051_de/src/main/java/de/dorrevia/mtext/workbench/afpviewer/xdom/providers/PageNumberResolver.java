/*
 * Assigns zero-based page numbers to the nodes of an AFP DOM and maps numbers back to Page
 * objects. The constructor walks the whole tree once and numbers every page node in depth-first
 * order into a shared map, and later lookups only read that map. findNodePageNumber answers for
 * any node in three ways: the map entry itself, the first page inside a page group, or the nearest
 * numbered ancestor.
 */
package de.dorrevia.mtext.workbench.afpviewer.xdom.providers;

import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMSearch;
import de.dorrevia.mtext.afpbox.dom.AFPNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.workbench.afpviewer.AFPViewerPlugin;
import de.dorrevia.mtext.workbench.afpviewer.afp.Page;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class PageNumberResolver {

    private final List<Page> mPages;
    /**
     * If the tree walk fails, this becomes an empty map, and every lookup then returns null.
     */
    private Map<AFPNode, Integer> mPageNumbers = new HashMap<>();
    /**
     * Holds the next number to hand out, and the post-increment means the first page gets 0.
     */
    private int mPageNumber = 0;

    public PageNumberResolver(final AFPObjectNode aDocumentRoot, List<Page> aPages) {
        mPages = aPages;
        try {
            reload(aDocumentRoot);
        } catch (IOException e) {
            AFPViewerPlugin.logError(getClass(), e.getMessage(), e);
            mPageNumbers = Collections.EMPTY_MAP;
        }
    }

    private void reload(AFPNode aDocumentRoot) throws IOException {
        // every object node of this type counts as a page, numbered in depth-first order
        AFPBoxDOMSearch.depthFirstSearch(aDocumentRoot, aNode -> {
            if (aNode instanceof AFPObjectNode && aNode.getTypeID() == 13871279) {
                mPageNumbers.put(aNode, mPageNumber++);
            }
            return true;
        });
    }

    public Integer getNodePageNumber(AFPNode aNode) {
        return mPageNumbers.containsKey(aNode) ? mPageNumbers.get(aNode) : null;
    }

    public Optional<Page> getPage(int aPageNumber) {
    	// Page numbers index the list directly, so with five pages the number 5 yields empty.
    	if(aPageNumber >= 0 && aPageNumber < mPages.size()) {
    		return Optional.of(mPages.get(aPageNumber));
    	} 
    	
    	return Optional.empty();
    }

    public Integer findNodePageNumber(AFPNode aNode) {
        Objects.requireNonNull(aNode);

        if (mPageNumbers.containsKey(aNode)) {
            return mPageNumbers.get(aNode);
        }

        // page group: use the number of the first page inside it
        if (aNode.getTypeID() == 13871277) {
            final AFPNode firstPageInGroup = AFPBoxDOMSearch.findDeepFirst(aNode,
                    new AFPBoxDOMSearch.AFPNodeCondition.TypeIDEquals(13871279));
            return mPageNumbers.get(firstPageInGroup);
        }

        Integer pageNumber = null;
        // Example: a node two levels below a page numbered 3 returns 3 after two parent steps,
        // while a node with no numbered ancestor returns null.
        while (aNode != null && pageNumber == null) {
            pageNumber = getNodePageNumber(aNode);
            aNode = aNode.getParent();
        }
        return pageNumber;
    }
}
