/*
 * Adapts a Swing JLabel to the ILabel device interface. The caller's raw text is kept in
 * mFullText, and formatText rebuilds the displayed text whenever the text, font, word wrap or
 * mnemonic hint flag changes. formatText gets the display label from MnemonicsParser unless hints
 * are ignored, wraps it in HTML when word wrap, underline or strikeout is on, and sets the
 * displayed mnemonic. Rotation is handled separately by swapping the label's UI delegate for a
 * RotatableLabelUI that wraps the base UI. initializeControls must have set mLabel before any text
 * method runs, because those methods call it without a null check.
 */
package de.dorrevia.mtext.editor.device.swing;

import de.dorrevia.mtext.editor.device.DialogFont;
import de.dorrevia.mtext.editor.device.HorizontalAlignment;
import de.dorrevia.mtext.editor.device.IComposite;
import de.dorrevia.mtext.editor.device.IControl;
import de.dorrevia.mtext.editor.device.ILabel;
import de.dorrevia.mtext.editor.device.VerticalAlignment;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.SwingConstants;
import javax.swing.plaf.LabelUI;

public class SwingLabel extends SwingControl implements ILabel
{
	JLabel				mLabel;
	/**
	 * Unformatted text as given to setText, mnemonic hint included; getText returns this rather
	 * than the label's possibly HTML-wrapped text.
	 */
	private String		mFullText					= "";
	private HorizontalAlignment	mHorizontalAlignment	= HorizontalAlignment.LEFT;
	private VerticalAlignment	mVerticalAlignment		= VerticalAlignment.TOP;
	private boolean		mIgnoreMnemonicHint;
	/**
	 * Angle handed to RotatableLabelUI; zero means the label keeps its unwrapped UI.
	 */
	private int		mRotation;
	private boolean	mWordWrap;
	/**
	 * Client property key under which formatText stores the unformatted text on the JLabel.
	 */
	static final String ORIGINAL_TEXT = "SwingLabel.originalText";
	private static final String STRIKEOUT_TAG = "strike";
	private static final String UNDERLINE_TAG = "u";

	public SwingLabel(IComposite parent)
	{
		super(null, parent);
	}

	public SwingLabel(Object createForComponent, IComposite parent)
	{
		super(createForComponent, parent);
	}

	@Override
	Component getSwingComponent()
	{
		return mLabel;
	}

	@Override
	public String getText()
	{
		return mFullText;
	}

	@Override
	public void setText(String value)
	{
		setText(value, false);
	}

	@Override
	public void setText(String value, boolean bypassValidation)
	{
		// bypassValidation has no effect here; every value is stored and formatted.
		mFullText = value;
		formatText();
	}

	/**
	 * Appends an HTML tag.
	 * 
	 * @param result
	 *            Result.
	 * @param tag
	 *            Tag name.
	 * @param close
	 *            TRUE if tag should be closed.
	 */
	private void appendTag(StringBuffer result, String tag, boolean close)
	{
		result.append('<');
		if (close)
		{
			result.append('/');
		}
		result.append(tag);
		result.append('>');
	}

	/**
	 * Formats the text of the control and sets it to the Swing component.
	 */
	private void formatText()
	{
		boolean html;
		String label;
		MnemonicsParser parse;

		// This is stored before the empty check, so the property also holds null or empty text.
		mLabel.putClientProperty(ORIGINAL_TEXT, mFullText);
		if ((mFullText != null) && (mFullText.length() > 0))
		{
			parse = null;
			if (isIgnoreMnemonicHint())
			{
				label = mFullText;
			}
			else
			{
				parse = new MnemonicsParser(mFullText);
				label = parse.getLabel();
			}
			DialogFont font = getFont();
			// HTML is used because plain JLabel text does not wrap; the u and strike tags carry
			// the font's underline and strikeout flags.
			html = isWordWrap() || (font.isUnderlined())
					|| (font.isStrikeout());
			if (html)
			{
				int labelWidth = mLabel.getWidth();
				int labelPreferredWidth = (int)( mLabel.getPreferredSize()
						.getWidth());
				// This is 0 while the label has no width yet, which selects a body without a fixed
				// width.
				int textWidth = (labelWidth == 0) && (labelWidth < labelPreferredWidth)
						? 0
						: labelWidth;
				StringBuffer labelText = new StringBuffer(label.length() + 256)
						.append("<html>");
				if (textWidth > 0)
				{
					// Scale the label width for the CSS width of the HTML body.
					textWidth = (int)( textWidth / 1.3);
					// Example: a label 260 pixels wide gives 260 / 1.3 = 200, so the body is
					// styled width: 200px and the text wraps there.
					labelText.append("<body style='width: ").append(textWidth).append(
							"px'>");
				}
				else
				{
					labelText.append("<body>");
				}
				if (font.isUnderlined())
				{
					appendTag(labelText, UNDERLINE_TAG, false);
				}
				if (font.isStrikeout())
				{
					appendTag(labelText, STRIKEOUT_TAG, false);
				}
				// Opening u before strike and closing them in reverse order keeps both tags nested
				// around the label.
				labelText.append(label);
				if (font.isStrikeout())
				{
					appendTag(labelText, STRIKEOUT_TAG, true);
				}
				if (font.isUnderlined())
				{
					appendTag(labelText, UNDERLINE_TAG, true);
				}
				mLabel.setText(labelText.toString());
			}
			else
			{
				mLabel.setText(label);
			}
			// A mnemonic is shown only for parsed text with a non-negative index; ignored hints or
			// text without one clear any earlier mnemonic.
			if ((parse != null) && (parse.getMnemonicIndex() > -1))
			{
				mLabel.setDisplayedMnemonic(parse.getMnemonicChar());
				mLabel.setDisplayedMnemonicIndex(parse.getMnemonicIndex());
			}
			else
			{
				mLabel.setDisplayedMnemonic(0);
				mLabel.setDisplayedMnemonicIndex(-1);
			}
		}
		else
		{
			// Null or empty text is passed through as is, and any earlier mnemonic is cleared.
			mLabel.setText(mFullText);
			mLabel.setDisplayedMnemonic(0);
			mLabel.setDisplayedMnemonicIndex(-1);
		}
	}

