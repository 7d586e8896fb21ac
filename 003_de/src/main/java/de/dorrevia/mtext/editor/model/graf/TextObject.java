/*
 * Holds a graphic text object whose lines mix literal strings and variables, resolves them into
 * display strings, and keeps a bounding box derived from font metrics, text attributes,
 * start-position offsets and rotation. Each TextLine keeps its raw parts and a resolved-string
 * list; resolveVariables rebuilds that list and resolveDelayedVariables overwrites single entries
 * by index, so it depends on the first having run. Constructors scale the font to the attribute
 * height and compute the bounding box, which is recomputed when a line is added or the font is
 * updated. Copies made by the copy constructor and getTransformed share the same line list.
 */
package de.dorrevia.mtext.editor.model.graf;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DelayedVariable;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.FontManager;
import de.dorrevia.mtext.editor.model.MGrafDocumentReader;
import de.dorrevia.mtext.editor.model.NoHyphenationMarkerPosition;
import de.dorrevia.mtext.editor.model.Variable;
import de.dorrevia.mtext.editor.model.graf.Geometry.Matrix2DHfloat;
import de.dorrevia.mtext.editor.model.graf.Geometry.Transformation2Dfloat;
import de.dorrevia.mtext.editor.model.graf.Geometry.Vector2Dfloat;
import de.dorrevia.mtext.editor.model.graf.Geometry.Vector2Dint;

