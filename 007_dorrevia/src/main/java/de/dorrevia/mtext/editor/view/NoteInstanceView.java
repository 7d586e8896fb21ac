package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.LineWidth;
import de.dorrevia.mtext.editor.device.PenStyle;
import de.dorrevia.mtext.editor.device.Rectangle;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.NoteInstance;
import de.dorrevia.mtext.editor.model.NoteReferenceMarker;
import de.dorrevia.mtext.editor.model.NoteSeparator;

/**
 * A view class for an instance of a note item.
 */
public class NoteInstanceView extends AbstractHeaderInstanceView
{

   private NoteInstance mInstance;

   private String mNoteNumber;

   private NoteReferenceMarker mNoteReferenceMarker;

   /**
    * Creates a new instance of the <code>NoteInstanceView</code> with the given parent and
    * underlying note instance.
    * 
    * @param parent
    *           the parent view
    * @param instance
    *           the note instance
    */
   public NoteInstanceView(FormattedView parent, NoteInstance instance)
   {
      super(parent, instance);
      mInstance = instance;
   }

   /**
    * Returns the underlying note instance.
    * 
    * @return a {@link NoteInstance}
    */
   public NoteInstance getInstance()
   {
      return mInstance;
   }

   public void render(Device device, Rectangle clipRect, int x, int y, boolean selected)
   {
      // The separator is drawn into the space that getSpaceBefore reserves above the note content.
      NoteSeparator noteSeparator = mInstance.getNoteSeparator();
      if (noteSeparator != null)
      {
         int x1 = x + mLeft + noteSeparator.getLeft().intValue();
         int x2 = x1 + noteSeparator.getWidth().intValue();
         int y1 = y + mTop + noteSeparator.getSpaceBefore().intValue();
         int y2 = y1;
         Color color = noteSeparator.getColor();
         PenStyle ps = noteSeparator.getStyle().getPenStyle();
         int lineWidth = noteSeparator.getLineWidth();
         LineWidth lw = new LineWidth(lineWidth);
         device.drawLine(color, lw, ps, x1, y1, x2, y2, true);
         // For a double line, the second stroke sits twice the line width (converted to twips)
         // below the first, so the two strokes do not merge.
         if (Border.BorderType.DOUBLE_LINE.equals(noteSeparator.getStyle()))
         {
            int d = 2 * Constants.pointToTwipsI(lw.getPointWidth());
            device.drawLine(color, lw, ps, x1, y1 + d, x2, y2 + d, true);
         }
      }
      // The separator is painted first, and the note content is drawn after it.
      super.render(device, clipRect, x, y, selected);
   }

   int getSpaceBefore()
   {
      int spaceBefore = super.getSpaceBefore();
      NoteSeparator noteSeparator = mInstance.getNoteSeparator();
      if (noteSeparator != null)
      {
         // Both the space before and the space after the separator are added. For example, a base
         // of 100 with a separator of 60 before and 40 after gives 200.
         spaceBefore += noteSeparator.getSpaceBefore().intValue() + noteSeparator.getSpaceAfter().intValue();
      }
      return spaceBefore;
   }

   public boolean isOverlayed()
   {
      return false;
   }

   public boolean hasOverlay()
   {
      return false;
   }

   ViewVisitorResult endVisit(ViewVisitor handler, ViewVisitorResult currentResult) throws ViewVisitorException
   {
      return handler.handleNoteInstanceViewEnd(this, currentResult);
   }

   ViewVisitorResult startVisit(ViewVisitor handler) throws ViewVisitorException
   {
      return handler.handleNoteInstanceViewStart(this);
   }

   /**
    * Returns the number of the referencing note item.
    * 
    * @return the number of the referencing note item
    */
   public String getNoteNumber()
   {
      return mNoteNumber;
   }

   /**
    * Sets the number of the referencing note item.
    * 
    * @param noteNumber
    *           the number of the referencing note item
    */
   public void setNoteNumber(String noteNumber)
   {
      mNoteNumber = noteNumber;
   }

   /**
    * Sets the referencing {@link NoteReferenceMarker}.
    * 
    * @param noteReference
    *           the reference marker
    */
   public void setNoteReferenceMarker(NoteReferenceMarker noteReference)
   {
      mNoteReferenceMarker = noteReference;
   }

   /**
    * The reference marker that creates this note's label.
    * 
    * @return the reference marker
    */
   public NoteReferenceMarker getNoteReferenceMarker()
   {
      return mNoteReferenceMarker;
   }

   /**
    * Returns the view for rendering the note label. This is not the same as
    * {@link #getNoteReferenceMarker()}.
    * 
    * @return the label view or <code>null</code> if none was found
    */
   public NoteLabelView getNoteLabelView()
   {
      // Children are searched in order, and the first label found wins. Null is returned when no
      // child subtree holds one.
      NoteLabelView result = null;
      for (int i = 0; i < getChildCount(); i++)
      {
         View v = getChild(i);
         result = findNoteLabelView(v);
         if (result != null) break;
      }
      return result;
   }

   /**
    * Only the descendants of view are tested, not view itself. A direct child of this instance
    * view is therefore never returned by getNoteLabelView.
    */
   private NoteLabelView findNoteLabelView(View view)
   {
      for (int i = 0; i < view.getChildCount(); i++)
      {
         View v = view.getChild(i);
         if (v instanceof NoteLabelView)
         {
            return (NoteLabelView) v;
         }
         else if (v.getChildCount() > 0)
         {
            NoteLabelView found = findNoteLabelView(v);
            if (found != null)
            {
               return found;
            }
         }
      }
      return null;
   }
}
