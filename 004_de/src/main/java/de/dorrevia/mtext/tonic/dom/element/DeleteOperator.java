/*
 * Computes, but does not itself run, an undoable Operation that removes the content of a
 * TextSelection in a document tree while respecting the edit and removal rights of enclosing
 * parts. compute reads the user roles from UserRolesContext and sends table-cell selections to
 * per-cell clearing and all other selections to text deletion. Text deletion first tries a few
 * direct cases: one span, a selection crossing a table boundary, or two adjacent paragraphs joined
 * across a part. Otherwise getStartEndOperations trims or marks the start and end spans. The
 * SpanDeletion visitor then walks the tree to collect everything between them, and
 * ElementMoveOperator queues moves that bring trailing content up behind a kept start span.
 * mCommonParentElement is set in getStartEndOperations and read later by
 * isDeletionWholeSpanAllowed and computeSpanDeletion, so those helpers depend on that call having
 * run first.
 */
package de.dorrevia.mtext.tonic.dom.element;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.TranslationLanguageContext;
import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.Column;
import de.dorrevia.mtext.tonic.dom.Container;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.FootnoteContainer;
import de.dorrevia.mtext.tonic.dom.Image;
import de.dorrevia.mtext.tonic.dom.InlineField;
import de.dorrevia.mtext.tonic.dom.InlineLabelContainer;
import de.dorrevia.mtext.tonic.dom.InlinePushButton;
import de.dorrevia.mtext.tonic.dom.InlineRadioButton;
import de.dorrevia.mtext.tonic.dom.InlineSignature;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.ParElement;
import de.dorrevia.mtext.tonic.dom.Row;
import de.dorrevia.mtext.tonic.dom.Section;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.SpanItem;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableFooter;
import de.dorrevia.mtext.tonic.dom.TableHeader;
import de.dorrevia.mtext.tonic.dom.Text;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.Translation;
import de.dorrevia.mtext.tonic.dom.extensions.ParExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.Marker;
import de.dorrevia.mtext.tonic.dom.operation.AbstractOperation;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.PreExecutionStepComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.StrictOrderComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.ContainerPart;
import de.dorrevia.mtext.tonic.dom.part.ModificationRights;
import de.dorrevia.mtext.tonic.dom.part.ParPart;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.PartInstanceIndex;
import de.dorrevia.mtext.tonic.dom.part.PartOperation;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.ContainerPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.ParPartRef;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitor;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.i18n.DOMMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.VisitorTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Works on one Document; the only mutable state is mCommonParentElement, which stays null until
 * getStartEndOperations runs, and while it is null isDeletionWholeSpanAllowed answers true for
 * every span.
 */
class DeleteOperator {

	/**
	 * Document against which every TreePosition of the selection is resolved.
	 */
	private final Document mDocument;

	/**
	 * Element at the closest common parent of the selection's start and end positions; it bounds
	 * the part-instance sort in computeSpanDeletion and decides whether an uneditable ancestor
	 * part blocks whole-span deletion.
	 */
	private Element mCommonParentElement;

	public DeleteOperator(final Document document) {
		mDocument = document;
	}

	/**
	 * The roles are read from the context once here and passed down, so every branch checks the
	 * same role set.
	 */
	Operation compute(final TextSelection selection) throws OperationFailedException {
		final String[] userRoles = UserRolesContext.getUserRolesFromContext();
		if (selection.isTableSelection(mDocument)) {
			return computeTableDeletion(selection, userRoles);
		} else {
			return computeTextDeletion(selection, userRoles);
		}
	}

	/**
	 * Resolves both selection ends to elements and chooses a strategy; it returns null when start
	 * and end share the same table (or both lie outside tables) but either end is not a Span.
	 */
	Operation computeTextDeletion(final TextSelection selection, final String[] userRoles)
			throws OperationFailedException {
		final Element start = selection.getStartPosition().resolve(mDocument);
		final Element end = selection.getEndPosition().resolve(mDocument);

		// Single-span case. With restricted roles, the smallest outer part whose content the
		// selection fully covers and whose parent part may be edited is removed as a whole, unless
		// a check with allow-all roles finds a part worth keeping and the span itself is editable.
		if (start == end && start instanceof Span) {
			if (!ModificationRights.isAllowAll(userRoles)) {
				Part toDelete = getPartToDelete(selection.getStartPosition(), selection.getEndPosition(),
						(Span) start, userRoles);
				if (toDelete != null) {
					// The same part is passed as both start and end part, and the allow-all roles
					// mean only the part structure and coverage decide whether something must be
					// preserved, not the user's rights.
					Part toPreserve = getPartToPreserve((Span) start, (Span) end, toDelete, toDelete, selection,
							new String[] {"_ALLOW_ALL_ROLE_"});
					if (toPreserve == null || !((Span) start).canBeEdited(userRoles)) {
						// Both delete flags are true and no deletion info is given, so the caret
						// is placed from the end position, cut back to the start's child index
						// under the span's parent.
						final TreePosition after = getPositionAfterOperation(selection.getStartPosition(),
								selection.getEndPosition(), new TreePosition(start.getParent()), true, true, selection,
								null);
						ElementDeleteOperator elementDeleteOperator = new ElementDeleteOperator(
								selection.getEndPosition(), toDelete);
						try {
							// An access-denied result is swallowed on purpose, so execution falls
							// through to plain text deletion inside the span below.
							return elementDeleteOperator.compute(true, after, null);
						} catch (ElementDeletionAccesDeniedException e) {
							// ok, normal operations still possible
						}
					}
				}
			}
			final Span startSpan = (Span) start;
			// Ordinary case: the span removes the selected characters itself, applying the roles
			// to its own content.
			return startSpan.deleteText(selection, userRoles);
		} else {
			Table startTable = ElementFinder.getParentElement(start, Table.class);
			Table endTable = ElementFinder.getParentElement(end, Table.class);
			
			// Also true when only one end lies inside a table, because the other lookup then
			// yields null; such selections go to the table-end operator.
			if (startTable != endTable) {
				return computeTableEndDeletion(selection, userRoles, startTable, endTable);
			} else if (start instanceof Span && end instanceof Span) {
				// Joining adjacent paragraphs that carry par parts takes precedence; a null result
				// means the selection did not match that shape.
				Operation operation = getParWithPartsJoiningOperation(selection, (Span) start, (Span) end, userRoles);
				if (operation != null) {
					return operation;
				} else {
					return getStartEndOperations(selection, (Span) start, (Span) end, userRoles);
				}
			} else {
			    return null;
			}
		}
	}

	private Operation computeTableEndDeletion(TextSelection selection, final String[] userRoles, Table startTable, Table endTable)
	                throws OperationFailedException {
	    return new TableEndDeleteOperator(mDocument).compute(selection, userRoles, startTable, endTable);
	}

	/**
	 * Clears every selected cell and refills it with an empty paragraph. The first cell whose
	 * enclosing part forbids EDIT aborts everything with an exception, and operations gathered for
	 * earlier cells are then discarded with the local ComplexOperation.
	 */
	Operation computeTableDeletion(final TextSelection selection, final String[] userRoles)
			throws OperationFailedException {
		final ComplexOperation operation = new ComplexOperation(false, selection, selection);

		final List<Cell> selectedCells = selection.getSelectedCells(mDocument);
		for (Cell cell : selectedCells) {
			Part toCheck = ElementFinder.getParentPart(cell);
			if (toCheck != null && !toCheck.isAllowed(userRoles, PartOperation.EDIT)) {
				throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
			}
			// The first span is looked up before the cell's deletion is computed so its paragraph
			// and span styles can be copied into the replacement content.
			Span first = ElementFinder.findFirstDomElement(cell, Span.class, VisitorTarget.BOTH, true);
			Operation cellDeletion = deleteCellContent(cell);
			// The cell deletion is added even when it is null; only a non-null deletion triggers
			// the refill and can raise the instantiation flag of the whole operation.
			operation.addOperation(cellDeletion);
			if (cellDeletion != null) {
				if (cellDeletion.isInstantiationRequired()) {
					operation.setInstantiate(true);
				}
				operation.addOperation(initCell(cell, first));
			}
		}
		return operation;
	}

	/**
	 * Only the cell's first child container is deleted, by an ElementDeleteOperator positioned on
	 * that container; a cell without children yields null, so no refill is added for it.
	 */
	Operation deleteCellContent(final Cell cell) throws OperationFailedException {
		if (cell.getChildCount() == 0) {
			return null;
		}
		Container container = cell.getChildren().get(0);
		final ElementDeleteOperator deleteOperator = new ElementDeleteOperator(new TreePosition(container), container);
		return deleteOperator.compute(false);
	}

	/**
	 * Builds an operation that puts one new Par holding one Span with an empty Text into the
	 * cell's first container. The paragraph and span styles are cloned from the given span and its
	 * paragraph when a span is given; otherwise the builders' defaults stay.
	 */
	Operation initCell(final Cell cell, final Span first) {
		final ComplexOperation operation = new ComplexOperation(false);
		Container container = cell.getChildren().get(0);
		TreePosition position = new TreePosition(cell);
		// When the cell has no container, a new one is inserted at child index 0 first, so the
		// paragraph insert below has a parent.
		if (container == null) {
			container = Container.builder(null).build();
			operation.addOperation(cell.insertChild(0, container));
		}
		// The two firstChild steps take the position from the cell down to its first container and
		// then to that container's first slot, which is where the new paragraph goes.
		position.firstChild();

		Par firstPar = first == null ? null : first.getParentContentElement();

		final Par.Builder parBuilder = Par.builder(null);
		if (firstPar != null) {
			// The style is cloned for the builder's instance, so the new paragraph gets its own
			// style object and not the one shared with firstPar.
			parBuilder.setStyle(firstPar.getStyle().cloneFor(parBuilder.getBuiltInstance()));
		}
		final Par newPar = parBuilder.build();
		position.firstChild();
		operation.addOperation(container.insertChild(position, newPar));

		final Span.Builder spanBuilder = Span.builder(null);
		if (first != null) {
			spanBuilder.setStyle(first.getStyle().cloneFor(spanBuilder.getBuiltInstance()));
		}
		final Span newSpan = spanBuilder.build();
		// The empty Text gives the new span one item, so the refilled cell still holds a span that
		// can take text input.
		Text.builder(newSpan).setText("").build();
		// Child 0 under the paragraph position is where the span is inserted into the new
		// paragraph.
		position = new TreePosition(position, 0);
		operation.addOperation(newPar.insertChild(position, newSpan));
		return operation;
	}

