package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.util.TextLimitation;

import java.text.MessageFormat;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import java.util.EventListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;
import org.eclipse.swt.widgets.Widget;

/**
 * Base class for table cell editors that consist of a text box and a button that opens a dialog
 * for more complex user input. It is intended only for table cell editors. <br>
 * The following property is passed to the constructor:<br>
 * <ul>
 * <li>horizontalTextFill - Indicates whether the text widget should fill its complete contents(<code>true</code>)
 *     or should be centered vertically (<code>false</code>)</li>
 * </ul>
 */
public abstract class TextDialogCellEditor extends TextCellEditor {
	
	/**
	 * The button widget.
	 */
	protected Button mButton;

	/** Focus listener applied to this cell editor's text control */
	private FocusListener mFocusListener;
	/** Focus listener applied to the text control and the button to track the focused control */
	private FocusListener mControlFocusListener;
	/** indicates whether a dialog is displayed that should not be closed when focus is lost */
	protected boolean mShowingDialog;
	/** focused control, used to avoid closing the cell editor when the focus is moving from one of the cell content controls to another */
	private Widget mFocusedControl = null;
	/** optional flag. If set to true the outer composite takes care of traverse events */
	protected boolean mHandleTraverseEvents;
	/** indicates the whether the text field is horizontal filled or just centered */
	private boolean mHorizontalTextFill;
	/** max allowed length in bytes */
	private int mMaxLength;
	/** limits the text length */
	private TextLimitation mLimitLength;

	/**
	 * Creates a dialog cell editor whose value can be edited via a text widget or via a dialog.
	 * The text field is horizontally filled.
	 *
	 * @param parent
	 * 			parent composite of the cell editor.
	 */
	public TextDialogCellEditor(Composite parent) {
		super(parent);
		mHorizontalTextFill = true;
	}
	
	/**
	 * Creates a dialog cell editor whose value can be edited via a text widget or via a dialog.
	 * 
	 * @param parent
	 * 			parent composite of the cell editor.
	 * @param style
	 * 			style of the cell editor.
	 * @param horizontalTextFill
	 * 			indicates the whether the text field is horizontal filled or just centered
	 */
	public TextDialogCellEditor(Composite parent, int style, boolean horizontalTextFill) {
		super(parent, style);
		mHorizontalTextFill = horizontalTextFill;
	}
	
	/**
	 * Creates the composite that contains the text widget and the button.
	 */
	protected Control createControl(Composite parent) {
	    Font font = parent.getFont();
	    Color bg = parent.getBackground();
	    // Counts as focused while either the text or the button holds focus. setFocus leaves focus
	    // where it is when one of them already has it, so moving between them never closes the
	    // editor.
	    final Composite editor = new Composite(parent, 4) {
	    	public boolean isFocusControl() {
				if(!text.isFocusControl() && !mButton.isFocusControl()) {
					return false;
				}
				return true;
			}
	    	
			public boolean setFocus() {
				if(mFocusedControl == text || mFocusedControl == mButton) {
					return true;
				} else {
					return super.setFocus();
				}
			}
	    };
	    
	    editor.setFont(font);
	    editor.setBackground(bg);
	    editor.setLayout(createCellLayout());	    
	    editor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	    // Creates the text widget inside the composite; the text field can be used only from here
	    // on.
	    super.createControl(editor);

	    // Whatever mMaxLength holds now is applied. A value passed to setMaxLength earlier was
	    // only stored, because no limitation existed yet.
	    mLimitLength = new TextLimitation(this.text, mMaxLength);
		applyMaxLength();
		
	    // remove the text's own focus listeners, focus changes are
	    // handled by the listeners registered below
	    Listener[] focusListeners = this.text.getListeners(SWT.FocusIn);
	    for (Listener l : focusListeners) {
	    	if (l instanceof TypedListener) {
	    		EventListener fl = ((TypedListener)l).getEventListener();
	    		if (fl instanceof FocusListener) {
    			  this.text.removeFocusListener((FocusListener)fl);    			  		    			
	    		}
	    	}
	    }	    
	    
	    // let text and button handle focus events.
	    this.text.addFocusListener(this.getFocusListener());
	    
	    // propagate traverse events of the text to the composite if requested
	    this.text.addTraverseListener(new TraverseListener() {
			public void keyTraversed(TraverseEvent e) {
				if (mHandleTraverseEvents) {
					editor.traverse(e.detail);					
				}				
			} 
	    });
	    
	    mButton = this.createButton(editor);
	    mButton.setFont(font);

	    // hook key pressed listener
	    mButton.addKeyListener(new KeyAdapter() {
	        public void keyReleased(KeyEvent e) {
				// Escape pressed?
		        if (e.character == '\u001b') {
		            TextDialogCellEditor.this.fireCancelEditor();
		        }
	    	}
	    });
	    // hook selection listener for menu button
	    mButton.addSelectionListener(new SelectionAdapter() {
	        public void widgetSelected(SelectionEvent event) {
	            Object newValue = TextDialogCellEditor.this.openDialogBox(TextDialogCellEditor.this.text.getParent());
	            if (newValue != null) {
	            	boolean newValidState = isCorrect(newValue);
	            	if (newValidState) {
		                markDirty();
		                doSetValue(newValue);
	            	} else {
		                // try to insert the current value into the error message.
		                setErrorMessage(MessageFormat.format(getErrorMessage(),
		                        newValue.toString()));		            	
	            	}
	                // The editor value is applied in both branches. An invalid value is not
	                // stored; only the error message is set.
	                valueChanged(isValueValid(), newValidState);
	                fireApplyEditorValue();
	            }
	            
	        }
	    });
	    // Tracks which child holds focus, for the composite's setFocus.
	    mButton.addFocusListener(this.getControlFocusListener());
	    text.addFocusListener(getControlFocusListener());
	
	    // The editor starts invalid until a value is set.
	    setValueValid(false);

	    return editor;
	}
	
