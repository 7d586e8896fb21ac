/*
 * Base for undoable DOM edits. The final methods execute, undo and redo enforce a three-state
 * lifecycle (INITIAL, then EXECUTED and UNDONE alternating) and hand the actual edit to the
 * subclass's doRedo or doUndo, swapping the two when the operation is inverted. Around each edit,
 * temporary elements under the position or selection are made permanent first and recorded in a
 * map, so that the reverse step can mark them temporary again after its own edit. After each step
 * one changed element is chosen by ElementChangedManagementType. Its enclosing extension
 * definition is marked changed, and the element is reported to every registered OperationContext
 * unless reporting is silenced.
 */
package de.dorrevia.mtext.tonic.dom.operation;

import de.dorrevia.mtext.tonic.dom.DesignerContext;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.TonicDOMUtils;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.ElementList;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.extensions.ExtensionDef;
import de.dorrevia.mtext.tonic.dom.marker.MarkerFullReformatSuppressedListener;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class AbstractOperation implements Operation {
	/**
	 * When true, execute and redo run doUndo and undo runs doRedo, so the operation applies its
	 * own reverse.
	 */
	private final boolean mInverted;

	/**
	 * State held just before the latest execute, undo or redo; null until the first of them.
	 */
	protected OperationState mStateBefore = null;

	protected OperationState mState = OperationState.INITIAL;

	private String mTitle = "";

	/**
	 * Position returned by the last doRedo/doUndo; the CHANGED_POSITION strategy resolves the
	 * changed element from it.
	 */
	private TreePosition mChangedPosition;

	private final TreePosition mPosition;

	private final TextSelection mTextSelection;

	private TextSelection mTextSelectionAfter;

	// position of a formerly temporary element -> position of its topmost temporary ancestor
	private Map<TreePosition, TreePosition> mTemporaryElementMap;

	/**
	 * When false, both modifyTemporaryElements and restoreTemporaryElements return at once.
	 */
	private boolean mHandleTemporaryElements = true;

	/**
	 * Set only on the first run, when no DesignerContext is registered and the element at the
	 * position is temporary.
	 */
	private boolean mHasTemporaryElements = false;

	private boolean mInstantiate = false;

	/**
	 * Last element passed to fireElementChanged; mChangedElements is created only when a second
	 * element is reported.
	 */
	private Element mChangedElement;

	private Set<Element> mChangedElements;

	/**
	 * The extension's previously last-changed definition, captured before a new one is marked;
	 * non-null makes isExtensionChanged true.
	 */
	private ExtensionDef mOldChangedExtensionDefinition = null;

	private boolean mSilentOnChangedElements = false;

	protected AbstractOperation(boolean inverted, TreePosition position) {
		this.mInverted = inverted;
		this.mPosition = position;
		this.mTextSelection = null;
		this.mTextSelectionAfter = null;
	}

	protected AbstractOperation(boolean inverted, TextSelection textSelection, TextSelection selectionAfter) {
		this.mInverted = inverted;
		// A null selection gives a null position, which disables position-based temporary handling
		// and the SELF strategy.
		this.mPosition = (textSelection == null) ? null : textSelection.getStartPosition();
		this.mTextSelection = textSelection;
		this.mTextSelectionAfter = selectionAfter;
	}

	protected AbstractOperation(boolean inverted, TreePosition position, TextSelection textSelection,
			TextSelection selectionAfter) {
		this.mInverted = inverted;
		this.mPosition = position;
		this.mTextSelection = textSelection;
		this.mTextSelectionAfter = selectionAfter;
	}

	public boolean isExecuted() {
		return (this.mState == OperationState.EXECUTED);
	}

	public boolean isUndone() {
		return (this.mState == OperationState.UNDONE);
	}

	/**
	 * Allowed only from INITIAL, so a second call throws. The non-inverted case frees temporary
	 * elements before its edit, while the inverted case is itself an undo and restores them after
	 * its edit.
	 */
	public final TreePosition execute(Element dom) throws OperationFailedException {
		if (!OperationState.INITIAL.equals(this.mState))
			throw new OperationFailedException("Operation " + name() + " has already been executed.");
		// Reset so that getChangedElements reports only what this step fires.
		clearChangedElements();
		TreePosition position;
		if (this.mInverted) {
			position = doExecute(dom);
			restoreTemporaryElements(dom);
		} else {
			modifyTemporaryElements(dom);
			position = doExecute(dom);
		}
		this.mStateBefore = this.mState;
		this.mState = OperationState.EXECUTED;
		this.mChangedPosition = position;
		resolveAndFireElementChanged(dom);
		return position;
	}

	/**
	 * A PartRef is replaced by its parent before the enclosing ExtensionDef is looked up. The
	 * extension's last-changed definition is saved before changed() marks this one, so undo can
	 * re-mark it.
	 */
	protected void setUsedExtensionDefinition(Element changedElement) {
		if (changedElement instanceof AbstractElement) {
			if (changedElement instanceof PartRef)
				changedElement = changedElement.getParent();
			ExtensionDef extensionDef = ((AbstractElement) changedElement).getExtensionDefParent(false);
			if (extensionDef != null && extensionDef.getExtension() != null) {
				this.mOldChangedExtensionDefinition = extensionDef.getExtension().getLastChangedExtensionDef();
				extensionDef.changed();
			}
		}
	}

	public boolean isExtensionChanged() {
		if (this.mOldChangedExtensionDefinition != null)
			return true;
		return false;
	}

	public void setSilentOnChangedElements(boolean silentOnChangedElements) {
		this.mSilentOnChangedElements = silentOnChangedElements;
	}

	public boolean getSilentOnChangedElements() {
		return this.mSilentOnChangedElements;
	}

	/**
	 * Re-marks the saved definition only if it is still attached, then forgets it, so
	 * isExtensionChanged returns false afterwards.
	 */
	protected void undoUsedExtensionDefinition() {
		if (this.mOldChangedExtensionDefinition != null) {
			if (this.mOldChangedExtensionDefinition.isAttached())
				this.mOldChangedExtensionDefinition.changed();
			this.mOldChangedExtensionDefinition = null;
		}
	}

	/**
	 * Used only by execute, since redo and undo call doRedo/doUndo directly; an override here
	 * affects the first run only.
	 */
	protected TreePosition doExecute(Element dom) throws OperationFailedException {
		TreePosition result;
		if (this.mInverted) {
			result = doUndo(dom);
		} else {
			result = doRedo(dom);
		}
		return result;
	}

	/**
	 * Allowed only from EXECUTED; it mirrors execute's order of edit and temporary-element
	 * handling.
	 */
	public final TreePosition undo(Element dom) throws OperationFailedException {
		if (!OperationState.EXECUTED.equals(this.mState))
			throw new OperationFailedException("Operation " + name() + " has not been executed yet.");
		clearChangedElements();
		TreePosition position;
		if (this.mInverted) {
			modifyTemporaryElements(dom);
			position = doRedo(dom);
		} else {
			position = doUndo(dom);
			restoreTemporaryElements(dom);
		}
		this.mStateBefore = this.mState;
		this.mState = OperationState.UNDONE;
		this.mChangedPosition = position;
		resolveAndFireElementChanged(dom);
		// Runs after resolveAndFireElementChanged, so it re-marks the definition captured by this
		// undo's own firing.
		undoUsedExtensionDefinition();
		return position;
	}

	protected abstract TreePosition doUndo(Element paramElement) throws OperationFailedException;

	/**
	 * Allowed only from UNDONE; same ordering as execute, but it calls doUndo/doRedo rather than
	 * doExecute.
	 */
	public final TreePosition redo(Element dom) throws OperationFailedException {
		if (!OperationState.UNDONE.equals(this.mState))
			throw new OperationFailedException("Operation " + name() + " has not been undone yet.");
		clearChangedElements();
		TreePosition position;
		if (this.mInverted) {
			position = doUndo(dom);
			restoreTemporaryElements(dom);
		} else {
			modifyTemporaryElements(dom);
			position = doRedo(dom);
		}
		this.mStateBefore = this.mState;
		this.mState = OperationState.EXECUTED;
		this.mChangedPosition = position;
		resolveAndFireElementChanged(dom);
		return position;
	}

	protected abstract TreePosition doRedo(Element paramElement) throws OperationFailedException;

	/**
	 * Collects the elements whose temporary flag is examined. It returns the element at the
	 * position, the selected table cells, or every element from selection start to end inclusive.
	 */
	private List<Element> getAffectedElements(Element dom) {
		List<Element> result = new ArrayList<>();
		// Depends on state: the initial selection before execution and after undo, and the
		// after-selection while executed.
		TextSelection textSelection = getTextSelection();
		if (textSelection == null) {
			TreePosition position = getPosition();
			if (position != null)
				try {
					Element element = position.resolve(dom);
					if (element != null)
						result.add(element);
				} catch (IndexOutOfBoundsException indexOutOfBoundsException) {
					// The position can point past the last child, for example after a deletion, so
					// its parent is tried; if that fails too, the list stays empty.
					try {
						Element element = position.resolveParent(dom);
						if (element != null)
							result.add(element);
					} catch (IndexOutOfBoundsException indexOutOfBoundsException2) {
					}
				}
		} else if (textSelection.isTableSelection(dom)) {
			result.addAll(textSelection.getSelectedCells(dom));
		} else {
			Element startElement = textSelection.getStartPosition().resolve(dom);
			Element endElement = textSelection.getEndPosition().resolve(dom);
			result.add(startElement);
			if (!startElement.equals(endElement)) {
				Element next = ElementFinder.findNextElement(startElement, true);
				// Walks document order from start to end; if the end element is never met, the
				// walk goes on until findNextElement returns null.
				while (next != null && !next.equals(endElement)) {
					result.add(next);
					next = ElementFinder.findNextElement(next, true);
				}
				result.add(endElement);
			}
		}
		return result;
	}

	/**
	 * With no DesignerContext registered, the first run only sets mHasTemporaryElements. Later
	 * runs refill with temporary elements each recorded position whose resolved element is not at
	 * that exact position.
	 */
	private void modifyTemporaryElements(Element dom) {
		if (!handleTemporaryElements())
			return;
		DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
		if (designerContext == null) {
			TreePosition elementPosition = getPosition();
			if (elementPosition != null) {
				Element element = elementPosition.resolve(dom, true);
				if (this.mState == OperationState.INITIAL && element != null && ((AbstractElement) element).isTemporary()) {
					this.mHasTemporaryElements = true;
				} else if (this.mHandleTemporaryElements && this.mTemporaryElementMap != null
						&& !this.mTemporaryElementMap.isEmpty()) {
					for (TreePosition position : this.mTemporaryElementMap.keySet()) {
						element = position.resolve(dom, true);
						if (!position.equalElement(new TreePosition(element)))
							TonicDOMUtils.fillWithTempElements(element);
					}
				}
			}
		}
		// The map is rebuilt from scratch, so the reverse step restores only what this step made
		// permanent.
		this.mTemporaryElementMap = null;
		List<Element> elements = getAffectedElements(dom);
		if (elements == null || elements.isEmpty())
			return;
		for (Element e : elements)
			modifyTemporaryElement((AbstractElement) e);
	}

	public boolean isHasTemporaryElements() {
		return this.mHasTemporaryElements;
	}

	/**
	 * Climbs from a temporary element through its temporary ancestors, clearing each flag. It maps
	 * the start position to the topmost one, e.g. a temporary span in a temporary par under a
	 * permanent cell gives span → par; a non-temporary element records nothing.
	 */
	private void modifyTemporaryElement(AbstractElement element) {
		if (element.isTemporary()) {
			TreePosition parentPosition = null;
			TreePosition key = new TreePosition(element);
			while (element != null && element.isTemporary()) {
				parentPosition = new TreePosition(element);
				element.setTemporary(false);
				element = (AbstractElement) element.getParent();
			}
			if (parentPosition != null) {
				if (this.mTemporaryElementMap == null)
					this.mTemporaryElementMap = new HashMap<>();
				this.mTemporaryElementMap.put(key, parentPosition);
			}
		}
	}

	/**
	 * Covers only direct Span children and Span children of direct Par children; deeper spans are
	 * left as they are.
	 */
	protected void modifyTemporarySpanChildren(AbstractElement element) {
		ElementList<AbstractElement> children = element.getChildren();
		for (AbstractElement child : children) {
			if (child instanceof Span) {
				modifyTemporaryElement(child);
			} else if (child instanceof Par) {
				ElementList<AbstractElement> parChildren = child.getChildren();
				for (AbstractElement parChild : parChildren) {
					if (parChild instanceof Span)
						modifyTemporaryElement(parChild);
				}
			}
		}
	}

	private void restoreTemporaryElements(Element dom) {
		if (!handleTemporaryElements())
			return;
		// Null when the forward step found nothing temporary, so there is nothing to restore.
		if (this.mTemporaryElementMap == null)
			return;
		Iterator<TreePosition> iterator = this.mTemporaryElementMap.keySet().iterator();
		while (iterator.hasNext()) {
			TreePosition position = iterator.next();
			restoreTemporaryElement(position, dom);
		}
	}

	/**
	 * Marks elements temporary from the recorded position upward, stopping after the recorded
	 * topmost ancestor. If that ancestor is never matched, it continues until getParent returns
	 * null.
	 */
	private void restoreTemporaryElement(TreePosition position, Element dom) {
		TreePosition parentPosition;
		parentPosition = this.mTemporaryElementMap.get(position);
		AbstractElement element = (AbstractElement) position.resolve(dom);
		while (element != null) {
			element.setTemporary(true);
			if (parentPosition.equalElement(new TreePosition(element)))
				break;
			element = (AbstractElement) element.getParent();
		}
	}

	protected boolean handleTemporaryElements() {
		return this.mHandleTemporaryElements;
	}

	public void setHandleTemporaryElements(boolean handleTemporaryElements) {
		this.mHandleTemporaryElements = handleTemporaryElements;
	}

	public void setInstantiate(boolean instantiate) {
		this.mInstantiate = instantiate;
	}

	public boolean isInstantiationRequired() {
		return this.mInstantiate;
	}

	public String name() {
		return getClass().getName();
	}

	public boolean isInverted() {
		return this.mInverted;
	}

	public TreePosition getPosition() {
		return this.mPosition;
	}

	public TextSelection getTextSelection() {
		// Same rule as getAffectedElements relies on: the after-selection only while EXECUTED.
		if (this.mState == OperationState.EXECUTED)
			return getAfterTextSelection();
		return this.mTextSelection;
	}

	public TextSelection getAfterTextSelection() {
		return this.mTextSelectionAfter;
	}

	public TextSelection getInitialTextSelection() {
		return this.mTextSelection;
	}

	public boolean fullReformatNeeded(Element dom,
			MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
		// name() defaults to the class name, so this is true only where a subclass overrides
		// name() to return this exact string.
		return "Element.Delete".equals(name());
	}

	public void setTextSelectionAfter(TextSelection textSelectionAfter) {
		this.mTextSelectionAfter = textSelectionAfter;
	}

	public String getTitle() {
		return this.mTitle;
	}

	public void setTitle(String title) {
		this.mTitle = title;
	}

	/**
	 * For example ("Insert", "table") gives "Insert (table)".
	 */
	protected String resolveTitle(String titlePrefix, String detailText) {
		return titlePrefix + " (" + detailText + ")";
	}

	public TreePosition getChangedPosition() {
		return this.mChangedPosition;
	}

	public AbstractOperation.OperationState getStateBeforeLastExecution() {
		return this.mStateBefore;
	}

	private void clearChangedElements() {
		this.mChangedElement = null;
		this.mChangedElements = null;
	}

	/**
	 * The first call stores a single element. The second promotes both into a set, and repeats are
	 * deduplicated. Tracking happens even when silent; silence only skips the context
	 * notifications and empties getChangedElements.
	 */
	public void fireElementChanged(Element changedElement) {
		if (this.mChangedElement != null && this.mChangedElements == null) {
			this.mChangedElements = new HashSet<>();
			this.mChangedElements.add(this.mChangedElement);
		}
		this.mChangedElement = changedElement;
		if (this.mChangedElements != null)
			this.mChangedElements.add(changedElement);
		if (!this.mSilentOnChangedElements) {
			List<OperationContext> contexts = ContextRegistry.getInstance().getAll(OperationContext.class);
			if (!Utils.isEmpty(contexts))
				contexts.forEach(context -> context.addChangedElement(changedElement));
		}
	}

	/**
	 * MANUAL never fires, so such subclasses call fireElementChanged themselves; any strategy that
	 * resolves to null fires nothing.
	 */
	private void resolveAndFireElementChanged(Element dom) {
		ElementChangedManagementType elementChangedManagementType = getElementChangedManagementType();
		Element element;
		switch (elementChangedManagementType) {
		case CHANGED_POSITION:
			if (getChangedPosition() != null) {
				element = getChangedPosition().resolve(dom);
				break;
			}
			element = null;
			break;
		case MANUAL:
			element = null;
			break;
		case SELF:
			if (getPosition() != null) {
				element = getPosition().resolve(dom);
				break;
			}
			element = null;
			break;
		case PARENT:
			// Unlike CHANGED_POSITION and SELF, this calls getPosition() without a null check.
			element = getPosition().getParent().resolve(dom);
			break;
		case ROOT_PART:
			Root root = dom.getRoot();
			if (root != null) {
				element = root.getRootPart();
				break;
			}
			element = null;
			break;
		default:
			element = null;
			break;
		}
		if (element != null) {
			setUsedExtensionDefinition(element);
			fireElementChanged(element);
		}
	}

	protected ElementChangedManagementType getElementChangedManagementType() {
		return ElementChangedManagementType.SELF;
	}

	public Element getChangedElement() {
		return this.mChangedElement;
	}

	/**
	 * Returns the set once two or more distinct elements were reported, otherwise the single
	 * element or an empty array.
	 */
	public Element[] getChangedElements() {
		if (this.mSilentOnChangedElements)
			return new Element[0];
		if (this.mChangedElements != null)
			return this.mChangedElements.<Element>toArray(new Element[this.mChangedElements.size()]);
		return (this.mChangedElement == null) ? new Element[0] : new Element[] { this.mChangedElement };
	}

	public boolean isReformatRequired() {
		return true;
	}

	/**
	 * Orders by descending position; a null position on the second operation compares as equal.
	 */
	public static class ReverseOrderOperationComparator implements Comparator<Operation> {
		public int compare(Operation o1, Operation o2) {
			TreePosition p1 = o1.getPosition();
			TreePosition p2 = o2.getPosition();
			return (p2 == null) ? 0 : p2.compareTo(p1);
		}
	}

	public enum ElementChangedManagementType {
		CHANGED_POSITION, MANUAL, SELF, PARENT, ROOT_PART;
	}

	/**
	 * INITIAL moves to EXECUTED, then undo and redo alternate between EXECUTED and UNDONE.
	 */
	public enum OperationState {
		INITIAL, EXECUTED, UNDONE;
	}
}
