/*
 * Adapts a JFace text viewer to the spell checker's caret interface, so that positions and
 * selections come from and go to the viewer's selected range. A selection is passed as a start
 * offset plus a length, and collapsed projection regions are expanded first so that the selected
 * text can be seen.
 */
package de.dorrevia.mtext.workbench.spell;

import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.ui.dialog.ISpellCaret;

import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.graphics.Point;

public
class    SpellCaretAdapter
extends  Object
implements ISpellCaret
{
   private final ITextViewer  mViewer;

   public
   SpellCaretAdapter(ITextViewer    viewer)
   {
      mViewer                       =  viewer;
   }

   public int
   getDocumentPosition()
   {
      // Gives the start offset of the selection, ignoring its length.
      return mViewer.getSelectedRange().x;
   }

   public void
   setDocumentPosition(int pos, Drift drift)
   {
      // Places a caret at pos as an empty selection; drift is not used.
      setSelection(pos, pos, true);
   }

   public void
   setSelection(int from, int to, boolean alignToWordStart)
   {
      // In a projection viewer the range could lie inside a collapsed fold, so it is expanded
      // before the selection is set.
      if (mViewer instanceof ProjectionViewer)
      {
         IRegion r = new Region(from, to - from);
         ((ProjectionViewer) mViewer).exposeModelRange(r);
      }
      mViewer.setSelectedRange(from, to - from);
   }

   public void
   show()
   {
   }

   public boolean
   scrollToView(boolean noSelect)
   {
      Point range = mViewer.getSelectedRange();
      // Scrolls the viewer so that the whole current selection is visible; true is returned in
      // every case.
      mViewer.revealRange(range.x, range.y);
      return true;
   }

   public int
   getActivePosition()
   {
      Point range =  mViewer.getSelectedRange();
      int   pos   =  range.x;
      int   leng  =  range.y;
      // A negative length means the range runs back from x, so the earlier end is returned: x=10,
      // y=-3 gives 7.
      if (leng < 0)
         pos   =  pos + leng;
      return pos;
   }
}
