/*
 * Text command that carries the character indices where its word may be hyphenated. Before the
 * span view is built, those indices are merged into the invisible characters. They are also
 * counted when span offsets are converted, so offset sums include the hyphen positions as well as
 * the other invisible characters.
 */
package de.dorrevia.mtext.tonic.format.command.line;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.format.command.context.WordCommandContext;
import de.dorrevia.mtext.tonic.format.configuration.LineFormatterContext;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewFactory;
import de.dorrevia.mtext.tonic.view.proptypes.CharIndices;

/**
 * A command with textual content that can be hyphened. The view will contain hyphens as invisible characters.
 */
public class HyphenableTextCommand extends TextCommand {

	private final CharIndices mHyphens;

	HyphenableTextCommand(WordCommandContext contentContext, boolean isPendingWord, CharIndices hyphens, Data dataElement, int spanItemId) {
		super(contentContext, isPendingWord, dataElement, spanItemId);
		mHyphens = hyphens;
	}

	@Override
	protected SpanView doCreateContentView(ViewFactory viewFactory, LineFormatterContext lineContext) {
		CharIndices invisibleChars = getInvisibleChars();
		// The hyphen indices are added into the list returned by getInvisibleChars and then
		// sorted, because they are appended after the existing entries.
		invisibleChars.addAll(getHyphens());
		invisibleChars.sort();
		return super.doCreateContentView(viewFactory, lineContext);
	}

	public CharIndices getHyphens() {
		return mHyphens;
	}

	@Override
	public boolean isHyphenable() {
		return true;
	}

	@Override
	public boolean isMergeable() {
		return false;
	}

	@Override
	protected int sumOfIndicesBeforeSpanOffset(int spanOffset) {
		return super.sumOfIndicesBeforeSpanOffset(spanOffset) + countIndicesBeforeOffset(spanOffset, getHyphens());
	}
}
