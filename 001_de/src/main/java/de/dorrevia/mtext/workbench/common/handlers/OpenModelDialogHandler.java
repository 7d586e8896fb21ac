/*
 * Opens a model dialog for the line under the caret in the active text editor. Only a line whose
 * trimmed text starts with "#" is used. Its document, the project name, the trimmed line and its
 * line index go to OpenModelDialogHelper, and any non-empty text the helper returns replaces that
 * line. Other lines and a null document end with no change, and a BadLocationException is reported
 * through Debug.
 */
package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.util.debug.Debug;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class OpenModelDialogHandler extends AbstractModelDesignerHandler
{
   
   public OpenModelDialogHandler()
   {
   }

   /**
    * the command has been executed, so extract extract the needed information
    * from the application context.
    */
   public Object execute( ExecutionEvent event ) throws ExecutionException
   {
      ITextEditor textEditor = getActiveTextEditor( event );

      if( textEditor != null )
      {
         IFile file = ((IFileEditorInput)textEditor.getEditorInput()).getFile();

         IDocument document = textEditor.getDocumentProvider().getDocument( textEditor.getEditorInput() );
         
         if( document != null )
         {
            ITextSelection textSelection = getCurrentSelection( textEditor );
            // Only the selection start is used, so a selection spanning several lines acts on its
            // first line.
            int offset = textSelection.getOffset();
            
            try
            {
               IRegion lineInfo = document.getLineInformationOfOffset( offset );

               // Because of the trim, an indented line beginning with "#" still qualifies.
               String statement = document.get( lineInfo.getOffset(), lineInfo.getLength() ).trim();
               
               if( ! statement.startsWith( "#" ) )
               {
                  return null;
               }

               String base = file.getProject().getName();
               OpenModelDialogHelper helper = new OpenModelDialogHelper();
               List errors = new ArrayList();
               
               // The line index comes from the line's start offset, so it is the caret's line.
               String modelLine = helper.openModelDialog( document, base, statement, document.getLineOfOffset( lineInfo.getOffset() ), errors );
               
               if( modelLine != null && modelLine.length() > 0 )
               {
                  // The length excludes the line delimiter, so the line break survives the
                  // replacement.
                  document.replace( lineInfo.getOffset(), lineInfo.getLength(), modelLine );
               }
            }
            catch( BadLocationException e )
            {
               Debug.reportException( "Error showing model dialog", e );
            }
         }
      }
      return null;
   }
}
