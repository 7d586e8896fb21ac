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
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base class for operations on DOM elements.
 * The executed operations can be undone and redone. The class tracks the operation state, temporarily marked elements
 * and the elements changed by the last execute, undo or redo.
 */
public abstract class AbstractOperation implements Operation {

	/**
	 * When true, execute runs doUndo and undo runs doRedo, and the temporary-element handling
	 * around them swaps sides to match.
	 */
	private final boolean mInverted;
	public enum OperationState { INITIAL, EXECUTED, UNDONE };
	protected OperationState mStateBefore = null; // defined only in EXECUTED + UNDONE states!
	protected OperationState mState = OperationState.INITIAL;
	private final TextSelection mTextSelection; // initial selection, see getTextSelection()
	private TextSelection mTextSelectionAfter; // selection after last exec/undo/redo
	private String mTitle = "";
	private final TreePosition mPosition;
	
	private TreePosition mChangedPosition;
	
	private Map<TreePosition, TreePosition> mTemporaryElementMap; // first element position -> topmost temporary element position
	private boolean mHandleTemporaryElements = true;
	private boolean mHasTemporaryElements = false;
	private boolean mInstantiate = false;
	
	// Support for extensions:
	private Element mChangedElement;
	private Set<Element> mChangedElements; // Elements changed by the operation; only created once more than one element was reported.
	private ExtensionDef mOldChangedExtensionDefinition = null;
	private boolean mSilentOnChangedElements = false;
	
	protected AbstractOperation(boolean inverted, TreePosition position) {
		mInverted = inverted;
		mPosition = position;

		mTextSelection = null;
		mTextSelectionAfter = null;
	}
	
	protected AbstractOperation(boolean inverted, TextSelection selection, TextSelection selectionAfter) {
		mInverted = inverted;
		mPosition = (selection == null) ? null : selection.getStartPosition();
		
		mTextSelection = selection;
		mTextSelectionAfter = selectionAfter;
	}
	
	protected AbstractOperation(boolean inverted, TreePosition position, TextSelection selection, TextSelection selectionAfter) {
		mInverted = inverted;
		mPosition = position;
		
		mTextSelection = selection;
		mTextSelectionAfter = selectionAfter;
	}

	@Override
	public boolean isExecuted() {
		return mState == OperationState.EXECUTED;
	}
	
	public boolean isUndone() {
		return mState == OperationState.UNDONE;
	}
	
	/**
	 * Template method. Delegates to {@link #doExecute(Element)}.
	 */
	@Override	
	public final TreePosition execute(Element dom) throws OperationFailedException {
		// Only an INITIAL operation can be executed. After an undo this still throws, so redo must
		// be used instead.
		if (!OperationState.INITIAL.equals(mState))
			throw new OperationFailedException("Operation " + name() + " has already been executed.");
		
		// The changed elements are reset on every step, so getChangedElements reports only the
		// step that ran last.
		clearChangedElements();
		TreePosition position;
		// Temporary flags are cleared before the forward change and restored after the backward
		// change. This way restore resolves the positions that modify recorded in the same tree
		// state.
		if (mInverted) {
			position = doExecute(dom);
			restoreTemporaryElements(dom);
		} else {
			modifyTemporaryElements(dom);
			position = doExecute(dom);
		}
				
		mStateBefore = mState; // always the INITIAL state here
		mState = OperationState.EXECUTED;

		mChangedPosition = position;
		// This must follow the mChangedPosition assignment, because CHANGED_POSITION mode resolves
		// getChangedPosition(). The state is already updated, so getTextSelection returns the
		// after-selection here.
		resolveAndFireElementChanged(dom);

		return position;
	}
	
	/** Marks the extension definition of the changed element as changed and remembers the previously changed definition. */
	protected void setUsedExtensionDefinition(Element changedElement) {
		// Only AbstractElement instances are looked at; any other element leaves the extension
		// state untouched.
		if (changedElement instanceof AbstractElement) {
			if (changedElement instanceof PartRef) // for part references the parent holds the extension definition
				changedElement = changedElement.getParent();
			ExtensionDef extensionDef = ((AbstractElement) changedElement).getExtensionDefParent(false);
			if (extensionDef != null) { // extension definition?
				if (extensionDef.getExtension() != null) {
					// This keeps the definition that was last changed before this one, so undo can
					// mark it changed again. Each call overwrites the value kept by the previous
					// call.
					mOldChangedExtensionDefinition = extensionDef.getExtension().getLastChangedExtensionDef();
					extensionDef.changed();
				}
			}
		}
	}
	
	public boolean isExtensionChanged() {
		return mOldChangedExtensionDefinition != null;
	}
	
	/** Do NOT send change notifications for changed elements. */
	public void setSilentOnChangedElements(boolean silentOnChangedElements) {
		mSilentOnChangedElements = silentOnChangedElements;
	}
	
