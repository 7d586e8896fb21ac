/*
 * Merges two collections of boundary commands whose borders may overlap along the same line into
 * targetBoundaries, so that one border remains per shared stretch. merge walks group A, and for
 * each active, mergeable boundary it searches group B by distance level and by head and tail
 * distances. Overlapping collinear pairs are split into intervals, and each shared part takes the
 * wider line. The leftover pieces go back into the groups for another pass. Boundaries that may
 * need repositioning are flagged, and postMergePositionUpdate must then be called on the result to
 * apply those updates.
 */
package de.dorrevia.mtext.tonic.format.border;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class ParallelBoundariesMerge {
	public void merge(Collection<BoundaryCommand> targetBoundaries, Collection<BoundaryCommand> groupA,
			Collection<BoundaryCommand> groupB) {
		Collection<BoundaryCommand> groupACandidates = new ArrayList<BoundaryCommand>();
		Collection<BoundaryCommand> groupBCandidates = new ArrayList<BoundaryCommand>();
		boolean levelFound = false;
		int currentLevel = Integer.MIN_VALUE;
		boolean nextMergeIteration;
		do {
			nextMergeIteration = false;
			Iterator<BoundaryCommand> groupAIterator = groupA.iterator();
			while (groupAIterator.hasNext()) {
				BoundaryCommand boundaryA = groupAIterator.next();
				if (!boundaryA.isActive() || !boundaryA.isMergable()) {
					continue;
				}
				// When A reaches a new level, B boundaries below it can no longer pair with
				// anything and are flushed to the target first.
				int nextLevel = boundaryA.getDistanceLevel();
				if (currentLevel != nextLevel) {
					moveBGroup(targetBoundaries, groupB, levelFound, currentLevel, nextLevel);
					currentLevel = nextLevel;
					levelFound = false;
				}
				Iterator<BoundaryCommand> groupBIterator = groupB.iterator();
				while (groupBIterator.hasNext()) {
					BoundaryCommand boundaryB = groupBIterator.next();
					if (!boundaryB.isActive() || !boundaryB.isMergable()) {
						continue;
					}
					// B is on a higher level than A, so A keeps no partner: it goes to the target
					// as it is, flagged when this level already had a candidate.
					if (boundaryB.getDistanceLevel() > boundaryA.getDistanceLevel()) {
						targetBoundaries.add(boundaryA);
						if (levelFound) {
							boundaryA.setPositionUpdateCandidate();
						}
						groupAIterator.remove();
						break;
					}
					// Reaching here means B is on A's level or lower, which marks the current
					// level as having had a candidate.
					levelFound = true;
					if (boundaryA.getTailDistance() < boundaryB.getHeadDistance()) {
						// Boundary A ends, before the Boundary B begins, so next B
						continue;
					}
					LineSegment aSegment = boundaryA.getLineSegment();
					LineSegment bSegment = boundaryB.getLineSegment();
					boolean isCollinear = aSegment.isCollinear(bSegment);
					if (!isCollinear || boundaryA.getHeadDistance() > boundaryB.getTailDistance()) {
						// not collinear, or Boundary A starts after the Boundary B ends, so next B
						continue;
					}
					// Identical extents: only the width winner survives, and both originals leave
					// their groups.
					if ((boundaryA.getHeadDistance() == boundaryB.getHeadDistance()) &&
						(boundaryA.getTailDistance() == boundaryB.getTailDistance())) {
						BoundaryCommand newBoundary = getWidthWinner(boundaryA, boundaryB);
						newBoundary.setPositionUpdateCandidate();
						targetBoundaries.add(newBoundary);
						groupAIterator.remove();
						groupBIterator.remove();
						break;
					}
					// Shared intervals go straight to the target, shaped on the winner. Pieces
					// covered by one boundary only become candidates for that boundary's group.
					LineSegment[] segments = aSegment.intervals(bSegment);
					for (LineSegment lineSegment : segments) {
						boolean aContains = aSegment.contains(lineSegment);
						boolean bContains = bSegment.contains(lineSegment);
						if (aContains && bContains) {
							BoundaryCommand newBoundary = createBoundary(getWidthWinner(boundaryA, boundaryB),
									lineSegment);
							targetBoundaries.add(newBoundary);
							nextMergeIteration = true;
						} else if (aContains) {
							BoundaryCommand newBoundary = createBoundary(boundaryA, lineSegment);
							groupACandidates.add(newBoundary);
						} else if (bContains) {
							BoundaryCommand newBoundary = createBoundary(boundaryB, lineSegment);
							groupBCandidates.add(newBoundary);
						}
					}
					// The break right after changing groupA and groupB is required, since both
					// iterators are invalid once their collections change. The outer loop then
					// restarts from the front of A and keeps currentLevel and levelFound. Without
					// a shared interval, the candidates are dropped and A and B stay in place.
					if (nextMergeIteration) {
						groupAIterator.remove();
						groupBIterator.remove();
						groupA.addAll(groupACandidates);
						groupB.addAll(groupBCandidates);
						groupACandidates.clear();
						groupBCandidates.clear();
						break;
					} else {
						groupACandidates.clear();
						groupBCandidates.clear();
					}
				}
				if (nextMergeIteration) {
					break;
				}
			}
		} while (nextMergeIteration);
		// Flushes B up to the last level reached, then adds every remaining active boundary from
		// either group, mergeable or not.
		moveBGroup(targetBoundaries, groupB, levelFound, currentLevel, currentLevel + 1);
		addRemainingActiveBoundaries(targetBoundaries, groupA, true);
		addRemainingActiveBoundaries(targetBoundaries, groupB, true);
	}

	/**
	 * Moves active B boundaries below nextLevel to the target and stops at the first one at or
	 * above it, so B is read as ordered by level. Boundaries on currentLevel are flagged when
	 * levelFound is set.
	 */
	private void moveBGroup(Collection<BoundaryCommand> targetBoundaries, Collection<BoundaryCommand> groupB,
			boolean levelFound, int currentLevel, int nextLevel) {
		Iterator<BoundaryCommand> groupBIterator = groupB.iterator();
		while (groupBIterator.hasNext()) {
			BoundaryCommand boundaryB = groupBIterator.next();
			if (!boundaryB.isActive()) {
				continue;
			}
			int levelB = boundaryB.getDistanceLevel();
			if (levelB >= nextLevel) {
				break;
			} else {
				targetBoundaries.add(boundaryB);
				if (levelFound && levelB == currentLevel) {
					boundaryB.setPositionUpdateCandidate();
				}
				groupBIterator.remove();
			}
		}
	}

	private void addRemainingActiveBoundaries(Collection<BoundaryCommand> target,
			Collection<BoundaryCommand> initialPool, boolean isDistanceLevelCheck) {
		for (BoundaryCommand boundary : initialPool) {
			if (boundary.isActive()) {
				target.add(boundary);
			}
		}
	}

	/**
	 * Copies the pattern and gives the copy the interval's extent along the line, keeping the
	 * pattern's position and size across the line. For example, a horizontal pattern with interval
	 * (5,0)-(10,0) gets x 5 and width 5. The copy is flagged for a position update.
	 */
	private BoundaryCommand createBoundary(BoundaryCommand pattern, LineSegment lineSegment) {
		BoundaryCommand newBoundary = new BoundaryCommand(pattern);
		int posX, sizeX, posY, sizeY;
		if (pattern.isHorizontal()) {
			posX = lineSegment.getP1().getX();
			sizeX = lineSegment.getDistance();
			posY = pattern.getTop();
			// it could happen, that the pattern is a collinear / duplicate
			// Boundary with diverging height. Therefore, we work with the
			// pattern level positioning here.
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
	 * Ties go to B. The loser's width and style are overwritten with the winner's, so both
	 * originals end up with the same border.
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
	 * Call this after merge on the final collection; only flagged boundaries are updated.
	 */
	public void postMergePositionUpdate(Collection<BoundaryCommand> finalBoundaries) {
		for (BoundaryCommand finalBoundary : finalBoundaries) {
			if (finalBoundary.isPositionUpdateCandidate()) {
				finalBoundary.positionUpdate();
			}
		}
	}
}
