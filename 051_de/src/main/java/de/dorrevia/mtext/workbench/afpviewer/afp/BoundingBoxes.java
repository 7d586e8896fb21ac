/*
 * Holds the boxes produced by the collector: one per document node, and for resource nodes a set
 * per page, since a resource can be painted on several pages and more than once per page.
 */
package de.dorrevia.mtext.workbench.afpviewer.afp;

import de.dorrevia.mtext.afpbox.dom.AFPNode;

import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class BoundingBoxes {
	private final Map<AFPNode, Rectangle2D> mDocumentBoundingBoxes = new HashMap<>();
	private final Map<AFPNode, HashMap<AFPNode, Collection<Rectangle2D>>> mResourceBoundingBoxes = new HashMap<>();
	
	public void addDocumentBoundingBox(AFPNode afpNode, Rectangle2D boundingBox) {
		// A node gets at most one document box; a second add throws IllegalStateException rather
		// than overwriting.
		if(mDocumentBoundingBoxes.containsKey(afpNode))
			throw new IllegalStateException("Bounding box for node " + afpNode + " is already set");
		// Stored as a copy, so later changes to the passed rectangle do not reach the results.
		mDocumentBoundingBoxes.put(afpNode, copyRectangle(boundingBox));
	}
	
	/**
	 * Records a bounding box of the given resource node on the given page.
	 */
	public void addResourceBoundingBox(AFPNode resource, AFPNode page, Rectangle2D boundingBox) {
		mResourceBoundingBoxes.putIfAbsent(resource, new HashMap<AFPNode, Collection<Rectangle2D>>());
		HashMap<AFPNode, Collection<Rectangle2D>> resourcesBoundingBoxes = mResourceBoundingBoxes.get(resource);
		resourcesBoundingBoxes.putIfAbsent(page, new HashSet<>());
		Collection<Rectangle2D> resourceBBsOnSpecificPage = resourcesBoundingBoxes.get(page);
		// The rectangle is stored without copying; in the HashSet, equal rectangles on the same
		// page collapse into one entry.
		resourceBBsOnSpecificPage.add(boundingBox);
	}
	
	public static Rectangle2D copyRectangle(Rectangle2D source) {
		// Always a Rectangle2D.Double whatever the source type, e.g. an integer Rectangle becomes
		// a double one.
		return new Rectangle2D.Double(source.getX(), source.getY(), source.getWidth(), source.getHeight());
	}

	/*
	 * Returns a copy of the bounding box of the given node inside the document part,
	 * or null if there is none.
	 */
	public Rectangle2D getDocumentBoundingBox(AFPNode afpNodeInDocument) {
		return mDocumentBoundingBoxes.containsKey(afpNodeInDocument) ? copyRectangle(mDocumentBoundingBoxes.get(afpNodeInDocument)) : null;
	}
	
	public Map<AFPNode, Collection<Rectangle2D>> getResourceBoundingBoxes(AFPNode resourceAfpNode) {
		// Returns the stored page map itself, not a copy, or an empty immutable map if the
		// resource was never painted.
		return mResourceBoundingBoxes.containsKey(resourceAfpNode) ? 
				mResourceBoundingBoxes.get(resourceAfpNode) : Collections.EMPTY_MAP;
	}
	
	public Map<AFPNode, Rectangle2D> getDocumentBoundingBoxes() {
		return Collections.unmodifiableMap(mDocumentBoundingBoxes);
	}
	
	public Map<AFPNode, HashMap<AFPNode, Collection<Rectangle2D>>> getResourceBoundingBoxes(){
		// Unlike getDocumentBoundingBoxes, hands out the internal map without an unmodifiable
		// view.
		return mResourceBoundingBoxes;
	}
	
	public boolean containsDocumentBoundingBoxForAFPNode(AFPNode afpNode) {
		return mDocumentBoundingBoxes.containsKey(afpNode);
	}
	
	public Set<AFPNode> getPagesWhereIsResourceIncluded(AFPNode resource){
		return mResourceBoundingBoxes.containsKey(resource) ? 
				mResourceBoundingBoxes.get(resource).keySet() : Collections.EMPTY_SET;
	}
}
