package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.scripting.IDebugger;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.docstore.provider.InvalidResoucePasswordException;
import de.dorrevia.mtext.docstore.provider.ProviderException;
import de.dorrevia.mtext.docstore.provider.ResourceNotFoundException;
import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.format.dataprovider.DataModelNodeInstance;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.resource.IDocumentResource;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

public class MTextFormattingDocumentReader implements PageBreakListener, DocumentContentBuilder.HeaderContentProvider,
        NoteInstanceProvider, DocumentContentBuilder.ProtectedForeachHandler
{
  private IResourceProvider mProvider;
  private String mCurrentIncludePassword = "";
  private DocumentContentBuilder mDocumentContentBuilder;
  private CurrentLogicState mState;
  private Document mDocument;

  private static class ErrorList
  {
    private final HashSet<MTextFormatException> mSet;
    private final List<MTextFormatException> mList;

    public ErrorList(List<MTextFormatException> list)
    {
      mList = list;
      mSet = new HashSet<MTextFormatException>();
    }

    /**
     * With a null list, errors are dropped silently.
     */
    public void add(MTextFormatException mtfe)
    {
      if (mList == null)
        return;

      // Duplicates are detected through the exceptions' equals and hashCode.
      if (!mSet.contains(mtfe))
      {
        mSet.add(mtfe);
        mList.add(mtfe);
      }
    }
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

  private final boolean[] mConOn = new boolean[9];
  private final boolean[] mConIgn = new boolean[9];
  private boolean mIgnoreConditional;

  private CommandInline mForeachContent;

  /**
   * The FOREACH nesting level. A level of 0 means that no FOREACH is active at the moment.
   */
  private int mForeachLevel;
  private Stack<CurrentLogicState.Condition> mForeachConditionStack;
  private int mProtectForeachLevel;
  /**
   * This limit is handed to every included DocumentContent.
   */
  private int mMaxIterationCount = 65000;

  private ErrorList mDialogErrors;
  /**
   * When set, model errors are written into the document and thrown instead of
   * being collected.
   */
  private final boolean mThrowModelErrors;
  private IInternalDebugger mDebugger;
  private AbstractDebugContext mDebugContext;

  private class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler
  {
    /**
     * Conditional text is ignored as soon as any section is both switched on and marked as
     * ignored.
     */
    private void updateConState()
    {
      mIgnoreConditional = false;
      for (int i=0; i<mConOn.length; i++)
      {
        if (mConOn[i] && mConIgn[i])
        {
          mIgnoreConditional = true;
          return;
        }
      }
    }

    @Override
    public void handleConInclude(int section, boolean include)
      throws MTextFormatException
    {
      // Section numbers are 1-based, so the nine slots hold sections 1 to 9.
      int index = section - 1;
      if (index < 0 || index >= mConIgn.length)
        throw invalidParameter(MTextCommand.CON, ".CON" + section + (include ? "INC" : "IGN"),
          Integer.toString(section), 6, ParserToken.createRangeValue(0, mConIgn.length));

      // An include flag of false marks the section as ignored.
      mConIgn[index] = !include;
      updateConState();
    }

    @Override
    public void handleConSection(int section, boolean start) throws MTextFormatException
    {
      int index = section - 1;
      if (index < 0 || index >= mConIgn.length)
        throw invalidParameter(MTextCommand.CON, ".CON" + section + (start ? "ON" : "OFF"),
          Integer.toString(section), 6, ParserToken.createRangeValue(0, mConIgn.length));

      mConOn[index] = start;
      updateConState();
    }

    @Override
    public void handleDebug(IDebugger.MessageLevel level, String message) throws MTextFormatException
    {
      // A missing level defaults to INFO. The message is always logged, and it also goes to the
      // debugger when one is set.
      if (level == null)
        level = IDebugger.MessageLevel.INFO;
      Debug.message(message, level.getLogLevel());
      if (mDebugger != null)
        mDebugger.writeMessage(level, message);
    }

    @Override
    public void handleEls()
    {
      mState.startElseSection();
    }

    @Override
    public void handleEnd()
    {
      try
      {
        CurrentLogicState.Condition currentCondition = mState.getCurrentCondition();
        AbstractDocumentBuilderState builderState = mDocumentContentBuilder.getState();
        // Closing the section may insert characters, so the builder position is advanced by that
        // count.
        int addedChars = mState.closeIfSection(mDocumentContentBuilder.currentPosition(), mDocument.getCommandFactory(), builderState.getCurrentFont());
        if (addedChars > 0)
          builderState.incCurrentPosition(addedChars);

        // A FOREACH condition is popped only when the closed section was the innermost FOREACH
        // condition and is no longer current. Once the stack is empty, all FOREACH state is
        // cleared.
        if (mForeachContent != null && currentCondition != null)
        {
          if (currentCondition.equals(getCurrentForeachCondition()) &&
              !currentCondition.equals(mState.getCurrentCondition()))
          {
            mForeachConditionStack.pop();
            if (mForeachConditionStack.isEmpty())
            {
              mForeachContent = null;
              mForeachLevel = 0;
            }
          }
        }

        // Protection ends only outside the model and only when the nesting level is back to where
        // protection began, so inner END commands keep it on.
        if (!builderState.isInModel() && mDocumentContentBuilder.isProtectForeach() &&
          mProtectForeachLevel == mState.getCurrentConditionNestingLevel())
        {
          mDocumentContentBuilder.protectForeach(false);
        }
      }
      catch (IOException ioe)
      {
        // I/O problems are rethrown as UNKNOWN format errors, with the original exception as
        // cause.
        throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, ioe.getMessage(), ioe.getLocalizedMessage(), ioe);
      }
    }

    @Override
    public void handleEoj() throws MTextFormatException
    {
      // At level type 3, the rest of the current content is skipped instead of leaving the level.
      // The same happens when prevLevel() reports that there is no level to return to.
      if (mState.getLevelType() == 3)
      {
        mState.getCurrentContent().fastForward();
      }
      else if (!prevLevel())
      {
        mState.getCurrentContent().fastForward();
      }
    }

    @Override
    public void handleEoj(boolean keepVariables, boolean keepPrintResult) throws MTextFormatException
    {
      // The counter is never reset here, so it counts every call over the reader's lifetime. The
      // eleventh call aborts loading.
      mEojCounter++;
      if (mEojCounter > 10)
      {
        throw new MTextFormatLoadingAbortedException(true, "Too many .EOJ levels",
          Localizator.getMessage("ERROR_TOO_MANY_EOJ_LEVELS"));
      }

      // The keep flags are stored before handleEoj() leaves the level.
      mNextEojFormattingData = new EojFormattingData(keepVariables, keepPrintResult);
      handleEoj();
    }

    @Override
    public void handleEojAll() throws MTextFormatException
    {
      // Only the editor format survives .EOJ ALL, by returning to the top level. Every other
      // format aborts loading.
      if (isEditorFormat())
      {
        topLevel();
      }
      else
      {
        String message = Localizator.getMessage("FORMATTING_ABORTED_ALL");
        throw new MTextFormatLoadingAbortedException(false, "Formatting aborted through .EOJ ALL", message);
      }
    }

    @Override
    public void handleEojExplain() throws MTextFormatException
    {
    }

    @Override
    public void handleEojPrint(boolean printError) throws MTextFormatException
    {
      String message;
      String localizedMessage;
      if (printError)
      {
        message = "Formatting aborted through .EOJ ERRPRINT";
        localizedMessage = Localizator.getMessage("FORMATTING_ABORTED_ERROR");
      }
      else
      {
        message = "Formatting aborted through .EOJ EXPRINT";
        localizedMessage = Localizator.getMessage("FORMATTING_ABORTED_EXIT");
      }
      MTextFormatException err = new MTextFormatLoadingAbortedException(printError, message, localizedMessage);
      // Only the ERRPRINT variant goes to handleModelError, which may record it. Both variants
      // still end in the throw below.
      if (printError)
        handleModelError(err, null, null, ModelErrorType.NO_ERROR);
      throw err;
    }

    @Override
    public void handleGot(String label) throws MTextFormatException
    {
      try
      {
        DocumentContent content = mState.getCurrentContent();
        if (content.gotoLabel(label))
        {
          // The label was already known, so the jump may go backwards. Conditions opened after the
          // target line are rewound to match it.
          mState.rewindConditions(content.getCurrentLineNumber());
        }
        else
        {
          // Read ahead until the label is known, keeping track of skipped nested blocks
          String line;
          boolean loop = true;
          int skippedIfs = 0;
          while (loop && (line = content.readLine()) != null)
          {
            MTextCommand command = MTextCommand.getCommand(line);
            // A label not yet seen is searched by reading ahead. Idents 42, 43, 63, 128 and 146
            // each open a counted block, and a 25 closes one. Only a 25 with no pending opener is
            // parsed, so closers of skipped blocks leave the condition state alone. If the label
            // never appears, reading stops at the end of the content without an error.
            switch (command.getIdent())
            {
              case 25:
                if (skippedIfs > 0)
                  skippedIfs--;
                else
                  parseCommand(command, line);
                break;

              case 42:
              case 43:
              case 63:
              case 128:
              case 146:
                skippedIfs++;
                break;

              // A 47 line is parsed first and the label lookup is retried afterwards; the loop
              // ends on the first successful lookup.
              case 47:
                parseCommand(command, line);
                if (content.gotoLabel(label))
                  loop = false;
                break;

              default:
                break;
            }
          }
        }
      }
      catch (IOException ioe)
      {
        throw new MTextFormatException(MTextFormattingErrorType.UNKNOWN, ioe.getMessage(), ioe.getLocalizedMessage(), ioe);
      }
    }

    @Override
    public void handleChk(VariableName variable, ModelErrorType checkType) throws MTextFormatException
    {
      String value = mDocumentContentBuilder.resolveVariable(variable);
      MTextFormatInvalidVariableValue err =
        checkVariableValue(variable, value, checkType, mDocumentContentBuilder.currentPosition(),
        mDocumentContentBuilder.getConfiguration());
      // A null result means the value passed the check.
      if (err != null)
        handleModelError(err, variable, null, checkType);
    }

    @Override
    public void handleChkDateFormat(VariableName variable, String format) throws MTextFormatException
    {
      String value = mDocumentContentBuilder.resolveVariable(variable);
      MTextFormatInvalidVariableValue err =
        checkVariableDateFormatValue(variable, value, format, mDocumentContentBuilder.currentPosition(),
          mDocumentContentBuilder.getConfiguration());
      if (err != null)
        handleModelError(err, variable, null, ModelErrorType.DATE_FORMAT_ERROR);
    }

    @Override
    public void handleChkLength(VariableName variable, int maxLen)
    {
      String value = mDocumentContentBuilder.resolveVariable(variable);
      MTextFormatInvalidVariableValue err =
        checkVariableValue(variable, value, maxLen);
      if (err != null)
        handleModelError(err, variable, null, ModelErrorType.MAX_LENGTH_ERROR);
    }

    private void appendErrorMessage(String errMessage) throws MTextFormatException
    {
      /*
       * Append the error message only if the document has no error model.
       */
      if (getBuilderState().hasErrorModel())
        return;

      mDocumentContentBuilder.appendLine(".SPC 0"); //$NON-NLS-1$
      StringBuffer line = new StringBuffer("ERROR: ");  //$NON-NLS-1$
      // Every '*' in the message is replaced by the sequence below, and the message is framed by
      // two .SPC 0 lines.
      for (int i=0; i<errMessage.length(); i++)
      {
        char ch = errMessage.charAt(i);
        switch (ch)
        {
          case '*':
            line.append("<A2A>");
            break;

          default:
            line.append(ch);
            break;
        }
      }

      mDocumentContentBuilder.appendLine(line.toString());
      mDocumentContentBuilder.appendLine(".SPC 0");  //$NON-NLS-1$
    }

    private void handleModelError(MTextFormatException err, VariableName targetVariable,
      DataModelNodeInstance nodeInstance, ModelErrorType type)
      throws MTextFormatException
    {
      // Errors are collected and formatting goes on only when throwing is off and this is not the
      // first level. Otherwise the error is thrown, and the message is written into the document
      // text only when mThrowModelErrors is set.
      if (!mThrowModelErrors && !mState.isFirstLevel())
      {
        // Created lazily on the first collected error. Duplicates, as judged by the set, are kept
        // once.
        if (mDialogErrors == null)
          mDialogErrors = new ErrorList(new ArrayList<MTextFormatException>());
        mDialogErrors.add(err);
        mDocumentContentBuilder.handleModelError(
          new ModelError(targetVariable, nodeInstance, type, err.getLocalizedMessage()));
        if (mDebugger != null)
        {
          // The stack trace is attached only when a debugger is present.
          err.setDocumentStackTrace(mState.getStackTrace());
          mDebugger.handleError(mDebugContext, err);
        }
        return;
      }

      if (mThrowModelErrors)
        appendErrorMessage(err.getLocalizedMessage());

      throw err;
    }

    @Override
    public void handleChkValues(VariableName variable, String[] allowedValues)
      throws MTextFormatException
    {
      String value = mDocumentContentBuilder.resolveVariable(variable);
      MTextFormatInvalidVariableValue err =
        checkVariableValue(variable, value, allowedValues);
      if (err != null)
        handleModelError(err, variable, null, ModelErrorType.VALUE_ERROR);
    }

    private IDocumentResource getIncludeDocumentContent(String documentName) throws MTextFormatException
    {
      try
      {
        // Every include is loaded relative to the document base with the current include password.
        return (IDocumentResource) mProvider.loadResource(mDocument.getBase(), DocumentName.fromPath(documentName),
          ResourceType.INCLUDE_DOCUMENT, mCurrentIncludePassword);
      }
      catch (InvalidResoucePasswordException irp)
      {
        throw new InvalidIncludeDocumentPassword(irp.getMessage(), irp.getLocalizedMessage(), irp, documentName);
      }
      catch (ResourceNotFoundException rnfe)
      {
        throw new MTextFormatResourceNotFoundException(rnfe.getMessage(), rnfe.getLocalizedMessage(), rnfe, documentName);
      }
      catch (ProviderException pe)
      {
        throw new MTextFormatException(MTextFormattingErrorType.KERNEL_FAILURE, pe.getMessage(), pe.getLocalizedMessage());
      }
      catch (InvalidFolderNameException ifne)
      {
        throw new MTextFormatResourceNotFoundException(ifne.getMessage(), ifne.getLocalizedMessage(), ifne, documentName);
      }
    }

    @Override
    public void handleInc(String documentName, Boolean resolve) throws MTextFormatException
    {
      IDocumentResource docContent = getIncludeDocumentContent(documentName);

      try
      {
        // A null resolve flag counts as false. With resolve, the level is type 4 and no
        // included-document marker is started. Without it, the level is type 2 and the include is
        // marked in the built content.
        boolean doResolve = resolve != null && resolve;
        if (doResolve)
          mContainsIncResolve = true;
        mState.nextLevel(mDocumentContentBuilder.currentPosition(), new DocumentContent(documentName,
          docContent.getTextContent(), mMaxIterationCount),
          doResolve ? 4 : 2);
        if (!doResolve)
          mDocumentContentBuilder.startIncludedDocument(documentName, docContent.getDescription(), mCurrentIncludePassword);
      }
      catch (IOException ioe)
      {
        throw unexpectedException(ioe);
      }
    }

    private MTextFormatException unexpectedException(Exception e)
    {
      // Format exceptions pass through unchanged; anything else is wrapped as UNKNOWN.
      if (e instanceof MTextFormatException)
        return (MTextFormatException) e;

      return new MTextFormatException(MTextFormattingErrorType.UNKNOWN, e.getMessage(),
        e.getLocalizedMessage(), e);
    }

    @Override
    public void handleLab(String label)
    {
      mState.getCurrentContent().setLabel(label);
    }

    @Override
    public void handleLoc(VariableName loc) throws MTextFormatException
    {
      // Local variable counts are not adjusted on the first level.
      if (!mState.isFirstLevel())
        mDocumentContentBuilder.adjustLocalVariablesNumber(mDocumentContentBuilder.currentPosition(), loc.getNumericName());
    }

    @Override
    public void handleMax(VariableName max) throws MTextFormatException
    {
      // As with .LOC, the first level is skipped.
      if (!mState.isFirstLevel())
        mDocumentContentBuilder.adjustLocalVariablesNumber(mDocumentContentBuilder.currentPosition(), max.getNumericName());
    }

    @Override
    public void handleMsg(VariableName targetVariable, String message) throws MTextFormatException
    {
      MTextFormatException err = new MTextFormatInvalidVariableValue(MTextFormattingErrorType.MODEL_MESSAGE, targetVariable,
        "Error from .MSG: " + message, Localizator.formatMessage("MSG_ERROR_MESSAGE", new String[] {message}));
      handleModelError(err, targetVariable, null, ModelErrorType.MSG_ERROR);
    }

    @Override
    public void handleModelBrowser()
    {
    }

    @Override
    public void handleDbBrowser(boolean truncateVariables) throws MTextFormatException
    {
    }

    @Override
    public void handlePgm(String program, String arguments, boolean defaultArguments, boolean truncateVariables)
      throws MTextFormatException
    {
      try
      {
        MTextDocumentReaderConfiguration configuration = mDocumentContentBuilder.getConfiguration();
        DocumentUserInformation documentUser = mDocument.getDocumentUser();
        String encoding = configuration.getLocalEncoding();
        EditHash runtimeData = new EditHash(configuration.getTextWork(),
          encoding, documentUser.getLoginName());
        LocalVariableFactory localVarFactory = new LocalVariableFactory(mDocumentContentBuilder);
        PgmExecutionHelper pgmExecutionHelper = new PgmExecutionHelper();
        AbstractDocumentBuilderState state = mDocumentContentBuilder.getState();
        ProgramExecutionResult result =
          pgmExecutionHelper.executePgm(runtimeData, localVarFactory, program,
            arguments, defaultArguments,
            mDocument.getCommands().getNumberedVariables(state.getCurrentPosition(),
              state.getCurrentPart()), encoding, mDocument.getName().getName(), truncateVariables);
        handleProgramResult(result);
      }
      catch (IOException ioe)
      {
        // I/O failures while running the program are reported with return code -1 and the I/O
        // exception as cause.
        MTextFormatProgramExecutionException err = new MTextFormatProgramExecutionException(-1,
          ioe.getMessage(), null);
        err.initCause(ioe);
        throw err;
      }
    }

    private void handleProgramResult(ProgramExecutionResult result)
    {
      String msg = result.getErrorMessage();

      // A non-zero return code always throws. With rc=4, no message and error variable 0, the
      // message becomes "Program execution failed. rc=4" and the error is attached to variable 1.
      if (result.getReturnCode() != 0)
      {
        if (msg == null || msg.length() == 0)
          msg = MessageFormat.format("Program execution failed. rc={0}", result.getReturnCode());

        int errVariable = result.getErrorVariable();
        if (errVariable < 1)
          errVariable = 1;

        throw new MTextFormatProgramExecutionException(result.getReturnCode(), msg, VariableName.newVariableName(errVariable));
      }

      // A zero return code that still carries a message is also an error. Its error variable is
      // passed on without clamping.
      if (msg != null && msg.length() > 0)
        throw new MTextFormatProgramExecutionException(result.getReturnCode(), msg, VariableName.newVariableName(result.getErrorVariable()));
    }

    @Override
    public void handlePgmRemote(String program, String args, boolean truncateVariables) throws MTextFormatException
    {
      // Remote programs always run with default arguments.
      handlePgm(program, args, true, truncateVariables);
    }
  }

  private int mEojCounter = 0;
  private EojFormattingData mNextEojFormattingData;
  private boolean mContainsIncResolve;
}
