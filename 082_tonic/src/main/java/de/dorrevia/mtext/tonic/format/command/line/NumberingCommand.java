package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.format.line.loader.SpanWordContext;
import de.dorrevia.mtext.tonic.i18n.FormatterMessagesService;
import de.dorrevia.mtext.tonic.view.NumberingView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.proptypes.ListNumberingType;

/**
 * Line command for the numbering of a list paragraph.
 * 
 */
public class NumberingCommand	extends	AbstractLineCommand<NumberingView,
		WordCommandContext, SpanWordContext>
{
	/**
	 * The associated level information.
	 */
	private final Level	mLevel;

	/**
	 * The text displayed for this command.
	 */
	private final String	mText;

	/**
	 * The list id.
	 */
	private final String	mNumberingId;

	/**
	 * The level being resolved.
	 */
	private final int mNumberingLevel;

	/**
	 * The resolved numbering type.
	 */
	private final ListNumberingType	mNumberingType;

	/**
	 * The numbering start value at this level or null.
	 */
	private final Integer mNumberingStart;

	/**
	 * Constructor.
	 */
	NumberingCommand(WordCommandContext contentContext, String numberingId,
			int numberingLevel, ListNumberingType numberingType,
			Integer numberingStart, Level level)
	{
		// This constructor takes no span item id and always passes -1.
		super(contentContext, -1);
		mText = contentContext.getSpanContext().getWord();
		mNumberingId = numberingId;
		mNumberingLevel = numberingLevel;
		mNumberingType = numberingType;
		mLevel = level;
		mNumberingStart = numberingStart;
	}

	@Override
	protected NumberingView doCreateContentView(ViewFactory viewFactory,
		LineFormatterContext lineContext)
	{
		/*
		 * Note: Accessibility properties are only set when accessibility is
		 * enabled.
		 */
		NumberingView result = viewFactory.appendNumbering(
				lineContext.getLineView(), getSpanContext().getFormatPosition(),
				mLevel, mText);
		// The numbering view is created in every case. The element id, level, type and start are
		// only added when accessibility is enabled.
		if (lineContext.getFormatterConfiguration().isAccessibilityEnabled())
		{
			ViewPropertiesHandler.setElementId(result, mNumberingId);
			ViewPropertiesHandler.setNumberingLevel(result, mNumberingLevel);
			ViewPropertiesHandler.setNumberingType(result, mNumberingType);
			// A null start value leaves the start property unset.
			if (mNumberingStart != null)
				ViewPropertiesHandler.setNumberingStart(result, mNumberingStart);
		}
		return	result;
	}

	/**
	 * NONE is excluded first, so it yields false whatever isOrdered reports. Example: a bullet
	 * level gives true, a numbered level gives false.
	 */
	@Override
	public boolean isCenterVertically()
	{
		// only unordered (bullet) numberings are centered vertically
		return	mNumberingType != ListNumberingType.NONE &&
			!mNumberingType.isOrdered();
	}

	@Override
	public String	getLogInfo()
	{
		return	"Numbering " + this.mNumberingId;
	}

	@Override
	public String getLocalizedName()
	{
		// The localized name includes both the list id and the displayed numbering text.
		return FormatterMessagesService.Instance.get().lineElementNumbering(
				mNumberingId, mText);
	}
}