	protected DialogCellLayout createCellLayout() {
		return new DialogCellLayout();
	}

	/**
	 * Factory method for creating the cell editor's button at the appropriate location
	 * This method can also be overridden to create different button types
	 */
	protected Button createButton(Composite parent) {
		Button result = new Button(parent, SWT.DOWN);
		result.setText("..."); //$NON-NLS-1$

		return result;
	}
	
	/**
	 * Layout that places the text widget and button correctly.
	 * i.e. adaptive layout on text/button
	 */
	protected class DialogCellLayout extends Layout {
	    int textHeight = 0;
	    
	    /**
	     * @see org.eclipse.swt.widgets.Layout#layout(Composite, boolean)
	     */
	    public void layout(Composite editor, boolean force) {
	        Rectangle bounds = editor.getClientArea();
	        Point size = computeButtonSIze(force);
	        
	        int buttonWidth = size.x;
	        // The button keeps its preferred width at the right edge, and the text takes the rest.
	        int buttonX = bounds.width - buttonWidth;
	
	        int height = bounds.height;
	        if (text != null) {
				// With fill off, the text keeps its preferred height and is centered against the
				// button's preferred height; a button of 24 and a text of 18 give y = 3.
				// textHeight stays 0 until computeSize has run.
				text.setBounds(0, mHorizontalTextFill ? 0: (size.y - textHeight) / 2,
						buttonX, mHorizontalTextFill ? height : textHeight);
			}
			setButtonBounds(buttonX, 0, buttonWidth, height);
	    }
	    
	    protected void setButtonBounds(int x, int y, int width, int height) {
		    mButton.setBounds(x, y, width, height);
	    }
	    
	    protected Point computeButtonSIze(boolean force) {
	    	return mButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
	    }
	
	    /**
	     * @see org.eclipse.swt.widgets.Layout#computeSize(Composite, int, int, boolean)
	     */
	    public Point computeSize(Composite editor, int wHint, int hHint, boolean force) {
	        // When both hints are given they are returned unchanged, and textHeight is then not
	        // refreshed.
	        if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT) {
	            return new Point(wHint, hHint);
	        }
	        
