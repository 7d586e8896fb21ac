package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.ParagraphStyle;

import java.util.Iterator;

/**
 * Interface used inform implementing classes about a change of the styles defined at the caret
 * position or of the current style.
 */
public interface StyleListListener
{
	/**
	 * Called if the caret corresponding to the StyleListUpdater passed to the
	 * addStyleListListener method has been moved and the style list or the current style has
	 * changed.
	 * @param currentStyle the style at the caret position
	 * @param styles the styles to offer, in display order
	 */
	public void stylesChanged(ParagraphStyle currentStyle, Iterator<StyleInfo> styles);

	/**
	 * A style as offered in a style list.
	 */
	public static class StyleInfo
	{
		private final String mStyleName;
		private final String mDisplayName;
		private final boolean mInline;

		public StyleInfo(String styleName, String displayName, boolean inline)
		{
			mStyleName = styleName;
			mDisplayName = displayName;
			mInline = inline;
		}

		public String getStyleName()
		{
			return mStyleName;
		}

		public String getDisplayName()
		{
			return mDisplayName;
		}

		public boolean isInline()
		{
			return mInline;
		}

		/**
		 * The display name, as shown and sorted in lists.
		 */
		@Override
		public String toString()
		{
			return mDisplayName;
		}
	}
}
