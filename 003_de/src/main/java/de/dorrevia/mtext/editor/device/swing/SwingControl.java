/*
 * Adapts a Swing component to the device-independent IControl contract: subclasses create or
 * accept the component in initializeControls and expose it through getSwingComponent, and this
 * base class places it in the parent composite and forwards size, enablement, colors, visibility
 * and focus to it. Fonts flow from parent to child: the constructor registers a listener on the
 * parent that reapplies the parent's new font, while setFont and setUseParentFont notify this
 * control's own listeners, among them its child controls. The static focus-listener factories call
 * back into focusGained and focusLost, which swap in the optional focus color and relay to
 * IFocusListener instances.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.IFocusListener;
import de.dorrevia.mtext.editor.device.IFontChangeListener;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Rectangle;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JLayeredPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.undo.UndoManager;

public abstract class SwingControl extends SwingWidget implements IControl
	{
	private static final String UNDO_ACTION_NAME="undoAction";
	private static final String REDO_ACTION_NAME="redoAction";	

	/**
	 * The parent cast to SwingComposite; the constructor's cast throws ClassCastException for any
	 * other non-null IComposite, and the field stays null without a parent.
	 */
	SwingComposite mParentControl;	

	/**
	 * Background as last set; while focused with a focus color, it holds the component's pre-focus
	 * background so focusLost can restore it.
	 */
	Color mColor=Color.WINDOW;
	Color mTextColor=Color.WINDOW_TEXT;

	/**
	 * When null, gaining or losing focus leaves the background untouched.
	 */
	Color mFocusColor=null;

	/**
	 * Cached font; null means getFont derives it lazily from the Swing component.
	 */
	DialogFont mFont;

	/**
	 * Holds IFontChangeListener objects, notified in insertion order; a listener added twice is
	 * notified twice.
	 */
	ArrayList mFontListeners=new ArrayList();
	boolean mUseParentFont=false;
	private UndoManager mUndoManager;
	private Point mLocation;
	private IFontChangeListener mFontChangeListener;
	private ArrayList<IFocusListener> mFocusListeners;
	/**
	 * True when no existing component was passed in, so initialize must add the new component to
	 * the parent container and apply the font.
	 */
	boolean mOwnComponent;
	
	SwingControl(IComposite parent)
	{
		this(null,parent);
	}
	
	/**
	 * initializeControls runs inside this constructor, before the subclass's own field
	 * initializers, so it must not rely on them, and any initialized field it assigns is reset
	 * afterwards.
	 */
	SwingControl(Object createForComponent, IComposite parent)
	{
		super(parent);
		
		mOwnComponent=(createForComponent==null);

		mParentControl=(SwingComposite)parent;
		
		if(parent!=null)
		{
			// Kept in a field so dispose can remove exactly this instance from the parent.
			mFontChangeListener=new IFontChangeListener()
			{
	
				@Override
				public void fontChanged(IControl sender,DialogFont oldFont, DialogFont newFont)
				{
					applyFontChange(newFont);
				}
			};
			parent.addFontChangeListener(mFontChangeListener);
			
			// add the control to the SwingComposite of the parent
			mParentControl.addControl(this);
		}

		initializeControls(createForComponent);
	}	

	abstract void initializeControls(Object createForComponent);
	
	/**
	 * A null font is ignored; otherwise the font is converted once and set on the main component
	 * and, when it is a different object, on the focus component too.
	 */
	void applyFontChange(DialogFont newFont)
	{
		if(newFont!=null)
			{
			// change the font of the current component and the content component of it
			Component main=getSwingComponent();
			Font swingFont=SwingFontCache.CACHE.deviceToSwing(newFont);
			if(main!=null)
				{
				main.setFont(swingFont);
				}
			Component inner=getFocusComponent();
			// For example, a date field whose focus component is its inner editor gets the font on
			// both the outer component and the editor.
			if(inner!=main && inner!=null)
				{
				inner.setFont(swingFont);
				}
			
			}
	}

	@Override
	public void dispose()
		{
		super.dispose();
		// Reverses the constructor's registrations, which also happen only when a parent exists.
		if(mParent!=null)
			{
			// remove notification handler
			mParent.removeFontChangeListener(mFontChangeListener);

			// remove the control
			mParentControl.removeControl(this);
			}
		}

	@Override
	void initialize(Component swingComponent)
		{
		super.initialize(swingComponent);
		// A component supplied by the caller is neither added to the parent container nor given
		// the control's font here.
		if(mOwnComponent)
			{
			// assign the parent control
			assignControlParent(swingComponent,mParentControl);
			// getFont may return the parent's font, or with no cached font read the component's
			// current one, so this can reapply a font the component already has.
			applyFontChange(getFont());
			}
		}
	
	@Override
	public Rectangle getBounds()
		{
		return new Rectangle(mSwingComponent.getX(),mSwingComponent.getY(),mSwingComponent.getWidth(),mSwingComponent.getHeight());
		}

	@Override
	public int getWidth()
		{
		return mSwingComponent.getWidth();
		}

	@Override
	public void setWidth(int width)
		{
		setSize(width,getHeight());
		}

	@Override
	public int getHeight()
		{
		return mSwingComponent.getHeight();
		}

	@Override
	public void setHeight(int height)
		{
		setSize(getWidth(),height);
		}

	@Override
	public void setSize(int width, int height)
		{
		mSwingComponent.setSize(width,height);

		// besides the actual size, also set the preferred and maximum size
		// for a valid size of a JComponent
		if(width>0 && height>0 && mSwingComponent instanceof JComponent)
			{
			JComponent jc=(JComponent)mSwingComponent;
			jc.setPreferredSize(new Dimension(width,height));
			jc.setMaximumSize(new Dimension(width,height));
			}
		}

	@Override
	public boolean getEnabled()
		{
		return mSwingComponent.isEnabled();
		}

	@Override
	public boolean isEnabled()
		{
		// Enabled only if this component and, through the parent's own isEnabled, every ancestor
		// control is enabled; getEnabled checks this component alone.
		if(mParent!=null)
			{
			if(mSwingComponent.isEnabled() && mParentControl.isEnabled())
				return true;
			return false;
			}
		else
			return mSwingComponent.isEnabled();
		}

	@Override
	public void setEnabled(boolean enabled)
		{
		mSwingComponent.setEnabled(enabled);
		}

	abstract Component getSwingComponent();

	Component getFocusComponent()
		{
		return getSwingComponent();
		}
	
	void assignControlParent(Component child, SwingComposite parent)
		{
		if(parent!=null)
			{
			// Window components have no parent container, so they are left unattached.
			if(child instanceof Window)
				{
				// windows are not added to the parent container
				}
			else
				{
				Container swingContainer=parent.getSwingComposite();
				if(swingContainer instanceof JLayeredPane)
					{
					// layered panes get the component added at the control's layer
					swingContainer.add(child, getControlLayer());
					}
				else
					{
					swingContainer.add(child);
					}
				}
			}
		}
	
	@Override
	public void layout(int edge, int attachment, IControl target, int offset)
		{
		// The target must be a SwingControl; without a parent composite the constraint is dropped.
		Component targetComponent=null;
		if(target!=null)
			targetComponent=((SwingControl)target).getSwingComponent();

		if(mParentControl!=null)
			mParentControl.constrain(mSwingComponent, edge, attachment, targetComponent, offset);
		}
	
	/**
	 * Returns the layer index for components contained in the parent component. 
	 * Controls located "higher" are visible above controls that are located "lower"
	 * and will hide them.<p>
	 * The default value is the MODAL_LAYER. Derived classes can override this value
	 * to implement different semantics.
	 * @return The layer for the current control. 
	 */
	Integer getControlLayer()
		{
		return JLayeredPane.MODAL_LAYER;
		}
	
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// IControl implementation
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
	public void setBackgroundColor(Color color)
		{
		mColor=color;
		// Applied to the main component only, not to a separate focus component.
		getSwingComponent().setBackground(SwingDeviceUtil.colorToAwtColor(color));
		}
	
	@Override
	public Color getBackgroundColor()
		{
		return mColor;
		}
	
	@Override
	public void setTextColor(Color color)
		{
		mTextColor=color;
		getSwingComponent().setForeground(SwingDeviceUtil.colorToAwtColor(color));
		}
	
	@Override
	public Color getTextColor()
		{
		return mTextColor;
		}
		
	@Override
	public void setFont(DialogFont font)
		{
		// Read before the assignment, so it may be the parent's font; clearing mUseParentFont lets
		// the explicit font win from now on.
		DialogFont oldFont=getFont();
		mFont=font;
		mUseParentFont=false;
		
		applyFontChange(font);
		// Listeners hear only of real changes; a null font notifies with null, which child
		// controls then ignore in applyFontChange.
		if(oldFont==null || !oldFont.equals(font))
			{
			notifyFontChange(oldFont,font);
			}
		}
	
	@Override
	public DialogFont getFont()
		{
		// Resolution order: the parent's font if requested and non-null, then the cached font,
		// then the component's font, then the look-and-feel's Panel.font, caching the result.
		if(mUseParentFont && mParent!=null)
			{
			DialogFont result=mParent.getFont();
			if(result!=null)
				return result;
			}
		if(mFont==null)
			{
			Font f=getSwingComponent().getFont();
			if(f==null)
				f=UIManager.getFont("Panel.font");
			mFont=SwingFontCache.CACHE.swingToDevice(f);
			}
		return mFont;
		}
	
	@Override
	public boolean getUseParentFont()
		{
		return mUseParentFont;
		}
	
	@Override
	public void setUseParentFont(boolean value)
		{
		if(mUseParentFont!=value)
			{
			// Taken under the old flag value; getFont is called again below under the new one.
			DialogFont oldFont=getFont();
			mUseParentFont=value;
			
			if(mParent!=null)
				{
				// font of parent is relevant only 
				// in case parent is specified
				DialogFont newFont=getFont();
				// Clearing the cache makes a later switch back re-derive the font from the
				// component, which by then carries the applied font; without a parent only the
				// flag changes.
				mFont=null;
				if(!oldFont.equals(newFont))
					{
					applyFontChange(newFont);
					notifyFontChange(oldFont,newFont);
					}
				}
			}
		}
	
	@Override
	public void addFontChangeListener(IFontChangeListener listener)
		{
		mFontListeners.add(listener);
		}
	
	@Override
	public void removeFontChangeListener(IFontChangeListener listener)
		{
		mFontListeners.remove(listener);
		}
	
	private void notifyFontChange(DialogFont oldFont,DialogFont newFont)
		{
		// Captured once, so a listener added during notification is not called in this round.
		int cnt=mFontListeners.size();
		for(int i=0;i<cnt;i++)
			{
			IFontChangeListener listener=(IFontChangeListener)mFontListeners.get(i);
			listener.fontChanged(this,oldFont,newFont);
			}
		}

	@Override
	public void requestFocus()
		{
		Component c=getFocusComponent();
		if(c!=null)
			c.requestFocusInWindow();
		}

	@Override
	public Object getNativeControl()
		{
		return getSwingComponent();
		}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	// IWidget implementation
	// ///////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	public boolean isVisible()
		{
		return getSwingComponent().isVisible();
		}

	@Override
	public void setVisible(boolean value)
		{
		getSwingComponent().setVisible(value);
		}
	
	@Override
	public boolean isTransparent()
		{
		return !getSwingComponent().isOpaque();
		}
	
	@Override
	public void setTransparent(boolean value)
		{
		((JComponent)getSwingComponent()).setOpaque(!value);
		}

	void registerUndoManager(JTextComponent component)
		{
		final UndoManager undoManager=getUndoManager();
		Document document=component.getDocument();
		// One UndoManager per control, so several text components registered on the same control
		// share a single undo history.
		document.addUndoableEditListener(mUndoManager);
		component.getActionMap().put(UNDO_ACTION_NAME, new AbstractAction(UNDO_ACTION_NAME) 
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				// Guarded so an empty history does nothing instead of throwing
				// CannotUndoException.
				if(undoManager.canUndo())
					undoManager.undo();
				}
			});
		// Bound in the component's focused input map on key press, so Ctrl+Z acts only while this
		// text component has focus.
		component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Z,InputEvent.CTRL_DOWN_MASK,false),UNDO_ACTION_NAME);
		
		component.getActionMap().put(REDO_ACTION_NAME, new AbstractAction(REDO_ACTION_NAME)
			{
			@Override
			public void actionPerformed(ActionEvent e)
				{
				if(undoManager.canRedo())
					undoManager.redo();
				}
			});
		component.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_Y,InputEvent.CTRL_DOWN_MASK,false),REDO_ACTION_NAME);
		}

	/**
	 * Created lazily; registerUndoManager calls this before using the field.
	 */
	UndoManager getUndoManager()
		{
		if(mUndoManager==null)
			mUndoManager=new UndoManager();
		return mUndoManager;
		}

	
	/**
	 * Creates a focus listener for text base components. When the focus is lost 
	 * to another component permanently, the whole text will be selected.
	 * @param control The control that wraps all the listener updates.
	 * @param component The control that displays the text.
	 * @return the focus listener that will be added to the component.
	 */
	static FocusListener createFocusListener(final SwingControl control, final JTextComponent component)
		{
		return new FocusListener()
			{
			@Override
			public void focusGained(FocusEvent e)
				{
				Container parent=component.getParent();
				// The component's bounds are in its parent's coordinates, which
				// scrollRectToVisible on the parent expects; an enclosing viewport then scrolls
				// the field into view.
				if(parent instanceof JComponent scroll)
					{
					java.awt.Rectangle bounds=component.getBounds();
					scroll.scrollRectToVisible(bounds);
					}
				control.focusGained();
				}
			
			@Override
			public void focusLost(FocusEvent e)
				{
				// Selecting all happens only when focus moved permanently to a known component; a
				// temporary loss or a null opposite component keeps the selection.
				if(e.getOppositeComponent(	)!=null && !e.isTemporary())
					component.selectAll();
				control.focusLost();
				}
			};
		}
	
	/**
	 * Same scrolling and callbacks as createFocusListener, without selecting text on focus loss.
	 */
	static FocusListener createNonTextFocusListener(final SwingControl control,final JComponent	component)
		{
		return new FocusListener()
			{
			@Override
			public void focusGained(FocusEvent e)
				{
				Container parent=component.getParent();
				if(parent instanceof JComponent scroll)
					{
					java.awt.Rectangle bounds=component.getBounds();
					scroll.scrollRectToVisible(bounds);
					}
				control.focusGained();
				}
			
			@Override
			public void focusLost(FocusEvent e)
				{
				control.focusLost();
				}
			};
		}

	
	private void focusGained()
		{
		if(mFocusColor!=null)
			{
			// remember the current background color, so it can 
			// be restored when the focus is lost
			mColor=SwingDeviceUtil.awtColorToColor(getSwingComponent().getBackground());
			getSwingComponent().setBackground(SwingDeviceUtil.colorToAwtColor(mFocusColor));
			}
		if(mFocusListeners!=null)
			{
			for(IFocusListener l:mFocusListeners)
				{
				l.focusGained(this);
				}
			}
		}

	private void focusLost()
			{
			if(mFocusColor!=null)
				getSwingComponent().setBackground(SwingDeviceUtil.colorToAwtColor(mColor));
			if(mFocusListeners!=null)
				{
				for(IFocusListener l:mFocusListeners)
					{
					l.focusLost(this);
					}
				}
			}

	@Override
	public Point getLocation()
		{
		// Returns the value last passed to setLocation, null before any call.
		return mLocation;
		}

	@Override
	public void setLocation(Point location)
		{
		mLocation=location;
		}

	@Override
	public Color getFocusColor()
		{
		return mFocusColor;
		}

	@Override
	public void setFocusColor(Color focusColor)
		{
		// Takes effect at the next focus change.
		mFocusColor=focusColor;
		}

	@Override
	public void addFocusListener(IFocusListener listener)
		{
		// Created on first use; focusGained and focusLost skip notification while it is null.
		if(mFocusListeners==null)
			mFocusListeners=new ArrayList<IFocusListener>();
		mFocusListeners.add(listener);
		}

	@Override
	public void removeFocusListener(IFocusListener listener)
		{
		if(mFocusListeners!=null)
			mFocusListeners.remove(listener);
		}

	}