import static de.dorrevia.mtext.editor.model.graf.Geometry.Matrix2DHfloat.IdentityMatrix;
import static de.dorrevia.mtext.editor.model.graf.Geometry.vectorTransform;
import static de.dorrevia.mtext.editor.model.graf.Geometry.vectorTransformSize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TextObject extends GrafObject implements FontUpdater {

	private TextAttributes mAttribs;
	private FontData mFont;
	private final TextStartPosition mTSP;

	private int mTextWidth;
	private int mTextHeight;
	/**
	 * Returned directly by getLines and handed unchanged to the copy constructor and
	 * getTransformed, so changes through one object show in the others.
	 */
	private List</*TXL*/TextLine> mLines;

	private FontInformation mFontInformation;

	public static class TextLine {
		/**
		 * Parts must be String or Variable: resolveVariables casts every non-Variable part to
		 * String.
		 */
		private List /*Object*/ mLineParts = new ArrayList();
		/**
		 * After resolveVariables this list has one entry per raw part at the same index, which
		 * resolveDelayedVariables relies on when it calls set(i, ...).
		 */
		private List<String> mResolvedLineParts = new ArrayList<String>();
		/**
		 * Lets repeated resolveDelayedVariables calls skip variables already filled in; cleared
		 * again by resolveVariables.
		 */
		private List<DelayedVariable> mAlreadyResolvedDelayedVariables = new ArrayList<DelayedVariable>();

		public void addPart(Object part) {
			mLineParts.add(part);
		}

		/**
		 * Stays empty until resolveVariables has run for this line.
		 */
		public String getResolvedText() {
			StringBuffer buff = new StringBuffer();
			for (Object part : mResolvedLineParts) {
				buff.append(part);
			}
			return buff.toString();
		}

		protected void resolveVariables() {
			mResolvedLineParts.clear();
			mAlreadyResolvedDelayedVariables.clear();
			for (Object part : mLineParts) {
				String partString = "";
				if (part instanceof Variable) {
					// A Variable without a parent still adds an empty string, keeping the index
					// alignment with mLineParts.
					if (((Variable) part).getParent() != null) {
						partString = decodeSpecialChars(((Variable) part).getFormattedValue());
					}
				} else {
					partString = (String) part;
				}
				mResolvedLineParts.add(partString);
			}
		}

		/**
		 * A null name resolves every pending delayed variable in the line; a non-null name
		 * resolves only those whose name matches.
		 */
		protected void resolveDelayedVariables(int documentPosition, String delayedVariableName) {
			for (int i=0; i<mLineParts.size(); i++) {
				// check for DelayedVariables
				if (mLineParts.get(i) instanceof DelayedVariable) {
					DelayedVariable delayedVariable = (DelayedVariable)mLineParts.get(i);
					if ( ! mAlreadyResolvedDelayedVariables.contains(delayedVariable)) {
						if ((delayedVariableName != null && delayedVariableName.equals(delayedVariable.getName().getName())) || delayedVariableName == null) {
							delayedVariable.resolve(documentPosition, NoHyphenationMarkerPosition.NONE);
							mResolvedLineParts.set(i, decodeSpecialChars(delayedVariable.getValue()));
							mAlreadyResolvedDelayedVariables.add(delayedVariable);
						}
					}
				}
			}
		}

		/**
		 * Replaces each "<A" + hex digits + ">" with the char given by MGrafDocumentReader.hex2int
		 * of the digits and copies any other text unchanged. Example: "a<Az" reaches the hex state
		 * with no digits, then 'z' takes the default branch and "<Az" is written back, so the text
		 * is unchanged.
		 */
		private String decodeSpecialChars(String text) {
			// Text without "<A" is returned as is, skipping the state machine.
			if (text.contains("<A")) {
				StringBuffer result = new StringBuffer();
				int idx = 0;
				final int STATE_TEXT = 0;
				final int STATE_LESS_THAN = 1;
				final int STATE_HEX = 4;
				int state = STATE_TEXT;
				String sHex = "";
				while (idx < text.length()) {
					char c = text.charAt(idx);
					switch (state) {
					case STATE_TEXT:
						if (c == '<') {
							state = STATE_LESS_THAN;
						} else {
							result.append(c);
						}
						break;
					case STATE_LESS_THAN:
						if (c == 'A') {
							sHex="";
							state = STATE_HEX;
						} else if (c == '<') {
							result.append("<");
						} else {
							result.append("<");
							result.append(c);
							state = STATE_TEXT;
						}
						break;
					case STATE_HEX:
						// Digits are collected with no length limit until a non-hex char ends the
						// escape.
						if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) { // Hex digit
							sHex = sHex + c;
						} else {
							switch (c) {
							// A '<' inside an open escape writes out the pending "<A" and digits,
							// then starts a new escape attempt.
							case '<':
								result.append("<A");
								result.append(sHex);
								state = STATE_LESS_THAN;
								break;
							case '>':
								int iHex = MGrafDocumentReader.hex2int(sHex);
								result.append((char) iHex);
								state = STATE_TEXT;
								break;
							default:
								result.append("<A");
								result.append(sHex);
								result.append(c);
								state = STATE_TEXT;
							}
						}
						break;
					}
					idx++;
				}
				// Input that ends inside an escape, such as "x<A4", has the pending chars written
				// back literally, giving "x<A4".
				switch (state) {
				case STATE_LESS_THAN:
					result.append('<');
					break;
				case STATE_HEX:
					result.append("<A");
					result.append(sHex);
					break;
				}
				return result.toString();
			}
			return text;
		}

		public List<String> getResolvedLineParts() {
			return mResolvedLineParts;
		}

		public void setResolvedLineParts(List<String> resolvedLineParts) {
			mResolvedLineParts = resolvedLineParts;
		}
	}

	/**
	 * Builds a new FontInformation from the font, so font information set through
	 * setFontInformation on the source is not carried over; TSP and line list are shared.
	 */
	public TextObject(TextObject textObject) {
		this(textObject.getTextAttributes(), textObject.getFont(), textObject.getTSP(), textObject.getLines());
	}

	public TextObject(TextAttributes attribs, FontData font, TextStartPosition tsp, List<TextLine> lines) {
		this(attribs, new FontInformation(font), font, tsp, lines);
	}

	public TextObject(TextAttributes attribs, FontInformation fontInformation, FontData font, TextStartPosition tsp, List<TextLine> lines) {
		super(new BoundingBox());
		// The attribute height is in twips and becomes the font size in points.
		double size = Constants.twipsToPoint(attribs.getHeight());
		mFontInformation = fontInformation.getModified(null, null, null, size, null, null, null, null, null, null, null);
		// The font may be null: getColor then returns null, the width falls back to the attribute
		// width and the descender is 0.
		if (font != null) {
			mFont = font.getModifiedSize(size);
		}

		mAttribs = attribs;
		mTSP = tsp;
		mLines = lines;

		// Lines passed in are not resolved here, so their measured width uses whatever resolved
		// parts they already hold.
		resizeBoundingBox();
	}

	public TextObject(TextAttributes attribs, FontData font, TextStartPosition tsp) {
		this(attribs, font, tsp, new ArrayList());
	}

	public TextObject(TextAttributes attribs, FontInformation fontInformation, FontData font, TextStartPosition tsp) {
		this(attribs, fontInformation, font, tsp, new ArrayList());
	}

	public Color getColor() {
		return mFont != null ? mFont.getColor() : null;
	}

	public FontData getFont() {
		return mFont;
	}

	public TextStartPosition getTSP() {
		return mTSP;
	}

	// Returns the position in document coordinates
	public Vector2Dint getPosition() {
		return mAttribs.getPosition();
	}

	public Vector2Dint getSize() {
		return mAttribs.getSize();
	}

	public int getWidth() {
		return mAttribs.getWidth();
	}

	/**
	 * @return line height in document coordinates (twips)
	 */
	public int getLineHeight() {
		return mTextHeight;
	}

	public int getRotation() {
		return mAttribs.getRotation();
	}

	public int getCharacterSpacing() {
		return mAttribs.getCharacterSpacing();
	}

	public void addTextLine(TextLine line) {
		if (mLines == null) {
			mLines = new ArrayList();
		}
		// The new line is resolved before the box is resized, so its width counts.
		mLines.add(line);

		// Resolve variables for this line
		line.resolveVariables();

		// Resize the bounding box for the new line
		resizeBoundingBox();
	}

	public void addTextLine(String text) {
		TextLine line = new TextLine();
		line.addPart(text);
		addTextLine(line);
	}

	/**
	 * Unlike addTextLine, neither resolves the new lines nor resizes the bounding box; mLines must
	 * be non-null.
	 */
	public void addAll(ArrayList lines) {
		mLines.addAll(lines);
	}

	public String[] getText() {
		List<String> result = new ArrayList<String>();

		for (TextLine line : mLines) {
			result.add(line.getResolvedText());
		}

		return result.toArray(new String[result.size()]);
	}

	public List<TextLine> getLines() {
		return mLines;
	}

	public int getLineCount() {
		return mLines.size();
	}

	public void resolveVariables() {
		for (TextLine line : mLines) {
			line.resolveVariables();
		}
	}

	public void resolveDelayedVariables(int documentPosition, String delayedVariableName) {
		for (TextLine line : mLines) {
			line.resolveDelayedVariables(documentPosition, delayedVariableName);
		}
	}

	@Override
	public GrafObjectType getType() {
		return GrafObjectType.TEXT;
	}

	@Override
	/**
	 * Returns a new text object transformed by the given matrix.
	 */
	public GrafObject getTransformed(Matrix2DHfloat matrix) {
		// The identity matrix returns this object itself, not a copy.
		if (IdentityMatrix.equals(matrix)) return this;

		Vector2Dint newPos = vectorTransform(getPosition(), matrix);
		Vector2Dint size = new Vector2Dint(getSize().x(), getSize().y());
		// Position and size are transformed separately; rotation and character spacing are copied
		// unchanged.
		Vector2Dint newSize = vectorTransformSize(size, matrix);

		TextAttributes attribs = new TextAttributes(newPos.x(), newPos.y(), newSize.x(), newSize.y(),
				getRotation(), getCharacterSpacing());
		TextObject result = new TextObject(attribs, getFontInformation(), getFont(), getTSP(), mLines);
		return result;
	}

	public FontInformation getFontInformation() {
		return mFontInformation;
	}

	/**
	 * Result is the largest of the attribute width and every line width. With non-zero spacing a
	 * line is length times spacing, e.g. 10 chars at 120 gives 1200, without asking the font.
	 */
	protected int refreshTextWidth() {
		mTextWidth = getWidth();
		// Check for longer lines
		if (mFont != null) {
			for (int i=0; i<getLineCount(); i++) {
				String line = mLines.get(i).getResolvedText();

				int w;
				int charSpacing = mAttribs.getCharacterSpacing();
				if (charSpacing == 0) {
					w = mFont.getStringWidth(line);
				} else {
					w = line.length() * charSpacing;
				}
				if (w > mTextWidth) {
					mTextWidth = w;
				}
			}
		}
		return mTextWidth;
	}

	protected int refreshTextHeight() {
		mTextHeight = mAttribs.getHeight();
		// The text only uses the font ascent when the attribute height is 0; with no font it stays
		// 0 before padding.
		if (mTextHeight == 0) {	// 0: use the font's ascent
			if (mFont != null) {
				mTextHeight = mFont.getAscent();
			}
		}
		// Fonts above 8 points get 2 points of padding converted to twips, fonts up to 8 points
		// get 1.
		if (mFontInformation.getPointSize() > 8) {
			mTextHeight += Constants.pointToTwips(2.0);	// add 2 points
		} else {
			mTextHeight += Constants.pointToTwips(1.0);	// add 1 point for text sizes up to 8 points
		}
		return mTextHeight;
	}

	protected int getTextWidth() {
		return mTextWidth;
	}

	/**
	 * Reads the cached mTextWidth and mTextHeight, so refreshTextWidth and refreshTextHeight must
	 * run first, as resizeBoundingBox does. Horizontal id 8 shifts left by half the width (3000
	 * gives -1500), 12 by the full width; vertical ids 2 and 3 do the same with the line height.
	 * Other ids give an offset of 0.
	 */
	protected Vector2Dfloat getStartPositionPoint() {
		int lineWidth = getTextWidth();
		int lineHeight = getLineHeight();
		int xOffs = 0;
		switch (mTSP.getHorizontal().getId()) {
		case 4:
			xOffs = 0;
			break;
		case 8:
			xOffs = -lineWidth / 2;
			break;
		case 12:
			xOffs = -lineWidth;
			break;
		}
		int yOffs = 0;
		switch (mTSP.getVertical().getId()) {
		case 1:
			yOffs = 0;
			break;
		case 2:
			yOffs = -lineHeight / 2;
			break;
		case 3:
			yOffs = -lineHeight;
			break;
		}
		return new Vector2Dfloat(xOffs, yOffs);
	};

	public void resizeBoundingBox() {
		int w = refreshTextWidth();
		int h = refreshTextHeight();
		// Total height is line height times line count plus the descender, e.g. 240 * 3 + 60 =
		// 780.
		int th = h*getLineCount() + getDescender();

		// The bounding box is first resized using the start position for the
		// upper left corner of the bounding box

		Vector2Dfloat bbpos = getStartPositionPoint();
		int x = (int)bbpos.x();
		int y = (int)bbpos.y();
		Vector2Dint[] bbPoints = {
			new Vector2Dint(x, y),
			new Vector2Dint(x+w, y),
			new Vector2Dint(x+w, y+th),
			new Vector2Dint(x+0, y+th)
		};

		// Now the bounding box will be transformed by the text attribute's position and rotation.

		Vector2Dfloat pos = new Vector2Dfloat(mAttribs.getPosition().x(),
				mAttribs.getPosition().y());
		Vector2Dfloat scale = new Vector2Dfloat(1, 1);
		// Scale stays 1; the rotation is negated before building the matrix that moves the corners
		// to the attribute position.
		Transformation2Dfloat transform = new Transformation2Dfloat(
				pos, scale, -mAttribs.getRotation());
		Matrix2DHfloat m = transform.getMatrix();

		// The box is rebuilt from scratch as the union of the four transformed corners, so a
		// rotated text gets a box that encloses all its corners.
		mBoundingBox = new BoundingBox();
		for (int i=0; i<4; i++) {
			bbPoints[i] = vectorTransform(bbPoints[i], m);
			mBoundingBox = mBoundingBox.getUnion(bbPoints[i]);
		}
	}

	private int getDescender() {
		// The descent of 'j' is the sample for how far text reaches below the baseline.
		return mFont != null ? mFont.getCharDescent('j') : 0;
	}

	public TextAttributes getTextAttributes() {
		return mAttribs;
	}

	/**
	 * Neither reloads the font nor resizes the box; updateFont does both.
	 */
	public void setFontInformation(FontInformation fontInformation) {
		mFontInformation = fontInformation;
	}

	public void updateFont(FontManager fontManager) {
		updateFont(fontManager, null);
	}

	@Override
	public void updateFont(FontManager fontManager, Map<String, String> fontNameAliases) {
		if (fontNameAliases != null) {
			// The alias map is keyed by font family; a found name replaces the first two font-name
			// fields of the font information.
			String resolvedFontName = fontNameAliases.get(getFontInformation().getFontFamily());
			if (resolvedFontName != null) {
				setFontInformation(getFontInformation().getModified(resolvedFontName, resolvedFontName, null, null, null, null, null, null, null, null, null));
			}
		}
		// The box is resized afterwards because the new font changes widths, ascent and descender.
		mFont = fontManager.getFont(getFontInformation());
		resizeBoundingBox();
	}

	/**
	 * Neither rescales the font to the new height nor resizes the bounding box.
	 */
	public void setTextAttributes(TextAttributes textAttr) {
		mAttribs = textAttr;
	}
}
