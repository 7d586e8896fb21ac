/*
 * Wraps a Swing JComboBox as an IComboBox, either adopting a given component or creating one whose
 * preferred-size calculation is guarded against deep nesting. initializeControls wires the popup,
 * focus, document and action listeners. Edits in the editor's text document pass through a
 * document filter that enforces mMaxLength, notifies value-change listeners and may move focus
 * onward once the text is full. getText reads the editor document when editable and the selected
 * item otherwise. setText writes through both selection and editor and can suspend length
 * validation for the duration of the call.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IComboBox;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.util.debug.Debug;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.ComboBoxUI;
import javax.swing.plaf.metal.MetalLookAndFeel;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.DocumentFilter;
import javax.swing.text.JTextComponent;

public class SwingComboBox extends SwingControl implements IComboBox
{
  JComboBox mComboBox;

  /**
   * Created lazily by getItems and installed as the combo's model; while it is null, textUpdated
   * does nothing.
   */
  SwingStrings mItems;

  /**
   * Null while no listener is registered, and reset to null when the last one is removed, so every
   * notify site checks for null first.
   */
  private ValueChangedListenerList mChangeListeners;

  private boolean mFocusNextIfFilled;

  /**
   * Zero or less disables both the length check and the focus advance.
   */
  private int mMaxLength = 0;

  /**
   * Cleared only for the duration of a setText call with bypassValidation and restored in its
   * finally block.
   */
  private boolean mValidateInput = true;

  /**
   * Value the combo held for the doNotCancelPopup client property at setup; it is reapplied only
   * while the popup is visible.
   */
  private Object mDoNotCancelValue;

  public SwingComboBox(IComposite parent)
  {
    this(null, parent);
  }

  public SwingComboBox(Object createForComponent, IComposite parent)
  {
    super(createForComponent, parent);
  }

  /**
   * Called from document and action events; a typed edit also notifies from the filter, so
   * listeners may see the same text more than once.
   */
  private void fireChanged()
  {
    if (mChangeListeners != null)
      mChangeListeners.notify(this, getText());
  }

  @SuppressWarnings("serial")
  void initializeControls(Object createForComponent)
  {
    // An adopted component must be a JComboBox, otherwise the cast throws ClassCastException.
    if (createForComponent != null)
      mComboBox = (JComboBox) createForComponent;
    else
    {
      mComboBox = new JComboBox()
      {
        // Set only through setPreferredSize; once non-null, it is returned without any
        // calculation.
        private volatile Dimension mPreferredSize;

        private AtomicInteger mCounter;

        // Limits the nesting depth of the preferred size calculation. Beyond that depth
        // the suspicion is reported and the size is taken directly from the UI delegate.
        @Override
        public Dimension getPreferredSize()
        {
          if (mPreferredSize != null)
            return mPreferredSize;
          else
          {
            synchronized (this)
            {
              if (mCounter == null)
                mCounter = new AtomicInteger();
            }
            // Depth of nested calls on this instance; for example, the fifth nested call sees 5
            // and takes the fallback path.
            int depthCount = mCounter.incrementAndGet();
            try
            {
              if (depthCount <= 4)
                return super.getPreferredSize();
              else
              {
                Debug.reportException(
                  "StackOverflow suspicion in SwingComboBox (ui=" + getUI() + ", prefSizeSet="
                    + isPreferredSizeSet() + ", layoutMgr=" + getLayout(), new Exception(), 3);
                ComboBoxUI comboUI = getUI();
                try
                {
                  // Uses a fixed size when there is no UI delegate or when the delegate throws.
                  return comboUI == null ? new Dimension(129, 24) : comboUI.getPreferredSize(this);
                }
                catch (Throwable e)
                {
                  // Be safe.
                  return new Dimension(129, 24);
                }
              }
            }
            finally
            {
              // Runs on every exit, including the fallback path, so the depth is back to zero when
              // the outermost call returns.
              mCounter.decrementAndGet();
            }
          }
        }

        @Override
        public void setPreferredSize(Dimension preferredSize)
        {
          mPreferredSize = preferredSize;
          super.setPreferredSize(preferredSize);
        }
      };
    }

    LookAndFeel lookAndFeel = UIManager.getLookAndFeel();
    String uiId = lookAndFeel.getID().toLowerCase();
    // Adds a lowered bevel border unless the look and feel is Metal, by class or by an ID
    // containing "metal", or its ID contains "ivas".
    if (!(lookAndFeel instanceof MetalLookAndFeel) && !uiId.contains("ivas")
      && !uiId.contains("metal"))
      mComboBox.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));

    // Remembers the original flag before clearing it, so the popup listener can restore it while
    // the popup is open.
    mDoNotCancelValue = mComboBox.getClientProperty("doNotCancelPopup");
    putNotCancelPopup(null);
    mComboBox.addPopupMenuListener(new PopupMenuListener()
    {
      @Override
      public void popupMenuCanceled(PopupMenuEvent e)
      {
      }

      @Override
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
      {
        putNotCancelPopup(null);
      }

      @Override
      public void popupMenuWillBecomeVisible(PopupMenuEvent e)
      {
        // On opening, restores the flag and then selects the list item closest to the typed text.
        putNotCancelPopup(mDoNotCancelValue);
        textUpdated();
      }
    });

    mComboBox.addFocusListener(SwingControl.createNonTextFocusListener(this, mComboBox));

    // The text-specific wiring applies only when the editor component is a JTextComponent; the
    // cast below also assumes its document is an AbstractDocument.
    Component edit = mComboBox.getEditor().getEditorComponent();
    if (edit instanceof JTextComponent)
    {
      TextFieldPopupMenuHelper.configurePopupMenu((JTextComponent) edit);

      Document d = ((JTextComponent) edit).getDocument();
      AbstractDocument document = (AbstractDocument) ((JTextComponent) edit).getDocument();
      // Every insert, replace and remove in the editor passes through this filter, which can
      // reject an edit by throwing.
      document.setDocumentFilter(new MaxLenDocumentFilter());

      d.addDocumentListener(new DocumentListener()
      {
        public void changedUpdate(DocumentEvent e)
        {
          fireChanged();
        }

        public void insertUpdate(DocumentEvent e)
        {
          fireChanged();
        }

        public void removeUpdate(DocumentEvent e)
        {
          fireChanged();
        }
      });

      // The editor gets a text focus listener, while the combo itself got the non-text variant
      // above.
      edit.addFocusListener(SwingControl.createFocusListener(this, (JTextComponent) edit));
    }

    mComboBox.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        fireChanged();
      }
    });

    // Runs after all listeners are attached, with the final component.
    initialize(mComboBox);
  }

  /**
   * Sets the flag on both the combo and its current editor component, so both carry the same
   * value.
   */
  private void putNotCancelPopup(Object value)
  {
    mComboBox.putClientProperty("doNotCancelPopup", value);
    Component editor = mComboBox.getEditor().getEditorComponent();
    if (editor instanceof JComponent)
      ((JComponent) editor).putClientProperty("doNotCancelPopup", value);
  }

  /**
   * The length is checked before the bypass mutates the document; listeners are notified after the
   * mutation with the new text.
   */
  class MaxLenDocumentFilter extends DocumentFilter
  {
    public void remove(FilterBypass fb, int offset, int length) throws BadLocationException
    {
      fb.remove(offset, length);
      if (mChangeListeners != null)
        mChangeListeners.notify(SwingComboBox.this, getText());
    }

    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr)
      throws BadLocationException
    {
      checkInsertString(offset, string);
      fb.insertString(offset, string, attr);
      if (mChangeListeners != null)
        mChangeListeners.notify(SwingComboBox.this, getText());
      checkFocusNext();
    }

    public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
      throws BadLocationException
    {
      checkReplaceString(offset, length, text);
      fb.replace(offset, length, text, attrs);
      if (mChangeListeners != null)
        mChangeListeners.notify(SwingComboBox.this, getText());
      checkFocusNext();
    }
  }

  /**
   * Counts the whole current text plus the insert; for example, with mMaxLength 5 and text "abcd",
   * inserting "xy" gives 6 > 5 and is rejected.
   */
  void checkInsertString(int offset, String string) throws BadLocationException
  {
    if (mValidateInput && (mMaxLength > 0 && getText().length() + string.length() > mMaxLength))
      throw new BadLocationException("Text too long", offset);
  }

  void checkReplaceString(int offset, int length, String text) throws BadLocationException
  {
    // Subtracts the replaced length; for example, with text "abcde" and max 5, replacing 2
    // characters with "xyz" gives 6 and is rejected, while "xy" gives 5 and passes.
    if (mValidateInput && (mMaxLength > 0 && getText().length() + text.length() - length > mMaxLength))
      throw new BadLocationException("Text too long", offset);
  }

  private void checkFocusNext()
  {
    if (mFocusNextIfFilled && mMaxLength > 0 && getText().length() >= mMaxLength)
    {
      Component editField = mComboBox.getEditor().getEditorComponent();

      // Does not advance while the caret is still before the limit, as after an insert in the
      // middle of the text.
      if (editField instanceof JTextComponent
        && ((JTextComponent) editField).getCaretPosition() < mMaxLength)
        return;
      Container focusCycleRoot = mComboBox.getFocusCycleRootAncestor();
      if (focusCycleRoot != null)
      {
        // Asks the focus cycle root's traversal policy for the component after the editor, not
        // after the combo.
        Component next = focusCycleRoot.getFocusTraversalPolicy().getComponentAfter(focusCycleRoot,
          mComboBox.getEditor().getEditorComponent());
        if (next != null)
          next.requestFocusInWindow();
      }
    }
  }

  /**
   * Runs when the popup opens. If neither lookup finds a match, the typed text itself becomes the
   * selected item.
   */
  private void textUpdated()
  {
    // Set the selected item to the list item,
    // which is the nearest to the entered text.
    if (isEditable() && mItems != null)
    {
      String newValue = getText();
      SwingStrings strings = (SwingStrings) getItems();
      // Try to find exact case sensitive string.
      int index = strings.indexOf(newValue, true, false);
      if (index == -1)
        index = strings.indexOf(newValue, false, true);
      // Use the found item value, if any.
      if (index > -1)
        newValue = strings.get(index);
      strings.setSelectedItem(newValue, true);
    }
  }

  @Override
  Component getSwingComponent()
  {
    return mComboBox;
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#getItems()
   */
  public IStrings getItems()
  {
    // The first call replaces the combo's existing model with the new item list.
    if (mItems == null)
    {
      mItems = new SwingStrings();
      mComboBox.setModel(mItems);
    }
    return mItems;
  }

  public int getSelectedIndex()
  {
    return mComboBox.getSelectedIndex();
  }

  public String getSelectedText()
  {
    return (String) mComboBox.getSelectedItem();
  }

  /**
   * Any out-of-range index, including -1 from a failed indexOf, clears the selection.
   */
  public void setSelectedIndex(int index)
  {
    ComboBoxModel model = (ComboBoxModel) getItems();
    if (index > -1 && index < getItems().getCount())
      model.setSelectedItem(getItems().get(index));
    else
      model.setSelectedItem(null);
    mComboBox.repaint();
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#getText()
   */
  public String getText()
  {
    // Editable combos read the live editor document, so text typed but not yet committed is
    // included.
    if (isEditable())
    {
      Component edit = mComboBox.getEditor().getEditorComponent();
      if (edit instanceof JTextComponent)
      {
        Document d = ((JTextComponent) edit).getDocument();
        // An empty document returns "" without reading it.
        if (d.getLength() == 0)
          return "";
        try
        {
          return d.getText(0, d.getLength());
        }
        catch (BadLocationException e)
        {
          // A failed read falls back to the selected item.
          return getSelectedText();
        }
      }
      else
        return getSelectedText();
    }
    else
      return getSelectedText();
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#setText(java.lang.String)
   */
  public void setText(String value)
  {
    // Ensures the item model exists before the value is applied.
    getItems();
    setText(value, false);
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#setText(java.lang.String, boolean)
   */
  public void setText(String value, boolean bypassValidation)
  {
    // Editable combos take the value directly as text; non-editable ones select the matching
    // item's index and clear the selection when the value is absent.
    if (isEditable())
    {
      // Skips unchanged text; null always goes through.
      if (value == null || !value.equals(getText()))
      {
        if (bypassValidation)
          mValidateInput = false;
        try
        {
          mComboBox.setSelectedItem(value);
          mComboBox.getEditor().setItem(value);
          mComboBox.getEditor().selectAll();
        }
        finally
        {
          // Restores validation even if setting the value throws.
          mValidateInput = true;
        }
      }
    }
    else
      setSelectedIndex(getItems().indexOf(value));
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#isEditable()
   */
  public boolean isEditable()
  {
    return mComboBox.isEditable();
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#setEditable(boolean)
   */
  public void setEditable(boolean value)
  {
    mComboBox.setEditable(value);
    // Reapplies the cleared flag to the editor component after the change in editability.
    putNotCancelPopup(null);
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#getDropCount()
   */
  public int getDropCount()
  {
    return mComboBox.getMaximumRowCount();
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#setDropCount(int)
   */
  public void setDropCount(int value)
  {
    mComboBox.setMaximumRowCount(value);
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#addValueChangeListener(de.dorrevia.mtext.editor.device.IValueChangedListener)
   */
  public void addValueChangeListener(IValueChangedListener notification)
  {
    if (mChangeListeners == null)
      mChangeListeners = new ValueChangedListenerList();
    mChangeListeners.add(notification);
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#removeValueChangeListener(de.dorrevia.mtext.editor.device.IValueChangedListener)
   */
  public void removeValueChangeListener(IValueChangedListener notification)
  {
    if (mChangeListeners != null)
    {
      mChangeListeners.remove(notification);
      // The list is dropped when empty, so later notify calls short-circuit on null.
      if (mChangeListeners.getCount() == 0)
        mChangeListeners = null;
    }
  }

  @Override
  public boolean isFocusNextIfFilled()
  {
    return mFocusNextIfFilled;
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#setFocusNextIfFilled(boolean)
   */
  @Override
  public void setFocusNextIfFilled(boolean focusNextIfFilled)
  {
    mFocusNextIfFilled = focusNextIfFilled;
  }

  @Override
  public int getMaxLength()
  {
    return mMaxLength;
  }

  /* (non-Javadoc)
   * @see de.dorrevia.mtext.editor.device.IComboBox#setMaxLength(int)
   */
  @Override
  public void setMaxLength(int maxLength)
  {
    // Takes effect on the next edit; existing text longer than the limit is not trimmed.
    mMaxLength = maxLength;
  }
}
