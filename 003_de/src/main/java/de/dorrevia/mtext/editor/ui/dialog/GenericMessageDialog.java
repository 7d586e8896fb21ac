/*
 * Builds a modal message dialog with an icon, one label per message line and a row of buttons
 * chosen by a bit mask. Bit 1<<i of the mask picks caption key BUTTON_CAPTIONS[i], and bit 0x400
 * adds a checkbox. The constructor creates the buttons first, then picks default and cancel
 * buttons, which findButton maps back to the created controls. setMessage splits the text into
 * labels and then only ever grows the dialog to fit. execute turns each button click into that
 * button's bit, maps a zero result to a cancel bit and adds 0x400 when the checkbox is ticked.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.editor.device.HorizontalAlignment;
import de.dorrevia.mtext.editor.device.IButton;
import de.dorrevia.mtext.editor.device.ICheckBox;
import de.dorrevia.mtext.editor.device.IClickListener;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IDialog;
import de.dorrevia.mtext.editor.device.IImage;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.IWidget;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.device.Shortcut;
import de.dorrevia.mtext.editor.device.VerticalAlignment;
import de.dorrevia.mtext.editor.device.WidgetFactory;
import de.dorrevia.mtext.editor.ui.Localizator;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.editor.ui.dialog.resource.DialogResources;

import java.net.URL;
import java.util.ArrayList;

public class GenericMessageDialog extends GenericDialog 
	implements IMessageDialog, 
			   DialogResources.MessageDialogStrings
{
	protected int mType = 0;
    private final WidgetFactory mFactory;
	IImage mIcon;
	/**
	 * Parallel to mMessageLines: the label at index i shows the string at index i, and setLine
	 * keeps both lists the same length.
	 */
	ArrayList mMessageLabels = new ArrayList();
	ArrayList mMessageLines = new ArrayList();
	/**
	 * Buttons in ascending bit order, one per set bit among the low BUTTON_COUNT bits of mButtons;
	 * findButton relies on this order.
	 */
	ArrayList mButtonControls = new ArrayList();
	IComposite buttonPanel;
	ICheckBox mForAll;
	String mCaption = null;
	int mDefaultButton = 0;
	int mCancelButton = 0;
	int mButtons = 1;
	private boolean mWrapMessage = false;
		
	public GenericMessageDialog(WidgetFactory factory, IComposite parent, Localizator localizator, String helpId, int buttons)
	{
		this(factory, parent, localizator, helpId, buttons, false);
	}
	
	public GenericMessageDialog(WidgetFactory factory, IComposite parent, Localizator localizator, String helpId, int buttons, boolean wordWrap)
	{
		super(factory, parent, localizator, helpId);
		mFactory = factory;
		mButtons = buttons;
		mWrapMessage = wordWrap;
		
		IDialog dialog = getDialog();
		// Buttons must exist before setupDefaultButtons, because findButton looks them up in
		// mButtonControls. For example, mask 10 gives two buttons and a width of 206, which is
		// raised to 240 here.
		int width = createButtons(factory, dialog);
		dialog.setWidth(Math.max(width, 240));
		dialog.setHeight(120);		
		setupDefaultButtons();		
	}
	
	private void setupDefaultButtons()
	{
		// Setup default buttons 
		switch (mButtons)
		{
			case 1:
				setDefaultButton(1);
				setCancelButton(1);
				break;
	
			case 10:
				setDefaultButton(2);
				setCancelButton(8);
				break;
							
			case 112:
				setDefaultButton(32);
				setCancelButton(64);
				break;
				
			case 129: 
				setDefaultButton(1);
				setCancelButton(128);
				break;

			default:
				break;
		}			
	}
	
    @Override
	IDialog createDialog(WidgetFactory factory, IComposite parent)
	{		
		IDialog result = factory.newDialog(parent);
        mIcon = factory.newImage(result);    	
		mIcon.layout(1, 1, null, 5);   
		mIcon.layout(0, 1, null, 15);
        result.setResizable(false);
        setType(result, mType);
        return result;
	}
	
	private static final int[] DEFAULT_RESULT_ORDER =	
		{ 128, 8, 16, 1 };
	
	public int execute()
	{
		int result = super.execute();
		// A zero result gets a button bit. If no cancel button is set, the first bit of
		// DEFAULT_RESULT_ORDER present in the mask wins: mask 24 (8|16) yields 8. If none is
		// present, it stays 0.
		if (result == 0)
		{
			if (mCancelButton <= 0)
			{
				// No cancel button was set. Try to find one from default order
				for (int i = 0; i < DEFAULT_RESULT_ORDER.length; i++)
				{
					if ((DEFAULT_RESULT_ORDER[i] & mButtons) > 0)
					{
						result = DEFAULT_RESULT_ORDER[i];
						break;
					}
				}
			}
			else
			{
				result = mCancelButton;
			}				
		}
		if (mForAll != null && mForAll.isChecked())
		{
			// 0x400 lies above the eight button bits, so callers can mask it off to recover the
			// clicked button.
			result |= 0x400;
		}
		return result;
	}
	
	private static final String[] BUTTON_CAPTIONS = 
	{
		"MessageDialogOK_BUTTON",
		"MessageDialogYES_BUTTON",
		"MessageDialogYESALL_BUTTON",
		"MessageDialogNO_BUTTON",
		"MessageDialogABORT_BUTTON",
		"MessageDialogRETRY_BUTTON",
		"MessageDialogIGNORE_BUTTON",
		"MessageDialogCANCEL_BUTTON",
	};
	
	private static final int BUTTON_COUNT = BUTTON_CAPTIONS.length;
	
	int createButtons(WidgetFactory factory, IComposite parent)
	{
		return createButtons(factory, parent, true);
	}
	
	int createButtons(WidgetFactory factory, IComposite parent, boolean setShortcuts)
	{
		buttonPanel = factory.newPanel(parent); 	    
	    buttonPanel.layout(2, 
	    				   1, 
	    				   null, 2);
	    buttonPanel.layout(1, 
	    				   4, 
	    				   null, 0);
	    // Start sizes: 29 is the panel height without the checkbox, and 5 is the left margin
	    // before the first button.
	    int height = 29;
	    int width = 5;
	    if ((mButtons & 0x400) > 0)
	    {
    	    mForAll = factory.newCheckBox(buttonPanel);
    	    mForAll.layout(0, 
    	                   1, 
    	                   null, 2);
			mForAll.layout(1, 
					       1, 
					       null, width);
    	    mForAll.setText(getResourceString("MessageDialogFORALL_BUTTON"));
    	    // The checkbox takes an extra row, so the panel grows from 29 to 62.
    	    height += 33;	
    	}
	    
	    IButton prevButton = null;
        // buttons walks 1, 2, 4 … 128 in step with i, so bit 1<<i pairs with caption
        // BUTTON_CAPTIONS[i].
        for (int i = 0, buttons = 1; i < BUTTON_COUNT; i++, buttons <<= 1)
        {
        	if ((buttons & mButtons) > 0)
        	{
        		IButton button = factory.newButton(buttonPanel);
        	    mButtonControls.add(button);
        	    button.setText(getResourceString(BUTTON_CAPTIONS[i]));
	    	    // A shortcut is taken from the caption's mnemonic only when the caller asks for
	    	    // it.
	    	    if (button.isMnemonicSet() && setShortcuts)
	    	    {
	    	    	button.setShortcut(Shortcut.getShortcut(button.getMnemonic(), 0));
	    	    }	   
	    	    if (prevButton == null)
	    	    {
	    		    // The first button takes the current width (the margin) as its offset, and
	    		    // each later one is chained to the button before it.
	    		    button.layout(1, 
	    				           1, 
	    				           null, width);
	    	    }
	    	    else
	    	    {
	    	    	button.layout(1, 
	    	    			   	   2, 
	    	    			   	   prevButton, 5);
	    	    }
	    	    button.layout(2, 
	    	    		   	   1, 
	    	    		   	   null, 2);
	    	    button.setWidth(93);    	    
	    	    // Each button adds its fixed width of 93 plus a gap of 5. Two buttons give 5 +
	    	    // 2*98 + 5 = 206.
	    	    width += 98;    	    
	    	    // A per-iteration copy of the bit, so each listener closes the dialog with its own
	    	    // button's value.
	    	    final int modalResult = buttons;
	    	    button.addClickListener(new IClickListener()
	    	    {
	    		    public void clickPerformed(IWidget sender)
	    		    {
	    		    	closeDialog(modalResult);
	    		    }	
	    	    }); 
		    	prevButton = button;
        	}
        }        
	    width += 5;
	    buttonPanel.setWidth(width);
	    buttonPanel.setHeight(height);
	    return width;	    
	}
	
	void setMessageValue(String message)
	{
		// Unwrapped text gets one label per line of text. Wrapped text goes whole into label 0.
		if (!mWrapMessage)
		{
			if (message == null)
			{
				message = "?!";
			}
			int len = message.length();
			int pos = 0;
			int line = 0;
			int initialHeight = 0;		
			int maxHeight = mFactory.getScreenHeight();
			int lineHeight = 0;
			for (;;)
			{
				// The height limit is only checked from the third line on, since lineHeight is
				// only known after two lines. When the next line would pass the limit, "..." takes
				// its place and the rest is dropped.
				if (line+1 > 2) // only calculate the maximum height if 
								// we have been rendering for at least two lines
				{
					int currentHeight = initialHeight + (line+1) * lineHeight;
					if (currentHeight > maxHeight)
					{
						setLine(line, "..."); 
						return;
					}
				}				
				int next = message.indexOf('\n', pos);
				if (next < 0)
				{
					break;
				}
				String lineText = message.substring(pos, next);
				pos = next+1;
				// Empty lines are skipped and do not advance line. For example, "a\n\nb" yields
				// the two lines "a" and "b".
				if (lineText.length() > 0)
				{
					setLine(line, lineText);
					if (++line == 1)
					{
						IDialog dialog = getDialog();
						dialog.pack();
						// After the first line, the packed dialog height becomes the base that
						// later lines add to.
						initialHeight = requiredHeight(); // need for initial offset
					}
					else if (line == 2)
					{
						// we now know the line height to manage max size...
						IDialog dialog = getDialog();
						dialog.pack();
						lineHeight = requiredHeight() - initialHeight;
						// Reserving one more line and the button panel keeps the "..." line and
						// the buttons on screen.
						maxHeight = maxHeight - lineHeight 
									          - buttonPanel.getHeight();
					}
				}
			}
			// Text after the last newline, or text with no newline at all, becomes the final line.
			if (pos < len)
			{
				setLine(line, message.substring(pos));
			}
		}
		else
		{
			setLine(0, message);
		}
	}
	
	int requiredHeight()
	{
		int height = buttonPanel.getHeight();
		if (mWrapMessage)
		{
			int labelHeight = getLabel(0).getBounds().getBottom();
			return height + labelHeight + 20;
		}
		else
		{			
			int lineCount = getLineCount();
			if (lineCount > 0)
			{
				// Every line is assumed to be as tall as label 0 plus a gap of 2, plus a margin of
				// 20. For example, a 29-high panel with three 15-high lines gives 29 + 3*17 + 20 =
				// 100.
				height += lineCount
						  * (getLabel(0).getHeight() + 2)
				          + 20; // TODO add y-offset (see Bounds for label)
			}
			return height;
		}	
	}
	
	int requiredWidth()
	{
		int width = 0;
		int size = getLineCount();
		for (int i = 0; i < size; i++)
		{
			ILabel label = getLabel(i);			
			int w = label.getBounds().getRight();
			if (w > width)
			{
				width = w;
			}
		}
		// The 50 is added to the widest label's right edge. The result never goes below the button
		// panel's width.
		width += 50;
		width = Math.max(buttonPanel.getWidth(), width);
		return width;
	}
	
	void adjustDialogSize()
	{
		IDialog dialog = getDialog();
		dialog.applyDialogConfiguration();
		dialog.pack();
		IButton[] buttons = (IButton[])mButtonControls.toArray(
				new IButton[mButtonControls.size()]);
		// Buttons get one common size. The panel then grows to fit (size + 5) per button, but it
		// never shrinks.
		Point buttonSize = normalizeButtonSize(buttons);
		if (buttons.length > 0)
		{
			// We always normalize the size of the buttons.
			// The maximum buttons size is then the minimum
			// size of the panel.
			
			int h = buttonSize.getY() + 5;
			if (h > buttonPanel.getHeight())
			{								
				buttonPanel.setHeight(h);
			}
			int w = (buttonSize.getX() + 5)*buttons.length;
			if (w > buttonPanel.getWidth())
			{				
				buttonPanel.setWidth(w);
			}
		}
		int width = requiredWidth();
		// The dialog only ever grows here, so a shorter second message leaves the earlier size in
		// place.
		if (width > dialog.getWidth())
		{			
			dialog.setWidth(width);
		}
		int height = requiredHeight();
		if (height > dialog.getHeight())
		{			
			dialog.setHeight(height);
		}
	}
	
	public void setMessage(String message)
	{
		setMessageValue(message);
		adjustDialogSize();		
	}
	
	public void setType(int type)
	{
		setType(getDialog(), type);
	}
	
	void setType(IDialog dialog, int type)
	{
		mType = type;
		// A caption set through setCaption wins over the caption chosen by type.
		if (mCaption == null)
		{
			String cap = getCaptionByType(mType);
			dialog.setCaption(cap);
		}
		URL url = null; 
		switch (mType)
		{
			case 1: 
				url = getResourceUrl("MessageDialogQUESTION_ICON"); break;
			case 2:
				url = getResourceUrl("MessageDialogINFO_ICON"); break;
			case 3:
				url = getResourceUrl("MessageDialogWARNING_ICON"); break;
			case 4:
				url = getResourceUrl("MessageDialogERROR_ICON"); break;
			default: break;
		}
		if (url != null)		
		{
			mIcon.setImageUrl(UI.getInstance().getBitmapResolver(), url);			
		}
		else
		{
			// Types outside 1–4 have no icon, and the image is collapsed to zero size so it takes
			// no room.
			mIcon.setSize(0, 0);
		}
	}
	
	protected String getCaptionByType(int type)
	{
		String caption;
		
		switch (type)
		{
			case 1: caption = getResourceString("MessageDialogQUESTION_CAPTION"); break;
			case 2: caption = getResourceString("MessageDialogINFO_CAPTION"); break;
			case 3: caption = getResourceString("MessageDialogWARNING_CAPTION"); break;
			case 4: caption = getResourceString("MessageDialogERROR_CAPTION"); break;
			default: caption = getResourceString("MessageDialogMESSAGE_CAPTION"); break;
		}
		
		return caption;
	}
	
	public String getMessage()
	{
		StringBuffer result = new StringBuffer();
		
		int cnt = getLineCount();
		// Joins the stored lines with '\n', so empty lines skipped by setMessageValue do not come
		// back.
		for (int i = 0; i < cnt; i++)
		{
			result.append(getLine(i));
			if (i < cnt - 1) result.append('\n');
		}
		return result.toString();
	}
	
	public void setCaption(String caption)
	{
		getDialog().setCaption(caption);
		mCaption = caption;
	}
	
	public String getCaption()
	{
		return (mCaption == null) ? getDialog().getCaption() : mCaption;
	}
	
	public int getType()
	{
		return mType;
	}
	
	public void setButtons(int buttons)
	{
		// Only the mask changes here, and no button controls are created or removed. findButton
		// and execute read the new mask while mButtonControls keeps the buttons the constructor
		// made.
		mButtons = buttons;
	}
	
	public int getButtons()
	{
		return mButtons;
	}
	
	private IButton getButton(int index)
	{
		return (IButton)mButtonControls.get(index);
	}
	
	protected int getLineCount()
	{
		return mMessageLines.size();
	}
	
	protected String getLine(int index)
	{
		return (String)mMessageLines.get(index);
	}
	
	protected ILabel getLabel(int index)
	{
		return (ILabel)mMessageLabels.get(index);
	}
	
	private ILabel createLabel(ILabel previous, String caption)
	{
		IDialog dialog = getDialog();
    	ILabel result = mFactory.newLabel(dialog);
    	result.layout(1, 2, mIcon, 15);
    	// The first label sits 20 below the top, and each later label sits 2 below the one before
    	// it. All labels are placed 15 past the icon.
    	if (previous == null)
    	{
    		result.layout(0, 1, null, 20);
    	}
    	else
    	{
    		result.layout(0, 2, previous, 2);
    	}
    	result.setHorizontalAlignment(HorizontalAlignment.CENTER);
    	result.setVerticalAlignment(VerticalAlignment.CENTER);
    	if (mWrapMessage)
    	{
    		// Wrapped labels are capped at a third of the screen width so the text breaks instead
    		// of stretching the dialog.
    		result.setWidth(mFactory.getScreenWidth()/3);
    		result.setWordWrap(true);
    		result.setText(caption);
    	}
    	else
    	{
    		result.setText(caption);
    	}
    	// Labels added after the dialog configuration was applied get it applied as well, so they
    	// match the earlier labels.
    	if (dialog.isDialogConfigurationApplied())
    	{
    		dialog.applyDialogConfiguration(result);
    	}
		return result;
	}
	
	private void setLine(int index, String value)
	{
		// Assumes index is at most getLineCount(); an index equal to the count appends a new line
		// and label. setMessageValue only ever passes the next free index or an existing one.
		if (index >= getLineCount())
		{
			mMessageLines.add(value);
			ILabel prev = null;
			if (index > 0)
			{
				prev = getLabel(index-1);
			}
			ILabel label = createLabel(prev, value);
			mMessageLabels.add(label);
		}
		else
		{
			mMessageLines.set(index, value);
			getLabel(index).setText(value);
		}
	}

	public void setDefaultButton(int button)
	{
		mDefaultButton = button;		
		// findButton gives null when the bit is not in the mask, and that null is passed on for
		// focus and default click.
		IButton buttonControl = findButton(button);
		IDialog dialog = getDialog();
		dialog.setInitialFocus(buttonControl);
		dialog.setDefaultClickable(buttonControl);
	}
	
	public int getDefaultButton()
	{
		return mDefaultButton;
	}

	IButton findButton(int button)
	{
		int idx = 0;		
		// Counts the set mask bits below the wanted bit to find its index in mButtonControls. With
		// mask 112, bit 32 maps to index 1.
		for (int i = 0, type = 1; i < BUTTON_COUNT; i++, type <<= 1)
		{
			if ((mButtons & type) > 0)
			{				
				if (type == button)
				{
					return getButton(idx);
				}				
				idx++;
			}
		}
		return null;
	}
	
	public void setCancelButton(int button)
	{
		mCancelButton = button;
		// The bit is also passed to setDefaultResult.
		setDefaultResult(button);
		IButton buttonControl = findButton(button);
		getDialog().setCancelClickable(buttonControl);
	}
	
	public int getCancelButton()
	{
		return mCancelButton;
	}	
}
