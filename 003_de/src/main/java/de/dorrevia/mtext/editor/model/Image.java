/*
 * Models one embedded picture as a single-offset leaf in a document section, holding its
 * placement, size, rotation, visibility and wrapping settings. Placement and size are kept both in
 * twips and in character-line units: setImageProperties turns incoming values into twips through
 * ImageUpdater before storing them, and getImageSize fills in any missing dimension from the image
 * data's aspect ratio. Edits that only make sense for text are refused or do nothing. Deleting can
 * shrink or clear the enclosing section's attachment page range. getMTextOutputString writes the
 * state back out as a command line.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpPageObjectImageData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;

/**
 * Represents an image.<br>
 */
public class Image extends AbstractSectionContent implements ImageInfo, Element, SetableParentedElement,
		DocumentSectionElement, HasBindProperties {

	/** Absolute coordinates of the upper left image corner.<br> */
	private Point mPosition;

	/** Coordinates of the upper left image corner in character lines.<br> */
	private Point mPositionCL;

	/** Flag: position is relative to the current paragraph.<br> */
	private boolean mPositionRelativeX;

	/**
	 * Coordinate for vertical position.<br>
	 * Default is {@link de.dorrevia.mtext.editor.model.Anchor.Vertical#ABSOLUTE}.<br>
	 * 
	 * @see Anchor.Vertical
	 */
	private Anchor.Vertical mVerticalAnchor = Anchor.Vertical.ABSOLUTE;

	/** Flag: draw a border around image.<br> */
	private boolean mBordered;

	/** Absolute image size in twips.<br> */
	private Point mImageSize;

	/** Image size in character lines.<br> */
	private Point mImageSizeCL;

	/** Rotation.<br> */
	private int mRotation;

	/**
	 * The image data.<br>
	 */
	private final ImageData mImageData;

	/** Flag: fixed image size (no scaling).<br> */
	private boolean mSizeFix;

	/**
	 * Height of the image line.<br>
	 */
	private int mLineHeight;

	/**
	 * Descent of the image line.<br>
	 */
	private int mLineDescent;

	/** Flag: rendering error on the image.<br> */
	private boolean mRenderingError;

	/** Flag if image is hidden. */
	private boolean mHidden = false;

	/** optional description of the picture. */
	private String mDescription;

	/** optional layer */
	private ImageLayer mLayer;

	/** wrapping related properties */
	private final ImagePropertyMap mWrapProperties = new ImagePropertyMap();

	/**
	 * Default delimiter used by formatApposString to quote a value; a value that contains it is
	 * quoted with QUOTE instead.
	 */
	private static final String APPOS = "'"; //$NON-NLS-1$

	/**
	 * Other delimiter, used when the value itself contains APPOS; every occurrence of it is then
	 * removed from the value.
	 */
	private static final String QUOTE = "\""; //$NON-NLS-1$

	/**
	 * Fixed at construction and handed on to the undo record made by newUndoDeleteOperation, so a
	 * restored image keeps the same flag.
	 */
	private final boolean mBarcodeDefinition;

	/**
	 * Creates an image.<br>
	 * 
	 * @param document
	 *            the document where the image is located.<br>
	 * @param parent
	 *            the document section containing the image.<br>
	 * @param imageData
	 *            the image data.<br>
	 * @param lineHeight
	 *            the line height.<br>
	 * @param lineDescent
	 *            the line descent.<br>
	 * @param barcodeDefinition
	 *            whether the image is a barcode definition.<br>
	 */
	public Image(final Document document, final AbstractDocumentSection parent, final ImageData imageData,
			final int lineHeight, final int lineDescent, boolean barcodeDefinition) {
		// Setting mElement to this makes the element view of this part the image itself, so it is
		// the object reported to element-based callers.
		super(document, parent);
		mElement = this;
		mImageData = imageData;
		mLineHeight = lineHeight;
		mLineDescent = lineDescent;
		// Default wrapping is THROUGH with no breaks, so getBreakBefore and getBreakAfter report
		// NONE and getMTextOutputString leaves out all wrap parameters until other values are
		// applied.
		mWrapProperties.setWrap(ImageProperty.Wrap.THROUGH);
		mWrapProperties.setBreakAfter(BreakType.NONE);
		mWrapProperties.setBreakBefore(BreakType.NONE);
		mBarcodeDefinition = barcodeDefinition;
	}

	/**
	 * Returns the stored twips position, or null when no position has been applied since
	 * construction.
	 */
	public Point getPosition() {
		return mPosition;
	}

	/**
	 * Set the absolute position.<br>
	 * <b>Note: position is only set, if is not <code>null</code></b>
	 * 
	 * @param position
	 *            the position.<br>
	 */
	void intSetPosition(final Point position) {
		// A null argument leaves the current position in place, so setImageProperties can pass
		// properties that were not supplied without wiping stored values.
		if (position != null) {
			mPosition = (Point) position.clone();
		}
	}

	/**
	 * Set the character line position.<br>
	 * <b>Note: position is only set, if is not <code>null</code></b>
	 * 
	 * @param positionCL
	 *            the position.<br>
	 */
	void intSetPositionCL(final Point positionCL) {
		// Same null rule as intSetPosition: an absent character-line position keeps the one
		// already stored.
		if (positionCL != null) {
			mPositionCL = (Point) positionCL.clone();
		}
	}

	/**
	 * @return position is relative to the current paragraph.<br>
	 */
	public boolean isPositionRelativeX() {
		return mPositionRelativeX;
	}

	/**
	 * @return vertical position relative to what.
	 */
	public Anchor.Vertical getVerticalAnchor() {
		return mVerticalAnchor;
	}

	/**
	 * @return if image is drawn in fixed size.<br>
	 */
	public boolean isFix() {
		return mSizeFix;
	}

	/**
	 * set if image is displayed in fixed size.<br>
	 * 
	 * @param val
	 *            the flag.<br>
	 */
	public void setFix(final boolean val) {
		mSizeFix = val;
	}

	/**
	 * @return the height of the image line.<br>
	 */
	public int getLineHeight() {
		return mLineHeight;
	}

	/**
	 * @return the descent of the image line.<br>
	 */
	public int getLineDescent() {
		return mLineDescent;
	}

	/**
	 * @return how the line wraps around the image.<br>
	 */
	public ImageProperty.Wrap getWrap() {
		return mWrapProperties.getWrap();
	}

	/**
	 * @return value for the bottom area of the image.<br>
	 */
	public int getBottom() {
		Integer res = mWrapProperties.getBottom();
		return res == null ? 0 : res.intValue();
	}

	/**
	 * Sets the fixed image size flag.<br>
	 * <b>Note: flag is only set, if not <code>null</code></b>
	 * 
	 * @param sizeFix
	 *            the flag.<br>
	 */
	public void intSetSizeFix(final Boolean sizeFix) {
		// The Boolean wrapper lets a property map report "not supplied" as null; only real values
		// replace the flag.
		if (sizeFix != null) {
			mSizeFix = sizeFix;
		}
	}

	/**
	 * Sets the bordered flag.<br>
	 * <b>Note: flag is only set, if not <code>null</code></b>
	 * 
	 * @param value
	 *            the flag.<br>
	 */
	void intSetBordered(final Boolean value) {
		if (value != null) {
			mBordered = value;
		}
	}

	/**
	 * Sets the position relative flag.<br>
	 * <b>Note: flag is only set, if not <code>null</code></b>
	 * 
	 * @param positionRelative
	 *            the flag.<br>
	 */
	void intSetPositionRelativeX(final Boolean positionRelative) {
		if (positionRelative != null) {
			mPositionRelativeX = positionRelative;
		}
	}

	@Override
	public Point getImageSize() {
		// Both start at zero, so when the size is fixed or none is stored, the code below falls
		// back to the pixel size of the image data.
		int imageSizeX = 0;
		int imageSizeY = 0;
		if (!isFix() && mImageSize != null) {
			imageSizeX = mImageSize.getX();
			imageSizeY = mImageSize.getY();
		}
		// Only when both stored dimensions are positive is the stored Point returned unchanged; a
		// zero or negative dimension means it must be derived.
		if (imageSizeX > 0 && imageSizeY > 0) {
			return mImageSize;
		}
		int imageDataX;
		int imageDataY;
		// A negative rotation gets 360 added once, so -90 is handled as 270 and both count as a
		// quarter turn.
		int rotation = mRotation;
		if (rotation < 0) {
			rotation += 360;
		}
		// For a quarter turn the data's width and height swap roles: 400 wide by 200 high at 90
		// degrees is laid out as 200 by 400.
		if (rotation % 180 == 90) {
			imageDataX = mImageData.getHeight();
			imageDataY = mImageData.getWidth();
		} else {
			imageDataX = mImageData.getWidth();
			imageDataY = mImageData.getHeight();
		}
		// if neither image size x nor image size y is set, you do not have
		// to
		// bother about the aspect ratio
		if (imageSizeX <= 0 && imageSizeY <= 0) {
			return new Point(imageDataX, imageDataY);
		}
		// The missing dimension is scaled to keep the data's aspect ratio. With data 200 by 400
		// and a stored size of 0 by 800, x becomes round(200 * 800 / 400) = 400.
		if (imageSizeX <= 0) {
			imageSizeX = (int) Math.round((double) imageDataX * imageSizeY / imageDataY);
		}
		if (imageSizeY <= 0) {
			imageSizeY = (int) Math.round((double) imageDataY * imageSizeX / imageDataX);
		}
		return new Point(imageSizeX, imageSizeY);
	}

	public Point getImageSizeCL() {
		// When the size is not fixed and no character-line size is stored yet, it is derived from
		// the twips size and line height and kept for later calls; with a fixed size the stored
		// value, possibly null, is returned as it is.
		if (!mSizeFix && mImageSizeCL == null) {
			mImageSizeCL = ImageUpdater.updateSizeMText(mImageSize, mImageSizeCL, mSizeFix, mLineHeight);
		}
		return mImageSizeCL;
	}

	Object getProperty(ImageProperty property){
		// Maps a property's numeric ident to the field that holds it; any ident not listed here is
		// looked up in the wrap property map, which also answers for idents that are not stored in
		// dedicated fields.
		switch(property.getIdent()){
			case 1 : return mPosition;
			case 2 : return mPositionCL;
			case 3 : return mImageSize;
			case 4 : return mImageSizeCL;
			case 5 : return mPositionRelativeX;
			case 6 : return mVerticalAnchor;
			case 7 : return mSizeFix;
			case 8 : return mBordered;
			case 9 : return mRotation;
			// The size unit is not stored; it is derived from the fixed-size flag, so FIX when
			// fixed and CL otherwise.
			case 10 : return (mSizeFix ? ImageProperty.SizeUnit.FIX : ImageProperty.SizeUnit.CL);
			case 11 : return mHidden;
			case 25 : return mDescription;
			case 27 : return getLink();
			case 28 : return mLayer;
		}
		return mWrapProperties.get(property);
	}

	/**
	 * Set the image properties.<br>
	 * 
	 * @param properties
	 *            the properties.<br>
	 * @param undoable
	 *            whether an undo operation is recorded.<br>
	 */
	public void setImageProperties(final ImagePropertyMap properties, boolean undoable) {
		// Old values are captured before anything changes, and only for the keys in the incoming
		// map, so undo restores exactly the properties this call overwrites.
		if (undoable){
			UndoManager um = getDocument().getUndoManager();
			ImagePropertyMap oldProperties = new ImagePropertyMap();
			HashMap newMap = properties.toHashMap();
			Iterator iter = newMap.keySet().iterator();
			while (iter.hasNext()) {
				ImageProperty prop = (ImageProperty) iter.next();
				oldProperties.put(prop, getProperty(prop));
			}
			UndoSetImageProperties undo = new UndoSetImageProperties(getStartOffset(), oldProperties,
					new ImagePropertyMap(newMap));
			um.addUndo(undo);
		}
		// New properties may resolve an earlier rendering problem, so the error flag is cleared
		// and left for rendering to set again.
		mRenderingError = false;
		Boolean positionRelativeX = properties.getPositionRelativeX();
		Anchor.Vertical verticalAnchor = properties.getVerticalAnchor();
		// Anchor, horizontal relativity and fixed size fall back to the current values when not
		// supplied, because the twips conversion below needs a complete set to interpret the
		// character-line values.
		if (verticalAnchor == null) {
			verticalAnchor = mVerticalAnchor;
		}
		boolean relX = (positionRelativeX == null ? mPositionRelativeX : positionRelativeX.booleanValue());

		Boolean sizeFix = properties.getSizeFix();
		boolean fix = (sizeFix == null ? mSizeFix : sizeFix.booleanValue());
		Point positionCL = properties.getPositionCL();
		Point sizeCL = properties.getSizeCL();
		Point position = properties.getPosition();
		Point size = properties.getSize();
		// With no character-line size given, a non-fixed image whose size unit is not MGRAF gets
		// the marker size (-1, -1) passed to the conversion in place of null.
		if (sizeCL == null && !fix && !ImageProperty.SizeUnit.MGRAF.equals(properties.getSizeUnit())) {
			sizeCL = new Point(-1, -1);
		}
		// Twips position and size are recomputed from the character-line values and line height
		// before storing, so both representations come from the same inputs.
		position = ImageUpdater.updatePositionTwips(position, positionCL, relX, verticalAnchor, fix, mLineHeight);
		size = ImageUpdater.updateSizeTwips(size, sizeCL, fix, mLineHeight);
		intSetDescription(properties.getDescription());
		intSetPosition(position);
		intSetPositionCL(positionCL);
		// The raw Boolean is passed here, not the resolved relX, so an absent value leaves the
		// flag untouched; the anchor, by contrast, is always assigned its resolved value.
		intSetPositionRelativeX(positionRelativeX);
		mVerticalAnchor = verticalAnchor;
		intSetImageSizeCL(sizeCL);
		intSetImageSize(size);
		intSetSizeFix(sizeFix);
		intSetBordered(properties.getBordered());
		intSetRotation(properties.getRotation());
		intSetHidden(properties.getHidden());
		intSetLayer(properties.getLayer());

		// Each wrap-related property is copied only when present in the incoming map, so absent
		// keys keep their earlier values.
		applyWrapProperty(ImageProperty.WRAP, properties);
		applyWrapProperty(ImageProperty.BOTTOM, properties);
		applyWrapProperty(ImageProperty.BREAK_BEFORE, properties);
		applyWrapProperty(ImageProperty.BREAK_AFTER, properties);
		applyWrapProperty(ImageProperty.BIND_NEXT, properties);
		applyWrapProperty(ImageProperty.BIND_PREVIOUS, properties);
		applyWrapProperty(ImageProperty.MINIMUM_SPACE, properties);
		applyWrapProperty(ImageProperty.PREV_WIDOWS, properties);
		applyWrapProperty(ImageProperty.SPACE_AFTER_RESOLUTION, properties);
		applyWrapProperty(ImageProperty.SPACE_BEFORE_RESOLUTION, properties);
		applyWrapProperty(ImageProperty.ATTACHMENT_IMAGE_PAGE, properties);
		applyWrapProperty(ImageProperty.ROLE, properties);
		applyWrapProperty(ImageProperty.ID, properties);
		applyWrapProperty(ImageProperty.LINK, properties);

		// The parent section is only ever flagged, never unflagged, here; both flags reflect
		// values now stored on this image.
		if (isBindWithPrevious()) {
			((AbstractDocumentSection) getParent()).setHasBindWithPrevious(true);
		}
		if (mWrapProperties.getPrevWidows() != null) {
			((AbstractDocumentSection) getParent()).setHasPrevWidows(true);
		}
		// Listeners are notified once, after every field has been updated.
		firePartChanged();
	}

	private void intSetLayer(final ImageLayer layer) {
		if (layer != null) {
			mLayer = layer;
		}
	}

	private void intSetDescription(final String description) {
		if (description != null) {
			mDescription = description;
		}
	}

	/**
	 * A null value counts as "not supplied" and leaves the stored entry alone, so this method
	 * never removes a wrap property.
	 */
	private void applyWrapProperty(ImageProperty property, ImagePropertyMap properties) {
		Object value = properties.get(property);
		if (value != null) {
			mWrapProperties.put(property, value);
		}
	}

	private void intSetHidden(final Boolean hidden) {
		if (hidden != null) {
			mHidden = hidden;
		}
	}

	private void intSetRotation(final Integer rotation) {
		if (rotation != null) {
			mRotation = rotation;
		}
	}

	/**
	 * Sets the absolute image size.<br>
	 * <b>Note: size is only set, if not <code>null</code></b>
	 * 
	 * @param size
	 *            the size.<br>
	 */
	public void intSetImageSize(final Point size) {
		if (size != null) {
			// A new Point is built from the coordinates, so later changes to the caller's Point do
			// not reach the stored size.
			mImageSize = new Point(size.getX(), size.getY());
		}
	}

	/**
	 * Set the image size in character lines.<br>
	 * <b>Note: size is only set, if not <code>null</code></b>
	 * 
	 * @param sizeCL
	 *            the size.<br>
	 */
	void intSetImageSizeCL(final Point sizeCL) {
		if (sizeCL != null) {
			// Stores a new Point rather than the caller's instance, as intSetImageSize does.
			mImageSizeCL = new Point(sizeCL.getX(), sizeCL.getY());
		}
	}

	@Override
	public int getLength() {
		// An image occupies exactly one document offset, which is why the word and chunk methods
		// below report a span of length one.
		return 1;
	}

	@Override
	void insertLetter(final int position, final Letter letter) {
		// Text and other inline content cannot go inside an image; callers must insert next to it.
		throw new DocumentOperationException(this, "Cannot insert here"); //$NON-NLS-1$
	}

	@Override
	int insertString(final int position, final String s, final FontData font, boolean undoable) {
		throw new DocumentOperationException(this, "Cannot insert here"); //$NON-NLS-1$
	}

	void insertSpecialChar(final int position, final char c, final FontData font) {
		throw new DocumentOperationException(this, "Cannot insert here"); //$NON-NLS-1$
	}

	@Override
	void insertVariable(final int position, final VariableName name, final VariableValues values, final FontData font,
			String predefinedValue) {
		throw new DocumentOperationException(this, "Cannot insert here"); //$NON-NLS-1$
	}

	@Override
	FontData replaceWord(int position, final int deleteCount, final String word, boolean undoable) {
		// Returns null because an image holds no word to replace and has no font to report.
		return null;
	}

	@Override
	void insertCommand(final int position, final Command command, final FontData font) {
		throw new DocumentOperationException(this, "Cannot insert here"); //$NON-NLS-1$
	}

	@Override
	void insertProtectionMark(final int position, final ProtectionMark protection, final FontData font) {
		throw new DocumentOperationException(this, "Cannot insert here"); //$NON-NLS-1$
	}

	@Override
	AbstractDocumentPart.InsertImageResult insertImage(final int position, final ImageData imageData,
			final int lineHeight, final int lineDescent, final int[] inserted, final ImagePropertyMap properties,
			boolean isInModel, boolean barcodeDefinition) {
		// The new image is added at this image's own child index, which puts it in front of this
		// one in the section.
		final AbstractDocumentSection parent = getDocumentSection();
		final int offset = parent.getChildIndex(this);
		// The caller reads the number of inserted offsets from this array; a new image always adds
		// one.
		inserted[0] = 1;
		Image image = parent.internalAddImage(offset, imageData, lineHeight, lineDescent, barcodeDefinition);
		// Properties are applied without an undo entry because the insertion itself is what gets
		// recorded as undoable.
		image.setImageProperties(properties, false);
		return new AbstractDocumentPart.InsertImageResult(image);
	}

	@Override
	int delete(final int position, final int count, final UndoManager undoManager, boolean updateUserActionProperties) {
		// Starts at one for the image's own offset; a section removed below adds its length to
		// this count.
		int result = 1;
		UndoInsertImage undo = null;
		if (undoManager != null){
			// The undo snapshot is taken before removal, while getProperty and getStartOffset
			// still describe the image in place.
			undo = (UndoInsertImage)newUndoDeleteOperation(position);
			undoManager.addUndo(undo);
		}
		AbstractDocumentSection section = getDocumentSection();
		section.removeSectionChild(section.getChildIndex(this));
		if ( section instanceof DocumentSection){
			final DocumentSection ds = (DocumentSection)section;
			String url = ds.getAttachmentURL();
			Integer attachmentPage = (Integer) getProperty(ImageProperty.ATTACHMENT_IMAGE_PAGE);
			// Only images showing an attachment page, with page number above zero, affect the
			// section's attachment settings.
			if ( attachmentPage != null && attachmentPage.intValue() > 0 ){
				PageRange attachmentPages = ds.getAttachmentPageRange();
				if ( undo != null ){
					undo.addAttachmentProperty(DocumentSectionProperty.ATTACHMENT_PAGE_RANGE, attachmentPages);
				}
				// A missing range is treated as all pages, 1 through Integer.MAX_VALUE, before
				// pages are cut from it.
				if ( attachmentPages == null ){
					attachmentPages = new PageRange(1, Integer.MAX_VALUE);
				}
				// Removes everything from this image's page upward; for page 3 the span 3 through
				// Integer.MAX_VALUE is removed.
				PageRange removed = attachmentPages.remove(attachmentPage.intValue(), Integer.MAX_VALUE);
				ds.setAttachmentPageRange(removed);
				// When the section still names an attachment but no attachment page is visible any
				// more, the attachment is dropped.
				if ( ds.isAttachmentURLSet() && !ds.hasVisibleAttachment() ){
					// With undo recorded and nothing else visible in the section, the whole
					// section is deleted through the document and its length counted in the
					// result; otherwise only the attachment settings are cleared and the old URL
					// is kept for undo.
					if ( undo != null && !ds.hasVisibleContent() ){
						final Document d = ds.getDocument();
						final int offset = ds.getDocumentOffset();
						final int length = ds.getLength();
						result += d.delete(false, offset, length, true);
					} else {
						ds.setAttachmentURL(null);
						ds.setAttachmentPageRange(null);
						ds.setUseAttachmentPageSizes(null);
						if ( undo != null ){
							undo.addAttachmentProperty(DocumentSectionProperty.ATTACHMENT_URL, url);
						}
					}
				}
			}
			// A URL beginning with "~\" is passed to the document's embedded-attachment check,
			// which learns through its first argument whether undo is being recorded.
			if (url != null && url.startsWith("~\\")){ //$NON-NLS-1$
				getDocument().checkRemoveEmbeddedAttachment(undo != null, url, ds);
			}
		}
		return result;
	}

	@Override
	int joinWithNextSibling(final AbstractDocumentPart part, final int deleteOperationsCount, boolean deep, boolean undoable) {
		// Images never merge with neighbouring parts, so joins report zero operations and canJoin
		// checks report false.
		return 0;
	}

	@Override
	int joinWith(final AbstractDocumentPart part, final int deleteOperationsCount, boolean undoable) {
		return 0;
	}

	@Override
	boolean canJoinWith(final AbstractDocumentPart part) {
		return false;
	}

	@Override
	boolean canJoinWithNextSibling(final AbstractDocumentPart part) {
		return false;
	}

	@Override
	int getAsText(final int from, final int to, final boolean trimBlanks, final StringBuffer result,
			final String lineSeparator, final boolean filterForClipboard) {
		// Returns -1 and appends nothing, since an image has no text to contribute.
		return -1;
	}

	@Override
	Word getNextWord(final int startFrom, final boolean skipBlanks, final SpellcheckerEngine spell, final boolean forSpellcheck) {
		// Whatever the start position, the result covers the image's single offset with empty
		// text, so word navigation steps over the image as one unit.
		final int ofs = getStartOffset();
		return new Word(ofs, ofs + 1, "", 0, false, getDocument().getLocale()); //$NON-NLS-1$
	}

	@Override
	Word getPreviousWord(final int startFrom, final SpellcheckerEngine spell, final boolean forSpellcheck) {
		final int ofs = getStartOffset();
		return new Word(ofs, ofs + 1, "", 0, false, getDocument().getLocale()); //$NON-NLS-1$
	}

	@Override
	Word getNextTextChunk(final int startFrom) {
		final int ofs = getStartOffset();
		return new Word(ofs, ofs + 1, "", 0, false, getDocument().getLocale()); //$NON-NLS-1$
	}

	@Override
	Paragraph.SpellingError getSpellingErrorAt(final int index) {
		return null;
	}

	/**
	 * @return number of children.<br>
	 */
	@Override
	public int getChildCount() {
		return 0;
	}

	/**
	 * Returns the child at position.
	 * 
	 * @param position
	 *            the position.<br>
	 * @return the child.<br>
	 * @throws IndexOutOfBoundsException
	 *             always, as an image has no children.<br>
	 */
	@Override
	public Element getChild(final int position) throws IndexOutOfBoundsException {
		throw new IndexOutOfBoundsException("Image has no children"); //$NON-NLS-1$
	}

	/**
	 * Every position inside an image counts as visible.
	 */
	boolean isPositionVisible(final int position) {
		return true;
	}

	/**
	 * Paragraph formatting calls below leave the image unchanged; getters return defaults such as
	 * left alignment or null styles.
	 */
	@Override
	void setStyleAt(final int from, final int to, final ParagraphStyle style, final boolean checkAligned,
			final StyleDisplayInfo displayInfo, final Predicate<Paragraph> isCurrent, UndoStyleChange undo) {

	}

	@Override
	void setFontAt(final int from, final int to, final FontInformation font, final int targetFontStyles, final UndoFontChange undo) {

	}

	@Override
	void setAlignment(final int from, final int to, final ParagraphAlign alignment, boolean undoable) {

	}

	@Override
	void setTabs(final int from, final int to, final List<TabStop> tabs, boolean undoable) {

	}

	@Override
	ParagraphAlign getAlignmentAt(final int offsetFrom, final int offsetTo, final boolean calcRawValue) {
		return ParagraphAlign.ALIGN_LEFT;
	}

	@Override
	public ParagraphStyle getStyleAt(final int offset) {
		return null;
	}

	@Override
	ParagraphStyle getStyleAt(final int from, final int to) {
		return null;
	}

	@Override
	void getIndentsAt(final int from, final int to, final int indentType, final ParagraphIndents indents) {

	}

	@Override
	ParagraphIndents.SectionValuesUsed setIndentsAt(final int offsetFrom, final int offsetTo, final ParagraphIndents indents,
			boolean undoable) {
		// A new, empty result is returned because no section values are read or changed here.
		return new ParagraphIndents.SectionValuesUsed();
	}

	@Override
	void setParagraphProperties(final int offsetFrom, final int offsetTo, final HashMap properties, final HashMap propertiesSetFromModel,
			boolean undoable) {

	}

	@Override
	void getParagraphProperties(final int offsetFrom, final int offsetTo, final boolean common, final boolean calcDefaults,
			final HashMap result) {

	}

	@Override
	void getParagraphPropertyNames(final int offsetFrom, final int offsetTo, final boolean includeStyles, final Set<String> result) {

	}

	@Override
	void getParagraphProperty(final String property, final int offsetFrom, final int offsetTo, final List result) {

	}

	@Override
	void getParagraphPropertyValues(final int offsetFrom, final int offsetTo,
			final Set<String> properties, HashMap<String, Object> result) {
	}

	@Override
	void resetParagraphProperties(final int offsetFrom, final int offsetTo, boolean enforceDefaults, HashMap properties, HashMap propertiesSetFromModel, boolean undoable) {
	}

	@Override
	void setBox(final int from, final int to, final ParagraphBox box, boolean undoable) {

	}

	@Override
	void clearChangedAttributes(final int from, final int to, final FontInformation font) {

	}

	@Override
	void clearChangedBulletAttributes(final int from, final int to, final FontInformation font) {

	}

	Point findString(String pattern, SearchOptions options){
		// Search never finds a match inside an image.
		return null;
	}

	@Override
	void addSpellingError(final int documentOffset, final int length, final List<String> suggestions,
			final boolean isBlacklistError) {

	}

	@Override
	void removeSpellingError(final int documentOffset, final int length) {

	}

	@Override
	void removeAllSpellingErrors() {

	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public ElementType getType() {
		return ElementType.IMAGE;
	}

	@Override
	public UndoRedoOperation newUndoDeleteOperation(int position) {
		// Every known property is captured through getProperty, so undoing the delete can rebuild
		// the image with the same settings, image data, line metrics, protection state and barcode
		// flag.
		ImagePropertyMap props = new ImagePropertyMap();
		for (int i = 0; i < ImageProperty.ALL_PROPERTIES.length; i++) {
			props.put(ImageProperty.ALL_PROPERTIES[i], getProperty(ImageProperty.ALL_PROPERTIES[i]));
		}
		return new UndoInsertImage(true, position, mImageData, mLineHeight, mLineDescent, props,
				isProtected(), 1, mBarcodeDefinition);
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	public BreakType getBreakBefore(){
		// With THROUGH wrapping the image does not affect line flow, so its break is ignored
		// unless it shows an attachment page; otherwise the stored value is returned.
		return ImageProperty.Wrap.THROUGH.equals(getWrap()) && !isAttachmentPageImage() ?
				BreakType.NONE : (BreakType)getProperty(ImageProperty.BREAK_BEFORE);
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	public BreakType getBreakAfter(){
		// Same rule as getBreakBefore, applied to the break after the image.
		return ImageProperty.Wrap.THROUGH.equals(getWrap()) && !isAttachmentPageImage() ?
				BreakType.NONE : (BreakType)getProperty(ImageProperty.BREAK_AFTER);
	}

	/**
	 * @return whether the image shows a page of an attachment.<br>
	 */
	public boolean isAttachmentPageImage(){
		Object page = getProperty(ImageProperty.ATTACHMENT_IMAGE_PAGE);
		// A page number above zero marks an attachment page; null or zero means an ordinary image.
		if ( page != null && ((Integer)page).intValue() > 0){
			return true;
		}
		return false;
	}

	@Override
	boolean isOperationAllowed(int positionFrom, int positionTo, DocumentOperation operation, Object operationParameter, boolean checkFootnotes){
		return isOperationAllowed(positionFrom, operation, operationParameter);
	}

	/**
	 * @return whether the image shows an attachment page whose attachment URL is set from the model.<br>
	 */
	public boolean isAttachmentPageFromModel(){
		// True only for an attachment page image inside a DocumentSection whose attachment URL is
		// marked as set from the model.
		if ( isAttachmentPageImage() &&
				getDocumentSection() instanceof DocumentSection ){
			DocumentSection ds = (DocumentSection)getDocumentSection();
			if ( ds.isPropertySetFromModel(DocumentSectionProperty.ATTACHMENT_URL) ){
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isOperationAllowed(int position, DocumentOperation operation, Object operationParameter) {
		// For a protected image, the one operation that can pass is deleting an attachment page
		// not set from the model, and only outside protected attachment sections.
		if (isProtected()) {
			if ( DocumentOperation.DELETE.equals(operation) &&
					isAttachmentPageImage() &&
					!isAttachmentPageFromModel()){
				return !mDocument.isInsideProtectedSection(position, Document.ProtectionCheckType.attachments);
			}
			return false;
		}
		if (operation.equals(DocumentOperation.MODIFY)) {
			return !isProtected();
		}
		Element element = this;
		// Operation codes 1 and 8 are refused, code 2 depends on this image's protection, code 3
		// on the protection of the element just before the position, code 12 on the table check,
		// and every other code is allowed.
		switch (operation.getOperation()) {
		case 1:
		case 8:
			return false;
		case 2:
			return !element.isProtected();
		case 3:
			final Element previous = mDocument.getElementAt(position - 1);
			// With no element before the position, the operation is refused.
			if ( previous == null ){
				return false;
			} else {
				return !previous.isProtected();
			}
		case 12:
			return isTableModificationAllowed(position);
		}
		return true;
	}

	@Override
	public boolean isProtected(){
		// Beyond the inherited protection, an attachment page driven by the model is protected as
		// well, so users cannot edit or delete it directly.
		if ( super.isProtected() ){
			return true;
		}
		return isAttachmentPageFromModel();
	}

	/**
	 * { @inheritDoc }
	 */
	@Override
	public boolean isVisible(){
		// Reports visible only for attachment page images, independent of the hidden flag and of
		// hasVisibleContent.
		return isAttachmentPageImage();
	}

	@Override
	public ImageData getImageData() {
		return mImageData;
	}

	@Override
	public int getImageDataType() {
		return mImageData.getImageDataType();
	}

	@Override
	public boolean isBordered() {
		return mBordered;
	}

	@Override
	public int getChildOffset(final Element child) {
		return -1;
	}

	@Override
	public int indexOf(final Element element) {
		return -1;
	}

	@Override
	public int getRotation() {
		return mRotation;
	}

	public String getDescription() {
		return mDescription;
	}

	@Override
	public DocumentSection insertDocumentSection(final int position, boolean undoable) throws DocumentOperationException {
		final AbstractDocumentSection parent = getDocumentSection();
		// The image's index is read before the new section is inserted and then given to
		// moveChildren with the new section.
		final int index = parent.getChildIndex(this);

		// The undo entry is recorded as a break insertion using the parent's current break type,
		// with a count of one.
		if ( undoable ) {
			final UndoManager um = getDocument().getUndoManager();
			um.addUndo(new UndoInsertBreak(false, position, parent.getBreakType(), false, null,
					1));
		}
		final DocumentSection result = parent.insertDocumentSection(position, undoable);
		parent.moveChildren(result, index, 0);
		return result;
	}

	@Override
	boolean hasAnyText(final int from, final int to, final int filter) {
		return false;
	}

	@Override
	int insertParagraphBreak(final int position, boolean insertBefore, final FontData font)
			throws DocumentOperationException {
		// A paragraph break before an image inserts a new empty paragraph, using the parent's
		// font, at the image's index; the result is one inserted offset, or zero when the parent
		// is not a section.
		final AbstractDocumentPart parent = getParent();
		if ( parent instanceof AbstractDocumentSection ) {
			int index = ((AbstractDocumentSection) parent).getChildIndex(this);
			((AbstractDocumentSection) parent)
					.addSectionChild(index, getStartOffset(), new Paragraph(getDocument(),
							(AbstractDocumentSection) parent, parent.getFont()), true);
			return 1;
		}
		return 0;
	}

	@Override
	public boolean isRenderingError() {
		return mRenderingError;
	}

	@Override
	public void setRenderingError(final boolean renderingError) {
		mRenderingError = renderingError;
	}

	@Override
	public String toString() {
		return mImageData.toString();
	}

	/**
	 * Recovery for an image only resets its offset through resetOffset.
	 */
	@Override
	void panick() {
		resetOffset();
	}

	@Override
	public boolean isBreakAfterSetFromModel() {
		return false;
	}

	@Override
	public boolean isBreakBeforeSetFromModel() {
		return false;
	}

	/**
	 * Appends a numeric parameter as " name=value" with no quoting.
	 */
	private void appendParameter(StringBuilder command, String param, int value){
		command.append(" "); //$NON-NLS-1$
		command.append(param);
		command.append("="); //$NON-NLS-1$
		command.append(value);
	}

	/**
	 * With appos set, the value is wrapped in a delimiter picked by appendAppos; otherwise it is
	 * appended as is, which suits values that are already quoted.
	 */
	private void appendParameter(StringBuilder command, String param, String value, boolean appos){
		command.append(" "); //$NON-NLS-1$
		command.append(param);
		command.append("="); //$NON-NLS-1$
		if ( appos ){
			appendAppos(command, value);
		}
		command.append(value);
		if ( appos ){
			appendAppos(command, value);
		}
	}

	private void appendAppos(StringBuilder command, String value){
		// Values that contain an apostrophe are wrapped in double quotes, so URL a'b.png becomes
		// URL="a'b.png".
		if ( value.contains("'") ){
			command.append('\"');
		} else {
			command.append('\'');
		}
	}

	private String afpPosition(boolean positionRelative, int value){
		// A relative coordinate is written as the fixed string "FFFF"; an absolute one is
		// converted from twips through Constants.twipsToTmm.
		return (positionRelative ? "FFFF" /*$NON-NLS-1$*/ : Integer.toString(Constants.twipsToTmm(value)));
	}

	/**
	 * AFP page objects produce a positional ".OCL" line; every other image produces ".IMAGE"
	 * followed by named parameters.
	 */
	public String getMTextOutputString(){
		StringBuilder command;
		if ( mImageData instanceof AfpPageObjectImageData ){
			command = new StringBuilder(".OCL"); /*$NON-NLS-1$*/
			command.append(' ');
			command.append(((AfpPageObjectImageData)mImageData).getObjectSignature());
			command.append(' ');
			command.append(((AfpPageObjectImageData)mImageData).getName());
			command.append(' ');
			// The AFP form lists the vertical coordinate before the horizontal one.
			command.append(afpPosition(getVerticalAnchor().isRelative(), getPosition().getY()));
			command.append(' ');
			command.append(afpPosition(isPositionRelativeX(), getPosition().getX()));
		} else {
			command = new StringBuilder(".IMAGE"); /*$NON-NLS-1$*/
			if ( mImageData instanceof BitmapImageData ){
				appendParameter(command, "URL", ((BitmapImageData)mImageData).getName(), true);
			} else if ( mImageData instanceof BarcodeImageData ){
				appendParameter(command, "URL", ((BarcodeImageData)mImageData).getUri(), true);
			} else {
				// Image data that is neither bitmap nor barcode is written with the literal URL
				// MGRAF.
				appendParameter(command, "URL", "MGRAF", false); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Default values are left out: an absolute vertical anchor, horizontal relativity when
			// it is off, a zero rotation, and flags that are false.
			if ( !Anchor.Vertical.ABSOLUTE.equals(mVerticalAnchor) ){
				appendParameter(command, "AnchorY", mVerticalAnchor.name(), false); /*$NON-NLS-1$*/
			}
			appendParameter(command, "Top", Constants.twipsToMGraf(getPosition().getY())); /*$NON-NLS-1$*/
			if ( isPositionRelativeX() ){
				appendParameter(command, "AnchorX", Anchor.Horizontal.RELATIVE.name(), /*$NON-NLS-1$*/
						false);
			}
			appendParameter(command, "Left", Constants.twipsToMGraf(getPosition().getX())); /*$NON-NLS-1$*/
			// Size is written only when not fixed, and uses getImageSize, so a derived
			// aspect-ratio size is written explicitly.
			if ( !isFix() ){
				appendParameter(command, "Width", Constants.twipsToMGraf(getImageSize().getX())); /*$NON-NLS-1$*/
				appendParameter(command, "Height", Constants.twipsToMGraf(getImageSize().getY())); /*$NON-NLS-1$*/
			}
			if ( getRotation() != 0 ){
				appendParameter(command, "Rotation", getRotation()); /*$NON-NLS-1$*/
			}
			if ( isBordered() ){
				appendParameter(command, "Border", "true", false); /*$NON-NLS-1$ //$NON-NLS-2$*/
			}
			if ( isHidden() ){
				appendParameter(command, "Hidden", "true", false); /*$NON-NLS-1$ //$NON-NLS-2$*/
			}
			if ( getLayer() != null ){
				appendParameter(command, "Layer", getLayer().toMTextString(), false); /*$NON-NLS-1$*/
			}

			ImageProperty.Wrap wrap = getWrap();
			// All wrap-related parameters depend on a non-THROUGH wrap mode, matching the rule in
			// getBreakBefore and getBreakAfter.
			if ( !ImageProperty.Wrap.THROUGH.equals(wrap) ){
				appendParameter(command, "Wrap", wrap.name(), false); //$NON-NLS-1$
				int bottom = getBottom();
				if ( bottom != 0 ){
					appendParameter(command, "Bottom", Constants.twipsToMGraf(bottom));
				}
				BreakType breakBefore = getBreakBefore();
				if ( !BreakType.NONE.equals(breakBefore) ){
					appendParameter(command, "breakBefore", breakBefore
							.toMTextString(), false);
				}
				BreakType breakAfter = getBreakAfter();
				if ( !BreakType.NONE.equals(breakAfter) ){
					appendParameter(command, "breakAfter", breakAfter
							.toMTextString(), false);
				}
				Boolean bindNext = mWrapProperties.getBindWithNext();
				if ( bindNext != null ){
					appendParameter(command, "keepWithNext", bindNext.toString(), false);
				}
				Boolean bindPrev = mWrapProperties.getBindWithPrevious();
				if ( bindPrev != null ){
					appendParameter(command, "keepWithPrevious", bindPrev.toString(), false);
				}
				Integer minSpace = mWrapProperties.getMinimumSpace();
				if ( minSpace != null ){
					appendParameter(command, "minspace", minSpace.intValue());
				}
				Integer prevWidows = mWrapProperties.getPrevWidows();
				if ( prevWidows != null ){
					appendParameter(command, "prevwidows", prevWidows.intValue());
				}
			}
			// Role, link and description are written whatever the wrap mode is.
			ElementRoleType role = mWrapProperties.getRole();
			if ( role != null ){
				appendParameter(command, "Role", role.getAsString(), false); //$NON-NLS-1$
			}
			String hyperlink = mWrapProperties.getLink();
			if ( hyperlink != null ){
				appendParameter(command, "Link", hyperlink, false); //$NON-NLS-1$
			}
			if (getDescription() != null) {
				String desc = getDescription();
				if(!desc.equals("")) //$NON-NLS-1$
				{
					// Line breaks become spaces so the parameter stays on one command line; the
					// value is then quoted by formatApposString, which is why appendParameter is
					// told not to add quotes.
					desc = desc.replace("\r\n", " "); //$NON-NLS-1$ //$NON-NLS-2$
					desc = desc.replace("\n", " "); //$NON-NLS-1$ //$NON-NLS-2$
					desc = formatApposString(desc);
					appendParameter(command, "description", desc, false); //$NON-NLS-1$
				}
			}
		}
		return command.toString();
	}

	/**
	 * Format a string as mText parameter with appos.<br>
	 *
	 * @param value
	 *            the parameter value.<br>
	 * @return the formated value.<br>
	 */
	static String formatApposString(String value) {
		final StringBuffer result = new StringBuffer();
		// A null value becomes an empty quoted value, two apostrophes.
		if ( value == null ) {
			result.append(APPOS);
			result.append(APPOS);
		} else {
			String appos = APPOS;
			// A value that contains an apostrophe is quoted with double quotes, after all double
			// quotes are removed from it. For example it's "x" becomes "it's x", while say "hi"
			// becomes 'say "hi"'.
			if ( value.contains(appos) ){
				appos = QUOTE;
				int idx = value.indexOf(appos);
				if ( idx > -1 ){
					StringBuilder val = new StringBuilder(value);
					while ( idx > -1 ){
						val.deleteCharAt(idx);
						// The search restarts at the same index because deleting a character
						// shifts the rest of the text left by one.
						idx = val.indexOf(appos, idx);
					}
					value = val.toString();
				}
			}
			result.append(appos);
			result.append(value);
			result.append(appos);
		}
		return result.toString();
	}

	@Override
	ModelVisitorResult endVisit(final ModelVisitor visitor, final ModelVisitorResult previousResult)
			throws ModelVisitorException {
		// Visiting hands the image to the visitor's image-specific start and end handlers.
		return visitor.handleImageEnd(this, previousResult);
	}

	@Override
	ModelVisitorResult startVisit(final ModelVisitor visitor) throws ModelVisitorException {
		return visitor.handleImageStart(this);
	}

	@Override
	int prepareParagraphPropertiesChange(int startOffset, int endOffset, boolean removeAll) {
		return 0;
	}

	@Override
	protected List getChildren() {
		// Returns null rather than an empty list, since an image keeps no children.
		return null;
	}

	@Override
	boolean hasVisibleContent() {
		// Always true, so a section that holds an image counts as having visible content, for
		// example when delete checks hasVisibleContent.
		return true;
	}

	public boolean isHidden() {
		return mHidden;
	}

	public ImageLayer getLayer() {
		return mLayer;
	}

	/**
	 * Wrap-map values that were never set read as defaults here: false, zero, or COMBINE for space
	 * resolution, while the Boolean and Integer getters return null.
	 */
	public boolean isBindWithNext() {
		final Boolean result = mWrapProperties.getBindWithNext();
		return result == null ? false : result.booleanValue();
	}

	public boolean isBindWithPrevious() {
		final Boolean result = mWrapProperties.getBindWithPrevious();
		return result == null ? false : result.booleanValue();
	}

	@Override
	public Boolean getBindWithPrevious() {
		return mWrapProperties.getBindWithPrevious();
	}

	public int getMinimumSpace() {
		final Integer result = mWrapProperties.getMinimumSpace();
		return result == null ? 0 : result.intValue();
	}

	public int getPrevWidowsValue() {
		final Integer result = mWrapProperties.getPrevWidows();
		return result == null ? 0 : result.intValue();
	}

	@Override
	public Integer getPrevWidows() {
		return mWrapProperties.getPrevWidows();
	}

	public SpaceResolution getSpaceBeforeResolution() {
		SpaceResolution result = mWrapProperties.getSpaceBeforeResolution();
		return result == null ? SpaceResolution.COMBINE : result;
	}

	public SpaceResolution getSpaceAfterResolution() {
		SpaceResolution result = mWrapProperties.getSpaceAfterResolution();
		return result == null ? SpaceResolution.COMBINE : result;
	}

	public int getAttachmentPage() {
		final Integer result = (Integer) mWrapProperties.get(ImageProperty.ATTACHMENT_IMAGE_PAGE);
		return result == null ? 0 : result.intValue();
	}

	public ElementRoleType getRole() {
		final ElementRoleType result = mWrapProperties.getRole();
		return result;
	}

	public String getId() {
		final String result = mWrapProperties.getId();
		return result;
	}

	public String getLink() {
		final String result = mWrapProperties.getLink();
		return result;
	}

	public void setLink(String link) {
		mWrapProperties.setLink(link);
	}

	@Override
	public void setParent(final AbstractDocumentPart parent) {
		// When detaching, the image is removed from the document's image list before the parent is
		// cleared, while getDocument still finds the document; when attaching, it is added after
		// the parent is set.
		if ( parent == null ) {
			final Document d = getDocument();
			if ( d != null ) {
				d.removeImage(this);
			}
		}
		super.setParent(parent);
		if ( parent != null ) {
			final Document d = getDocument();
			if ( d != null ) {
				d.addImage(this);
			}
		}
	}

	@Override
	public AttributeSet getAttributes() {
		// A new, empty attribute set is returned on each call, so changes made to it by a caller
		// do not reach the image.
		return new SimpleAttributeSet();
	}

	public boolean isBarcodeDefinition() {
		return mBarcodeDefinition;
	}
}
