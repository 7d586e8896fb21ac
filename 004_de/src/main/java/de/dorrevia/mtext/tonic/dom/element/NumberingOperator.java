/*
 * Builds edit operations that turn paragraph numbering on or off, switch it to another numbering
 * style, split a numbering or join two numberings. The package-private entry points are compute,
 * startNewNumbering and joinNumberings. Each gathers child-element inserts and deletes and
 * paragraph numbering-reference changes into a list. createNumberingOperation then wraps that list
 * in one ComplexOperation, together with the caret or selection before and after the edit. A
 * numbering is a child element of a container, and paragraphs point to it by ID.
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
   * Copy of the caller's selection, or null when only a caret is set. Null selects the
   * single-container path in getContainers and the caret-only position update in
   * createNumberingOperation.
   */
  private final TextSelection mSelection;
  /**
   * Copy of the caret position, used as the before position when there is no selection.
   */
  private final TreePosition mCaretPosition;
  /**
   * Paragraphs to act on, kept as the caller's list without copying. getContainers resolves
   * against the first one.
   */
  private final List<Par> mPars;

  public NumberingOperator(TextSelection selection, TreePosition caretPosition, List<Par> pars) {
    mSelection = selection == null ? null : new TextSelection(selection);
    mCaretPosition = new TreePosition(caretPosition);
    mPars = pars;
  }

  /**
   * Chooses one of three paths. A null style removes numbering from the paragraphs. A style not
   * yet on all paragraphs is applied container by container. A style already on all of them is
   * toggled off the same way as null. A removal path returns null when no paragraph had a
   * reference. An empty paragraph list counts as already applied, so it takes the removal path and
   * returns null, and getContainers is never called without a first paragraph.
   */
  Operation compute(NumberingStyle numberingStyle) {
    List<Operation> operations = new ArrayList<Operation>();
    if (numberingStyle == null) {
      List<Operation> numberingOperations = disableNumbering(mPars);
      if (numberingOperations.isEmpty()) {
        return null;
      }
      operations.addAll(numberingOperations);
    } else if (!isNumberingStyleAppliedOnPars(numberingStyle)) {
      List<ContainerElement> containerElements = getContainers(mCaretPosition, mSelection, mPars);
      for (ContainerElement containerElement : containerElements) {
        operations.addAll(changeNumberingStyle(containerElement, mPars, numberingStyle));
      }
    } else {
      List<Operation> numberingOperations = disableNumbering(mPars);
      if (numberingOperations.isEmpty()) {
        return null;
      }
      operations.addAll(numberingOperations);
    }
    // Operations are ordered by NumberingOperationOrderComparator before they are added to the
    // complex operation.
    Collections.sort(operations, new NumberingOperationOrderComparator());
    return createNumberingOperation(operations, mSelection, mCaretPosition);
  }

  /**
   * True only if every paragraph already carries the style per isNumberingApplied; vacuously true
   * for an empty list.
   */
  private boolean isNumberingStyleAppliedOnPars(NumberingStyle numberingStyle) {
    for (Par par : mPars) {
      if (!isNumberingApplied(par, numberingStyle)) {
        return false;
      }
    }
    return true;
  }

  /**
   * A paragraph counts as numbered with the style when its referenced numbering's style has the
   * same name. It also counts when that style has a parent, no local property values and a parent
   * name equal to the style's name. No reference, no numbering for the ID, a null style, or a
   * style without a parent gives false.
   */
  private boolean isNumberingApplied(Par par, NumberingStyle numberingStyle) {
    NumberingRef numberingRef = par.getNumberingRef();
    if (numberingRef != null) {
      String numberingId = numberingRef.getNumberingId();
      Numbering numbering = ElementFinder.getNumberingFor(par, numberingId);
      if (numbering != null) {
        NumberingStyle style = numbering.getStyle();
        if (style != null) {
          if (numberingStyle.getName().equals(style.getName())) {
            return true;
          } else if (style.getParent() != null && style.getParentName() != null) {
            if (style.getLocalPropertyValues().isEmpty() && style.getParentName().equals(
                numberingStyle.getName())) {
              return true;
            } else {
              return false;
            }
          }
        }
      }
      return false;
    }
    return false;
  }

  /**
   * Without a selection, the target is the container around the first paragraph. With a selection,
   * the closest common parent of its two ends is resolved against the first paragraph and its
   * enclosing container is used. If there is none, the top-level container of each paragraph is
   * collected instead, once each, in first-seen order.
   */
  private List<ContainerElement> getContainers(TreePosition caretPosition, TextSelection selection,
      List<Par> pars) {
    if (selection == null) {
      return Collections.singletonList(ElementFinder.getParentContainerElement(pars.get(0)));
    } else {
      TreePosition commonParent = TreePosition.getClosestCommonParent(selection.getStartPosition(),
          selection.getEndPosition());
      ContainerElement container = ElementFinder.getParentContainerElement(
          commonParent.resolve(pars.get(0)));
      if (container == null) {
        List<ContainerElement> containers = new ArrayList<ContainerElement>();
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
   * Looks for an existing numbering of the new style in the container or its ancestors below the
   * section. If it sits in an ancestor and one of that ancestor's numberings is already referenced
   * by a paragraph inside the container, work moves up to the ancestor. A container without
   * numbering children gets a fresh numbering at child index 0 after the references are set.
   * Otherwise updateNumbering rewires the existing numberings.
   */
  private List<Operation> changeNumberingStyle(ContainerElement container, List<Par> pars,
      NumberingStyle newStyle) {
    List<Operation> operations = new ArrayList<Operation>();
    Numbering numbering = getNumberingByStyle(container, newStyle);
    if (numbering != null) {
      ContainerElement numContainer = (ContainerElement) numbering.getParent();
      if (!numContainer.equals(container)) {
        List<Numbering> childNums = ElementFinder.getNumberingChildren(numContainer);
        // The label lets the first referenced paragraph end both loops at once.
        outer:
        for (Numbering child : childNums) {
          for (Par par : getChildrenFrom(container, pars)) {
            if (child.isReferencedBy(par)) {
              container = numContainer;
              break outer;
            }
          }
        }
      }
    }
    //-- if no numbering exists yet, create one and update the references, otherwise recompute
    List<Numbering> numberings = ElementFinder.getNumberingChildren(container);
    if (numberings.isEmpty()) {
      // The ID is unique across the whole top-level container, not just this container.
      String newNumberingId = generateNewNumberingID(container);
      updateNumberingReferences(container, pars, operations, newNumberingId);
      operations.add(((AbstractElement) container).insertChild(0, buildNumbering(newStyle, newNumberingId)));
    } else {
      updateNumbering(container, newStyle, pars, operations);
    }
    return operations;
  }

  /**
   * Walks from the element up through its parents, checking each container's numbering children
   * for a style equal to the new style or whose parent equals it. The walk stops before any
   * SectionElement, so numberings held by a section are not found. Returns null for a null style
   * or when nothing matches.
   */
  private Numbering getNumberingByStyle(Element element, NumberingStyle newStyle) {
    if (newStyle != null) {
      Element current = element;
      while (current != null && !(current instanceof SectionElement)) {
        if (current instanceof ContainerElement) {
          List<Numbering> numberings = ElementFinder.getNumberingChildren((ContainerElement) current);
          if (Utils.isNotEmpty(numberings)) {
            for (Numbering numbering : numberings) {
              NumberingStyle style = numbering.getStyle();
              if (style.equals(newStyle) || (style.getParent() != null && style.getParent().equals(
                  newStyle))) {
                return numbering;
              }
            }
          }
        }
        current = current.getParent();
      }
    }
    return null;
  }

  /**
   * The style is built against the instance the builder is producing, so the style's element is
   * the new numbering itself before build is called.
   */
  private Numbering buildNumbering(NumberingStyle newStyle, String newNumberingId) {
    Numbering.Builder numberingBuilder = Numbering.builder(null);
    return numberingBuilder.setStyle(
        buildNumberingStyle(numberingBuilder.getBuiltInstance(), newStyle))
        .setId(newNumberingId)
        .build();
  }

  /**
   * Default styles are cloned for the numbering. Any other style is not copied; it becomes the
   * parent of a new style built with only its element and parent set.
   */
  private NumberingStyle buildNumberingStyle(Numbering numbering, NumberingStyle newStyle) {
    if (NumberingDefaultStyles.contains(newStyle)) {
      return (NumberingStyle) newStyle.cloneFor(numbering);
    }
    return ((NumberingStyle.Builder) NumberingStyle.builder().setElement(numbering)).setParent(newStyle).build();
  }


  /**
   * Scans every numbering in the container's subtree in visit order. The first numbering
   * referenced by a selected paragraph in the container is kept for update, but only if it is a
   * direct child of the container. Every later referenced numbering is deleted. Paragraphs that
   * referenced any of them are marked for redefinition, and applyNumbering then points them all at
   * one ID.
   */
  private void updateNumbering(ContainerElement container, NumberingStyle newStyle,
      List<Par> pars, List<Operation> operations) {
    List<Par> recomputePars = null;
    List<Par> redefine = new ArrayList<Par>();

    List<Numbering> numberings = getNumberings(container);
    List<Numbering> ignore = new ArrayList<Numbering>();

    boolean redefineFlag = false;
    Numbering update = null;
    for (Numbering numbering : numberings) {
      // Rebuilt on each pass from the same container and list. It stays null only when the subtree
      // has no numberings, which the check after the loop relies on.
      recomputePars = getChildrenFrom(container, pars);
      for (Par par : recomputePars) {
        if (numbering.isReferencedBy(par)) {
          redefine.add(par);
          redefineFlag = true;

        }
      }
      if (redefineFlag) {
        redefineFlag = false;

        // update is taken only from the first match. A non-empty ignore list means a match was
        // already handled, so later matches are deleted even when the first was not a direct
        // child.
        if (update == null && ignore.isEmpty()) {
          if (numbering.getParent() == container) {
            update = numbering;
          }
        } else {
          operations.add(((AbstractElement) numbering.getParent()).deleteChild(numbering));
        }
        ignore.add(numbering);
      }
    }
    // Paragraphs outside the selection that still reference the last matched numbering are pulled
    // in and redefined, so they follow the selected paragraphs to the new ID.
    if (!ignore.isEmpty() && recomputePars != null) {
      //-- gibt es Pars, die noch auf das alte Numbering verweisen, aber nicht Teil des Renumbering sind?
      for (Par par : ignore.get(ignore.size() - 1).getReferencedPars()) {
        if (!recomputePars.contains(par)) {
          recomputePars.add(par);
          redefine.add(par);
        }
      }
    }
    applyNumbering(container, newStyle, update, redefine, recomputePars, operations, false);
  }

  /**
   * Reuses the ID of a numbering child with an equal style found in the container or its container
   * ancestors. Without update, that ID is used, or else a fresh numbering is inserted at index 0.
   * With copy set, the fresh numbering gets a straight clone of the style instead of
   * buildNumberingStyle's derived one. With update, it is deleted in favour of the found
   * numbering, or else keeps its ID and gets the new style.
   */
  private void applyNumbering(ContainerElement container, NumberingStyle newStyle,
      Numbering update, List<Par> redefinedPars,
      List<Par> recomputePars,
      List<Operation> operations, boolean copy) {

    Numbering parentNumbering = null;
    Element parentContainer = container;
    // The container itself is checked first. The loop stops at the first match or the first
    // ancestor that is not a ContainerElement.
    while (parentContainer instanceof ContainerElement && parentNumbering == null) {
      List<Numbering> parentContainerNumbering = ElementFinder.getNumberingChildren(
          (ContainerElement) parentContainer);
      for (Numbering addedNum : parentContainerNumbering) {
        if (addedNum.getStyle().equals(newStyle)) {
          parentNumbering = addedNum;
          break;
        }
      }
      parentContainer = parentContainer.getParent();
    }
    String referenceId = null;
    if (update == null) {
      if (parentNumbering != null) {
        referenceId = parentNumbering.getId();
      } else {
        referenceId = generateNewNumberingID(container);
        if (container instanceof AbstractElement) {
          Numbering numbering;
          if (copy) {
            Numbering.Builder numberingBuilder = Numbering.builder(null);
            numbering = numberingBuilder.setStyle(
                newStyle.cloneFor((Numbering) numberingBuilder.getBuiltInstance()))
                .setId(referenceId).build();
          } else {
            numbering = buildNumbering(newStyle, referenceId);
          }
          Operation operation = ((AbstractElement) container).insertChild(0, numbering);
          operations.add(operation);
        }
      }
    } else {
      if (parentNumbering != null) {
        Operation op = ((AbstractElement) update.getParent()).deleteChild(
            update);
        operations.add(op);
        referenceId = parentNumbering.getId();
      } else {
        //----- change the style of the existing numbering
        Operation operation = update.changeStyle(null,
            buildNumberingStyle(update, newStyle));
        operations.add(operation);
        referenceId = update.getId();
      }
    }

    // Redefined paragraphs change their existing reference ID; the others gain a new reference at
    // level 1.
    for (Par par : recomputePars) {
      if (redefinedPars.contains(par)) {
        operations.add(par.changeNumberingRefId(referenceId));
      } else {
        operations.add(par.addNumberingRef(referenceId, 1));
      }
    }
  }

  /**
   * Returns, as text, the smallest positive integer that no numbering under the element's
   * top-level container uses as ID. For IDs 1, 2 and 4 it returns 3. IDs that are not plain
   * decimal integers never block a number. A UUID is returned only when every number below
   * Integer.MAX_VALUE is taken.
   */
  public static String generateNewNumberingID(Element node) {
    ContainerElement topLevel = ElementFinder.getTopLevelContainer(node);
    List<Numbering> numberings = ElementFinder.getNumberings(topLevel);
    int identifier = 1;
    while (identifier < Integer.MAX_VALUE) {
      if (isNumberingIDUsed(identifier, numberings)) {
        identifier++;
      } else {
        return String.valueOf(identifier);
      }
    }
    return UUID.uuid();
  }

  private static boolean isNumberingIDUsed(int identifier, List<Numbering> numberings) {
    for (Numbering numbering : numberings) {
      if (String.valueOf(identifier).equals(numbering.getId())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Keeps, in list order, the paragraphs whose tree position lies under the container's position.
   */
  private List<Par> getChildrenFrom(ContainerElement parentContainer, List<Par> pars) {
    List<Par> childPars = new ArrayList<Par>();
    TreePosition treePosition = new TreePosition(parentContainer);
    for (Par par : pars) {
      if (treePosition.isInParentTreeOf(new TreePosition(par))) {
        childPars.add(par);
      }
    }
    return childPars;
  }

  /**
   * Collects all numberings in the subtree in visit order. A visitor exception is logged and the
   * numberings gathered so far are returned.
   */
  private List<Numbering> getNumberings(Element toplevel) {
    final List<Numbering> numberings = new ArrayList<Numbering>();
    try {
      toplevel.accept(new DOMVisitorAdapter() {
        public DOMVisitorResult visitNumberingStart(Numbering element, Map userData)
            throws DOMVisitorException {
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
   * Gives each selected paragraph met in the container a reference to the ID, keeping its existing
   * level, or level 1 when it had none. Paragraph children are skipped. After the first selected
   * paragraph, the first unselected one aborts the walk, so only the first unbroken run of
   * selected paragraphs is referenced. Numberings met before the abort whose references all lie in
   * the selection are then deleted.
   */
  private void updateNumberingReferences(ContainerElement container, final List<Par> pars,
      final List<Operation> operations, final String id) {
    final List<Numbering> numberings = new ArrayList<Numbering>();
    try {
      container.accept(new DOMVisitorAdapter() {
        // Set after the first selected paragraph; from then on an unselected paragraph ends the
        // visit.
        private boolean mStartFound = false;

        public DOMVisitorResult visitParStart(Par element, Map userData)
            throws DOMVisitorException {
          if (pars.contains(element)) {
            NumberingRef numberingRef = element.getNumberingRef();
            operations.add(element.addNumberingRef(id,
                numberingRef == null ? 1 : numberingRef.getLevel()));
            mStartFound = true;
          } else if (mStartFound) {
            return DOMVisitorResult.ABORT;
          }
          return DOMVisitorResult.SKIP_CHILDREN;
        }

        public DOMVisitorResult visitNumberingStart(Numbering element, Map userData)
            throws DOMVisitorException {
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
   * Records the position before the edit and the position after it, shifted by updatePosition for
   * the element inserts and deletes in the list. For a selection both ends are shifted, and its
   * direction and position instances are passed on unchanged.
   */
  private Operation createNumberingOperation(List<Operation> numberings,
      TextSelection selection, TreePosition caretPosition) {
    ComplexOperation nop;
    if (selection == null) {
      nop = new ComplexOperation(false, caretPosition,
          updatePosition(numberings, caretPosition));
    } else {
      nop = new ComplexOperation(false, selection, new TextSelection(updatePosition(numberings,
          selection.getStartPosition()), updatePosition(numberings, selection.getEndPosition()),
          selection.isForwardDirection(), selection.getStartPositionInstance(),
          selection.getEndPositionInstance()));
    }
    nop.addOperations(numberings);
    return nop;
  }

  /**
   * Shifts a copy of the caret by +1 per affecting insert and -1 per affecting delete, at the
   * depth of the operation's last index. Example: for caret [0, 3, 2] and an insert at [0, 1], the
   * parent [0] holds the caret and 3 >= 1, so index 1 becomes 4, giving [0, 4, 2]. Each check uses
   * the original caret, not the shifted one.
   */
  static TreePosition updatePosition(List<Operation> numberOperations,
      TreePosition caretPosition) {
    TreePosition newCaretPosition = new TreePosition(caretPosition);
    for (Operation insOper : numberOperations) {
      String name = insOper.name();
      if ("Element.Insert".equals(name)) {
        TreePosition insPos = insOper.getPosition();
        // A copy is passed because affectsCaretPosition moves its argument to the parent.
        if (affectsCaretPosition(caretPosition, new TreePosition(insPos))) {
          int length = insPos.length() - 1;
          newCaretPosition.setPosition(length, newCaretPosition.getPosition(length) + 1);
        }
      } else if ("Element.Delete".equals(name)) {
        TreePosition delPos = insOper.getPosition();
        if (affectsCaretPosition(caretPosition, new TreePosition(delPos))) {
          int length = delPos.length() - 1;
          newCaretPosition.setPosition(length, newCaretPosition.getPosition(length) - 1);
        }
      }
    }
    return newCaretPosition;
  }

  /**
   * True when the closest common parent of the caret and the operation's parent position is that
   * same element, and the caret's index at that depth is at or after the operation's child index.
   */
  private static boolean affectsCaretPosition(TreePosition caretPosition, TreePosition numberingPos) {
    int result = numberingPos.getLastChildIndex();
    // Mutates numberingPos to its parent, after its child index has been read.
    numberingPos.parent();
    final TreePosition commonParent = TreePosition.getClosestCommonParent(caretPosition,
        numberingPos);
    if (commonParent.equalElement(numberingPos)) {
      if (caretPosition.getPosition(numberingPos.length()) >= result) {
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the reference from every referencing paragraph and collects each distinct numbering
   * once per ID, looked up from the first paragraph carrying it. Numberings left with no
   * referencing paragraph outside the list are deleted. An empty result means no paragraph had a
   * reference.
   */
  private List<Operation> disableNumbering(List<Par> pars) {
    List<Operation> operations = new ArrayList<Operation>();
    Set<String> numberingIds = new HashSet<String>();
    Set<Numbering> involvedNumberings = new HashSet<Numbering>();
    for (Par par : pars) {
      NumberingRef numberingRef = par.getNumberingRef();
      if (numberingRef != null) {
        String numberingId = numberingRef.getNumberingId();
        if (!numberingIds.contains(numberingId)) {
          numberingIds.add(numberingId);
          Numbering numbering = ElementFinder.getNumberingFor(par, numberingId);
          if (numbering != null) {
            involvedNumberings.add(numbering);
          }
        }
        operations.add(par.removeNumberingRef());
      }
    }
    operations.addAll(removeNonreferencedNumberings(involvedNumberings, pars));
    return operations;
  }

  /**
   * Deletes each numbering whose referenced paragraphs all belong to the given list. The removals
   * work on the list that getReferencedPars returns.
   */
  private List<Operation> removeNonreferencedNumberings(Collection<Numbering> numberings,
      final List<Par> pars) {
    List<Operation> operations = new ArrayList<Operation>();
    for (Numbering numbering : numberings) {
      List<Par> referencedPars = numbering.getReferencedPars();
      for (Par par : pars) {
        referencedPars.remove(par);
      }
      if (referencedPars.isEmpty()) {
        Operation operation = ((AbstractElement) numbering.getParent()).deleteChild(numbering);
        operations.add(operation);
      }
    }
    return operations;
  }

  /**
   * Splits a numbering at startPar. Referenced paragraphs listed before startPar are dropped.
   * startPar and those after it are handed to applyNumbering with a clone of the numbering's style
   * and copy set. If startPar is not in the list, every paragraph is dropped. Returns null for a
   * null paragraph or one without a numbering.
   */
  Operation startNewNumbering(TreePosition caretPosition, Par startPar) {
    if (startPar != null) {
      Numbering numbering = startPar.getReferencedNumbering();
      if (numbering != null) {
        List<Par> pars = numbering.getReferencedPars();
        // Removes entries up to startPar, so the remaining list starts with it.
        for (Iterator<Par> it = pars.iterator(); it.hasNext(); ) {
          Par par = it.next();
          if (startPar == par) {
            break;
          } else {
            it.remove();
          }
        }
        List<Operation> operations = new ArrayList<Operation>();
        NumberingStyle style = numbering.getStyle();
        NumberingStyle newStyle = (NumberingStyle) style.clone();
        // The paragraphs go in as both redefined and recomputed, so each changes its existing
        // reference ID rather than gaining a new reference.
        applyNumbering(ElementFinder.getParentContainerElement(numbering), newStyle, null, pars,
            pars, operations, true);
        Collections.sort(operations, new NumberingOperationOrderComparator());
        return createNumberingOperation(operations, null, new TreePosition(caretPosition));
      }
    }
    return null;
  }

  /**
   * Merges startPar's numbering into another one. The visitor searches from startPar, within the
   * top-level container, for a paragraph whose numbering matches by isSameNumberingName and whose
   * numbering's parent encloses startPar. If one is found, every paragraph of startPar's numbering
   * takes that paragraph's ID and the numbering is deleted. Otherwise the result is null. Unlike
   * compute, these operations are not sorted.
   */
  Operation joinNumberings(TreePosition caretPosition, Par startPar) {
    if (startPar != null) {
      Numbering numbering = startPar.getReferencedNumbering();
      if (numbering != null) {
        ContainerElement top = ElementFinder.getTopLevelContainer(numbering);
        ElementFindingVisitor visitor = new ElementFindingVisitor();
        Par predecessor = (Par) visitor.findNextElementByPredicate(top, startPar, false,
            VisitorTarget.BOTH, true,
            element -> {
              Numbering otherNumbering = ((Par) element).getReferencedNumbering();
              if (otherNumbering != null) {
                if (isSameNumberingName(numbering, otherNumbering)) {
                  TreePosition otherPosition = new TreePosition(otherNumbering.getParent());
                  if (otherPosition.isInParentTreeOf(new TreePosition(startPar))) {
                    return true;
                  }
                }
              }
              return false;
            });
        if (predecessor != null) {
          String id = predecessor.getNumberingRef().getNumberingId();
          List<Operation> operations = new ArrayList<Operation>();
          for (Par par : numbering.getReferencedPars()) {
            operations.add(par.changeNumberingRefId(id));
          }
          operations.add(numbering.delete());
          return createNumberingOperation(operations, null, new TreePosition(caretPosition));
        }
      }
    }
    return null;
  }

  /**
   * When the first name is null, both names must be null and the parent names equal and non-null,
   * so two unnamed styles derived from the same parent match. Otherwise the names must be equal
   * and the parent names equal, with two null parent names counting as equal.
   */
  public static boolean isSameNumberingName(Numbering numbering1, Numbering numbering2) {
    String name = numbering1.getStyle().getName();
    String parentName1 = numbering1.getStyle().getParentName();
    if (name == null) {
      return numbering2.getStyle().getName() == null && parentName1 != null
          && parentName1.equals(numbering2.getStyle().getParentName());
    }
    return name.equals(numbering2.getStyle().getName())
        && Objects.equals(parentName1, numbering2.getStyle().getParentName());
  }

  /**
   * Keeps the base ordering. For ties, operations other than element insert and delete come first,
   * because Boolean.compare orders false before true.
   */
  static class NumberingOperationOrderComparator
      extends AbstractOperation.ReverseOrderOperationComparator {

    public int compare(Operation o1, Operation o2) {
      int result = super.compare(o1, o2);
      if (result == 0) {
        boolean late1 = "Element.Insert".equals(o1.name()) ||
            "Element.Delete".equals(o1.name());
        boolean late2 = "Element.Insert".equals(o2.name()) ||
            "Element.Delete".equals(o2.name());
        result = Boolean.compare(late1, late2);
      }
      return result;
    }
  }
}