	        Point contentsSize = text.computeSize(SWT.DEFAULT, SWT.DEFAULT, force);
	        textHeight = contentsSize.y;
	        Point buttonSize = computeButtonSIze(force);
	        // With a default width hint (SWT.DEFAULT is -1), the width is the button's preferred
	        // width and the text width is not included. The height is the larger of text and
	        // button, so 18 and 24 give 24.
	        Point result = new Point(Math.max(wHint, buttonSize.x), Math.max(contentsSize.y, buttonSize.y));
	        return result;
	    }	    
	}

	/**
	 * Returns a focus listener that checks asynchronously whether the focus left
	 * this cell editor's components.
	 */
	private FocusListener getFocusListener() {
	    if (mFocusListener == null) {
	        mFocusListener = new FocusAdapter() {
	            public void focusLost(FocusEvent e) {
	            	Runnable r = new Runnable() {
						public void run() {
		            		checkFocusLost();
						}
	            	};
					Display.getDefault().asyncExec(r);
	            }
	        };
	    }
	    
		return mFocusListener;
	}

	/**
	 * Returns a focus listener that registers the focused control. This is for internal use only.
	 */
	private FocusListener getControlFocusListener() {
	    if (mControlFocusListener == null) {
	        mControlFocusListener = new FocusAdapter() {
	        	
				/**
	             * The focus has gained.
	             * 
	             * @param e
	             *            {@inheritDoc}
	             */
	            public void focusGained(FocusEvent e) {
	            	mFocusedControl = e.widget;
	            }
	            
		        /**
		         * The focus has been lost. If the button lost the focus while no dialog
		         * is shown, the editor's focus lost handling is performed.
		         *
		         * @param e
		         * {@inheritDoc}
		         */
		    	public void focusLost(FocusEvent e) {
		    		mFocusedControl = null;
	    		    // Only the button losing focus while no dialog is open runs the focus
	    		    // handling, through the same asynchronous check as the text's loss.
	    		    if ((e.getSource().equals(mButton)) && (!mShowingDialog)) {
			            getFocusListener().focusLost(e);
	    		    }
	    	    }
	        };
	    }
	    
	    return mControlFocusListener;
	}

	/**
	 * Handles the lost focus if the cell editor's control still exists.
	 */
	private void checkFocusLost() {
		// The deferred check can run after the editor was disposed; it is then skipped.
		if ((getControl() != null) && (!this.getControl().isDisposed())) {
			focusLost();
		}
	}


	protected void doSetValue(Object value) {
		// The text cell editor accepts only strings, so null becomes an empty text.
		if (value == null) {
			value = ""; //$NON-NLS-1$
		}
		super.doSetValue(value);
	}

	/**
	 * Handle the focus change (handle that the control that gets the focus is a
	 * child of the dialog cell editor)
	 * @see CellEditor#focusLost()
	 */
	protected void focusLost() {

		// check the actual control that received the focus
		Control focusControl = Display.getDefault().getFocusControl();

		// While a dialog is shown or the button has focus, the editor stays active. Focus on the
		// text or an inactive editor only applies the value, and focus on any other control
		// deactivates it.
		if ( (mShowingDialog) || (focusControl == mButton) ) {
			// the focus is transferred to the button. Do nothing (do not deactivate!)
			return;
		}
		else if ((focusControl == this.text) || (! isActivated())) {
			// only apply the value
			fireApplyEditorValue();
		}
		else {
			// focus moved to a different control, deactivate
			super.focusLost();
		}
	}

	/**
	 * Return the text control for the cell editor
	 * @return Text
	 */
	public Text getTextControl() {
		return this.text;
	}

	/**
	 * Opens a dialog box used to edit this cell's value.
	 * Maintains the dialog status variable.
	 *
	 * @param cellEditorWindow the parent control
	 * @return the new value, or <code>null</code> if
	 *  the dialog was cancelled.
	 */
	protected Object openDialogBox(Control cellEditorWindow) {
		// Set before the dialog is created and reset in the finally block, so focus moving to the
		// dialog never deactivates the editor, even when creation throws or the method returns
		// early.
		mShowingDialog= true;
		// Launch the dialog
		try {
			IResultDialog dialog;
			try {
				dialog = getCellEditorDialog(cellEditorWindow);
			} catch(Exception e) {
				String message = e.getLocalizedMessage();
				if(StringUtilities.isEmpty(message)) {
					message = e.toString();
				}
				CommonPlugin.errorMessage(getClass(), cellEditorWindow.getShell(), Messages.getString("TextDialogCellEditor.DIALOG_ERROR_MESSAGE_TITLE"), message, e); //$NON-NLS-1$
				// Returning the current value instead of null makes the caller apply it again
				// rather than treat the failure as a cancel.
				return doGetValue();
			}
			
			if(dialog.open() != Dialog.OK) {
				return null;
			} else {
				return dialog.getDialogResult();
			}
		} finally {
			mShowingDialog= false;
		}
	}

	/**
	 * Return the dialog instance which is used for editing. The dialog has to be already created
	 * when it is returned.
	 * 
	 * @param cellEditorWindow
	 * 			parent control
	 * @throws Exception
	 * 			all exceptions are caught and displayed to the user so no need to catch explicit any exceptions that come up making the dialog.
	 */
	protected abstract IResultDialog getCellEditorDialog(Control cellEditorWindow) throws Exception;
	
	/**
	 * Sets whether traverse events of the text control are propagated to the
	 * composite containing this cell editor's controls.
	 * 
	 * @param handleTraverseEvents if set to true, any traverse event is propagated to the parent
	 * 		composite of this cell editor's controls.
	 * 
	 */
	public void setHandleTraverseEvents(boolean handleTraverseEvents) {
		mHandleTraverseEvents = handleTraverseEvents;
	}

	/**
	 * Before the control exists, this only stores the value; createControl applies it.
	 */
	public void setMaxLength(int maxLength) {
		mMaxLength = maxLength;
		applyMaxLength();
	}

	private void applyMaxLength() {
		if(mLimitLength != null) {
			mLimitLength.setByteLimitation(mMaxLength);
			// A limit of zero or less turns the byte limitation off.
			if(mMaxLength > 0) {
				mLimitLength.activateLimitation();
			} else {
				mLimitLength.deactivateLimitation();
			}
		}
	}

	public int getMaxLength() {
		return mMaxLength;
	}
}
