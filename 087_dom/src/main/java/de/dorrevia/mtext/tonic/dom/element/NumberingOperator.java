/*
 * Builds undoable operations that switch paragraph numbering on or off, change its style, split a
 * numbering at a paragraph or merge it into an earlier one. compute removes the paragraphs'
 * numbering references when the style is null or already used by every paragraph; otherwise it
 * attaches the paragraphs to a numbering in each affected container, creating, restyling or
 * deleting Numbering children as needed. The element-level operations are gathered in a list and
 * wrapped in a ComplexOperation that records the caret or selection before the change and shifted
 * after it. compute and startNewNumbering first sort the list with
 * NumberingOperationOrderComparator. The selection, caret and paragraph list captured at
 * construction are the state that compute reads.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.NumberingDefaultStyles;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFindingVisitor;
import de.dorrevia.mtext.tonic.utils.shared.UUID;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class NumberingOperator {

    /**
     * Null when only a caret is given; createNumberingOperation then tracks the caret instead of a
     * selection.
     */
    private final TextSelection mSelection;

    private final TreePosition mCaretPosition;

    /**
     * Kept as passed in, not copied; getContainers reads its first element, so compute needs it
     * non-empty on the styling path.
     */
    private final List<Par> mPars;

    /**
     * @param selection may be {@code null}
     */
    public NumberingOperator(TextSelection selection, TreePosition caretPosition, List<Par> pars) {
        mSelection = selection == null ? null : new TextSelection(selection);
        mCaretPosition = new TreePosition(caretPosition);
        mPars = pars;
    }

    /**
     * @param style - if {@code null} the numbering is disabled
     */
    Operation compute(NumberingStyle style) {
        List<Operation> operations = new ArrayList<>();
        // Both the null-style case and the already-applied case behave as a toggle off, and yield
        // null rather than an empty operation when no paragraph carried a reference to remove.
        if (style == null) {
            List<Operation> subOperations = disableNumbering(mPars);
            if (subOperations.isEmpty()) {
                return null;
            }
            operations.addAll(subOperations);
        } else {
            if (isNumberingStyleAppliedOnPars(style)) {
                List<Operation> subOperations = disableNumbering(mPars);
                if (subOperations.isEmpty()) {
                    return null;
                }
                operations.addAll(subOperations);
            } else {
                // Each container spanned by the selection gets its own numbering change, so one
                // call can touch several top-level containers.
                List<ContainerElement> containers = getContainers(mCaretPosition, mSelection, mPars);
                for (ContainerElement container : containers) {
                    operations.addAll(changeNumberingStyle(container, mPars, style));
                }
            }
        }
        // Sorting matters because element inserts and deletes shift sibling indices; on ties the
        // comparator moves them after the other operations.
        Collections.sort(operations, new NumberingOperationOrderComparator());
        return createNumberingOperation(operations, mSelection, mCaretPosition);
    }

    /**
     * An empty paragraph list returns true, so compute goes the disable route, finds nothing to
     * remove and returns null.
     */
    private boolean isNumberingStyleAppliedOnPars(NumberingStyle style) {
        for (Par par : mPars) {
            if (!isNumberingApplied(par, style)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A match is the same style name, or an unnamed-by-that-name style whose parent is named like
     * the given style and which overrides no local property. For example, for style "Bullets" a
     * numbering style with parent name "Bullets" and no local values matches, but one local value
     * makes it not match. A missing reference, unresolved id or null numbering style gives false.
     */
    private boolean isNumberingApplied(Par par, NumberingStyle style) {
        NumberingRef ref = par.getNumberingRef();
        if (ref != null) {
            String id = ref.getNumberingId();
            Numbering numbering = ElementFinder.getNumberingFor(par, id);
            if (numbering != null) {
                NumberingStyle numberingStyle = numbering.getStyle();
                if (numberingStyle != null) {
                    if (style.getName().equals(numberingStyle.getName())) {
                        return true;
                    } else {
                        if (numberingStyle.getParent() != null && numberingStyle.getParentName() != null) {
                            return numberingStyle.getLocalPropertyValues().isEmpty() && numberingStyle.getParentName().equals(style.getName());
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Without a selection only the container around the first paragraph is used. With one, the
     * closest common ancestor of the selection ends is resolved against the first paragraph; if
     * that has no container, the distinct top-level containers of all paragraphs are returned in
     * paragraph order.
     */
    private List<ContainerElement> getContainers(TreePosition position, TextSelection selection, List<Par> pars) {
        if (selection == null) {
            return Collections.singletonList(ElementFinder.getParentContainerElement(pars.get(0)));
        } else {
            TreePosition common = TreePosition.getClosestCommonParent(selection.getStartPosition(), selection.getEndPosition());
            ContainerElement container = ElementFinder.getParentContainerElement(common.resolve(pars.get(0)));
            if (container == null) {
                List<ContainerElement> containers = new ArrayList<>();
                for (Par par : pars) {
                    container = ElementFinder.getTopLevelContainer(par);
                    if (!containers.contains(container)) {
                        containers.add(container);
                    }
                }
                return containers;
            } else {
                return Collections.singletonList(container);
            }
        }
    }

    /**
     * First looks for a numbering of this style, or of a child of it, in the container or above.
     * If it sits in a different container and any numbering there is referenced by a selected
     * paragraph inside the current container, work moves up to that container. Then either a new
     * numbering is created or the existing ones are merged and restyled.
     */
    private List<Operation> changeNumberingStyle(ContainerElement container, List<Par> pars, NumberingStyle style) {
        List<Operation> operations = new ArrayList<>();
        Numbering numberingByStyle = getNumberingByStyle(container, style);
        if (numberingByStyle != null) {
            ContainerElement newContainer = numberingByStyle.getParent();
            if (!newContainer.equals(container)) {
                List<Numbering> numberings = ElementFinder.getNumberingChildren(newContainer);
                for (Numbering numbering : numberings) {
                    List<Par> children = getChildrenFrom(container, pars);
                    for (Par par : children) {
                        if (numbering.isReferencedBy(par)) {
                            container = newContainer;
                            break;
                        }
                    }
                }
            }
        }
        List<Numbering> numberings = ElementFinder.getNumberingChildren(container);
        if (numberings.isEmpty()) {
            // References are added before the numbering is inserted at index 0; the sort in
            // compute then settles the final order.
            String id = generateNewNumberingID(container);
            updateNumberingReferences(container, pars, operations, id);
            operations.add(((AbstractElement) container).insertChild(0, buildNumbering(style, id)));
        } else {
            updateNumbering(container, style, pars, operations);
        }
        return operations;
    }

    /**
     * Walks upward from element, nearest container first, and stops before any SectionElement or
     * at the root. It returns the first numbering whose style equals the given style or has it as
     * parent. A null style returns null at once.
     */
    private Numbering getNumberingByStyle(Element element, NumberingStyle style) {
        if (style != null) {
            for (; element != null && !(element instanceof SectionElement); element = element.getParent()) {
                if (element instanceof ContainerElement) {
                    List<Numbering> numberings = ElementFinder.getNumberingChildren((ContainerElement) element);
                    if (Utils.isNotEmpty(numberings)) {
                        for (Numbering numbering : numberings) {
                            NumberingStyle numberingStyle = numbering.getStyle();
                            if (numberingStyle.equals(style) || (numberingStyle.getParent() != null && numberingStyle.getParent().equals(style))) {
                                return numbering;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * The style is built against the builder's not-yet-finished instance, so the new style is
     * attached to the very numbering being built.
     */
    private Numbering buildNumbering(NumberingStyle style, String id) {
        Numbering.Builder builder = Numbering.builder(null);
        Numbering numbering = builder
                .setStyle(buildNumberingStyle(builder.getBuiltInstance(), style))
                .setId(id)
                .build();
        return numbering;
    }

    /**
     * Default styles are cloned onto the numbering; any other style becomes the parent of a new
     * style set on that numbering.
     */
    private NumberingStyle buildNumberingStyle(Numbering numbering, NumberingStyle style) {
        if (NumberingDefaultStyles.contains(style)) {
            return (NumberingStyle) style.cloneFor(numbering);
        }
        return NumberingStyle.builder()
                .setElement(numbering)
                .setParent(style)
                .build();
    }

    /**
     * For every numbering found anywhere under the container, collects the selected paragraphs
     * inside the container that reference it. The first referenced numbering is kept for restyling
     * if it is a direct child of the container; each later referenced one is deleted. Example: p1
     * references A (direct child), p2 references B, and B is also used by unselected p3. Then A is
     * kept, B is deleted, and p1, p2 and p3 all end up on one id.
     */
    private void updateNumbering(ContainerElement container, NumberingStyle style, List<Par> pars, List<Operation> operations) {
        List<Par> children = null;
        List<Par> referencedPars = new ArrayList<>();
        List<Numbering> numberings = getNumberings(container);
        List<Numbering> referencedNumberings = new ArrayList<>();
        boolean referenced = false;
        Numbering toUpdate = null;
        for (Numbering numbering : numberings) {
            // Recomputed per numbering with the same arguments, so after the loop it holds the
            // selected paragraphs inside the container, or stays null when no numbering was found.
            children = getChildrenFrom(container, pars);
            for (Par par : children) {
                if (numbering.isReferencedBy(par)) {
                    referencedPars.add(par);
                    referenced = true;
                }
            }
            if (referenced) {
                referenced = false;
                if (toUpdate == null && referencedNumberings.isEmpty()) {
                    if (numbering.getParent() == container) {
                        toUpdate = numbering;
                    }
                } else {
                    operations.add(((AbstractElement) container).deleteChild(numbering));
                }
                referencedNumberings.add(numbering);
            }
        }
        // Paragraphs outside the selection that still use the last referenced numbering are
        // carried along so they move with the selection and keep numbering together.
        if (!referencedNumberings.isEmpty() && children != null) {
            List<Par> endPars = referencedNumberings.get(referencedNumberings.size() - 1).getReferencedPars();
            for (Par par : endPars) {
                if (!children.contains(par)) {
                    children.add(par);
                    referencedPars.add(par);
                }
            }
        }
        applyNumbering(container, style, toUpdate, referencedPars, children, operations, false);
    }

    /**
     * Searches the container and its ancestor containers for a numbering whose style equals style
     * and reuses its id, deleting toUpdate if one was given. Otherwise toUpdate is restyled and
     * keeps its id, or a new numbering with a fresh id is inserted at index 0. Paragraphs in
     * referenced get their id changed; the others get a new reference at level 1.
     */
    private void applyNumbering(ContainerElement container, NumberingStyle style,
            Numbering toUpdate, List<Par> referenced, List<Par> children,
            List<Operation> operations, boolean clone) {
        String id;
        Numbering targetNumbering = null;

        Element targetContainer = container;
        while (targetContainer instanceof ContainerElement && targetNumbering == null) {
            List<Numbering> numberings = ElementFinder.getNumberingChildren((ContainerElement) targetContainer);
            for (Numbering numbering : numberings) {
                if (numbering.getStyle().equals(style)) {
                    targetNumbering = numbering;
                    break;
                }
            }
            targetContainer = targetContainer.getParent();
        }
        if (toUpdate == null) {
            if (targetNumbering != null) {
                id = targetNumbering.getId();
            } else {
                id = generateNewNumberingID(container);

                // When the container is not an AbstractElement no numbering is inserted, yet the
                // paragraphs below still receive the generated id.
                if (container instanceof AbstractElement) {

                    Numbering newNumbering;
                    // clone copies the style as is instead of deriving a child style, which
                    // startNewNumbering relies on to keep an exact copy of the original style.
                    if (clone) {
                        Numbering.Builder builder = Numbering.builder(null);
                        newNumbering = builder
                                .setStyle(style.cloneFor(builder.getBuiltInstance()))
                                .setId(id).build();
                    } else {
                        newNumbering = buildNumbering(style, id);
                    }
                    operations.add(((AbstractElement) container).insertChild(0, newNumbering));
                }
            }
        } else {
            if (targetNumbering != null) {
                operations.add(((AbstractElement) toUpdate.getParent()).deleteChild(toUpdate));
                id = targetNumbering.getId();
            } else {
                Operation update = toUpdate.changeStyle(null, buildNumberingStyle(toUpdate, style));
                operations.add(update);
                id = toUpdate.getId();
            }
        }
        for (Par par : children) {
            if (referenced.contains(par)) {
                operations.add(par.changeNumberingRefId(id));
            } else {
                operations.add(par.addNumberingRef(id, 1));
            }
        }
    }

    /**
     * Returns the smallest positive integer, as a decimal string, that no numbering in the
     * element's top-level container uses as id. Example: ids "1", "2" and "4" give "3".
     * Non-numeric ids never block a number. Only when every value below Integer.MAX_VALUE is taken
     * does it fall back to a UUID.
     */
    public static String generateNewNumberingID(Element element) {
        List<Numbering> numberings = ElementFinder.getNumberings(ElementFinder.getTopLevelContainer(element));
        for (int newID = 1; newID < Integer.MAX_VALUE; ++newID) {
            if (!isNumberingIDUsed(newID, numberings)) {
                return String.valueOf(newID);
            }
        }
        return UUID.uuid();
    }

    /**
     * Compares exact decimal text, so an id "01" does not count as 1.
     */
    private static boolean isNumberingIDUsed(int id, List<Numbering> numberings) {
        for (Numbering numbering : numberings) {
            if (String.valueOf(id).equals(numbering.getId())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps, in input order, the paragraphs whose tree position lies under the container's
     * position.
     */
    private List<Par> getChildrenFrom(ContainerElement container, final List<Par> pars) {
        List<Par> children = new ArrayList<>();
        TreePosition parent = new TreePosition(container);
        for (Par par : pars) {
            if (parent.isInParentTreeOf(new TreePosition(par))) {
                children.add(par);
            }
        }
        return children;
    }

    /**
     * Collects every Numbering under root in visit order. A visitor exception is logged as a
     * warning and the numberings gathered up to then are returned.
     */
    private List<Numbering> getNumberings(Element root) {
        final List<Numbering> numberings = new ArrayList<>();
        try {
            root.accept(new DOMVisitorAdapter() {

                @Override
                public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
                    numberings.add(element);
                    return super.visitNumberingStart(element, userData);
                }
            }, null);
        } catch (DOMVisitorException e) {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
        }
        return numberings;
    }

    /**
     * Visits the container in document order and gives each selected paragraph a reference to id,
     * keeping its current level or using 1 when it had none. The first unselected paragraph after
     * a selected one aborts the walk, so only the first contiguous run is referenced. Numberings
     * met before the walk stops are then deleted if only selected paragraphs referenced them.
     */
    private void updateNumberingReferences(ContainerElement container, final List<Par> pars,
            final List<Operation> operations,
            final String id) {
        final List<Numbering> numberings = new ArrayList<>();
        try {
            container.accept(new DOMVisitorAdapter() {

                // Set once the first selected paragraph is seen, so unselected paragraphs before
                // the run are skipped rather than ending the walk.
                private boolean mStartFound = false;

                @Override
                public DOMVisitorResult visitParStart(Par element, Map userData) throws DOMVisitorException {
                    if (pars.contains(element)) {
                        NumberingRef ref = element.getNumberingRef();
                        operations.add(element.addNumberingRef(id, ref == null ? 1 : ref.getLevel()));
                        mStartFound = true;
                    } else if (mStartFound) {
                        return DOMVisitorResult.ABORT;
                    }
                    // Paragraph contents are never visited; only paragraphs and numberings at
                    // container level matter here.
                    return DOMVisitorResult.SKIP_CHILDREN;
                }

                @Override
                public DOMVisitorResult visitNumberingStart(Numbering element, Map userData) throws DOMVisitorException {
                    numberings.add(element);
                    return super.visitNumberingStart(element, userData);
                }
            }, null);
        } catch (DOMVisitorException e) {
            StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
        }
        operations.addAll(removeNonreferencedNumberings(numberings, pars));
    }

    /**
     * The result keeps the original caret or selection as the before state and a position shifted
     * by the operations as the after state. A selection keeps its direction and position
     * instances.
     */
    private Operation createNumberingOperation(List<Operation> operations,
            TextSelection selection,
            TreePosition caretPosition) {

        ComplexOperation result;
        if (selection == null) {
            result = new ComplexOperation(false, caretPosition, updatePosition(operations, caretPosition));
        } else {
            result = new ComplexOperation(false, selection, new TextSelection(updatePosition(operations, selection.getStartPosition()),
                    updatePosition(operations, selection.getEndPosition()), selection.isForwardDirection(),
                    selection.getStartPositionInstance(), selection.getEndPositionInstance()));
        }
        result.addOperations(operations);
        return result;
    }

    /**
     * Each insert or delete whose parent lies on the caret's path and whose index is at or before
     * the caret's index at that level moves that index by +1 or -1. Example: caret [0,3,5] and an
     * insert at [0,2] give [0,4,5]. Tests use the original caret, not the running result.
     */
    static TreePosition updatePosition(List<Operation> operations, TreePosition caretPosition) {
        TreePosition updated = new TreePosition(caretPosition);
        for (Operation operation : operations) {
            String name = operation.name();
            if ("Element.Insert".equals(name)) {
                TreePosition position = operation.getPosition();
                if (affectsCaretPosition(caretPosition, new TreePosition(position))) {
                    int index = position.length() - 1;
                    updated.setPosition(index, updated.getPosition(index) + 1);
                }
            } else if ("Element.Delete".equals(name)) {
                TreePosition position = operation.getPosition();
                if (affectsCaretPosition(caretPosition, new TreePosition(position))) {
                    int index = position.length() - 1;
                    updated.setPosition(index, updated.getPosition(index) - 1);
                }
            }
        }
        return updated;
    }

    /**
     * Moves its position argument to its parent, so callers pass a copy. Returns true when that
     * parent is an ancestor of the caret and the caret's index at the child level is at least the
     * element's index.
     */
    private static boolean affectsCaretPosition(TreePosition caretPosition, TreePosition position) {
        int lastChild = position.getLastChildIndex();
        position.parent();
        TreePosition common = TreePosition.getClosestCommonParent(caretPosition, position);
        if (common.equalElement(position)) {
            if (caretPosition.getPosition(position.length()) >= lastChild) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each paragraph's reference is removed; its numbering is looked up once per distinct id, via
     * the first paragraph carrying it. Those numberings are deleted if only these paragraphs used
     * them. No references gives an empty list.
     */
    private List<Operation> disableNumbering(List<Par> pars) {
        List<Operation> operations = new ArrayList<>();
        Set<String> ids = new HashSet<>();
        Set<Numbering> numberings = new HashSet<>();
        for (Par par : pars) {
            NumberingRef reference = par.getNumberingRef();
            if (reference != null) {
                String id = reference.getNumberingId();
                if (!ids.contains(id)) {
                    ids.add(id);
                    Numbering numbering = ElementFinder.getNumberingFor(par, id);
                    if (numbering != null) {
                        numberings.add(numbering);
                    }
                }
                operations.add(par.removeNumberingRef());
            }
        }
        operations.addAll(removeNonreferencedNumberings(numberings, pars));
        return operations;
    }

    /**
     * A numbering is deleted from its parent when every paragraph that references it is in pars,
     * including when it has no referencing paragraph at all.
     */
    private List<Operation> removeNonreferencedNumberings(Collection<Numbering> numberings, List<Par> pars) {
        List<Operation> operations = new ArrayList<>();
        for (Numbering numbering : numberings) {
            List<Par> referenced = numbering.getReferencedPars();
            for (Par par : pars) {
                referenced.remove(par);
            }
            if (referenced.isEmpty()) {
                Operation operation = ((AbstractElement) numbering.getParent()).deleteChild(numbering);
                operations.add(operation);
            }
        }
        return operations;
    }

    /**
     * Splits par's numbering at par: paragraphs before par are dropped from the working list, and
     * par and the paragraphs after it are moved onto a new numbering with a cloned style. Returns
     * null when par is null or has no numbering.
     */
    Operation startNewNumbering(TreePosition position, Par par) {
        if (par != null) {
            Numbering numbering = par.getReferencedNumbering();
            if (numbering != null) {
                List<Par> pars = numbering.getReferencedPars();
                for (Iterator<Par> iterator = pars.iterator(); iterator.hasNext();) {
                    Par current = iterator.next();
                    // Compared by identity; if par is not in the list, every entry is removed and
                    // no paragraph gets a reference.
                    if (par == current) {
                        break;
                    }
                    iterator.remove();
                }
                List<Operation> operations = new ArrayList<>();
                NumberingStyle originalStyle = numbering.getStyle();
                NumberingStyle style = (NumberingStyle) originalStyle.clone();
                applyNumbering(ElementFinder.getParentContainerElement(numbering), style, null, pars, pars, operations, true);
                Collections.sort(operations, new NumberingOperationOrderComparator());
                return createNumberingOperation(operations, null, new TreePosition(position));
            }
        }
        return null;
    }

    /**
     * Uses the element finder to look for another paragraph whose numbering has the same style
     * name and parent name and whose numbering's container holds par. If one is found, every
     * paragraph of par's numbering is moved to that id and par's numbering is deleted. These
     * operations are not sorted. Returns null when nothing is found.
     */
    Operation joinNumberings(TreePosition position, Par par) {
        if (par != null) {
            Numbering numbering = par.getReferencedNumbering();
            if (numbering != null) {
                final ContainerElement container = ElementFinder.getTopLevelContainer(numbering);
                ElementFindingVisitor visitor = new ElementFindingVisitor();
                Par previous = (Par) visitor.findNextElementByPredicate(container, par, false,
                        VisitorTarget.BOTH, true, element -> {
                    Numbering referenced = ((Par) element).getReferencedNumbering();
                    if (referenced == null || referenced == numbering) {
                        return false;
                    } else if (isSameNumberingName(numbering, referenced)) {
                        TreePosition containerPosition = new TreePosition(referenced.getParent());
                        return containerPosition.isInParentTreeOf(new TreePosition(par));
                    }
                    return false;
                });
                if (previous != null) {
                    String id = previous.getNumberingRef().getNumberingId();
                    List<Operation> operations = new ArrayList<>();
                    for (Par referenced : numbering.getReferencedPars()) {
                        operations.add(referenced.changeNumberingRefId(id));
                    }
                    operations.add(numbering.delete());
                    return createNumberingOperation(operations, null, new TreePosition(position));
                }
            }
        }
        return null;
    }

    /**
     * An unnamed first style matches only an unnamed second one with the same non-null parent
     * name. A named one needs an equal name and equal, possibly both null, parent names. Example:
     * two unnamed styles without parents do not match.
     */
    public static boolean isSameNumberingName(Numbering first, Numbering second) {
        String name = first.getStyle().getName();
        String parentName = first.getStyle().getParentName();
        if (name == null) {
            return second.getStyle().getName() == null
                    && parentName != null && parentName.equals(second.getStyle().getParentName());
        } else {
            return name.equals(second.getStyle().getName())
                    && Objects.equals(parentName, second.getStyle().getParentName());
        }
    }

    /**
     * When the base order ties, an insert or delete sorts after any other operation.
     */
    static class NumberingOperationOrderComparator extends AbstractOperation.ReverseOrderOperationComparator {

        @Override
        public int compare(Operation o1, Operation o2) {
            int result = super.compare(o1, o2);
            if (result == 0) {
                boolean first = "Element.Insert".equals(o1.name()) || "Element.Delete".equals(o1.name());
                boolean second = "Element.Insert".equals(o2.name()) || "Element.Delete".equals(o2.name());
                // Boolean.compare puts false before true, so structural inserts and deletes land
                // after the reference changes of equal base rank.
                result = Boolean.compare(first, second);
            }
            return result;
        }
    }
}
