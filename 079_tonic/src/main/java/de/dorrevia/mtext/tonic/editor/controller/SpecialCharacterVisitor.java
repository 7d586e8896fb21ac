/*
 * Walks a view tree and collects the special characters it meets, each paired with a caret
 * position. Symbol views flagged as special characters add their own symbol at index 0. Span views
 * are scanned character by character for space, no-break space, line feed and U+200B, each mapped
 * to its Symbol constant. findSpecialCharaters clears the shared set before each traversal and
 * returns that same set instance, so a caller keeping the result sees it emptied and refilled by
 * the next call.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.format.exception.MissingFontException;
import de.dorrevia.mtext.tonic.format.line.helpers.FontMetricsContainerProvider;
import de.dorrevia.mtext.tonic.format.line.helpers.ViewFontMetricsContainer;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.SpanView;
import de.dorrevia.mtext.tonic.view.ViewVisitorAdapter;
import de.dorrevia.mtext.tonic.view.ViewVisitorResult;
import de.dorrevia.mtext.tonic.view.symbols.Symbol;
import de.dorrevia.mtext.tonic.view.symbols.SymbolView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SpecialCharacterVisitor extends ViewVisitorAdapter
{
	private final FontMetricsContainerProvider mFontMetricProvider;

	/**
	 * Filled during one traversal. SpecialCharacter defines no equals or hashCode, so the set
	 * compares entries by identity and keeps every added entry.
	 */
	private final Set<SpecialCharacter> mSpecialCharacters = new HashSet<>();

	/**
	 * Constructor
	 * 
	 * @param fontMetricProvider
	 * 
	 */
	public SpecialCharacterVisitor(final FontMetricsContainerProvider fontMetricProvider)
	{
		mFontMetricProvider = fontMetricProvider;
	}

	public Set<SpecialCharacter> findSpecialCharaters(ParentedView root)
	{
		// Clearing first makes the result hold only the characters of this root's tree.
		mSpecialCharacters.clear();
		root.accept(this, null);
		return mSpecialCharacters;
	}

	/**
	 * Collects the symbol of a special character symbol view
	 * 
	 * @param element
	 *            The symbol view to get the character from
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public ViewVisitorResult visitSymbolStart(final SymbolView element, final Map userData)
	{
		// A symbol view covers a single character, so its position is index 0 with no horizontal
		// offset.
		if (element.isSpecialCharacterView())
		{
			// Symbols are one character wide
			mSpecialCharacters.add(new SpecialCharacter(element.getSymbol(), new CaretPosition(element, 0, 0)));
		}
		return super.visitSymbolStart(element, userData);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public ViewVisitorResult visitSpanStart(final SpanView element, final Map userData)
	{
		// Get value of complete view
		final String text = element.getValue(true);
		final ViewFontMetricsContainer metricContainer;
		try
		{
			// Font metrics are needed to turn a character index into a horizontal caret offset.
			metricContainer = mFontMetricProvider.loadViewFontMetrics(element);
		}
		catch (final MissingFontException e)
		{
			StaticLoggerFactory.getLogger(getClass()).warn(e.getMessage(), e);
			// Without metrics no positions can be computed, so this span's characters are skipped
			// and the traversal goes on with the rest of the tree.
			return ViewVisitorResult.CONTINUE;
		}
		for (int i = 0; i < text.length(); ++i)
		{
			char c = text.charAt(i);
			// Only these four exact characters are collected; other whitespace such as tabs is
			// ignored.
			if (c == ' ')
			{
				CaretPosition position = getCaretPosition(metricContainer, element, i);
				mSpecialCharacters.add(new SpecialCharacter(Symbol.SPACE, position));
			}
			else if (c == '\u00a0')
			{
				CaretPosition position = getCaretPosition(metricContainer, element, i);
				mSpecialCharacters.add(new SpecialCharacter(Symbol.NO_BREAK_SPACE, position));
			}
			else if (c == '\n')
			{
				CaretPosition position = getCaretPosition(metricContainer, element, i);
				mSpecialCharacters.add(new SpecialCharacter(Symbol.LINE_FEED, position));
			}
			else if (c == '\u200b')
			{
				CaretPosition position = getCaretPosition(metricContainer, element, i);
				mSpecialCharacters.add(new SpecialCharacter(Symbol.WORD_JOINER, position));
			}
		}
		return super.visitSpanStart(element, userData);
	}

	/**
	 * Creates an {@link CaretPosition} for the specified position in a span view.
	 */
	private CaretPosition getCaretPosition(final ViewFontMetricsContainer metricContainer, final ContentView view, final int index)
	{
		// The offset is the measured width of the span text before the character. For "a b", the
		// space at index 1 gets the width of "a".
		return new CaretPosition(view, index, metricContainer.calculateStringWidth(0, index, true));
	}
}
