package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.TranslationLanguageContext;
import de.dorrevia.mtext.tonic.dom.AbstractSection;
import de.dorrevia.mtext.tonic.dom.AbstractSectionContainer;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.DocumentElement;
import de.dorrevia.mtext.tonic.dom.IColumnOperation;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.RootChild;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.RowChild;
import de.dorrevia.mtext.tonic.dom.RowParentContentElement;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.SectionElement;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.SpanItemParent;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TableElement;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.marker.Note;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.TablePart;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.SectionPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.TablePartRef;
import de.dorrevia.mtext.tonic.dom.style.CellStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.RowStyle;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.TableFooterStyle;
import de.dorrevia.mtext.tonic.dom.style.TableHeaderStyle;
import de.dorrevia.mtext.tonic.dom.style.TableStyle;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.ContentFlowProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextCorrectionProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Borders;
import de.dorrevia.mtext.tonic.dom.style.proptypes.BreakType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The caret, document, root and roles are fixed in the constructor; only the model insertion point
 * finder can be replaced afterwards.
 */
class ElementInsertOperator {

  /**
   * Used only by TableCellInsertVisitor, to log operations that fail while pasted cells are laid
   * over an existing table.
   */
  private static final Logger LOGGER = StaticLoggerFactory.getLogger(ElementInsertOperator.class);

  /**
   * Default caret for compute, insertSpan, splitPar and computeSpanItem; the constructor builds it
   * as a new TreePosition from the argument rather than keeping the caller's object.
   */
  private final TreePosition mPosition;
  private final Document mDocument;
  /**
   * Bounds parent lookups in ElementParentFinder and isInNonEditableParPart; when it is a
   * ParChild, compute refuses paragraphs and numberings, and insertTable and insertEmptyParagraph
   * return null.
   */
  private final Element mRoot;
  /**
   * Read once from UserRolesContext; every canBeEdited and part EDIT check in this class uses this
   * snapshot, and it is handed to each ElementSplitOperator and ParSplitOperator created here.
   */
  private final String[] mUserRoles;
  /**
   * Created lazily by getModelInsertionPointFinder with the same roles unless set beforehand; only
   * ContainerPartRef and SectionPartRef model insertions use it.
   */
  private ModelInsertionPointFinder mModelInsertionPointFinder;

  /**
   * Uses the document root as the search bound, so parents can be found anywhere in the document.
   */
  public ElementInsertOperator(TreePosition position, Document document) {
    this(position, document, document.getRoot());
  }

  /**
   * Lets a caller bound parent searches to a subtree; a ParChild root switches off paragraph,
   * numbering, table and empty-paragraph inserts.
   */
  public ElementInsertOperator(TreePosition position, Document document, Element root) {
    mPosition = new TreePosition(position);
    mDocument = document;
    mRoot = root;
    // Taken from the context at construction time, so a later change of the context's roles does
    // not affect this instance.
    mUserRoles = UserRolesContext.getUserRolesFromContext();
  }

  /**
   * Replaces the finder that getModelInsertionPointFinder would otherwise create on first use.
   */
  void setModelInsertionPointFinder(ModelInsertionPointFinder finder) {
    mModelInsertionPointFinder = finder;
  }

  /**
   * Builds the default finder on the first call and reuses it for later model insertions.
   */
  ModelInsertionPointFinder getModelInsertionPointFinder() {
    if (mModelInsertionPointFinder == null) {
      mModelInsertionPointFinder = new ModelInsertionPointFinder(mUserRoles);
    }
    return mModelInsertionPointFinder;
  }

  /**
   * Plain split: no break on the new paragraph and no end-user editor handling, so a caret in a
   * protected paragraph part yields null.
   */
  Operation splitPar(AbstractPartInstance instance) throws OperationFailedException {
    return splitPar(instance, null, false);
  }

  /**
   * Splits at the operator's own caret; a non-null breakType is set as BREAK_BEFORE on whichever
   * paragraph ends up second.
   */
  Operation splitPar(
      AbstractPartInstance instance, BreakType breakType, boolean endUsersEditor)
      throws OperationFailedException {
    return splitPar(mPosition, instance, breakType, endUsersEditor);
  }

  /**
   * Returns null when the paragraph cannot be edited for the roles, or when the caret lies in a
   * protected paragraph part outside the end-user editor. Otherwise either ElementSplitOperator
   * divides everything up to the paragraph's container, or a new empty paragraph is inserted
   * before or after the current one. The ComplexOperation built here is not executed; its after
   * position is the start of the following paragraph.
   */
  @SuppressWarnings("unchecked")
  private Operation splitPar(TreePosition caretPosition, AbstractPartInstance instance,
      BreakType breakType, boolean endUsersEditor) throws OperationFailedException {
    // Determine the span where the caret is located and its paragraph.
    Span span = (Span)caretPosition.resolve(mDocument);
    // The paragraph owning the span is both the permission subject and the anchor for the sibling
    // position computed below.
    Par par = span.getParentContentElement();
    if (!par.canBeEdited(mUserRoles)) {
      return null;
    }
    // True for a ParPart or ParExtensionDef above the span that sits directly under the root, or
    // around which the caret is not at a boundary; only the end-user editor gets a result then,
    // from ParSplitOperator.computeParWithParts.
    if (isInNonEditableParPart(caretPosition, instance, span)) {
      if (endUsersEditor) {
        ParSplitOperator operator = new ParSplitOperator(mDocument, mUserRoles);
        return operator.computeParWithParts(caretPosition, instance, breakType);
      } else {
        return null;
      }
    }
    // Calculate the position after the paragraph.
    AbstractElement<?, ContainerChild, ?> containerElement =
        (AbstractElement<?, ContainerChild, ?>)par.getParent();
    // Position of the sibling after the paragraph; both the empty-paragraph insert index and the
    // after position derive from it.
    TreePosition position = new TreePosition(par);
    position.nextSibling();
    // Split element (potentially in tables, stories, etc.).
    Operation splitOperation = null;
    // The element split is used when the span is outside any ParPart, or when the caret is
    // strictly inside the paragraph text. At the very start or end of a paragraph inside a ParPart
    // no split is computed and an empty paragraph is added next to it instead; the same fallback
    // applies when the split operator returns null.
    if (ElementFinder.getParentElement(span, ParPart.class) == null
        || (!span.isOnParStart(caretPosition.getOffset())
        && !span.isOnParEnd(caretPosition.getOffset(), instance))) {
      ElementSplitOperator operator = new ElementSplitOperator(mDocument, mUserRoles, endUsersEditor);
      splitOperation =
          operator.compute(new TreePosition(caretPosition), new TreePosition(containerElement), instance);
    }
    // Create the operations needed to split the parent container.
    ComplexOperation operation;
    // Fallback when nothing was split: a new empty paragraph modelled on the current one is
    // inserted beside it.
    if (splitOperation == null) {
      TreePosition insertPosition = new TreePosition(position);
      insertPosition.firstChild();
      operation = new ComplexOperation(false, caretPosition, new TreePosition(insertPosition));
      TreePosition after;
      // The insert index comes from cutting a position to paragraph depth. With the paragraph at
      // [0,3] and the caret at its end, insertPosition is [0,4,0] and parPosition [0,4], so the
      // new paragraph follows; otherwise the caret path is cut to [0,3], the new paragraph goes
      // before the current one and that one moves down.
      if (span.isOnParEnd(caretPosition.getOffset(), instance)) {
        after = insertPosition;
      } else {
        after = caretPosition;
      }
      TreePosition parPosition = new TreePosition(after);
      parPosition.cut(position.length());
      Par newPar = createNewEmptyPar(span, par);
      // The break belongs to whichever paragraph comes second: the new one gets it directly on its
      // style when it follows, while the current paragraph needs an undoable style change when the
      // new one goes before it.
      if (breakType != null) {
        if (after == insertPosition) {
          newPar.getStyle().setProperty(ContentFlowProperties.BREAK_BEFORE, breakType);
        } else {
          operation.addOperation(par.changeStyleProperty(caretPosition, null,
              ContentFlowProperties.BREAK_BEFORE, breakType));
        }
      }
      // The span added by createNewEmptyPar is taken as the first child of the new paragraph.
      Span newSpan = (Span)newPar.getChildren().get(0);
      // In the end-user editor the new paragraph and its span ignore case correction and lose any
      // pending next-case correction, set directly on their styles rather than through an
      // operation.
      if (endUsersEditor) {
        clearCaseCorrectionStyle(newPar);
        clearCaseCorrectionStyle(newSpan);
      }
      operation.addOperation(containerElement.insertChild(parPosition, newPar));
    } else {
      // The break must go on the paragraph the split creates; its insert operation is searched
      // inside the nested split operation and its Par gets the property before anything executes.
      if (breakType != null) {
        AbstractElement.InsertOperation parOperation = getParInsertOperation((ComplexOperation)splitOperation);
        ((Par)parOperation.getElement()).getStyle()
            .setProperty(ContentFlowProperties.BREAK_BEFORE, breakType);
      }
      // The after position is the first child of the following paragraph; inside a Translation the
      // text lies one level deeper, so a second firstChild step is taken.
      TreePosition after = new TreePosition(position);
      after.firstChild();
      if (ElementFinder.getParentElement(span, Translation.class) != null) {
        after.firstChild();
      }
      operation = new ComplexOperation(false, caretPosition, after);
      operation.addOperation(splitOperation);
    }
    return operation;
  }

  /**
   * Builds a paragraph modelled on par without translations, id or any ContentFlowProperties, and
   * switches it to the paragraph's next style if one is defined. When span is given it adds a copy
   * of that span without hyperlink or id, holding one empty Text; with a null span no span is
   * added here.
   */
  static Par createNewEmptyPar(Span span, Par par) throws OperationFailedException {
    Par.Builder newParBuilder = Par.builder(null)
        .setElement(par)
        .setTemporary(false)
        .setTranslations(null)
        .setId(null)
        .clearStyleProperties(ContentFlowProperties.ALL);
    Par newPar = newParBuilder.build();
    // The style change is executed on newPar itself rather than on the document, since the
    // paragraph was built with a null parent.
    ParStyle nextStyle = par.checkNextStyle();
    if (nextStyle != null) {
      newPar.getStyle()
          .changeReferencedStyle(newPar, nextStyle, true)
          .execute(newPar);
    }
    // Callers that read the first child of the result, such as splitPar, pass a span so that child
    // exists.
    if (span != null) {
      Span newSpan = Span.builder(newPar)
          .setElement(span, true)
          .setTemporary(false)
          .setHyperlink(null)
          .setId(null)
          .build();
      Text.builder(newSpan).setText("").build();
    }
    return newPar;
  }

  /**
   * Walks up from the span and answers false as soon as it reaches a Par or runs out of parents,
   * so only parts between the span and its paragraph count. Because && binds tighter than ||, the
   * loop stops with true at the first ParPart or ParExtensionDef that sits directly under mRoot or
   * around which the caret is not at a boundary; other parts are passed over.
   */
  private boolean isInNonEditableParPart(
      TreePosition caretPosition, AbstractPartInstance instance, Span span) {
    Element current = span;
    do {
      current = current.getParent();
      if (current == null || current instanceof Par) {
        return false;
      }
    } while (!(current instanceof ParPart) && !(current instanceof ParExtensionDef)
        || (current.getParent() != mRoot
        && !isInsideParPart(current, span, caretPosition.getOffset(), instance)));
    return true;
  }

  /**
   * A caret counts as on the part's boundary only at offset 0 of the part's first span or at the
   * end of its last span. For a part with spans A and B, offset 0 of B or the end of A gives true,
   * while offset 0 of A or the end of B gives false.
   */
  private boolean isInsideParPart(
      Element part, Span span, int offset, AbstractPartInstance instance) {
    if (offset == 0) {
      if (ElementFinder.findFirstSpan(part) != span) {
        return true;
      }
    } else if (offset < span.length(instance) || ElementFinder.findLastSpan(part) != span) {
      return true;
    }
    return false;
  }

  /**
   * Depth-first over nested ComplexOperations, returning the first InsertOperation whose element
   * is a Par, or null when no paragraph insert is found.
   */
  private AbstractElement.InsertOperation getParInsertOperation(ComplexOperation operation) {
    for (Operation o : operation.getOperationList()) {
      if (o instanceof ComplexOperation) {
        AbstractElement.InsertOperation result = getParInsertOperation((ComplexOperation)o);
        if (result != null) {
          return result;
        }
      } else if (o instanceof AbstractElement.InsertOperation
          && ((AbstractElement.InsertOperation)o).getElement() instanceof Par) {
        return (AbstractElement.InsertOperation)o;
      }
    }
    return null;
  }

  /**
   * The existing element gets two undoable style changes added to operation, setting
   * IGNORE_CASE_CORRECTION and clearing NEXT_CASE_CORRECTION, while newElement receives the same
   * settings directly on its style, outside any operation.
   */
  static void clearCaseCorrection(
      TreePosition position,
      ContentElement element,
      ContentElement newElement,
      ComplexOperation operation)
      throws OperationFailedException {
    operation.addOperation(element.changeStyleProperty(
        position, null, TextCorrectionProperties.IGNORE_CASE_CORRECTION, Boolean.valueOf(true)));
    operation.addOperation(
        element.changeStyleProperty(position, null, TextCorrectionProperties.NEXT_CASE_CORRECTION,
            null));
    clearCaseCorrectionStyle(newElement);
  }

  /**
   * Null-tolerant; changes the style in place with no undo record.
   */
  static void clearCaseCorrectionStyle(ContentElement element) {
    if (element != null) {
      element.getStyle().setProperty(TextCorrectionProperties.IGNORE_CASE_CORRECTION, true);
      element.getStyle().clearProperty(TextCorrectionProperties.NEXT_CASE_CORRECTION);
    }
  }

