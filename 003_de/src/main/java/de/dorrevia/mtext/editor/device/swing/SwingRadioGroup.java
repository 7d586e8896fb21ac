/*
 * Shows a list of strings as a grid of radio buttons inside a group box. The inner item collection
 * keeps a value list and a button list in step. Each add or remove creates or drops a button,
 * updates the shared ButtonGroup and the panel, and reruns a layout that shrinks the vertical gap
 * when the rows don't fit the preferred height. An extra hidden button in the group lets the
 * selection be cleared, and Up/Down cycle the selection with wraparound. Both item button actions
 * and the optional keyboard shortcut reach the registered click listeners through click().
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IRadioGroup;
import de.dorrevia.mtext.editor.device.IStrings;
import de.dorrevia.mtext.editor.device.Shortcut;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Swing implementation of a radio button group.
 */
public class SwingRadioGroup extends SwingGroupBox implements IRadioGroup
{
	/**
	 * The number of grid columns. It is set to 1 only for a newly created control, and setColumns
	 * keeps it above zero.
	 */
	private int mColumns;
	private RadioGroupItems mItems = new RadioGroupItems();
	/**
	 * Holds every item button and mHidden, so at most one of them is selected.
	 */
	private ButtonGroup mGroup;
	/**
	 * Is never added to the panel. Selecting it deselects every visible button, which is how
	 * setSelectedIndex(-1) clears the choice.
	 */
	private JRadioButton mHidden;
	private GridLayout mLayout;
	/**
	 * Created lazily by addClickListener and null until then, which is why click() and
	 * removeClickListener check it.
	 */
	ClickListenerList mClickListeners;
	/**
	 * Is added to the computed vertical gap on each layout.
	 */
	private int mVerticalInset = 0; 
	private Shortcut mShortcut;
	private Action mShortcutAction;
	/**
	 * One listener is shared by all item buttons, so an action on any of them, even reselecting
	 * the current one, fires click().
	 */
	private ActionListener mClickListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			click();
		}
	};
	
	SwingRadioGroup(IComposite parent)
	{
		this(null,parent);
	}
	
	SwingRadioGroup(Object createForComponent,IComposite parent)
	{
		super(createForComponent,parent);
	}
	
	protected void initializeControls(Object createForComponent)
	{
		super.initializeControls(createForComponent);
		// Only a newly created control gets the group, the hidden button and the arrow-key
		// bindings. A supplied component gets none of them.
		if(createForComponent==null)
		{
			mColumns = 1;
			
			mGroup = new ButtonGroup();
			mHidden = new JRadioButton()
			{
				// Answers with the panel's focus cycle root, so traversal from the hidden button
				// follows the panel's cycle.
				public java.awt.Container getFocusCycleRootAncestor()
				{
					return mSwingControl.getFocusCycleRootAncestor();
				}
				
				// Passes forward traversal to the first group member other than this button. The
				// group lists mHidden first, so that member is the first item button. The default
				// runs only when the group holds nothing else.
				public void transferFocus()
				{
					for (Enumeration e = mGroup.getElements(); e.hasMoreElements();)
					{
						AbstractButton b = (AbstractButton) e.nextElement();
						if (b == this)
						{
						} else
						{
							b.transferFocus();
							return;

						}
					}
					super.transferFocus();

				}

				// Mirrors transferFocus for backward traversal, using the same first other member.
				public void transferFocusBackward()
				{
					for (Enumeration e = mGroup.getElements(); e.hasMoreElements();)
					{
						AbstractButton b = (AbstractButton) e.nextElement();
						if (b == this)
						{
						} else
						{
							b.transferFocusBackward();
							return;

						}
					}

					super.transferFocusBackward();

				}
			};
			mGroup.add(mHidden);
			((JComponent)mSwingControl).setOpaque(false);
			
			JComponent component = (JComponent)mSwingControl;
			// Bound under WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the arrows work while any item
			// button has focus.
			registerActionKey(component, KeyEvent.VK_DOWN, createSelectNextAction());
			registerActionKey(component, KeyEvent.VK_UP, createSelectPreviousAction());
		}
	}

	/**
	 * The action's NAME value links the input map entry to the action map entry. The keystroke has
	 * no modifiers.
	 */
	private void registerActionKey(JComponent component, int keyCode, Action action)
	{
		String actionName = (String) action.getValue(Action.NAME);
		component.getActionMap().put(actionName, action);

		KeyStroke key = KeyStroke.getKeyStroke(keyCode, 0);
		component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(key, actionName);
	}

	private Action createSelectNextAction()
	{
		Action result = new AbstractAction()
		{
			private static final long serialVersionUID = 161527564656725532L;

			public void actionPerformed(ActionEvent e)
			{
				int count = getItems().getCount();
				if(count==0)
					return;
				// With nothing selected, getSelectedIndex gives -1, so Down selects index 0. From
				// the last of 3 items, idx 3 wraps to 0.
				int idx = getSelectedIndex() + 1;
				if(idx>=count)
					idx = 0;
				setSelectedIndex(idx);
			}
		};
		result.putValue(Action.NAME, "selectNextButton");
		return result;
	}

	private Action createSelectPreviousAction()
	{
		Action result = new AbstractAction()
		{
			private static final long serialVersionUID = 3182305703193027438L;

			public void actionPerformed(ActionEvent e)
			{
				int count = getItems().getCount();
				if(count==0)
					return;
				// With nothing selected, -1-1 gives -2, which wraps to the last item. From index 0
				// it also wraps, for example to 2 of 3.
				int idx = getSelectedIndex() - 1;
				if(idx<0)
					idx = count-1;
				setSelectedIndex(idx);
			}
		};
		result.putValue(Action.NAME, "selectPreviousButton");
		return result;
	}

	public void setEnabled(boolean value)
	{
		super.setEnabled(value);
		// Item buttons added later copy isEnabled() in add, so they match this state.
		mItems.setEnabled(value);
	}
	
	/**
	 * mValues and mButtons stay parallel: index i in both is the same item. mUpdating counts
	 * nested beginUpdate calls, and layout is held back while it is above zero.
	 */
	private class RadioGroupItems implements IStrings
	{
		private ArrayList mValues = new ArrayList();
		private ArrayList mButtons = new ArrayList();
		private int mUpdating = 0;
		
		public void add(String value)
		{
			add(mValues.size(),value);
		}
			
		/**
		 * The bypassValidation flag is ignored. This overload and the indexed one below behave
		 * like the plain adds.
		 */
		public void add(String value, boolean bypassValidation)
		{
			add(value);
		}
		
		public void add(int index,String value,boolean bypassValidation)
		{
			add(index,value);
		}
		
		/**
		 * The index must be 0..getCount(). Otherwise mValues.add throws IndexOutOfBoundsException
		 * before any button is made. The label is parsed for a mnemonic, and the mnemonic is set
		 * only when the parser finds one.
		 */
		public void add(int index,String value)
		{
			mValues.add(index,value);
			JRadioButton button = new JRadioButton();
			MnemonicsParser parse = new MnemonicsParser(value);
			button.setText(parse.getLabel());
			if(parse.getMnemonicIndex() > -1)
			{
				button.setMnemonic(parse.getMnemonicChar());
				button.setDisplayedMnemonicIndex(parse.getMnemonicIndex());
			}
			button.setBackground(mSwingControl.getBackground());
			button.setFont(SwingFontCache.CACHE.deviceToSwing(getFont()));
			button.setOpaque(mSwingControl.isOpaque());
			button.setBorder(new EmptyBorder(0,0,0,0));
			button.addActionListener(mClickListener);
			button.setEnabled(isEnabled());
			button.addFocusListener(SwingControl.createNonTextFocusListener(SwingRadioGroup.this,button));
			mButtons.add(index,button);
			mGroup.add(button);
			mSwingControl.add(button);
			// This returns at once inside an update batch, and endUpdate lays out a single time
			// instead.
			layout();
		}

		public void setEnabled(boolean value)
		{
			for (int i = 0; i < mButtons.size(); i++)
			{
				JRadioButton button = (JRadioButton) mButtons.get(i);
				button.setEnabled(value);
			}
		}

		public String get(int index)
		{
			return (String)mValues.get(index);
		}
		
		public String[] getAll()
		{
			return (String[])mValues.toArray(new String[mValues.size()]);
		}
		
		public int getCount()
		{
			return mValues.size();
		}
		
		public int indexOf(String value)
		{
			return mValues.indexOf(value);
		}
		
		/**
		 * The flags are encoded as method = (caseSensitive ? 1 : 0) + (partial ? 2 : 0). For
		 * example, case-insensitive partial gives 2: the query is upper-cased once and tested as a
		 * prefix of each upper-cased value. Case-sensitive exact is handled up front by
		 * List.indexOf. The result is the first match or -1.
		 */
		public int indexOf(String value,
						   boolean caseSensitive,
						   boolean partial)
		{
			if (caseSensitive && !partial)
				return mValues.indexOf(value);

			int cnt = mValues.size();
			int method = 0;
			if (caseSensitive)
				method++;
			if (partial)
			{
				method+=2;
				if (!caseSensitive)
					value = value.toUpperCase();
			}

			for (int i = 0; i < cnt; i++)
			{
				String val = (String) mValues.get(i);
				switch (method)
				{
					case 0:
						if (val.equalsIgnoreCase(value))
							return i;
					break;
					case 1:
						if (val.equals(value))
							return i;
					break;
					case 2:
						if (val.toUpperCase().startsWith(value))
							return i;
					break;
					case 3:
						if (val.startsWith(value))
							return i;
					break;
				}
			}

			return -1;
		}
		
		/**
		 * An out-of-range index throws from mValues.remove before anything else changes. The
		 * button leaves the list, the panel and the group together.
		 */
		public void remove(int index)
		{
			mValues.remove(index);
			Component comp =  (Component)mButtons.remove(index);
			mSwingControl.remove(comp);
			mGroup.remove((AbstractButton)comp);
			layout();
		}
						
		/**
		 * Picks a vertical gap so all rows fit the preferred height minus the top inset. rows is
		 * ceil(count / columns), so 7 items in 2 columns give 4 rows. If rows * buttonHeight
		 * exceeds the height, top and bottom gaps of -8 and -5 first gain 13 pixels. Any remaining
		 * shortfall becomes a negative gap per row. For example, height 100 with 4 rows of 30
		 * becomes 113, leaving a shortfall of 7, so vgap is -7 / 4 = -1.
		 */
		void layout()
		{
			if(isUpdating() || mButtons.size()==0)
				return;
			
			Insets insets = mSwingControl.getInsets();
			JComponent jc = (JComponent)mSwingComponent; 
			Dimension dim = jc.getPreferredSize();
			int height = dim.height-insets.top;
			int topGap = 0;
			int bottomGap = 0;
			int rows = mValues.size() / mColumns;
			if(mValues.size() % mColumns>0)
				++rows;
			JRadioButton btn = (JRadioButton)mButtons.get(0);
			// A button that hasn't been laid out yet reports height 0, so its minimum height is
			// used instead.
			int buttonHeight = btn.getHeight();
			if(buttonHeight == 0)
				buttonHeight = btn.getMinimumSize().height;
			if(height < rows*buttonHeight)
			{
				topGap = -8;
				bottomGap = -5;
				height -= topGap+bottomGap;
			}
			int vgap = 0;
			if(height < rows*buttonHeight)
			{
				int d = rows*buttonHeight - height;
				vgap = -d / rows;
			}
			mLayout = new SwingVerticalGridLayout(0,mColumns,0,vgap + getVerticalInset(),topGap,bottomGap);
			mSwingControl.setLayout(mLayout);
		}
		
		boolean isUpdating()
		{
			if(mUpdating > 0)
				return true;
			return false;
		}

		public void beginUpdate()
		{
			++mUpdating;
		}
	
		/**
		 * Lays out only when the outermost batch closes.
		 */
		public void endUpdate()
		{
			--mUpdating;
			if (!isUpdating())
				layout();
		}
				
		/**
		 * Layout runs once at the end, even if the iterator throws or yields a non-String, which
		 * raises ClassCastException.
		 */
		public void addAll(Iterator it)
		{
			beginUpdate();
			try
			{
				while (it.hasNext())
					add((String) it.next());
			} 
			finally
			{
				endUpdate();
			}
		}

		/**
		 * Items take consecutive positions from index, in iterator order.
		 */
		public void addAll(int index,Iterator it)
		{
			beginUpdate();
			try
			{
				int i = 0;
				while (it.hasNext())
					add(index + (i++), (String) it.next());
			} finally
			{
				endUpdate();
			}
		}
		
		/**
		 * Removes from the front until empty. The deferred layout then returns early because no
		 * buttons remain.
		 */
		public void clear()
		{
			beginUpdate();
			try
			{
				while (getCount() > 0)
					remove(0);
			} finally
			{
				endUpdate();
			}

		}
	}
	
	public IStrings getItems()
	{
		return mItems;
	}
	
	public int getColumns()
	{
		return mColumns;
	}
	
	/**
	 * Zero or negative is rejected, which also keeps the row division in layout from dividing by
	 * zero. The layout reruns only on a real change.
	 */
	public void setColumns(int count)
	{
		if(count<=0)
			throw new IllegalArgumentException("Column count must be greater than zero.");
		if(mColumns!=count)
		{
			mColumns = count;
			mItems.layout();
		}
	}
	
	/**
	 * Returns -1 when no item button is selected, including when the hidden button holds the
	 * selection.
	 */
	public int getSelectedIndex()
	{
		int cnt = mItems.mButtons.size();
		for(int i=0;i<cnt;i++)
		{
			JRadioButton button = (JRadioButton)mItems.mButtons.get(i);
			if(button.isSelected())
				return i;
		}
		return -1;
	}
	
	/**
	 * Walks the parent chain up to the enclosing Window, and returns null if the button isn't in
	 * one.
	 */
	private Window getWindow(Component child)
	{
		if(child instanceof Window)
			return (Window)child;
		if(child==null)
			return null;
		return getWindow(child.getParent());
	}
	
	/**
	 * An index past the end is ignored. A valid index selects that button and moves focus to it
	 * only when focus is already on a radio button in the same panel, so arrow keys carry focus
	 * along. A negative value selects the hidden button, but only when something is selected.
	 */
	public void setSelectedIndex(int value)
	{
		if(value > -1)
		{
			if(value<mItems.mButtons.size())
			{
				JRadioButton button = (JRadioButton)mItems.mButtons.get(value);
				button.setSelected(true);
				Window wnd = getWindow(button);
				if(wnd!=null)
				{
					Component selected =  wnd.getFocusOwner();
					if(selected instanceof JRadioButton && selected.getParent()==button.getParent())
						button.requestFocusInWindow();
				}
			}
		}
		else
		{
			int idx = getSelectedIndex();
			if(idx > -1)
			{
				mHidden.setSelected(true);
			}
		}
	}
	
	/**
	 * After the superclass applies the colour, each item button takes the panel's resulting AWT
	 * background.
	 */
	public void setBackgroundColor(Color color)
	{
		super.setBackgroundColor(color);
		
		int cnt = mItems.mButtons.size();
		java.awt.Color awtColor = mSwingControl.getBackground();
		for(int i=0;i<cnt;i++)
		{
			Component comp = (Component)mItems.mButtons.get(i);
			comp.setBackground(awtColor);
		}
	}
	
	void applyFontChange(DialogFont newFont)
	{
		super.applyFontChange(newFont);
		
		// If this runs during superclass construction, before field initializers, mItems is still
		// null.
		if(mItems!=null)
		{
			Font swingFont = SwingFontCache.CACHE.deviceToSwing(newFont);
			int cnt = mItems.mButtons.size();
			for(int i=0;i<cnt;i++)
			{
				Component comp = (Component)mItems.mButtons.get(i);
				comp.setFont(swingFont);
			}
			// Laid out again because a new font changes the button height used in the gap
			// calculation.
			mItems.layout();
		}
	}
	
	public void setSize(int width,int height)
	{
		super.setSize(width,height);
		// Uses the same null guard as applyFontChange, because mItems can be unset when this runs.
		if(mItems!=null)
			mItems.layout();
	}
	
	/**
	 * Colours the caption when the component is a JPanel with a TitledBorder, and colours the text
	 * of each item button.
	 */
	public void setTextColor(Color color)
	{
		super.setTextColor(color);
		mTextColor = color;
		java.awt.Color awtColor = SwingDeviceUtil.colorToAwtColor(color);
		Component radioGroupComp = getSwingComponent();
		if(radioGroupComp instanceof JPanel)
		{
			Border border = ((JPanel)radioGroupComp).getBorder();
			if(border instanceof TitledBorder)
			{
				((TitledBorder)border).setTitleColor(awtColor);
			}
		}
		
		if(mItems!= null)
		{
			int cnt = mItems.mButtons.size();
			for(int i=0;i<cnt;i++)
			{
				Component comp = (Component)mItems.mButtons.get(i);
				comp.setForeground(awtColor);
			}
			mItems.layout();
		}
	}
	
	public void setTransparent(boolean value)
	{
		super.setTransparent(value);
		int cnt = mItems.mButtons.size();
		for(int i=0;i<cnt;i++)
		{
			JComponent comp = (JComponent)mItems.mButtons.get(i);
			// Transparent means non-opaque item buttons, so the group's background shows through.
			comp.setOpaque(!value);
		}
	}
	
	public void addClickListener(IClickListener value)
	{
		if(mClickListeners==null)
			mClickListeners = new ClickListenerList();
		mClickListeners.add(value);
	}
	/**
	 * Takes effect on the next layout and does not trigger one itself.
	 */
	public void setVerticalInset(int inset)
	{
		mVerticalInset = inset;
	}
	public int getVerticalInset()
	{
		return mVerticalInset;
	}
	/**
	 * Called for every item button action and for the shortcut action.
	 */
	public void click()
	{
		if(mClickListeners!=null)
			mClickListeners.clickPerformed(this);
	}
	public void removeClickListener(IClickListener value)
	{
		if(mClickListeners!=null)
			mClickListeners.remove(value);
	}
	
	/**
	 * The previous key is removed from all three input maps (WHEN_FOCUSED,
	 * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, WHEN_IN_FOCUSED_WINDOW) before the new one is bound, so
	 * the old key stops firing. A null shortcut only removes the previous key.
	 */
	public void setShortcut(Shortcut shortcut)
	{
		JComponent component = (JComponent)mSwingControl;
		if (mShortcut != null)
		{
			// Built with the same onKeyRelease=false as when bound, so the removal matches the
			// stored entry.
			KeyStroke key = KeyStroke.getKeyStroke(mShortcut.getKeyCode(),mShortcut.getModifiers(), false);
			for (int i = 0; i < 3; i++)
				component.getInputMap(i).remove(key);
		}
		mShortcut = shortcut;
		if (shortcut == null)
			return;
		KeyStroke key = KeyStroke.getKeyStroke(shortcut.getKeyCode(),shortcut.getModifiers(), false);
		// The action is created and put in the action map only once, named with this object's hash
		// code. Later shortcuts reuse it.
		if (mShortcutAction == null)
		{
			String actionName = "clickAction" + hashCode();
			mShortcutAction = new AbstractAction()
			{
				private static final long serialVersionUID = 4343467368251759373L;

				public void actionPerformed(java.awt.event.ActionEvent e)
				{
					click();
				}
			};
			mShortcutAction.putValue(Action.NAME, actionName);
			component.getActionMap().put(actionName, mShortcutAction);
		}
		String actionName = (String) mShortcutAction.getValue(Action.NAME);
		for (int i = 0; i < 3; i++)
			component.getInputMap(i).put(key, actionName);
	}
	
	public Shortcut getShortcut()
	{
		return mShortcut;
	}

}
