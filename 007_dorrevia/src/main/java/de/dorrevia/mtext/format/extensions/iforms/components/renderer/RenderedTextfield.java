package de.dorrevia.mtext.format.extensions.iforms.components.renderer;

import de.dorrevia.mtext.editor.device.BrushStyle;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.graf.TextStartPosition;
import de.dorrevia.mtext.format.extensions.iforms.components.Textfield;
import de.dorrevia.mtext.util.wordwrap.ITextWidth;
import de.dorrevia.mtext.util.wordwrap.WordWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Rendered textfield element.
 */
public class RenderedTextfield extends RenderedComponent {
	
	/**
	 * Passed as the character spacing to every drawString call in this class.
	 */
	private static int DEFAULT_CHARACTER_SPACING = 0; 
	
	/**
	 * Calculate the line spacing for a given font size.
	 */
	public static int getLineSpacing(double fontSize) {
		// Example: font size 10 gives round(113.0) = 113, which is then converted to twips.
		int lineSpacing = (int) Math.round(11.3 * fontSize);
		return Constants.mtextLineSpacingToTwips(lineSpacing);
	}
	
	/**
	 * Calculate the base line position for the first line from the top
	 * of the textfield.
	 */
	public static double getFirstBaseline(int ascent, int renderHeight, double lineSpacing, int lineCount) {
		// Tries three baselines, from the largest top margin to the smallest. It falls back when
		// the first baseline, minus the ascent, plus all lines exceeds renderHeight. With ascent
		// 1000 the candidates are 3500, 3100 and 1100. The last candidate is returned even if the
		// text still does not fit.
		double firstBaseline = 1.5 * ascent + 2000;
		if (firstBaseline - ascent + lineSpacing * lineCount > renderHeight) {
			firstBaseline = 1.1 * ascent + 2000;
			if (firstBaseline - ascent + lineSpacing * lineCount > renderHeight) {
				firstBaseline = 1.1 * ascent;
			}
		}
		return firstBaseline;
	}
	
	/**
	 * Create new instance.
	 * @param component form component to be rendered
	 * @param fontManager font manager to be used, may be null
	 * @param baseX X base position used when rendering as part of a grouping component
	 * @param baseY Y base position used when rendering as part of a grouping component
	 * @param absolutePosition if set to true, the absolute position of the data object
	 *           is rendered. Otherwise, the position relative to the parent component
	 *           is used. 
	 * @param editor if set to true the content is rendered for the editor.
	 *           For instance if editor mode is on, transparent textfields are rendered
	 *           with a gray border.
	 */
	public RenderedTextfield(Textfield component, FontManager fontManager, int baseX,
			int baseY, boolean absolutePosition, boolean editor) {
		super(component, fontManager, baseX, baseY, absolutePosition, editor);
	}

	@Override
	public void draw(Device device) {
		
		if (notDraw()) {
			return;
		}
		
		int xPos = getPosX();
		int yPos = getPosY();
		int width  = getWidth();
		int height = getHeight(); 

		if (width <= 0 || height <= 0) {
			return;
		}

		Textfield textfield = (Textfield)mComponent;
		boolean isTransparent = textfield.isTransparent();		
		
		// Draw background rectangle (only when not transparent)
		if (isTransparent) {
			if (mEditor) {
				device.drawRectangle(Color.GRAY, xPos, yPos, width, height);
			}
		}
		else {
			if (mComponent.getBackgroundColor() != null) {
				device.fillRectangle(mComponent.getBackgroundColor(), BrushStyle.BS_SOLID, 
				                     xPos, yPos, width, height);
			}
			Color c = mComponent.getBorderColor();
			if (!Color.NONE.equals(c)) {
				device.drawRectangle(c, xPos, yPos, width, height);
			}
		}
		
		if (hasFontManager()) {
			
			// Set a clip rect 
			int frameX1 = getPosX();
			int frameY1 = getPosY();
			int frameWidth = getWidth();
			int frameHeight = getHeight();
			// A positive position widens the clip to start at the origin. For example, x = 500 and
			// width 3000 give a clip from 0 to 3500. The text is then cut only at the right and
			// bottom edges, plus the left and top edges when the position is negative.
			if (frameX1 > 0) {
				frameWidth += frameX1;
				frameX1 = 0;
			}
			if (frameY1 > 0) {
				frameHeight += frameY1;
				frameY1 = 0;
			}
			device.pushClipRect(frameX1, frameY1, frameWidth, frameHeight);
			
			FontInformation fi = new FontInformation(textfield.getFont());
			if (textfield.isMultiline() && fi.getPointSize() == 0.0) {
				/*
				 * An unspecified font size in a multiline field starts at
				 * MAX_FONT_SIZE_MULTILINE and is reduced later until the text fits.
				 */
				fi.setPointSize(MAX_FONT_SIZE_MULTILINE);
			}
			// The available width leaves 2000 on each side, matching the 2000 inset used in
			// calculateTextPosX.
			FontData font = getFont(fi, textfield.getColor(), textfield.getText(), width - 2 * 2000);

			// Comb takes precedence over multiline, so a multiline comb field is still drawn cell
			// by cell.
			if (textfield.isComb()) {
				drawCombText(device, textfield, font);
				drawCombBorders(device, textfield);
			}
			else if (textfield.isMultiline()) {
				drawTextMultiline(device, textfield, font);
			}
			else {
				drawText(device, textfield, font);
			}

			// Must stay paired with the pushClipRect above, or later drawing keeps this clip.
			device.popClipRect();
		}
	}	
	