	public boolean getSilentOnChangedElements() {
		return mSilentOnChangedElements;
	}
	
	/** Undoes the changed extension definition OF THE OPERATION. */
	protected void undoUsedExtensionDefinition() {
		if (mOldChangedExtensionDefinition == null)
			return;
		if (mOldChangedExtensionDefinition.isAttached()) // it may have been detached meanwhile
			mOldChangedExtensionDefinition.changed();
		// Cleared so isExtensionChanged stays false until the next execute or redo reports a
		// definition.
		mOldChangedExtensionDefinition = null;
	}
	
	/**
	 * The default implementation delegates to {@link #doUndo(Element)} if this operation is inverted or {@link #doRedo(Element)}
	 * another way.
	 */

	protected TreePosition doExecute(Element dom) throws OperationFailedException {
		TreePosition result;
		if (mInverted)
			result = doUndo(dom);
		else
			result = doRedo(dom);
		return result;
	}
	
	/**
	 * Template method. Overwrite {@link #doUndo(Element)} for normal operation or {@link #doRedo(Element)} if the operation is
	 * inverted.
	 */
	@Override
	public final TreePosition undo(Element dom) throws OperationFailedException {
		// Undo is allowed only from EXECUTED, that is after execute or redo.
		if (!OperationState.EXECUTED.equals(mState))
			throw new OperationFailedException("Operation " + name() + " has not been executed yet.");
		
		clearChangedElements();
		TreePosition position;
		if (mInverted) {
			modifyTemporaryElements(dom);
			position = doRedo(dom);
		} else {
			position = doUndo(dom);
			restoreTemporaryElements(dom);
		}
		mStateBefore = mState;
		mState = OperationState.UNDONE;

		mChangedPosition = position;
		ExtensionDef oldChangedExtensionDefinition = mOldChangedExtensionDefinition;
		resolveAndFireElementChanged(dom);

		// This runs after resolveAndFireElementChanged. The definition kept before that call is
		// put back, so the definition last changed before the operation is marked changed here.
		mOldChangedExtensionDefinition = oldChangedExtensionDefinition;
		undoUsedExtensionDefinition();
		
		return position;
	}
	
	protected abstract TreePosition doUndo(Element dom) throws OperationFailedException;

	/**
	 * Template method. Overwrite {@link #doRedo(Element)} for normal operation or {@link #doUndo(Element)} if the operation is
	 * inverted.
	 */
	@Override
	public final TreePosition redo(Element dom) throws OperationFailedException {
		// Redo is allowed only from UNDONE. Unlike undo, it does not touch the kept extension
		// definition.
		if (!OperationState.UNDONE.equals(mState))
			throw new OperationFailedException("Operation " + name() + " has not been undone yet.");
		
		clearChangedElements();
		TreePosition position;
		if (mInverted) {
			position = doUndo(dom);
			restoreTemporaryElements(dom);
		} else {
			modifyTemporaryElements(dom);
			position = doRedo(dom);
		}
		mStateBefore = mState;
		mState = OperationState.EXECUTED;
		mChangedPosition = position;
		resolveAndFireElementChanged(dom);
		
		return position;
	}
	
	protected abstract TreePosition doRedo(Element dom) throws OperationFailedException;
	
	/**
	 * Collects the elements covered by the current selection. That is the after-selection once
	 * executed, otherwise the position. The result is empty when neither the position nor its
	 * parent resolves.
	 */
	private List<Element> getAffectedElements(Element dom) {
		List<Element> result = new ArrayList<>();
		TextSelection textSelection = getTextSelection();
		if (textSelection == null) {
			TreePosition position = getPosition();
			if (position != null) {
				try {
					Element element = position.resolve(dom);
					if (element != null)
						result.add(element);
				} catch (IndexOutOfBoundsException e) {
					// A position whose index is out of range, for example one past the last child,
					// falls back to its parent element.
					try {
						Element element = position.resolveParent(dom);
						if (element != null)
							result.add(element);
					} catch (IndexOutOfBoundsException e1) { }
				}
			}
		} else if (textSelection.isTableSelection(dom))
			result.addAll(textSelection.getSelectedCells(dom));
		else {
			// A range gives the start element, every element found walking forward, then the end
			// element. When start equals end, only one element is added.
			Element startElement = textSelection.getStartPosition().resolve(dom);
			Element endElement = textSelection.getEndPosition().resolve(dom);
			result.add(startElement);
			if (!startElement.equals(endElement)) {
				for (Element next = ElementFinder.findNextElement(startElement, true); next != null && !next.equals(endElement); next = ElementFinder.findNextElement(next, true)) 
					result.add(next);
				result.add(endElement);
			}
		}
		return result;
	}
	
