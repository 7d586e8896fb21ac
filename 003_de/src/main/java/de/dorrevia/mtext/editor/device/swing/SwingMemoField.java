/*
 * Shows a multi-line text area in a scroll pane and exposes its contents as one string or, through
 * getLines, as a list of lines. For a text area it creates itself, a document filter checks each
 * insertion or replacement against the character and line limits, lets value-change listeners veto
 * any edit, and notifies them afterwards. In variable-per-line mode the lines view cuts the text
 * at spaces, newlines or a width limit, and after each undoable edit reformat rewrites the
 * document so each cut sits on its own line. Clearing mValidateInput around programmatic changes
 * switches off the limit checks and reformat, so reformat's own inserts don't recurse.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IMemoField;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.IValueChangedListener;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;

public class SwingMemoField extends SwingControl implements IMemoField
{
    /**
     * Either the component handed to the constructor or a text area created in initializeControls;
     * only a created one gets the filter, traversal keys and undo listener.
     */
    JTextArea mEditField;
    JScrollPane mScroll;
    /**
     * Zero or less means no line limit; checkLineCount only applies it when it is above zero.
     */
    private int mMaxLines = -1;
    /**
     * Stays null while no listener is registered, and the filter tests for null before each veto
     * and notify call.
     */
    private ValueChangedListenerList mChangeListeners;
    /**
     * Zero or less means no character limit.
     */
    private int mMaxLength = 0;
    private MemoLines mLines;
    /**
     * While false, the length and line-count checks and the reformat step are skipped; every place
     * that clears it sets it back to true in a finally block.
     */
    private boolean mValidateInput = true;
    private boolean mFocusNextIfFilled;
    /**
     * Decides both how MemoLines splits the text and whether reformat does anything.
     */
    private boolean mVariablePerLine = true;

    public SwingMemoField(IComposite parent)
    {
        this(null, parent);
    }

    public SwingMemoField(Object createForComponent, IComposite parent)
    {
        super(createForComponent, parent);
    }

    @Override
    void initializeControls(Object createForComponent)
    {
        // A supplied text area is used as it is, so limits, listener vetoes and reformatting apply
        // only to a text area created here.
        if (createForComponent != null)
        {
            mEditField = (JTextArea) createForComponent;
        }
        else
        {
            mEditField = new JTextArea();
            AbstractDocument document = (AbstractDocument) mEditField.getDocument();
            document.setDocumentFilter(new MaxLenDocumentFilter());
            // Tab and Shift+Tab are made focus traversal keys below, so they move focus rather
            // than insert a tab character.
            mEditField.setTabSize(0);
            mEditField.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS,
                    Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0)));
            mEditField.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS,
                    Collections.singleton(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK)));
            mEditField.setFocusTraversalKeysEnabled(true);
            mEditField.addFocusListener(SwingControl.createFocusListener(this, mEditField));

            TextFieldPopupMenuHelper.configurePopupMenu(mEditField);

            // Runs after each edit the document records, including undo and redo, so the document
            // is brought back in line with the current line split.
            document.addUndoableEditListener(new UndoableEditListener()
            {

                public void undoableEditHappened(UndoableEditEvent e)
                {
                    if (mValidateInput)
                      reformat();
                }

            });

            registerUndoManager(mEditField);
        }
        // Both paths wrap the text area in a scroll pane, and the scroll pane is what initialize
        // and getSwingComponent hand to the rest of the control code.
        mScroll = new JScrollPane(mEditField);
        initialize(mScroll);
    }

    /**
     * Check if the text box contains the expected text and correcting it if required.
     * This method is (for example) required after an undo operation as the string list
     * contains the data expected by a call to the IStrings.get() method.
     */
    private void reformat()
    {
        // Free-text mode keeps the whole text as one entry, so there is nothing to realign.
        if (!mVariablePerLine) return;

        // getLines splits the current document text, so the comparison below runs against the
        // split of this same text.
        IStrings lines = getLines();
        AbstractDocument doc = (AbstractDocument) mEditField.getDocument();
        try
        {
            String text = doc.getText(0, doc.getLength());
            int pos = 0;
            int lineno = 0;
            boolean changed = false;

            // Each newline-terminated segment must equal the split entry at the same index, and
            // text may not continue after the last entry; for 55 letters without spaces the split
            // is a 51-letter line and a 4-letter line, so the single document segment differs and
            // changed becomes true.
            if (lines.getCount() != 0)
            {
                for (int i = 0; i < text.length(); i++)
                {
                    char c = text.charAt(i);
                    if (c == '\n')
                    {
                        String line = text.substring(pos, i);
                        if (!line.equals(lines.get(lineno)))
                        {
                            changed = true;
                            break;
                        }
                        pos = i + 1;
                        lineno++;

                        if (lineno >= lines.getCount() && i + 1 < text.length())
                        {
                            changed = true;
                            break;
                        }
                    }
                }

                if (!changed && pos < text.length())
                {
                    String line = text.substring(pos);
                    if (!line.equals(lines.get(lineno)))
                        changed = true;
                }
            }
            else
            {
                // With no split entries, any remaining text counts as a mismatch.
                changed = text.length() > 0;
            }

            if (changed)
            {
                // The target text is the split joined with single newlines; for the 55-letter
                // example it is 51 letters, a newline, then 4 letters.
                StringBuffer newText = new StringBuffer();
                for (int i = 0; i < lines.getCount(); i++)
                {
                    if (i > 0)
                        newText.append("\n");

                    newText.append(lines.get(i));
                }

                try
                {
                    // The inserts and removals below go through the document filter and the undo
                    // listener, so validation is turned off to skip the limit checks and keep
                    // reformat from calling itself.
                    mValidateInput = false;
                    try
                    {
                        // The caret is moved one step right for each character inserted before it,
                        // so it stays next to the same text.
                        int caret = mEditField.getSelectionStart() + 1;
                        String docText = doc.getText(0, doc.getLength());
                        for (int i = 0; i < newText.length(); i++)
                        {
                            // Once the document runs out, the rest of the target text is appended
                            // in one insert.
                            if (docText.length() == i)
                            {
                                doc.insertString(i, newText.substring(i), null);
                                docText = doc.getText(0, doc.getLength());
                                break;
                            }

                            char newChar = newText.charAt(i);
                            char oldChar = docText.charAt(i);
                            // A differing character is inserted rather than replaced, pushing the
                            // old character right to be compared again at the next index; in the
                            // example a newline is inserted at index 51 and the rest then matches.
                            if (newChar != oldChar)
                            {
                                doc.insertString(i, new String(new char[]
                                    { newChar }), null);
                                if (i < caret)
                                    caret++;
                                docText = doc.getText(0, doc.getLength());
                            }
                        }

                        // Old characters still left beyond the target length are removed, so the
                        // document ends up equal to the target text.
                        if (docText.length() > newText.length())
                        {
                            doc.remove(newText.length(), docText.length() - newText.length());
                        }

                        mEditField.setSelectionStart(caret);
                        mEditField.setSelectionEnd(caret);
                    }
                    finally
                    {
                        mValidateInput = true;
                    }
                }
                catch (BadLocationException e)
                {
                    return;
                }
            }
        }
        catch (BadLocationException e)
        {
            //Ignore
        }
    }

    /**
     * Layout works on the scroll pane, while focus requests go to the text area through
     * getFocusComponent.
     */
    @Override
    Component getSwingComponent()
    {
        return mScroll;
    }

    /**
     * Returns the text of the edit field.
     */
    public String getText()
    {
        String text = mEditField.getText();
        return text;
    }

    /**
     * Sets the text of the edit field.
     */
    public void setText(String value)
    {
        setText(value, false);
    }

    /**
     * Sets the text of the edit field. Optionally the input validation
     * is disabled while the value is set.
     */
    public void setText(String value, boolean bypassValidation)
    {
        // Without bypass the new value still passes the length and line-count checks, and reformat
        // runs after it.
        if (bypassValidation)
            mValidateInput = false;

        try
        {
            // For a text area created here the replacement still goes through the filter, so
            // listeners may veto it and are notified even when validation is bypassed; afterwards
            // the whole new text is selected.
            mEditField.setText(value);
            mEditField.selectAll();
        }
        finally
        {
            mValidateInput = true;
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // The enabled state is also passed to the text area itself, which sits inside the scroll
        // pane.
        mEditField.setEnabled(enabled);
    }

    /**
     * Gets the maximum number of characters that can be entered into the field
     */
    public int getMaxLength()
    {
        return mMaxLength;
    }

    /**
     * Sets the maximum number of characters that can be entered into the field
     */
    public void setMaxLength(int value)
    {
        // Only later edits are checked against the new limit; text already present is not
        // shortened.
        mMaxLength = value;
    }

    @Override
    Component getFocusComponent()
    {
        return mEditField;
    }

    /**
     * Checks that the specified text does not exceed the maximum number of lines.
     */
    void checkLineCount(String text) throws BadLocationException
    {
        if (mValidateInput && mMaxLines > 0)
        {
            // A separate MemoLines instance does the split, so the cached split of getLines is
            // untouched; it still follows the field's variable-per-line mode.
            MemoLines lines = new MemoLines();
            lines.createLines(text);

            int lineCount = lines.mMemoLines.size();
            // The split yields no entry for an empty last line, so a trailing newline is counted
            // here; "a\nb\n" splits into "a" and "b" and counts as 3 lines.
            if (text.endsWith("\n"))
                lineCount++;

            if (lineCount > mMaxLines)
            {
                // The filter calls this before applying the edit, so the exception stops the edit
                // from reaching the document.
                throw new BadLocationException("Too many lines", 0);
            }
        }
    }

    private void focusNext()
    {
        // Asks the traversal policy of the focus cycle root for the component after the text area,
        // and does nothing when there is no root or no next component.
        Container focusCycleRoot = mEditField.getFocusCycleRootAncestor();
        if (focusCycleRoot != null)
        {
            Component next = focusCycleRoot.getFocusTraversalPolicy().getComponentAfter(
                    focusCycleRoot, mEditField);
            if (next != null)
            {
                next.requestFocusInWindow();
            }
        }
    }

    private void checkFocusNext(int newLen)
    {
        // All of these must hold: the option is on, a limit above zero is set, the new length
        // reaches it, and the caret, read before the pending edit is applied, is at or past the
        // limit.
        if (mFocusNextIfFilled && mMaxLength > 0 && newLen >= mMaxLength)
        {
            if (mEditField.getCaretPosition() >= mMaxLength)
            {
                focusNext();
            }
        }
    }

    /**
     * Line breaks do not count toward the character limit; "ab\ncd" gives 4.
     */
    private int textLength(String text)
    {
        int result = text.length();
        for (int i=0; i<text.length(); i++)
        {
            if (text.charAt(i)=='\n') result--;
        }
        return result;
    }

    void checkInsertString(int offset, String string) throws BadLocationException
    {
        String currentText = mEditField.getText();
        // Throwing here rejects the whole insertion; with a limit of 5, "abc" plus "def" gives 6
        // and is refused.
        if (mValidateInput && mMaxLength > 0 && textLength(currentText) + textLength(string) > mMaxLength)
        {
            throw new BadLocationException("Text too long", offset);
        }

        StringBuffer value = new StringBuffer(currentText);

        try
        {
            // The offset is clamped to the current length, so an offset past the end builds the
            // candidate text as an append.
            value.insert(Math.min(offset, value.length()), string);
            checkLineCount(value.toString());
            // The length passed on counts newlines, unlike textLength.
            checkFocusNext(value.length());
        }
        catch (StringIndexOutOfBoundsException e)
        {
            //Nothing we can do here. Just let the default implementation handle it.
        }
    }

    void checkReplaceString(int offset, int length, String text) throws BadLocationException
    {
        String currentText = mEditField.getText();
        // The replaced length is subtracted from the total; with a limit of 5, replacing 2
        // characters of "abcd" by "xyz" gives 4 + 3 - 2 = 5 and is allowed.
        if (mValidateInput && mMaxLength > 0 && textLength(currentText) + textLength(text) - length > mMaxLength)
        {
            throw new BadLocationException("Text too long", offset);
        }

        StringBuffer value = new StringBuffer(currentText);

        try
        {
            // Unlike insertion, the offset is not clamped here, so an out-of-range offset ends in
            // the catch block and skips the line and focus checks.
            if (length > 0)
            {
                value.replace(offset, offset + length, text);
            }
            else
            {
                value.insert(offset, text);
            }

            checkLineCount(value.toString());
            checkFocusNext(value.length());
        }
        catch (StringIndexOutOfBoundsException e)
        {
            //Nothing we can do here. Just let the default implementation handle it.
        }
   }

    /**
     * Each operation checks first, then asks listeners through notifyBeforeChange with the current
     * text, offset, removed length and inserted text, throws if they refuse, applies the change
     * through the bypass, and finally notifies with the new text.
     */
    class MaxLenDocumentFilter extends DocumentFilter
    {
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
        {
            // Deletions skip the length and line-count checks and only ask the listeners.
            if (mChangeListeners != null
                    && !mChangeListeners.notifyBeforeChange(SwingMemoField.this,
                            mEditField.getText(), offset, length, ""))
            {
                throw new BadLocationException("Invalid deletion", offset);
            }

            fb.remove(offset, length);

            if (mChangeListeners != null)
                mChangeListeners.notify(SwingMemoField.this, mEditField.getText());
        }

        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
                throws BadLocationException
        {
            // The limit checks come before the listener veto, so listeners are not asked about an
            // insertion that is already too long.
            checkInsertString(offset, string);

            if (mChangeListeners != null
                    && !mChangeListeners.notifyBeforeChange(SwingMemoField.this,
                            mEditField.getText(), offset, 0, string))
            {
                throw new BadLocationException("Invalid insertion", offset);
            }

            fb.insertString(offset, string, attr);

            if (mChangeListeners != null)
                mChangeListeners.notify(SwingMemoField.this, mEditField.getText());
        }

        public void replace(FilterBypass fb, int offset, int length, String text,
                AttributeSet attrs) throws BadLocationException
        {
            checkReplaceString(offset, length, text);

            if (mChangeListeners != null
                    && !mChangeListeners.notifyBeforeChange(SwingMemoField.this,
                            mEditField.getText(), offset, length, text))
            {
                throw new BadLocationException("Invalid replace", offset);
            }

            fb.replace(offset, length, text, attrs);

            if (mChangeListeners != null)
                mChangeListeners.notify(SwingMemoField.this, mEditField.getText());
        }
    }

    /**
     * Adds a change notification to the edit field. After the contents
     * of the edit field has changed the notification will be fired.
     */
    public void addValueChangeListener(IValueChangedListener notification)
    {
        // The list is created on first use, so an empty list is never kept.
        if (mChangeListeners == null)
            mChangeListeners = new ValueChangedListenerList();

        mChangeListeners.add(notification);
    }

    /**
     * Removes a change notification from the edit field. After that
     * the notification will not be fired.
     */
    public void removeValueChangeListener(IValueChangedListener notification)
    {
        if (mChangeListeners != null)
        {
            mChangeListeners.remove(notification);
            // Dropping the emptied list returns the filter to its no-listener path.
            if (mChangeListeners.getCount() == 0)
                mChangeListeners = null;
        }
    }

    /**
     * Returns the maximum number of lines that can be entered.
     *
     * @return Maximum number of lines, values of 0 or less mean no limit
     */
    public int getMaxLines()
    {
        return mMaxLines;
    }

    /**
     * Sets the maximum number of lines that can be entered.
     *
     * @param value Maximum number of lines, values of 0 or less mean no limit
     */
    public void setMaxLines(int value)
    {
        mMaxLines = value;
    }

    public IStrings getLines()
    {
        // One MemoLines view is created and reused; it reads the live text area on each access.
        if (mLines == null)
            mLines = new MemoLines();
        return mLines;
    }


    /**
     * Line view over the text area: reads split its current text, appends go to the document, and
     * index-based inserts and removals throw UnsupportedOperationException.
     */
    private class MemoLines implements IStrings
    {
        /**
         * Text the current split was made from; createLines skips re-splitting while the text area
         * still holds this text.
         */
        String mText = "";
        ArrayList mMemoLines = new ArrayList();



        /**
         * Tracks the last space (a newline sets it to the character before it) and cuts when a
         * newline is met or the scan is 50 or more characters past the line start; a cut at a
         * space keeps the space and rescans from there, and spaces and newlines after a
         * non-newline cut are skipped; 55 letters without spaces give lines of 51 and 4 letters.
         */
        private synchronized void createLines(String text)
        {
            if (!mText.equals(text))
            {
                mText = text;
                mMemoLines.clear();
                if (mVariablePerLine)
                {
                    int pos = 0;
                    int len = text.length();
                    int blank = 0;
                    int prev = 0;
                    boolean eol = false;
                    for (; pos < len; pos++)
                    {
                        switch (text.charAt(pos))
                        {
                        case '\n':
                            blank = pos - 1;
                            eol = true;
                            break;
                        case ' ':
                            blank = pos;
                            break;
                        }

                        if ((pos - prev) > 49 || eol)
                        {
                            // The test uses the absolute index of the space, so a space at index 0
                            // of the text does not count as a cut point.
                            if (blank > 0)
                            {
                                mMemoLines.add(text.substring(prev, blank + 1));
                                if (eol)
                                    blank++;
                                pos = blank;
                            }
                            else
                            {
                                if (eol)
                                {
                                    mMemoLines.add(text.substring(prev, pos));
                                }
                                else
                                {
                                    mMemoLines.add(text.substring(prev, pos + 1));
                                    // After a hard cut, a newline right after it is consumed so it
                                    // does not produce an empty line.
                                    if (pos + 1 < len)
                                    {
                                        if (text.charAt(pos + 1) == '\n')
                                            pos++;
                                    }
                                }
                            }
                            for (; !eol && pos + 1 < len; pos++)
                            {
                                char c = text.charAt(pos + 1);
                                if (c != ' ' && c != '\n')
                                    break;

                            }
                            prev = pos + 1;
                            blank = 0;
                            eol = false;
                        }
                    }

                    // The remaining tail becomes the last line; text ending exactly at a cut, such
                    // as a trailing newline, adds no empty entry.
                    if (pos > prev)
                        mMemoLines.add(text.substring(prev));
                }
                else
                {
                    mMemoLines.add(text);
                }
            }
        }

        public void add(String value, boolean bypassValidation)
        {
            // Validation is set to true afterwards in every case, not restored to its earlier
            // value.
            if (bypassValidation)
                mValidateInput = false;

            try
            {
                add(value);
            }
            finally
            {
                mValidateInput = true;
            }
        }

        public void add(String value)
        {
            // Forces the next read to split again even if the text matches the cached one.
            mText = "";
            Document doc = mEditField.getDocument();
            try
            {
                // A newline separates the new value from existing text, so each added value starts
                // its own line; with validation on, both inserts pass the filter checks and
                // trigger reformat.
                if (doc.getLength() > 0)
                {
                    doc.insertString(doc.getLength(), "\n", null);
                }
                doc.insertString(doc.getLength(), value, null);
                // Appended lines become part of the base state and cannot be undone.
                getUndoManager().discardAllEdits();
            }
            catch (BadLocationException e)
            {
                //Should not happen. Nothing we can do here anyway.
            }
        }


        public void add(int index, String value, boolean bypassValidation)
        {
            throw new UnsupportedOperationException(
                    "Operation add(int, String) not supported for MemoLines");
        }

        public void add(int index, String value)
        {
            throw new UnsupportedOperationException(
                    "Operation add(int, String) not supported for MemoLines");
        }

        public void addAll(Iterator it)
        {
            // beginUpdate and endUpdate do nothing, so each element is appended as a separate
            // edit; every element must be a String.
            beginUpdate();
            try
            {
                while (it.hasNext())
                {
                    add((String) it.next());
                }
            }
            finally
            {
                endUpdate();
            }
        }

        public void addAll(int index, Iterator it)
        {
            throw new UnsupportedOperationException(
                    "Operation addAll(int, Iterator) not supported for MemoLines");
        }

        public void beginUpdate()
        {
        }

        public void clear()
        {
            // Clearing goes through the filter like any replacement, so listeners may veto it.
            mEditField.setText("");
        }

        public void endUpdate()
        {
        }

        public String get(int index)
        {
            // Re-splits only when the text area text changed since the last split; an index out of
            // range throws from the list.
            createLines(mEditField.getText());
            return (String) mMemoLines.get(index);
        }

        public String[] getAll()
        {
            int cnt = getCount();
            String[] result = new String[cnt];
            for (int i=0; i<cnt; i++)
                result[i] = get(i);
            return result;
        }

        public int getCount()
        {
            createLines(mEditField.getText());
            return mMemoLines.size();
        }

        public int indexOf(String value, boolean caseSensitive, boolean partial)
        {
            int cnt = getCount();
            int method = SwingStrings.getCompareType(caseSensitive, partial);
            // The search value is upper-cased only for case-insensitive partial matching; the
            // comparison itself is left to SwingStrings.compare, and the first matching index or
            // -1 is returned.
            if (!caseSensitive && partial)
                value = value.toUpperCase();
            for (int i=0; i<cnt; i++)
            {
                if (SwingStrings.compare(method, value, get(i)))
                    return i;
            }
            return -1;
        }

        public int indexOf(String value)
        {
            int cnt = getCount();
            for (int i=0; i<cnt; i++)
            {
                // Exact, case-sensitive match; the first matching index is returned, -1 when none.
                if (value.equals(get(i)))
                    return i;
            }
            return -1;
        }

        public void remove(int index)
        {
            throw new UnsupportedOperationException(
                    "Operation remove(int) not supported for MemoLines");
        }
    }

    /**
     * If a maximum entry length if specified the notification allows to advance
     * automatically to the next field in case the user fills the current field
     * up to the defined maximum length.
     */
    public boolean isFocusNextIfFilled()
    {
        return mFocusNextIfFilled;
    }

    /**
     * If a maximum entry length if specified the notification allows to advance
     * automatically to the next field in case the user fills the current field
     * up to the defined maximum length.
     */
    public void setFocusNextIfFilled(boolean focusNextIfFilled)
    {
       mFocusNextIfFilled = focusNextIfFilled;
    }

    /*
     * Specifies if the text is split into lines of at most 50 characters without
     * wrapping in the view, or shown as free text wrapped at word boundaries.
     */
    public void setVariablePerLine(boolean variablePerLine)
    {
        // Changing the mode does not re-split or reformat the existing text; the cached split
        // stays in place until the text changes.
        mVariablePerLine = variablePerLine;
        mScroll.setHorizontalScrollBarPolicy(mVariablePerLine ? JScrollPane.HORIZONTAL_SCROLLBAR_NEVER : JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mEditField.setLineWrap(!mVariablePerLine);
        mEditField.setWrapStyleWord(!mVariablePerLine);
    }
}
