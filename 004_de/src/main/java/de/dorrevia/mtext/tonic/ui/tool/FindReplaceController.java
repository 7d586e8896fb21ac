/*
 * Drives find, replace and replace-all over a document view by combining a StringFinder with a
 * callback that supplies the caret, the selection, the document and its views. Option toggles
 * arrive through propertyChange and are written into the finder. Results go out through the find,
 * replace and replace-all actions, whose PARAMETER carries a match, an operation, or null for "not
 * found". Each search starts from an empty selection at the caret, stored as the finder's last
 * occurrence, and replace reuses that stored match while the user's selection still covers it.
 * When the finder's direction flag is false, matches are gathered on mBackSearch until one
 * repeats, and one of them is then chosen relative to the caret.
 */
package de.dorrevia.mtext.tonic.ui.tool;

import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.CaretPosition;
import de.dorrevia.mtext.tonic.editor.controller.Controller;
import de.dorrevia.mtext.tonic.editor.controller.StringFinder;
import de.dorrevia.mtext.tonic.editor.controller.ViewTextSelection;
import de.dorrevia.mtext.tonic.editor.spellcheck.ViewTextSelectionTextResolver;
import de.dorrevia.mtext.tonic.module.Action;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.ui.common.PropertyChangeListener;
import de.dorrevia.mtext.tonic.ui.common.UIElement;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FindReplaceController implements PropertyChangeListener {
    private final Action mFindAction;
    private final Action mReplaceAction;
    private final Action mReplaceAllAction;
    private final Action mWholeWordAction;
    private FindReplaceCallback mCallback;
    private final StringFinder mFinder;
    private String mExpression;
    /**
     * Distinct matches collected while getSearchDirection() is false; isBefore also pushes onto
     * it, and every decision in backSearchController ends by clearing it.
     */
    private Stack<ViewTextSelection> mBackSearch = new Stack<ViewTextSelection>();
    // becomes true once the "whole word" parameter has been changed through propertyChange
    private boolean mWholeWordWasChecked = false;

    /**
     * Static, so one operator builds the replace operations for every controller instance.
     */
    private static ReplaceIgnoreResolveOperator mOperator =
        new ReplaceIgnoreResolveOperator();

    public FindReplaceController(FindReplaceCallback callback, Action findAction, Action replaceAction,
        Action replaceAllAction, Action wholeWordAction)
    {
        mFindAction = findAction;
        mReplaceAction = replaceAction;
        mReplaceAllAction = replaceAllAction;
        mWholeWordAction = wholeWordAction;
        mFinder = new StringFinder();
        mCallback = callback;
    }

    /**
     * Every branch casts action to Action before checking the property, so any other UIElement
     * fails with a ClassCastException. For the case-sensitive, whole-word and wrap toggles the new
     * value is also copied into SELECTED so the control shows the state; the direction flag only
     * goes to the finder.
     */
    public <T> void propertyChange(UIElement action, UIElement.Property<T> property, T oldValue, T newValue) {
        if ((((Action) action).getCode() == ActionCode.FIND_CASE_SENSITIVE)
            && property.equals(Action.PARAMETER))
        {
            action.setProperty(Action.SELECTED, (Boolean) newValue);
            mFinder.setCaseSensitive((Boolean) newValue);
        }
        if (((Action) action).getCode() == ActionCode.FIND_WHOLE_WORD
            && property.equals(Action.PARAMETER))
        {
            action.setProperty(Action.SELECTED, (Boolean) newValue);
            mFinder.setWholeWord((Boolean) newValue);
            mWholeWordWasChecked = true;
        }
        if (((Action) action).getCode() == ActionCode.WRAP_SEARCH
            && property.equals(Action.PARAMETER))
        {
            action.setProperty(Action.SELECTED, (Boolean) newValue);
            mFinder.setWrapSearch((Boolean) newValue);
        }
        if (((Action) action).getCode() == ActionCode.SEARCH_DIRECTION
            && property.equals(Action.PARAMETER))
        {
            mFinder.setDirection((Boolean) newValue);
        }
    }

    public void find(String expression) {
        // The empty selection at the caret becomes the last occurrence, so findNext continues from
        // the caret. A null expression keeps the expression the finder was last initialized with.
        mFinder.setLastOccurrence(new ViewTextSelection(
            mCallback.getCaretPosition(), mCallback.getCaretPosition(), true));
        if (expression != null) {
            mExpression = expression;
            mFinder.initFinder(expression);
        }
        findNext();
    }

    private void findNext() {
        ViewTextSelection selection = mFinder.findNext(mCallback.getDocumentView());

        // Null means no match after the last occurrence. Only when wrap is off and the direction
        // flag is true does this end as "not found".
        if (selection == null) {
            if (!mFinder.getWrapSearch() && mFinder.getSearchDirection()) {
                performNotFoundAction();
                return;
            }
            // Clearing the last occurrence makes find start over rather than continue. With the
            // direction flag false this also happens when wrap is off, which lets
            // backSearchController keep collecting until a match repeats.
            mFinder.setLastOccurrence(null);
            selection = mFinder.find(mCallback.getDocumentView(), mExpression);
            if (selection == null) {
                performNotFoundAction();
            } else if (mFinder.getWholeWord()) {
                if (mFinder.isFoundWholeWord(selection, mCallback.getDocumentView())) {
                    if (!mFinder.getSearchDirection()) {
                        backSearchController(selection);
                    } else {
                        performAction(mFindAction, selection);
                    }
                } else {
                    selection = mFinder.findNext(mCallback.getDocumentView());
                    if (selection == null) {
                        performNotFoundAction();
                    } else if (!mFinder.getSearchDirection()) {
                        backSearchController(selection);
                    } else {
                        performAction(mFindAction, selection);
                    }
                }
            } else if (!mFinder.getSearchDirection()) {
                backSearchController(selection);
            } else {
                performAction(mFindAction, selection);
            }
        } else if (!mFinder.getSearchDirection()) {
            backSearchController(selection);
        } else {
            performAction(mFindAction, selection);
        }
    }

    /**
     * Recursive with findNext: each new match is pushed and the search continues, so the call
     * depth grows with the number of distinct matches. It stops when the finder returns a match
     * already on the stack (contains uses equals), and then one match is chosen relative to an
     * empty selection at the caret.
     */
    private void backSearchController(ViewTextSelection selection) {
        if (mBackSearch.contains(selection)) {             // not first occurrence
            // With one stored match and wrap off, the match is reported only if it ends before the
            // caret. In that case isBefore pushed the match back, so the next pop returns it;
            // otherwise isBefore pushed the caret selection, which clear discards. With wrap on,
            // the match is reported wherever it lies.
            if (mBackSearch.size() == 1) {                 // only one occurrence found yet
                if (!mFinder.getWrapSearch()) {
                    if (isBefore(mBackSearch.pop(),
                        new ViewTextSelection(mCallback.getCaretPosition(),
                        mCallback.getCaretPosition(), true)))
                    {
                        performAction(mFindAction, mBackSearch.pop());
                        mBackSearch.clear();
                    } else {
                        performNotFoundAction();
                        mBackSearch.clear();
                    }
                } else {
                    performAction(mFindAction, mBackSearch.pop());
                    mBackSearch.clear();
                }
            } else {                                       // more than one occurrence found yet
                if (mFinder.getWrapSearch()) {             // and search wraps around document
                    // Peek keeps the top, most recently collected match because the pop below
                    // removes it before the comparison; both branches end up reporting it.
                    ViewTextSelection lastOccurrence = mBackSearch.peek();
                    if (isBefore(mBackSearch.pop(),        // check if last occurrence found is located before caret
                        new ViewTextSelection(mCallback.getCaretPosition(),
                        mCallback.getCaretPosition(), true)))
                    {
                        performAction(mFindAction, mBackSearch.pop());
                        mBackSearch.clear();
                    } else {
                        // isBefore pushed the caret selection here; it is discarded and the last
                        // occurrence found is reported.
                        mBackSearch.pop();
                        performAction(mFindAction, lastOccurrence);
                        mBackSearch.clear();
                    }
                } else {                                   // and search doesn't wrap around document
                    // Always true here, since the enclosing branch runs only with wrap off.
                    if (!mFinder.getWrapSearch()) {
                        if (isBefore(mBackSearch.pop(),    // check if last occurrence found is located before caret
                            new ViewTextSelection(mCallback.getCaretPosition(),
                            mCallback.getCaretPosition(), true)))
                        {
                            performAction(mFindAction, mBackSearch.pop());
                            mBackSearch.clear();
                        } else {
                            // Arguments evaluate left to right: the first pop yields the caret
                            // selection pushed by the failed isBefore above, the second the
                            // next-older match. If the caret ends before that match, nothing is
                            // reported. Otherwise isBefore pushed the match, and the next pop
                            // reports it.
                            if (isBefore(mBackSearch.pop(), mBackSearch.pop())) { // check if last occurrence is located before the second to last one
                                performNotFoundAction();
                                mBackSearch.clear();
                            } else {
                                performAction(mFindAction, mBackSearch.pop());
                                mBackSearch.clear();
                            }
                        }
                    }
                }
            }
        } else {                               // first occurrence of search string
            // A new match is stored and the search goes on; only a match that comes back ends the
            // recursion.
            mBackSearch.push(selection);
            findNext();
        }
    }

    private boolean isBefore(ViewTextSelection beforeSelection, ViewTextSelection currentSelection) {
        // true if beforeSelection ends before currentSelection starts; the earlier one is pushed back
        boolean isBefore = true;
        boolean checkOffset = true;

        // Walks the end path of the first selection and the start path of the second, index by
        // index, over their shared length. The first smaller index decides true without looking at
        // offsets, and the first larger index decides false. Example: path [0,1] against [0,3]
        // gives true at index 1.
        for (int i = 0; i < beforeSelection.getEndPosition().getPositions().length
                && i < currentSelection.getStartPosition().getPositions().length; i++)
        {
            if (beforeSelection.getEndPosition().getPositions()[i] <
                    currentSelection.getStartPosition().getPositions()[i])
            {
                checkOffset = false;
                break;
            } else if (beforeSelection.getEndPosition().getPositions()[i] >
                    currentSelection.getStartPosition().getPositions()[i])
            {
                isBefore = false;
                break;
            }
        }
        // Only when the shared path is equal do the offsets decide, and they must be strictly
        // smaller. Example: [0,2] offset 4 against [0,2] offset 4 gives false, so currentSelection
        // is the one pushed.
        if (isBefore && checkOffset) {
            if (beforeSelection.getEndPosition().getOffset() <
                    currentSelection.getStartPosition().getOffset())
            {
            } else {
                isBefore = false;
            }
        }
        if (isBefore) {
            mBackSearch.push(beforeSelection);
        } else {
            mBackSearch.push(currentSelection);
        }

        return isBefore;
    }

    /**
     * The expression must be non-null because equals is called on it. The stored match is reused
     * only when the expression is unchanged and the user's selection, converted to model
     * positions, has the same start and end. Otherwise the search restarts at the caret: findNext
     * when the finder already holds this expression, find when the expression is new.
     */
    public void replace(String expression, String replaceBy) {
        ViewTextSelection selection = null;

        // check if caret location has changed since last find/replace
        if (expression.equals(mExpression) && (mFinder.getLastOccurrence() != null)
                && (mCallback.getTextSelection() != null))
        {
            TextSelection lastOccurrence = getTextSelection(mFinder.getLastOccurrence());
            TextSelection currentSelection = mCallback.getTextSelection();

            if (lastOccurrence.getStartPosition().equals(currentSelection.getStartPosition())
                && lastOccurrence.getEndPosition().equals(currentSelection.getEndPosition()))
            {
                selection = mFinder.getLastOccurrence();
            }
        }
        if (selection == null) {
            mFinder.setLastOccurrence(new ViewTextSelection(
                mCallback.getCaretPosition(), mCallback.getCaretPosition(), true));
            selection = expression.equals(mExpression)
                ? mFinder.findNext(mCallback.getDocumentView())
                : mFinder.find(mCallback.getDocumentView(), expression);
        }
        mExpression = expression;
        if (selection == null) {
            performNotFoundAction();
        } else {
            Operation operation = getReplaceOperation(selection, replaceBy);
            // A null operation from the operator means nothing is replaced; the match is only
            // selected.
            if (operation == null) {
                performAction(mFindAction, selection);
            } else {
                performAction(mReplaceAction, operation);
            }
            // The caret is read again after the replace action, so the following findNext starts
            // from there and highlights the next match.
            mFinder.setLastOccurrence(new ViewTextSelection(mCallback.getCaretPosition(),
                mCallback.getCaretPosition(), true));
            findNext();
        }
    }

    public Operation getReplaceOperation(ViewTextSelection selection, String replaceBy) {
        // Converts the view match to model positions and hands it to the shared operator with a
        // null last argument.
        TextSelection textSelection = getTextSelection(selection);
        return mOperator.getReplaceOperation(mCallback.getDocument(), textSelection, replaceBy, null);
    }

    private TextSelection getTextSelection(ViewTextSelection viewSelection) {
        ViewTreePosition position = viewSelection.getStartPosition();
        ContentView view = position.resolveContentView(mCallback.getDocumentView());
        // The cast requires the element info of the resolved view to be a SpanElementInfo. Start
        // and end are resolved separately, so they may lie in different views and part instances.
        Controller.SpanElementInfo elementInfo = (Controller.SpanElementInfo)mCallback.getElementInfo(view);
        TreePosition start = getTreePosition(elementInfo, view, position.getOffset());
        AbstractPartInstance startInstance = elementInfo.getCurrentInstance();

        position = viewSelection.getEndPosition();
        view = position.resolveContentView(mCallback.getDocumentView());
        elementInfo = (Controller.SpanElementInfo)mCallback.getElementInfo(view);
        TreePosition end = getTreePosition(elementInfo, view, position.getOffset());
        AbstractPartInstance endInstance = elementInfo.getCurrentInstance();

        return new TextSelection(start, end, true, startInstance, endInstance);
    }

    private TreePosition getTreePosition(Controller.SpanElementInfo info, ContentView view, int positionOffset) {
        // Example: element offset 10 and view offset 3 give 13. A SpanView adds its
        // viewOffsetCorrection, while a hyphen view subtracts the 3 again and lands on 10. The
        // last argument is true whenever the view offset is non-zero.
        int offset = info.getOffset() + positionOffset;
        if (view instanceof SpanView) {
            offset += view.viewOffsetCorrection(positionOffset, true);
        } else if (view.isHyphenView()) {
            offset -= positionOffset;
        }
        return new TreePosition(info.getElement(), offset, positionOffset != 0);
    }

    public void replaceAll(String expression, String replaceBy) {
        ViewTextSelection selection;
        List<TextSelection> selections;
        List<ViewTextSelection> matches;
        ComplexOperation replaceOperations;

        // Clearing the last occurrence makes find begin anew instead of continuing after an
        // earlier match.
        mFinder.setLastOccurrence(null);
        selection = mFinder.find(mCallback.getDocumentView(), expression);
        if(selection != null) {
            selections = new ArrayList<TextSelection>();
            matches = new ArrayList<ViewTextSelection>();
            // Every match is converted to a model selection before anything is changed, so all
            // selections refer to the unchanged document; the loop ends only when findNext returns
            // null.
            while(selection != null) {
                matches.add(selection);
                selections.add(getTextSelection(selection));
                selection = mFinder.findNext(mCallback.getDocumentView());
            }
            replaceOperations = mOperator.getReplaceAllOperation(mCallback.getDocument(), selections,
                replaceBy, null);
            // An empty operation leaves the text as is and selects the last match found instead.
            if(replaceOperations.isEmpty()) {
                performAction(mFindAction, matches.get(matches.size() - 1));
                return;
            }
            performAction(mReplaceAllAction, replaceOperations);
            return;
        }
        performNotFoundAction();
    }

    public void setActionsEnabled(String findText) {
        // Null and empty differ: null keeps find and replace enabled but passes "" on, so whole
        // word is disabled; an empty string disables all of them.
        boolean findEmpty;
        if(findText == null) {
            findText = "";
            findEmpty = false;
        }
        else {
            findEmpty = findText.isEmpty();
        }
        setFindingEnabled(!findEmpty);
        setReplacingEnabled(!findEmpty);
        setWholeWordEnabled(findText);
    }

    public void setFindingEnabled(boolean enabled) {
        mFindAction.setProperty(Action.ENABLED, enabled);
    }

    public void setWholeWordEnabled(String findText) {
        char c;
        // Each character before the first separator (space . ! ? , " ') enables whole word and, if
        // its PARAMETER is TRUE, turns it back on in the finder. The separator disables the action
        // and turns it off in the finder but keeps the parameter, so later text can restore it.
        // Example: "ab c" enables twice and disables at the space.
        for(int i = 0; i < findText.length(); i++) {
            c = findText.charAt(i);
            if(c == ' ' || c == '.' || c == '!' || c == '?' || c == ',' || c == '"' || c == '\'') {
                mWholeWordAction.setProperty(Action.ENABLED, false);
                if(Boolean.TRUE.equals(mWholeWordAction.getProperty(Action.PARAMETER))) {
                    mFinder.setWholeWord(false);
                }
                return;
            }
            mWholeWordAction.setProperty(Action.ENABLED, true);
            if(Boolean.TRUE.equals(mWholeWordAction.getProperty(Action.PARAMETER))) {
                mFinder.setWholeWord(true);
            }
        }
        // Empty text also disables the action, but it resets the finder only after the whole-word
        // toggle has been changed once through propertyChange.
        if(findText.isEmpty()) {
            mWholeWordAction.setProperty(Action.ENABLED, false);
            if(mWholeWordWasChecked && Boolean.TRUE.equals(mWholeWordAction.getProperty(Action.PARAMETER))) {
                mFinder.setWholeWord(false);
            }
        }
    }

    public void setReplacingEnabled(boolean enabled) {
        mReplaceAction.setProperty(Action.ENABLED, enabled);
        mReplaceAllAction.setProperty(Action.ENABLED, enabled);
    }

    private void performAction(Action action, Object parameter) {
        // With a null parameter nothing is performed, so null results never trigger the action.
        if (parameter != null) {
            action.setProperty(Action.PARAMETER, parameter);
            action.perform();
        }
    }

    private void performNotFoundAction() {
        // A null PARAMETER on the find action is the "not found" signal.
        mFindAction.setProperty(Action.PARAMETER, null);
        mFindAction.perform();
    }

    public String getSelectedText() {
        // Returns text only when the closest common parent of the selection's ends lies inside a
        // Par and both ends map to caret positions; otherwise null. The text is resolved by
        // ViewTextSelectionTextResolver over the closest common view parent.
        TextSelection selection = mCallback.getTextSelection();
        if(selection != null) {
            TreePosition common = TreePosition.getClosestCommonParent(selection.getStartPosition(),
                selection.getEndPosition());
            Par par = ElementFinder.getParentElement(common.resolve(mCallback.getDocument()), Par.class);
            if(par != null) {
                ViewTreePosition start = getViewTreePosition(selection.getStartPosition(),
                    selection.getStartPositionInstance());
                ViewTreePosition end = getViewTreePosition(selection.getEndPosition(),
                    selection.getEndPositionInstance());
                if(start != null && end != null) {
                    return new ViewTextSelectionTextResolver().resolve(new ViewTextSelection(start, end,
                        true), ViewTreePosition.getClosestCommonParent(start, end).resolve(
                        mCallback.getDocumentView()));
                }
            }
        }
        return null;
    }

    private ViewTreePosition getViewTreePosition(TreePosition position, AbstractPartInstance instance) {
        // Null when the callback has no caret position for this model position.
        CaretPosition caretPosition = mCallback.getCaretPosition(position, instance);
        return caretPosition == null ? null : new ViewTreePosition(caretPosition.getContentView(),
            caretPosition.getOffset());
    }
}
