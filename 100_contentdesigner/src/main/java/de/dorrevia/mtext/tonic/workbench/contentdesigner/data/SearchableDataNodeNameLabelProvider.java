/*
 * Adds search highlighting to data node name labels. After the base provider renders a cell, every
 * match of the search text in the lowercased label gets a yellow background, or an orange one when
 * the match's running number equals the search composite's current index. Existing style ranges
 * are split around each match so that styling outside the match is kept. Numbering starts at the
 * value the composite's occurrence map stores for the cell's element, and cells with no entry
 * there keep their plain rendering.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.data;

import de.dorrevia.mtext.workbench.common.composites.TreeSearchComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;

public class SearchableDataNodeNameLabelProvider extends DataNodeNameLabelProvider
{
    protected static final String OCCURANCE_MARK_COLOR = "SearchableDataNodeNameLabelProvider.OccurenceMarkColor";

    protected static final String OCCURANCE_MARK_DARK_COLOR = "SearchableDataNodeNameLabelProvider.OccurenceMarkDarkColor";

    /**
     * Registers both colors once, when the class loads, in the global JFace color registry under
     * the keys above, so update can fetch ready-made Color objects by key.
     */
    static
    {
        ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
        colorRegistry.put(OCCURANCE_MARK_COLOR, new RGB(255, 255, 0));
        colorRegistry.put(OCCURANCE_MARK_DARK_COLOR, new RGB(255, 128, 0));
    }

    private TreeSearchComposite mTreeSearchComposite;

    public SearchableDataNodeNameLabelProvider(DataView dataView,
        TreeSearchComposite dataViewSearchComposite)
    {
        mTreeSearchComposite = dataViewSearchComposite;
    }

    @Override
    public void update(ViewerCell cell)
    {
        super.update(cell);

        String textToSearch = mTreeSearchComposite.getTextToSearch();
        // With no search text the cell keeps exactly what the base provider produced.
        if (textToSearch == null || textToSearch.isEmpty())
        {
            return;
        }

        // Only the label is lowercased; the search text is compared exactly as the composite
        // returns it.
        String text = cell.getText().toLowerCase();
        StyleRange[] styleRanges = cell.getStyleRanges();
        List<StyleRange> resultStyleRanges = new ArrayList<StyleRange>();

        if (text.contains(textToSearch)
            && mTreeSearchComposite.getOccurenceMap().get(cell.getElement()) != null)
        {
            int occurenceIndex = mTreeSearchComposite.getOccurenceMap().get(cell.getElement());
            int pos = 0;
            int index = text.indexOf(textToSearch, pos);

            // Each pass handles one match; occurenceIndex grows by one per match, so the dark
            // color lands on the single match whose number equals the composite's current index.
            while (index > -1)
            {
                // Restores the full search text, because a match spanning two ranges shortens it
                // in the else branch below.
                textToSearch = mTreeSearchComposite.getTextToSearch();

                for (int i = 0; i < styleRanges.length; ++i)
                {
                    StyleRange range = styleRanges[i];

                    // A range containing the match start is split into an optional prefix, the
                    // highlighted part and an optional suffix; ranges not touching the match are
                    // copied unchanged.
                    if (index >= range.start && index < range.start + range.length)
                    {
                        if (index != range.start)
                        {
                            StyleRange newRange = (StyleRange)range.clone();
                            newRange.length = index - range.start;
                            resultStyleRanges.add(newRange);
                        }

                        StyleRange newRange = (StyleRange)range.clone();
                        if (mTreeSearchComposite.getCurrentIndex() == occurenceIndex)
                        {
                            newRange.background = JFaceResources.getColorRegistry().get(
                                OCCURANCE_MARK_DARK_COLOR);
                        }
                        else
                        {
                            newRange.background = JFaceResources.getColorRegistry().get(
                                OCCURANCE_MARK_COLOR);
                        }
                        newRange.start = index;

                        // Match ends inside this range. For example, with a range at 0 of length
                        // 10 and a match at 3 of length 4, the pieces are 0 to 3, the highlight at
                        // 3 of length 4, and the suffix at 7 of length 3.
                        if ((range.start + range.length) >= (index + textToSearch.length()))
                        {
                            newRange.length = textToSearch.length();
                            resultStyleRanges.add(newRange);

                            if ((range.start + range.length) > (index + textToSearch.length()))
                            {
                                newRange = (StyleRange)range.clone();
                                newRange.start = index + textToSearch.length();
                                newRange.length = (range.start + range.length)
                                    - (index + textToSearch.length());
                                resultStyleRanges.add(newRange);
                            }
                        }
                        else
                        {
                            // Match runs past this range, so only the part up to the range end is
                            // highlighted. The rest of the search text and the index then move on
                            // so that a following range starting there continues the highlight.
                            // Example: range at 0 of length 5, match at 3 of length 4 gives a
                            // highlight at 3 of length 2, leaving 2 characters from index 5.
                            newRange.length = (range.start + range.length) - index;
                            textToSearch = textToSearch.substring(newRange.length);
                            index = index + newRange.length;
                            resultStyleRanges.add(newRange);
                        }
                    }
                    else
                    {
                        resultStyleRanges.add(range);
                    }
                }
                // The next search uses the full search text and starts after the current match.
                index = text.indexOf(mTreeSearchComposite.getTextToSearch(),
                    index + textToSearch.length());
                // The ranges collected so far become the input for the next match.
                styleRanges = resultStyleRanges.toArray(new StyleRange[] {});
                occurenceIndex++;
            }

            cell.setStyleRanges(resultStyleRanges.toArray(new StyleRange[] {}));
        }
    }
}
