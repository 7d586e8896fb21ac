/*
 * Adapts a Swing JList, placed inside a JScrollPane, to the IListBox device interface. The scroll
 * pane is the component placed in the layout, while focus, selection, listeners and key bindings
 * go to the inner list. Items come from a SwingStrings model that getItems creates on first use
 * and installs as the list's model, and the text accessors work through the selection.
 * Value-change and click listener lists are created lazily: each installs one Swing listener on
 * its first add and removes it when its last entry is removed. A shortcut binds a keystroke in the
 * list's input maps to an action that calls click.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IListBox;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.IValueChangedListener;
import de.dorrevia.mtext.editor.device.Shortcut;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SwingListBox extends SwingControl implements IListBox
{
	JList				mListBox;
	JScrollPane			mScroll;
	/**
	 * Null until getItems first runs, so any model already on an adopted JList stays in place
	 * until then.
	 */
	IStrings			mItems	= null;
	ListSelectionListener	mSelectionListener;
	MouseListener		mMouseListener;
	/**
	 * Null while no value-change listener is registered; it is non-null exactly when
	 * mSelectionListener is installed, except after dispose.
	 */
	ValueChangedListenerList	mValueChangedListeners;
	ClickListenerList	mClickListeners;
	private Shortcut	mShortcut;
	/**
	 * Created with the first non-null shortcut and reused for later shortcuts, so the action map
	 * holds one entry for it.
	 */
	private Action		mShortcutAction;

	public SwingListBox(IComposite parent)
	{
		this(null, parent);
	}

	public SwingListBox(Object createForComponent, IComposite parent)
	{
		super(createForComponent, parent);
	}

	@Override
	public void dispose()
	{
		super.dispose();
		// The listener lists are dropped and the mouse listener is removed, but the selection
		// listener stays on the list, so its callback checks for a null list.
		mValueChangedListeners = null;
		mClickListeners = null;
		uninstallMouseListener();
	}

	@SuppressWarnings("unchecked")
	@Override
	void initializeControls(Object createForComponent)
	{
		if (createForComponent != null)
		{
			mListBox = (JList)createForComponent;
		}
		else
		{
			mListBox = new JList();
		}

		// The focus listener goes on the list because the list, not the scroll pane, is the focus
		// component.
		mListBox.addFocusListener(SwingControl.createNonTextFocusListener(this, mListBox));
		mScroll = new JScrollPane(mListBox);
		// The scroll pane, not the list, is handed to the base class as this control's Swing
		// component.
		initialize(mScroll);

	}

	@Override
	Component getSwingComponent()
	{
		return mScroll;
	}

	@Override
	Component getFocusComponent()
	{
		return mListBox;
	}

	@Override
	public IStrings getItems()
	{
		if (mItems == null)
		{
			mItems = new SwingStrings();
			// The cast requires SwingStrings to be a ListModel.
			mListBox.setModel((ListModel<?>)mItems);
		}

		return mItems;
	}

	@Override
	public int getSelectedIndex()
	{
		return mListBox.getSelectedIndex();
	}

	@Override
	public String getSelectedText()
	{
		return getValueOf(getSelectedIndex());
	}

	private String getValueOf(int index)
	{
		// A negative index, -1 from JList when nothing is selected, yields null.
		if (index < 0)
			return null;
		/* read the value from the item model */
		return getItems().get(index);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// getSwingComponent returns the scroll pane, so the inner list is enabled here as well.
		mListBox.setEnabled(enabled);
	}

	@Override
	public void setSelectedIndex(int index)
	{
		// Any negative index clears the selection; otherwise the item is selected and scrolled
		// into view within the scroll pane.
		if (index < 0)
			mListBox.clearSelection();
		else
		{
			mListBox.setSelectedIndex(index);
			mListBox.ensureIndexIsVisible(index);
		}
	}

	@Override
	public String getText()
	{
		return getSelectedText();
	}

	@Override
	public void setText(String value)
	{
		setText(value, false);
	}

	@Override
	public void setText(String value, boolean bypassValidation)
	{
		// Selects the item equal to value; when indexOf gives a negative index, the selection is
		// cleared.
		setSelectedIndex(getItems().indexOf(value));
	}

	@Override
	public void addValueChangeListener(IValueChangedListener listener)
	{
		if (mValueChangedListeners == null)
		{
			mValueChangedListeners = new ValueChangedListenerList();
			installListSelectionListener();
		}
		mValueChangedListeners.add(listener);
	}

	@Override
	public void removeValueChangeListener(IValueChangedListener listener)
	{
		if (mValueChangedListeners != null)
		{
			mValueChangedListeners.remove(listener);
			if (mValueChangedListeners.getCount() == 0)
			{
				uninstallListSelectionListener();
				mValueChangedListeners = null;
			}
		}
	}

	/**
	 * Installs a {@link ListSelectionListener} if not already installed.
	 */
	private void installListSelectionListener()
	{
		if (mSelectionListener == null)
		{
			mSelectionListener = new ListSelectionListener()
			{
				@Override
				public void valueChanged(ListSelectionEvent e)
				{
					// Adjusting events during a drag are skipped so listeners get one notification
					// with the final selected text; the null check covers the list being cleared
					// by dispose.
					if (!(e.getValueIsAdjusting()) && (mValueChangedListeners != null))
					{
						mValueChangedListeners.notify(SwingListBox.this,
								getSelectedText());
					}
				}
			};
			mListBox.addListSelectionListener(mSelectionListener);
		}
	}

	/**
	 * Uninstalls a previously installed {@link ListSelectionListener}.
	 */
	private void uninstallListSelectionListener()
	{
		if (mSelectionListener != null)
		{
			mListBox.removeListSelectionListener(mSelectionListener);
		}
		// The field is reset even when nothing was installed, so a later add always installs a
		// fresh listener.
		mSelectionListener = null;
	}

	/**
	 * Installs a {@link MouseListener} if not already installed.
	 */
	private void installMouseListener()
	{
		if (mMouseListener == null)
		{
			mMouseListener = new MouseListener()
			{
				@Override
				public void mouseClicked(MouseEvent e)
				{
					// Every completed mouse click on the list notifies, including clicks on empty
					// space below the items.
					if (mClickListeners != null)
					{
						mClickListeners.clickPerformed(SwingListBox.this);
					}
				}

				@Override
				public void mouseEntered(MouseEvent e)
				{
				}

				@Override
				public void mouseExited(MouseEvent e)
				{
				}

				@Override
				public void mousePressed(MouseEvent e)
				{
				}

				@Override
				public void mouseReleased(MouseEvent e)
				{
				}
			};
			mListBox.addMouseListener(mMouseListener);
		}
	}

	/**
	 * Uninstalls a previously installed {@link MouseListener}.
	 */
	private void uninstallMouseListener()
	{
		if (mMouseListener != null)
		{
			mListBox.removeMouseListener(mMouseListener);
		}
		mMouseListener = null;
	}

	@Override
	public void addClickListener(IClickListener value)
	{
		if (mClickListeners == null)
		{
			mClickListeners = new ClickListenerList();
			installMouseListener();
		}
		mClickListeners.add(value);
	}

	@Override
	public void click()
	{
		// Also reached from the shortcut action; with no listeners registered it does nothing.
		if (mClickListeners != null)
		{
			mClickListeners.clickPerformed(this);
		}
	}

	@Override
	public void removeClickListener(IClickListener value)
	{
		if (mClickListeners != null)
		{
			mClickListeners.remove(value);
			// Removing the last listener also removes the Swing mouse listener, and a later add
			// reinstalls it.
			if (mClickListeners.getCount() == 0)
			{
				uninstallMouseListener();
				mClickListeners = null;
			}
		}
	}

	@Override
	public void setShortcut(Shortcut shortcut)
	{
		KeyStroke key;

		if (mShortcut != null)
		{
			// The old keystroke is rebuilt in order to remove it; false selects the key press
			// rather than the release.
			key = KeyStroke.getKeyStroke(mShortcut.getKeyCode(), mShortcut.getModifiers(),
					false);

			// Delete the previous key mapping from the list
			for (int i = 0; i < 3; i++)
			{
				// Indexes 0, 1 and 2 are JComponent's WHEN_FOCUSED,
				// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT and WHEN_IN_FOCUSED_WINDOW input maps.
				mListBox.getInputMap(i).remove(key);
			}
		}
		mShortcut = shortcut;
		// A null shortcut leaves the old mapping removed and binds nothing new.
		if (shortcut == null)
			return;

		// Add key mapping to the list
		key = KeyStroke.getKeyStroke(shortcut.getKeyCode(), shortcut.getModifiers(),
				false);
		if (mShortcutAction == null)
		{
			String actionName;

			actionName = "clickAction" + hashCode();
			mShortcutAction = new AbstractAction()
			{

				private static final long	serialVersionUID	= -280073641845262484L;

				@Override
				public void actionPerformed(ActionEvent e)
				{
					click();
				}
			};
			mShortcutAction.putValue(Action.NAME, actionName);
			mListBox.getActionMap().put(actionName, mShortcutAction);

		}
		// The name is stored in the action itself, so later calls read it back instead of building
		// it again.
		String actionName = (String)mShortcutAction.getValue(Action.NAME);

		for (int i = 0; i < 3; i++)
		{
			// Binding in all three maps lets the shortcut fire while the list, one of its
			// descendants or any component in its window has focus.
			mListBox.getInputMap(i).put(key, actionName);
		}
	}

	@Override
	public Shortcut getShortcut()
	{
		return mShortcut;
	}

	/**
	 * Maps Swing modes to 0 for single, 1 for single interval and 2 for multiple interval; unknown
	 * modes count as 2.
	 */
	private int swingSelModeToISelMode(int swingSelectionMode)
	{
		switch (swingSelectionMode)
		{
			case ListSelectionModel.MULTIPLE_INTERVAL_SELECTION:
				return 2;
			case ListSelectionModel.SINGLE_INTERVAL_SELECTION:
				return 1;
			case ListSelectionModel.SINGLE_SELECTION:
				return 0;
		}
		return 2;
	}

	/**
	 * Inverse mapping; for example, setSelectionMode(5) falls to the default
	 * MULTIPLE_INTERVAL_SELECTION, so getSelectionMode then returns 2.
	 */
	private int iSelModeToSwingSelMode(int iSelMode)
	{
		switch (iSelMode)
		{
			case 2:
				return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
			case 1:
				return ListSelectionModel.SINGLE_INTERVAL_SELECTION;
			case 0:
				return ListSelectionModel.SINGLE_SELECTION;
		}
		return ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
	}

	@Override
	public int getSelectionMode()
	{
		return swingSelModeToISelMode(mListBox.getSelectionMode());
	}

	@Override
	public void setSelectionMode(int selectionMode)
	{
		mListBox.setSelectionMode(iSelModeToSwingSelMode(selectionMode));
	}
}
