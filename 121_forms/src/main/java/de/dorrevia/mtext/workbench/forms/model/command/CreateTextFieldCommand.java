package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.workbench.common.property.AutoCompleteTextPropertyValue;
import de.dorrevia.mtext.workbench.forms.model.ContainerObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.TextWindowObject;

import org.eclipse.draw2d.geometry.Rectangle;

/**
 * Creates a text window without the edit dialog and puts the given text into every line.
 */
public class CreateTextFieldCommand extends CreateCommand
{
   private final String mTextContents;

   /**
    * Creates a new text field command
    * 
    * @param parent
    *           the parent into which the text field is created
    * @param bounds
    *           the bounds of the text field
    * @param textContents
    *           the text set into every line of the text field
    */
   public CreateTextFieldCommand(ContainerObject parent, Rectangle bounds, String textContents)
   {
      super(parent, new TextWindowObject(), bounds);

      mTextContents = textContents;
   }

   public void execute()
   {
      // super.execute gets null from editTextFieldContent and sets only the default fonts. The
      // texts are therefore set here, after the defaults.
      super.execute();
      TextWindowObject textWindowObject = (TextWindowObject)getCreatedObject();

      for (int i = 0; i < textWindowObject.getChildCount(); i++)
      {
         TextChunkObject textChunkObject = (TextChunkObject)textWindowObject.getChild(i);
         textChunkObject.setText(mTextContents);
      }
   }

   @Override
   protected AutoCompleteTextPropertyValue editTextFieldContent(TextWindowObject textWindowObject)
   {
      // do not ask for manual input:
      return null;
   }
}
