/*
 * An element under a Par that holds the paragraph's children for one Language and tracks whether
 * it has fallen behind the original text. mOutdated counts changes to the original that have not
 * yet been answered by a translation edit, and getOutdated exposes the count as a flag. Deleting a
 * child builds an undoable DeleteChildOperation, which finds the translation again through the
 * paragraph and the language rather than by reference. The Builder and UndeleteImpl create and
 * restore instances. Visiting a translation does nothing beyond continuing.
 */
package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.AbstractVisitableParent;
import de.dorrevia.mtext.tonic.dom.element.DefaultElementList;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.serialize.annotations.Attribute;

import java.util.Map;

public class Translation extends AbstractElement<Par, ParChild, Translation> implements ParElement<Par, ParChild>, Undeletable<Translation>, ParChild<Par, ParChild> {

    /**
     * Key by which the owning Par finds this translation; DeleteChildOperation relies on it to
     * locate the translation again.
     */
    private Language mLanguage;

    /**
     * Number of unanswered changes to the original; any value above 0 means outdated.
     */
    private int mOutdated;

    public Translation(Par parent) {
        super(parent, new DefaultElementList<ParChild, Translation>());
    }

    public Language getLanguage() {
        return mLanguage;
    }


    @Override
    protected Operation insertChild(TreePosition insertPosition, ParChild newChild) {
        return super.insertChild(insertPosition, newChild);
    }

    @Override
    protected Operation deleteChild(ParChild child) {
        // The child is not removed here. Position, index, language and an undelete snapshot are
        // captured so the returned operation can redo and undo the removal. The child must
        // implement Undeletable, or the cast throws ClassCastException.
        TreePosition childPosition = new TreePosition(child);
        int index = getChildElementIndex(child);
        return new DeleteChildOperation(false, childPosition, index, mLanguage, ((Undeletable) child).createUndelete());
    }

    @Override
    public void addChild(ParChild child) {
        super.addChild(child);
    }

    @Override
    public Undelete<Translation> createUndelete() {
        return new Translation.UndeleteImpl(this, getParent());
    }

    @Attribute
    public Boolean getOutdated() {
        // Gives null rather than FALSE when the counter is 0.
        return mOutdated > 0 ? Boolean.TRUE : null;
    }

    /**
     * Undo decrements, so undoing an original change cancels its increment. After a reset to 0, an
     * undo leaves the counter at 0; the next change then raises it to 1 and the
     * translation is outdated.
     */
    public void notifyOriginalChanged(boolean undo) {
        if (undo) {
            if (mOutdated > 0) {
                --mOutdated;
            }
        } else {
            // Each change to the original adds one, so two changes followed by two undos return
            // the counter to 0.
            ++mOutdated;
        }
    }

    /**
     * A new translation edit answers all pending changes at once, for example a counter of 2 drops
     * to 0. Undoing a translation edit does not restore the earlier count.
     */
    public void notifyTranslationChanged(boolean undo) {
        if (!undo) {
            mOutdated = 0;
        }
    }

    @Override
    public DOMVisitorResult startVisit(DOMVisitor visitor, Map userData) throws DOMVisitorException {
        // Does nothing with the visitor and always lets the traversal continue.
        return DOMVisitorResult.CONTINUE;
    }

    @Override
    public DOMVisitorResult endVisit(DOMVisitor visitor, DOMVisitorResult visitResult) throws DOMVisitorException {
        return visitResult;
    }

    public static Translation.Builder builder(Par parent) {
        return new Translation.Builder(parent);
    }

    public static class Builder extends AbstractElement.Builder<Translation, Builder, Par> {

        protected Builder(Par parent) {
            super(parent);
        }

        public Builder setLanguage(Language language) {
            // Writes straight into the instance being built.
            this.getBuiltInstance().mLanguage = language;
            return this;
        }

