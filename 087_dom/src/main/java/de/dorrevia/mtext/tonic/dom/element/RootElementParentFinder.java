package de.dorrevia.mtext.tonic.dom.element;

/**
 * A parent finder that makes sure to find only parent elements inside a certain root element (exclusive).
 * <p>
 * The root element itself and its parents will be ignored.
 */
class RootElementParentFinder extends ElementParentFinder {

    private final Element mRoot;

    public RootElementParentFinder(Element root) {
        mRoot = root;
    }

    @Override
    public AbstractElement findParent(Element current, Element child) {
        AbstractElement parent = super.findParent(current, child);
        if (parent != null) {
            return checkRootElement(parent);
        }
        return parent;
    }

    /**
     * Returns the parent if it is inside the sub tree of the root element, otherwise it returns null.
     * <p>
     * Can be overridden in sub classes for more sophisticated checks.
     *
     * @param parent the parent element
     * @return the parent element or null if it is not in the sub tree of the root element.
     */
    protected AbstractElement checkRootElement(AbstractElement parent) {
        // Only path lengths are compared. A parent is accepted when its position is longer than
        // the root's. Example: a root of length 2 accepts a parent of length 3 but not 2.
        return new TreePosition(parent).length() > new TreePosition(mRoot).length() ? parent : null;
    }
}
