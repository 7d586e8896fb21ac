package de.dorrevia.mtext.tonic.format.action;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;
import de.dorrevia.mtext.tonic.format.AbstractPartialFormatter;
import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.helper.BreakContainerOptions;
import de.dorrevia.mtext.tonic.format.helper.InstancePathOperator;

import java.util.Map;
import java.util.Stack;

/**
 * Delayed action that starts, ends or accepts the visit of an element.
 *
 * @param <T> the generic type of the element to visit
 */
public class SimpleDelayedAction<T extends Element> implements DelayedAction {

	public enum VisitType {START, END, ACCEPT}

	private final T mElement;
	private final Map mUserData;
	private final VisitType mType;
	/**
	 * Null keeps the formatter's current instance path during the visit.
	 */
	private final PartInstancePath.Backup mCurrentInstance;

	/** create a new action.
	 * @param element the element to call back
	 * @param userData the optional user data to set
	 * @param type the type of the visit
	 */
	public SimpleDelayedAction(T element, Map userData, VisitType type, PartInstancePath.Backup currentInstance) {
		mElement = element;
		mUserData = userData;
		mType = type;
		mCurrentInstance = currentInstance;
	}

	/** create a new action with default instance path settings */
	public SimpleDelayedAction(T element, Map userData, VisitType type) {
		this(element, userData, type, null);
	}

    @Override
    public T getTargetElement() {
        return mElement;
    }

    @Override
	public void run(TonicFormatter targetFormatter, BreakContainerOptions breakContainerOptions, Stack<DelayedAction> actionStack)
			throws DOMVisitorException {

		Map userData = mUserData;
		// The break options are merged into the user data for START and ACCEPT. END does not use
		// the user data.
		userData = BreakContainerOptions.toFormatterData(userData, breakContainerOptions);

        // if we have an available instance path saved, use it until the visit operation is performed
        // Otherwise keep the current original instance path
        InstancePathOperator pathOperator = null;
        if (mCurrentInstance!=null) {
            pathOperator = new InstancePathOperator(targetFormatter.getCurrentInstancePath(), mCurrentInstance);
            pathOperator.useNewInstancePath();
        }

        // The finally block restores the original instance path even when the visit throws.
        try {
            switch (mType) {
                case START:
                    DOMVisitorResult result = mElement.startVisit(targetFormatter.getDomVisitor(), userData);
                    if (result == DOMVisitorResult.SKIP_CHILDREN) {
                        // the children are skipped: drop the pending actions up to the matching
                        // END action of this element and run that one
                        while (!actionStack.isEmpty()) {
                            // If no matching END action is pending, this loop empties the whole
                            // stack.
                            DelayedAction action = actionStack.pop();
                            SimpleDelayedAction simpleDelayedAction = null;
                            // A wrapped action is matched by its delegate, but the wrapper itself
                            // is what gets run below.
                            if (action instanceof AbstractPartialFormatter.WrappedAction) {
                                DelayedAction delegate = ((AbstractPartialFormatter.WrappedAction) action).getDelegate();
                                if (delegate instanceof SimpleDelayedAction) {
                                    simpleDelayedAction = (SimpleDelayedAction) delegate;
                                }
                            }
                            if (action instanceof SimpleDelayedAction) {
                                simpleDelayedAction = (SimpleDelayedAction) action;
                            }
                            // The END action must belong to this very element instance: identity
                            // is compared, not equality.
                            if (simpleDelayedAction != null
                                    && simpleDelayedAction.mType == VisitType.END
                                    && simpleDelayedAction.mElement == mElement) {
                                action.run(targetFormatter, breakContainerOptions, actionStack);
                                break;
                            }
                        }
                    }
                    break;

                case END:
                    // END always reports CONTINUE and ignores the user data.
                    mElement.endVisit(targetFormatter.getDomVisitor(), DOMVisitorResult.CONTINUE);
                    break;

                case ACCEPT:
                    mElement.accept(targetFormatter.getDomVisitor(), userData);
                    break;

                default:
                    break;
            }
        }
        finally {
            if (pathOperator!=null) {
                pathOperator.useOriginalInstancePath();
            }
        }
	}

	@Override
	public String toString() {
		return mElement.getClass().getSimpleName() + " "+ mType;
	}

    public VisitType getVisitType() {
        return mType;
    }
}
