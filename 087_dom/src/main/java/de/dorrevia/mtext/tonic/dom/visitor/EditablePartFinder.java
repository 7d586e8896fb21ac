/*
 * Walks a section to find the part a user may edit next to a given paragraph, table or image.
 * Forward, the result is the first editable, visible part after that element and before any
 * further content element; backward, it is the last such part between the preceding content
 * element and the element. find resets the state through init and visits the tree, returning null
 * when nothing qualifies or the visit throws. Content element callbacks track whether the element
 * has been passed, while part callbacks record candidates.
 */
package de.dorrevia.mtext.tonic.dom.visitor;

import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.SectionPart;

import java.util.List;
import java.util.Map;

/**
 * This class is used to find the next (or previous) part  in a document tree at which part editing
 * can occur or may be started.
 */
public class EditablePartFinder extends DOMVisitorAdapter {

    private AbstractElement mCurrent;
    private boolean mNext, mIncludingContainerParts;
    private String[] mUserRoles;
    private boolean mCurrentFound;
    private Part mResult;

    /**
     * Finds the next part element inside the specified element starting behind the specified base tree position.
     */
    public Part find(AbstractElement current, boolean next, boolean includingContainerParts, String[] userRoles, Element root) {
        init(current, next, includingContainerParts, userRoles);
        try {
            root.accept(this, null);
        }
        catch (DOMVisitorException e) {
            return null;
        }
        return mResult;
    }

    public Part find(AbstractElement current, boolean next, boolean includingContainerParts, String[] userRoles) {
        // Defaults the search root to the section enclosing current.
        return find(current, next, includingContainerParts, userRoles, ElementFinder.getParentElement(current, Section.class));
    }

    protected void init(AbstractElement current, boolean next, boolean includingContainerParts, String[] userRoles) {
        mCurrent = current;
        mNext = next;
        mIncludingContainerParts = includingContainerParts;
        mUserRoles = userRoles;
        mCurrentFound = false;
        mResult = null;
    }

    public DOMVisitorResult visitSectionPartStart(SectionPart element, Map userData) throws DOMVisitorException {
        DOMVisitorResult result = visitPart(element);
        if (result == DOMVisitorResult.CONTINUE) {
            result = super.visitSectionPartStart(element, userData);
        }
        return result;
    }

    public DOMVisitorResult visitContainerPartStart(ContainerPart element, Map userData) throws DOMVisitorException {
        DOMVisitorResult result = DOMVisitorResult.CONTINUE;
        // Container parts are considered only on request; otherwise they are walked through like
        // plain elements.
        if (mIncludingContainerParts) {
            result = visitPart(element);
        }
        if (result == DOMVisitorResult.CONTINUE) {
            result = super.visitContainerPartStart(element, userData);
        }
        return result;
    }

    public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
        DOMVisitorResult result = visitContentElement(element);
        // Paragraph contents are never searched, so parts inside a paragraph cannot be results.
        return result == DOMVisitorResult.ABORT ? DOMVisitorResult.ABORT : DOMVisitorResult.SKIP_CHILDREN;
    }

    public DOMVisitorResult visitTableStart(Table element, Map userData) throws DOMVisitorException {
        return visitContentElement(element);
    }

    public DOMVisitorResult visitImageStart(Image element, Map userData) throws DOMVisitorException {
        return visitContentElement(element);
    }

    public DOMVisitorResult visitStaticContainerStart(StaticContainer element, Map userData) throws DOMVisitorException {
        // Static containers are entered only when they contain the current element.
        if (new TreePosition(element).isInParentTreeOf(new TreePosition(mCurrent))) {
            return DOMVisitorResult.CONTINUE;
        }
        else {
            return DOMVisitorResult.SKIP_CHILDREN;
        }
    }

    protected DOMVisitorResult visitContentElement(AbstractElement element) {
        // Forward: a content element after current means no part lies between them, so the search
        // fails with null.
        if (mCurrentFound) {
            mResult = null;
            return DOMVisitorResult.ABORT;
        }
        mCurrentFound = mCurrent == element;
        // Backward: a content element before current discards any candidate, since an earlier part
        // is no longer adjacent; reaching current keeps the candidate and stops.
        if (!mNext) {
            if (mCurrentFound) {
                return DOMVisitorResult.ABORT;
            }
            if (mResult != null) {
                mResult = null;
            }
            return DOMVisitorResult.CONTINUE;
        }
        else {
            // Forward: current's own children are skipped so parts inside it are not returned.
            return mCurrentFound ? DOMVisitorResult.SKIP_CHILDREN : DOMVisitorResult.CONTINUE;
        }
    }

    protected DOMVisitorResult visitPart(Part part) {
        if (mNext) {
            if (mCurrentFound && part.canBeEdited(mUserRoles) && isVisible(part)) {
                mResult = part;
                return DOMVisitorResult.ABORT;
            }
            return DOMVisitorResult.CONTINUE;
        }
        else if (part.canBeEdited(mUserRoles) && !new TreePosition(part).isInParentTreeOf(new TreePosition(mCurrent)) && isVisible(part)) {
            mResult = part;
            return DOMVisitorResult.SKIP_CHILDREN;
        }
        else {
            return DOMVisitorResult.CONTINUE;
        }
    }

    /**
     * A part is visible when at least one of its instances is; a part with no instances counts as
     * invisible.
     */
    private boolean isVisible(Part part) {
        PartInstanceIndex index = part.getPartInstanceIndex();
        List<AbstractPartInstance> instances = index.getPartInstanceList(part);
        boolean visible = false;
        for (AbstractPartInstance instance : instances) {
            if (instance.isVisible()) {
                visible = true;
                break;
            }
        }
        return visible;
    }
}
