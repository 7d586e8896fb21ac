/*
 * Finds where pairs of boundaries cross and groups the crossings into shared IntersectionNodes.
 * findBoundariesIntersection tests each pair once, reuses a node already attached to either
 * boundary at that kind of intersection, and keeps each node once in the list. The two bulk
 * methods then run segment joining or arm extension on every node that was found.
 */
package de.dorrevia.mtext.tonic.format.border;

import java.util.ArrayList;
import java.util.List;

class Intersections {
	
	private List<IntersectionNode> mIntersections;
	
	public Intersections() {
		mIntersections = new ArrayList<IntersectionNode>();
	}
	
	public void findBoundariesIntersection(List<BoundaryCommand> boundaries) {
        List<IntersectionNode> intersections = new ArrayList<IntersectionNode>();
        for (int i = 0; i < boundaries.size(); i++) {
            BoundaryCommand currentBoundary = boundaries.get(i);
            for (int j = i + 1; j < boundaries.size(); j++) {
                BoundaryCommand otherBoundary = boundaries.get(j);
                
                int verticalTailDistance = currentBoundary.getVerticalTailDistance();
                // Stops the inner loop once the other boundary starts below the current one's
                // tail; this assumes the list is ordered by non-decreasing top, so every later
                // entry is past the tail as well.
                if (verticalTailDistance < otherBoundary.getTop()) {
                    break;
                }
                IntersectionNode usedNode = intersectionEvaluation(currentBoundary, otherBoundary);
                // A node shared by three or four boundaries comes back once per pair, so the
                // contains check keeps it in the list only once.
                if (usedNode != null && !intersections.contains(usedNode)){
                    intersections.add(usedNode);
                }
                
            }
        }
        mIntersections = intersections;
	}
	
	private IntersectionNode intersectionEvaluation(
			BoundaryCommand currentBoundary, BoundaryCommand otherBoundary) {
		IntersectionNode result = null;
		
		LineSegment currentLine = currentBoundary.getLineSegment();
		LineSegment otherLine = otherBoundary.getLineSegment();
		
		Vector2D intersection = currentLine.intersection(otherLine);

		if (intersection != null) {
		    // The wider of the two lines serves as the tolerance when deciding which kind of
		    // intersection each boundary has.
		    int maximalDistance = getMaximalLineWidht(currentBoundary, otherBoundary);

		    BoundaryCommand.IntersectionType currentBoundIntersection = 
		    		currentBoundary.getIntersectionType(intersection, maximalDistance);
		    BoundaryCommand.IntersectionType otherBoundIntersection = 
		    		otherBoundary.getIntersectionType(intersection, maximalDistance);
		    
		    IntersectionNode currentNode = 
		            currentBoundary.getIntersectionNode(currentBoundIntersection);
		    IntersectionNode otherNode = 
		            otherBoundary.getIntersectionNode(otherBoundIntersection);
		    IntersectionNode usedNode;
		    // Reusing a node already attached to either boundary lets all the boundaries meeting
		    // at one corner share a single node.
		    if (currentNode != null) {
		        usedNode = currentNode;
		    } else if (otherNode != null) {
		        usedNode = otherNode;
		    } else {
		        usedNode = new IntersectionNode();
		    }
		    
		    // Existing node links are kept; only empty slots take usedNode.
		    currentBoundary.setIntersectionNodeIfEmpty(currentBoundIntersection, usedNode);
		    otherBoundary.setIntersectionNodeIfEmpty(otherBoundIntersection, usedNode);
		    
		    usedNode.registerBoundaries(currentBoundary, otherBoundary);
		    result = usedNode;
            
		}
		
		return result;
	}
	
    private int getMaximalLineWidht(BoundaryCommand b1, BoundaryCommand b2) {
        return Math.max(
                b1.getLineWidthInMpt(),
                b2.getLineWidthInMpt());
    }

    public void calculateIntersectionSegments() {
		for (IntersectionNode intersectNode : mIntersections) {
			intersectNode.calculateLineSegmentsIntersection();
		}
	}
	
	public void boundariesExtension() {
		for (IntersectionNode intersectNode : mIntersections) {
			intersectNode.boundariesExtension();
		}
	}

	public int getIntersectionsAmount() {
		return mIntersections.size();
	}
}
