package de.dorrevia.mtext.workbench.common.handlers;

import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.DocumentReader;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceEditor;
import de.dorrevia.mtext.workbench.common.editor.TestDocument;
import de.dorrevia.mtext.workbench.common.util.IXMLEditorSelection;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.IOException;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

public class OpenDeclarationHandler extends AbstractModelDesignerHandler
{
   /**
    * As a Java literal this is \\Configuration\mtext.conf.xml. Font declarations are looked up
    * only in this file.
    */
   private static final String MTEXT_CONF_XML_FILE_NAME = "\\\\Configuration\\mtext.conf.xml";
   
   public OpenDeclarationHandler()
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
         // all workbench references have to be resolved from within the current file
         // -> model/style/declaration-file
         // but all docuents and resources references have to be resolved from the
         // current test-document, that represents the current situation within the
         // currently edited content (test-document or opened model document)
         MTextSourceEditor sourceEditor = null;

         if( textEditor instanceof MTextSourceEditor )
         {
            sourceEditor = (MTextSourceEditor)textEditor;
         }

         ResourceReference reference = getResourceReference( textEditor );
         
         if( reference == null )
            return null;
         
         DeclarationTarget targetType = reference.getTargetType();
         IFile declarationFile = null;
         
         switch( targetType )
         {
            case STYLE:
            case DATA_PROVIDER:
            {
               // the reference is a referenc to either a style or a data-provider declaration
               // --> we have to parse the whole document, so we need the test document ...
               IFile editedFile = textEditor.getEditorInput().getAdapter( IFile.class );
               // Fixed file in the project root. Model files get their resolvable content through
               // it, and its path also names the document during resolution.
               IFile testDocumentFile = editedFile.getProject().getFile( "TMPTestDocument.mtxm" );
               IDocument doc = null;
               boolean isModelFile = false;
               SourceContent testDocument = null;
               
               // Model files get their content through TestDocument. Other files use the editor's
               // current document, so unsaved edits are included.
               if( WorkbenchResourceType.MODEL.equals( WorkbenchResourceType.getResourceType( editedFile ) ) )
               {
                  isModelFile = true;
                  testDocument = TestDocument.readTestDocument( editedFile, testDocumentFile, sourceEditor );
               }
               else 
               {
                  doc = textEditor.getDocumentProvider().getDocument( textEditor.getEditorInput() );
                  testDocument = new SourceContent( new DocumentReader( doc ) );
               }
               
               // IFile.getFullPath() is workspace-absolute, so the name gets a backslash in front
               // of it: /Proj/TMPTestDocument.mtxm becomes \/Proj/TMPTestDocument.mtxm.
               DocumentName testDocumentName = DocumentName.fromPath( "\\" + testDocumentFile.getFullPath().toString() );
               DeclarationSyntaxResolver resolver = null;
               
               try
               {
                  // On IOException the error is logged and resolver stays null, so no editor is
                  // opened.
                  resolver = resolveModelContent( testDocumentName, testDocument, reference );
               }
               catch( IOException e )
               {
                  CommonPlugin.logError( getClass(), e.getLocalizedMessage(), e );
               }

               if( resolver != null && resolver.isResultFound() )
               {
                  // the result has to be, one of the following references:
                  // document-name, path+document-name, current-document [reference-position]
                  // -> declarations [line + document]
                  ResourceReference result = resolver.getResult();
                  IFile targetFile = result.getTargetFile();
           
                  // the target file is either in the testdocument for model-files or within
                  // the current document for *.mtxm (document) files
                  // in this case we have to get the data from the documentprovider
                  if( !isModelFile && targetFile.equals( testDocumentFile ) )
                  {
                     targetFile = editedFile;
                  }
                  
                  // just open the text-editor on the declaration-target position ....
                  IEditorPart editorPart = WorkspaceResourceUtils.openFileInDefaultEditor( targetFile );
                  ITextEditor editor = editorPart.getAdapter( ITextEditor.class );
                  doc = editor.getDocumentProvider().getDocument( editorPart.getEditorInput() );
                  
                  try
                  {
                     // Target lines are zero-based, because IDocument counts lines from 0.
                     int offset = doc.getLineOffset( result.getTargetFileLine() );
                     editor.selectAndReveal( offset, 0 );
                  }
                  catch ( BadLocationException e )
                  {
                     CommonPlugin.logError( getClass(), e.getLocalizedMessage(), e );
                  }
               }
               break;
            }
            case FONT:
            {
               // only consider declared fonts within the XML-configuration file ...
               IFile file = WorkspaceResourceUtils.getFile( MTEXT_CONF_XML_FILE_NAME );
               
               if( file != null )
               {
                  IEditorPart editor = WorkspaceResourceUtils.openFileInDefaultEditor( file );
                  
                  if( editor instanceof IXMLEditorSelection )
                  {
                     IXMLEditorSelection selector = (IXMLEditorSelection)editor;
                       
                     //select the current node ...
                     selector.selectElementByXPath( "/*[local-name()='configuration']/*[local-name()='fonts']" +
                        "//*[@from-name='" + reference.getName() + "']" );
                  }
               }
               break;
            }
            case LABEL:
            case GOTO:
            {
               // for the current document get the line of the declaration ...
               IDocument document = textEditor.getDocumentProvider().getDocument( textEditor.getEditorInput() );
               // The result is -1 when no declaration is found, and then no valid offset comes
               // out, so the caret stays where it is.
               int resultLine = parseDocument( document, reference );
               
               try
               {
                  int offset = document.getLineOffset( resultLine );
                  
                  if( offset >= 0 )
                  {
                     textEditor.selectAndReveal( offset, 0 );
                  }
               }
               catch ( BadLocationException e )
               {
                  CommonPlugin.logError( getClass(), e.getLocalizedMessage(), e );
               }
               break;
            }
            case DATA_MODEL:
            case MODEL:
            case RESOURCE:
            default:
            {
               if( !reference.isFound() )
                  return null;
               
               String fileDef = null;
      
               // Source editors pass their fragments, so the name is resolved against the
               // right-side reference of the current value. Other editors resolve by name only.
               if( sourceEditor != null )
               {
                  // get the right-side reference of the current value ...
                  String[] fs = sourceEditor.getFragments();
                  fileDef = WorkspaceResourceUtils.resolveResourceReference( getCurrentProject( textEditor ),
                     fs, reference.getName(), reference.getResourceType(), true, true );
               }
               else
               {
                  fileDef = WorkspaceResourceUtils.resolveResourceReference(
                     getCurrentProject( textEditor ), reference.getName(), reference.getResourceType(), true, true );
               }
      
               if( fileDef == null )
                  return null;
               
               // fileDef is taken as a path relative to the workspace root, not the file system.
               IPath path = new Path( fileDef );
               declarationFile = ResourcesPlugin.getWorkspace().getRoot().getFile( path );
               WorkspaceResourceUtils.openFileInDefaultEditor( declarationFile );
               break;
            }
         }
      }
      return null;
   }
   
   /**
    * Scans the document top-down and passes only lines that start with '.' after trimming to the
    * parser. Returns the zero-based line on which the handler first reports the target, or -1 if
    * it never does. Lines with format errors are skipped and unreadable lines are logged, so the
    * scan always continues to the end.
    */
   private int parseDocument( IDocument document, ResourceReference target )
   {
      // just parse the document
      // simulate the target resolver within the parser-handler and stop with 
      // whole operation as soon as the target-reference has been found ...
      DeclarationSyntaxHandler handler = new DeclarationSyntaxHandler( target );
      MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser( handler );

      for( int line = 0; line < document.getNumberOfLines(); line++ )
      {
         try
         {
            IRegion lineInfo = document.getLineInformation( line );
            String statement = document.get( lineInfo.getOffset(), lineInfo.getLength() ).trim();
            
            if( statement.startsWith( "." ) )
            {
               parser.parseCommand( MTextCommand.getCommand( statement ), statement );   
            }

            if( handler.isTargetFound() )
            {
               return line;
            }
         }
         catch( BadLocationException e1 )
         {
            CommonPlugin.logError( getClass(), e1.getLocalizedMessage(), e1 );
         }
         catch( MTextFormatException e )
         {
            // just ignore .....           
         }
      }
      return -1;
   }
   
   /**
    * Selects the branch in execute: STYLE and DATA_PROVIDER resolve through the whole test
    * document, LABEL and GOTO search the current document, FONT searches the configuration file,
    * and the rest resolve to a resource file.
    */
   public enum DeclarationTarget { MODEL, STYLE, FONT, DATA_MODEL, DATA_PROVIDER, LABEL, GOTO, RESOURCE };
}