	private void modifyTemporaryElements(Element dom) {
		if (!handleTemporaryElements())
			return;

		// The position check and the refilling below run only when no DesignerContext is
		// registered.
		DesignerContext designerContext = ContextRegistry.getInstance().get(DesignerContext.class);
		if (designerContext == null) {
			TreePosition elementPosition = getPosition();
			if (elementPosition != null) {
				Element element = elementPosition.resolve(dom, true);
				// On the first execute, a temporary element at the position only sets the flag.
				// Later steps refill the positions recorded in the map instead.
				if (mState == OperationState.INITIAL && element != null && ((AbstractElement) element).isTemporary())
					mHasTemporaryElements = true;
				else if (mHandleTemporaryElements) {
					if (mTemporaryElementMap != null && !mTemporaryElementMap.isEmpty()) {
						for (TreePosition position : mTemporaryElementMap.keySet()) {
							element = position.resolve(dom, true);
							if (!new TreePosition(element).equals(position))
								TonicDOMUtils.fillWithTempElements(element);
						}
					}
				}
			}
		}
		// The map from the previous step is discarded. It is rebuilt below from the elements
		// affected now.
		mTemporaryElementMap = null;
		
		List<Element> elements = getAffectedElements(dom);
		if (elements != null && !elements.isEmpty()) {
			for (Element e : elements)
				modifyTemporaryElement((AbstractElement) e);
		}
	}
	
	public boolean isHasTemporaryElements() {
		return mHasTemporaryElements;
	}
	
	/**
	 * Clears the temporary flag on the element and on each temporary ancestor above it. The
	 * element's position maps to the topmost ancestor cleared. For example, a temporary span in a
	 * temporary paragraph inside a non-temporary block maps span position to paragraph position. A
	 * non-temporary element records nothing.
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
				if (mTemporaryElementMap == null)
					mTemporaryElementMap = new HashMap<>();
				mTemporaryElementMap.put(key, parentPosition);
			}
		}
	}
	
	/**
	 * Only direct Span children and Span children of direct Par children are handled; deeper
	 * levels stay as they are.
	 */
	protected void modifyTemporarySpanChildren(AbstractElement element) {
		ElementList<AbstractElement> children = element.getChildren();
		for (AbstractElement child : children) {
			if (child instanceof Span) {
				modifyTemporaryElement(child);
				continue;
			}
			if (child instanceof Par) {
				ElementList<AbstractElement> parChildren = child.getChildren();
				for (AbstractElement parChild : parChildren) {
					if (!(parChild instanceof Span))
						continue;
					modifyTemporaryElement(parChild);
				}
				continue;
			}
		}
	}

	private void restoreTemporaryElements(Element dom) {
		if (!handleTemporaryElements() || mTemporaryElementMap == null)
			return;
		for (TreePosition position : mTemporaryElementMap.keySet())
			restoreTemporaryElement(position, dom);
	}
	
	/**
	 * Walks upward, setting the temporary flag again, and stops at the topmost position recorded
	 * by modifyTemporaryElement.
	 */
	private void restoreTemporaryElement(TreePosition position, Element dom) {
		TreePosition parentPosition = mTemporaryElementMap.get(position);
		AbstractElement element = (AbstractElement) position.resolve(dom);
		while (element != null) {
			element.setTemporary(true);
			if (parentPosition.equalElement(new TreePosition(element)))
				break;
			else
				element = (AbstractElement) element.getParent();
		}
	}
	
	protected boolean handleTemporaryElements() {
		return mHandleTemporaryElements;
	}
	
	public void setHandleTemporaryElements(boolean handleTemporaryElements) {
		mHandleTemporaryElements = handleTemporaryElements;
	}
	
	public void setInstantiate(boolean instantiate) {
		mInstantiate = instantiate;
	}
	
	@Override
	public boolean isInstantiationRequired() {
		return mInstantiate;
	}

	@Override
	public String name() {
		return getClass().getName();
	}
	
	public boolean isInverted() {
		return mInverted;
	}
	
	/**
	 * Initial position of the operation.
	 */
	@Override
	public TreePosition getPosition() {
		return mPosition;
	}
	
	/**
	 * Current text selection. Is the selection after the last execution if the operation is executed, otherwise the
	 * initial selection.
	 */
	@Override
	public TextSelection getTextSelection() {
		if (mState == OperationState.EXECUTED)
			return getAfterTextSelection();
		return mTextSelection;
	}

	/**
	 * Returns selection after last execution.
	 */
	public TextSelection getAfterTextSelection() {
		return mTextSelectionAfter;
	}

	/**
	 * Returns selection as before first execution.
	 */
	public TextSelection getInitialTextSelection() {
		return mTextSelection;
	}
	
