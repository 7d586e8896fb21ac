/*
 * Splits a paragraph at a caret that sits inside one or more editable par parts, and records every
 * change in one ComplexOperation. computeParWithParts finds the outermost ParPart above the
 * caret's span and, if one exists, a related visible-if or switch part. It inserts a new empty
 * sibling par and adds builder operations that rebuild the split part there, plus an empty copy of
 * the related part. It then deletes the span's text after the caret and moves the par children
 * that follow those parts into the new par. When the par holds a Translation, the new par gets one
 * too, and all child positions are one level deeper.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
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
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

/**
 * The par split operator splits a par into two paragraphs at the specified position and also correctly
 * handles all related par-spanning parts.
 */
public class ParSplitOperator {

    private final Document mDocument;
    private final String[] mUserRoles;

    /**
     * The user roles are checked by canBeEdited when the part to split is chosen, and they are
     * passed to deleteEnd when the trailing text is removed.
     */
    ParSplitOperator(Document document, String[] userRoles) {
        mDocument = document;
        mUserRoles = userRoles;
    }


    Operation computeParWithParts(TreePosition position, AbstractPartInstance instance, BreakType breakType) throws OperationFailedException {
        // Precondition: the position must resolve to a Span, because the unchecked cast throws
        // otherwise.
        Span span = (Span) position.resolve(mDocument);
        ParPart topParPartToSplit = getTopParPartToSplit(span);
        // Null means "not handled here": the span has no enclosing ParPart, or an enclosing
        // ParExtensionDef or non-editable part blocks the split.
        if (topParPartToSplit == null) {
            return null;
        }

        Par par = span.getParentContentElement();
        Translation translation = ElementFinder.getParentElement(span, Translation.class);

        // new par containing the second part of text
        TreePosition newParPosition = new TreePosition(par);
        newParPosition.nextSibling();

        // caret position directly after split
        ComplexOperation operation = new ComplexOperation(false, position, new TreePosition(newParPosition));
        operation.setInstantiate(true);

        // create new empty par
        Par newPar = createEmptyPar(par, translation, breakType);

        // add par
        AbstractElement container = (AbstractElement) par.getParent();
        // Index plus one places the new par directly after the original inside the same container.
        operation.addOperation(container.insertChild(container.getChildElementIndex(par) + 1, newPar));

        // add part builder that will add all standalone parts (e.g. visible if) and perform adaption of
        // situated parts (for_each, switch, ...)
        TreePosition newParChildPosition = new TreePosition(newParPosition);
        // Addresses the first child slot of the new par; when there is a translation, the second
        // addChild(0) descends into the Translation that createEmptyPar put at index 0.
        newParChildPosition.addChild(0);

        // The parts live as children of the Translation when one is present, so every later index
        // lookup and move works on this element rather than on the par.
        AbstractElement parElement = par;
        if (translation != null) {
            newParChildPosition.addChild(0);
            parElement = translation;
        }

        // find related par-spanning part (if available)
        AbstractPart relatedPart = getRelatedPart(topParPartToSplit);

        // The builder operations go in before the deletion and the moves; if the visitor yields
        // nothing, the whole split returns null and everything collected so far is dropped.
        boolean success = addSplitParPartBuilderOperations(operation, position, newParChildPosition, parElement, topParPartToSplit, relatedPart, instance);
        if (!success) {
            return null;
        }

        // delete text from caret position to end of par
        TreePosition deleteFrom = new TreePosition(position);
        // A copy is adjusted here, so position itself stays unchanged for the case-correction
        // clearing below.
        ElementSplitOperator.checkNonTextItem(deleteFrom, span, instance);

        // Nothing is deleted, and case correction is not cleared, when the caret already sits at
        // or past the end of the span.
        if (deleteFrom.getOffset() < span.length(instance)) {
            operation.addOperation(span.deleteEnd(deleteFrom, instance, mUserRoles));

            ElementInsertOperator.clearCaseCorrection(position, par, null, operation);
            ElementInsertOperator.clearCaseCorrection(position, span, null, operation);
        }

        // move par children after caret position to new par
        newParChildPosition.nextSibling();
        moveParChildrenAfterSplit(operation, parElement, newParChildPosition, topParPartToSplit, relatedPart);
        return operation;
    }

    /**
     * Finds the top level par part that will be split
     *
     * @param span the span inside the par
     * @return return null if the par part cannot be split
     */
    private ParPart getTopParPartToSplit(Span span) {
        // The result is overwritten on each ParPart found while climbing, so the outermost one
        // wins: a span in part A nested in part B yields B.
        ParPart result = null;
        Element element = span.getParent();
        // The climb stops at the first ancestor that is not a ParChild, which is normally the par
        // or its translation.
        while (element instanceof ParChild) {
            if (element instanceof ParExtensionDef) {
                // parent is par extension def so splitting would destroy it.
                return null;
            }
            if (element instanceof ParPart) {
                if (!((ParPart) element).canBeEdited(mUserRoles)) {
                    return null;
                }
                result = (ParPart) element;
            }
            element = element.getParent();
        }
        return result;
    }

    private AbstractPart getRelatedPart(Part part) {
        // A non-empty visible-if takes precedence, so the related switch part is ignored whenever
        // visible-if is set.
        if (!Utils.isEmpty(part.getVisibleIf())) {
            return part.getRelatedVisibleIfPart();
        }
        return part.getRelatedSwitchPart();
    }

