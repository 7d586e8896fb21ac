package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.AbstractDocumentPart;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.FontInformation;
import de.dorrevia.mtext.editor.model.ParagraphStyle;
import de.dorrevia.mtext.editor.model.StyleDisplayInfo;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.CaretListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * This class is called when the caret is moved to refresh the style list.
 */
public class StyleListUpdater implements CaretListener
{
	private AbstractDocumentPart mPreviousPart;
	private ParagraphStyle mPreviousStyle;

	// The selectionChanged() event informs about that a change was done by the
	// selection changed event but the positionChanged() is still waiting to be
	// called. This flag will be set to false when the position change arrives.
	private boolean mSelectionChanged = false;

	private final ArrayList<StyleListListener> mListeners = new ArrayList<StyleListListener>();

	/**
	 * This default implementation forwards the new style to all registered
	 * style list listeners.
	 */
	public void positionChanged(Caret caret, Document document, int oldPosition, int newPosition)
	{
		// A selection change has already sent the list for this move, so the position event that
		// follows is skipped once.
		if (!mSelectionChanged)
		{
            if (!caret.isSomethingSelected())
            {
                updateStyleList(document, document.getStyleAt(newPosition), newPosition);
            }
            else
            {
                // With a selection, the style and part are taken at the selection start, not at
                // the caret.
                updateStyleList(document, document.getStyleAt(caret.getSelectionStart()), caret.getSelectionStart());
            }
		}
        // Cleared in every case, so at most one position event is skipped.
        mSelectionChanged = false;
	}

	/**
	 * This default implementation forwards the style of the selection to all
	 * registered style list listeners.
	 */
    public void selectionChanged(Caret caret, Document document, int oldStart, int oldEnd, int newStart, int newEnd)
    {
        if (caret.isSomethingSelected())
        {
            mSelectionChanged = true;
            ParagraphStyle style = document.getStyleAt(newStart, newEnd);
            // The style covers the whole selection, while the part is looked up at the active
            // caret position.
            updateStyleList(document, style, caret.getActivePosition());
        }
        else
        {
            // Without a selection, the following position event must do the update.
            mSelectionChanged = false;
        }
    }

	public void insertionFontChanged(Caret caret, Document document, FontInformation font)
	{
        // Intentionally empty
	}

	/**
	 * Add a new style list listener to be informed about new style lists when the position
	 * or selection of the document is changed.
	 * 
	 * @param listener
	 *            the listener to be added
	 */
	public void addStyleListListener(StyleListListener listener)
	{
		// Clearing the previous part makes the next update rebuild and send the list whenever the
		// part found is not null. This way the new listener receives a list.
		mSelectionChanged = false;
		mPreviousPart = null;
		mListeners.add(listener);
	}

	/**
	 * Remove a certain style list listener.
	 * 
	 * @param listener
	 *            the listener to be removed
	 */
	public void removeStyleListListener(StyleListListener listener)
	{
		mListeners.remove(listener);
	}

	/**
	 * Reset the style list updater.
	 * 
	 */
	void reset()
	{
		mSelectionChanged = false;
		mPreviousPart = null;
		mPreviousStyle = null;
	}

	private void updateStyleList(Document document, ParagraphStyle currentStyle, int position)
	{
		// Without listeners nothing is computed, and the previous part and style stay as they
		// were.
		if (mListeners.size() == 0)
		{
			return;
		}

		AbstractDocumentPart part = document.getPartAtPosition(position);

		// Update the style name list
		// The list must be updated when
		// 1. The part changes (when the caret moves into an inline style
		// or a header or footer)
		// 2. When the style changes (when the caret moves to a paragraph with a different style)
		// 3. When the part changes (when the caret moves to the body text from a header or footer)

		if ((part != mPreviousPart) || ((currentStyle != null) && (currentStyle.compareTo(mPreviousStyle) != 0)))
		{
			// Saved only when the list is rebuilt. A null style within the same part never
			// triggers a rebuild.
			mPreviousStyle = currentStyle;
			mPreviousPart = part;

			Iterator<String> styles = document.getDefinedStyleNames(position);
			ArrayList<StyleListListener.StyleInfo> styleList = new ArrayList<StyleListListener.StyleInfo>();
			while (styles.hasNext())
			{
				String next = styles.next();
				StyleDisplayInfo info = document.getStyleDisplayInfo(next);
				// Styles without display info or with an empty display name are left out.
				if (info != null)
				{
					String displayName = info.getDisplayName();
					if ((displayName != null) && (displayName.length() > 0))
					{
						styleList.add(new StyleListListener.StyleInfo(next, displayName, info.isInline()));
					}
				}
			}

			// Sort the style list: Styles for inline texts first and then all the
			// other styles lexically ordered
			final Comparator lexicalComparator = UI.getInstance().getLexicalComparator();
			Collections.sort(styleList, new Comparator<StyleListListener.StyleInfo>()
			{
				public int compare(StyleListListener.StyleInfo o1, StyleListListener.StyleInfo o2)
				{
					if (o1.isInline() != o2.isInline())
					{
						// Inline styles sort before all others. Within each group the UI lexical
						// comparator decides.
						return (o1.isInline() ? -1 : 1);
					}
					else
					{
						return lexicalComparator.compare(o1, o2);
					}
				}
			});

			for (int i = 0; i < mListeners.size(); i++)
			{
				StyleListListener listener = mListeners.get(i);
				// Null entries in the listener list are skipped.
				if (listener != null)
				{
					// Each listener gets its own iterator over the same list.
					listener.stylesChanged(currentStyle, styleList.iterator());
				}
			}
		}
	}
}
