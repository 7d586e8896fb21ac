/*
 * Turns one line of legacy inline markup into a list of SpanSegment objects. parseText scans the
 * text character by character and maps the markers '#', '^', '*', '_', '$' and '<' to text,
 * no-break spaces, soft hyphens, data references or font changes. Font attributes go to
 * DocumentContentBuilder, which receives this object as its AbstractFontParserState. A small state
 * machine decides when a span must close: within a span, style changes may only come before
 * characters, so a style change after text opens a new span. Note references need setNotes to have
 * been called first.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.commandhandlers;

import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.editor.model.AbstractFontParserState;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DocumentContentBuilder;
import de.dorrevia.mtext.editor.model.EditSet;
import de.dorrevia.mtext.editor.model.FontData;
import de.dorrevia.mtext.tonic.dom.style.SpanStyle;
import de.dorrevia.mtext.tonic.dom.style.StyleRefResolver;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Context;
import de.dorrevia.mtext.tonic.workbench.migration.convert.Messages;
import de.dorrevia.mtext.tonic.workbench.migration.convert.propertyconverters.FontConverter;
import de.dorrevia.mtext.tonic.workbench.migration.convert.referencehandlers.DataModelHandler;
import de.dorrevia.mtext.tonic.workbench.migration.convert.report.ConversionReport;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.DataProviderSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.NoteSegment;
import de.dorrevia.mtext.tonic.workbench.migration.convert.segments.SpanSegment;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class InlineCommandProcessor extends AbstractFontParserState {

	/**
	 * Slot that holds the paragraph's default font; setDefinedFont maps Integer.MIN_VALUE to it.
	 */
	static final int DEFAULT_PAR_FONT_NUM = 10;

	/**
	 * Slots 0 to DEFAULT_PAR_FONT_NUM, which makes eleven fonts.
	 */
	private static final int MAX_FONTS = DEFAULT_PAR_FONT_NUM + 1;

	/**
	 * Ordered from least to most restrictive. setState compares ordinals, so the declaration order
	 * matters.
	 */
	private enum SpanStateAllow {
		ANYTHING, STYLES_OR_CHARS, CHARS_ONLY
	};
	
	/**
	 * Style given to each span that carries a note reference.
	 */
	private static final FontStyleValue DEFAULT_NOTE_STYLE =
			new FontStyleValue(new FontStyle[] { FontStyle.SUPERSCRIPT, FontStyle.ITALICS });

	private final FontData[] mFonts = new FontData[MAX_FONTS];
	private int mActiveFontNum = 0;
	/**
	 * Once a font style has been applied, every new span also receives the current font, until
	 * setWordEndResetFont clears this flag.
	 */
	private boolean mFontStylingExists = false;
	private SpanStateAllow mSpanAllows = SpanStateAllow.ANYTHING;
	/**
	 * Marks that the open span must close before more content is added. getSpanSegment acts on it
	 * lazily.
	 */
	private boolean mStartNewSpan = false;
	private SpanSegment mSpanSegment;
	private List<SpanSegment> mSpanSegments;
	private Map<String, NoteSegment> mNoteSegments;
	/**
	 * Hyphenation is forbidden for the current word. The Applied flag records whether the span
	 * holding that word has been marked yet.
	 */
	private boolean mCurrentWordHypForbid;
	private boolean mCurrentWordHypForbidApplied = false;

	private final ConversionReport mReport;
	private final FontConverter mFontConverter;
	private final ModelCommandProcessor mParentProcessor;
	private final DataModelHandler mDataModelHandler;

	InlineCommandProcessor(final ConversionReport report, final ModelCommandProcessor parentProcessor,
			final DataModelHandler dataModelHandler) {

		Objects.requireNonNull(report);
		this.mReport = report;

		Objects.requireNonNull(parentProcessor);
		this.mParentProcessor = parentProcessor;

		Objects.requireNonNull(dataModelHandler);
		this.mDataModelHandler = dataModelHandler;

		this.mFontConverter = new FontConverter(this.mReport);
	}

	private void setState(final SpanStateAllow state) {
		// A request for an earlier state than the current one means a style change after text, so
		// it only schedules a new span; the state resets to ANYTHING when that span is flushed.
		// Example: after characters (CHARS_ONLY, ordinal 2), a font change asks for
		// STYLES_OR_CHARS (ordinal 1), so mStartNewSpan becomes true.
		if (this.mSpanAllows.ordinal() > state.ordinal()) {
			this.mStartNewSpan = true;
		} else {
			if (this.mSpanAllows != state) {
				this.mSpanAllows = state;
			}
		}
	}

	public void setNotes(final Map<String, NoteSegment> notes) {
		this.mNoteSegments = notes;
	}

	public void modifyCurrentFont(final int addStyle, final int removeStyle) {
		// Stores the modified copy in the active slot, which keeps that slot active.
		setDefinedFont(this.mActiveFontNum, getCurrentFont().getModifiedStyle(addStyle, removeStyle));
		setState(SpanStateAllow.STYLES_OR_CHARS);
	}

	public FontData getCurrentFont() {
		return getDefinedFont(this.mActiveFontNum);
	}

	public FontData getDefinedFont(final int fonNum) {
		// Fills the active slot with a default font from FontConverter.MockedFontDataFactory on
		// first use, then returns the slot for the requested number.
		if (this.mFonts[this.mActiveFontNum] == null)
			this.mFonts[this.mActiveFontNum] = (new FontConverter.MockedFontDataFactory().getFont(null));
		return this.mFonts[fonNum];
	}

	public void setDefinedFont(final int fontNum, final FontData fontData) {
		// Integer.MIN_VALUE selects the paragraph default slot, and the stored font also becomes
		// the active one.
		final int useIndex = (fontNum == Integer.MIN_VALUE) ? DEFAULT_PAR_FONT_NUM : fontNum;
		this.mFonts[useIndex] = fontData;
		setCurrentFont(useIndex, null);
	}

	public void setCurrentFont(final int fontNum, final FontData definedFont) {
		this.mActiveFontNum = fontNum;
		setState(SpanStateAllow.STYLES_OR_CHARS);
	}

	public char[] bytesToChars(final byte[] value) throws UnsupportedEncodingException {
		return CharsetHelper.decodeString(value, Context.DEFAULT_CHARSET.toString());
	}

	public void insertSpecialChar(final char c) {
		appendChar(c);
	}

	public void setWordEndResetFont(final boolean b) {
		// Spans created after this no longer get the current font converted into their style.
		this.mFontStylingExists = false;
	}

	public void changeStyle(final String style) {
		// A non-null style joins the open span unless text already precedes it. A null style only
		// closes the span.
		if (style != null) {
			setState(SpanStateAllow.STYLES_OR_CHARS);
			applyColorStyle(style);
		} else
			this.mStartNewSpan = true;
	}

	public void insertNoteReference(final String noteRefId) {
		// Needs setNotes and a running parseText, because both the note map and the span list are
		// used here. The note gets a span of its own: any open span is flushed, a new span takes
		// the note and the note style, and it is flushed at once so the following text starts a
		// fresh span.
		final NoteSegment note = this.mNoteSegments.get(noteRefId);

		final SpanSegment spanWithNote = getSpanSegment(true);
		spanWithNote.setNoteSegment(note);

		// apply the note style:
		spanWithNote.getNewOrExistingStyle().setFontStyle(DEFAULT_NOTE_STYLE);
		flushExistingSpanSegment();
	}

	private void appendAsText(final String text) {
		getExistingSpanSegment().addText(text);
		setState(SpanStateAllow.CHARS_ONLY);
	}

	private void appendChar(final char c) {
		// The first character of a hyphenation-forbidden word turns hyphenation off for its span.
		// parseText has already forced a new span, so the setting covers only that word.
		if (this.mCurrentWordHypForbid && !this.mCurrentWordHypForbidApplied) {
			this.mCurrentWordHypForbidApplied = true;
			getExistingSpanSegment().getNewOrExistingStyle().setHyphenation(false);
		}

		getExistingSpanSegment().addChar(c);
		setState(SpanStateAllow.CHARS_ONLY);
	}

	/**
	 * Sets the given style as parent style of the current span segment.
	 * 
	 * @param styleName to use; null is ignored
	 */
	private void applyColorStyle(final String styleName) {
		if (styleName != null) {
			// The resolver is pushed only for the duration of the style work. It is popped in
			// finally, which keeps the registry stack balanced even if conversion throws.
			ContextRegistry.getInstance().push(StyleRefResolver.class,
					this.mParentProcessor.getStyleReferenceResolver());
			try {
				final SpanStyle.Builder spanStyle = getExistingSpanSegment().getNewOrExistingStyle();
				spanStyle.setParentName(styleName);
				// Font properties already in effect are converted into the style again after the
				// parent name is set.
				if (this.mFontStylingExists) {
					this.mFontConverter.convertFont(spanStyle, getCurrentFont());
				}
			} finally {
				ContextRegistry.getInstance().pop(StyleRefResolver.class);
			}
		}
	}

	private void applyFontStyle() {
		// Set first, so a span that getExistingSpanSegment creates here also receives the font.
		this.mFontStylingExists = true;
		this.mFontConverter.convertFont(getExistingSpanSegment().getNewOrExistingStyle(), getCurrentFont());
	}

	private SpanSegment getExistingSpanSegment() {
		return getSpanSegment(false);
	}

	private SpanSegment getSpanSegment(final boolean forceNew) {
		// A pending new-span request, or forceNew, closes the open span before a new one is
		// created.
		if (this.mStartNewSpan || forceNew)
			flushExistingSpanSegment();
		if (this.mSpanSegment == null) {
			this.mSpanSegment = new SpanSegment();
			if (this.mFontStylingExists) {
				this.mFontConverter.convertFont(this.mSpanSegment.getNewOrExistingStyle(), getCurrentFont());
			}
		}
		return this.mSpanSegment;
	}

	private void flushExistingSpanSegment() {
		// The open span, if any, joins the list passed to parseText. The state reset lets the next
		// content start without restrictions.
		if (this.mSpanSegment != null) {
			this.mSpanSegments.add(this.mSpanSegment);
			this.mSpanSegment = null;
		}
		this.mSpanAllows = SpanStateAllow.ANYTHING;
		this.mStartNewSpan = false;
	}

	public void parseText(final String text, final List<SpanSegment> spanSegments) {
		// make it reachable by all methods:
		this.mSpanSegments = spanSegments;

		final StringBuffer tempText = new StringBuffer();
		final int[] parseAttrResult = new int[1];

		applyColorStyle(null);
		// only for paragraph styled paragraphs !!! otherwise they are inherited and
		// wrong
		if (this.mActiveFontNum == DEFAULT_PAR_FONT_NUM) {
			applyFontStyle();
			setState(SpanStateAllow.CHARS_ONLY);
		}

		for (int pos = 0; pos < text.length(); pos++) {
			boolean isChar = true;
			char c = text.charAt(pos);

			// While the first character of a forbidden word is still pending, each step requests a
			// new span. The forbidden state ends, and its span closes, at the first character that
			// Constants.isPrintableCharacter rejects.
			if (this.mCurrentWordHypForbid) {
				if (!this.mCurrentWordHypForbidApplied)
					this.mStartNewSpan = true;
				if (pos >= text.length() || !Constants.isPrintableCharacter(c)) {
					this.mCurrentWordHypForbid = false;
					this.mStartNewSpan = true;
				}
			}

			switch (c) {
			case '#': /* '#' model reference */
				isChar = false;
				// model reference, kept as text:
				appendAsText(text.substring(pos));
				this.mReport.warn(Messages.format("PlainModelConverter.MODEL_REFERENCE_TO_TEXT", text.trim()));
				// Everything from '#' on has been consumed, so this ends the loop.
				pos = text.length();
				break;

			case '^':
				// Reaches appendChar below as a no-break space.
				c = Symbol.NO_BREAK_SPACE.getChar();
				break;

			case '*': { /* '*' replace if it is a variable */
				final StringBuilder variable = new StringBuilder();
				final int endVar = EditSet.resolveVariableName(text, pos, variable, null);
				// If no variable name follows, '*' stays an ordinary character. Otherwise endVar
				// lies one past the variable, and the loop increment moves pos there.
				if (pos != endVar && variable.length() > 0) {
					// variable, kept as text:
					this.mReport.warn(Messages.format("PlainModelConverter.VARIABLE_CONVERSION", variable.toString()));
					isChar = false;
					appendAsText(variable.toString());
					pos = endVar - 1;
				}
				break;
			}

			case '_': /* '_' hyphenation parsing */
				int hypMarkEnd = 0;
				hypMarkEnd = parseHyphenationMarker(text, pos);
				// Worked cases. In "Hyph_en" the marker is dropped and a soft hyphen appended. In
				// "_Name" the marker is dropped and hyphenation is forbidden for "Name". A doubled
				// "__", or a '_' not followed by a printable character, returns pos unchanged and
				// stays a literal '_'. Inside a word already marked as forbidden, the '_' is
				// appended as is.
				if (hypMarkEnd != pos) {
					isChar = false;
					pos = hypMarkEnd - 1;
					if (!this.mCurrentWordHypForbid) {
						appendChar(Symbol.SOFT_HYPHEN.getChar());
					} else if (this.mCurrentWordHypForbidApplied) {
						isChar = true;
					}
				}
				break;

			case '$': { /* '$' replace if it is a data provider reference */
				final StringBuilder referenceBuilder = new StringBuilder();
				final int endProv = EditSet.resolveDataProviderName(text, pos, referenceBuilder);
				final String reference = referenceBuilder.toString();
				// A known provider root becomes a data reference inside the open span; an unknown
				// one is reported and kept as text. Either way, pos jumps to the end of the
				// reference.
				if (pos != endProv && reference.length() > 0) {
					isChar = false;
					final String providerRoot = DataProviderSegment.getProviderNameFromLegacyReference(reference);
					if (this.mDataModelHandler.containsProviderRoot(providerRoot)) {
						final DataProviderSegment dps = this.mDataModelHandler.get(providerRoot);
						final String node = DataProviderSegment.getProviderNodeFromLegacyReference(reference);
						final String tonicReference = dps.getDataReference(node);
						getExistingSpanSegment().addData(tonicReference);
					} else {
						this.mReport.warn(Messages.format("PlainModelConverter.DATA_PROVIDER_CONVERSION", reference));
						// by default, present that provider reference as text:
						appendAsText(reference);
					}
					pos = endProv - 1;
				}
				break;
			}

			case '<': { /* '<' font attribute parsing */
				int fontCmdEnd = -1;
				// The parser may call this object's font methods and writes a result code to
				// parseAttrResult[0]. If nothing was consumed, '<' stays an ordinary character.
				fontCmdEnd = DocumentContentBuilder.parseFontAttribute(this, text, pos, tempText, null, null,
						parseAttrResult);
				if (fontCmdEnd != pos) {
					isChar = false;
					pos = fontCmdEnd - 1;
				}
				// Code 1 applies the font set by the callbacks to the span. Codes 3 and 6 report
				// inline tabs and links as not implemented, once per line. Any other non-zero code
				// needs no action here.
				switch (parseAttrResult[0]) {

				case 0:
					this.mReport.warn(Messages.format("PlainModelConverter.UNKNOWN_INLINE_ATTRIBUTE", pos, text));
					break;

				case 1:
					applyFontStyle();
					break;

				case 3:
					this.mReport
							.warnOncePerLine(Messages.notImplemented("PlainModelConverter.Properties.Inline.INLINE_TAB"));
					break;

				case 6:
					this.mReport
							.warnOncePerLine(Messages.notImplemented("PlainModelConverter.Properties.Inline.LINK"));
					break;

				default:
					break;
				}
				break;
			}

			} // end switch

			if (isChar) {
				appendChar(c);
			}

		} // for (for pos..)

		// add the trailing span segment:
		flushExistingSpanSegment();
	}

	/**
	 * 
	 * @param text text to check
	 * @param pos  position in the text, may be out of range
	 * @return true if the character at the position is a hyphenation mark
	 */
	private static boolean isHyphenationMark(final String text, final int pos) {
		if (pos >= 0 && pos < text.length() && text.charAt(pos) == '_') {
			return true;
		}
		return false;
	}

	/**
	 * Returns pos when the '_' is not a marker and pos + 1 when it is. A marker at the start of
	 * the text or after a word separator forbids hyphenation of the next word. A marker followed
	 * by a printable character stands for a soft hyphen.
	 */
	private int parseHyphenationMarker(final String text, final int pos) {

		if (isHyphenationMark(text, pos + 1) || isHyphenationMark(text, pos - 1)) {
			return pos;
		}
		// set forbid state:
		else if (pos == 0 || Constants.isWordSeparator(text.charAt(pos - 1))) {
			this.mCurrentWordHypForbid = true;
			// Applied is reset so the next appended character marks its span.
			this.mCurrentWordHypForbidApplied = false;
			return pos + 1;
		} else if (pos + 1 < text.length() && Constants.isPrintableCharacter(text.charAt(pos + 1))) {
			// parsing was fine
			return pos + 1;
		}

		return pos;
	}
}