        @Override
        public void addToParent(Translation builtInstance) {
            // A builder created with a null parent, as UndeleteImpl does, leaves the instance
            // unattached here.
            if (mParent instanceof Par) {
                builtInstance.setParent((Par) mParent);
            }
        }

        @Override
        public void setParent(Par parent, int index) {
            // The index is not used; only the parent is kept.
            mParent = parent;
        }

        public void setOutdated(Boolean outdated) {
            // Only the outdated flag can be set from outside, so it becomes a count of 1 (TRUE) or
            // 0 (null or FALSE); a larger count comes back as 1.
            this.getBuiltInstance().mOutdated = outdated != null && outdated ? 1 : 0;
        }

        @Override
        protected Translation createInstance() {
            return new Translation(mParent);
        }

        @Override
        public Translation.Builder copyFrom(Translation instanceToCopy) {
            super.copyFrom(instanceToCopy);
            // Only the language is copied here; the outdated counter of the copy is not set in
            // this method.
            this.getBuiltInstance().mLanguage = instanceToCopy.mLanguage;
            return this;
        }

        @Override
        public Builder setElement(Translation element) {
            // Keeps the language in step with the element taken over by the builder.
            return super.setElement(element).setLanguage(element.getLanguage());
        }
    }


    /**
     * Restores a deleted translation from a builder that is given only the language, so the
     * outdated counter starts at 0 again.
     */
    private static class UndeleteImpl extends AbstractVisitableParent.UndeleteImpl<Translation, Translation.Builder> {

        protected UndeleteImpl(Translation element, Element parent) {
            super(element, parent);
        }

        @Override
        protected Translation.Builder createBuilder() {
            // Created without a parent.
            return Translation.builder(null);
        }

        @Override
        protected void initializeBuilder(Translation element, Translation.Builder builder) {
            builder.setLanguage(element.getLanguage());
        }

    }

    @Override
    protected Builder createCopyBuilder(Par parent) {
        return builder(parent);
    }

    @Override
    public AbstractElement.Builder getBuilder(Par parentElement) {
        return builder(parentElement);
    }

    /**
     * Undoable removal of one child from the translation for a given language. Each undo and redo
     * looks the paragraph up again from the root passed in, so no element references are held.
     */
    private static class DeleteChildOperation extends AbstractOperation {

        private final int mIndex;
        private final Language mLanguage;
        private final Undelete<ParChild> mUndelete;

        public DeleteChildOperation(boolean undoAsApply, TreePosition position, int index, Language language, Undelete<ParChild> undelete) {
            super(undoAsApply, position);
            mIndex = index;
            mLanguage = language;
            mUndelete = undelete;
        }

        @Override
        protected TreePosition doUndo(Element rootElement) throws OperationFailedException {
            // The position is the one of the deleted child; two levels up is the paragraph holding the translation.
            TreePosition docPosition = getPosition().getParent().getParent();
            // The cast assumes the position two levels above the deleted child is a Par; otherwise
            // a ClassCastException ends the undo.
            Par par = (Par) docPosition.resolve(rootElement);
            Translation translation = par.getTranslation(mLanguage);
            // Rebuilds the child from the snapshot and puts it back at its old index, so the
            // original order of siblings returns.
            ParChild childToInsert = mUndelete.create(rootElement);
            translation.addChild(childToInsert, mIndex);
            return null;
        }

        @Override
        protected TreePosition doRedo(Element rootElement) throws OperationFailedException {
            TreePosition docPosition = getPosition().getParent().getParent();
            Par par = (Par) docPosition.resolve(rootElement);
            Translation translation = par.getTranslation(mLanguage);
            // Redo removes by the stored index, so it relies on the children before that index
            // being unchanged since the delete.
            translation.removeChild(mIndex);
            return null;
        }

        @Override
        protected ElementChangedManagementType getElementChangedManagementType() {
            // Tells the operation framework to treat the change as a change of the parent element.
            return ElementChangedManagementType.PARENT;
        }

    }

}
