/*
 * Merges two groups of border boundaries so that each shared stretch is kept once, with the wider
 * line width. merge walks group A's active, mergable boundaries level by level, compares each with
 * group B, and moves results into targetBoundaries. Pairs that overlap but differ are split into
 * intervals, and the remaining pieces are fed back into the groups, restarting the scan.
 * Boundaries whose position must follow a merge are flagged, and postMergePositionUpdate applies
 * those updates afterwards.
 */
package de.dorrevia.mtext.tonic.format.border;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class ParallelBoundariesMerge {
	public void merge(Collection<BoundaryCommand> targetBoundaries, Collection<BoundaryCommand> groupA, Collection<BoundaryCommand> groupB) {
		Collection<BoundaryCommand> groupACandidates = new ArrayList<>();			// merge candidates
		Collection<BoundaryCommand> groupBCandidates = new ArrayList<>();
		// levelFound becomes true once a B boundary at or below A's level has been compared, and
		// it decides whether boundaries emitted for that level are flagged for a position update.
		// currentLevel starts at Integer.MIN_VALUE, so the first A always counts as a level
		// change.
		boolean levelFound = false;
		int currentLevel = Integer.MIN_VALUE;
		do {
			boolean nextMergeIteration = false;
			Iterator<BoundaryCommand> groupAIterator = groupA.iterator();
			while (groupAIterator.hasNext()) {
				BoundaryCommand boundaryA = groupAIterator.next();
				if (boundaryA.isActive() && boundaryA.isMergable()) {
					int nextLevel = boundaryA.getDistanceLevel();
					// On a new A level, B boundaries below it are flushed first, using the flag of
					// the old level.
					if (currentLevel != nextLevel) {
						moveBGroup(targetBoundaries, groupB, levelFound, currentLevel, nextLevel);
						currentLevel = nextLevel;
						levelFound = false;									// level is valuable starting at next level
					}
					Iterator<BoundaryCommand> groupBIterator = groupB.iterator();
					while (groupBIterator.hasNext()) {
						BoundaryCommand boundaryB = groupBIterator.next();
						if (!boundaryB.isActive() || !boundaryB.isMergable()) {					
							continue;
						}
						// B is already past A's level, so A is emitted unchanged.
						if (boundaryB.getDistanceLevel() > boundaryA.getDistanceLevel()) {
							targetBoundaries.add(boundaryA);
							if (levelFound) {
								boundaryA.setPositionUpdateCandidate();		// lower level position update, no draw - similar to merge
							}
							groupAIterator.remove();
							break;
						}
						levelFound = true;									// level is valuable starting at next level	
						if (boundaryA.getTailDistance() < boundaryB.getHeadDistance()) {
							continue;			// no intersection for number line positions
						}
						LineSegment aSegment = boundaryA.getLineSegment();
						LineSegment bSegment = boundaryB.getLineSegment();
						boolean isCollinear = aSegment.isCollinear(bSegment);
						// Only collinear pairs whose head-tail ranges overlap go on; touching
						// ranges, where A's tail equals B's head, still do.
						if (!isCollinear || boundaryA.getHeadDistance() > boundaryB.getTailDistance()) {
							continue;
						}
						// Equal ranges: the wider boundary is kept, and the loser only receives
						// the winner's width and style.
						if (boundaryA.getHeadDistance() == boundaryB.getHeadDistance() &&
							boundaryA.getTailDistance() == boundaryB.getTailDistance()) {
							BoundaryCommand newBoundary = getWidthWinner(boundaryA, boundaryB);
							newBoundary.setPositionUpdateCandidate();
							targetBoundaries.add(newBoundary);		// full overlapping line, only line width can change
							groupAIterator.remove();
							groupBIterator.remove();
							break;
						} else {
							// Partial overlap: each interval covered by both becomes a boundary
							// from the width winner, and pieces covered by one side only go back
							// to that group for another pass. Example: A 0-10 and B 5-15 give a
							// shared 5-10, an A piece 0-5 and a B piece 10-15.
							LineSegment[] intervals = aSegment.intervals(bSegment);
							for (LineSegment lineSegment : intervals) {
								boolean aContains = aSegment.contains(lineSegment);
								boolean bContains = bSegment.contains(lineSegment);
								if (aContains && bContains) {
									BoundaryCommand newBoundary = createBoundary(getWidthWinner(boundaryA, boundaryB), lineSegment);
									targetBoundaries.add(newBoundary);										// line can be merged
									nextMergeIteration = true;
								} else if (aContains) {
									BoundaryCommand newBoundary = createBoundary(boundaryA, lineSegment);
									groupACandidates.add(newBoundary);										// put to next merge run (from group A)
								} else if (bContains) {
									BoundaryCommand newBoundary = createBoundary(boundaryB, lineSegment);
									groupBCandidates.add(newBoundary);										// put to next merge run (from group B)
								}
							}
							// Without a shared piece the split pieces are discarded and the
							// originals stay. With one, the originals are replaced by their pieces
							// and both loops are left, because the iterators no longer match the
							// changed collections; the do loop then starts fresh iterators.
							if (!nextMergeIteration) {
								groupACandidates.clear();
								groupBCandidates.clear();
							} else {
								groupAIterator.remove();		// source values for groupA 
								groupBIterator.remove();
								groupA.addAll(groupACandidates);			// restart merge loop, we have new data
								groupB.addAll(groupBCandidates);
								groupACandidates.clear();
								groupBCandidates.clear();
								break;
							}
						}
					}
					if (nextMergeIteration) {
						break;
					}
				}
			}
			if (nextMergeIteration) {
				continue;
			}
			break;
		} while (true);
		// Final flush of B below currentLevel + 1; after that, everything still active in either
		// group is kept unmerged.
		moveBGroup(targetBoundaries, groupB, levelFound, currentLevel, currentLevel + 1);
		addRemainingActiveBoundaries(targetBoundaries, groupA, true);
		addRemainingActiveBoundaries(targetBoundaries, groupB, true);
	}

	/**
	 * Stops at the first active B at or beyond nextLevel, so it moves all lower levels only when
	 * groupB iterates in ascending level order. Inactive entries are skipped and stay in groupB.
	 */
	private void moveBGroup(Collection<BoundaryCommand> targetBoundaries, Collection<BoundaryCommand> groupB, boolean levelFound, int currentLevel, int nextLevel) {
		Iterator<BoundaryCommand> groupBIterator = groupB.iterator();								// move all unprocessed boundaries B from last level 
		while (groupBIterator.hasNext()) {
			BoundaryCommand boundaryB = groupBIterator.next();
			if (!boundaryB.isActive()) {
				continue;
			}
			int levelB = boundaryB.getDistanceLevel();
			if (levelB >= nextLevel) {
				break;
			}
			targetBoundaries.add(boundaryB);
			if (levelFound && levelB == currentLevel) {
				boundaryB.setPositionUpdateCandidate();			// lower distanceLevel position update, no draw
			}
			groupBIterator.remove();
		}
	}
	
	private void addRemainingActiveBoundaries(Collection<BoundaryCommand> target, Collection<BoundaryCommand> initialPool,
											  boolean isDistanceLevelCheck) {
		for (BoundaryCommand boundary : initialPool) {
			if (boundary.isActive()) {							// otherwise eliminated in previous step
				target.add(boundary);
			}
		}		
	}

	/**
	 * Copies pattern and replaces only its extent along the line direction: for a horizontal
	 * pattern, segment (5,0)-(10,0) gives x 5 and width 5, while top and height stay.
	 * distanceCalculations runs after the new position and size are set.
	 */
	private BoundaryCommand createBoundary(BoundaryCommand pattern, LineSegment lineSegment) {
		BoundaryCommand newBoundary = new BoundaryCommand(pattern);
		int posX;
		int sizeX;
		int posY;
		int sizeY;
		if (pattern.isHorizontal()) {
			posX = lineSegment.getP1().getX();
			sizeX = lineSegment.getDistance();
			posY = pattern.getTop();
			sizeY = pattern.getHeight();
		} else {
			posX = pattern.getLeft();
			sizeX = pattern.getWidth();
			posY = lineSegment.getP1().getY();
			sizeY = lineSegment.getDistance();
		}
		newBoundary.setPosition(posX, posY);
		newBoundary.setSize(sizeX, sizeY);
		newBoundary.setPositionUpdateCandidate();
		newBoundary.distanceCalculations();
		return newBoundary;
	}
	
	/**
	 * The larger width in mpt wins, and on a tie B wins. The loser is also updated to the winner's
	 * width and style.
	 */
	private BoundaryCommand getWidthWinner(BoundaryCommand boundaryA, BoundaryCommand boundaryB) {
		BoundaryCommand winner;
		BoundaryCommand loser;
		if (boundaryA.getLineWidthInMpt() > boundaryB.getLineWidthInMpt()) {
			winner = boundaryA;
			loser = boundaryB;
		} else {
			winner = boundaryB;
			loser = boundaryA;
		}
		loser.updateBorderWidthProperty(winner.getLineWidthInMpt(), winner.getLineStyle().getStyle(), true);
		return winner;
	}
	
	/**
	 * Applies the position updates flagged during merge, so it has to run after merge on the final
	 * boundaries.
	 */
	public void postMergePositionUpdate(Collection<BoundaryCommand> finalBoundaries) {
		for (BoundaryCommand finalBoundary : finalBoundaries) {
			if (finalBoundary.isPositionUpdateCandidate()) {
				finalBoundary.positionUpdate();
			}
		}
	}
}
