package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.format.datamapping.DataModel;
import de.dorrevia.mtext.format.datamapping.DataModelNode;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MTextFormattingDocumentReader implements PageBreakListener, DocumentContentBuilder.HeaderContentProvider,
        NoteInstanceProvider, DocumentContentBuilder.ProtectedForeachHandler
{
	private final CommandHandler mCommandHandler = new CommandHandler();
	private IResourceProvider mProvider;
    private OCLHandlerWrapper mOclHandlerWrapper = null;

    private DocumentContentBuilder mDocumentContentBuilder;
    private CurrentLogicState mState;
	private Document mDocument;
	private CommandInline mInlineModelContent;
	private CommandInline mForeachContent;
	private boolean mInlineModel;
	private boolean mInlineModelStateOpen;
	private String mInlineModelName;
	private String mInlineModelValues;
	/**
	 * Nesting depth of plain text blocks inside inline content.
	 */
	private int mPlainTextLevel;
	/**
	 * Iteration limit passed to each DocumentContent created for inline content.
	 */
	private int mMaxIterationCount = 65000;
	private ErrorList mDialogErrors;
    private String mOnErrorModelName = null;
    private int mMaxFmtErr = -1;
    private DocumentFormattingContext mScriptExecutionContext;
    private final boolean mEditorFormat;
    private boolean mDocumentDefaultsAdded;
    private SerialDataProviderState mSerialState;
    private int mSerialInitialIndex;
    /**
     * First occurrence of each model reference key, kept in encounter order. Repeats go only into
     * the count map below.
     */
    private List<KeyValuePair> mHandledModelrefKeys = new ArrayList<KeyValuePair>();
    private HashMap<KeyValuePair, Integer> mHandledModelrefKeysCount = new HashMap<KeyValuePair, Integer>();
    private int[] mInsertedModelIndexes;
    private boolean mResolveVariables;
    private boolean mIgnoreValidationErrors;
    private boolean mResolveStaticSections;
    /**
     * -1 until a caret mark is handled.
     */
    private int mXCaretPosition = -1;
    private boolean mAllConditionalGraphics = false;
    private boolean mContainsIncResolve;

	private class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler
	{
		@Override
		public void handleContinue() throws MTextFormatException
		{
			try
			{
				mState.continueWhileSection();
			}
			catch(IOException e)
			{
				// I/O failures while continuing a loop are reported as an unknown formatting
				// error.
				throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(), e.getLocalizedMessage(), e);
			}
		}

		@Override
		public void handleBreak() throws MTextFormatException
		{
			mState.breakWhileSection();
		}

		@Override
		public Map<String,String> getDestinationFontNameAliases()
		{
			return mDocumentContentBuilder.getConfiguration().getDestinationFontNameAliases();
		}

	    @Override
	    public void handleKey(String aspect, String descriptor, KeyValuePair.KeyScope scope) throws MTextFormatException
		{
			KeyValuePair keyValuePair = new KeyValuePair(aspect, descriptor, scope);
			// MT-MODELREF keys are only recorded here and never passed to processKeyCommand. Every
			// other aspect is processed immediately.
			if("MT-MODELREF".equals(aspect.toUpperCase()))
			{
				// Values ending in "}" are skipped entirely, so they are neither listed nor
				// counted.
				if(!keyValuePair.getValue().endsWith("}"))
				{
					// repeated model reference keys are only counted
					if(mHandledModelrefKeys.contains(keyValuePair))
					{
						// A key that is in the list but has no map entry has been seen once. Its
						// second sighting stores 2, so the count includes the first occurrence,
						// e.g. three identical keys end with a count of 3.
						Integer cnt = mHandledModelrefKeysCount.get(keyValuePair);
						mHandledModelrefKeysCount.put(keyValuePair, cnt == null ? 2 : ++cnt);
					}
					else
					{
						mHandledModelrefKeys.add(keyValuePair);
					}
				}
			}
			else
			{
				processKeyCommand(keyValuePair);
			}
		}
		
		@Override
		public void handleWatermark(String modelName, int top, int left, WatermarkLayerType layer) throws MTextFormatException
		{
			AbstractDocumentBuilderState state = getBuilderState();
			DocumentSection section = state.getCurrentSection();
			Watermark watermark = section.getWatermark();
			// The Watermark constructor takes left before top.
			Watermark newWatermark = new Watermark(modelName, left, top, layer);
			// An identical watermark changes nothing: no section break, no model check.
			boolean differs = watermark != null && !watermark.equals(newWatermark);
			if(watermark == null || differs)
			{
				if(modelName != null && modelName.length() > 0)
				{
					checkModelExists(modelName);
				}
				
				// Outside a header or footer, the watermark has to start a new section unless the
				// current one has no visible content yet. Without the break, content above it
				// would get the watermark too.
				if(!mDocumentContentBuilder.isInsideHeaderFooter())
				{
					if(section.hasVisibleContent())
					{
						state.insertSectionBreak();
					}

					section = state.getCurrentSection();
				}
				else
				{
					// Inside a header or footer, the watermark belongs to the enclosing section.
					// This cast assumes that parent is a DocumentSection.
					section = (DocumentSection) state.getCurrentSection().getParent();
				}
				
				// An empty name removes the watermark. A null name leaves the section's watermark
				// unchanged, although a section break may already have been inserted.
				if(modelName != null)
				{
					if(modelName.length() == 0)
					{
						section.removeWatermark();
					}
					else
					{
						section.setWatermark(newWatermark);
					}
				}
			}
		}

		@Override
		public void handleInlineStart(String modelName, String values)
		{
			AbstractDocumentBuilderState state = getBuilderState();
			// Inline starts are ignored while the builder is inside a model.
			if(!state.isInModel())
			{
			    // These two marker names bracket a local variable scope instead of opening inline
			    // content.
			    if("***** IN".equals(modelName))
                {
                    mState.pushLocalVariables();

                    ModelParameters params = storeModelParameters(values, 0, state.getCurrentPosition());
                    params.putToDocument();
                    return;
                }
                else if("***** OUT".equals(modelName))
                {
                    // Variables are popped at the position just before the current one.
                    mState.popLocalVariables(state.getCurrentPosition()-1);
                    return;
                }

				String commandLine = ".INLINE START";
				if(modelName != null)
				{
					commandLine += " name='" + modelName + "'";
				}
				if(values != null)
				{
					commandLine += " VALUES=" + values;
				}
				openInlineMode(state, commandLine, modelName, values);
			}
		}

		@Override
		public void handleInlineEnd()
		{
			if(mInlineModelContent != null)
			{
				mInlineModelContent.appendLine(".INLINE END");
				closeInlineMode(false);
			}
		}

		@Override
		public void handlePlainText(boolean start)
		{
			if(isEditorFormat() && mInlineModel)
			{
				AbstractDocumentBuilderState state = getBuilderState();
				DocumentName currentModel = state.getModelResourceName();
				if(start)
				{
					// Nested plain text blocks are counted. Only the outermost start and end, at
					// levels 1 and 0, act.
					mPlainTextLevel++;
					if(mPlainTextLevel == 1)
					{
						// Inline content collected so far is flushed temporarily, so the plain
						// text block starts a fresh piece.
						if(mInlineModelContent != null)
						{
							closeInlineMode(true);
						}
						
						// While input is ignored, the start marker is captured inside new inline
						// content instead of being inserted as a command.
						if(mState.isIgnoreInput())
						{
							state.pushModelResourceName(currentModel);
							openInlineMode(state, null, null, null);
							mInlineModelContent.appendLine(".PLAINTEXT START");
						}
						else
						{
							state.insertArithmeticCommand(MTextCommand.PLAINTEXT, null, "START", mState.getCurrentConditionInfo());
							state.pushModelResourceName(currentModel);
						}
					}
				}
				else
				{
					mPlainTextLevel--;
					if(mPlainTextLevel == 0)
					{
						if(mState.isIgnoreInput())
						{
							mInlineModelContent.appendLine(".PLAINTEXT END");
							
							state.pushModelResourceName(currentModel);
						}
						else
						{
							state.insertArithmeticCommand(MTextCommand.PLAINTEXT, null, "END", mState.getCurrentConditionInfo());
							state.pushModelResourceName(currentModel);

							// After the outermost plain text end, inline collection resumes.
							openInlineMode(state, null, null, null);
						}
					}
				}
			}
		}
		
		@Override
		public void handleSwitch(SwitchCondition condition) throws MTextFormatException
		{
			int position = mDocumentContentBuilder.currentPosition();
			AbstractDocumentPart parent = mDocument == null ? null : mDocument.getPartAtPosition(position);
			// The condition is evaluated against the document variables at the current builder
			// position.
			String value = condition.evaluate(mDocumentContentBuilder.getConfiguration(), mDocument.getVariableValues(), parent, position);
			mState.startSwitchSection(value, MessageFormat.format("Switch {0}", value));
		}
		
		@Override
		public void handleCase(String[] value) throws MTextFormatException
		{
			mState.startCaseSection(value, MessageFormat.format("Case {0}", value));
		}
		
		@Override
		public void handleCaseDefault() throws MTextFormatException
		{
			mState.startCaseDefaultSection("Case default");
		}

        @Override
        public void handleModel(MTextModelType modelType, MTextModelSingletonType singletonType, String title, boolean staticModel)
        {
            // Static models are skipped only in non-editor formatting and only when static
            // sections are not resolved. Otherwise they are formatted like any other model.
            staticModel = staticModel && !mEditorFormat && ! mResolveStaticSections;
            mDocumentContentBuilder.handleModel(modelType,  singletonType, title, staticModel);
            if(staticModel)
            {
                mState.getCurrentContent().fastForward();
            }
        }

        @Override
        public void handleJS(String scriptResourceName, VariableName scriptProvider)
        {
            IDocumentResource script = getScriptResource(scriptResourceName);
            AbstractDocumentBuilderState state = mDocumentContentBuilder.getState();
            ScriptDef jsDef = new ScriptDef(script.getName().getFullName(true), scriptProvider,
                    mDocument.getBase(), state.isInModel());
            int added = mState.startScriptSection(mDocumentContentBuilder.currentPosition(),
                    mDocument.getCommandFactory(), state, state.getCurrentFont(),
                    jsDef, mProvider);
            // The builder position is advanced by the number of elements the script section added.
            state.incCurrentPosition(added);
        }

        private IDocumentResource getScriptResource(String scriptName) throws MTextFormatException
        {
            try
            {
                return (IDocumentResource)
                    mProvider.loadResource(mDocument.getBase(), DocumentName.fromPath(scriptName),
                            ResourceType.JAVASCRIPT, null, null, null);
            }
            catch(ResourceNotFoundException e)
            {
                // A missing resource and an invalid folder name are both reported as not found,
                // carrying the script name.
                throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(),
                        e, scriptName);
            }
            catch (ProviderException e)
            {
                // Provider failures become kernel failures.
                throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, e.getMessage(), e.getLocalizedMessage());
            }
            catch (InvalidFolderNameException e)
            {
                throw new MTextFormatResourceNotFoundException(e.getMessage(), e.getLocalizedMessage(),
                        e, scriptName);
            }
        }

        @Override
        public void handleXCaret() throws MTextFormatException
        {
            // Records the builder position of the caret mark. The getter returns -1 when none was
            // seen.
            mXCaretPosition = getBuilderState().getCurrentPosition();
        }
    };

    DocumentFormattingContext getScriptExecutionContext()
    {
        // Created lazily on first use and reused afterwards.
        if(mScriptExecutionContext == null)
        {
            mScriptExecutionContext = new DocumentFormattingContext(mDocumentContentBuilder, mProvider, false);
        }
        return mScriptExecutionContext;
    }

    boolean isEditorFormat()
    {
        return mEditorFormat;
    }

    private static class LocalVariableFactory implements LocalVariableCommandFactory
    {
        private final DocumentContentBuilder mContentBuilder;

        LocalVariableFactory(DocumentContentBuilder contentBuilder)
        {
            mContentBuilder = contentBuilder;
        }


        @Override
        public void appendLocalVariable(VariableName varName, String value)
        {
            mContentBuilder.insertLocalVariableValue(varName, value, false);
        }
    }

    private static class EojFormattingData
    {
        private final boolean mKeepPrintResult;
        private final boolean mKeepVariables;

        public EojFormattingData(boolean keepVariables, boolean keepPrintResult)
        {
            super();

            mKeepPrintResult = keepPrintResult;
            mKeepVariables = keepVariables;
        }

        public boolean isKeepPrintResult()
        {
            return mKeepPrintResult;
        }

        public boolean isKeepVariables()
        {
            return mKeepVariables;
        }

    }

    public void setOnErrorModelName(String onErrorModelName)
    {
        mOnErrorModelName = onErrorModelName;
    }

    public int getMaxFmtErr()
    {
        return mMaxFmtErr;
    }

    public SerialDataProviderState getSerialState()
    {
        return mSerialState;
    }

    public void setSerialState(SerialDataProviderState state)
    {
        this.mSerialState = state;
    }

    public void setSerialInitialIndex(int serialInitialIndex)
    {
        this.mSerialInitialIndex = serialInitialIndex;
    }

    public void setMaxIterationCount(int maxIterationCount)
    {
        mMaxIterationCount = maxIterationCount;
    }

    private void closeInlineMode(boolean temporary)
    {
        try
        {
            // Only a final close re-shows the end mark hidden by openInlineMode.
            if(!temporary)
            {
                // make the model end mark visible again
                AbstractDocumentBuilderState state = getBuilderState();
                Element e = state.getElementAt(state.getCurrentPosition());
                if(e instanceof ModelEndMark)
                {
                    ((ModelEndMark) e).setHidden(false);
                }
            }

            // Cleared before the content is loaded, so that handlePlainText does nothing while the
            // inline text is re-read.
            mInlineModel = false;
            String inlineNameMarker = "#\\InlinedModelContent\t" + mInlineModelName;
            // The marker carries the resolved model name, or an empty name for anonymous inline
            // content.
            mState.nextLevel(mDocumentContentBuilder.currentPosition(),
                    new DocumentContent(inlineNameMarker,
                            new StringReader(mInlineModelContent.toMTextString(Constants.getSystemLineSeparator())),
                                mMaxIterationCount),
                    1, mInlineModelStateOpen);

            AbstractDocumentBuilderState builderState = getBuilderState();
            if(mInlineModelValues != null)
            {
                ModelParameters params = storeModelParameters(mInlineModelValues, 0, builderState.getCurrentPosition());
                params.putToDocument();
            }
            // Nulled before loading so an INLINE END met during the nested load does nothing in
            // handleInlineEnd.
            mInlineModelContent = null;

            // Level before loading. If loading already left this level, prevLevel must not be
            // called a second time.
            int startLevel = mState.getCurrentLevel();
            try
            {
                loadCurrentContent();
            }
            finally
            {
                if(mState.getCurrentLevel() == startLevel)
                {
                    prevLevel(temporary);
                }

                // Conditions are restored only when the inline block really ends, not on a
                // temporary flush.
                if(!temporary)
                {
                    mState.restoreConditions(builderState.getCurrentPosition());
                }
            }

            // After a temporary close, inline mode stays flagged so plain text handling can reopen
            // it.
            mInlineModel = temporary;
            mInlineModelStateOpen = temporary;
        }
        catch(IOException e)
        {
            throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(), e.getLocalizedMessage(), e);
        }
    }

    private void openInlineMode(AbstractDocumentBuilderState state, String commandLine, String modelName, String values)
    {
        String inlineNameMarker = "#\\InlinedModelContent\t";
        DocumentName docName = null;
        if(modelName != null)
        {
            inlineNameMarker += modelName;
            docName = DocumentName.fromResourceName(modelName);
        }
        mDocumentContentBuilder.startModel(docName, inlineNameMarker, "", true, ElementPosition.ANY, true);
        Element e = state.getElementAt(state.getCurrentPosition());
        if(e instanceof ModelEndMark)
        {
            ((ModelEndMark) e).setHidden(true); // hide the model end mark while the inline content is open
        }

        // Anonymous inline content gets an empty model name.
        if(modelName == null)
        {
            mInlineModelName = "";
        }
        else
        {
            try
            {
                // The resolved full name is preferred. A null result or a lookup failure falls
                // back to the name as given.
                DocumentName resolvedModelName = mProvider.resolveResourceName(mDocument.getBase(),
                        DocumentName.fromPath(modelName), ResourceType.MODEL);
                mInlineModelName = resolvedModelName == null ? modelName
                        : resolvedModelName.getFullName();
            }
            catch (InvalidFolderNameException e1)
            {
                mInlineModelName = modelName;
            }
            catch (ProviderException e1)
            {
                mInlineModelName = modelName;
            }
        }
        mInlineModelValues = values;

        // insertArithmeticCommand fills this one-element array with the created command. It is
        // expected to be a CommandInline.
        Command[] created = new Command[1];
        state.insertArithmeticCommand(MTextCommand.INLINE,
                null, commandLine, null, created);

        mInlineModelContent = (CommandInline) created[0];

        mInlineModel = true;
    }

    public void setInsertedModelIndexes(int[] insertedModelIndexes)
    {
        this.mInsertedModelIndexes = insertedModelIndexes;
    }

    private boolean isBeforeDocumentDefaults(MTextCommand cmd)
    {
        switch(cmd.getIdent())
        {
        case 23:
        case 68:
        case 115:
        case 134:
        case 156:
        case 158:
            return true;
        default:
            return false;
        }
    }

    private void checkDocumentDefaultsAdded()
    {
        // Document defaults are added at most once, and only after the document base is set.
        if(mDocument.isBaseSet())
        {
            if(!mDocumentDefaultsAdded)
            {
                String nextLine = mState.getCurrentContent().peekLine();
                // If the next line is one of the commands that must precede the defaults, adding
                // them is deferred until a later call.
                if(nextLine != null && nextLine.length() > 0 && nextLine.charAt(0) == '.')
                {
                    MTextCommand cmd = MTextCommand.getCommand(nextLine);
                    if(isBeforeDocumentDefaults(cmd))
                    {
                        return;
                    }
                }

                mDocument.markProtectionAtDocumentStart();
                mDocumentDefaultsAdded = true;

                mState.setUsesBeforeDocumentDefaults(false);
                // The implicit defaults model is placed at the first position.
                addImplicitModel("#DOCUMENT_DEFAULTS", ElementPosition.FIRST);
            }
        }
    }

    private class ValidationHandler implements DataModel.DataModelValidationHandler
    {
        @Override
        public boolean canHandleValidation()
        {
            // Validation is not handled while input is ignored or validation errors are switched
            // off.
            if(mIgnoreValidationErrors || mState.isIgnoreInput())
            {
                return false;
            }

            return true;
        }

        @Override
        public void valueValidated(DataModelNodeInstance nodeInstance, DataModelNode node,
                String nodeName, String validationMessage)
        {
            if(mState.isIgnoreInput())
            {
                return;
            }

            // An empty message means the value passed validation.
            if(StringUtilities.isEmpty(validationMessage))
            {
                return;
            }

            MTextFormatException exception = new DataModelNodeValidationFailedException(node, validationMessage, validationMessage);
            mCommandHandler.handleModelError(exception,
                    VariableName.newDataProviderName(nodeName), nodeInstance, null);
        }

    }

    public boolean isResolveVariables()
    {
        return mResolveVariables;
    }

    public void setResolveVariables(boolean resolveVariables)
    {
        this.mResolveVariables = resolveVariables;
    }

    public void setResolveStaticSections(boolean resolveStaticSections)
    {
        this.mResolveStaticSections = resolveStaticSections;
    }

    public List<MTextFormatException> getDialogErrors()
    {
        // Returns an empty list when no dialog errors were collected.
        return mDialogErrors == null ? Collections.<MTextFormatException>emptyList() : mDialogErrors.mList;
    }

    @Override
    public CommandInline getForeachContent()
    {
        return mForeachContent;
    }

    @Override
    public void notifyLandscapeProperyChanged()
    {
        if(mOclHandlerWrapper != null)
        {
            mOclHandlerWrapper.updateLandscapeProperty();
        }
    }

    public int getXCaretPosition()
    {
        return mXCaretPosition;
    }

    public void setAllConditionalGraphics(boolean allConditionalGraphics)
    {
        this.mAllConditionalGraphics = allConditionalGraphics;
    }

    private TableHeaderFooterStack getTableHeaderFooterStack()
    {
        return mDocumentContentBuilder.getTableHeaderFooterStack();
    }

    public boolean isContainsIncResolve()
    {
        return mContainsIncResolve;
    }
}
