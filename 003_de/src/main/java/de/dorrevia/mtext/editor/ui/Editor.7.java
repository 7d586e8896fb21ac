package de.dorrevia.mtext.editor.ui;
import de.dorrevia.mtext.api.editor.OperationFailedException;
import de.dorrevia.mtext.charset.CharsetHelper;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.editor.device.Device;
import de.dorrevia.mtext.editor.device.DialogLocation;
import de.dorrevia.mtext.editor.device.IWindow;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentTreeWalker;
import de.dorrevia.mtext.editor.model.Drift;
import de.dorrevia.mtext.editor.model.Element;
import de.dorrevia.mtext.editor.model.ExplainResult;
import de.dorrevia.mtext.editor.model.HyphenationMarkType;
import de.dorrevia.mtext.editor.model.InsertionPointRange;
import de.dorrevia.mtext.editor.model.InsertionPointRules;
import de.dorrevia.mtext.editor.model.Letter;
import de.dorrevia.mtext.editor.model.MTextDocumentExplainReader;
import de.dorrevia.mtext.editor.model.MTextDocumentReaderConfiguration;
import de.dorrevia.mtext.editor.model.MTextDocumentWriter6Configuration;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.MTextFormattingDocumentReader;
import de.dorrevia.mtext.editor.model.ModelEndMark;
import de.dorrevia.mtext.editor.model.ModelRange;
import de.dorrevia.mtext.editor.model.ModelStartMark;
import de.dorrevia.mtext.editor.model.PositionsMap;
import de.dorrevia.mtext.editor.model.UndoManager;
import de.dorrevia.mtext.editor.model.Variable;
import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;
import de.dorrevia.mtext.editor.util.CharArrayReaderWriter;
import de.dorrevia.mtext.editor.view.Caret;
import de.dorrevia.mtext.editor.view.HyphenationEngine;
import de.dorrevia.mtext.editor.view.IncrementalFormatter;
import de.dorrevia.mtext.editor.view.MultiSelection;
import de.dorrevia.mtext.editor.view.Selection;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public abstract class Editor extends AbstractWindow
                                                  implements IEditorWindow,
																										 IProgressParent,
																										 IFavouritesLoadedListener
{
	/**
	 * Format used to copy and paste models when duplicating.
	 */
	public final static ClipboardFormat CLIPBOARD_FORMAT = ClipboardFormat.JEDI_XML;
	private EditorInput mEditorInput;
  /* Maximum time allowed for reloading the document */
  private int mMaxReloadDocumentTime = 15000;
	/** 
	 * This flag keeps track whether the user has changed the content in a model line editor.
	 */
	private boolean mDirtyFromMle;
	/**
	 * Model count (x) and offset behind the model end (y) used to restore the caret after reopening.
	 */
	private Point mReopenPosition;
	private MTextDocumentWriter6Configuration mWriterConfiguration;
	private HyphenationEngine mHyphenationEngine;
	protected PositionsMap mPositionsMap;
	private Boolean mExitAfterMLE;
	
	private EditorExplainResult performExplainInsertionPoint() throws OperationFailedException
	{
		InsertionPointRange ip = locateInsertionPoint( getCaret().getActivePosition(), false);
		InsertionPointRules rules;
		try
		{
			rules = getInsertionPointRules(getExplainLocale(), ip);
		}
		catch (ProviderException e)
		{
			throw new OperationFailedException(e);
		}
		// Without insertion point rules, an empty result is returned.
		if (rules == null)
		{
			return new EditorExplainResult(null);
		}
		// Only insertion points that allow models are explained, using the start offsets of all
		// models found there.
		if ( rules.isModelInsertionAllowed())
		{
			List<ModelRange> modelPositions = getDocument().getModelPositions(ip.getX(), ip.getY(), false);
			if ( ! modelPositions.isEmpty())
			{
				int[] modelOffsets = new int[modelPositions.size()];
				for ( int i = 0; i < modelPositions.size(); i++)
				{
					modelOffsets[i] = modelPositions.get(i).getX();
				}
				return performExplain( modelOffsets, false);
			}
		}
		return new EditorExplainResult(null);
	}

  private boolean isVariableSelected(Document document, int start, int end)
  {
  	// The end is inclusive.
  	for (int i = start; i <= end; i++)
  	{
  		Element e = document.getElementAt(i);
			if ( e instanceof Variable)
			{
			  return true;	
			}
  	}
    return false;
  }

  private void performResolveVariable()
		throws OperationFailedException
  {
    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		try
    {
			progress.start();
      Document document = getDocument();
      UndoManager um = document.getUndoManager();
			um.newUndoLevel();
			um.beginUpdate();
			resolveVariables( document);
			um.endUpdate();
    }
    finally
    {
      progress.stop();
    }
  }

	private void resolveVariables(Document document)
  {
	  Caret caret = getCaret();
		int position = caret.getDocumentPosition();
		MultiSelection selection = caret.getSelection();
		if ( ! selection.isEmpty())
  	{
			// Selections are resolved from last to first, so length changes in later parts don't
			// move the offsets of earlier ones. The caret position is passed through each step.
			for ( int i = selection.getSelectionCount() - 1; i >= 0; i--)
			{
				Selection selPart = selection.getSelection(i);
				// The selection end is exclusive, but the resolve range is inclusive, hence the -
				// 1.
				position = resolveVariablesRange( selPart.getStart(), selPart.getEnd() - 1, document, position);
			}
		}
		else
		{
	  	// Without a selection, only the element just before the caret is resolved.
	  	position = resolveVariablesRange( position - 1, position - 1, document, position);
		}
	  caret.setDocumentPosition( position, Drift.BOTTOM);
  }

	private int resolveVariablesRange(int from, int to, Document document, int originalPosition)
  {
	  int positionChange = 0;
		// Walks from the high end down, so deleting and inserting at j never shifts the positions
		// still to be visited.
		for (int j = to; j >= from; j--)
	  {
	  	Element e = document.getElementAt(j);
			if ( e instanceof Variable)
			{
		  	Letter[] value = ((Variable) e).getLetters();
		  	positionChange -= document.delete( false, j, 1, true);
		    // The letters are inserted back to front at the same index j, so they end up in their
		    // original order. For example, "abc" is inserted as c, then b, then a, all at j.
		    for ( int l = value.length - 1; l >= 0; l--)
		    {
				  char character = value[l].getCharacter();
					switch (character)
					{
						case '\uf021' :
					    positionChange += document.insertHyphenationMark( j, value[l].getFont(), HyphenationMarkType.HYPHENATION_HINT, true);
					    break;
						case '\uf022' :
					    positionChange += document.insertHyphenationMark( j, value[l].getFont(), HyphenationMarkType.HYPHENATION_FORBID, true);
					    break;
						default :
							positionChange += document.insertChar( j, character, value[l].getFont(), true);
					    break;
					}
		    }
			}
	  }
    // Only a caret lying after the resolved range is shifted by the net length change. For
    // example, with the caret at 20 and one variable at 10 replaced by four letters, it moves by 4
    // - 1 to 23. A caret at or before the range keeps its value.
    return originalPosition > to ? originalPosition + positionChange : originalPosition;
  }

  private void performResolveInDocumentStructure( boolean resolveRecursively) throws OperationFailedException
  {
    int[] selected = getSelectedDocumentStructureModels();
    if ((selected != null) && (selected.length > 0))
    {
      performResolve(selected, resolveRecursively);
    }
  }

	private void performResolveCurrent( boolean resolveRecursively) throws OperationFailedException
  {
    int[] selected = getSelectedModels();
    if ((selected != null) && (selected.length > 0))
    {
      performResolve(selected, resolveRecursively);
    }
  }

  private void performResolveAll( boolean resolveRecursively) throws OperationFailedException
  {
    int[] modelsToResolve = getAllModels();
    if ((modelsToResolve != null) && (modelsToResolve.length > 0))
    {
      performResolve(modelsToResolve, resolveRecursively);
    }
  }

   private void performResolve( int[] modelPositions, boolean resolveRecursively)
											throws OperationFailedException
   {
     IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		 Document document;
		 try
     {
			progress.start();
       document = getDocument();
			 MTextDocumentReaderConfiguration config =
					 getUI().newReaderConfiguration(getMTextClient(), getDebugger());

			 ByteArrayInputOutputStream output = new ByteArrayInputOutputStream();
			 int cnt = modelPositions.length;
	     for ( int i = 0; i < modelPositions.length; i++)
	     {
	     	// Models may not allow resolving, then just resolve the allowed models.
		    InsertionPointRange ip = document.getInsertionPointAt(modelPositions[i]);
		    boolean resolveDisabled = false;
		    if ((ip != null) && (!ip.isTextInsertionAllowed()))
		    {
		    	resolveDisabled = true;
		    }
		    else
		    {
		    	Element e = document.getElementAt( modelPositions[i]);
		    	if ( (e instanceof ModelStartMark) && (((ModelStartMark) e).isResolveDisabled()))
		    	{
		    		resolveDisabled = true;
		    	}
		    }
		    if (resolveDisabled)
		    {
	    		// Models that may not be resolved are marked with -1 and counted out of cnt. For
	    		// example, {10, 40, 70} with 40 disabled becomes {10, 70}.
	    		modelPositions[i] = -1;
	    		cnt--;
		    }
	     }
	     if (cnt < modelPositions.length)
	     {
	     	int[] corrected = new int[cnt];
	     	int j=0;
		    for ( int i = 0; i < modelPositions.length; i++)
		    {
	    		if ( modelPositions[i] > -1)
	    		{
	    			corrected[j] = modelPositions[i];
	    			j++;
	    		}
		    }
		    modelPositions = corrected;
	     }
			 // The models to resolve are set only for this one save and reset in the finally
			 // block. Later saves must write the whole document normally.
			 mWriterConfiguration.setModelsToExplain( modelPositions);
			 try
			 {
				 saveDocument( output, "UTF-8");
			 }
			 finally
			 {
				 mWriterConfiguration.setModelsToExplain( null);
			 }
       ByteArrayInputStream content = output.toInputStream();

			 MTextFormattingDocumentReader reader = createFormattingDocumentReader();
       UndoManager um = document.getUndoManager();
       // Each resolve is one undo step. The matching endUpdate sits in the finally block, so it
       // runs even when reading fails.
       um.newUndoLevel();
       um.beginUpdate();
       try
       {
			   getEditorView().dropCaches();
			   debugDocumentContent("Document content before resolve");
         try
         {
					 // Must use the same encoding the document was saved with above.
					 Reader input = CharsetHelper.newInputStreamReader(content, "UTF-8");
         	 reader.resolveModels( document, config, getGlobalSettings(), input,
																	 resolveRecursively, true, getIncrementalFormatter());
           // If every model was filtered out, the caret is left where it is.
           if ( modelPositions.length > 0)
           {
             getCaret().setDocumentPosition(modelPositions[0], Drift.BOTTOM);
           }
         }
         finally
         {
			     debugDocumentContent("Document content after resolve");
         }
       }
      catch (UnsupportedEncodingException ex)
      {
        throw new OperationFailedException(ex);
      }
      catch (IOException ex)
      {
        throw new OperationFailedException(ex);
      }
      finally
      {
        um.endUpdate();
      }
    }
    finally
    {
      progress.stop();
    }
  }

	private MTextFormattingDocumentReader createFormattingDocumentReader()
	{
		MTextFormattingDocumentReader result = 
			 new MTextFormattingDocumentReader( getResourceProvider(), null, false, true, mPositionsMap, null, null);
		if ( mMaxIterationCount != null)
		{
			result.setMaxIterationCount( mMaxIterationCount);
		}
		return result;
	}
  
	void performDeleteSelectedInDocumentStructure( boolean cut)
		throws OperationFailedException
	{
		// Checked updating is switched off while the selection is deleted and restored afterwards.
		mEditorInput.setCheckedUpdating( false);
		try
		{
		  mEditorInput.checkDeleteSelection( false, true, cut, true);
		}
		finally
		{
		  // Checked updating is switched back on even if the delete throws.
		  mEditorInput.setCheckedUpdating( true);
		}
	}


	private EditorExplainResult performExplainByIndex(int[] modelsToExplain, boolean forceRefresh)
		throws OperationFailedException
	{
    int[] explainPositions = null;
    Document document = getDocument();
    if ( modelsToExplain != null)
    {
			explainPositions = new int[modelsToExplain.length];
			Arrays.fill( explainPositions, -1);
	    List models = document.getModelPositions();
	    Iterator mods = models.iterator();
	    int idx = 0;
	    while (mods.hasNext())
	    {
	    	// The index is raised before the comparison, so modelsToExplain holds 1-based model
	    	// indexes. For example, {2} picks the start of the second model. Indexes that match no
	    	// model stay -1.
	    	idx++;
	    	Point pos = (Point) mods.next();
				for ( int i = 0; i < modelsToExplain.length; i++)
	      {
					if ( modelsToExplain[i] == idx)
					{
						explainPositions[i] = pos.getX();
					}
	      }
	    }
    }
    return performExplain( explainPositions, forceRefresh);
	}

  private void performTest() throws OperationFailedException
  {
  }
	
	private List<MTextFormatException> performRefresh( boolean undoable, int[] insertedModelIndexes)
		throws OperationFailedException
	{
		return performRefresh( true, undoable, insertedModelIndexes);
	}
	
	private List<MTextFormatException> performRefresh( boolean clearSelection, boolean undoable, int[] insertedModelIndexes) 
		throws OperationFailedException
	{
    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
		Document document = getDocument();
		if ( document == null)
		{
			// A null document returns an empty list before the progress is started.
			return Collections.EMPTY_LIST;
		}
		try
    {
	    getEditorView().saveInteractiveForm();
		  // A non-undoable refresh drops the whole undo history before merging.
		  if ( ! undoable)
		  {
		  	UndoManager um = document.getUndoManager();
		  	if (um != null)
		  	{
		  		um.clear();
		  	}
		  }
      // The modified flag is taken before the merge and restored after it, so a refresh by itself
      // never marks the document as changed.
      boolean wasModified = document.isModified( false);
      progress.start();
      CharArrayReaderWriter output = new CharArrayReaderWriter();
      saveDocument( output, false);
      CharArrayReader content = output.toReader();
      try
      {
				List<MTextFormatException> errors = mergeExplainResult( document, content, -1, undoable, insertedModelIndexes, null);
				document.setModified( wasModified, false);
				updateCaption();
				return errors;
      }
      catch (Exception ex)
      {
        Debug.reportException("MergeExplainResult failed.", ex);
        throw new OperationFailedException(ex.getMessage(),
                                           formatMessage("ERROR_READ_EXPLAIN_RESULT_FAILED"), ex);
      }
      catch (Error ex)
      {
        Debug.reportException("MergeExplainResult failed.", ex);
        throw new OperationFailedException(ex.getMessage(),
                                           formatMessage("ERROR_READ_EXPLAIN_RESULT_FAILED"), ex);
      }
    }
    finally
    {
      progress.stop();
    }
	}
	
	private boolean isMaximized()
	{
		IWindow window = getWindow();
		return window == null ? false : window.isMaximized();
	}
	
  private EditorExplainResult performExplain( int[] modelsToExplain, boolean forceRefresh)
    throws OperationFailedException
  {
    Document document = getDocument();
    IProgress progress = new EditorProgress(this, ProgressOptions.OPTIONS_WAIT_CURSOR);
    // Protected and signed documents are explained read-only.
    boolean readOnly = document.isProtected() || document.isSigned();
    // The undo update must end in the finally block, even if saving or explaining throws.
    document.getUndoManager().beginUpdate();
    // The state is compared after the explain. If it changed, the done models are reloaded.
    String state = document.getUserDefinedProperties().getProperty( "Metadata.State");
    ExplainResult result;
    try
    {
      progress.start();
      notifyExplainStart(document.getName());
      CharArrayReaderWriter output = new CharArrayReaderWriter();
      mWriterConfiguration.setModelsToExplain( modelsToExplain);
      try
      {
        saveDocument( output, false);
      }
      finally
      {
        mWriterConfiguration.setModelsToExplain( null);
      }
      result = performExplain( forceRefresh, false, document, output, readOnly);
      String newState = document.getUserDefinedProperties().getProperty( "Metadata.State");
      if (!StringUtilities.equals(state, newState))
      {
      	// The model state changed, reload done models.
      	loadDoneModels( document);
      }
      if (result == null)
      {
        return new EditorExplainResult(null);
      }
    }
    finally
    {
      document.getUndoManager().endUpdate();
      notifyExplainEnd( document.getName());
      progress.stop();
    }
    processExplainResult( document.getBase(), document, result);
    // An exit requested while explaining is held here. Null means no exit is pending, and the
    // value tells whether to show the dialog. The field is cleared before performExit runs.
    if ( mExitAfterMLE != null)
    {
    	// An exit requested while explaining is performed now.
    	boolean showDialog = mExitAfterMLE.booleanValue();
    	mExitAfterMLE = null;
    	performExit(showDialog);
    }
    return new EditorExplainResult(result);
  }

	@Override
	void processExplainResult( FolderName base, Document document, ExplainResult explainResult)
		throws OperationFailedException
  {
		// Restore the caret position remembered for reopening.
		if (mReopenPosition != null)
		{
			// x counts ModelEndMarks in tree order. The caret goes y positions behind the end mark
			// with that count. For example, x = 3 and y = 5 gives the third end mark's position +
			// 1 + 5. With fewer end marks the caret is left alone, but the stored position is
			// still cleared.
			int modelCount    = mReopenPosition.getX();
			int caretPosition = -1;
			DocumentTreeWalker walker = new DocumentTreeWalker( document);
			int i = 0;
			while (walker.next())
			{
				Element current = walker.getCurrentChild();
				if ((current instanceof ModelEndMark) && (++i == modelCount))
				{
					caretPosition = walker.getDocumentPosition() + 1 + mReopenPosition.getY();
					break;
				}
			}
			mReopenPosition = null;
			if (caretPosition > -1)
			{
				Caret caret = getCaret();
				caret.setDocumentPosition(caretPosition, Drift.BOTTOM, false);
				caret.moveLeft( 0, false);
				explainResult.setCaretPositionUpdated(true);
			}
		}
		// The base processing runs inside one update bracket, which is closed in the finally
		// block.
		beginUpdate();
		try
		{
    	super.processExplainResult( base, document, explainResult);
		}
		finally
		{
			endUpdate();
		}
  }

	protected Locale getExplainLocale()
	{
    return getExplainLocale(getDocument());
	}

	protected Locale getCurrentUserLocale()
	{
    return getEditorView().getLocale();
	}

	protected Locale getExplainLocale( Document document)
	{
	  // The user's locale wins if the options ask for it. Otherwise the document's locale is used,
	  // or the JVM default when there is no document.
	  if (internalGetOptions().isUseUserLanguageInModelDialogs())
	  {
	  	return getCurrentUserLocale();
	  }
	  else
	  {
	    return document == null ? Locale.getDefault() : document.getLocale();
	  }
	}

	private ExplainResult performExplain( boolean forceRefresh, boolean doneModel, Document document, CharArrayReaderWriter output,
                               				  boolean readOnly)
    throws OperationFailedException
  {
    Device device = getDevice();
    // The device alignment may be changed for a maximized window. It is restored in the finally
    // block.
    Device.Align originalAlign = device.getHorizontalAlign();
    CharArrayReader content = output.toReader();
    // Reset so that only edits in this explain's model line editors count as changes.
    mDirtyFromMle = false;
    setMetadataViolationBlacklist( document);
		// Saving a pending interactive form makes the merge happen even when the explain result is
		// unchanged.
		if (getEditorView().saveInteractiveForm())
		{
			forceRefresh = true;
		}
		MTextDocumentExplainReader explainReader = new MTextDocumentExplainReader(getMTextClient());
		explainReader.setEscapeSpecialCharacters(internalGetOptions().getEscapeInModelDialogs());
		if (internalGetOptions().isUseUserLanguageInModelDialogs())
		{
			explainReader.setExplainLocale( getCurrentUserLocale());
		}
		if ( mMaxIterationCount != null)
		{
			explainReader.setMaxIterationCount( mMaxIterationCount);
		}
    ArrayList errors  = new ArrayList();
		ExplainResult result;
		try
    {
      if (isMaximized())
      {
        DialogLocation modelDialogLocation = getOptions().getModelDialogLocation();
        if (DialogLocation.ParentRight.equals(modelDialogLocation) || DialogLocation.ParentTopRight.equals(modelDialogLocation))
        {
          device.setHorizontalAlign( Device.Align.LEFT_HALF);
        }
      }
      // The value is swapped only for the duration of the explain call and always put back in the
      // finally block.
      String previousVariable90Value   = document.getVariable90Value();
      document.setVariable90Value( getExecutionEnvironment().getExplain90Value());
      try
      {
				UI ui = getUI();
        this.setExplaining(true);
			  result = explainReader.explainDocument(document,
																						   ui.newReaderConfiguration(getMTextClient()),
                                               readOnly,
					        															 getResourceProvider(),
                                               createDialogSetupFactory(),
                                               content,
                                               errors,
					        															 getDebugger());
      }
      finally
      {
        this.setExplaining(false);
        document.setVariable90Value( previousVariable90Value);
      }
      // For a done model the document is only marked as modified with a refresh pending; nothing
      // is merged here.
      if (doneModel)
      {
        if ( mDirtyFromMle || result.isDataProviderChanged() ||
        		 result.resultChanged(output.toReader()))
        {
          document.setModified(true);
          result.setPendingRefresh(true);
        }
      }
      else if ( ! (document.isProtected() || document.isSigned()))
      {
        if ( mDirtyFromMle || forceRefresh || result.isDataProviderChanged() ||
        		 result.resultChanged(output.toReader()))
        {
          Reader newContent = result.getNewContent();
          try
          {
						// Undo is recorded only when the explain reports no irreversible change.
						mergeExplainResult( document, newContent, -1, ! result.isIrreversibleChange(), null, result);
			      if (result.isIrreversibleChange())
			      {
			        document.irreversibleChangePerformed();
			      }
          }
          catch (Exception ex)
          {
            Debug.reportException("MergeExplainResult failed.", ex);
            throw new OperationFailedException(ex.getMessage(),
                                               formatMessage("ERROR_READ_EXPLAIN_RESULT_FAILED"), ex);
          }
          catch (Error ex)
          {
            Debug.reportException("MergeExplainResult failed.", ex);
            throw new OperationFailedException(ex.getMessage(),
                                               formatMessage("ERROR_READ_EXPLAIN_RESULT_FAILED"), ex);
          }
        }
      }
    }
    catch (IOException e)
    {
      throw new OperationFailedException(e.getLocalizedMessage(), e.getMessage(), e);
    }
    finally
    {
      device.setHorizontalAlign(originalAlign);
    }
		return result;
  }

	private void performToggleRestartNumbering()
  {
  	getEditorInput().toggleRestartNumbering();
  }

	private void performContinuePreviousNumbering()
	{
		getEditorInput().continuePreviousNumbering();
	}

  private void performDuplicateCurrent() throws OperationFailedException
	{
    int[] modelsToExplain = getSelectedModels();
		performDuplicate(modelsToExplain);
	}

	private void performDuplicateSelectedInDocumentStructure() throws OperationFailedException
	{
    int[] selected = getSelectedDocumentStructureModels();
    if ((selected != null) && (selected.length > 0))
    {
			performDuplicate(selected);
    }
	}

  private void performDuplicate( int[] modelsToDuplicate)
  {
  	Document document = getDocument();
  	// Sorts the caller's array in place. Copies are made from the highest model down, so pasting
  	// behind a model never moves the positions still to be handled.
  	Arrays.sort( modelsToDuplicate);
		for ( int i = modelsToDuplicate.length - 1; i >= 0 ; i--)
		{
			int pos = modelsToDuplicate[i];
			List<ModelRange> models = document.getModelPositions( pos, pos, true);
			if ( ! models.isEmpty())
			{
				ModelRange p = models.get(0);
				ByteArrayInputOutputStream data = new ByteArrayInputOutputStream();
				try
				{
				  // Copies from the model start up to and including its end position. The copy is
				  // then pasted directly behind the original.
				  document.getAsFormat(new int[]{p.getX()}, new int[]{p.getY() + 1}, CLIPBOARD_FORMAT, data, null);
				}
				catch (IOException e)
				{
				  // A failing copy is logged, not thrown.
				  Debug.warnException("Error in duplicate", e);
				}
				getCaret().setDocumentPosition( p.getY() + 1, Drift.BOTTOM);
				getEditorInput().paste( data.toInputStream(), CLIPBOARD_FORMAT, false);
			}
		}
  }
  
  private EditorExplainResult performActiveHelp( ActiveHelpExecutionData data) throws OperationFailedException
  {
  	return performActiveHelp( data.getBase(), getDocument().getName(), data.getModelName());
  }
  
	private void performReopen( EditorActionOpenData data) 
		throws OperationFailedException
	{
		mergeExplainResult( getDocument(), data.getContent().getDocumentContent(), -1, true, null, null);
	}

  private List<MTextFormatException> mergeExplainResult( Document document, Reader newContent, int mleEditingPosition,
																			                   boolean undoable, int[] insertedModelIndexes, ExplainResult explainResult)
  throws OperationFailedException
  {
    MTextDocumentReaderConfiguration config =
				    getUI().newReaderConfiguration( getMTextClient(),
                                            createCheckOpenInTimeDebugger( mHyphenationEngine, mMaxReloadDocumentTime));
    MTextFormattingDocumentReader reader = createFormattingDocumentReader();
    reader.setInsertedModelIndexes( insertedModelIndexes);

    // Models are not resolved while the explain result is merged.
    config.setResolveModels(Boolean.FALSE);
    getEditorView().dropCaches();
    if (undoable)
    {
      document.getUndoManager().newUndoLevel();
    }
    List<MTextFormatException> errors = new ArrayList<MTextFormatException>();
	  try
	  {
        debugDocumentContent("=== Document content before merge explain result ===");
        try
        {
					IncrementalFormatter incrementalFormatter = getIncrementalFormatter();
					reader.reloadDocument(document, config, getGlobalSettings(), newContent, errors,
																mleEditingPosition, undoable, incrementalFormatter);
        }
        finally
        {
          debugDocumentContent("=== Document content after merge explain result ===");
        }
	  }
   	catch (UnsupportedEncodingException ex)
   	{
   		throw new OperationFailedException(ex);
   	}
   	catch (IOException ex)
   	{
   		throw new OperationFailedException(ex);
   	}
	  finally
	  {
	  	// Always called, also when reloading the document fails.
	  	mergeExplainResultFinished();
	  }
		updateAttachmentServices();
	  List<MTextFormatException> dialogErrors = reader.getDialogErrors();
	  // The document counts as having a validation error if either the reader or a dialog reported
	  // one.
	  setMetadataValidationState( ! errors.isEmpty() || ! dialogErrors.isEmpty(),
	                              hasDocumentLevelError(errors), document);
		int caretPosition = reader.getXCaretPosition();
		// The caret is moved only for merges of an explain result, and only when the reader
		// reported a position; -1 means none.
		if ((explainResult != null) && (caretPosition != -1))
		{
			Caret caret = getCaret();
			caret.setDocumentPosition(caretPosition, Drift.BOTTOM, false);
			caret.moveLeft( 0, false);
			explainResult.setCaretPositionUpdated(true);
		}
		return errors;
  }
}