    private Par createEmptyPar(Par par, Translation translation, BreakType breakType) throws OperationFailedException {
        // create new empty par
        Par newPar = ElementInsertOperator.createNewEmptyPar(null, par);
        // The new par starts from the original par's settings but with its case-correction style
        // cleared.
        ElementInsertOperator.clearCaseCorrectionStyle(newPar);

        // With a null break type, the new par's style keeps no break-before property of its own.
        if (breakType != null) {
            newPar.getStyle().setProperty(ContentFlowProperties.BREAK_BEFORE, breakType);
        }

        if (translation != null) {
            // copy translation element

            Translation newTranslation = Translation.builder(newPar)
                    .setLanguage(translation.getLanguage())
                    .build();
            ((AbstractElement) newPar).addChild(newTranslation);
        }
        return newPar;
    }

    /**
     * Copies the related part and moves any matching part to the new copied part
     */
    private boolean addSplitParPartBuilderOperations(ComplexOperation operation, TreePosition position, TreePosition newParChildPosition, AbstractElement par, Part part, AbstractPart relatedPart, AbstractPartInstance instance) {
        if (relatedPart == null) {
            if (!addSplitParPartBuilderOperation(operation, position, newParChildPosition, part, instance)) {
                return false;
            }
        } else {
            AbstractPart relatedPartCopy = getRelatedPartCopy(relatedPart);
            int index = par.getChildElementIndex(part);
            // True when the related part is the next sibling after the split part. For example,
            // with children [P, R] the index of P is 0 and child 1 is R, so P's builder goes first
            // and then the copy; with [R, P] the copy is inserted first.
            boolean activePartFirst = index + 1 < par.getChildCount() && par.getChildren().get(index + 1) == relatedPart;
            if (activePartFirst) {
                if (!addSplitParPartBuilderOperation(operation, position, newParChildPosition, part, instance)) {
                    return false;
                }
                newParChildPosition.nextSibling();
                operation.addOperation(par.insertChild(new TreePosition(newParChildPosition), position, relatedPartCopy));
            } else {
                operation.addOperation(par.insertChild(new TreePosition(newParChildPosition), position, relatedPartCopy));
                newParChildPosition.nextSibling();
                if (!addSplitParPartBuilderOperation(operation, position, newParChildPosition, part, instance)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns an empty copy of the related part
     */
    private AbstractPart getRelatedPartCopy(AbstractPart relatedPart) {
        // The copy is built from the related part with its id set to null.
        AbstractPart.Builder builder = (AbstractPart.Builder) relatedPart.getBuilder(null)
                .setElement(relatedPart)
                .setId(null);

        AbstractPart copy = null;
        // For a Part with a non-null switch script, every child Part that has a case script gets a
        // ParPart copy under the new part, each holding a span with empty text. This way the case
        // branches exist but carry no content.
        if (builder instanceof Part.Builder) {
            ((Part.Builder) builder).setUIContribution(null);
            copy = (AbstractPart) builder.build();

            Script switchScript = ((Part) copy).getSwitch();
            if (switchScript != null && !switchScript.isNull()) {
                for (Object child : relatedPart.getChildren()) {
                    if (child instanceof Part) {
                        Script caseScript = ((Part) child).getCase();
                        if (caseScript != null && !caseScript.isNull()) {
                            ParPart casePart = ParPart.builder((ParElement) copy)
                                    .setElement((ParPart) child)
                                    .setId(null)
                                    .build();
                            Text.builder((SpanItemParent) Span.builder(casePart)
                                    .build()).setText("")
                                    .build();
                        }
                    }
                }
            }
        }

        if (copy == null) {
            copy = (AbstractPart) builder.build();
        }

        // A copy that would otherwise be childless gets one span with empty text.
        if (copy.getChildCount() == 0) {
            Text.builder((SpanItemParent) Span.builder((ParElement) copy)
                    .build()).setText("")
                    .build();
        }
        return copy;
    }

    private boolean addSplitParPartBuilderOperation(ComplexOperation operation, TreePosition position, TreePosition newParChildPosition, Part part, AbstractPartInstance instance) {
        // The visitor receives a copy of the position, so it cannot move the caller's slot; a null
        // result makes the whole split fail.
        Operation builderOperation = new SplitParPartBuilderVisitor().getOperation(position, new TreePosition(newParChildPosition), part, instance);
        if (builderOperation == null) {
            return false;
        } else {
            operation.addOperation(builderOperation);
            return true;
        }
    }

    private void moveParChildrenAfterSplit(ComplexOperation operation, AbstractElement parElement, TreePosition newParChildPosition, Part part, AbstractPart relatedPart) {
        // move children from old to new par
        int partIndex = parElement.getChildElementIndex(part);
        // Without a related part the value is -1, so the max below falls back to the part's own
        // index.
        int relatedPartIndex = relatedPart == null ? -1 : parElement.getChildElementIndex(relatedPart);

        // For example, if the part is at 2 and the related part at 3, children from index 4 to the
        // end are moved.
        int moveIndex = Math.max(partIndex, relatedPartIndex) + 1;
        // Walking from the last child down keeps the indices that are still to be read valid as
        // children leave parElement, and every child targets the same new-par slot.
        for (int i = parElement.getChildCount() - 1; i >= moveIndex; i--) {
            AbstractElement toMove = (AbstractElement) parElement.getChildren().get(i);
            operation.addOperation(toMove.moveElement(new TreePosition(newParChildPosition)));
        }
    }
}