	/**
	 * Merges two sibling paragraphs when the selection runs exactly from the end of the first to
	 * the start of the second and at least one of the two spans sits in a par part. The paragraphs
	 * must be consecutive children of one parent and both editable. In every other case it returns
	 * null so the general path runs. Example: the end of child 3 to the start of child 4 of the
	 * same container merges 4 into 3.
	 */
	private Operation getParWithPartsJoiningOperation(final TextSelection selection, final Span start,
			final Span end, final String[] userRoles) {
		final Par startPar = start.getParentContentElement();
		final Par endPar = end.getParentContentElement();

		// If both paragraphs have different parents they cannot be neighbours, and the identity
		// check fails at once.
		final AbstractElement parent = (AbstractElement) startPar.getParent();
		if (parent == endPar.getParent()) {
			if (parent.getChildElementIndex(startPar) == parent.getChildElementIndex(endPar) - 1) {
				if (startPar.canBeEdited(userRoles) && endPar.canBeEdited(userRoles)) {
					// Without a par part around either span the plain path handles the join, so
					// null is returned early.
					if (getTopParPartToJoin(start) == null && getTopParPartToJoin(end) == null) {
						return null;
					}
					if (start.isOnParEnd(selection.getStartPosition().getOffset(), selection.getStartPositionInstance())
							&& end.isOnParStart(selection.getEndPosition().getOffset())) {
						final ComplexOperation operation = new ComplexOperation(false, selection,
								selection.getStartPosition());
						// Translations are moved first, while startPar's child count is still the
						// value moveTranslations uses to place new translations behind the
						// existing children.
						moveTranslations(startPar, endPar, operation);
						final int startChildCount = startPar.getChildCount();
						final TreePosition startParPosition = new TreePosition(startPar);
						// Children are taken from last to first and each is inserted at the same
						// index, which keeps their order. Example: startPar has 2 children and
						// endPar holds A, B, C; C goes to 2, then B to 2 and A to 2, leaving A, B,
						// C at 2..4.
						for (int i = endPar.getChildCount() - 1; i >= 0; i--) {
							final AbstractElement child = (AbstractElement) endPar.getChildren().get(i);
							operation.addOperation(
									child.moveElement(new TreePosition(startParPosition, startChildCount),
											new TreePosition(child)));
						}
						// endPar is deleted after its children are gone; the caret of the returned
						// operation stays at the selection start.
						operation.addOperation(endPar.delete());
						return operation;
					} else {
						return null;
					}
				} else {
					return null;
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * Walks outward from the span while the ancestors are still par children and returns the
	 * outermost ParPart met. Reaching a ParExtensionDef on the way returns null at once, so spans
	 * inside extensions never take part in the join.
	 */
	private ParPart getTopParPartToJoin(final Span span) {
		ParPart result = null;
		for (Element element = span.getParent(); element instanceof ParChild; element = element.getParent()) {
			if (element instanceof ParExtensionDef) {
				return null;
			}
			if (element instanceof ParPart) {
				result = (ParPart) element;
			}
		}
		return result;
	}

	/**
	 * Moves every translation of endPar into startPar language by language. A language that
	 * startPar lacks gets a new Translation built from the source translation and inserted behind
	 * startPar's children and existing translations. A language it already has receives the
	 * children at its end. Each emptied source translation is then deleted.
	 */
	private void moveTranslations(final Par startPar, final Par endPar, final ComplexOperation operation) {
		final ItemList<Translation> endtranslations = endPar.getTranslations();
		if (endtranslations == null || endtranslations.isEmpty()) {
			return;
		}
		int addedTranslationCounter = 0;
		final int startChildCount = startPar.getChildCount();
		final ItemList<Translation> startTranslations = startPar.getTranslations();
		// Translations are addressed by child indices that follow the paragraph's normal children.
		// Example: 3 children and 1 translation put the first added translation at index 4 and the
		// second at 5, through addedTranslationCounter.
		final int startTranslationCount = startTranslations == null ? 0 : startTranslations.size();
		TreePosition targetTranslationChildPosition;
		for (int i = endtranslations.size() - 1; i >= 0; i--) {
			final Translation translation = endtranslations.get(i);
			final Translation targetTranslation = startPar.getTranslation(translation.getLanguage());
			if (targetTranslation == null) {
				final Translation toInsert = Translation.builder(null).setElement(translation).build();
				final int index = startChildCount + startTranslationCount + addedTranslationCounter++;
				operation.addOperation(startPar.insertChild(index, toInsert));
				targetTranslationChildPosition = new TreePosition(startPar);
				targetTranslationChildPosition.addChild(index);
				// The new translation does not exist before execution, so its first slot is
				// addressed as startPar/index/0 instead of through the element.
				targetTranslationChildPosition.addChild(0);
			} else {
				targetTranslationChildPosition = new TreePosition(targetTranslation);
				targetTranslationChildPosition.addChild(targetTranslation.getChildCount());
			}
			// Reverse iteration with a fixed target index keeps the translation children in their
			// original order, as in the paragraph join.
			for (int j = translation.getChildCount() - 1; j >= 0; j--) {
				AbstractElement child = (AbstractElement) translation.getChildren().get(j);
				operation.addOperation(child.moveElement(targetTranslationChildPosition, new TreePosition(child)));
			}
			operation.addOperation(translation.delete());
		}
	}

	/**
	 * General case for different start and end spans. deleteStart and deleteEnd decide whether
	 * each span is removed as a whole by SpanDeletion or only trimmed here by text deletion.
	 * deletedElements seeds the visitor with parts already chosen for removal. Text trims gathered
	 * in result run before the structural deletions that computeSpanDeletion appends.
	 */
	private Operation getStartEndOperations(final TextSelection selection, final Span start, final Span end,
			final String[] userRoles) throws OperationFailedException {
		final PreExecutionStepComplexOperation result = new PreExecutionStepComplexOperation(selection, null);
		boolean deleteStart = false;
		boolean deleteEnd = false;
		TreePosition startPosition = selection.getStartPosition();
		TreePosition endPosition = selection.getEndPosition();
		final TreePosition commonParent = TreePosition.getClosestCommonParent(startPosition, endPosition);
		// Must be set before isParStartDeletion below, since that check reaches
		// isDeletionWholeSpanAllowed, which reads this field.
		mCommonParentElement = commonParent.resolve(mDocument);
		final boolean allowAll = ModificationRights.isAllowAll(userRoles);
		List<Element> deletedElements = new ArrayList<>();

		// if it's start or end of par - ONLY at start or end span ! note, if a par is selected, everything is
		// handled as on quasi / logical start
		if (isParStartDeletion(start, startPosition.getOffset(), selection.getStartPositionInstance(), null)) {
			final boolean parEnd = isParEndDeletion(end, endPosition.getOffset(), selection.getEndPositionInstance());
			if (parEnd) {
				// With allow-all roles the start span keeps its place but loses all its text;
				// deleteStart stays false, so the visitor moves later content behind it and the
				// end span is removed whole by the check further down.
				if (allowAll) {
					if (!start.isEmpty(selection.getStartPositionInstance())) {
						result.addOperation(start.deleteText(new TreePosition(start),
								start.length(selection.getStartPositionInstance()), true,
								selection.getStartPositionInstance(), userRoles));
					}
				} else { // check whether parts can be deleted
					// With restricted roles each end may sit in a part that can be removed whole;
					// a shared part is recorded only once in deletedElements.
					Part startPart = getPartToDelete(startPosition, endPosition, start, userRoles);
					Part endPart = getPartToDelete(startPosition, endPosition, end, userRoles);
					if (startPart != null || endPart != null) { // delete them
						if (startPart != null) {
							deleteStart = true;
							deletedElements.add(startPart);
						}
						if (endPart != null) {
							deleteEnd = true;
							if (startPart != endPart) {
								deletedElements.add(endPart);
							}
						}
					} else if (!start.canBeEdited(userRoles)) {
						throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
					} else if (!end.canBeEdited(userRoles)) {
						throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());

					}
					if (deleteStart && deleteEnd) {
						// When both ends would vanish, one part can still be kept. If the start
						// part is kept, the start span is only emptied by the next check. If the
						// end part is kept, the end span's text is cleared here and the end is no
						// longer deleted whole.
						Part toPreserve = getPartToPreserve(start, end, startPart, endPart, selection, userRoles);
						if (toPreserve != null) {
							if (startPart == toPreserve) { // delete rest of end
								deleteStart = false;
								startPart = null;
							} else { // delete rest of start
								deleteEnd = false;
								result.addOperation(end.deleteText(new TreePosition(end),
										end.length(selection.getEndPositionInstance()), true,
										selection.getEndPositionInstance(), userRoles));
							}
							deletedElements.remove(toPreserve);
						}
					}
					// A start span that is not removed through a part is emptied but stays as the
					// anchor for the remaining content.
					if (startPart == null && !start.isEmpty(selection.getStartPositionInstance())) {
						result.addOperation(start.deleteText(new TreePosition(start),
								start.length(selection.getStartPositionInstance()), true,
								selection.getStartPositionInstance(), userRoles));
					}
					// The start part is removed but the end is not in a removable part, so the end
					// span is emptied instead of deleted.
					if (deleteStart && endPart == null && !end.isEmpty(selection.getEndPositionInstance())) { // handle rest of end
						result.addOperation(end.deleteText(new TreePosition(end),
								end.length(selection.getEndPositionInstance()), true, selection.getEndPositionInstance(),
								userRoles));
					}
				}
			} else { // not end deletion - delete start and up to offset from text
				// Selection begins at the paragraph start but ends inside the last paragraph: text
				// before the end offset is trimmed, unless the offset already reaches the span's
				// end, in which case the span is later deleted whole.
				if (endPosition.getOffset() > 0) { // delete from text
					if (allowAll) {
						if (!isSpanEndDeletion(end, endPosition.getOffset(), selection.getEndPositionInstance())) {
							result.addOperation(end.deleteText(0, endPosition.getOffset(), true,
									selection.getEndPositionInstance(), userRoles));
						}
					} else {
						// The parts are only looked up here to decide whether span rights must be
						// checked; the trim itself goes through getStartEndParContentDeletion.
						Part startPart = getPartToDelete(startPosition, endPosition, start, userRoles);
						Part endPart = getPartToDelete(startPosition, endPosition, end, userRoles);
						if (startPart == null && endPart == null) {
							if (!start.canBeEdited(userRoles)) {
								throw new OperationFailedException(
										DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
							} else if (!end.canBeEdited(userRoles)) {
								throw new OperationFailedException(
										DOMMessagesService.Instance.get().elementDeletion_AccessDenied());

							}
						}
						if (!isSpanEndDeletion(end, endPosition.getOffset(), selection.getEndPositionInstance())) {
							result.addOperation(getStartEndParContentDeletion(startPosition, endPosition, end,
									selection.getEndPositionInstance(), 0, endPosition.getOffset(), false, userRoles));
						}
					}
				}
				// In this branch the start span is always removed whole; its enclosing removable
				// part, if any, is recorded, and otherwise the span must be editable.
				deleteStart = true;
				Part startPart = getPartToDelete(startPosition, endPosition, start, userRoles);
				if (startPart != null) {
					deletedElements.add(startPart);
				} else if (!start.canBeEdited(userRoles)) {
					throw new OperationFailedException(DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
				}
			}
			if (!deleteEnd) {
				// Worked cases: parEnd false gives deleteEnd true; parEnd true with deleteStart
				// false (allow-all branch) gives true; parEnd true with deleteStart true gives
				// false, so the end span survives and one paragraph remains.
				if (isSpanEndDeletion(end, endPosition.getOffset(), selection.getEndPositionInstance())) {
					// if we aren't going to delete par markers on end or start
					deleteEnd = !parEnd || !deleteStart;
				}
			}
		} else { // not par start deletion
			// Characters from the start offset to the span's end. Example: length 10 at offset 4
			// deletes 6 characters; a start at the span's end gives 0 and trims nothing.
			final int toDelete = start.length(selection.getStartPositionInstance()) - startPosition.getOffset();
			if (toDelete > 0) {
				if (allowAll) {
					result.addOperation(start.deleteText(startPosition.getOffset(), toDelete, true,
							selection.getStartPositionInstance(), userRoles));
				} else {
					result.addOperation(getStartEndParContentDeletion(startPosition, endPosition, start,
							selection.getStartPositionInstance(), startPosition.getOffset(), toDelete, false,
							userRoles));
				}
			}
			// The end offset covers the whole end span, so it is deleted as a whole; with
			// restricted roles its content is first removed in full through the part-aware helper.
			if (isSpanEndDeletion(end, endPosition.getOffset(), selection.getEndPositionInstance())) {
				if (!allowAll) {
					result.addOperation(
							getStartEndParContentDeletion(startPosition, endPosition, end,
									selection.getEndPositionInstance(), 0, endPosition.getOffset(), true,
									userRoles));
				}
				deleteEnd = true;
			} else {
				if (endPosition.getOffset() > 0) {
					result.addOperation(end.deleteText(0, endPosition.getOffset(), true,
							selection.getEndPositionInstance(), userRoles));
				} else if (!end.canBeEdited(userRoles)) {
					// An end offset of 0 trims nothing, but an end span that may not be edited
					// still refuses the deletion, with the message wrapped in an
					// InsufficientRightsException as the cause.
					throw new OperationFailedException("",
							new InsufficientRightsException(
									DOMMessagesService.Instance.get().elementDeletion_AccessDenied()));
				}
			}
		}
		// The parent of the start's top-level container is the stop element: searchEmptyParents
		// never deletes it, however empty it becomes.
		SpanDeletionInfo deletionInfo = computeSpanDeletion(start, end,
				ElementFinder.getTopLevelContainer(start).getParent(), deletedElements, deleteStart, deleteEnd, result,
				userRoles);
		// The caret position depends on what the visitor actually deleted, so it is computed only
		// after the span deletion.
		result.setAfterPosition(getPositionAfterOperation(startPosition, endPosition, commonParent, deleteStart,
				deleteEnd, selection, deletionInfo));
		return result;
	}

	/**
	 * A span inside a Translation is measured against that translation, otherwise against its
	 * paragraph; only the first span there can start a paragraph-start deletion.
	 */
	private boolean isParStartDeletion(final Span start, final int offset, final AbstractPartInstance instance,
			final Integer positionSpanItemId) {
		Span first = null;
		ParElement parent = null;
		if (start.getParent() instanceof Translation) {
			parent = start.getParent();
		} else {
			parent = start.getParentContentElement();
		}
		first = ElementFinder.findFirstSpan(parent);
		if (start == first) {
			return isSpanStartDeletion(start, offset, instance, positionSpanItemId);
		} else {
			return false;
		}
	}

	private boolean isParEndDeletion(final Span end, final int offset, final AbstractPartInstance instance) {
		Span last = null;
		ParElement parent = null;
		if (end.getParent() instanceof Translation) {
			parent = end.getParent();
		} else {
			parent = end.getParentContentElement();
		}
		last = ElementFinder.findLastSpan(parent);
		if (end == last) {
			return isSpanEndDeletion(end, offset, instance);
		} else {
			return false;
		}
	}

	/**
	 * Offset 0 is the span's start and leads to the whole-span rule. A later offset still counts
	 * as a start only when it falls inside a leading non-Text item. Example: first item a non-text
	 * item of length 5 and offset 3 gives true; offset 5, or a Text first item, gives false.
	 */
	private boolean isSpanStartDeletion(final Span start, final int offset, final AbstractPartInstance instance,
			final Integer positionSpanItemId) {
		if (offset == 0) {
			return isDeletionWholeSpanAllowed(start);
		} else {
			if (start.getItemIndex(offset, instance, positionSpanItemId) == 0) {
				final SpanItem item = start.getItems().get(0);
				if (item instanceof Text
						|| offset >= item.length(instance, start.getStyle().getLanguage())) {
					return false;
				} else {
					return true; // only part of a non text item would be deleted
				}
			} else {
				return false;
			}
		}
	}

	/**
	 * The span end leads to the whole-span rule. Otherwise it counts as an end only when the
	 * offset lies past the start of the last item and that item is not Text. Example: last item
	 * non-text, offset 2 into it, gives true.
	 */
	private boolean isSpanEndDeletion(final Span end, final int offset, final AbstractPartInstance instance) {
		if (offset == end.length(instance)) {
			return isDeletionWholeSpanAllowed(end);
		} else {
			final Span.CharPosition position = end.getCharPosition(offset, true, instance, null);
			if (position.getItemIndex() == end.getItemCount() - 1 && position.getItemOffset() > 0) {
				final SpanItem item = end.getItems().get(position.getItemIndex());
				return !(item instanceof Text);
			} else {
				return false;
			}
		}
	}

	/**
	 * Decides whether a span may be removed whole. It is allowed when the span is not in a ParPart
	 * or its part holds more than one span. Otherwise the walk goes outward through the enclosing
	 * parts. The first part that forbids EDIT denies removal only if it is the part around
	 * mCommonParentElement, and a walk with no forbidding part allows it.
	 */
	private boolean isDeletionWholeSpanAllowed(final Span span) {
		if (mCommonParentElement != null) {
			// Roles come from the context again, because the callers' role array is not passed
			// into this check.
			String[] userRoles = UserRolesContext.getUserRolesFromContext();
			Part part = ElementFinder.getParentPart(span);
			if (!(part instanceof ParPart)) {
				return true;
			}
			if (ElementFinder.getElementCount(part, Span.class) > 1) {
				return true;
			}
			Part commonParentPart = ElementFinder.getParentPart(mCommonParentElement);
			Part parentPart;
			for (Element temp = part; temp != null; temp = parentPart.getParent()) {
				parentPart = ElementFinder.getParentPart(temp);
				if (parentPart == null) {
					return true;
				}
				if (!parentPart.isAllowed(userRoles, PartOperation.EDIT)) {
					if (commonParentPart != parentPart) {
						return true;
					}
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Removes text from a span inside a part. When the selection covers the part's whole visible
	 * content in the span's translation language, the parent part is missing or editable, and the
	 * part may be removed for this instance, the span is cleared with allow-all roles. Otherwise
	 * the user's roles apply. complete clears from the span's start through deleteEnd; otherwise
	 * deleteText removes toDelete characters from offset from.
	 */
	private Operation getStartEndParContentDeletion(final TreePosition start, final TreePosition end, final Span span,
			final AbstractPartInstance instance, final int from, final int toDelete, final boolean complete,
			final String[] userRoles) throws OperationFailedException {
		Part part = ElementFinder.getParentPart(span);
		TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(part, span.getTranslationLanguage());
		if (start.compareTo(startEnd[0]) <= 0 && end.compareTo(startEnd[1]) >= 0) {
			Part parent = ElementFinder.getParentPart(part.getParent());
			if (parent == null || (parent.isAllowed(userRoles, PartOperation.EDIT) && part.canBeRemoved(userRoles, instance))) {
				return complete
						? span.deleteEnd(new TreePosition(span), instance, new String[] {"_ALLOW_ALL_ROLE_"})
						: span.deleteText(from, toDelete, true, instance, new String[] {"_ALLOW_ALL_ROLE_"});
			}
		} 
		return complete ? span.deleteEnd(new TreePosition(span), instance, userRoles)
					: span.deleteText(from, toDelete, true, instance, userRoles);
	}

	/**
	 * Climbs from the span's part outward while the selection still covers the current part's
	 * visible content. Each covered part whose parent part allows EDIT becomes the result, so the
	 * outermost such part wins. A part without a parent part is never returned. Example: P inside
	 * Q with no part above Q returns P when P is covered and Q is editable.
	 */
	private Part getPartToDelete(final TreePosition start, final TreePosition end, final Span span, final String[] userRoles) {
		Part result = null;
		Part part = ElementFinder.getParentPart(span);
		if (part != null) {
			for (Part parent = ElementFinder.getParentPart(part.getParent()); parent != null; parent = ElementFinder.getParentPart(parent.getParent())) {
				TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(part, span.getTranslationLanguage());
				if (start.compareTo(startEnd[0]) > 0 || end.compareTo(startEnd[1]) < 0) {
					return result;
				}
				if (parent.isAllowed(userRoles, PartOperation.EDIT)) {
					result = part;
				}
				part = parent;
			}
		}
		return result;
	}

	private Part getPartToPreserve(final Span start, final Span end, final Part startPart, final Part endPart,
	        final TextSelection selection, final String[] userRoles) {
		// The caret-free common ancestor of both parts, resolved below the parent of the start's
		// top-level container.
		TreePosition common = TreePosition.getClosestCommonParent(new TreePosition(startPart), new TreePosition(endPart));
		Element top = ElementFinder.getTopLevelContainer(start).getParent();
		Element commonElem = common.resolve(top);
		// A common ancestor at or below that top element that is not a Part is replaced by the top
		// element itself, so coverage is tested against the full top-level content.
		Element toCheck = common.length() >= new TreePosition(top).length() && !(commonElem instanceof Part) ? top : commonElem;
		final TreePosition[] startEnd = ElementFinder.getVisibleContentStartEnd(toCheck, start.getTranslationLanguage());
		// Only a selection that swallows the whole checked range can preserve a part; the start
		// part is preferred over the end part.
		if (selection.getStartPosition().compareTo(startEnd[0]) <= 0 && selection.getEndPosition().compareTo(startEnd[1]) >= 0) {
			if (shouldBePreserved(selection.getStartPosition(), startPart, userRoles)) {
				return startPart;
			} else if (shouldBePreserved( selection.getEndPosition(), endPart, userRoles)) {
				return endPart;
			}
		}
		return null;
	}

	/**
	 * Walks the parts that ElementFinder.getParts reports for the position up to the given part;
	 * the first one the roles may not edit makes the answer false, and reaching the given part
	 * with all editable gives true.
	 */
	private boolean shouldBePreserved(final TreePosition position, final Part part, final String[] userRoles) {
		List<Part> parts = (List<Part>) ElementFinder.getParts(position, part, true, false);
		for (Part item : parts) {
			if (!item.canBeEdited(userRoles)) {
				return false;
			}
			if (part == item) {
				break;
			}
		}
		return true;
	}

	/**
	 * Computes the caret after execution. With the start span deleted, the caret comes from the
	 * end position. With deletion info, each level's index is rebuilt from the siblings that
	 * survive. With the start kept, the caret stays at the start offset, pulled back to the
	 * beginning of a non-text item that would be cut, and a translation index is corrected by the
	 * reported child shift.
	 */
	private TreePosition getPositionAfterOperation(final TreePosition startPosition, TreePosition endPosition,
			TreePosition commonParent, final boolean deleteStart, final boolean deleteEnd,
			final TextSelection selection, final SpanDeletionInfo deletionInfo) {
		TreePosition result = new TreePosition(startPosition);
		final Element endElem = endPosition.resolve(mDocument);
		if (deleteStart) {
			if (deleteEnd) {
				// When the end span is deleted as well, the caret moves to the first span starting
				// at the end element, and the common parent is recomputed for that position.
				Span span = ElementFinder.findFirstSpanStartingAt(endElem);
				if (span != null) {
					endPosition = new TreePosition(span);
					commonParent = TreePosition.getClosestCommonParent(startPosition, endPosition);
				}
			}
			result = new TreePosition(endPosition);

			List<Element> deleted = deletionInfo != null ? deletionInfo.getDeletedElements() : null;
			if (deleted != null) {
				int firstIndex = commonParent.length();
				// Inside a translation the last three levels (the translation, its span and the
				// offset-carrying level below) are not recounted; otherwise only the span level is
				// left out.
				int lastIndex = endElem.getParent() instanceof Translation ? result.length() - 3 : result.length() - 1;
				int commonChildIndex = startPosition.getPosition(commonParent.length());
				Element parent = commonParent.resolve(mDocument);
				// Worked example: the common parent has children 0..5, the start is under 1, the
				// end under 4, and 1 and 2 are deleted. Preserved siblings in [1,4) number 1
				// (child 3), so the new index is 1+1=2, which is where child 4 lands. Deeper
				// levels start counting from 0.
				for (int i = firstIndex; i <= lastIndex; i++) {
					int count = getPreservedElementCount(parent, commonChildIndex,
							endPosition.getPosition(i), deleted);
					result.setPosition(i, commonChildIndex + count);
					parent = parent.resolveChildElement(endPosition.getPosition(i));
					commonChildIndex = 0;					
				}
				result.setOffset(0);
				return result;
			} else {
				// Without deletion info the caret takes the start's branch index at the common
				// level and drops all deeper levels; inside a translation the depth difference
				// plus two levels are kept.
				result.setPosition(commonParent.length(), startPosition.getPosition(commonParent.length()));
				if (endElem.getParent() instanceof Translation) {
					final int index = Math.abs(startPosition.length() - endPosition.length());
					result.clearFromIndex(commonParent.length() + index + 2);
				} else {
					result.clearFromIndex(commonParent.length() + 1);
				}
			}
		} else { // !deleteStart
			Span span = (Span) result.resolve(mDocument);
			if (result.getOffset() > 0) {
				final Span.CharPosition charPosition = span.getCharPosition(result.getOffset(), false,
				        selection.getStartPositionInstance(), null);
				SpanItem item = span.getItems().get(charPosition.getItemIndex());
				// Example: offset 7 lands 3 characters into an inline non-text, non-marker item,
				// so the caret moves to offset 4, the start of that item.
				if (charPosition.getItemOffset() > 0
				        && charPosition.getItemOffset() < item.length(selection.getStartPositionInstance(), span.getStyle().getLanguage())
				        && !(item instanceof Text) && !(item instanceof Marker)) { // cut in SpanItems of non text 
					// move to the start of the cut item
				    result = new TreePosition(result);
					result.setOffset(result.getOffset() - charPosition.getItemOffset());
				}
			}
			// Moving children into the start paragraph shifts the index of its translations, which
			// follow the children; a shift of -2 (two children moved in) raises the translation
			// index by 2.
			if (deletionInfo != null && span.getParent() instanceof Translation) {
				int translationIndex = result.length() - 2;
                result.setPosition(translationIndex,
						result.getPosition(translationIndex) - deletionInfo.mShiftParChildrenIndex);
			}
		}

		return result;
	}

	/**
	 * Counts children of parent in [childIndex, endIndex) that are not in deleted. Example:
	 * indices 1..3 with 1 and 2 deleted give 1.
	 */
	private int getPreservedElementCount(Element parent, int childIndex, int endIndex, List<Element> deleted) {
		int count = 0;
		for (int i = childIndex; i < endIndex; i++) {
			if (!deleted.contains(parent.resolveChildElement(i))) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Runs the SpanDeletion visitor and turns its findings into operations inside the given
	 * operation. Part instances under the common parent are first sorted into document order, and
	 * that sort is registered as the operation's pre-execution step.
	 */
	private SpanDeletionInfo computeSpanDeletion(final Span start, final Span end, final Element deletionStop, List<Element> deleted,
			final boolean deleteStart, final boolean deleteEnd,
			final PreExecutionStepComplexOperation operation, final String[] userRoles) throws OperationFailedException {
		// sort part instances by position in document
		final List<AbstractPart> parts = ElementFinder.getAbstractParts(null, mCommonParentElement);
		Operation sortOperation = new de.dorrevia.mtext.tonic.dom.element.ElementMoveOperator().sortPartInstances(parts);
		if (sortOperation != null) {
			operation.setPreExecutionStep(sortOperation);
		}

		final SpanDeletion del = new SpanDeletion(start, end, deletionStop, deleted, deleteStart, deleteEnd, operation, userRoles);
		try {
			getSpanDeletionRoot(start, end).accept(del, null);
			del.computeResult();
			// Clearing the local reference on success keeps the sorting; any exception leaves it
			// set, and the finally block undoes it on the document.
			sortOperation = null;
			return new SpanDeletionInfo(del.mDeletedElements, del.getShiftTargetParChildrenIndex());
		} catch (DOMVisitorException e) {
			throw new OperationFailedException("Deletion computation failed", e);
		} finally {
			if (sortOperation != null) { // revert part instance ids sorting for error
				sortOperation.undo(mDocument);
			}
		}
	}

	/**
	 * A selection wholly inside one footnote or endnote container is walked from that container;
	 * any other selection is walked from the document root.
	 */
	private Element getSpanDeletionRoot(final Span start, final Span end) {
		final AbstractContainer startContainer = ElementFinder.getTopLevelAbstractContainer(start);
		final AbstractContainer endContainer = ElementFinder.getTopLevelAbstractContainer(end);
		// deletions inside one footnote / endnote container are visited from that container only
		if (startContainer == endContainer && (startContainer instanceof FootnoteContainer
				|| startContainer instanceof EndnoteContainer)) {
			return startContainer;
		} else {
			return mDocument.getRoot();
		}
	}

	/**
	 * Visitor that walks the tree in document order in three phases. Before mStart it only looks
	 * for the start. Between start and end it queues deletions. After the end, when the start span
	 * is kept, it queues moves through ElementMoveOperator until mLastToMove or a blocking
	 * element. computeResult then adds emptied parents and assembles all queued operations into
	 * mOperation.
	 */
	static class SpanDeletion extends DOMVisitorAdapter {
		private final Span mStart;
		private final Span mEnd;
		/**
		 * Element whose emptiness never triggers its own deletion in searchEmptyParents.
		 */
		private final Element mDeletionStop;
		/**
		 * Last element to be moved behind the kept start; visiting it, or finishing a par or
		 * container that holds it, aborts the walk. It is null when the start span is deleted or
		 * both ends share one paragraph.
		 */
		private final Element mLastToMove;

		private final boolean mDeleteStart;
		private final boolean mDeleteEnd;


		/**
		 * True when both spans share a paragraph or a container element; it selects
		 * paragraph-level instead of container-level grouping in prepareMoveOperations.
		 */
		private final boolean mSameContainer;
		private final boolean mSamePar;

		/**
		 * Set when the end's container lies inside the start's container; positions of deletes and
		 * moves are then shifted by mRootMoveCount.
		 */
		private boolean mEndNested = false;

		private boolean mFoundStart;
		private boolean mFoundEnd;

		/**
		 * Elements regarded as removed, including moved elements at their old place; emptiness
		 * checks and the caret computation read this list.
		 */
		private final List<Element> mDeletedElements = new ArrayList<>();
		private final ComplexOperation mOperation;
		private final List<Operation> mDeleteOperations = new ArrayList<>();

		private final String[] mUserRoles;

		private ElementMoveOperator mMoveOperator;
		/**
		 * Number of end-container children that follow the end span's branch and are moved when
		 * the end is nested.
		 */
		private int mRootMoveCount = 0;
		/**
		 * Depth of Part elements currently entered; moves are allowed inside a part only if it is
		 * the start's part.
		 */
		private int mPartCounter = 0;
		/**
		 * Latched flag: once shouldMove finds a disallowed element, no later element is moved.
		 */
		private boolean mMoveEnabled = true;


		private final List<AbstractPart> mProcessedParts = new ArrayList<>();
		/**
		 * One entry per part entered before the end; a true top means deletions inside that part
		 * are suppressed.
		 */
		private final Stack<Boolean> mSkipDeletion = new Stack<>();

		/**
		 * A deleted start span is queued for deletion at once and needs no move target. A kept
		 * start gets a mover. Its last element to move is the last child of a different end
		 * paragraph when that paragraph has translations, and otherwise comes from findLastToMove.
		 */
		public SpanDeletion(final Span start, final Span end, final Element deletionStop, List<Element> deleted,
				final boolean deleteStart, final boolean deleteEnd, final ComplexOperation operation, final String[] userRoles) {
			mStart = start;
			mEnd = end;
			mDeleteStart = deleteStart;
			mDeleteEnd = deleteEnd;
			mDeletionStop = deletionStop;
			mOperation = operation;
			mUserRoles = userRoles;
			mDeletedElements.addAll(deleted);
			mSamePar = mStart.getParentContentElement() == mEnd.getParentContentElement();
			mSameContainer = mSamePar || ElementFinder.getParentContainerElement(mStart) == ElementFinder.getParentContainerElement(mEnd);

			if (deleteStart) {
				mDeletedElements.add(start);
				mDeleteOperations.add(start.delete());
				mLastToMove = null;
			} else {
				countElementsToMove();
				mMoveOperator = new ElementMoveOperator(start, end, mRootMoveCount);
				if (!mEnd.getParentContentElement().getTranslations().isEmpty()) {
					final ElementList<ParChild> children = mEnd.getParentContentElement().getChildren();
					if (!mSamePar) {
						mLastToMove = children.isEmpty() ? findLastToMove() : children.get(children.size() - 1);
					} else {
						mLastToMove = null;
					}
				} else {
					mLastToMove = findLastToMove();
				}
			}
		}

		@Override
        public boolean visitAllTranslations() {
			return true;
		}

		@Override
		protected PartRef.VisitorSupport createPartRefVisitorSupport() {
			return new PartRef.VisitorSupport(true);
		}

		/**
		 * Only a nested end container counts anything. Example: end container children 0..5 with
		 * the end span under child 2 give mRootMoveCount 3, for children 3, 4 and 5.
		 */
		private void countElementsToMove() {
			if (!mSameContainer) {
				final TreePosition startContainerPosition = new TreePosition(ElementFinder.getParentContainerElement(mStart));
				final ContainerElement endContainer = ElementFinder.getParentContainerElement(mEnd);
				final TreePosition endContainerPosition = new TreePosition(endContainer);
				final int endChildIndex = new TreePosition(mEnd).getPosition(endContainerPosition.length());
				if (startContainerPosition.isInParentTreeOf(endContainerPosition)) {
					mEndNested = true;
					for (Object child : endContainer.getChildren()) {
						if (((AbstractElement) child).getIndex() > endChildIndex) {
							mRootMoveCount++;
						}
					}
				}
			}
		}

		/**
		 * Before the start it only flags the start. After the start, reaching the end while the
		 * start is deleted aborts, since there is no target for later content. Once the end is
		 * found, an element's children are skipped.
		 */
		private DOMVisitorResult checkStartEnd(final Element element) {
			if (!mFoundStart) {
				if (mStart == element) {
					mFoundStart = true;
				}
			} else {
				if (mEnd == element && mDeleteStart) {
					return DOMVisitorResult.ABORT;
				}
				if (mFoundEnd) {
					return DOMVisitorResult.SKIP_CHILDREN;
				}
			}
			return DOMVisitorResult.CONTINUE;
		}

		/**
		 * Keeps an ABORT from the part's own visit; any other result becomes SKIP_CHILDREN, so the
		 * visitor does not walk the part's children again after this callback.
		 */
		private DOMVisitorResult checkPartStartEnd(final AbstractPart part, DOMVisitorResult result) {
			if (DOMVisitorResult.ABORT != result) {
				result = checkStartEnd(part);
			}
			return result == DOMVisitorResult.ABORT ? result : DOMVisitorResult.SKIP_CHILDREN;
		}

		/**
		 * After the end, a movable container child is marked as gone from its old place and queued
		 * to move behind the start's container position.
		 */
		private void checkContainerChild(final ContainerChild child) throws DOMVisitorException {
			if (mFoundEnd && shouldMove(child)) {
			    addElementToDelete(child);
				mMoveOperator.moveContainerChild(child);
			}
		}

		/**
		 * The same for paragraph children, which are queued to move into the start's paragraph.
		 */
		private void checkParChild(final ParChild child) throws DOMVisitorException {
			if (mFoundEnd && shouldMove(child)) {
			    addElementToDelete(child);
				mMoveOperator.moveParChild(child);
			}
		}

		/**
		 * Movement needs a mover and stays enabled only while each checked element is outside any
		 * part or in the start's part, and in the same inline label container as the start (or
		 * both outside one).
		 */
		private boolean shouldMove(final Element element) {
			if (mMoveEnabled) {
				mMoveEnabled = mPartCounter == 0
						|| ElementFinder.getParentPart(mStart) == ElementFinder.getParentPart(element.getParent());
				mMoveEnabled = mMoveEnabled && Utils.nullEqual(ElementFinder.getParentElement(mStart, InlineLabelContainer.class), 
						ElementFinder.getParentElement(element, InlineLabelContainer.class));
			}
			if (mMoveEnabled && mMoveOperator != null) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * True once the end is passed and the container is an ancestor of mLastToMove, so leaving
		 * that container ends the walk.
		 */
		private boolean checkLastContainerElement(final ContainerElement container) {
			if (mFoundEnd && mLastToMove != null
					&& new TreePosition(container).isInParentTreeOf(new TreePosition(mLastToMove))) {
				return true;
			}
			return false;
		}

		/**
		 * Inside a part on top of mSkipDeletion, nothing is marked as deleted.
		 */
		private void addElementToDelete(Element element) {
		    if (!isSkipDeletion()) {
		        mDeletedElements.add(element);
		    }
		}

		/**
		 * The end callbacks of content elements, part instances and part refs pass the current
		 * result on unchanged, so an ABORT or skip set by a child reaches the caller.
		 */
		@Override
		protected DOMVisitorResult contentElementEnd(final DOMVisitor visitor, final ContentElement element,
				final DOMVisitorResult currentResult) throws DOMVisitorException {
			return currentResult;
		}

		@Override
		protected DOMVisitorResult partInstanceEnd(final DOMVisitor visitor, final AbstractPartInstance element,
				final DOMVisitorResult currentResult) throws DOMVisitorException {
			return currentResult;
		}

		@Override
		protected DOMVisitorResult partRefEnd(final DOMVisitor visitor, final PartRef element, final DOMVisitorResult currentResult)
				throws DOMVisitorException {
			return currentResult;
		}

		@Override
		public DOMVisitorResult visitCellStart(final Cell element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			return checkStartEnd(element);
		}

		@Override
		public DOMVisitorResult visitColumnStart(final Column element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			return checkStartEnd(element);
		}

		/**
		 * A container that is itself a container child is moved like any other after the end; the
		 * start/end check then decides whether its children are walked.
		 */
		@Override
		public DOMVisitorResult visitContainerStart(final AbstractContainer element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			if (element instanceof ContainerChild) {
				checkContainerChild((ContainerChild) element);
			}
			return checkStartEnd(element);
		}

		@Override
		public DOMVisitorResult visitContainerEnd(final AbstractContainer element, final DOMVisitorResult currentResult)
				throws DOMVisitorException {
			if (checkLastContainerElement(element)) {
				return DOMVisitorResult.ABORT;
			} else {
				return super.visitContainerEnd(element, currentResult);
			}
		}

		@Override
		public DOMVisitorResult visitImageStart(final Image element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			// The move check comes first because it only acts after the end; between start and end
			// the image is deleted instead.
			checkContainerChild(element);
			if (mFoundStart && !mFoundEnd) {
				deleteElement(element);
			}
			return checkStartEnd(element);
		}

		/**
		 * Between start and end a numbering is deleted when shouldDelete allows. Otherwise, if
		 * pars in the end's container still use it, it either stays and only advances the
		 * container insert index (same container as the start) or is marked gone and moved,
		 * raising mRootMoveCount when the end is nested.
		 */
		@Override
		public DOMVisitorResult visitNumberingStart(final Numbering element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			checkContainerChild(element);
			if (mFoundStart && !mFoundEnd) {
				if (shouldDelete(element)) {
					deleteElement(element);
				} else if (mMoveOperator != null && shouldMoveNumbering(element)) {
					if (ElementFinder.getParentContainerElement(mStart) == ElementFinder
							.getParentContainerElement(element)) {
						mMoveOperator.mContainerChildIndex++;
					} else {
						addElementToDelete(element);
						if (mEndNested) {
							mRootMoveCount++;
						}
						mMoveOperator.moveNumbering(element);
					}
				}
			}
			return checkStartEnd(element);
		}

		/**
		 * A numbering is deleted when no paragraph refers to it or its last referring paragraph
		 * lies at or before the end span; a referring paragraph behind the end keeps it.
		 */
		private boolean shouldDelete(final Numbering numbering) {
			List<Par> pars = numbering.getReferencedPars();
			if (!pars.isEmpty()) {
				Par last = pars.get(pars.size() - 1);
				if (new TreePosition(last).compareTo(new TreePosition(mEnd)) <= 0) {
					return true;
				}
				return false;
			}
			return true;
		}

		/**
		 * Beyond the general move rule, the numbering must still be used by paragraphs in the end
		 * span's container.
		 */
		private boolean shouldMoveNumbering(final Numbering numbering) {
			if (shouldMove(numbering)) {
				ContainerElement container = ElementFinder.getParentContainerElement(mEnd);
				List<Par> pars = ElementFinder.getNumberingParsForNumbering(container, numbering);
				return !Utils.isEmpty(pars);
			} else {
				return false;
			}
		}

		/**
		 * After the end a paragraph is moved whole and its children are skipped. Before the start,
		 * paragraphs not holding the start are skipped. A paragraph with translations is walked
		 * through its active translation, or through its base children when none matches the
		 * context language, and SKIP_CHILDREN keeps the visitor from walking it again.
		 */
		@Override
		public DOMVisitorResult visitParStart(final Par element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			DOMVisitorResult result = checkStartEnd(element);
			checkContainerChild(element);

			if (result == DOMVisitorResult.ABORT || result == DOMVisitorResult.SKIP_CHILDREN) {
				return result;
			}
			if (mFoundEnd) {
				return DOMVisitorResult.SKIP_CHILDREN;
			}
			// handle translations and start end if not in main tree
			Par parentParStart = ElementFinder.getParentElement(mStart, Par.class);
			// The start paragraph is either the paragraph holding the start span or the paragraph
			// enclosing that one.
			boolean isStartPar = parentParStart == element || ElementFinder.getParentElement(parentParStart.getParent(), Par.class) == element;
			if (!isStartPar) {
				if (!mFoundStart) {
					return DOMVisitorResult.SKIP_CHILDREN;
				}
			}

			final ItemList<Translation> translations = element.getTranslations();
			if (translations == null || translations.isEmpty()) {
				return DOMVisitorResult.CONTINUE;
			}

			final boolean isEndPar = ElementFinder.getParentElement(mEnd, Par.class) == element;

			DOMVisitorResult visitChildren = null;
			final ElementList<ParChild> children = element.getChildren();
			Language language = TranslationLanguageContext.get();
			Translation activeTranslation = element.getTranslation(language);
			if (activeTranslation == null) {
				for (ParChild parChild : children) {
					visitChildren = parChild.accept(this, userData);
					if (visitChildren == DOMVisitorResult.ABORT) {
						break;
					}
				}
			} else {
				// Translation positions in the end paragraph follow its base children, so their
				// count is the shift used for original translation positions.
				if (mMoveOperator != null && isEndPar) {
					mMoveOperator.mShiftTranslationIndex = element.getChildren().size();
				}

				// If the end stays and its active translation holds a ParPart, moving is switched
				// off; break loop leaves the labelled block after the first such child.
				loop: if (isEndPar && !mDeleteEnd) {
					ElementList<ParChild> children2 = activeTranslation.getChildren();
					for (Iterator iterator = children2.iterator(); iterator.hasNext();) {
						ParChild parChild = (ParChild) iterator.next();
						if (parChild instanceof ParPart) {
							mMoveEnabled = false;
							break loop;
						}
					}
				}
				visitChildren = activeTranslation.visitChildren(this, userData);
			}
			// Inactive translations and, when a translation was active, the base children are
			// handled only for different start and end paragraphs; mTranslationInsertedChildrenCnt
			// restarts for each translation so appends count from that translation's own content.
			if (!mSamePar) {
				// handle all inactive translations (and translation children)
				for (Translation inactiveTranslation : translations) {
					if (activeTranslation != inactiveTranslation) {
						if (mMoveOperator != null) {
							mMoveOperator.mTranslationInsertedChildrenCnt = 0;
						}
						for (ParChild child : inactiveTranslation.getChildren()) {
							handleInactiveParChild(child, isStartPar);
						}
					}
				}
				// handle base par children
				if (activeTranslation != null) {
					for (ParChild parChild : children) {
						handleInactiveParChild(parChild, isStartPar);
					}
				}
			}
			return visitChildren == DOMVisitorResult.ABORT ? visitChildren : DOMVisitorResult.SKIP_CHILDREN;
		}

		/**
		 * Deletes a child of an inactive translation or base child list, children of a ParPart
		 * first. This happens before the end is found, or when the end is deleted and nothing
		 * movable is pending, but never in the kept start paragraph. After the end, with the start
		 * kept, the child is moved to the end of the target paragraph.
		 */
		private void handleInactiveParChild(final ParChild child, final boolean isStartPar) throws DOMVisitorException {
			if ((mDeleteEnd && (mMoveOperator == null || !mMoveOperator.hasOperations() || !(mLastToMove instanceof ParChild))) || !mFoundEnd) {
				if (mDeleteStart || !isStartPar) {
					if (child instanceof ParPart) { // delete the children of par parts too
						final ElementList<Element> children = child.getChildren();
						for (Element element : children) {
							handleInactiveParChild((ParChild) element, isStartPar);
						}
					}
					deleteElement((AbstractElement) child);
				}
			} else {
				if (!mDeleteStart && shouldMove(child)) {
					doMove(child, true);
				}
			}
		}


		@Override
		public DOMVisitorResult visitParEnd(final Par element, final DOMVisitorResult currentResult)
				throws DOMVisitorException {
			// With one shared container, finishing the paragraph that holds mLastToMove ends the
			// walk, so nothing after it is touched.
			if (mSameContainer && element == ElementFinder.getParentElement(mLastToMove, Par.class)) {
				return DOMVisitorResult.ABORT;
			} else {
				return super.visitParEnd(element, currentResult);
			}
		}

		private boolean isSkipDeletion() {
		    if (!mSkipDeletion.isEmpty()) {
		        return mSkipDeletion.peek();
		    } else {
		        return false;
		    }
		}

        /**
         * After the start, a part that contains neither span lies wholly inside the selection. It
         * is marked gone, unless its parent part forbids EDIT and is not itself marked, which
         * refuses the deletion. Parts under a marked parent are marked too. The instances are then
         * visited, with the part's children walked directly when no instance was processed.
         */
        @Override
		protected DOMVisitorResult abstractPartStart(final DOMVisitor visitor, final AbstractPart element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			boolean checkProcessed = false;
			if (mFoundStart) {
				TreePosition position = new TreePosition(element);
				if (!position.isInParentTreeOf(new TreePosition(mStart)) && !position.isInParentTreeOf(new TreePosition(mEnd))) {
					// check if all parents allowed and not already marked as deleted
					Part parent = ElementFinder.getParentPart(element.getParent());
					if (parent != null && !parent.isAllowed(mUserRoles, PartOperation.EDIT) && !mDeletedElements.contains(parent)) {
						throw new InsufficientRightsException(
								DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
					}
					addElementToDelete(element);
					checkProcessed = true;
				}
			}
			boolean toBeDeleted = mDeletedElements.contains(element);
			if (!toBeDeleted) {
				Part parent = ElementFinder.getParentPart(element.getParent());
				if (parent != null && mDeletedElements.contains(parent)) { // parent part already marked as deleted
					addElementToDelete(element);
					toBeDeleted = true;
				}
			}
			// handle instances
			DOMVisitorResult result = super.abstractPartStart(visitor, element, userData);
			if (checkProcessed && !mProcessedParts.contains(element)) {
				visitAbstractPartChildren(visitor, element, userData);
			}

			// The mark is taken back after the part is walked, so it only drives the cascade and
			// rights check for nested parts; the content goes through its own deletions and
			// searchEmptyParents.
			if (toBeDeleted) {
				mDeletedElements.remove(element);
			}
			return result;
		}

		@Override
		protected DOMVisitorResult partStart(final DOMVisitor visitor, final Part element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			// Counted even after the end, since shouldMove uses the counter to see whether an
			// element lies inside a part.
			mPartCounter++;
			if (!mFoundEnd) {
				// Before the end, an unremovable part met after the start stops later moves; a
				// part that is both uneditable and unremovable suppresses deletions inside it.
				boolean unremovablePart = !element.canBeRemoved(mUserRoles, getCurrentInstance());
				if (mFoundStart && unremovablePart) {
					mMoveEnabled = false;
				}
				boolean skip = !element.isAllowed(mUserRoles, PartOperation.EDIT) && unremovablePart;
				mSkipDeletion.push(skip);
			}
			return super.partStart(visitor, element, userData);
		}

		@Override
		protected DOMVisitorResult partEnd(final DOMVisitor visitor, final Part element, final DOMVisitorResult currentResult)
				throws DOMVisitorException {
			mPartCounter--;
			// The pop mirrors the push in partStart, which is also made only while the end has not
			// been found.
			if (!mFoundEnd) {
			    mSkipDeletion.pop();
			}
			return currentResult;
		}

		@Override
		protected DOMVisitorResult visitAbstractPartChildren(final DOMVisitor visitor, final AbstractPart element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			// Until the start is found, every instance is walked as normal so the start can be
			// located in any of them.
			DOMVisitorResult result = super.visitAbstractPartChildren(visitor, element, userData);
			if (!mFoundStart) {
				return result;
			}
			if (result == DOMVisitorResult.ABORT) {
				return result;
			} else { // skip -> only one instance allowed if not start / end
				return DOMVisitorResult.SKIP_SIBLINGS;
			}
		}

		/**
		 * Records the part as processed, then defers to the default choice. Between start and end
		 * it also visits the part's own instance. It refuses an else branch whose if-sibling holds
		 * a kept start, and an if branch whose else-sibling holds the end, so branches tied to a
		 * surviving span are left alone. Outside that range extra instances are not visited.
		 */
		@Override
		protected boolean isVisitPartInstance(final AbstractPartInstance instance, final AbstractPart element,
				final AbstractPartInstance currentInstance) {
			mProcessedParts.add(element);
			boolean visit = super.isVisitPartInstance(instance, element, currentInstance);
			if (visit) {
				return true;
			} else if (mFoundStart && !mFoundEnd) {
				if (!Utils.isEmpty(element.getVisibleIf())) {
					// handle if / else siblings of the deleted sequence
					Element parent = element.getParent();
					boolean visitingElse = "else".equalsIgnoreCase(element.getVisibleIf());
					int siblingIndex = parent.getSiblingElementIndex(element, visitingElse);
					if (siblingIndex != -1) {
						Element sibling = parent.resolveChildElement(siblingIndex);
						if (sibling instanceof AbstractPart && !Utils.isEmpty(((AbstractPart) sibling).getVisibleIf())) {
							if (visitingElse && new TreePosition(sibling).isInParentTreeOf(new TreePosition(mStart)) && !mDeleteStart) {
								return false;
							} else if (!visitingElse && "else".equalsIgnoreCase(((AbstractPart) sibling).getVisibleIf())
									&& new TreePosition(sibling).isInParentTreeOf(new TreePosition(mEnd))) {
								return false;
							}
						}
					}
				}
				if (instance.getPart() == element) {
					return true;
				} else {
					return false;
				}
			} else {
				return false;
			}
		}

		@Override
		public DOMVisitorResult visitContainerPartStart(final ContainerPart element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			checkContainerChild(element);
			// After the end the container part moves as a whole, so its content is not walked.
			DOMVisitorResult result = mFoundEnd ? DOMVisitorResult.SKIP_CHILDREN :
				super.visitContainerPartStart(element, userData);
			return checkPartStartEnd(element, result);
		}

		@Override
		public DOMVisitorResult visitContainerPartEnd(final ContainerPart element, final DOMVisitorResult currentResult)
				throws DOMVisitorException {
			if (checkLastContainerElement(element)) {
				return DOMVisitorResult.ABORT;
			} else {
				return super.visitContainerPartEnd(element, currentResult);
			}
		}

		@Override
		public DOMVisitorResult visitContainerPartRefStart(final ContainerPartRef element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			checkContainerChild(element);
			DOMVisitorResult result = mFoundEnd ? DOMVisitorResult.SKIP_CHILDREN :
				super.visitContainerPartRefStart(element, userData);
			return checkPartStartEnd(element, result);
		}

		@Override
		public DOMVisitorResult visitContainerPartRefEnd(final ContainerPartRef element, final DOMVisitorResult currentResult)
				throws DOMVisitorException {
			if (checkLastContainerElement(element)) {
				return DOMVisitorResult.ABORT;
			} else {
				return super.visitContainerPartRefEnd(element, currentResult);
			}
		}

		@Override
		public DOMVisitorResult visitParPartStart(final ParPart element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			checkParChild(element);
			DOMVisitorResult result = mFoundEnd ? DOMVisitorResult.SKIP_CHILDREN :
				super.visitParPartStart(element, userData);
			return checkPartStartEnd(element, result);
		}

		@Override
		public DOMVisitorResult visitParPartRefStart(final ParPartRef element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			checkParChild(element);
			DOMVisitorResult result = mFoundEnd ? DOMVisitorResult.SKIP_CHILDREN :
				super.visitParPartRefStart(element, userData);
			return checkPartStartEnd(element, result);
		}

		@Override
		public DOMVisitorResult visitRowStart(final Row element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			return checkStartEnd(element);
		}

		@Override
		public DOMVisitorResult visitSectionStart(final Section element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			return checkStartEnd(element);
		}

		@Override
		public DOMVisitorResult visitStaticContainerStart(final StaticContainer element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			// Only static containers that hold the start (while it is still sought) or the end are
			// entered; others are skipped entirely.
			if ((!mFoundStart && ElementFinder.getParentElement(mStart, StaticContainer.class) == element)
					|| ElementFinder.getParentElement(mEnd, StaticContainer.class) == element) {
				return checkStartEnd(element);
			} else { // ignore StaticContainers other than those including span start or end
				return DOMVisitorResult.SKIP_CHILDREN;
			}
		}

		@Override
		public DOMVisitorResult visitTableFooterStart(final TableFooter element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			return checkStartEnd(element);
		}

		@Override
		public DOMVisitorResult visitTableHeaderStart(final TableHeader element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			return checkStartEnd(element);
		}

		@Override
		public DOMVisitorResult visitTableStart(final Table element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			checkContainerChild(element);
			DOMVisitorResult result = checkStartEnd(element);
			// A start inside a table header or footer makes the table walk its elements through
			// visitTableElements instead of the plain child order.
			if (DOMVisitorResult.ABORT != result && (ElementFinder.getParentElement(mStart, TableHeader.class) != null
					|| ElementFinder.getParentElement(mStart, TableFooter.class) != null)) {
				return visitTableElements(element, userData);
			} else {
				return result;
			}
		}

		@Override
		public DOMVisitorResult visitSpanStart(final Span element, @SuppressWarnings("rawtypes") final Map userData)
				throws DOMVisitorException {
			// Meeting the end before the start aborts the walk; meeting the start only flags it,
			// so the start span is never deleted or moved here.
			if (!mFoundStart) {
				// the start span is never moved
				if (mStart == element) {
					mFoundStart = true;
				}
				return element == mEnd ? DOMVisitorResult.ABORT : DOMVisitorResult.CONTINUE;
			} else {
				if (mEnd == element) {
					return endVisited(element);
				}
				if (mFoundEnd) {
					// After the end, a span that may not move stops the walk, and everything after
					// it stays in place.
					if (!shouldMove(element)) {
						return DOMVisitorResult.ABORT;
					}
					doMove(element, false);
				}
				if (mLastToMove == element) {
					return DOMVisitorResult.ABORT;
				}
				if (!mFoundEnd) {
					// Spans strictly between start and end are deleted; each one in the start's
					// own paragraph raises the mover's paragraph shift by 1, since a child
					// disappears ahead of the insert point.
					deleteElement(element);
					if (mMoveOperator != null && element.getParent() == mStart.getParentContentElement()) {
						mMoveOperator.mShiftTargetParChildrenIndex++;
					}
					return DOMVisitorResult.SKIP_CHILDREN;
				}
			}
			return super.visitSpanStart(element, userData);
		}

		@Override
		public DOMVisitorResult visitInlineSignatureStart(final InlineSignature element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			return handleAbstractInlineField();
		}

		@Override
		public DOMVisitorResult visitInlineRadioButtonStart(final InlineRadioButton element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			return handleAbstractInlineField();
		}

		@Override
		public DOMVisitorResult visitInlinePushButtonStart(final InlinePushButton element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			return handleAbstractInlineField();
		}

		@Override
		public DOMVisitorResult visitInlineFieldStart(final InlineField element,
				@SuppressWarnings("rawtypes") final Map userData) throws DOMVisitorException {
			return handleAbstractInlineField();
		}

		/**
		 * After the start, inline fields' children are not walked; they go with the span that
		 * holds them.
		 */
		private DOMVisitorResult handleAbstractInlineField() {
			return mFoundStart ? DOMVisitorResult.SKIP_CHILDREN : DOMVisitorResult.CONTINUE;
		}

		/**
		 * A translation child whose language is missing in the target paragraph moves with its
		 * whole translation, so the translation itself is marked as gone.
		 */
		private DOMVisitorResult doMove(final ParChild element, boolean toRespectivePlace) {
			if (element.getParent() instanceof Translation) {
				Language language = ((Translation) element.getParent()).getLanguage();
				Translation translation = mMoveOperator.mTargetPar.getTranslation(language);
				if (translation == null) { // the whole translation is moved
					addElementToDelete(element.getParent());
				} else {
					addElementToDelete(element);
				}
				mMoveOperator.moveParChildInTranslation(element);
				return DOMVisitorResult.CONTINUE;
			}
			addElementToDelete(element);
			mMoveOperator.moveParChild(element, toRespectivePlace);
			return DOMVisitorResult.CONTINUE;
		}

		/**
		 * With the start deleted nothing is moved, so the walk stops after optionally deleting the
		 * end. With the start kept, the end span is deleted or moved, and the walk goes on only
		 * when later content up to mLastToMove must still be moved.
		 */
		private DOMVisitorResult endVisited(final Span element) throws DOMVisitorException {
			mFoundEnd = true;
			if (mDeleteStart) {
				if (mDeleteEnd) {
					deleteElement(element);
				}
				return DOMVisitorResult.ABORT;
			}
			DOMVisitorResult result = DOMVisitorResult.CONTINUE;
			if (mDeleteEnd) {
				deleteElement(element);
				result = DOMVisitorResult.SKIP_CHILDREN;
			} else {
				if (mLastToMove != null && shouldMove(element)) {
					doMove(element, false);
				}
			}
			if (mLastToMove == mEnd || mLastToMove == null) {
				return DOMVisitorResult.ABORT;
			} else {
				return result;
			}
		}

		/**
		 * Queues a delete operation only while no enclosing part suppresses deletion, and keeps
		 * the element list and operation list in step.
		 */
		private void deleteElement(final AbstractElement element) throws DOMVisitorException {
		    if (!isSkipDeletion()) {
                addElementToDelete(element);
                mDeleteOperations.add(element.delete());
		    }
		}

		/**
		 * Adds deletions for parents emptied by the collected deletions, then assembles the
		 * result. If only numberings are marked (or nothing), no operation is added. A kept start
		 * with pending moves, or without a mover, goes through the ordered move assembly.
		 * Otherwise all deletions run in reverse position order.
		 */
		Operation computeResult() throws OperationFailedException {
			searchEmptyParents();
			if (!checkOnlyNumberingOperations()) {
				if (!mDeleteStart && (mMoveOperator == null || mMoveOperator.hasOperations())) {
                    prepareMoveOperations();
                } else {
                    mOperation.addOperations(mDeleteOperations);
                    mOperation.sort(new AbstractOperation.ReverseOrderOperationComparator());
                }
			}
			return mOperation.unwind();
		}

		/**
		 * The empty list yields true as well, which is what makes computeResult add nothing for an
		 * empty result.
		 */
		private boolean checkOnlyNumberingOperations() {
			// only numberings marked as deleted?
			List<Element> toCheck = mDeletedElements;
			boolean result = true;
			for (int i = 0; i < toCheck.size(); i++) {
				result &= toCheck.get(i) instanceof Numbering;
			}
			return result;
		}

		/**
		 * Splits the deletions into a first step and a rest. Deletions under the start's paragraph
		 * or container, or nested in an earlier first-step deletion, run before the moves. All
		 * other deletions get positions adjusted for the moves and run after them. Numbering end
		 * moves come last.
		 */
		private void prepareMoveOperations() {
			// deletions in the start parent are executed before the moves, all others after them
			final ComplexOperation firstStep = new ComplexOperation(false);
			final Element startParent = mSameContainer ? ElementFinder.getParentElement(mStart, Par.class)
					: ElementFinder.getParentContainerElement(mStart);
			// Sorts deletions under startParent ahead of all others, each group in descending
			// position so later elements go first and earlier positions stay valid.
			Collections.sort(mDeleteOperations, new Comparator<Operation>() {

				@Override
				public int compare(final Operation o1, final Operation o2) {
					final TreePosition position1 = o1.getPosition();
					final TreePosition position2 = o2.getPosition();
					Element target1 = mSameContainer ? ElementFinder.getParentElement(
							position1.resolve(startParent), Par.class) : ElementFinder.getParentContainerElement(position1.resolve(startParent));
					Element target2 = mSameContainer ? ElementFinder.getParentElement(
							position2.resolve(startParent), Par.class) : ElementFinder.getParentContainerElement(position2.resolve(startParent));
					if (target1 == startParent) {
						if (target2 == startParent) {
							return -position1.compareTo(position2);
						} else {
							return -1;
						}
					} else if (target2 == startParent) {
						return 1;
					} else {
						return -position1.compareTo(position2);
					}
				}
			});

			final Iterator<Operation> it = mDeleteOperations.iterator();
			int rootDeletions = 0;
			// build operations in correct order
			while (it.hasNext()) {
				final Operation operation = it.next();
				final TreePosition position = operation.getPosition();
				final Element elem = position.resolve(startParent);
				Element parent = mSameContainer ? ElementFinder.getParentElement(elem, Par.class)
						: ElementFinder.getParentContainerElement(elem);
				if (parent == null) {
					parent = ElementFinder.getParentContainerElement(elem);
				}
				if (parent != startParent && !containsParentPosition(firstStep.getOperationList(), position)) {
					adjustDeleteOperationPosition(parent, position, rootDeletions);
				} else {
					// With a nested end, each first-step deletion of a direct child of startParent
					// is counted, since it shifts the original positions of later moves at that
					// level.
					if (mEndNested && new TreePosition(startParent).length() == position.length() - 1) {
                        rootDeletions++;
                    }
					firstStep.addOperation(operation);
					it.remove();
				}
			}
			if (!firstStep.isEmpty()) {
				firstStep.sort(new AbstractOperation.ReverseOrderOperationComparator());
				mOperation.addOperation(firstStep);
			}
			if (mMoveOperator != null) {
				final Operation moveOperation = mMoveOperator.getMoveOperation(rootDeletions);
				mOperation.addOperation(moveOperation);
			}
			if (!mDeleteOperations.isEmpty()) {
				Collections.sort(mDeleteOperations, new AbstractOperation.ReverseOrderOperationComparator());
				mOperation.addOperations(mDeleteOperations);
			}
			if (mMoveOperator != null) {
				mOperation.addOperation(mMoveOperator.getEndMoveOperation());
			}
		}

		private boolean containsParentPosition(final List<Operation> operations, final TreePosition position) {
			for (Operation operation : operations) {
				final TreePosition current = operation.getPosition();
				if (current.isInParentTreeOf(position)) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Adjusts the position object of a deletion that runs after the moves. For an element
		 * under the end container, each earlier numbering move ahead of it lowers that level's
		 * index by 1. Example: a numbering moved out from index 2 turns a deletion at 5 into 4. A
		 * nested end then adds mRootMoveCount minus rootDeletions at the container level.
		 */
		private void adjustDeleteOperationPosition(final Element parent, final TreePosition position, int rootDeletions) {
			final TreePosition endContainerPosition = new TreePosition(parent);
			final boolean endChild = endContainerPosition.isInParentTreeOf(position) || endContainerPosition.equals(position);
			if (endChild && mMoveOperator.mBeforeEndMoveCounter > 0) {
				for (int i = mMoveOperator.mBeforeEndMoveCounter - 1; i >= 0; i--) {
					TreePosition movePosition = new TreePosition(
							((AbstractElement.MoveOperation) mMoveOperator.mMoveOperations.get(i)).getElement());
					if (position.compareTo(movePosition) > 0) {
						final int index = movePosition.length() - 1;
						position.setPosition(index, position.getPosition(index) - 1);
					}
				}
			}
			if (mEndNested) {
				final int index = endContainerPosition.length() - 1;
				position.setPosition(index, position.getPosition(index) + mRootMoveCount - rootDeletions);
			}
		}

		/**
		 * The marked list grows during the loop, since emptied parents are appended and checked in
		 * turn, so emptiness climbs upward. A parent repeated by the next entry is checked once.
		 * Parents that stay are checked afterwards: if one lies in a part the roles may not edit,
		 * the deletion is refused.
		 */
		private void searchEmptyParents() throws OperationFailedException {
			final Set<Element> deleted = new HashSet<>();
			final Set<Element> kept = new HashSet<>();
			deleted.addAll(mDeletedElements);
			final List<Element> toCheck = mDeletedElements;
			Element prevParent = null;
			for (int i = 0; i < toCheck.size(); i++) {
				final Element next = toCheck.get(i);
				final Element parent = next.getParent();
				if (prevParent == parent) {
					continue;
				} else {
					prevParent = parent;
				}
				// A parent is removed only when all its remaining content is marked and removing
				// it does not cross a change of user rights.
				final boolean doDelete = getDoDelete(parent, deleted) && !ElementOperator.isThereUserRightChange(parent, mUserRoles);
				if (doDelete) {
					addDeleteChildOperation(parent, deleted, toCheck);
				} else {
					deleteEmptyChildren(parent, deleted, toCheck);
					kept.add(parent);
				}
			}
			kept.removeAll(deleted);
			for (Element element : kept) {
				Part part = ElementFinder.getParentPart(element);
				if (part != null && !part.isAllowed(mUserRoles, PartOperation.EDIT)) {
					throw new OperationFailedException(
							DOMMessagesService.Instance.get().elementDeletion_AccessDenied());
				}
			}
		}

		/**
		 * The stop element and parents already marked are never deleted again; an emptied Part
		 * also forces instantiation of the whole operation.
		 */
		private boolean getDoDelete(final Element parent, final Set<Element> deleted) throws OperationFailedException {
			if (parent == mDeletionStop || deleted.contains(parent)) {
				return false;
			} else {
				if (parent.isEmptyAfterDeletions(deleted)) {
					if (parent instanceof Part) {
						mOperation.setInstantiate(true);
					}
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * Deletes children of a kept parent that hold no span, image or numbering and lie strictly
		 * between start and end; the first such child outside that range ends the scan.
		 */
		private void deleteEmptyChildren(final Element parent, final Set<Element> deleted, final List<Element> toCheck)
				throws OperationFailedException {
			if (parent == mDeletionStop || deleted.contains(parent)) {
				return;
			}
			for (Iterator<Element> iterator = parent.getChildren().iterator(); iterator.hasNext();) {
				final Element child = iterator.next();
				if (!deleted.contains(child)) {
					if (!hasDeletableContent(child)) {
						if (new TreePosition(child).compareTo(new TreePosition(mEnd)) < 0 // only remove content before span end
								&& new TreePosition(child).compareTo(new TreePosition(mStart)) > 0) { // ...and after span start
							deleteWithChildren(child, deleted, toCheck);
						} else {
							return;
						}

					}
				}
			}
		}

		/**
		 * Content is deletable if the element holds a span, an image or a numbering. The first one
		 * found aborts the walk.
		 */
		private boolean hasDeletableContent(final Element element) {
			final List<Element> deletable = new ArrayList<>();
			try {
				element.accept(new DeleteOperator$SpanDeletion$2(this, false, null, deletable), null);
			} catch (DOMVisitorException e) {
			}
			return !deletable.isEmpty();
		}

		/**
		 * Translations are removed through their paragraph by language, parts through
		 * addDeletePartOperation, and others directly; the element is then added to both
		 * collections so its own parent gets checked.
		 */
		private void addDeleteChildOperation(final Element element, final Set<Element> deleted, final List<Element> toCheck)
				throws OperationFailedException {
			if (element instanceof Translation) {
				Language language = ((Translation) element).getLanguage();
				mDeleteOperations.add(((Par) element.getParent()).removeTranslation(language, true));
			} else if (element instanceof AbstractPart) {
				addDeletePartOperation((AbstractPart) element, deleted, toCheck);
			} else {
				mDeleteOperations.add(((AbstractElement) element).delete());
			}
			deleted.add(element);
			toCheck.add(element);
		}

		/**
		 * After a part's deletion, the sibling branches that belong to it are handled: an if/else
		 * pair first, then following switch cases, then a switch else.
		 */
		private void addDeletePartOperation(final AbstractPart part, final Set<Element> deleted, final List<Element> toCheck)
				throws OperationFailedException {
			mDeleteOperations.add(part.delete());
			boolean deletionAdded = checkIfElseDeletion(part, deleted, toCheck);
			if (!deletionAdded) {
				deletionAdded = checkSwitchCaseDeletion(part, deleted, toCheck);
				if (!deletionAdded) {
					checkSwitchElseDeletion(part, deleted, toCheck);
				}
			}
		}

		/**
		 * Only a part holding the end span counts. Deleting an else branch also deletes its
		 * if-sibling when it has a condition and is not already deleted; deleting an if branch
		 * also deletes its else sibling.
		 */
		private boolean checkIfElseDeletion(final AbstractPart part, final Set<Element> deleted, final List<Element> toCheck)
				throws OperationFailedException {
			final String visibleIf = part.getVisibleIf();
			if (Utils.isEmpty(visibleIf) || !new TreePosition(part).isInParentTreeOf(new TreePosition(mEnd))) {
                return false;
            }
			final boolean deletingElse = "else".equalsIgnoreCase(visibleIf);
			Element parent = part.getParent();
			int siblingIndex = parent.getSiblingElementIndex(part, deletingElse);
			if (siblingIndex != -1) {
				Element sibling = parent.resolveChildElement(siblingIndex);
				if (sibling instanceof AbstractPart) {
					if (deletingElse && !Utils.isEmpty(((AbstractPart) sibling).getVisibleIf()) && !deleted.contains(sibling)) {
						deleteWithChildren(sibling, deleted, toCheck);
						return true;
					} else if (!deletingElse && "else".equalsIgnoreCase(((AbstractPart) sibling).getVisibleIf())) {
						deleteWithChildren(sibling, deleted, toCheck);
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * For a case part holding the end span, all following siblings are deleted only when every
		 * one of them is an invisible part; a single visible sibling, or none at all, deletes
		 * nothing. Example: a case holding the end followed by two invisible parts deletes both.
		 */
		private boolean checkSwitchCaseDeletion(final AbstractPart part, final Set<Element> deleted, final List<Element> toCheck)
				throws OperationFailedException {
			if (!(part instanceof Part)) {
                return false;
            }
			final Script caseScript = ((Part) part).getCase();
			if (caseScript == null || caseScript.isNull()) {
                return false;
            }
			final TreePosition partPosition = new TreePosition(part);
			if (!partPosition.isInParentTreeOf(new TreePosition(mEnd))) {
                return false;
            }
			// handle all following siblings
			Element parent = part.getParent();
			final List<Element> cases = new ArrayList<>();
			for (int i = partPosition.getLastChildIndex() + 1; i < parent.getChildren().size(); i++) {
				Element element = parent.resolveChildElement(i);
				if (isInvisiblePart(element)) {
					cases.add(element);
				} else {
					return false;
				}
			}
			if (cases.isEmpty()) {
                return false;
            } else {
				for (Element toDelete : cases) {
					deleteWithChildren(toDelete, deleted, toCheck);
				}
			}
			return true;
		}

		/**
		 * Invisible means instance 0 in the part's instance index exists and reports not visible;
		 * parts without an index or instance count as visible.
		 */
		private boolean isInvisiblePart(final Element element) {
			if (element instanceof AbstractPart) {
				PartInstanceIndex index = ((AbstractPart) element).getPartInstanceIndex();
				if (index != null) {
					AbstractPartInstance instance = index.getPartInstance((AbstractPart) element, 0);
					if (instance != null && !instance.isVisible()) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * For a switch part, a sibling whose case is else is deleted when the switch holds the end
		 * span; when that sibling holds the end instead and is not yet deleted, its case is
		 * cleared.
		 */
		private void checkSwitchElseDeletion(final AbstractPart part, final Set<Element> deleted, final List<Element> toCheck)
				throws OperationFailedException {
			if (!(part instanceof Part)) {
                return;
            }
			final Script switchScript = ((Part) part).getSwitch();
			if (switchScript == null || switchScript.isNull()) {
                return;
            }
			final Element parent = part.getParent();
			final int siblingIndex = parent.getSiblingElementIndex(part, false);
			if (siblingIndex != -1) {
				final Element sibling = parent.resolveChildElement(siblingIndex);
				if (isSwitchElse(sibling)) {
					// treated like if else
					final TreePosition endPosition = new TreePosition(mEnd);
					if (new TreePosition(part).isInParentTreeOf(endPosition)) {
						deleteWithChildren(sibling, deleted, toCheck);
					} else if (new TreePosition(sibling).isInParentTreeOf(endPosition) && !deleted.contains(sibling)) {
						mDeleteOperations.add(((Part) sibling).setCase(null));
					}
				}
			}
		}

		private boolean isSwitchElse(final Element element) {
			if (element instanceof Part) {
				Script caseScript = ((Part) element).getCase();
				if (caseScript != null) {
					return "else".equalsIgnoreCase(caseScript.getScript());
				}
			}
			return false;
		}

		private void deleteWithChildren(final Element element, final Set<Element> deleted, final List<Element> toCheck)
				throws OperationFailedException {
			final ContextRegistry contextRegistry = ContextRegistry.getInstance();
			// Allow-all roles are pushed for the nested deletion so the roles do not block the
			// removal of branch siblings; the finally block pops them even when the computation
			// throws.
			contextRegistry.push(UserRolesContext.class, new UserRolesContext(new String[] {"_ALLOW_ALL_ROLE_"})); // push allow all
			try {
				final ElementDeleteOperator operator = new ElementDeleteOperator(new TreePosition(element), element);
				final Operation operation = operator.compute(true);
				if (operation != null) {
					mDeleteOperations.add(operation);
					deleted.add(element);
					toCheck.add(element);
				}
			} finally {
				contextRegistry.pop(UserRolesContext.class);
			}
		}

		/**
		 * One shared paragraph moves nothing; one shared container moves up to the last span of
		 * the end paragraph; otherwise the last element of the end's container.
		 */
		private Element findLastToMove() {
			if (mSamePar) {
                return null;
            }
			if (mSameContainer) {
				return ElementFinder.findLastSpan((Element) mEnd.getParentContentElement());
			} else {
				return ElementFinder.findLastElement(ElementFinder.getParentContainerElement(mEnd));
			}
		}

		public int getShiftTargetParChildrenIndex() {
			if (mMoveOperator != null) {
				return mMoveOperator.getShiftTargetParChildrenIndex();
			} else {
				return 0;
			}
		}
	}

	/**
	 * Collects the moves that bring content after the end up behind the kept start span. Paragraph
	 * children go into the start's paragraph after mParChildIndex or mSpanIndex, container
	 * children into the start's container after mContainerChildIndex, and some numberings become
	 * end moves. Each index is raised before a move is queued, so moved elements keep their order.
	 */
	static class ElementMoveOperator {
		private final Span mStart;
		private TreePosition mStartPosition; // initially span start is located here !
		private TreePosition mEndPosition;

		/**
		 * Remaining count of end-container children ahead of the moves; it shifts recorded
		 * original positions when the end is nested and falls by 1 with each such container move.
		 */
		private int mRootMoveCounter;
		/**
		 * Number of numbering moves made before the end; adjustDeleteOperationPosition corrects
		 * later deletion positions for them.
		 */
		private int mBeforeEndMoveCounter = 0;

		private List<Operation> mMoveOperations;
		private List<Operation> mEndOperations;

		private ContainerElement mTargetContainer;
		private int mContainerChildIndex;
		private Par mTargetPar;
		private int mParChildIndex;
		private int mSpanIndex;
		private int mTranslationInsertedChildrenCnt = 0; // position in translation
		private int mShiftTranslationIndex = 0;
		private int mShiftTargetParChildrenIndex = 0; // position in par shift in translations
		/**
		 * Per target parent, the next target index adjustment: 0 for the first move into that
		 * parent, then -1, -2 and so on.
		 */
		private final Map<AbstractElement, Integer> mChildrenMoveCount = new HashMap<>();

		public ElementMoveOperator(final Span start, final Span end, final int rootMoveCount) {
			mStart = start;
			mStartPosition = new TreePosition(mStart);
			mEndPosition = new TreePosition(end);
			mRootMoveCounter = rootMoveCount;
			init();
		}

		/**
		 * Insert points start at the start span's branch index in the target container and
		 * paragraph and at its own index in its parent; moves go just after them.
		 */
		private void init() {
			mMoveOperations = new ArrayList<>();
			mTargetPar = mStart.getParentContentElement();
			mTargetContainer = ElementFinder.getParentContainerElement(mTargetPar);

			mContainerChildIndex = mStartPosition.getPosition(new TreePosition(mTargetContainer).length());
			mParChildIndex = mStartPosition.getPosition(new TreePosition(mTargetPar).length());
			mSpanIndex = mStart.getIndex();
		}

		/**
		 * Null when nothing is moved. rootDeletions lowers each original position at the container
		 * level by the number of deletions already done there. The moves always demand a full
		 * reformat.
		 */
		public Operation getMoveOperation(int rootDeletions) {
			if (mMoveOperations.isEmpty()) {
                return null; // may occur on delete rest of par end when start=end !!
            }
			// Example: rootDeletions 2 turns an original container-level index 7 into 5, matching
			// the children already deleted in the first step.
			if (rootDeletions != 0) {
				final int index = new TreePosition(mTargetContainer).length();
				for (Operation operation : mMoveOperations) {
					AbstractElement.MoveOperation move = (AbstractElement.MoveOperation) operation;
					TreePosition original = move.getOriginalPosition();
					original.setPosition(index, original.getPosition(index) - rootDeletions);
				}
			}
			StrictOrderComplexOperation operation = new DeleteOperator$ElementMoveOperator$1(this);

			operation.addOperations(mMoveOperations);
			return operation;
		}

		/**
		 * Each end move's original last index is raised by the number of end moves. Example: with
		 * 3 end moves an original index 4 becomes 7. The positions returned by getOriginalPosition
		 * are changed directly.
		 */
		public Operation getEndMoveOperation() {
			if (mEndOperations != null) {
				int size = mEndOperations.size();
				for (int i = 0; i < size; i++) {
					AbstractElement.MoveOperation move = (AbstractElement.MoveOperation) mEndOperations.get(i);
					TreePosition original = move.getOriginalPosition();
					final int index = original.length() - 1;
					original.setPosition(index, original.getPosition(index) + size);
				}
				StrictOrderComplexOperation operation = new StrictOrderComplexOperation();
				operation.addOperations(mEndOperations);
				return operation;
			} else {
				return null;
			}
		}

		/**
		 * True when any move or end move is queued.
		 */
		public boolean hasOperations() {
			return mMoveOperations.isEmpty() && Utils.isEmpty(mEndOperations)
					? false : true;
		}

		/**
		 * Target is index under the given parent; the original is the child's current position;
		 * the adjustment is keyed by the target parent.
		 */
		private void moveElement(final AbstractElement parent, final AbstractElement child, final int index) {
			final TreePosition newPosition = new TreePosition(parent);
			newPosition.addChild(index);
            AbstractElement.MoveOperation operation = (AbstractElement.MoveOperation) child.moveElement(newPosition, new TreePosition(child));
            setMoveOperationTargetChildIndexAdjustment(operation, parent);
			mMoveOperations.add(operation);
		}

		private void moveElement(final AbstractElement parent, final AbstractElement child, final int index, final TreePosition originalPosition) {
			final TreePosition newPosition = new TreePosition(parent);
			moveElement(child, index, originalPosition, newPosition);
		}

		/**
		 * Here the adjustment key is the child's current parent, and the caller supplies the
		 * original position.
		 */
		private void moveElement(final AbstractElement child, final int index, final TreePosition originalPosition,
				final TreePosition newPosition) {
			newPosition.addChild(index);
			AbstractElement.MoveOperation operation = (AbstractElement.MoveOperation) child.moveElement(newPosition, originalPosition);
			setMoveOperationTargetChildIndexAdjustment(operation, (AbstractElement) child.getParent());
			mMoveOperations.add(operation);
		}

		/**
         * If elements are nested, the target child index of MoveOperations is shifted because during MoveOperation evaluation to the end,
         * child elements are removed from parent before they are inserted again.
         * By decrementing the index with every move operation and adjusting the target index (child index at operation position) in 
         * the operation itself, we get a correct result.
         *
         * This is done by {@link HashMap mChildrenMoveCount} for child element and index decrement
         * and {@link AbstractElement.MoveOperation#setTargetChildIndexAdjustment(int)} for adjustment in operation.
         */
        private void setMoveOperationTargetChildIndexAdjustment(AbstractElement.MoveOperation operation, AbstractElement targetParent) {
            int adjustment = mChildrenMoveCount.computeIfAbsent(targetParent, e -> 0);
            operation.setTargetChildIndexAdjustment(adjustment);
            mChildrenMoveCount.put(targetParent, adjustment - 1);
        }

        /**
         * A child that must go to its own place is appended at the target paragraph's child count
         * minus the shift. Example: 5 children and shift -2 give index 7. A child at or beside the
         * end position keeps its sequence right behind the start span. Any other child takes the
         * general path. Each call lowers the shift by 1.
         */
        public void moveParChild(final ParChild child, boolean toRespectivePlace) {
			final TreePosition position = new TreePosition(child);
			if (toRespectivePlace) {
				final int index = mTargetPar.getChildren().size() - mShiftTargetParChildrenIndex;
				moveElement(mTargetPar, (AbstractElement) child, index);
			} else if (position.equals(mEndPosition) || position.isSibling(mEndPosition)) {
				// equal end position -> keep sequence
				mSpanIndex++;
				ParElement parent = mStart.getParent();
				if (parent == mTargetPar) {
					mParChildIndex++;
				}
				// With a nested end, the original position is raised at the container level by the
				// remaining count so it matches the layout at execution time.
				if (mRootMoveCounter > 0) { // start nested -> move to prev. place
					final TreePosition containerPosition = new TreePosition(ElementFinder.getParentContainerElement(child));
					final TreePosition originalPosition = new TreePosition(child);
					final int index = containerPosition.length() - 1;
					originalPosition.setPosition(index, originalPosition.getPosition(index) + mRootMoveCounter);
                    moveElement((AbstractElement) parent, (AbstractElement) child, mSpanIndex, originalPosition);
				} else {
				    moveElement((AbstractElement) parent, (AbstractElement) child, mSpanIndex, new TreePosition(child));
				}
			} else {
				moveParChild(child);
			}
			mShiftTargetParChildrenIndex--;
		}

		/**
		 * If the target paragraph has the same language, the child moves into that translation:
		 * right after the start when the start lives there, otherwise appended behind the
		 * translation's content and earlier inserts. Without that language the whole source
		 * translation moves behind the target paragraph's children, and later translation origins
		 * shift by 1.
		 */
		private void moveParChildInTranslation(final ParChild child) {
			Language language = ((Translation) child.getParent()).getLanguage();
			Translation translation = mTargetPar.getTranslation(language);
			if (translation != null) {
				TreePosition origPosition = new TreePosition(child);
				adjustTranslationMovePosition(new TreePosition(child.getParent()), origPosition,
						mShiftTranslationIndex);
				TreePosition newPosition = new TreePosition(translation);
				adjustTranslationMovePosition(newPosition, newPosition, mShiftTargetParChildrenIndex);
				int index;
				if (translation == mStart.getParent()) {
					mSpanIndex++;
					index = mSpanIndex;
				} else {
					// append behind the translation content and the children already inserted
					index = translation.getChildCount() + mTranslationInsertedChildrenCnt;
					mTranslationInsertedChildrenCnt++;
				}
				moveElement((AbstractElement) child, index, origPosition, newPosition);
			} else {
				Translation origTranslation = (Translation) child.getParent();
				TreePosition origPosition = new TreePosition(origTranslation);
				adjustTranslationMovePosition(origPosition, origPosition, mShiftTranslationIndex);
				moveElement(mTargetPar, origTranslation, mTargetPar.getChildCount() - mShiftTargetParChildrenIndex,
						origPosition);
				mShiftTranslationIndex++;
			}
		}

		/**
		 * Sets the last index of position to the parent's last index minus the shift; example:
		 * parent index 4 with shift 2 gives 2, with shift -3 gives 7.
		 */
		private TreePosition adjustTranslationMovePosition(final TreePosition parentPosition, TreePosition position,
				int shiftTranslationIndex) {
			int lastChildIndex = parentPosition.length() - 1;
			int indexPosition = parentPosition.getPosition(lastChildIndex);
			position.setPosition(lastChildIndex, indexPosition - shiftTranslationIndex);
			return position;
		}

		/**
		 * Translation children go to the matching translation; base children are inserted right
		 * after the last inserted child of the target paragraph.
		 */
		public void moveParChild(final ParChild child) {
			if (child.getParent() instanceof Translation) {
				moveParChildInTranslation(child);
			} else {
				mParChildIndex++;
				ParElement parent = mStart.getParent();
				if (parent == mTargetPar) {
					mSpanIndex++;
				}
				moveElement(mTargetPar, (AbstractElement) child, mParChildIndex);
				mShiftTargetParChildrenIndex--;
			}
		}

		/**
		 * With a nested end, the origin is the child's index under its container, whose own index
		 * is raised by the remaining count. Example: counter 3 and container index 2 give 5. The
		 * counter then drops by 1.
		 */
		public void moveContainerChild(final ContainerChild child) {
			mContainerChildIndex++;
			if (mRootMoveCounter > 0) {
				final ContainerElement container = (ContainerElement) child.getParent();
				final TreePosition originalPosition = new TreePosition(container);
				final int index = originalPosition.length() - 1;
				originalPosition.setPosition(index, originalPosition.getPosition(index) + mRootMoveCounter);
				final int childIndex = ((AbstractElement) child).findInParent(child.getParent().getChildren());
				originalPosition.addChild(childIndex);

				moveElement((AbstractElement) mTargetContainer, (AbstractElement) child, mContainerChildIndex,
						originalPosition);
				mRootMoveCounter--;
			} else {
				moveElement((AbstractElement) mTargetContainer, (AbstractElement) child, mContainerChildIndex);
			}
		}

		/**
		 * A numbering at the target container's depth becomes an end move relative to the target
		 * container, offset by the end moves already queued. Otherwise it is moved like a
		 * container child ahead of the end and counted for later position corrections.
		 */
		public void moveNumbering(final Numbering numbering) {
			TreePosition targetPosition = new TreePosition(mTargetContainer);
			TreePosition numberingPosition = new TreePosition(numbering);
			if (targetPosition.length() == numberingPosition.length()) {
				if (mEndOperations == null) {
                    addEndOperation(numbering.moveElement(new TreePosition(targetPosition), new TreePosition(targetPosition)));
                } else {
                    final int index = targetPosition.length() - 1;
                    TreePosition newPosition = new TreePosition(targetPosition);
                    newPosition.setPosition(index, newPosition.getPosition(index) + mEndOperations.size());
                    addEndOperation(numbering.moveElement(newPosition, new TreePosition(targetPosition)));
                }
			} else {
				if (targetPosition.isInParentTreeOf(numberingPosition)) { // nested
					mRootMoveCounter++;
				}
				mBeforeEndMoveCounter++;
				moveContainerChild(numbering);
			}
		}

		private void addEndOperation(final Operation operation) {
			if (mEndOperations == null) {
                mEndOperations = new ArrayList<>();
            }
			mEndOperations.add(operation);
		}

		public int getShiftTargetParChildrenIndex() {
			return mShiftTargetParChildrenIndex;
		}
	}

	/**
	 * Thrown for a refused element deletion; computeTextDeletion catches it and falls back to text
	 * deletion in the span.
	 */
	@SuppressWarnings("serial")
    public static class ElementDeletionAccesDeniedException extends OperationFailedException {

		public ElementDeletionAccesDeniedException(final String message) {
			super(message);
		}
	}

	/**
	 * Carries what the visitor removed and the net paragraph child shift to
	 * getPositionAfterOperation, which uses them to place the caret.
	 */
	public static class SpanDeletionInfo {
		private List<Element> mDeletedElements = new ArrayList<>();
		private int mShiftParChildrenIndex = 0;  // children were reordered -> final end position can be shifted again

		public SpanDeletionInfo(List<Element> deletedElements, int shiftParChildrenIndex) {
			mDeletedElements  = deletedElements;
			mShiftParChildrenIndex = shiftParChildrenIndex;
		}

		public List<Element> getDeletedElements() {
			return mDeletedElements;
		}

		public int getShiftParChildrenIndex() {
			return mShiftParChildrenIndex;
		}
	}
}