	/**
	 * Draw comb text.
	 */
	private void drawCombText(Device device, Textfield textfield, FontData font) {
		String text = textfield.getText();
		// In single-line combs the two-character sequence backslash-n becomes a space. Multiline
		// combs keep it.
		text = textfield.isMultiline() ? text : text.replace("\\n", " ");
		// Without a positive cell count there are no cells to lay out.
		if (textfield.getMaxLength() <= 0) {
			return;
		}
		
   		int xPos = getPosX();
		int yPos = getPosY();
		int height = getHeight();
		double charWidth = textfield.getSize().getWidth() / textfield.getMaxLength();
		
		// Vertically centers the characters using the height of 'A' together with the upper
		// vertical anchor.
		int textPosY = yPos + height / 2 - font.getCharHeight('A') / 2;
		int sangL = height;
		char sangH = 'L';
		char sangV = 'U';
		
		int offset = 0;
		// The offset is counted in cells. For example, with maxLength 10 and 4 characters, center
		// gives 3 and right gives 6. Longer text gets no offset.
		if (text.length() < textfield.getMaxLength()) {
			// 1 = center, 2 = right
			switch (textfield.getAlignment()) {
				case 1:
					offset = (textfield.getMaxLength() - text.length()) / 2;
					break;
				case 2:
					offset = textfield.getMaxLength() - text.length();
					break;
				default:
					break;
			}
		}

		for (int i = 0; i < text.length(); ++i) {
			// Centers each glyph in its cell. With a cell width of 4000, a glyph width of 1000 and
			// i + offset = 2, the result is x + 8000 + 2000 - 500 = x + 9500.
			int textPosX = (int) Math.round(xPos + charWidth * (i + offset) + charWidth / 2 
					- ((double)font.getStringWidth("" + text.charAt(i))) / 2 );
			device.drawString(textPosX, textPosY, 0, sangL, new TextStartPosition(sangH, sangV), 
					              0, DEFAULT_CHARACTER_SPACING, font, new String[] {"" + text.charAt(i)});
		}
	}
	
	/**
	 * Draw comb borders.
	 */
	private void drawCombBorders(Device device, Textfield textfield) {
		// Transparent combs get no cell borders, even in the editor, where draw() adds only the
		// gray outer frame.
		if (textfield.isTransparent() || textfield.getMaxLength() <= 0) {
			return;
		}
		
		Color c = mComponent.getBorderColor();
		if (!Color.NONE.equals(c)) {
   		    int xPos = getPosX();
			int yPos = getPosY();
			int height = getHeight();
			// Each cell starts at a separately rounded multiple of charWidth, so rounding errors
			// do not accumulate across cells.
			double charWidth = (double)getWidth() / (double)textfield.getMaxLength();
			for (int i = 0; i < textfield.getMaxLength(); ++i) {
				device.drawRectangle(c, (int) Math.round(xPos + charWidth * i), yPos, 
						(int) Math.round(charWidth), height);
			}
		}    		
	}