	/**
	 * The default implementation returns <code>true</code> if operation is a "delete element" operation.
	 */
	public boolean fullReformatNeeded(Element dom, MarkerFullReformatSuppressedListener fullReformatSuppressedListener) {
		// name() returns the class name unless overridden, so only a subclass whose name() returns
		// exactly this string matches.
		return "Element.Delete".equals(name());
	}
	
	/**
	 * Orders operations by descending position. When the second operation has no position, the
	 * pair compares equal.
	 */
	public static class ReverseOrderOperationComparator implements Comparator<Operation> {
		
		@Override
		public int compare(Operation o1, Operation o2) {
			TreePosition p1 = o1.getPosition();
			TreePosition p2 = o2.getPosition();
			return (p2 == null) ? 0 : p2.compareTo(p1);
		}

	}

	public void setTextSelectionAfter(TextSelection textSelectionAfter) {
		mTextSelectionAfter = textSelectionAfter;
	}
	
	@Override
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
	
	/**
	 * For example, prefix "Insert" with detail "Table" gives "Insert (Table)".
	 */
	protected String resolveTitle(String titlePrefix, String detailText) {
		return titlePrefix + " (" + detailText + ")";
	}
	
	/**
	 * The position returned by the last execute, undo or redo of this operation.
	 */
	@Override
	public TreePosition getChangedPosition() {
		return  mChangedPosition;
	}
	
	public OperationState getStateBeforeLastExecution() {
		return mStateBefore;
	}
	
	private void clearChangedElements() {
		mChangedElement = null;
		mChangedElements = null;
	}
	
	/** Fires that a single element has been modified. It may be called several times per execution.
	 * @param changedElement The modified element.
	 */
	protected void fireElementChanged(Element changedElement) {
		// The first report is kept as a single element, and the second report turns it into a set
		// holding both. Repeated reports of the same element collapse in the set.
		if (mChangedElement != null && mChangedElements == null) {
			mChangedElements = new HashSet<>();
			mChangedElements.add(mChangedElement);
		}
		mChangedElement = changedElement;
		if (mChangedElements != null)
			mChangedElements.add(changedElement);
		// Silent mode only suppresses the OperationContext notification; the element is still
		// recorded.
		if (!mSilentOnChangedElements) {
			List<OperationContext> contexts = ContextRegistry.getInstance().getAll(OperationContext.class);
			if (!Utils.isEmpty(contexts))
				contexts.forEach(context -> context.addChangedElement(changedElement));
		}
	}
	
	private void resolveAndFireElementChanged(Element dom) {
		Element element;
		ElementChangedManagementType elementChangedManagementType = getElementChangedManagementType();
		// In MANUAL mode, and for any unknown mode, nothing is fired here. The subclass calls
		// fireElementChanged itself.
		switch (elementChangedManagementType) {
			case CHANGED_POSITION:
				TreePosition changedPosition = getChangedPosition();
				element = (changedPosition != null) ? getChangedPosition().resolve(dom) : null;
				break;
			case SELF:
				TreePosition position = getPosition();
				element = (position != null) ? getPosition().resolve(dom) : null;
				break;
			case PARENT:
				element = getPosition().getParent().resolve(dom);
				break;
			case ROOT_PART:
				Root root = dom.getRoot();
				element = (root != null) ? root.getRootPart() : null;
				break;
			case MANUAL:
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
	
	/**
	 * By default the element at getPosition() is reported as changed.
	 */
	protected ElementChangedManagementType getElementChangedManagementType() {
		return ElementChangedManagementType.SELF;
	}
	
	protected enum ElementChangedManagementType {
		/** Operation has a single changed element at {@link #getChangedPosition()} of the operation (<em>not</em> at {@link #getPosition()}). */
		CHANGED_POSITION,
		/** No changed element is resolved automatically; the operation reports changed elements itself via {@link #fireElementChanged(Element)}. */
		MANUAL,
		/** Operation has a single changed element at {@link #getPosition()} of the operation. */
		SELF, 
		/** Operation has a single changed element at parent {@link #getPosition()}::{@link TreePosition#getParent()} of the operation. */
		PARENT, 
		/** Operation has a single changed element at the root part of the DOM. */
		ROOT_PART,
	}
	
	public Element getChangedElement() {
		return mChangedElement;
	}
	
	public Element[] getChangedElements() {
		// Silent mode hides every recorded element, even though fireElementChanged kept them.
		if (mSilentOnChangedElements)
			return new Element[0];
		if (mChangedElements != null)
			return mChangedElements.toArray(new Element[mChangedElements.size()]);
		return (mChangedElement == null) ? new Element[0] : new Element[] { mChangedElement };
	}
	
	/**
	 * Result is <code>true</code> by default.
	 * @see de.dorrevia.mtext.tonic.dom.operation.Operation#isReformatRequired()
	 */
	@Override
	public boolean isReformatRequired() {
		return true;
	}

}
