/*
 * Orders distances by vertical offset first and overall distance second, so a smaller vertical
 * offset wins regardless of horizontal spread. Each comparison checks the stored mDy against the
 * other value. Only when these are equal does it compare absolute distances, and the or-equal
 * variants fall back to priority on an exact distance tie. The int-pair overloads compare against
 * the value calcAbsDistance gives for that pair instead of an existing Distance.
 */
package de.dorrevia.mtext.editor.view;

class VerticalPriorityDistance extends Distance {
    public VerticalPriorityDistance() {
    }

    public VerticalPriorityDistance(Distance d) {
        super(d);
    }
    public VerticalPriorityDistance(int dx, int dy) {
        super(dx, dy);
    }
    public VerticalPriorityDistance(int dx, int dy, int priority) {
        super(dx, dy, priority);
    }

    /**
     * Vertical offsets are compared as stored, with no absolute value taken here. Example: this
     * mDy 2 against 5 is closer whatever the distances; at equal mDy 3, distances 5 against 7 make
     * this closer.
     */
    public boolean isCloser(Distance dist) {
        if (mDy == dist.mDy) {
            if (dist.getAbsDistance() > mDistance) {
                return true;
            } else {
                return false;
            }
        } else if (mDy < dist.mDy) {
            return true;
        } else {
            return false;
        }
    }

    public  boolean isCloser(int dx, int dy) {
        if (mDy == dy) {
            if (calcAbsDistance(dx, dy) > mDistance) {
                return true;
            } else {
                return false;
            }
        } else if (mDy < dy) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * On an exact distance tie, true only when the other's priority value is below this one's; the
     * >= branch below therefore only matches strictly greater distances.
     */
    public boolean isCloserOrEqual(Distance dist) {
        if (mDy == dist.mDy) {
            if (dist.getAbsDistance() == mDistance) {
                if (dist.mPriority < mPriority)
                    return true;
                else
                    return false;
            } else if (dist.getAbsDistance() >= mDistance) {
                return true;
            } else {
                return false;
            }
        } else if (mDy < dist.mDy) {
            return true;
        } else {
            return false;
        }
    }
    public  boolean isCloserOrEqual(int dx, int dy, int priority) {
        if (mDy == dy) {
            double newDist = calcAbsDistance(dx, dy);

            if (newDist == mDistance) {
                if (priority < mPriority)
                    return true;
                else
                    return false;
            } else if (newDist >= mDistance) {
                return true;
            } else {
                return false;
            }
        } else if (mDy < dy) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Mirror of isCloser with the comparisons reversed; equal mDy and equal distance give false
     * both here and in isCloser.
     */
    public boolean isBigger(Distance dist) {
        if (mDy == dist.mDy) {
            if (dist.getAbsDistance() < mDistance) {
                return true;
            } else {
                return false;
            }
        } else if (mDy > dist.mDy) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isBigger(int dx, int dy) {
        if (mDy == dy) {
            if (calcAbsDistance(dx, dy) < mDistance) {
                return true;
            } else {
                return false;
            }
        } else if (mDy > dy) {
            return true;
        } else {
            return false;
        }
    }
}