  /**
   * Splits spans at both ends of a selection so it covers whole spans, and returns an executed
   * ComplexOperation whose after selection is remapped to the new spans. The end is split first
   * and executed at once, so the start is resolved against the changed tree. Text offsets within
   * the paragraph are saved before the splits and turned back into tree positions afterwards,
   * because paths shift. A failure at the start undoes the end split before the exception leaves.
   */
  @SuppressWarnings("unchecked")
  ComplexOperation splitText(TextSelection selection) throws OperationFailedException {
    // Split the element where the End-Position is located.
    Span endSpan = (Span)selection.getEndPosition().resolve(mDocument);
    if (!endSpan.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    Par endPar = endSpan.getParentContentElement();
    AbstractPartInstance endInstance = selection.getEndPositionInstance();
    // Paragraph text offset of the end, kept because tree paths shift with each split;
    // getSpanPosition maps it back near the end of the method.
    int endOffset = endPar.getTextPosition(selection.getEndPosition(), endInstance);
    // Executed immediately so the start position below is resolved against the split tree.
    Operation op1 = splitSpan(selection.getEndPosition(), selection.getEndPositionInstance(), false);
    if (op1 != null) {
      op1.execute(mDocument);
    }
    // Split the element where the Start-Position is located.
    Span span = (Span)selection.getStartPosition().resolve(mDocument);
    // Rolling back op1 keeps a denied start from leaving the end half split in the document.
    if (!span.canBeEdited(mUserRoles)) {
      if (op1 != null) {
        op1.undo(mDocument);
      }
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    Par par = span.getParentContentElement();
    ParElement spanParent = span.getSpanParent();
    // Null for text directly in the paragraph, otherwise the translation's language, so the offset
    // maps back into the same translation later.
    Language language = spanParent == par ? null : ((Translation)spanParent).getLanguage();
    AbstractPartInstance startInstance = selection.getStartPositionInstance();
    // Saved like endOffset, since the start path can change when op2 splits the start span.
    int startOffset = par.getTextPosition(selection.getStartPosition(), startInstance);
    Operation op2;
    try {
      op2 = splitSpan(selection.getStartPosition(), selection.getStartPositionInstance(), false);
      // No text split was needed at the start; if the caret lies inside a non-text item, the span
      // is split at that item's start instead.
      if (op2 == null) {
        op2 = checkSplitInNonTextItem(span, selection);
      }
    } catch (OperationFailedException e) {
      if (op1 != null) {
        op1.undo(mDocument);
      }
      throw e;
    }
    TreePosition start;
    if (op2 != null) {
      op2.execute(mDocument);
      // Recomputed from the saved offset in the same language, since the start span may now be two
      // spans.
      start = par.getSpanPosition(startOffset, language, startInstance);
    } else {
      // Without a start split the original start position still resolves correctly.
      start = selection.getStartPosition();
    }
    // Length of the span now holding the start; a start offset equal to a non-zero length means
    // the start sits at the span's end, and only when a split happened is such a start moved
    // forward below.
    int length = ((Span)start.resolve(mDocument)).length(startInstance);
    // Determine if the start position is at end of the span and there is no content between
    // the start and end position (all spans are empty in the selection text).
    // If the check is true set the start position to the start of the next span.
    if (op1 != null || op2 != null) {
      // For translated paragraphs the next-element lookups below run with the language context
      // pushed; popping it in the finally block keeps the registry balanced when an exception
      // escapes.
      if (par.hasTranslations()) {
        ContextRegistry.getInstance().push(TranslationLanguageContext.class,
            new TranslationLanguageContext(language == null ? Language.NONE : language));
      }
      try {
        // With no content between start and end, a start at the end of a non-empty span moves to
        // offset 0 of the next span found inside the closest common parent of both ends; a start
        // span of length 4 with offset 4 thus becomes offset 0 of the following span.
        if (!hasSelectionContent(selection)) {
          if (start.getOffset() == length && length != 0) {
            TreePosition parent =
                TreePosition.getClosestCommonParent(selection.getStartPosition(), selection.getEndPosition());
            span = ElementFinder.findNextElement(parent.resolve(mDocument), span, true);
            start = new TreePosition(span, 0);
          }
        }
        // Determine if the start position is at end of element and there is content after the start
        // position. If the check is true set the start position to the first span item of the next span.
        else if (start.getOffset() == length && length != 0) {
          // With content after it, the same end-of-span start moves to the next span without a
          // bounding parent.
          span = ElementFinder.findNextElement(span, true);
          start = new TreePosition(span, 0);
        }
      } finally {
        if (par.hasTranslations()) {
          ContextRegistry.getInstance().pop(TranslationLanguageContext.class);
        }
      }
    }
    spanParent = endSpan.getSpanParent();
    language = spanParent == endPar ? null : ((Translation)spanParent).getLanguage();
    // The end is remapped from its saved offset, in the language of its own span parent.
    TreePosition end = endPar.getSpanPosition(endOffset, language, endInstance);
    // The wrapper is executed while empty and op1 and op2 are added afterwards, since both already
    // ran.
    ComplexOperation operation =
        new ComplexOperation(false, selection, new TextSelection(
            start, end, selection.isForwardDirection(), startInstance, endInstance));
    operation.execute(mDocument);
    operation.addOperation(op1);
    operation.addOperation(op2);
    return operation;
  }

  /**
   * Returns a split operation only when the start lies strictly inside a non-Text item, splitting
   * at that item's first text position so the item stays whole. For a Data item covering span
   * offsets 5 to 8 and a caret at 6 the split happens at 5; a Text item or a caret on an item
   * boundary gives null.
   */
  private Operation checkSplitInNonTextItem(Span span, TextSelection selection)
      throws OperationFailedException {
    AbstractPartInstance startInstance = selection.getStartPositionInstance();
    Span.CharPosition charPosition = span
        .getCharPosition(selection.getStartPosition().getOffset(),
            selection.getStartPosition().isInclusive(), startInstance,
            selection.getStartPosition().getSpanItemId());
    SpanItem spanItem = span.getItems().get(charPosition.getItemIndex());
    if (charPosition.getItemOffset() > 0 && !(spanItem instanceof Text)) {
      int spanOffset = span.getItemTextStartPosition(spanItem, startInstance);
      return splitSpan(new TreePosition(span, spanOffset),
          selection.getStartPositionInstance(), false);
    }
    return null;
  }

  /**
   * True unless the end lies in the element right after the start element. When the start element
   * is the last one and a span, content exists only if the start offset is before that span's end.
   */
  private boolean hasSelectionContent(TextSelection selection) {
    Element element = selection.getStartPosition().resolve(mDocument);
    Element nextElement = ElementFinder.findNextElement(element, true);
    if (nextElement == null && element instanceof Span) {
      if (selection.getStartPosition().getOffset() < ((Span)element).length(selection.getStartPositionInstance())) {
        return true;
      } else {
        return false;
      }
    }
    return !selection.getEndPosition().equalElement(new TreePosition(nextElement));
  }

  /**
   * The split bound is the span's parent, so only the span at the position is divided and nothing
   * above it.
   */
  private Operation splitSpan(
      TreePosition position, AbstractPartInstance instance, boolean endUsersEditor)
      throws OperationFailedException {
    ElementSplitOperator operator = new ElementSplitOperator(mDocument, mUserRoles, endUsersEditor);
    TreePosition root = new TreePosition(position);
    root.parent();
    return operator.compute(new TreePosition(position), root, instance);
  }

  /**
   * Inserts span as a sibling of the span at the operator's caret: before it at offset 0, after it
   * at its end, and in the middle after splitting it, with the split placed first in the returned
   * operation. For a span of length 10 and offset 4, the span is split and the new one goes to the
   * next sibling index, between the halves. Nothing is executed here.
   */
  ComplexOperation insertSpan(Span span, AbstractPartInstance instance, boolean endUsersEditor)
      throws OperationFailedException {
    Operation subOperation = null;
    Span current = (Span)mPosition.resolve(mDocument);
    AbstractElement<?, ParChild, ?> parElement = (AbstractElement<?, ParChild, ?>)current.getParent();
    TreePosition after = new TreePosition(current);
    if (mPosition.getOffset() != 0 && mPosition.getOffset() != current.length(instance)) {
      subOperation = splitSpan(mPosition, instance, endUsersEditor);
      after.nextSibling();
    } else if (mPosition.getOffset() != 0) {
      after.nextSibling();
    }
    ComplexOperation operation = new ComplexOperation(false, mPosition, after);
    operation.addOperation(subOperation);
    operation.addOperation(parElement.insertChild(after, span));
    return operation;
  }

  /**
   * Dispatches on the parent kind and returns null for a parent that is neither a Marker nor a
   * Span; only the Span path passes the roles.
   */
  Operation insertSpanItem(SpanItem spanItem, SpanItemParent spanItemParent, int index,
      AbstractPartInstance currentInstance) throws OperationFailedException {
    if (spanItemParent instanceof Marker) {
      return ((Marker)spanItemParent).insertSpanItem(index, spanItem, currentInstance);
    } else if (spanItemParent instanceof Span) {
      return ((Span)spanItemParent).insertSpanItem(index, spanItem, currentInstance, null, mUserRoles);
    }
    return null;
  }

  /**
   * Dispatches on the type of the first element only: spans are merged at the caret, paragraphs
   * are merged and added after a split, a leading Numbering run goes through the numbering-aware
   * paragraph path, and anything else takes the generic parent search. Paragraph and numbering
   * inserts return null under a ParChild root. The result is then flagged for part instantiation
   * when any element holds parts.
   */
  Operation compute(List<Element> elements, AbstractPartInstance instance, boolean resolveParts)
      throws OperationFailedException {
    Element element = elements.get(0);
    Operation operation = null;
    if (element instanceof Span) {
      operation = computeSpanInsertion(mPosition, elements, instance, resolveParts);
    } else if (element instanceof Par) {
      if (mRoot instanceof ParChild) {
        return null;
      }
      operation = computeParInsertion(mPosition, elements, instance, resolveParts);
    } else if (element instanceof Numbering) {
      if (mRoot instanceof ParChild) {
        return null;
      }
      operation = computeParWithNumberingInsertion(mPosition, elements, instance, resolveParts);
    } else {
      operation = computeElementsInsertion(elements, instance, resolveParts);
    }
    return checkPartInsertion((AbstractOperation)operation, elements);
  }

  /**
   * A single element takes the full path with model insertion and parent search. Several elements
   * share one parent, the shallowest found for any of them, and the rest are inserted as
   * consecutive siblings after the first. When the first operation came back already executed, the
   * wrapper and every later insert are executed too, so the whole result is in one state.
   */
  private Operation computeElementsInsertion(List<Element> elements, AbstractPartInstance instance,
      boolean resolveParts) throws OperationFailedException {
    int size = elements.size();
    // Handle the (most common) case of a single element list.
    if (elements.size() == 1) {
      return computeElementInsertion(mPosition, elements.get(0), instance, resolveParts);
    }
    // Find the insertion point parent container element for all elements in the list.
    AbstractElement parent = findElementsParent(mPosition.resolve(mDocument), elements);
    // modelInsertion is false here, so no parts are resolved for a multi-element insert and no
    // ElementInsertionContext is pushed.
    Operation first =
        computeElementInsertion(mPosition, elements.get(0), parent, instance, resolveParts, false);
    if (first == null) {
      // No suitable insertion found for the first element.
      return null;
    }
    // An executed first result arises when part resolution already ran; the later inserts must
    // then be executed to match it.
    boolean executed = ((AbstractOperation)first).isExecuted();
    ComplexOperation wrapper = new ComplexOperation(false, mPosition, null);
    if (executed) {
      wrapper.execute(mDocument);
    }
    wrapper.addOperation(first); // wrapper does the undo...
    // Insert the other elements at the parent computed for the first element.
    TreePosition position = new TreePosition(first instanceof ComplexOperation
        ? ((ComplexOperation)first).getAfterPosition() : first.getPosition());
    // Starting from where the first insert landed, each further element goes to the next sibling
    // index, so a first insert ending at [0,2] puts the next two at [0,3] and [0,4]; a fresh
    // TreePosition per step keeps each insert's position apart from the one advanced next.
    for (int i = 1; i < size; i++) {
      position.nextSibling(); // Insert elements with increasing sibling numbers.
      Operation subOperation = parent.insertChild(position, elements.get(i));
      if (executed) {
        subOperation.execute(mDocument); // wrapper already executed...
      }
      wrapper.addOperation(subOperation);
      // Assume that element was inserted at given position with offset 0.
      position = new TreePosition(position);
    }
    // The last insert position becomes the caret after the whole group.
    wrapper.setAfterPosition(position);
    return wrapper;
  }

  /**
   * Spans and paragraphs reuse the list path; a Table goes to computeTableInsertion, which lays
   * its cells over the existing table when the caret is inside a cell; everything else takes the
   * generic parent search. Part instantiation is checked on the result in each branch.
   */
  Operation compute(Element element, AbstractPartInstance instance, boolean resolveParts)
      throws OperationFailedException {
    if (element instanceof Span || element instanceof Par) {
      return compute(Collections.singletonList(element), instance, resolveParts);
    } else if (element instanceof Table) {
      return checkPartInsertion((AbstractOperation)computeTableInsertion(mPosition, (Table)element,
          instance), element);
    } else {
      return checkPartInsertion(
          (AbstractOperation)computeElementInsertion(mPosition, element, instance, resolveParts),
          element);
    }
  }

  /**
   * Flags the operation for part instantiation once any element holds parts, stopping at the first
   * hit; a null operation is passed through.
   */
  private Operation checkPartInsertion(AbstractOperation operation, List<Element> elements) {
    if (operation != null) {
      for (Element element : elements) {
        checkPartInsertion(operation, element);
        if (operation.isInstantiationRequired()) {
          break;
        }
      }
    }
    return operation;
  }

  /**
   * An operation already requiring instantiation is left alone; otherwise it is flagged when
   * ElementFinder.getParts finds any part in the element.
   */
  private Operation checkPartInsertion(AbstractOperation operation, Element element) {
    if (operation != null && !operation.isInstantiationRequired()
        && !Utils.isEmpty(ElementFinder.getParts(element, true, true))) {
      operation.setInstantiate(true);
    }
    return operation;
  }

  /**
   * Inserts a SpanItem, or a List of items and elements, at the operator's caret.
   */
  Operation computeSpanItem(Object toInsert, AbstractPartInstance instance, boolean endUsersEditor)
      throws OperationFailedException {
    return computeSpanItemInsertion(mPosition, toInsert, instance, endUsersEditor);
  }

  /**
   * Resolves the span at position, splits a Text item around the caret or snaps to the edge of a
   * non-text item, then inserts items at consecutive indexes starting after the item left of the
   * caret. A Marker at the caret is handed to computeMarkerSpanItemInsertion. Nothing is executed;
   * an empty result yields null, and the end-user editor puts a case-correction change first.
   */
  @SuppressWarnings("unchecked")
  private Operation computeSpanItemInsertion(TreePosition position, Object toInsert,
      AbstractPartInstance instance, boolean endUsersEditor)
      throws OperationFailedException {
    Span span = (Span)position.resolve(mDocument);
    if (!span.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    // If the Span is not empty and the position is inside the item split it at position first.
    ComplexOperation operation = new ComplexOperation(false, position, null);
    // Index of the item at the caret; with the caret at offset 3 inside the first Text item this
    // is 0, which becomes 1 below, the slot after the first half of the split.
    int itemIndex = span.getItemIndex(position.getOffset(), instance, position.getSpanItemId());
    // An empty span has no item to split or snap to, so the computed index is used as it is.
    if (span.getItemCount() > 0) {
      SpanItem targetSpanItem = span.getItems().get(itemIndex);
      if (targetSpanItem instanceof Text) {
        ElementSplitOperator operator =
            new ElementSplitOperator(mDocument, mUserRoles);
        Operation splitSpanItemOperation =
            operator.computeSpanItem(new TreePosition(position), instance);
        if (splitSpanItemOperation != null) {
          operation.addOperation(splitSpanItemOperation);
        }
      } else if (targetSpanItem instanceof Marker) {
        operation.addOperation(
            computeMarkerSpanItemInsertion(position, (Marker)targetSpanItem, toInsert, instance));
        return operation.getOperationList().size() == 0 ? null : operation;
      } else {
        // Non-text items are never split: the caret snaps to the item's start when it was at
        // offset 0, otherwise to its end. For an item covering span offsets 5 to 7 and a caret at
        // 6, position becomes 7.
        int itemTextStartPosition = span.getItemTextStartPosition(targetSpanItem, instance);
        position = new TreePosition(span, position.getOffset() == 0
            ? itemTextStartPosition
            : itemTextStartPosition
            + targetSpanItem.length(instance, span.getStyle().getLanguage()));
      }
      // Any caret past offset 0 inserts after the item on its left, whether that is the first half
      // of a split text or a whole non-text item.
      if (position.getOffset() != 0) {
        itemIndex ++;
      }
    }
    if (toInsert instanceof SpanItem) {
      operation.addOperation(span.insertSpanItem(itemIndex, (SpanItem)toInsert, instance, position, mUserRoles));
    } else if (toInsert instanceof List) {
      // List items go in at rising indexes, and the position advances by each item's length in the
      // span's language so the next one lands right behind it; Element entries take the generic
      // insertion at the current position.
      for (Object item : (List<Object>)toInsert) {
        if (item instanceof SpanItem) {
          if (item instanceof Data) {
            ((SpanItem)item).reparentSpanItem(span);
          }
          operation.addOperation(span.insertSpanItem(itemIndex++, (SpanItem)item, instance, position, mUserRoles));
          position =
              new TreePosition(span, position.getOffset() + ((SpanItem)item).length(instance, span.getStyle().getLanguage()));
        } else if (item instanceof Element) {
          Operation op = computeElementInsertion(position, (Element)item, instance, false);
          operation.addOperation(op);
        }
      }
    }
    // Nothing to insert and no split means no operation.
    if (operation.isEmpty()) {
      return null;
    }
    // Index 0 makes the case-correction change run before the split and the inserts.
    if (endUsersEditor) {
      operation.addOperation(0, span.changeStyleProperty(position, null,
          TextCorrectionProperties.IGNORE_CASE_CORRECTION, Boolean.valueOf(true)));
    }
    return operation;
  }

  /**
   * Finds the marker child holding the caret by walking its items with running span offsets,
   * splits a Text child there or moves the insert point to the end of a non-text child, then
   * inserts into the marker after it. For a marker at offset 4 holding Text 4 to 7 and Data 7 to 9
   * with a caret at 8, the Data item matches, insertOffset becomes 9 and the new item goes to
   * index 2.
   */
  @SuppressWarnings("unchecked")
  private Operation computeMarkerSpanItemInsertion(TreePosition position, Marker parent,
      Object toInsert, AbstractPartInstance instance) throws OperationFailedException {
    ComplexOperation operation = new ComplexOperation(false, position, null);
    int markerTextStartPosition = parent.getSpan().getItemTextStartPosition(parent, instance);
    int insertOffset = position.getOffset();
    int itemStartPosition = markerTextStartPosition;
    ItemList<SpanItem> items = parent.getItems();
    int targetIndex = -1;
    for (SpanItem spanItem : items) {
      Language language = parent.getSpan().getStyle().getLanguage();
      int itemEndPosition = itemStartPosition + spanItem.length(instance, language);
      // Because && binds tighter than ||, an item is skipped when the caret lies past the marker's
      // end, or when the caret is not within (start, end] of the item and is not at offset 0; at
      // offset 0 the first item is taken.
      if ((insertOffset > markerTextStartPosition + parent.length(instance, language))
          || (!(itemStartPosition < insertOffset && itemEndPosition >= insertOffset))
          && (position.getOffset() != 0)) {
        itemStartPosition = itemEndPosition;
        continue;
      }
      targetIndex = items.indexOf(spanItem);
      if (!(spanItem instanceof Text)) {
        insertOffset = itemEndPosition;
      } else {
        ElementSplitOperator operator =
            new ElementSplitOperator(mDocument, mUserRoles);
        Operation splitSpanItemOperation = operator.computeMarkerSpanItem(new TreePosition(position), parent,
            targetIndex, insertOffset - itemStartPosition, instance);
        if (splitSpanItemOperation != null) {
          operation.addOperation(splitSpanItemOperation);
        }
      }
      break;
    }
    // Index 0 when both the marker and the caret are at span offset 0, otherwise the slot after
    // the matched item; when no item matched, targetIndex is still -1 and this also gives 0.
    targetIndex = ((markerTextStartPosition == 0) && (insertOffset == 0))
        ? 0 : targetIndex + 1;
    TreePosition insertTreePosition = new TreePosition(parent.getSpan(), insertOffset);
    if (toInsert instanceof SpanItem) {
      operation.addOperation(
          parent.insertSpanItem(insertTreePosition, targetIndex, (SpanItem)toInsert, instance));
    } else if (toInsert instanceof List) {
      // Each list item is inserted at the next index, with the span offset moved on by its length
      // so the following item lands behind it.
      for (Object item : (List<?>)toInsert) {
        SpanItem spanItem = (SpanItem)item;
        operation.addOperation(
            parent.insertSpanItem(insertTreePosition, targetIndex, spanItem, instance));
        targetIndex++;
        insertTreePosition =
            new TreePosition(parent.getSpan(), insertTreePosition.getOffset()
                + spanItem.length(instance, parent.getSpan().getStyle().getLanguage()));
      }
    }
    return operation.unwind();
  }

  /**
   * Merges spans into the span at position. An empty current span is deleted and replaced by the
   * spans. A single span of identical style is merged into the current span's items. Otherwise the
   * current span is split, leading spans of identical style are merged into its first half and the
   * rest become siblings between the halves. The result is not executed; its after position is at
   * the end of the inserted content.
   */
  private ComplexOperation computeSpanInsertion(TreePosition position, List<Element> spans,
      AbstractPartInstance instance, boolean endUsersEditor)
      throws OperationFailedException {
    Span span = (Span)position.resolve(mDocument);
    if (!span.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    AbstractElement<?, ParChild, ?> parElement = (AbstractElement<?, ParChild, ?>)span.getParent();
    boolean empty = span.isEmpty(instance);
    Operation beforeInsert = null;
    List<Operation> operations = new ArrayList<Operation>();
    int insertedLength = 0;
    // If the current span is empty replace it with the inserted spans.
    if (empty) {
      if (!spans.isEmpty()) {
        // The delete comes first in the result, so the spans are inserted at the index the empty
        // span held.
        beforeInsert = parElement.deleteChild(span);
      }
    } else {
      // Only a non-empty current span gets the case-correction flag, since an empty one is
      // deleted.
      if (endUsersEditor) {
        operations.add(span.changeStyleProperty(position, null,
            TextCorrectionProperties.IGNORE_CASE_CORRECTION, Boolean.valueOf(true)));
      }
      // Copied because insertStartSpans and clear remove entries, and the caller's list can be
      // immutable, such as the singleton list built by compute(Element).
      spans = new ArrayList<Element>(spans);
      // Merge into the span or split at the position and insert into parent.
      if (spans.size() == 1 && spans.get(0) instanceof Span
          && haveSameStyle(span, spans.get(0))) {
        // One span of the same style is merged whole, so no siblings remain to insert and the
        // after position stays in the current span.
        insertedLength = insertSingleSpan((Span)spans.get(0), operations, position,
            instance, span);
        spans.clear();
      } else {
        // The split is placed before the merges in the final operation, so merged items are
        // appended to the first half; at offset 0 nothing is merged and all spans go in front of
        // the current span.
        beforeInsert = splitSpan(position, instance, endUsersEditor);
        if (position.getOffset() != 0) {
          insertedLength = insertStartSpans(spans, operations, position, instance, span);
        }
      }
    }
    TreePosition after;
    if (spans.isEmpty()) {
      // Everything was merged, so the caret moves along the current span by the inserted length;
      // offset 3 plus 5 merged characters gives 8.
      after = new TreePosition(span, position.getOffset() + insertedLength);
    } else {
      // Compute end position and insert items after the group.
      after = new TreePosition(position);
      // The end offset is the length of the last span inside the final element; any exception
      // here, such as the element holding no span, leaves offset 0.
      try {
        after.setOffset(ElementFinder.findLastSpan(spans.get(spans.size() - 1)).length(instance));
      } catch (Exception e) {
        after.setOffset(0);
      }
      insertEndSpans(parElement, spans, operations, position, after);
    }
    ComplexOperation operation = new ComplexOperation(false, position, after);
    operation.addOperation(beforeInsert);
    operation.addOperations(operations);
    return operation;
  }

  /**
   * A text-only span is inserted as plain text at the caret and its text length is returned.
   * Otherwise its items are copied into the current span; a caret inside an item that is not at
   * the span's end splits that item, and the items go after its left part. Items are inserted last
   * to first at one index, so with X and Y at index 2, Y goes in first and X then pushes it to 3,
   * keeping the order X, Y.
   */
  private int insertSingleSpan(Span toInsert, List<Operation> operations,
      TreePosition position, AbstractPartInstance instance, Span span)
      throws OperationFailedException {
    // Insert text only spans as plain text into the current span.
    if (toInsert.isTextOnly()) {
      String text = toInsert.getText(null);
      operations.add(span.modifyText(position, text, instance, mUserRoles));
      return text.length();
    } else {
      Span.CharPosition charPosition = span.getCharPosition(position.getOffset(), true, instance,
          position.getSpanItemId());
      int index = charPosition.getItemIndex();
      // At the span end, or on an item boundary, no split is needed; an item offset above 0 still
      // means insertion goes after the item containing the caret.
      if (charPosition.getItemOffset() != 0 && position.getOffset() != span.length(instance)) {
        index++;
        ElementSplitOperator operator = new ElementSplitOperator(mDocument, mUserRoles);
        operations.add(operator.computeSpanItem(position, instance));
      } else {
        if (charPosition.getItemOffset() > 0) {
          index++;
        }
      }
      for (int i = toInsert.getItemCount() - 1; i >= 0; i--) {
        operations.add(span.insertSpanItem(index, toInsert.getItems().get(i), instance, position, mUserRoles));
      }
    }
    return toInsert.length(instance);
  }

  /**
   * Consumes spans from the front of the list while they share the current span's style, merging
   * each into it and removing it from the list; the first differing element stops the run. Returns
   * the total merged length so the caller can place the caret.
   */
  private int insertStartSpans(List<Element> spans, List<Operation> operations,
      TreePosition position, AbstractPartInstance instance, Span span) throws OperationFailedException {
    int length = 0;
    boolean inserted = false;
    for (Iterator<Element> iterator = spans.iterator(); iterator.hasNext();) {
      Element element = iterator.next();
      if (!(element instanceof Span) || !haveSameStyle(span, element)) {
        break;
      }
      // Only the first merged span has its leading Text joined into the existing text; later spans
      // are appended item by item.
      insertSpanItems(span, (Span)element, operations, position, instance, inserted);
      iterator.remove();
      inserted = true;
      length += ((Span)element).length(instance);
    }
    return length;
  }

  /**
   * Styles count as equal when they are of the same class, have equal names and parent names,
   * nulls included, and the same local property values; anything other than a ContentElement never
   * matches.
   */
  private boolean haveSameStyle(ContentElement original, Element current) {
    if (current instanceof ContentElement) {
      Style style1 = original.getStyle();
      Style style2 = ((ContentElement)current).getStyle();
      if (style1.getClass() != style2.getClass())
        return false;
      if (!Utils.nullEqual(style1.getName(), style2.getName()))
        return false;
      if (!Utils.nullEqual(style1.getParentName(), style2.getParentName()))
        return false;
      return style1.getLocalPropertyValues().equalProperties(style2.getLocalPropertyValues());
    }
    return false;
  }

  /**
   * For the first merged span a leading Text is inserted as text at the caret through an inclusive
   * copy of the position, leaving the shared position object as it is, and the loop then starts at
   * the second item. All other items are added with index -1.
   */
  private void insertSpanItems(Span target, Span source, List<Operation> operations,
      TreePosition position, AbstractPartInstance instance, boolean inserted)
      throws OperationFailedException {
    int index = 0;
    if (!inserted) {
      SpanItem first = source.getItems().get(0);
      if (first instanceof Text) {
        if (!position.isInclusive()) {
          position = new TreePosition(position);
          position.setInclusive(true);
        }
        operations.add(target.modifyText(position, ((Text)first).getText(), instance, mUserRoles));
        index = 1;
      }
    }
    for (; index < source.getItemCount(); index++) {
      operations.add(target.insertSpanItem(-1, source.getItems().get(index), instance,
          position, mUserRoles));
    }
  }

  /**
   * Inserts the remaining spans as siblings of the current span, before it at offset 0 and after
   * it otherwise, each at the same index in reverse order so they keep their order. after moves
   * one sibling per span and ends on the last inserted span: at offset 0 with the current span at
   * index 2 and spans A and B, after goes from 2 to 1 and then to 3, which is B, while the old
   * span is now at 4.
   */
  private void insertEndSpans(AbstractElement<?, ParChild, ?> parent, List<Element> spans,
      List<Operation> operations, TreePosition position, TreePosition after) {
    int insertionIndex;
    if (position.getOffset() == 0) {
      insertionIndex = position.getLastChildIndex();
      // Insert before the current span if at its start.
      after.prevSibling();
    } else {
      insertionIndex = position.getLastChildIndex() + 1;
    }
    for (int i = spans.size() - 1; i >= 0; i--) {
      operations.add(parent.insertChild(insertionIndex, (ParChild)spans.get(i)));
      after.nextSibling();
    }
    adjustEndPosition(after, spans.get(spans.size() - 1));
  }

  /**
   * When the inserted element is not itself a span, the path is extended from the element down to
   * its last span and the offset is kept. Only the part of the span's path below the element is
   * appended, so the element's own location does not matter; an element holding no span leaves the
   * position unchanged.
   */
  private void adjustEndPosition(TreePosition position, Element element) {
    Span last = ElementFinder.findLastSpan(element);
    if (element == last) {
      return;
    }
    if (last != null) {
      int offset = position.getOffset();
      TreePosition lastPosition = new TreePosition(last);
      TreePosition elementPosition = new TreePosition(element);
      int length = elementPosition.length();
      for (int i = 0; i < lastPosition.length() - length; i++) {
        position.addChild(lastPosition.getPosition(length + i));
      }
      position.setOffset(offset);
    }
  }

  /**
   * Inserts paragraphs at a caret inside a paragraph. At the paragraph end the caret path is only
   * moved to the following paragraph; otherwise the paragraph is split first. The first
   * paragraph's children are merged at the caret, its translations adopted and, at the paragraph
   * start, its numbering reference copied; the others become container siblings after it. Each
   * step executes as it goes and all are undone in reverse on any exception; the returned wrapper
   * is executed.
   */
  private Operation computeParInsertion(TreePosition position, List<Element> pars,
      AbstractPartInstance instance, boolean endUsersEditor)
      throws OperationFailedException {
    // Determine if the current position is at the start or end position inside the paragraph.
    // If the check is not true split the paragraph at the position (new paragraph after).
    Span span = (Span)position.resolve(mDocument);
    if (!span.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    boolean parStart = span.isOnParStart(position.getOffset());
    AbstractElement<?, ContainerChild, ?> container =
        (AbstractElement<?, ContainerChild, ?>)span.getParentContentElement().getParent();
    List<Operation> operations = new ArrayList<Operation>();
    // Several paragraphs add container children, so the container must be editable too; a single
    // paragraph only changes the current one.
    if (pars.size() > 1 && !container.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    try {
      // Split the current paragraph at the position if the position is not at the end.
      TreePosition parPosition = new TreePosition((Element)span.getParentContentElement());
      boolean parEnd = span.isOnParEnd(position.getOffset(), instance);
      TreePosition after;
      if (parEnd) {
        // With the paragraph at [0,3] and the caret at [0,3,1], the paragraph-level index becomes
        // 4, giving [0,4,1] at offset 0, just past the paragraph.
        after = new TreePosition(position);
        int index = parPosition.length() - 1;
        after.setPosition(index, after.getPosition(index) + 1);
        after.setOffset(0);
      } else {
        // splitPar returns null when the paragraph or its part cannot be edited, reported as
        // denied access; the split runs immediately so the following steps see two paragraphs.
        Operation subOperation = splitPar(position, instance, null, endUsersEditor);
        if (subOperation == null) {
          throw new OperationFailedException(
              DOMMessagesService.Instance.get().elementModification_AccessDenied());
        }
        after = subOperation.execute(mDocument);
        operations.add(subOperation);
      }
      // Insert the first paragraph into the current paragraph. Translations are adopted as a whole.
      Par first = (Par)pars.get(0);
      Par target = span.getParentContentElement();
      Operation subOperation =
          insertSpansFromPar(position, first, instance, endUsersEditor);
      subOperation.execute(mDocument);
      operations.add(subOperation);
      addTranslationsContent(first, target, operations);
      // Check the numbering reference of the par and the target if the position is at the start
      // position.
      if (parStart) {
        // At the paragraph start the inserted paragraph's numbering id and level are copied onto
        // the paragraph at the caret, and the change runs at once.
        checkNumberingRef(position, first, operations, true);
      }
      // If there is more than one paragraph to add insert all paragraph after the first one.
      if (pars.size() > 1) {
        // With three paragraphs and the caret splitting [0,3], after points into [0,4];
        // insertionIndex is 4, after is cut to [0,4], the two extra paragraphs land at 4 and 5,
        // and after advances to [0,6], the split-off half.
        int insertionIndex = after.getPosition(parPosition.length() - 1);
        after.cut(parPosition.length());
        // Insert paragraphs in reverse order at the same index to keep order
        for (int i = pars.size() - 1; i > 0; i--) {
          subOperation = container.insertChild(insertionIndex, (ContainerChild)pars.get(i));
          subOperation.execute(mDocument);
          operations.add(subOperation);
          after.nextSibling();
        }
      }
      after = getParInsertionAfterPosition(after, parEnd, pars, instance, position, container);
      ComplexOperation operation = new ComplexOperation(false, position, after);
      // The wrapper is executed while empty because every child already ran.
      operation.execute(mDocument);
      operation.addOperations(operations);
      return operation;
    } catch (Exception e) {
      // Undo runs newest first so each step is reversed against the tree state it produced.
      for (int i = operations.size() - 1; i >= 0; i--) {
        operations.get(i).undo(mDocument);
      }
      throw e;
    }
  }

  /**
   * Each translation of the inserted paragraph is adopted into the target; adoptions that return
   * null are skipped, the others run at once and are kept for rollback.
   */
  private void addTranslationsContent(Par first, Par target, List<Operation> operations)
      throws OperationFailedException {
    if (first.hasTranslations()) {
      for (Translation translation : first.getTranslations()) {
        Operation translationOperation = target.adoptTranslation(translation);
        if (translationOperation != null) {
          translationOperation.execute(mDocument);
          operations.add(translationOperation);
        }
      }
    }
  }

  /**
   * Copies the numbering id and level of par onto the paragraph enclosing position, executing it
   * when asked; a paragraph without a numbering reference changes nothing and yields null.
   */
  private Operation checkNumberingRef(TreePosition position, Par par,
      List<Operation> operations, boolean execute) throws OperationFailedException {
    // Set the numbering reference of the par on the par at position.
    NumberingRef ref = par.getNumberingRef();
    if (ref != null) {
      Operation operation = ElementFinder.getParentElement(position.resolve(mDocument), Par.class)
          .addNumberingRef(ref.getNumberingId(), ref.getLevel());
      if (execute) {
        operation.execute(mDocument);
      }
      operations.add(operation);
      return operation;
    }
    return null;
  }

  /**
   * At a paragraph end the caret goes to the end of the last inserted paragraph's last span when
   * that paragraph now sits in the container, as with several paragraphs; a single paragraph was
   * merged into the current one, so the caret goes to the end of the current paragraph. After a
   * split it goes to the first span of the element at after, the paragraph following the inserted
   * ones. Without a span the element itself is used.
   */
  private TreePosition getParInsertionAfterPosition(TreePosition after, boolean parEnd, List<Element> pars,
      AbstractPartInstance instance, TreePosition originalPosition, AbstractElement<?, ContainerChild, ?> container) {
    if (parEnd) {
      Element last = pars.get(pars.size() - 1);
      Span span = ElementFinder.findLastSpan(last);
      boolean isChild = ElementFinder.hasParent(span, container);
      if (isChild) {
        return span == null ? new TreePosition(last) : new TreePosition(span, span.length(instance));
      } else {
        Par par = ElementFinder.getParentElement(originalPosition.resolve(mDocument), Par.class);
        span = ElementFinder.findLastSpan(par);
        return span == null ? new TreePosition(last) : new TreePosition(span, span.length(instance));
      }
    } else {
      Element last = after.resolve(mDocument);
      Span span = ElementFinder.findFirstSpan(last);
      return span == null ? new TreePosition(last) : new TreePosition(span);
    }
  }

  /**
   * Leading Numbering elements are added to the enclosing container when it does not already
   * define that id; the first other element and everything after it are inserted as paragraphs.
   * Returns null without a container or when nothing was built.
   */
  private Operation computeParWithNumberingInsertion(TreePosition position, List<Element> elements,
      AbstractPartInstance instance, boolean endUsersEditor)
      throws OperationFailedException {
    Operation parInsertion = null;
    List<Operation> numberingOperations = new ArrayList<>();
    ContainerElement container = ElementFinder.getParentContainerElement(position.resolve(mDocument));
    if (container == null) {
      return null;
    }
    // Handle each element separately since numbering operations can happen anywhere while
    // the par operation performs a compound operation for all elements to be inserted and
    // may not be executed earlier than the numbering operations.
    for (int i = 0; i < elements.size(); i++) {
      Element element = elements.get(i);
      if (!(element instanceof Numbering)) {
        parInsertion = computeParInsertion(
            position, elements.subList(i, elements.size()), instance, endUsersEditor);
        break;
      }
      Operation operation = computeNumberingInsertion((Numbering)element, container);
      if (operation != null) {
        numberingOperations.add(operation);
      }
    }
    return wrapParInsertion(parInsertion, numberingOperations, position);
  }

  /**
   * Returns an unexecuted insert at child index 0 for a numbering id unknown to the container, or
   * null when it is known or the container is not an AbstractElement.
   */
  private Operation computeNumberingInsertion(Numbering numbering, ContainerElement container) {
    Numbering num = ElementFinder.getNumberingFor(container, numbering.getId());
    if (num == null && container instanceof AbstractElement) {
      return ((AbstractElement)container).insertChild(0, numbering);
    }
    return null;
  }

  /**
   * Combines both results: null when neither exists, a wrapper over the numbering inserts alone,
   * the paragraph result alone, or a wrapper holding both.
   */
  private Operation wrapParInsertion(
      Operation parInsertion, List<Operation> numberingOperations, TreePosition position)
      throws OperationFailedException {
    if (parInsertion == null) {
      if (numberingOperations.isEmpty()) {
        return null;
      }
      ComplexOperation operation =
          new ComplexOperation(false, position,
              NumberingOperator.updatePosition(numberingOperations, position));
      operation.addOperations(numberingOperations);
      return operation;
    }
    if (numberingOperations.isEmpty()) {
      return parInsertion;
    }
    // The after position of the paragraph insert is adjusted by NumberingOperator.updatePosition
    // for the numbering inserts.
    TreePosition after = parInsertion instanceof ComplexOperation
        ? ((ComplexOperation)parInsertion).getAfterPosition() : parInsertion.getPosition();
    ComplexOperation operation = new ComplexOperation(false, position,
        NumberingOperator.updatePosition(numberingOperations, after));
    // computeParInsertion returns an executed wrapper, so the numbering inserts are executed here
    // to bring the whole result into one state.
    boolean executed = ((AbstractOperation)parInsertion).isExecuted();
    if (executed) {
      operation.execute(mDocument);
    }
    for (Operation o : numberingOperations) {
      if (executed) {
        o.execute(mDocument);
      }
      operation.addOperation(o);
    }
    // The paragraph operation goes to the front of the list, matching the order in which things
    // ran.
    operation.addOperation(0, parInsertion);
    return operation;
  }

  /**
   * A PartRef marks a model insertion. ElementInsertionContext is pushed for the parent search and
   * insert computation and popped in finally, so it stays balanced when an exception escapes.
   */
  private Operation computeElementInsertion(TreePosition position, Element element,
      AbstractPartInstance instance, boolean resolveParts) throws OperationFailedException {
    Element current = position.resolve(mDocument);
    boolean modelInsertion = element instanceof PartRef;
    try {
      ContextRegistry.getInstance().push(ElementInsertionContext.class,
          new ElementInsertionContext(modelInsertion));
      AbstractElement parent = findElementParent(position, current, instance, element, modelInsertion);
      return computeElementInsertion(position, element, parent, instance, resolveParts, modelInsertion);
    } finally {
      ContextRegistry.getInstance().pop(ElementInsertionContext.class);
    }
  }

  /**
   * When parent encloses the caret, the parent's child holding the caret is split there and the
   * element goes right after the first half, unless splitting is skipped; then an index next to
   * that child is used. When parent does not enclose the caret, the element goes first or last
   * among its children. Without a parent, table and row children get a default table. Model
   * insertions with resolveParts resolve parts below parent first and then return an executed
   * result; otherwise nothing runs.
   */
  private Operation computeElementInsertion(TreePosition position, Element element,
      AbstractElement parent, AbstractPartInstance instance, boolean resolveParts, boolean modelInsertion)
      throws OperationFailedException {
    TreePosition initialPosition = position;
    Element current = position.resolve(mDocument);
    if (parent != null) {
      if (!modelInsertion) {
        // Numbering definitions already reachable from the caret are removed from the element
        // before insertion.
        checkExistingNumberings(current, element);
      }
      TreePosition parentPosition = new TreePosition(parent);
      ComplexOperation resolveOperation = null;
      if (modelInsertion && resolveParts) {
        resolveOperation =
            new PartResolveOperator().resolveParts(mDocument, parentPosition, null);
        // Resolving parts can rebuild the tree, so both positions are rebuilt from the parent and
        // current element objects, keeping the offset, inclusiveness and span item id of the
        // original caret.
        if (resolveOperation != null) {
          parentPosition = new TreePosition(parent);
          position = new TreePosition(current, position.getOffset(), position.isInclusive());
          position.setSpanItemId(initialPosition.getSpanItemId());
        }
      }
      int childIndex;
      // parent lies on the caret's path; childIndex is the index of the parent's child that leads
      // to the caret.
      if (parentPosition.isInParentTreeOf(initialPosition)) {
        childIndex = position.getPosition(parentPosition.length());
        // Check if the child index is less than 0 for special cases like Note.
        boolean shouldSplit = shouldSplitElement(element) && childIndex >= 0;
        // Do not split and add as next child if position is at end of the container.
        if (shouldSplit) {
          // Splitting is skipped when the caret is at the end of the last span of that child,
          // where the element can simply follow it.
          Element neighbor = new TreePosition(parentPosition, childIndex).resolve(mDocument);
          Span span = ElementFinder.findLastSpan(neighbor);
          // If position is at end of element add element as next sibling
          // instead of splitting the element.
          shouldSplit = current != span || position.getOffset() != span.length(instance);
        }
        // Compute split of the container. Handle undo for the resolveOperation in case of a
        // failed split.
        Operation splitOperation = null;
        if (shouldSplit) {
          try {
            // A failed split undoes the already executed part resolution before the exception
            // propagates.
            splitOperation = computeSplit(position, parentPosition, instance, modelInsertion);
          } catch (OperationFailedException e) {
            if (resolveOperation != null) {
              resolveOperation.undo(mDocument);
            }
            throw e;
          }
        }
        if (splitOperation == null) {
          // Compute the child index to insert at if no split is executed.
          childIndex = getNoSplitInsertIndex(
              position, element, parent, current, instance, shouldSplit, modelInsertion, childIndex);
          return getInsertElementOperation(
              position, element, parent, initialPosition, parentPosition, resolveOperation,
              childIndex);
        } else {
          // Note: Do not check part insertion here!
          // It is done in calling parent method.
          TreePosition insertPosition = new TreePosition(parentPosition, childIndex + 1);
          insertPosition.setOffset(Integer.MAX_VALUE);
          // childIndex + 1 is the slot after the first half of the split child; with parts
          // resolved, resolve, split and insert run here in that order, otherwise the wrapper is
          // returned unexecuted.
          ComplexOperation operation = new ComplexOperation(false, position, insertPosition);
          Operation insertOperation = parent.insertChild(insertPosition, element);
          if (resolveOperation != null) {
            operation.execute(mDocument);
            operation.addOperation(resolveOperation);
            splitOperation.execute(mDocument);
            insertOperation.execute(mDocument);
          }
          operation.addOperation(splitOperation);
          operation.addOperation(insertOperation);
          return operation;
        }
      } else {
        if (parent instanceof SectionElement) {
          // Insert a Container instance if a section element is the parent and element
          // is not a section child.
          if (!(element instanceof SectionChild)) {
            AbstractElement container = (AbstractElement)Container.builder(null).build();
            container.addChild(element);
            ((AbstractElement)element).reparent(container);
            element = container;
          }
        }
        // When the parent lies after the caret in tree order the element becomes its first child,
        // otherwise its last.
        childIndex = parentPosition.compareTo(initialPosition) > 0 ? 0 : parent.getChildCount();
        return getInsertElementOperation(position, element, parent, initialPosition,
            parentPosition, resolveOperation, childIndex);
      }
    }  else if (isTableElement(element)) {
      // No parent accepts a table or row child here, so a table is built around it; copyPaste is
      // true for non-model inserts, which gives the table no header or footer rows.
      return insertDefaultTable(position, element, current, instance, modelInsertion && resolveParts,
          !modelInsertion);
    }
    return null;
  }

  /**
   * Notes keep the child index. For model insertions the element goes before the child only when
   * the caret equals that child's visible content start and is not an empty span in a page-break
   * paragraph, otherwise after. For other inserts, with && binding tighter than ||, it goes after
   * the child when no split was wanted, the offset is not 0 and the caret is not an empty span, or
   * when the caret is an empty span in a paragraph with a forced page break.
   */
  private int getNoSplitInsertIndex(TreePosition position, Element element, Element parent,
      Element current, AbstractPartInstance instance, boolean shouldSplit, boolean modelInsertion, int childIndex) {
    if (element instanceof Note) {
      return childIndex;
    } else {
      if (modelInsertion) {
        Language language = current instanceof Span ? ((Span)current).getTranslationLanguage() : null;
        Element child = parent.resolveChildElement(childIndex);
        return position.equals((ElementFinder.getVisibleContentStartEnd(child, language, true)[0])) && !isEmptySpanAndHasPageBreakParent(current, instance)
            ? childIndex
            : childIndex + 1;
      } else {
        // Adjust the child index for unsplit position if position is not a start position and
        // not at end of empty Span. If not split and offset is not 0 the element will not be
        // inserted on the middle element position but as next sibling.
        // Also insert as next sibling after an empty span in a page break paragraph.
        return !shouldSplit && position.getOffset() != 0 && ((!(current instanceof Span))
            || ((Span)current).length(instance) != 0) || (isEmptySpanAndHasPageBreakParent(current, instance))
            ? childIndex + 1 : childIndex;
      }
    }
  }

  /**
   * True only for a zero-length span whose direct parent has a ParStyle whose BREAK_BEFORE equals
   * PAGE_FORCED.
   */
  private boolean isEmptySpanAndHasPageBreakParent(Element element, AbstractPartInstance instance) {
    if (!(element instanceof Span) || ((Span)element).length(instance) != 0) {
      return false;
    }
    Element parent = element.getParent();
    if (parent instanceof ContentElement) {
      Style style = ((ContentElement)parent).getStyle();
      if (style instanceof ParStyle) {
        BreakType breakBefore = ((ParStyle)style).getBreakBefore();
        return BreakType.PAGE_FORCED.equals(breakBefore);
      }
    }
    return false;
  }

  /**
   * Numberings inside the element that current can already resolve by id are removed from their
   * parent within the element directly, without an operation.
   */
  private void checkExistingNumberings(Element current, Element toInsert) {
    List<Numbering> numberings = ElementFinder.getNumberings(toInsert);
    for (Numbering numbering : numberings) {
      if (ElementFinder.getNumberingFor(current, numbering.getId()) != null) {
        AbstractElement element = (AbstractElement)numbering.getParent();
        element.removeChild(numbering);
      }
    }
  }

  /**
   * A negative child index, possible for Notes, is clamped to 0. Without part resolution the
   * insert is returned unexecuted; with it, the insert runs now and is wrapped together with the
   * resolve operation and the original caret.
   */
  private Operation getInsertElementOperation(TreePosition position, Element element,
      AbstractElement parent, TreePosition initialPosition, TreePosition parentPosition,
      ComplexOperation resolveOperation, int childIndex) throws OperationFailedException {
    TreePosition insertPosition = new TreePosition(parentPosition, childIndex < 0 ? 0 : childIndex);
    insertPosition.setOffset(Integer.MAX_VALUE);
    if (resolveOperation == null) {
      // Note: do not check part insertion here... (see calling method above)
      return parent.insertChild(insertPosition, position, element);
    }
    AbstractOperation operation =
        (AbstractOperation)parent.insertChild(insertPosition, position, element);
    operation.execute(mDocument);
    return ComplexOperation.wrap(resolveOperation, operation, initialPosition);
  }

  /**
   * Model insertions of container and section part references use the model insertion point finder
   * and return its answer; table part references use the table from findTable when there is one.
   * Everything else is found by ElementParentFinder under mRoot, and a model insertion then also
   * needs EDIT rights on the part enclosing that parent.
   */
  private AbstractElement findElementParent(TreePosition position, Element current,
      AbstractPartInstance instance, Element toInsert, boolean modelInsertion) throws OperationFailedException {
    if (modelInsertion) {
      if (toInsert instanceof ContainerPartRef || toInsert instanceof SectionPartRef) {
        return (AbstractElement)getModelInsertionPointFinder()
            .find(mDocument, position, (PartRef)toInsert, instance);
      } else if (toInsert instanceof TablePartRef) {
        Element parent = ModelInsertionPointFinder.findTable(mDocument, position);
        if (parent != null) {
          return (AbstractElement)parent;
        }
      }
    }
    AbstractElement parent = ElementParentFinder.create(mRoot).findParent(current, toInsert);
    if (modelInsertion && parent != null) {
      if (!ElementFinder.getParentPart(parent).isAllowed(mUserRoles, PartOperation.EDIT)) {
        throw new OperationFailedException(
            DOMMessagesService.Instance.get().modelInsertion_Failed());
      }
    }
    return parent;
  }

  /**
   * Picks the shallowest parent among those found for each element, by path length, so a parent at
   * depth 2 wins over one at depth 3; if any element has no parent the result is null.
   */
  private AbstractElement findElementsParent(Element current, List<Element> toInsert) {
    ElementParentFinder parentFinder = ElementParentFinder.create(mRoot);
    AbstractElement parent = null;
    for (Element element : toInsert) {
      AbstractElement candidate = parentFinder.findParent(current, element);
      if (candidate == null) {
        return null;
      } else if (parent == null ||
          new TreePosition(parent).length() > new TreePosition(candidate).length()) {
        parent = candidate;
      }
    }
    return parent;
  }

  /**
   * Table and row children, root children, document elements, sections and notes are not placed by
   * splitting the child at the caret.
   */
  private boolean shouldSplitElement(Element element) {
    return !isTableElement(element)
        && !(element instanceof RootChild)
        && !(element instanceof DocumentElement)
        && !(element instanceof AbstractSection)
        && !(element instanceof Note)
        ;
  }

  private boolean isTableElement(Element element) {
    return element instanceof TableChild || element instanceof RowChild;
  }

  /**
   * An IllegalArgumentException from the split counts as no split, and the caller falls back to
   * the no-split index. A failed model insertion retries once from a position in the topmost part
   * between caret and parent; without such a part, or for other inserts, the failure propagates.
   */
  private Operation computeSplit(TreePosition position, TreePosition parentPosition,
      AbstractPartInstance instance, boolean modelInsertion) throws OperationFailedException {
    ElementSplitOperator operator =
        new ElementSplitOperator(mDocument, mUserRoles);
    try {
      return operator.compute(new TreePosition(position), parentPosition, instance);
    } catch (IllegalArgumentException e) {
      return null;
    } catch (OperationFailedException e) {
      if (modelInsertion) {
        // Try to split after the top part containing the position.
        AbstractPart part = ElementFinder.getTopPart(position.resolve(mDocument), parentPosition.resolve(mDocument));
        if (part != null) {
          return operator.compute(new TreePosition(part, 1), parentPosition, instance);
        }
      }
      throw e;
    }
  }

  /**
   * Outside a table cell the table is inserted like any other element. Inside a cell, the visitor
   * writes the pasted table's cells over the existing grid starting at that cell, adding rows and
   * cells where needed; its operations already ran, so the wrapper is executed before they are
   * added and keeps the caret where it was.
   */
  private Operation computeTableInsertion(TreePosition position, Table toInsert,
      AbstractPartInstance instance) throws OperationFailedException {
    AbstractElement element = (AbstractElement)position.resolve(mDocument);
    if (!element.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    Cell cell = ElementFinder.getParentCell(element);
    if (cell == null) {
      return computeElementInsertion(position, toInsert, instance, false);
    } else {
      List<Operation> operations = new ArrayList<>();
      TableElement current = (TableElement)ElementFinder.getRowParent(cell);
      Table.TablePosition initial = Table.getCellPosition(cell);
      TableCellInsertVisitor visitor = new TableCellInsertVisitor(initial, current, instance);
      try {
        operations.addAll(visitor.visitInsertedTable(toInsert));
      } catch (DOMVisitorException e) {
        throw new OperationFailedException("Can't perform table insertion.", e);
      }
      ComplexOperation operation = new ComplexOperation(false, position, position);
      // The sub operations are already executed by the visitor.
      operation.execute(mDocument);
      operation.addOperations(operations);
      return operation;
    }
  }

  /**
   * Wraps a lone table or row child into a new table in the nearest editable container, with as
   * many columns as there are cells beside its first cell. Without any cell no table is made and
   * an executed part resolution is undone. With parts resolved the whole result runs now and the
   * resolution comes first in it.
   */
  private Operation insertDefaultTable(TreePosition position, Element element, Element current,
      AbstractPartInstance instance, boolean resolveParts, boolean copyPaste) throws OperationFailedException {
    ContainerElement containerElement = ElementFinder.getParentContainerElement(current);
    if (containerElement instanceof AbstractElement) {
      AbstractElement container = (AbstractElement)containerElement;
      if (container.canBeEdited(mUserRoles)) {
        ComplexOperation resolveOperation = null;
        if (resolveParts) {
          // The part's position is captured before resolving so the caret can be rebuilt with
          // fromPartPosition once paths have changed.
          TreePosition originalPartPosition = new TreePosition(instance.getPart());
          resolveOperation =
              new PartResolveOperator().resolveParts(mDocument, new TreePosition(container), null);
          if (resolveOperation != null) {
            position = TreePosition.fromPartPosition(originalPartPosition, position, instance);
          }
        }
        int columns = 0;
        Cell cell = ElementFinder.findFirstDomElement(element, Cell.class);
        if (cell != null) {
          Element cellParent = cell.getParent();
          // An element whose first cell sits in a row of three cells gives 3 columns; a cell
          // without a parent gives 1.
          columns = cellParent == null ? 1 : ElementFinder.getElementCount(cellParent, Cell.class);
        }
        if (columns > 0) {
          ComplexOperation result = new ComplexOperation(false);
          TreePosition tablePosition = prepareTableInsertion(current, position, instance, result);
          BuilderOperation operation = null;
          // Pasted elements get a table without header and footer; model insertions get one header
          // and one footer row with the computed columns. No body rows are built in either case.
          if (copyPaste) {
            operation = insertTable(tablePosition, position, 0, columns, 0, 0, instance, false, false);
          } else {
            operation = insertTable(tablePosition, position, 0, columns, 1, 1, instance, false, false);
          }
          result.addOperation(operation);
          AbstractElement table =
              (AbstractElement)operation.getBuilderTree().getBuilder().getBuiltInstance();
          // A table child is added to the table directly, any other element is wrapped in a row.
          if (element instanceof TableChild) {
            // A table child joins the built table directly; anything else is placed in a new row
            // of that table.
            table.addChild(element);
            ((AbstractElement)element).setParent(table);
          } else {
            Row row = Row.builder((TableElement)table).build();
            ((AbstractElement) row).addChild(element);
            ((AbstractElement)element).setParent(row);
          }
          // Part resolution already ran, so the rest runs now and the resolution is put first for
          // undo.
          if (resolveOperation != null) {
            result.execute(mDocument);
            result.addOperation(0, resolveOperation);
          }
          return result.unwind();
        } else {
          if (resolveOperation != null) {
            resolveOperation.undo(mDocument);
          }
        }
      }
    }
    return null;
  }

  /**
   * Returns null under a ParChild root. When the caret points at an existing child,
   * prepareTableInsertion may split a paragraph and picks where the table goes; a caret index past
   * the parent's last child is used directly. Nothing is executed.
   */
  Operation insertTable(TreePosition caretPosition, int rows, int cols, int headers, int footers,
      AbstractPartInstance instance, boolean withoutBorders, boolean withoutPadding) throws OperationFailedException {
    if (mRoot instanceof ParChild) {
      return null;
    }
    ComplexOperation result = new ComplexOperation(false);
    Element parent = caretPosition.resolveParent(mDocument);
    TreePosition tablePosition;
    // True when the caret's child index points at an existing child of its parent.
    if (parent.getChildren().size() > caretPosition.getLastChildIndex()) {
      Element element = caretPosition.resolve(mDocument);
      tablePosition = prepareTableInsertion(element, caretPosition, instance, result);
    } else {
      tablePosition = caretPosition;
    }
    result.addOperation(
        insertTable(tablePosition, caretPosition, rows, cols, headers, footers, instance, withoutBorders, withoutPadding));
    return result.unwind();
  }

  /**
   * At a span, the table goes before the paragraph when the caret is at its start and after it
   * otherwise, provided the paragraph has content; a mid-paragraph caret also adds a split, so the
   * table lands between the halves. With the paragraph at [0,3] split mid-way, the second half
   * moves to [0,4] and the table, inserted at [0,4], pushes it to [0,5]. In a section container or
   * container part the table becomes the first child.
   */
  private TreePosition prepareTableInsertion(Element element, TreePosition caretPosition,
      AbstractPartInstance instance, ComplexOperation operation) throws OperationFailedException {
    TreePosition tablePosition = null;
    if (element instanceof Span) {
      Span currentSpan = (Span)element;
      Par par = currentSpan.getParentContentElement();
      tablePosition = new TreePosition(par);
      if (!currentSpan.isOnParStart(caretPosition.getOffset())) {
        if (ElementFinder.hasContent(par)) {
          tablePosition.nextSibling();
        }
      }
      if (!currentSpan.isOnParStart(caretPosition.getOffset())
          && !currentSpan.isOnParEnd(caretPosition.getOffset(), instance)) {
        operation.addOperation(splitPar(caretPosition, instance, null, false));
      }
    } else if (element instanceof AbstractSectionContainer || element instanceof ContainerPart) {
      tablePosition = new TreePosition(caretPosition, 0);
    } else {
      tablePosition = caretPosition;
    }
    return tablePosition;
  }

  /**
   * Gives every passed style the default Borders instance as its BORDER value.
   */
  private void setEmptyBorders(boolean empty, Style ...styles) {
    for (Style style : styles) {
      style.setProperty(BackgroundBorderProperties.BORDER, Borders.getDefaultInstance());
    }
  }

  /**
   * Builds a table as a BuilderOperation tree: optional header rows, then body rows, then optional
   * footer rows, each with cols cells. The returned operation has tablePosition as its insert
   * point and caretPosition as its caret.
   */
  private BuilderOperation insertTable(TreePosition tablePosition, TreePosition caretPosition,
      int rows, int cols, int headers, int footers, AbstractPartInstance instance,
      boolean withoutBorders, boolean withoutPadding) {
    Table.Builder tableBuilder = Table.builder(null);
    Table parentTable = ElementFinder.getParentElement(tablePosition.resolve(mDocument, true), Table.class);
    // Style properties are touched only when borders or padding are left out or the insert point
    // lies inside another table.
    if (withoutBorders || withoutPadding || parentTable != null) {
      TableStyle style = tableBuilder.getBuiltInstance().getStyle();
      RowStyle rowStyle = RowStyle.builder().setParentElementStyle(style).build();
      CellStyle cellStyle = CellStyle.builder().setParentElementStyle(rowStyle).build();
      TableHeaderStyle headerStyle = TableHeaderStyle.builder().setParentElementStyle(style).build();
      TableFooterStyle footerStyle = TableFooterStyle.builder().setParentElementStyle(style).build();
      // A nested table that keeps borders gets the cell style's default BORDER value set
      // explicitly.
      if (! withoutBorders) {
        if (parentTable != null) {
          Borders defaultValue = cellStyle.getDefaultValue(BackgroundBorderProperties.BORDER);
          cellStyle.setProperty(BackgroundBorderProperties.BORDER, defaultValue);
        }
      } else {
        setEmptyBorders(withoutBorders, style, rowStyle, cellStyle, headerStyle, footerStyle);
      }
      // Leaving out padding resets cell padding and the table's space before and after to their
      // property defaults.
      if (withoutPadding) {
        cellStyle.setProperty(BackgroundBorderProperties.PADDING,
            BackgroundBorderProperties.PADDING.getDefaultValue());
        style.setProperty(BackgroundBorderProperties.SPACE_BEFORE,
            BackgroundBorderProperties.SPACE_BEFORE.getDefaultValue());
        style.setProperty(BackgroundBorderProperties.SPACE_AFTER,
            BackgroundBorderProperties.SPACE_AFTER.getDefaultValue());
      }
    }
    BuilderOperation.BuilderTree root = new BuilderOperation.ElementBuilderTree<>(tableBuilder);
    if (headers > 0) {
      BuilderOperation.BuilderTree header = root.addChild(TableHeader.builder(null));
      addRows(headers, cols, header);
    }
    addRows(rows, cols, root);
    if (footers > 0) {
      BuilderOperation.BuilderTree footer = root.addChild(TableFooter.builder(null));
      addRows(footers, cols, footer);
    }
    return new BuilderOperation<>(tablePosition, caretPosition, root);
  }

  /**
   * Each of rows × cols cells receives the chain Container, Par, Span and an empty Text, so 2 rows
   * of 3 columns add 6 such cells.
   */
  private void addRows(int rows, int cols, BuilderOperation.BuilderTree parent) {
    for (int i = 0; i < rows; i++) {
      BuilderOperation.BuilderTree row = parent.addChild(Row.builder(null));
      for (int j = 0; j < cols; j++) {
        BuilderOperation.BuilderTree cell = row.addChild(Cell.builder(null));
        BuilderOperation.BuilderTree cont = cell.addChild(Container.builder(null));
        BuilderOperation.BuilderTree par = cont.addChild(Par.builder(null));
        Span.Builder spanBuilder = Span.builder(null);
        BuilderOperation.BuilderTree span = par.addChild(spanBuilder);
        span.addChild(Text.builder(spanBuilder.getBuiltInstance()).setText(""));
      }
    }
  }

  /**
   * All children of source, not only spans, are passed on to computeSpanInsertion.
   */
  private ComplexOperation insertSpansFromPar(
      TreePosition position, Par source, AbstractPartInstance instance,
      boolean endUsersEditor) throws OperationFailedException {
    ArrayList<Element> spans = new ArrayList<Element>();
    addSpansToInsert(source, spans);
    return computeSpanInsertion(position, spans, instance, endUsersEditor);
  }

  private void addSpansToInsert(Par source, ArrayList<Element> spans) {
    for (ParChild child : source.getChildren()) {
      spans.add(child);
    }
  }

  /**
   * The template row is copied by RowBuilderVisitor and inserted as its next sibling or in its
   * place. Cells spanning rows around the template are then widened by one row or copied into the
   * new row. Nothing is executed.
   */
  Operation insertRow(List<Row> rows, TreePosition position, TextSelection selection,
      boolean after, AbstractPartInstance instance) throws OperationFailedException {
    AbstractElement element = (AbstractElement)position.resolve(mDocument);
    if (!element.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    RowBuilderVisitor visitor = new RowBuilderVisitor(after, instance);
    // The template is the last given row when inserting after and the first one otherwise.
    Row row = rows.get(after ? rows.size() - 1 : 0);
    BuilderOperation.BuilderTree tree;
    try {
      tree = visitor.getBuilderTree(row, true, true);
    } catch (DOMVisitorException e) {
      throw new OperationFailedException("Failed to create builder tree.", e);
    }
    TreePosition insertPosition = getRowInsertPosition(row, selection, after);
    ComplexOperation operation = ComplexOperation.empty(selection, position, insertPosition);
    operation.addOperation(
        new BuilderOperation(insertPosition, position, tree));
    // The visitor's list of spanning cells is shared here, so cells it skipped are widened along
    // with those found by the grid walk.
    handleRowspanCells(operation, row, visitor.getRowspanCells(), after, tree, instance);
    return operation;
  }

  private TreePosition getRowInsertPosition(Row row, TextSelection selection, boolean after) {
    TreePosition insertPosition = new TreePosition(row);
    if (after) {
      insertPosition.nextSibling();
    }
    return insertPosition;
  }

  /**
   * Walks the template row's grid by column, moving on by each cell's colspan until no cell is
   * found. A cell from another row spans into the template row: if its span still reaches the new
   * row it is widened by one, else a copy with rowspan 1 goes into the new row. For a cell
   * starting at row 1 with rowspan 3 and the template at row 2, inserting after gives limit 3, so
   * it is widened to 4; with the template at row 3 it is copied instead.
   */
  private void handleRowspanCells(ComplexOperation operation, Row row, List<Cell> rowspanCells,
      boolean after, BuilderOperation.BuilderTree tree, AbstractPartInstance instance) throws OperationFailedException {
    RowParentContentElement parent = ElementFinder.getRowParent(row);
    int rowIndex = Table.getRowIndex(row, instance);
    int cellCounter = 0;
    int columnIndex = 0;
    while (true) {
      Cell cell = Table.getCellAt(columnIndex, rowIndex, (TableElement)parent, instance);
      if (cell == null) {
        break;
      }
      // Cells of the template row itself are already in the copied tree and only advance the
      // counters.
      if (row != ElementFinder.getParentElement(cell, Row.class)) {
        Table.TablePosition tablePosition = Table.getCellPosition(cell);
        int limit = tablePosition.getRow() + cell.getRowSpan(instance);
        if (after) {
          limit--;
        }
        if (rowIndex < limit) {
          rowspanCells.add(cell);
          // A widened cell adds no child to the new row, so cellCounter steps back to stay equal
          // to the new row's child index.
          cellCounter--;
        } else {
          try {
            BuilderOperation.BuilderTree cellTree =
                new ElementBuilderVisitor().getBuilderTree(cell, true, true);
            ((Cell.Builder)cellTree.getBuilder()).setRowSpan(Integer.toString(1));
            // The copy is placed at the child index matching its column within the new row.
            tree.addChild(cellCounter, cellTree);
          } catch (DOMVisitorException e) {
            throw new OperationFailedException("Failed to create builder tree.", e);
          }
        }
      }
      // Moving by colspan visits each grid cell once even when it covers several columns.
      columnIndex += cell.getColSpan(instance);
      cellCounter++;
    }
    // Every recorded cell is widened by one row.
    for (Cell cell : rowspanCells) {
      int rowspan = cell.getRowSpan(instance);
      operation.addOperation(cell.setRowSpan(rowspan + 1));
    }
  }

  /**
   * Each recorded cell grows by one column instead of getting a copied neighbour.
   */
  private void handleColspanCells(ComplexOperation operation, List<Cell> colspanCells,
      AbstractPartInstance instance) throws OperationFailedException {
    for (Cell cell : colspanCells) {
      int colspan = cell.getColSpan(instance);
      operation.addOperation(cell.setColSpan(colspan + 1));
    }
  }

  /**
   * Appends by inserting at an index equal to the current child count.
   */
  Operation appendRow(TreePosition position, TableElement parent, AbstractPartInstance instance)
      throws OperationFailedException {
    return insertEmptyRow(position, parent, parent.getChildren().size(), instance);
  }

  /**
   * Inserts an empty row modelled on the first row of element, or of its table when element has no
   * children, at index in element.
   */
  Operation insertEmptyRow(TreePosition caretPosition, TableElement element, int index,
      AbstractPartInstance instance) throws OperationFailedException {
    if (!((AbstractElement)element).canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    TreePosition parentPosition = new TreePosition(element);
    return new BuilderOperation(new TreePosition(parentPosition, index), caretPosition,
        getEmptyRowBuilderTree(element, instance));
  }

  /**
   * Same as the previous variant but with an explicit parent position for the insert.
   */
  Operation insertEmptyRow(TreePosition caretPosition, TableElement element,
      TreePosition parentPosition, int index, AbstractPartInstance instance)
      throws OperationFailedException {
    if (!((AbstractElement)element).canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    return new BuilderOperation(new TreePosition(parentPosition, index), caretPosition,
        getEmptyRowBuilderTree(element, instance));
  }

  /**
   * Takes the template from the first row found anywhere in table instead of from element.
   */
  Operation insertEmptyRow(TreePosition caretPosition, TableElement element,
      TreePosition parentPosition, int index, Table table, AbstractPartInstance instance)
      throws OperationFailedException {
    if (!((AbstractElement)element).canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    return new BuilderOperation(new TreePosition(parentPosition, index), caretPosition,
        getEmptyRowBuilderTree(element, table, instance));
  }

  /**
   * The template is the first row found in table.
   */
  private BuilderOperation.BuilderTree getEmptyRowBuilderTree(TableElement parent,
      Table table, AbstractPartInstance instance) {
    Row first = ElementFinder.findFirstDomElement(table, Row.class);
    return getEmptyRowBulderTree(first, instance);
  }

  /**
   * An empty parent has no rows of its own, so the enclosing table supplies the template.
   */
  private BuilderOperation.BuilderTree getEmptyRowBuilderTree(TableElement parent,
      AbstractPartInstance instance) {
    Table table = ElementFinder.getParentElement(parent, Table.class);
    Row first = ElementFinder.findFirstDomElement(parent.getChildren().isEmpty() ? table : parent, Row.class);
    return getEmptyRowBulderTree(first, instance);
  }

  /**
   * Copies the template's row style and, for each template cell, adds as many cells as its colspan
   * with that cell's style, so cells spanning 2 and 1 columns yield 3 single cells. Without a
   * template one unstyled cell is made. Each cell gets the Container, Par, Span and empty Text
   * chain.
   */
  private BuilderOperation.BuilderTree getEmptyRowBulderTree(Row first, AbstractPartInstance instance) {
    Row.Builder builder = Row.builder(null);
    BuilderOperation.BuilderTree root = new BuilderOperation.ElementBuilderTree<>(
        builder.setStyle(first == null ? null : first.getStyle().cloneFor(builder.getBuiltInstance())));
    // The template's child count drives the loop; findNthDomElement is asked for cell i + 1.
    int cellCount = first == null ? 1 : first.getChildCount();
    for (int i = 0; i < cellCount; i++) {
      Cell originalCell = ElementFinder.findNthDomElement(first, Cell.class, i + 1);
      int colSpan = originalCell != null ? originalCell.getColSpan(instance) : 1;
      // If the row contains a cell with a colspan value > 1 add colspan number of cells to the
      // empty row to create a valid DOM structure.
      for (int j = 0; j < colSpan; j++) {
        Cell.Builder cellBuilder = Cell.builder(null);
        BuilderOperation.BuilderTree cell = root.addChild(
            cellBuilder.setStyle(originalCell == null
                ? null : originalCell.getStyle().cloneFor(cellBuilder.getBuiltInstance())));
        BuilderOperation.BuilderTree cont = cell.addChild(Container.builder(null));
        BuilderOperation.BuilderTree par = cont.addChild(Par.builder(null));
        Span.Builder spanBuilder = Span.builder(null);
        BuilderOperation.BuilderTree span = par.addChild(spanBuilder);
        span.addChild(Text.builder(spanBuilder.getBuiltInstance()).setText(""));
      }
    }
    return root;
  }

  /**
   * Adds a cell copy next to column columnIndex in every row of the body, headers and footers,
   * widens cells whose span covers the insertion point and copies the column definition when the
   * table has one. The after position is the cell at that column in row 0, or its next sibling
   * when inserting after.
   */
  Operation insertColumn(TreePosition position, TextSelection selection, int columnIndex,
      boolean after, AbstractPartInstance instance) throws OperationFailedException {
    Table table = ElementFinder.getParentElement(position.resolve(mDocument), Table.class);
    if (!table.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    ComplexOperation operation = ComplexOperation.empty(selection, position,
        getPositionAfterColumnInsertion(table, columnIndex, after, instance));
    List<Cell> colspanCells = new ArrayList<Cell>();
    createColumnCellsOperations(columnIndex, after, table, operation, colspanCells, instance);
    ElementList<Column> columns = table.getColumns();
    int targetIndex = after ? columnIndex + 1 : columnIndex;
    // If the element list is null don't create columns...
    if (columns != null && !columns.isEmpty()) {
      // Make sure the column count is correct.
      PartInstancePath path = new PartInstancePath(instance);
      // checkColumnCount runs when columnIndex is not below the count reported for this instance
      // path, before the column is fetched.
      if (table.getColumnCount(path) <= columnIndex) {
        table.checkColumnCount(path);
      }
      Column toCopy = columns.get(columnIndex);
      // The copy gets an empty id and goes to columnIndex + 1 when inserting after.
      if (toCopy != null) {
        // Clone the selected column and insert it into the table.
        operation.addOperation(
            table.insertColumn(Column.builder(null).setElement(toCopy).setId("").build(), targetIndex));
      }
    }
    handleColspanCells(operation, colspanCells, instance);
    return operation;
  }

  /**
   * Same cell handling as the index variant, driven by the Column's index; the copy with an empty
   * id goes after or at that index, and InsertColumnOperation reports the affected column.
   */
  Operation insertColumn(TreePosition position, Column selectedColumn, boolean after,
      AbstractPartInstance instance) throws OperationFailedException {
    Table table = (Table)position.resolve(mDocument);
    if (!table.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    InsertColumnOperation operation = new InsertColumnOperation(table, selectedColumn, after);
    List<Cell> colspanCells = new ArrayList<>();
    createColumnCellsOperations(selectedColumn.getIndex(), after, table, operation, colspanCells, instance);
    int index = selectedColumn.getIndex();
    if (after) {
      index ++;
    }
    operation.addOperation(
        table.insertColumn(Column.builder(null).setElement(selectedColumn).setId("").build(), index));
    handleColspanCells(operation, colspanCells, instance);
    return operation;
  }

  /**
   * Body rows come first, then each header and footer, all sharing one colspan list.
   */
  private void createColumnCellsOperations(int index,
      boolean after, Table table, ComplexOperation operation, List<Cell> colspanCells,
      AbstractPartInstance instance) throws OperationFailedException {
    insertCells(operation, index, after, table, colspanCells, instance);
    DefaultElementList<TableHeader> headers = table.getHeaders();
    for (TableHeader header : headers) {
      insertCells(operation, index, after, header, colspanCells, instance);
    }
    DefaultElementList<TableFooter> footers = table.getFooters();
    for (TableFooter footer : footers) {
      insertCells(operation, index, after, footer, colspanCells, instance);
    }
  }

  /**
   * Row 0's cell at the column, or its next sibling after, becomes the caret after the insert.
   */
  private TreePosition getPositionAfterColumnInsertion(Table table, int index, boolean after, AbstractPartInstance instance) {
    TreePosition position = new TreePosition(table.getCellAt(index, 0, instance));
    if (after) {
      position.nextSibling();
    }
    return position;
  }

  /**
   * For each row, the cell covering column index is either copied next to itself with colspan 1
   * or, when it spans several columns and index is not on the edge facing the insert direction,
   * recorded for widening. For a cell over columns 2 to 4, inserting before 3 or after 3 widens
   * it, while before 2 or after 4 adds a new cell.
   */
  private void insertCells(ComplexOperation operation, int index, boolean after,
      TableElement element, List<Cell> colspanCells, AbstractPartInstance instance) throws OperationFailedException {
    if (element == null) {
      return;
    }
    ElementBuilderVisitor visitor = new SingleChildElementBuilderVisitor();
    // Row count of this one body, header or footer element; cells are looked up in its grid.
    int rowCount = Table.getRowCount(element);
    for (int i = 0; i < rowCount; i ++) {
      Cell toCopy = Table.getCellAt(index, i, element, instance);
      if (toCopy != null) {
        int firstColumnIndex = Table.getCellPosition(toCopy).getColumn();
        int lastColumnIndex = firstColumnIndex + toCopy.getColSpan(instance) - 1;
        boolean beforeAndNotOnLeftEdge = index > firstColumnIndex;
        boolean afterAndNotOnRightEdge = index < lastColumnIndex;
        // If the cell is spanned (left/right edge not included!)
        // add cell to the list of colspan cells, skip and handle it after the operation...
        if (toCopy.getColSpan(instance) > 1
            && (after || beforeAndNotOnLeftEdge)
            && (!after || afterAndNotOnRightEdge)) {
          colspanCells.add(toCopy);
        } else {
          TreePosition parentPosition = new TreePosition(toCopy.getParent());
          BuilderOperation.BuilderTree tree;
          try {
            tree = visitor.getBuilderTree(toCopy, true, true);
          } catch (DOMVisitorException e) {
            throw new OperationFailedException("Failed to create builder tree.", e);
          }
          Cell.Builder cellBuilder = (Cell.Builder)tree.getBuilder();
          cellBuilder.setColSpan(Integer.toString(1));
          // Before copies take the original's index and push it right; after copies take the next
          // index.
          int insertIndex = after ? toCopy.getIndex() + 1 : toCopy.getIndex();
          operation.addOperation(
              new BuilderOperation(new TreePosition(parentPosition, insertIndex),
                  operation.getPosition(), tree));
          // Rows covered by the copied cell's rowspan are skipped, so rowspan 3 found on row 0
          // continues at row 3.
          int rowspan = toCopy.getRowSpan(instance);
          if (rowspan > 1) {
            i += rowspan - 1;
          }
        }
      }
    }
  }

  /**
   * Turns a merged cell into 1×1 cells: the cell itself is reduced to colspan and rowspan 1, then
   * copies with both spans 1 fill the rest, colspan − 1 after the cell in its own row and colspan
   * in each further covered row. A 2×2 cell thus adds one copy in its row and two in the next;
   * covered rows beyond the table are skipped.
   */
  Operation splitCell(Cell cell, AbstractPartInstance instance) throws OperationFailedException {
    if (!cell.canBeEdited(mUserRoles)) {
      throw new OperationFailedException(
          DOMMessagesService.Instance.get().elementModification_AccessDenied());
    }
    int colspan = cell.getColSpan(instance);
    int rowspan = cell.getRowSpan(instance);
    // A cell that covers a single grid position has nothing to split.
    if (colspan == 1 && rowspan == 1) {
      return null;
    }
    ComplexOperation operation = new ComplexOperation(false);
    if (colspan > 1) {
      operation.addOperation(cell.setColSpan(1));
    }
    if (rowspan > 1) {
      operation.addOperation(cell.setRowSpan(1));
    }
    Table.TablePosition tablePosition = Table.getCellPosition(cell);
    TableElement parent = (TableElement)ElementFinder.getRowParent(cell);
    for (int i = 1; i <= rowspan; i ++) {
      TreePosition position = null;
      int j = 0;
      // In the cell's own row the original keeps the first column, so one copy fewer is needed.
      if (i == 1) {
        position = new TreePosition(cell);
        position.nextSibling();
        // Skip first element for first position (for colspan)
        j = 1;
      } else {
        // In later rows the copies go before the first cell at or right of the merged cell's
        // column.
        position = getCellInsertPosition(parent, tablePosition, tablePosition.getRow() + i - 1);
        if (position == null) {
          continue;
        }
      }
      for ( ; j < colspan; j ++) {
        BuilderOperation.BuilderTree tree;
        try {
          tree = new SingleChildElementBuilderVisitor().getBuilderTree(cell, true, true);
        } catch (DOMVisitorException e) {
          throw new OperationFailedException("Failed to build table cell.", e);
        }
        Cell.Builder builder = (Cell.Builder)tree.getBuilder();
        builder.setColSpan(Integer.toString(1));
        builder.setRowSpan(Integer.toString(1));
        // All copies of a row share one insert position; being identical, their stacking order
        // does not matter.
        operation.addOperation(
            new BuilderOperation(position, position, tree));
      }
    }
    return operation;
  }

  /**
   * Returns null when the row does not exist; otherwise the position of the first cell whose
   * column is at or past the target column, else the slot after the last cell, else null for a row
   * without cells.
   */
  private TreePosition getCellInsertPosition(TableElement parent, Table.TablePosition tablePosition,
      int rowIndex) {
    if (rowIndex >= ElementFinder.getElementCount(parent, Row.class)) {
      return null;
    }
    Row row = Table.getRowAt(rowIndex, parent);
    for (Cell sibling = ElementFinder.findFirstDomElement(row, Cell.class); sibling != null;
        sibling = ElementFinder.findNextElement(row, sibling, true)) {
      Table.TablePosition current = Table.getCellPosition(sibling);
      if (current.getColumn() >= tablePosition.getColumn()) {
        return new TreePosition(sibling);
      }
    }
    Cell last = ElementFinder.findLastDomElement(row, Cell.class);
    if (last != null) {
      TreePosition position = new TreePosition(last);
      position.nextSibling();
      return position;
    }
    return null;
  }

  /**
   * Inserts an empty paragraph before or after the container child holding the position, in the
   * nearest container outside any table that allows free text for the roles. With resolveParts the
   * paragraph and its span ignore case correction, parts below the container are resolved first
   * and the result runs immediately; otherwise the insert is returned unexecuted. Returns null
   * under a ParChild root or without such a container.
   */
  Operation insertEmptyParagraph(TreePosition position, AbstractPartInstance instance,
      boolean down, boolean resolveParts) throws OperationFailedException {
    if (mRoot instanceof ParChild) {
      return null;
    }
    // Tables are left, so the paragraph is placed beside the outermost enclosing table rather than
    // inside it.
    Element element = skipTable(position.resolve(mDocument));
    ContainerElement container = getEditableContainerElement(element);
    if (container != null) {
      TreePosition originalPartPosition = null;
      if (instance != null) {
        originalPartPosition = new TreePosition(instance.getPart());
      }
      Operation resolve = resolveParts
          ? new PartResolveOperator().resolveParts(mDocument, new TreePosition(container), null)
          : null;
      TreePosition insertPosition = new TreePosition(container);
      // childIndex is the position's index at the container's depth, the container child leading
      // to position; down adds one to go after it.
      int childIndex = position.getPosition(insertPosition.length());
      insertPosition.addChild(down ? childIndex + 1 : childIndex);
      Par toInsert = Par.builder(null)
          .setStyle(resolveParts
              ? ParStyle.builder().setIgnoreCaseCorrection(Boolean.valueOf(true)).build() : null)
          .build();
      Text.builder((SpanItemParent)Span.builder(toInsert)
          .setStyle(resolveParts
              ? SpanStyle.builder().setIgnoreCaseCorrection(Boolean.valueOf(true)).build() : null)
          .build())
          .build();
      if (resolve != null) {
        // Part resolution may change paths, so the caret is rebuilt from the part position
        // recorded before resolving.
        position = TreePosition.fromPartPosition(originalPartPosition, position, instance);
        ComplexOperation operation = ComplexOperation.empty(null, position, insertPosition);
        operation.execute(mDocument);
        operation.addOperation(resolve);
        Operation insertion = null;
        if (container instanceof AbstractElement) {
          insertion = ((AbstractElement)container).insertChild(insertPosition, position, toInsert);
        }
        if (insertion != null) {
          insertion.execute(mDocument);
          operation.addOperation(insertion);
        }
        return operation;
      } else {
        if (container instanceof AbstractElement) {
          return ((AbstractElement)container).insertChild(insertPosition, position, toInsert);
        }
      }
    }
    return null;
  }

  /**
   * Climbs to the parent of the outermost enclosing table.
   */
  private Element skipTable(Element element) {
    Element result = element;
    Table table = ElementFinder.getParentElement(element, Table.class);
    while (table != null) {
      result = table.getParent();
      table = ElementFinder.getParentElement(result, Table.class);
    }
    return result;
  }

  /**
   * Climbs container by container, passing over ContainerPartRef elements, until one whose part
   * allows EDIT for the roles and has free-text insertion enabled; null when none qualifies.
   */
  private ContainerElement getEditableContainerElement(Element element) {
    ContainerElement container = ElementFinder.getParentContainerElement(element);
    while (container != null) {
      if (container instanceof ContainerPartRef) {
        container = ElementFinder.getParentContainerElement(container.getParent());
      } else {
        Part part = ElementFinder.getParentPart(container);
        AbstractPart.Holder partWithInsertionPointRules = new AbstractPart.Holder();
        boolean isEditAllowed = part.isAllowed(mUserRoles, PartOperation.EDIT, partWithInsertionPointRules);
        if (isEditAllowed && partWithInsertionPointRules.isFreetextInsertionEnabled()) {
          break;
        }
        container = ElementFinder.getParentContainerElement(container.getParent());
      }
    }
    return container;
  }

  /**
   * Lays a pasted table over an existing one: rows and cells of the pasted table are matched to
   * grid positions offset from the initial cell, missing rows and cells are added, matched cells
   * receive the pasted content, and table parts are inserted and filled in turn. Each operation is
   * executed on the current table element as soon as it is made and collected for undo.
   */
  private class TableCellInsertVisitor extends DOMVisitorAdapter {

    /**
     * Grid origin in the current target; reset to (0,0) inside an inserted table part.
     */
    private Table.TablePosition mInitialPosition;
    /**
     * Element whose rows are resolved; switches to an inserted TablePart while its rows are
     * visited.
     */
    private TableElement mTableElement;
    private List<Operation> mOperations;
    /**
     * Rows of the pasted table consumed so far, relative to the origin.
     */
    private int mRowIndex;
    /**
     * Column offset in the current row, advanced by each target cell's colspan.
     */
    private int mColumnIndex;
    /**
     * Outer row offset and origin saved on entering a table part and restored on leaving it.
     */
    private final Stack<Integer> mSavedRowIndexes = new Stack<>();
    private final Stack<Table.TablePosition> mSavedInitialPosition = new Stack<>();
    private AbstractPartInstance mCurrentInstance;

    public TableCellInsertVisitor(Table.TablePosition initialPosition, TableElement tableElement, AbstractPartInstance instance) {
      super(false, new PartInstancePath());
      mInitialPosition = initialPosition;
      mTableElement = tableElement;
      mRowIndex = 0;
      mColumnIndex = 0;
      mCurrentInstance = instance;
    }

    /**
     * Collects a fresh operation list for each call.
     */
    public List<Operation> visitInsertedTable(Table table) throws DOMVisitorException {
      mOperations = new ArrayList<Operation>();
      table.accept(this, null);
      return mOperations;
    }

    /**
     * A failing operation is logged and dropped, so later cells are still processed and only
     * operations that ran are returned.
     */
    private void executeAndAdd(Operation operation) {
      try {
        operation.execute(mTableElement);
        mOperations.add(operation);
      } catch (OperationFailedException e) {
        LOGGER.warn(e.getMessage(), e);
      }
    }

    /**
     * When the target has no row at this offset an empty row is appended to the parent of the
     * first row, or to the target itself when it has no rows; a failure there aborts the visit.
     */
    @Override
    public DOMVisitorResult visitRowStart(Row element, Map userData) throws DOMVisitorException {
      Row row = Table.getRowAtOrNull(mInitialPosition.getRow() + mRowIndex, mTableElement);
      if (row == null) {
        Row firstRow = Table.getRowAtOrNull(0, mTableElement);
        TableElement parent =
            firstRow == null ? mTableElement : firstRow.getParent();
        Operation operation;
        try {
          operation = appendRow(new TreePosition(parent), parent, mCurrentInstance);
        } catch (OperationFailedException e) {
          LOGGER.error(e.getMessage(), e);
          return DOMVisitorResult.ABORT;
        }
        executeAndAdd(operation);
      }
      return super.visitRowStart(element, userData);
    }

    /**
     * The next pasted row maps to the next target row, starting at column offset 0.
     */
    @Override
    public DOMVisitorResult visitRowEnd(Row element, DOMVisitorResult currentResult)
        throws DOMVisitorException {
      mRowIndex ++;
      mColumnIndex = 0;
      return super.visitRowEnd(element, currentResult);
    }

    /**
     * A copy of the pasted table part goes into the parent of the target row at the current row
     * index, then becomes the target with its own origin, after the outer state is saved.
     */
    @Override
    public DOMVisitorResult visitTablePartStart(TablePart element, Map userData) throws DOMVisitorException {
      Row currentRow = Table.getRowAt(mInitialPosition.getRow() + mRowIndex, mTableElement);
      TableElement parent = currentRow == null ? mTableElement : currentRow.getParent();
      int index = mInitialPosition.getRow() + mRowIndex;
      TablePart part = TablePart.builder(null).setElement(element).build();
      Operation operation = ((AbstractElement)parent).insertChild(index, part);
      executeAndAdd(operation);
      mTableElement = part;
      mSavedRowIndexes.push(mRowIndex);
      mSavedInitialPosition.push(mInitialPosition);
      mRowIndex = 0;
      mColumnIndex = 0;
      mInitialPosition = new Table.TablePosition(0, 0);
      return super.visitTablePartStart(element, userData);
    }

    /**
     * Rows visited inside the part are added to the saved outer offset, so a saved 2 plus 3 part
     * rows continues at 5.
     */
    @Override
    public DOMVisitorResult visitTablePartEnd(TablePart element, DOMVisitorResult currentResult)
        throws DOMVisitorException {
      mTableElement = (TableElement)mTableElement.getParent();
      mRowIndex = mSavedRowIndexes.pop() + mRowIndex;
      mInitialPosition = mSavedInitialPosition.pop();
      mColumnIndex = 0;
      return super.visitTablePartEnd(element, currentResult);
    }

    /**
     * A missing target cell is created with the pasted cell's style at the row's end; for an
     * existing one the operation ElementDeleteOperator computes for it runs first. The pasted
     * cell's containers then go into the target at their own indexes, and children are skipped
     * because they are handled here. The column offset advances by the target's colspan, so a wide
     * target takes one pasted cell.
     */
    @Override
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
      Cell target = Table.getCellAt(mInitialPosition.getColumn() + mColumnIndex, mInitialPosition.getRow() + mRowIndex,
          mTableElement, mCurrentInstance);
      Operation operation;
      if (target == null) {
        Row row = Table.getRowAt(mInitialPosition.getRow() + mRowIndex, mTableElement);
        target = Cell.builder(null).setStyle(element.getStyle()).build();
        Operation operation1 = row.insertChild(row.getChildCount(), target);
        executeAndAdd(operation1);
      } else {
        try {
          operation = new ElementDeleteOperator(new TreePosition(target), target).compute(false);
        } catch (OperationFailedException e) {
          throw new DOMVisitorException(e);
        }
        executeAndAdd(operation);
      }
      mColumnIndex += target.getColSpan(mCurrentInstance);
      for (Container child : element.getChildren()) {
        operation = target.insertChild(element.getChildElementIndex(child), child);
        executeAndAdd(operation);
      }
      return DOMVisitorResult.SKIP_CHILDREN;
    }
  }

  /**
   * Copies a template row for insertRow, resetting copied cells to rowspan 1. When inserting
   * after, a cell with rowspan above 1 is not copied but recorded, so handleRowspanCells widens it
   * over the new row.
   */
  private static class RowBuilderVisitor extends ElementBuilderVisitor {

    private final boolean mAfter;
    private List<Cell> mRowspanCells = new ArrayList<Cell>();
    private AbstractPartInstance mCurrentInstance;

    RowBuilderVisitor(boolean after, AbstractPartInstance instance) {
      mAfter = after;
      mCurrentInstance = instance;
    }

    @Override
    public DOMVisitorResult visitCellStart(Cell element, Map userData) throws DOMVisitorException {
      // If the row is inserted after the row and a rowspan cell is found,
      // record the cell and continue with the next cells.
      int rowspan = element.getRowSpan(mCurrentInstance);
      if (mAfter && rowspan > 1) {
        mRowspanCells.add(element);
        return DOMVisitorResult.SKIP_CHILDREN;
      }
      DOMVisitorResult result = super.visitCellStart(element, userData);
      Cell.Builder builder = (Cell.Builder)getCurrentBuilder();
      if (builder instanceof Cell.Builder) {
        builder.setRowSpan(Integer.toString(1));
      }
      return result;
    }

    public List<Cell> getRowspanCells() {
      return mRowspanCells;
    }
  }

  /**
   * shouldBuild accepts only the first header and the first footer of a table, and any other
   * element only when it is at index 0.
   */
  private static class SingleChildElementBuilderVisitor extends ElementBuilderVisitor {

    @Override
    protected boolean shouldBuild(AbstractElement checkElement) {
      if (checkElement instanceof TableHeader) {
        // Only build the first header (operations are performed for header and body)...
        Element table = checkElement.getParent();
        if (table instanceof Table) {
          DefaultElementList<TableHeader> headers = ((Table)table).getHeaders();
          if (!headers.isEmpty() && checkElement.equals(headers.get(0))) {
            return true;
          }
          return false;
        }
      }
      if (checkElement instanceof TableFooter) {
        // Only build the first footer (operations are performed for footer and body)...
        Element table = checkElement.getParent();
        if (table instanceof Table) {
          DefaultElementList<TableFooter> footers = ((Table)table).getFooters();
          if (!footers.isEmpty() && checkElement.equals(footers.get(0))) {
            return true;
          }
          return false;
        }
      }
      if (checkElement.getIndex() == 0) {
        return true;
      }
      return false;
    }
  }

  /**
   * Wraps the selected items of one span in marker. Text items at the start and end are split so
   * the boundaries fall between items, and these splits run at once so later indexes come from the
   * changed span; non-text items are included whole. Everything has run when the wrapper is
   * returned, and its after position is the selection end.
   */
  @SuppressWarnings("unchecked")
  Operation computeMarker(Marker marker, TextSelection selection, AbstractPartInstance currentInstance)
      throws OperationFailedException {
    TreePosition startPosition = selection.getStartPosition();
    TreePosition endPosition = selection.getEndPosition();
    ElementSplitOperator operator =
        new ElementSplitOperator(mDocument, mUserRoles);
    Span span = (Span)startPosition.resolve(mDocument);
    // Both item indexes are taken from the start span, so the selection is handled within that one
    // span.
    int startIndex = span.getItemIndex(startPosition.getOffset(), currentInstance, null);
    SpanItem spanStartItem = span.getItems().get(startIndex);
    Operation splitStartOperation = null;
    if (spanStartItem instanceof Text) {
      splitStartOperation = operator.computeSpanItem(new TreePosition(startPosition),
          currentInstance);
      if (splitStartOperation != null) {
        splitStartOperation.execute(mDocument);
      }
    } else {
      // A non-text start item is included whole by moving the start to its first text position.
      startPosition.setOffset(span.getItemTextStartPosition(spanStartItem, currentInstance));
    }
    int endIndex = span.getItemIndex(endPosition.getOffset(), currentInstance, null);
    SpanItem spanEndItem = span.getItems().get(endIndex);
    Operation splitEndOperation = null;
    if (spanEndItem instanceof Text) {
      splitEndOperation = operator.computeSpanItem(new TreePosition(endPosition),
          currentInstance);
      if (splitEndOperation != null) {
        splitEndOperation.execute(mDocument);
      }
    } else {
      // A non-text end item is included whole by moving the end past its resolved text.
      endPosition.setOffset(span.getItemTextStartPosition(spanEndItem, currentInstance) +
          spanEndItem.resolveText(currentInstance, span.getStyle().getLanguage()).length());
    }
    List<SpanItem> spanItems = span.getSpanItems(selection, currentInstance);
    // A start at offset 0 puts the marker first; otherwise it goes after the item found at the
    // start offset.
    int markerIndex = startPosition.getOffset() == 0
        ? 0 : span.getItemIndex(startPosition.getOffset(), currentInstance, null) + 1;
    Operation insertMarkerOperation =
        span.wrapItemsToMarker(markerIndex, marker, spanItems, currentInstance, mUserRoles);
    insertMarkerOperation.execute(mDocument);
    ComplexOperation operation =
        new ComplexOperation(false, selection, selection.getEndPosition());
    operation.execute(mDocument);
    operation.addOperation(splitStartOperation);
    operation.addOperation(splitEndOperation);
    operation.addOperation(insertMarkerOperation);
    return operation;
  }

  /**
   * Reports the affected column through getElement: the target column once undone, otherwise the
   * inserted copy. While applied it returns columns[index + 1] after or columns[max(index − 1, 0)]
   * before, with index the target's current index; an insert before index 2 leaves the copy at 2
   * and the target at 3, so index − 1 points at the copy, and Math.max keeps index 0 from becoming
   * −1.
   */
  private static class InsertColumnOperation extends ComplexOperation implements IColumnOperation {

    private Column mTargetColumn;
    private Table mTable;
    private boolean mAfter;

    public InsertColumnOperation(Table table, Column targetColumn, boolean after) {
      super(false);
      mTable = table;
      mTargetColumn = targetColumn;
      mAfter = after;
    }

    @Override
    public AbstractElement getElement() {
      ElementList<Column> columns = mTable.getColumns();
      if (isUndone()) {
        return mTargetColumn;
      } else {
        return columns.get(mAfter ? mTargetColumn.getIndex() + 1 : Math.max(mTargetColumn.getIndex() - 1, 0));
      }
    }
  }
}