	/**
	 * Draw multiline text.
	 */
	private void drawTextMultiline(Device device, Textfield textfield, FontData font) {

		String content = textfield.getText();
		int yPos = getPosY();
		int frameWidth = getWidth();
		int frameHeight = getHeight();
		
		/* 
		 * Word wrapping has to be invoked before the line spacing can be
		 * calculated because the line spacing depends on the font size,
		 * which itself can depend on the number of lines.
		 */
		
		List<FontData> fontDataList = new ArrayList<FontData>();
		
		// Prepare and create the line breaks.
		String text = content.replace("\\n", "\n");
		fontDataList.add(font);
		// Measures with fontDataList.get(0) rather than font. The shrink loop replaces that
		// element, so the rewrap uses the new size, while the anonymous class could not see a
		// reassigned local.
		ITextWidth textWidth = new ITextWidth() {
			
			@Override
			public int textWidth(String text) {
				return fontDataList.get(0).getStringWidth(text);
			}
		};
		List<String> lines = WordWrapper.wordwrap(text, frameWidth - 2 * 2000, textWidth);
		
		// Point size times 1000, the same unit as the 2000 margin.
		double lineSpacing = font.getPointSize() * 1000 * LINE_SPACING_MULTILINE;
		
		// Checks the field's own font, not the size assumed for drawing. Only an unspecified size
		// is shrunk.
		if (textfield.getFont().getPointSize() == 0.0) {
			/*
			 * Font size is undefined so we have to calculate the font size
			 * (by a loop...) so that all lines fit into the height of the 
			 * control.
			 */
			double lineAreaHeight = lineSpacing * lines.size() + 2000;

			// Reduces the size by 0.1 pt per step and rewraps each time, because a smaller font
			// can reduce the line count. The extra 2000 reserves a top margin.
			while (lineAreaHeight > frameHeight && font.getPointSize() - 0.1 > 0) {
				font = font.getModifiedSize(font.getPointSize() - 0.1);
				fontDataList.set(0, font);
				lines = WordWrapper.wordwrap(text, frameWidth - 2 * 2000, textWidth);

				lineSpacing = font.getPointSize() * LINE_SPACING_MULTILINE * 1000;
				lineAreaHeight = lineSpacing * lines.size() + 2000;
			}
		}

		for (int i = 0; i < lines.size(); ++i) {
		    // The baseline of line i lies (i + 1) line spacings below the top. The text is
		    // anchored at its lower left.
		    int textPosY = (int) Math.round(yPos + lineSpacing * (i + 1));
		    int textPosX = calculateTextPosX(textfield, lines.get(i), font);
		    device.drawString(textPosX, textPosY, 0, (int) Math.round(lineSpacing), new TextStartPosition('L', 'L'), 
		    		0, DEFAULT_CHARACTER_SPACING, font, new String[] {lines.get(i)});
		}
	}
	
	/**
	 * Draw normal text (single line).
	 */
	private void drawText(Device device, Textfield textfield, FontData font) {
		String content = textfield.getText();
		String text = textfield.isMultiline() ? content : content.replace("\\n", " ");

		int xPos = getPosX();
		int yPos = getPosY();
		int width = getWidth();
		int frameHeight = getHeight();
		
		// Positions the text using the original field text.
		int textPosX = calculateTextPosX(textfield, textfield.getText(), font);
		int textPosY = yPos + frameHeight / 2 - font.getCharHeight('A') / 2;
		int sangL = frameHeight;
		char sangH = 'L';
		char sangV = 'U';
		// The text is also clipped to the field rectangle.
		device.drawString(textPosX, textPosY, 0, sangL, new TextStartPosition(sangH, sangV), 
				              0, DEFAULT_CHARACTER_SPACING, font, new String[] {text}, new Rectangle(xPos, yPos, width, frameHeight));
	}

	/**
	 * Calculate x position for text.
	 */
	private int calculateTextPosX(Textfield textfield, String text, FontData font) {
		    /*
		     * The x-position is based on the absolute position of this element.
		     */
		int xPos = getPosX();
		// Comb fields get no alignment shift here, because drawCombText places each character
		// itself.
		if (!textfield.isComb()) {
			// 1 = center, 2 = right, otherwise left
			switch(textfield.getAlignment()) {
				case 1:
					// Centering uses the full width with no inset. Right and left alignment keep a
					// 2000 inset from the edge.
					xPos += getWidth() / 2 - font.getStringWidth(text) / 2; 
					break;
				case 2:
					xPos += getWidth() - font.getStringWidth(text) - 2000;
					break;
				default:
					xPos += 2000;
					break;
			}
		}
		return xPos;
	}
}