	@Override
	void initializeControls(Object createForComponent)
	{
		if (createForComponent != null)
		{
			// An existing JLabel is adopted instead of creating one; the cast fails for any other
			// component type.
			mLabel = (JLabel)createForComponent;
		}
		else
		{
			mLabel = new JLabel();
		}
		initialize(mLabel);
		// Reapplies a nonzero rotation to the adopted or new label's UI.
		setLabelControlUI();
	}

	@Override
	Integer getControlLayer()
	{
		return JLayeredPane.PALETTE_LAYER;
	}

	@Override
	public void setFocusControl(IControl control)
	{
		if (control != null)
		{
			// Links to the target's focus component, which for a scrolled control is its inner
			// component; a null control leaves the previous link in place.
			mLabel.setLabelFor(((SwingControl)control).getFocusComponent());
		}
	}

	@Override
	public void setHorizontalAlignment(HorizontalAlignment value)
	{
		// Swing is touched only on a change of value; idents 1, 2 and 3 map to LEFT, CENTER and
		// RIGHT, and any other ident updates the field without changing the label.
		if (!(mHorizontalAlignment.equals(value)))
		{
			mHorizontalAlignment = value;
			switch (value.getIdent())
			{
				case 2:
					mLabel.setHorizontalAlignment(SwingConstants.CENTER);
					break;
				case 1:
					mLabel.setHorizontalAlignment(SwingConstants.LEFT);
					break;
				case 3:
					mLabel.setHorizontalAlignment(SwingConstants.RIGHT);
					break;
			}
		}
	}

	@Override
	public HorizontalAlignment getHorizontalAlignment()
	{
		return mHorizontalAlignment;
	}

	@Override
	public void setVerticalAlignment(VerticalAlignment value)
	{
		if (!(mVerticalAlignment.equals(value)))
		{
			mVerticalAlignment = value;
			// Idents 1, 2 and 3 map to TOP, CENTER and BOTTOM; other idents only update the field.
			switch (value.getIdent())
			{
				case 2:
					mLabel.setVerticalAlignment(SwingConstants.CENTER);
					break;
				case 3:
					mLabel.setVerticalAlignment(SwingConstants.BOTTOM);
					break;
				case 1:
					mLabel.setVerticalAlignment(SwingConstants.TOP);
					break;
			}
		}
	}

	@Override
	void applyFontChange(DialogFont newFont)
	{
		super.applyFontChange(newFont);

		/* Re-format requires that the new font has already been set. */
		formatText();
	}

	@Override
	public VerticalAlignment getVerticalAlignment()
	{
		return mVerticalAlignment;
	}

	@Override
	public boolean isIgnoreMnemonicHint()
	{
		return mIgnoreMnemonicHint;
	}

	@Override
	public void setIgnoreMnemonicHint(boolean ignoreMnemonicHint)
	{
		// Reformats only on a change, since the flag decides whether MnemonicsParser runs.
		if (ignoreMnemonicHint != mIgnoreMnemonicHint)
		{
			mIgnoreMnemonicHint = ignoreMnemonicHint;
			formatText();
		}
	}

	@Override
	public void setRotation(int rotation)
	{
		mRotation = rotation;
		setLabelControlUI();
	}

	/**
	 * Sets a label UI to the label control which supports rotation of
	 * the label.
	 */
	private void setLabelControlUI()
	{
		if (mLabel != null)
		{
			// Unwrapping an existing RotatableLabelUI first keeps rotations from nesting, so each
			// call wraps the base UI at most once and rotation 0 restores it.
			LabelUI originalUI = mLabel.getUI();
			if (originalUI instanceof RotatableLabelUI)
			{
				originalUI = ((RotatableLabelUI)originalUI).getOriginalUI();
			}
			if (mRotation != 0)
			{
				mLabel.setUI(new RotatableLabelUI(mRotation, originalUI));
			}
			else // Reset to original UI
			{
				mLabel.setUI(originalUI);
			}
		}
	}

	@Override
	public boolean isWordWrap()
	{
		return mWordWrap;
	}

	@Override
	public void setWordWrap(boolean wordWrap)
	{
		// Reformatting is needed because word wrap switches between plain and HTML text.
		mWordWrap = wordWrap;
		formatText();
	}
}
