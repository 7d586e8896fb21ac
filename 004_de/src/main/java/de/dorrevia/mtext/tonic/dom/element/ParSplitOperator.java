/*
 * Splits a paragraph at a caret that lies inside a nested part. It builds one ComplexOperation
 * that inserts a new empty paragraph after the current one and fills it with a copy of the
 * enclosing part, split at the caret. It also copies any related visible-if or switch part, trims
 * the original span after the caret and moves the trailing siblings across. computeParWithParts
 * drives these steps, and each helper adds one kind of sub-operation. A startPosition TreePosition
 * is advanced through the helpers to mark where the next insertion into the new paragraph lands.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ParSplitOperator {
    private final Document mDocument;
    private final String[] mUserRoles;

    ParSplitOperator(Document document, String[] userRoles) {
        mDocument = document;
        mUserRoles = userRoles;
    }

    /**
     * Returns null when no editable part encloses the span, when an extension definition lies in
     * between, or when the part copy cannot be built; otherwise the returned operation performs
     * the whole split. The position must resolve to a Span.
     */
    Operation computeParWithParts(TreePosition position, AbstractPartInstance partInstance, BreakType nextParBreakType)
            throws OperationFailedException {
        Span span = (Span) position.resolve(mDocument);
        ParPart parPart = getTopParPartToSplit(span);
        if (parPart == null) {
            return null;
        }
        Par par = span.getParentContentElement();
        Translation translation = ElementFinder.getParentElement(span, Translation.class);
        TreePosition startPosition = new TreePosition(par);
        // startPosition now points at the slot right after the original paragraph, which is where
        // the new paragraph goes.
        startPosition.nextSibling();
        ComplexOperation op = new ComplexOperation(false, position, new TreePosition(startPosition));
        op.setInstantiate(true);
        Par newPar = createEmptyPar(par, translation, nextParBreakType);
        AbstractElement parParent = (AbstractElement) par.getParent();
        // Inserting at index + 1 places the new paragraph directly after the original one.
        op.addOperation(parParent.insertChild(parParent.getChildElementIndex(par) + 1, newPar));
        // Descend into the new paragraph, where child 0 takes the first copied element; with a
        // translation, the new paragraph's first child is its own Translation, so one more level
        // is added.
        startPosition.addChild(0);
        // newParent is the original container that holds the part, used later to look up sibling
        // indexes.
        AbstractElement newParent = par;
        if (translation != null) {
            startPosition.addChild(0);
            newParent = translation;
        }
        AbstractPart originalRelatedPart = getRelatedPart(parPart);
        if (!addSplitParPartBuilderOperations(op, position, startPosition, newParent, parPart, originalRelatedPart,
                partInstance)) {
            return null;
        }
        TreePosition deleteStartPos;
        // A copy is used so that position stays as it was for the clearCaseCorrection calls below.
        deleteStartPos = new TreePosition(position);
        ElementSplitOperator.checkNonTextItem(deleteStartPos, span, partInstance);
        // The end of the span is trimmed only when content follows the caret; at the very end
        // there is nothing to delete.
        if (deleteStartPos.getOffset() < span.length(partInstance)) {
            op.addOperation(span.deleteEnd(deleteStartPos, partInstance, mUserRoles));
            ElementInsertOperator.clearCaseCorrection(position, par, null, op);
            ElementInsertOperator.clearCaseCorrection(position, span, null, op);
        }
        // Step past the inserted part copies so that moved siblings land after them.
        startPosition.nextSibling();
        moveParChildrenAfterSplit(op, newParent, startPosition, parPart, originalRelatedPart);
        return op;
    }

    /**
     * Walks up through ParChild ancestors and keeps the last ParPart seen, so the outermost part
     * wins: a span in part B inside part A returns A. Any extension definition, or any part the
     * user roles cannot edit, aborts with null.
     */
    private ParPart getTopParPartToSplit(Span span) {
        ParPart newTop = null;
        for (Element current = span.getParent(); current instanceof ParChild; current = current.getParent()) {
            if (current instanceof ParExtensionDef) {
                return null;
            }

            if (current instanceof ParPart) {
                if (!((ParPart) current).canBeEdited(mUserRoles)) {
                    return null;
                }
                newTop = (ParPart) current;
            }
        }
        return newTop;
    }

    /**
     * A part with a non-empty visible-if condition pairs with its visible-if counterpart;
     * otherwise the switch counterpart is used, and callers treat null as having no related part.
     */
    private AbstractPart getRelatedPart(Part parPart) {
        if (!Utils.isEmpty(parPart.getVisibleIf())) {
            return parPart.getRelatedVisibleIfPart();
        }
        return parPart.getRelatedSwitchPart();
    }

    private Par createEmptyPar(Par par, Translation translation, BreakType splitBreakType)
            throws OperationFailedException {
        Par newPar = ElementInsertOperator.createNewEmptyPar(null, par);
        ElementInsertOperator.clearCaseCorrectionStyle(newPar);

        // A null break type leaves the new paragraph's style without a break-before setting.
        if (splitBreakType != null) {
            ((ParStyle) newPar.getStyle()).setProperty(ContentFlowProperties.BREAK_BEFORE, splitBreakType);
        }
        // The new paragraph gets its own Translation in the same language, so the moved content
        // stays inside a translation.
        if (translation != null) {
            Translation newTranslation;
            newTranslation = Translation.builder(newPar).setLanguage(translation.getLanguage()).build();
            newPar.addChild(newTranslation);
        }
        return newPar;
    }

    /**
     * Returns false as soon as a split-part copy cannot be built, which makes the caller abandon
     * the whole operation.
     */
    private boolean addSplitParPartBuilderOperations(ComplexOperation op, TreePosition position,
            TreePosition startPosition, AbstractElement newParent, Part parPart, AbstractPart originalRelatedPart,
            AbstractPartInstance partInstance) {
        AbstractPart newRelatedPart;
        if (originalRelatedPart == null) {
            if (!addSplitParPartBuilderOperation(op, position, startPosition, parPart, partInstance)) {
                return false;
            }
        } else {
            newRelatedPart = getRelatedPartCopy(originalRelatedPart);
            int parPartIndex = newParent.getChildElementIndex(parPart) + 1;
            // True when the related part sits right after the split part, e.g. the part at index 2
            // and the related part at 3; then the copies are inserted split part first, otherwise
            // the related copy goes first. Each insert moves startPosition on by one sibling, so
            // the copies keep the original relative order.
            boolean parPartIsFirstPart = parPartIndex < newParent.getChildCount()
                    && newParent.getChildren().get(parPartIndex) == originalRelatedPart;
            if (parPartIsFirstPart) {
                if (!addSplitParPartBuilderOperation(op, position, startPosition, parPart, partInstance)) {
                    return false;
                }
                startPosition.nextSibling();
                op.addOperation(newParent.insertChild(new TreePosition(startPosition), position, newRelatedPart));
            } else {
                op.addOperation(newParent.insertChild(new TreePosition(startPosition), position, newRelatedPart));
                startPosition.nextSibling();
                if (!addSplitParPartBuilderOperation(op, position, startPosition, parPart, partInstance)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Builds a copy of the related part from its own builder with the id cleared.
     */
    private AbstractPart getRelatedPartCopy(AbstractPart originalRelatedPart) {
        AbstractPart.Builder builder = (AbstractPart.Builder) originalRelatedPart.getBuilder(null)
                .setElement(originalRelatedPart).setId(null);

        AbstractPart newRelatedPart = null;
        // For a Part the UI contribution is dropped, and when the copy has a non-null switch
        // script, each original case child gets an empty case copy holding one empty text span.
        if (builder instanceof Part.Builder) {
            ((Part.Builder) builder).setUIContribution(null);
            newRelatedPart = (AbstractPart) builder.build();
            Script switchScript = ((Part) newRelatedPart).getSwitch();
            if (switchScript != null && !switchScript.isNull()) {
                for (Object child : originalRelatedPart.getChildren()) {
                    if (child instanceof Part) {
                        Script caseScript = ((Part) child).getCase();
                        if (caseScript != null && !caseScript.isNull()) {
                            ParPart casePart;
                            casePart = ParPart.builder((ParElement) newRelatedPart).setElement((ParPart) child)
                                    .setId(null).build();
                            Text.builder(Span.builder(casePart).build()).setText("").build();
                        }
                    }
                }
            }
        }
        if (newRelatedPart == null) {
            newRelatedPart = (AbstractPart) builder.build();
        }
        // A copy with no children still gets a span with empty text, so it is never left without
        // content.
        if (newRelatedPart.getChildCount() == 0) {
            Text.builder(Span.builder((ParElement) newRelatedPart).build()).setText("").build();
        }
        return newRelatedPart;
    }

    private boolean addSplitParPartBuilderOperation(ComplexOperation op, TreePosition position,
            TreePosition startPosition, Part parPart, AbstractPartInstance partInstance) {
        // The visitor targets a copy of startPosition, so the caller's position is only advanced
        // by the caller itself.
        SplitParPartBuilderVisitor builderOperator = new SplitParPartBuilderVisitor();
        Operation pastePartOperation = builderOperator.getOperation(position, new TreePosition(startPosition), parPart,
                partInstance);
        if (pastePartOperation == null) {
            return false;
        }
        op.addOperation(pastePartOperation);
        return true;
    }

    /**
     * Moves every child of newParent that follows both the split part and its related part into
     * the new paragraph.
     */
    private void moveParChildrenAfterSplit(ComplexOperation op, AbstractElement newParent, TreePosition startPosition,
            Part parPart, AbstractPart originalRelatedPart) {
        AbstractElement elementAndPartOfSameParent = newParent;

        int startIndex = elementAndPartOfSameParent.getChildElementIndex(parPart);
        int relatedPartIndex = originalRelatedPart == null ? -1
                : elementAndPartOfSameParent.getChildElementIndex(originalRelatedPart);
        // With no related part relatedPartIndex is -1, so max picks the part index; e.g. part at 1
        // and related part at 2 give startIndex 3.
        startIndex = Math.max(startIndex, relatedPartIndex) + 1;
        // Iterating from the last child down and moving each one to the same startPosition keeps
        // the original order: child 4 is placed first, then child 3 is inserted in front of it.
        for (int i = elementAndPartOfSameParent.getChildCount() - 1; i >= startIndex; --i) {
            AbstractElement child = (AbstractElement) elementAndPartOfSameParent.getChildren().get(i);
            op.addOperation(child.moveElement(new TreePosition(startPosition)));
        }
    }
}
