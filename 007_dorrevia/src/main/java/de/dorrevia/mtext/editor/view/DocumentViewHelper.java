/*
 * Loads a document from source content into a Document model and builds its formatted
 * DocumentView. loadDocument configures a formatting reader and a new Document, creates system
 * info fields and hides editor-only element types. It then reads the source and passes the
 * caller's visitor along. buildDocumentView creates a view factory and an IncrementalFormatter,
 * hands the formatter to loadDocument as that visitor, and returns the view the formatter built.
 * Serial data provider state carries across loads: each reader starts from the stored state, and
 * the state it ends with is stored back.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.BarcodeImageResolver;
import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.CommandFactory;
import de.dorrevia.mtext.editor.model.CommandList;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.ElementType;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.ModelVisitor;
import de.dorrevia.mtext.editor.model.SerialDataProviderState;
import de.dorrevia.mtext.editor.model.StaticSectionViewProvider;
import de.dorrevia.mtext.editor.model.VisibilityFilter;
import de.dorrevia.mtext.format.DocumentMetadata;
import de.dorrevia.mtext.format.SourceContent;
import de.dorrevia.mtext.format.config.FormatterConfiguration;
import de.dorrevia.mtext.format.dataprovider.DocumentUserInformationProvider;
import de.dorrevia.mtext.format.ext.OCLHandler;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class DocumentViewHelper
{
    /**
     * Holds the error list handed to the reader during loading and the maximum format error the
     * reader reported afterwards.
     */
    public static class ErrorResult {
        
        private List mErrorList;
        private int mMaxFmtErr;
        
        public ErrorResult( List errorList, int maxFmtErr )
        {
            super();
            mErrorList = errorList;
            mMaxFmtErr = maxFmtErr;
        }
        
        public int getMaxFmtErr()
        {
            return mMaxFmtErr;
        }
        
        public void setMaxFmtErr( int maxFmtErr )
        {
            mMaxFmtErr = maxFmtErr;
        }
        
        public List getErrorList()
        {
            return mErrorList;
        }
    }
        
    private SerialDataProviderState mSerialState;
   
    public Document loadDocument( SourceContent source, String destinationName, String[] additionDestinationsNames,
            DocumentUserInformationProvider userInformation, DocumentMetadata docMetadata, 
            MTextDocumentReaderConfiguration config, BitmapImageResolver bitmapImageResolver,
            BarcodeImageResolver barcodeImageResolver, IResourceProvider resourceProvider, OCLHandler oclHandler,
            FormatterConfiguration formatterConfiguration, ModelVisitor incrementalVisitor, ErrorResult errors, String onErrorModelName, boolean editorMode, boolean needEmbedImages,
            boolean resolveStaticSections, StaticSectionViewProvider staticSectionViewProvider ) throws IOException
    {
    	// The reader starts from the serial state kept by this helper, which stays null until a
    	// load has run or setSerialState is called.
    	MTextFormattingDocumentReader reader = new MTextFormattingDocumentReader( resourceProvider, oclHandler, true, editorMode, null, staticSectionViewProvider, docMetadata.getFixedDate() );
        reader.setResolveStaticSections( resolveStaticSections );
        reader.setOnErrorModelName( onErrorModelName );
        reader.setSerialState( mSerialState );
    	Document document = new Document( userInformation, docMetadata.getDocumentName(), config.getNonProportionalFont(), 
                config.getGlobalSettings(), config.getLocalEncoding(), true, editorMode, docMetadata.getFixedDate() );
        
        document.setBitmapResolver( bitmapImageResolver );
        document.setBarcodeResolver( barcodeImageResolver );
        document.setUserDefinedProperties( docMetadata.getUserDefinedProperties() );
        document.setDocumentMetadata( docMetadata );
        document.setNeedEmbedImages( needEmbedImages );
        
        // Mode is "P" only when the destination name is exactly "preview"; any other name,
        // including null, gives "T".
        String mode;
        if ( "preview".equals( destinationName ) ) {
    		mode = "P";
        } else {
    		mode = "T";
        }
    	CommandFactory commandFactory = document.getCommandFactory();
    	// System info fields are created at position 0 before the source is read.
    	commandFactory.createSystemInfoFields( 0, document.getDocumentUser(),
    	      0, "EN", destinationName, additionDestinationsNames, mode, docMetadata.getFixedDate());
		// Regression test runs also get a system field that sets the regression test variable to
		// "true".
		if (docMetadata.isRegressionTest()) {
	    	commandFactory.createSystemField( 0, CommandList.VAR_REGRESSION_TEST, "RegressionTest", "true" );			
		}
        // Editor-only element types are hidden before reading. The DocumentView constructor checks
        // PARAGRAPH and VARIABLE hiding to decide whether protected blanks and variable names are
        // shown, so both stay off for documents loaded here.
        hideEditorElements( document );
        
        // errors must be non-null, since its list is passed to the reader; the maximum format
        // error is copied back after reading.
        reader.loadDocument( document, config, formatterConfiguration.getGlobal(), docMetadata.getDocumentName(), source, errors.getErrorList(), incrementalVisitor );
        
        errors.setMaxFmtErr( reader.getMaxFmtErr() );
        
        // Stores the reader's final serial state for the next load through this helper.
        mSerialState = reader.getSerialState();
            
        return document;
    }   
    
    
    private void hideEditorElements( Document document )
    {
        VisibilityFilter visibilityFilter = document.getVisibilityFilter();
        visibilityFilter.addHidden( ElementType.COMMAND );
        visibilityFilter.addHidden( ElementType.INCLUDE_MARK );
        visibilityFilter.addHidden( ElementType.PROTECTION_MARK );
        visibilityFilter.addHidden( ElementType.MLE_MARK );
        visibilityFilter.addHidden( ElementType.MODEL_MARK );
        visibilityFilter.addHidden( ElementType.VARIABLE );
        visibilityFilter.addHidden( ElementType.PARAGRAPH );
    }
    
    public DocumentView buildDocumentView( SourceContent inputReader, String destinationName, String[] additionDestinationsNames,
            DocumentUserInformationProvider userInformation, DocumentMetadata docMetadata, 
            MTextDocumentReaderConfiguration config,  BitmapImageResolver bitmapImageResolver,
            BarcodeImageResolver barcodeImageResolver, IResourceProvider resourceProvider, OCLHandler oclHandler,
            FormatterConfiguration formatterConfiguration, HyphenationEngine hyphenationEngine, 
            ErrorResult errors, String onErrorModelName, boolean editorMode, boolean needEmbedImages, boolean resolveStaticSections, boolean ignoreFirstSpaceBefore,
            StaticSectionViewProvider staticSectionViewProvider ) throws IOException
    {
    	ViewFactoryColors colors = getViewFactoryColors();
          
	    // The formatter wraps the new factory and the hyphenation engine, and it is passed to
	    // loadDocument as the incremental visitor.
	    ViewFactory factory = new ViewFactory( colors, true, Locale.getDefault(), false );
	    IncrementalFormatter formatter = new IncrementalFormatter( factory, hyphenationEngine, false );
	    formatter.setIgnoreFirstSpaceBefore( ignoreFirstSpaceBefore );
	    // The loaded Document is not kept here; the result is the view the formatter built while
	    // the reader visited the model.
	    loadDocument( inputReader, destinationName, additionDestinationsNames, userInformation, docMetadata, 
                config, bitmapImageResolver, barcodeImageResolver, resourceProvider, oclHandler,
                formatterConfiguration, formatter, errors, onErrorModelName, editorMode, needEmbedImages, resolveStaticSections, staticSectionViewProvider );

		return formatter.getDocumentView();
    }
    private ViewFactoryColors getViewFactoryColors()
    {
        ViewFactoryColors colors = new ViewFactoryColors();
        // Variable color is set to null; the other colors keep the ViewFactoryColors defaults.
        colors.setVariableColor( null );
        return colors;
    }

    /**
     * Delegates to the view's visit, which walks the view tree with the given visitor.
     */
    public void visitDocumentView( DocumentView documentView, ViewVisitor visitor ) throws ViewVisitorException {
        documentView.visit( visitor );
    }
    
    public void setSerialState( SerialDataProviderState serialState )
    {
        mSerialState = serialState;
    }
    
    public SerialDataProviderState getSerialState()
    {
        return mSerialState;
    }
}
