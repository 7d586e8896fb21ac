/*
 * Highlights each occurrence of the search composite's text inside a tree cell's label by
 * splitting the cell's existing style ranges around the match and giving the matched slices a
 * background color. update first lets the superclass fill in text and style ranges, then reads the
 * search text, occurrence map and current index from the shared TreeSearchComposite. The
 * occurrence map gives the running number of the element's first match, and the element whose
 * number equals the composite's current index gets the darker color. Both colors are registered in
 * the JFace color registry once, when the class is loaded.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.workbench.common.composites.TreeSearchComposite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;

/**
 * This label provider renders special backgroundcolor in the texte behind the
 * matching items referenced by the viewer. For active item, a special
 * backgroundcolor.
 */
public class TreeSearchableLabelProvider extends StructureTreeLabelProvider
{
   protected static final String OCCURANCE_MARK_COLOR = "StructureTreeSearchableLabelProvider.OccurenceMarkColor";

   protected static final String OCCURANCE_MARK_DARK_COLOR = "StructureTreeSearchableLabelProvider.OccurenceMarkDarkColor";

   /**
    * Registers yellow for ordinary matches and orange for the active match under the two keys
    * above, so update can fetch them by key.
    */
   static
   {
      ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
      colorRegistry.put(OCCURANCE_MARK_COLOR, new RGB(255, 255, 0));
      colorRegistry.put(OCCURANCE_MARK_DARK_COLOR, new RGB(255, 128, 0));
   }

   /**
    * Source of the search text, the element-to-occurrence-number map and the active occurrence
    * number; the search UI and this provider share it.
    */
   private TreeSearchComposite mTreeSearchComposite;

   /**
    * Create an instance of the label provider
    * 
    * @param columnIndex
    */
   public TreeSearchableLabelProvider(int columnIndex, ContentDesignerPage contentDesignerPage,
         TreeSearchComposite structureTreeSearchComposite)
   {
      super(columnIndex, contentDesignerPage);
      this.mTreeSearchComposite = structureTreeSearchComposite;
   }

   @Override
   public void update(ViewerCell cell)
   {
      super.update(cell);
      String textToSearch = mTreeSearchComposite.getTextToSearch();
      if (textToSearch != null && !textToSearch.isEmpty())
      {
         // The label is compared in lower case, while the search text is used as the composite
         // returns it.
         String text = cell.getText().toLowerCase();

         StyleRange[] styleRanges = cell.getStyleRanges();
         List<StyleRange> resultStyleRanges = new ArrayList<>();
         int pos = 0;
         // Cells whose element has no entry in the occurrence map keep the style ranges the
         // superclass set.
         if (text.contains(textToSearch) && null != mTreeSearchComposite.getOccurenceMap().get(cell.getElement()))
         {
            // Running number of this element's first match; it grows by one per further match in
            // the same label.
            int occurenceIndex = (Integer) mTreeSearchComposite.getOccurenceMap().get(cell.getElement());
            int start = text.indexOf(textToSearch, pos);
            while (start > -1)
            {
               // Restored on each match because the spanning branch below trims it when a match
               // runs across several style ranges.
               textToSearch = mTreeSearchComposite.getTextToSearch();
               for (int i = 0; i < styleRanges.length; i++)
               {

                  StyleRange range = styleRanges[i];
                  StyleRange r = null;
                  // Check within all style information available
                  if (start >= range.start && start < range.start + range.length)
                  {

                     // The match begins inside this range; if it does not begin at the range
                     // start, the leading part keeps the original style unchanged.
                     if (start != range.start)
                     {
                        // Create style range before the occurance
                        r = (StyleRange) range.clone();
                        r.length = start - range.start;
                        resultStyleRanges.add(r);
                     }
                     // Create and add style range in occurance
                     r = (StyleRange) range.clone();

                     // Only the occurrence whose number equals the composite's current index gets
                     // the dark color.
                     if (mTreeSearchComposite.getCurrentIndex() == occurenceIndex)
                     {
                        r.background = JFaceResources.getColorRegistry().get(OCCURANCE_MARK_DARK_COLOR);
                     }
                     else
                     {
                        r.background = JFaceResources.getColorRegistry().get(OCCURANCE_MARK_COLOR);
                     }
                     r.start = start;
                     // Check the occurance end position.

                     if (range.start + range.length >= start + textToSearch.length())
                     {
                        // The match ends within this range. With range start 0 and length 10 and a
                        // match at 4 of length 3, this yields [0,4) plain, [4,7) highlighted and
                        // [7,10) plain.
                        r.length = textToSearch.length();
                        resultStyleRanges.add(r);
                        if (range.start + range.length > start + textToSearch.length())
                        {
                           r = (StyleRange) range.clone();
                           r.start = start + textToSearch.length();
                           r.length = range.start + range.length - (start + textToSearch.length());
                           resultStyleRanges.add(r);
                        }
                     }
                     else
                     {
                        // The match runs past this range's end, so only the part up to the end is
                        // highlighted. With range [0,5) and a match at 3 of length 4, r covers
                        // [3,5), the search text loses its first 2 characters and start moves to
                        // 5, where the next range continues the match.
                        r.length = range.start + range.length - start;
                        textToSearch = textToSearch.substring(r.length);
                        start += r.length;
                        resultStyleRanges.add(r);
                        // Get next stylerange to check for matching
                        // occurances
                     }
                  }
                  else
                  {
                     // Ranges that do not contain the current match start are copied as they are.
                     resultStyleRanges.add(range);
                  }
               }
               // search for additional occurances in tree item
               // label/text
               start = text.indexOf(mTreeSearchComposite.getTextToSearch(), start + textToSearch.length());
               // The next match is split against the ranges already produced for earlier matches.
               styleRanges = resultStyleRanges.toArray(new StyleRange[0]);
               occurenceIndex++;
            }
            // The split ranges are applied to the cell once, after every match in the label has
            // been handled.
            cell.setStyleRanges(resultStyleRanges.toArray(new StyleRange[0]));
         }
      }
   }
}
