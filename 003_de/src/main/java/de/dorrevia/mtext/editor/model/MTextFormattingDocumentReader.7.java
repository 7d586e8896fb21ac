package de.dorrevia.mtext.editor.model;
import de.dorrevia.mtext.api.scripting.ExecutionResult;
import de.dorrevia.mtext.api.scripting.IDocumentScript;
import de.dorrevia.mtext.api.scripting.ScriptExecutionException;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.view.NoteInstanceProvider;
import de.dorrevia.mtext.editor.view.PageBreakListener;
import de.dorrevia.mtext.format.FormFieldProperty;
import de.dorrevia.mtext.format.extensions.iforms.components.EEventType;
import de.dorrevia.mtext.format.extensions.iforms.components.JsEvent;
import de.dorrevia.mtext.format.extensions.js.FormObj;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.runtime.EditHash;
import de.dorrevia.mtext.util.debug.Debug;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Holds the state of one formatting read: text stacks, the condition state, TOP/BOT definitions,
 * the protected FOREACH bookkeeping and the SERIAL definition.
 */
public class MTextFormattingDocumentReader implements PageBreakListener, DocumentContentBuilder.HeaderContentProvider,
                                                      NoteInstanceProvider, DocumentContentBuilder.ProtectedForeachHandler {
  private IResourceProvider mProvider;

  private String mCurrentIncludePassword = "";
  private DocumentContentBuilder mDocumentContentBuilder;
  
  private MTextReaderStack      mStacks;
  private CurrentLogicState     mState;
  private Document              mDocument;
  private TopBotStack           mTopBotStack;
 
  private CommandInline         mForeachContent;
  private int                   mForeachLevel;
  private Stack<CurrentLogicState.Condition> mForeachConditionStack;
  private int                   mProtectForeachLevel;
  
  private String                mExitModel;
  private boolean               mStkInDocument;

  /**
   * Indicates that the reader is reading in editor mode where model instances 
   * inserted during formatting are protected against changes.
   */
  private final boolean        mEditorFormat; 
  
  /**
   * Kept only when not formatting for the editor.
   */
  private SerialDataProviderState mSerialState;
  // indicates that a SERIAL definition has been found
  private boolean               mSerialFound;
  /**
   * Start index passed on when a SERIAL definition is handled.
   */
  private int                   mSerialInitialIndex;
  

  
  /**
   * Writes the local variables produced by a host program into the current content as unprotected
   * local variable values.
   */
  private static class LocalVariableFactory implements LocalVariableCommandFactory {
    private final DocumentContentBuilder mContentBuilder;
    
    LocalVariableFactory(DocumentContentBuilder contentBuilder) {
      this.mContentBuilder = contentBuilder;
    }
    
    @Override
    public void appendLocalVariable(VariableName varName, String value) {
      mContentBuilder.insertLocalVariableValue(varName, value, false);
    }
  }
  
  /**
   * Receives the parsed formatting commands and applies them to the reader's stacks, logic state
   * and document.
   */
  private class CommandHandler extends AbstractMTextDocumentSyntaxHandler implements MTextDocumentSyntaxHandler {
    
    @Override
    public void handlePgmHost( String program, String arguments ) throws MTextFormatException {
      try {
        MTextDocumentReaderConfiguration configuration = mDocumentContentBuilder.getConfiguration();
        DocumentUserInformation user = 
            mDocument.getDocumentUser();
        String encoding = configuration.getLocalEncoding();
        EditHash editHash = new EditHash( configuration.getTextWork(), encoding, user.getLoginName() );
        LocalVariableFactory factory = new LocalVariableFactory( mDocumentContentBuilder );
        PgmExecutionHelper helper = new PgmExecutionHelper();
        
        AbstractDocumentBuilderState state = mDocumentContentBuilder.getState();
        
        // The numbered variables passed are those valid at the current position and part.
        ProgramExecutionResult result = helper.executePgmHost( editHash, factory, program, 
            arguments, 
            mDocument.getCommands().getNumberedVariables(state.getCurrentPosition(), state.getCurrentPart()), 
            encoding, mDocument.getName().getName(), true );
        handleProgramResult( result );
      } 
      catch ( IOException e ) {
        // IO failures are reported with return code -1 and no focus variable.
        MTextFormatProgramExecutionException ex = 
            new MTextFormatProgramExecutionException(-1, e.getMessage(), null );
        ex.initCause( e );
        throw ex;
      }
    }
    
    @Override
    public void handlePgmJava( String className, String arguments ) throws MTextFormatException {
      // The script class is resolved through the class loader of this handler class.
      ClassLoader classLoader = this.getClass().getClassLoader();
      try {
        IDocumentScript script = MTextFormattingDocumentReader.getDocumentScriptInstance( className, 
            mProvider, mDocument, classLoader );
        ExecutionResult result;
        try {
          result = script.executeFormatting( MTextFormattingDocumentReader.this.getScriptExecutionContext(), 
              new ScriptDocumentUser( mDocument.getDocumentUser() ),
              EditSet.splitArguments( arguments ) );
        }
        catch (EditSet.MissingAposException e) {
          // the error is reported for the whole command line
          throw new MissingAposException( MTextCommand.PGM, 
              className.length() + 10, 
              ".PGM JAVA "+className+" "+arguments);
        }
        // A null result counts as success.
        if ( result != null && result.isError() ) {
          String focusVariable = result.getFocusVariable();
          // Without a focus variable the error is reported with no target variable.
          VariableName variableName = focusVariable == null ? 
              null : VariableName.newVariableName( focusVariable, null );
          MTextFormatException err = 
              new MTextFormatProgramExecutionException( result.getReturnCode(), result.getErrorMessage(),
                                                        variableName );
          Debug.message( "PGM JAVA "+className+" reported an error. '"+result.getErrorMessage()+"'", 4 );
          handleModelError( // MTextFormatException exception
                          err, 
                          // VariableName targetVariable
                          variableName, 
                          // DataModelNodeInstance nodeInstance
                          null, // no specific node instance available to report error
                          // ModelErrorType errorType
                          ModelErrorType.SCRIPT_EXECUTION_ERROR
                          );
        }
      }
      catch (NoClassDefFoundError e) {
        // A missing class yields the same PGM_JAVA_CLASS_NOT_FOUND error whether it surfaces as an
        // Error or as a checked exception.
        Object[] msgParams = new Object[] {className};
        String error = MessageFormat.format( "Class \"{0}\" not found.", msgParams );
        String localizedError = Localizator.formatMessage( "PGM_JAVA_CLASS_NOT_FOUND", msgParams );
        Debug.message( "PGM JAVA "+className+" could not be found. "+e.toString(), 3 );
        throw new MTextFormatException( MTextFormattingErrorType.PGM_JAVA_CLASS_NOT_FOUND, 
                                        error, localizedError, e );
      }
      catch ( ClassNotFoundException e ) {
        Object[] msgParams = new Object[] {className};
        String error = MessageFormat.format( "Class \"{0}\" not found.", msgParams );
        String localizedError = Localizator.formatMessage( "PGM_JAVA_CLASS_NOT_FOUND", msgParams );
        Debug.message( "PGM JAVA "+className+" could not be found. "+e.toString(), 3 );
        throw new MTextFormatException( MTextFormattingErrorType.PGM_JAVA_CLASS_NOT_FOUND, 
                                        error, localizedError, e );
      }
      catch ( InstantiationException e ) {
        Debug.message( "PGM JAVA "+className+" could not be instantiated. "+e.toString(), 3 );
        throw unexpectedException( e );
      }
      catch ( IllegalAccessException e ) {
        Debug.message( "PGM JAVA "+className+" could not be accessed. "+e.toString(), 3 );
        throw unexpectedException( e );
      }
      catch ( ScriptExecutionException e ) {
        Debug.message( "PGM JAVA "+className+" could not be executed. "+e.toString(), 3 );
        throw new MTextFormatException( MTextFormattingErrorType.PROGRAM_EXECUTION_FAILED, 
                                        e.getMessage(), e.getLocalizedMessage(), e );
      }
      catch ( IOException e ) {
        Debug.message( "PGM JAVA "+className+" has thrown an IOException. "+e.toString(), 3 );
        throw unexpectedException( e );
      }
      catch ( RuntimeException e ) {
        Debug.message( "PGM JAVA "+className+" has thrown a RuntimeException. "+e.toString(), 3 );
        throw unexpectedException( e );
      }
    }

    /**
     * Handler method for the PUT command for writing out the content of the given stack.
     * 
     * @param stackNr  Indicates the stack [0 .. nnn] to output.
     * @param clean    Set to <code>true</code> to clear the stack after handling.
     * 
     * @throws MTextFormatException In case a formatting error occurs.
     */
    @Override
    public void handlePut( int stackNr, boolean clean ) throws MTextFormatException {
      // Ends the running paragraph first so the stack lines do not join it.
      mDocumentContentBuilder.endCurrentParagraph();
      ArrayList lines = mStacks.getStack( stackNr, clean );
      // An unknown or empty stack yields no output and no second paragraph end.
      if (lines != null) {
        for (int i = 0, cnt = lines.size(); i < cnt; i++) {
          String line = (String) lines.get(i);
          MTextFormattingDocumentReader.this.checkedAppendLine( line );
        }
        mDocumentContentBuilder.endCurrentParagraph();
      }
    }

    @Override
    public void handlePwi( String password ) throws MTextFormatException {
      // Each PWI replaces the previously stored include password.
      mCurrentIncludePassword = password;
    }
    
    
    
    /**
     * Method to handle the STK command for activation of the given stack number.
     */
    @Override
    public void handleStk( int stackNr ) throws MTextFormatException {
      // in case we are within a paragraph where the text stack is put write out the current text
      // before activating the stack otherwise the content of the stack would be put before the text.
      AbstractDocumentBuilderState builderState = MTextFormattingDocumentReader.this.getBuilderState();
      Paragraph currentParagraph = builderState.getCurrentParagraph();
      // Explicit or visible paragraphs are closed and a new one is started, so the stack content
      // does not end up before their text.
      if ((currentParagraph.isExplicit() || !currentParagraph.isInvisibleParagraph())) {
        mDocumentContentBuilder.endCurrentParagraph();        
        mDocumentContentBuilder.autoStartParagraph( 
                                              builderState.getNextTextAlign(), 
                                              true, 
                                              builderState.getNextTextKeepMargins() );
      }
      
      mStacks.activateStack( stackNr );
      // Records whether the stack was activated at the first logic level.
      mStkInDocument = mState.isFirstLevel();
    }
    
    /**
     * Method to handle the STKCLR command for deactivating and clearing the text stacks.
     */
    @Override
    public void handleStkClr() throws MTextFormatException {
      mStacks.clearStacks();
    }

    /**
     * Handler method to accept the command STKEND for deactivating stack definitions.
     */
    @Override
    public void handleStkEnd() throws MTextFormatException {
      mStacks.closeStack();
    }
    
    /**
     * Handler method for the TOP command for definition of the page header.
     * @param start Set to <code>true</code> to start, <code>false</code> to end the top
     *              part.
     * @throws MTextFormatException In case a formatting error occurs.
     */
    @Override
    public void handleTopInline( boolean start ) throws MTextFormatException {
      // The flag is updated before the lines are read; on closing, the collected TOP lines become
      // the page header.
      mTopBotStack.setInsideTop( start );
      // when closing we are writing out the definition lines
      if ( !start ) {
        char[] lines = mTopBotStack.getTopLines();
        
        handleAbstractPageHeader(true, lines, null);
      }
    }

    /**
     * Handler method for the TOP command with "EXIT" argument to define the exit model.
     * @param modelName Name of the exit model.
     * @throws MTextFormatException In case of unknown model name.
     */
    @Override
    public void handleTopExit( String modelName )
      throws MTextFormatException
    {
      // The model is checked first, so an unknown name throws and leaves the previous exit model
      // in place.
      MTextFormattingDocumentReader.this.checkModelExists( modelName );
      mExitModel = modelName;
    }
    
    /**
     * Handler method for the TOP command with "MODEL" argument to define the model used
     * for the page header.
     * @param modelName Model name used for the page header.
     * @throws MTextFormatException In case of unknown model name.
     */
    @Override
    public void handleTopModel( String modelName )
      throws MTextFormatException
    {
      handleAbstractPageHeader(true, null, modelName);
    }

    @Override
    public String resolveVariables( MTextCommand command, String line ) throws MTextFormatException {
      return mDocumentContentBuilder.resolveVariables(command, line);
    }

    /**
     * Handler method for the FWD ON command used within a model defintion for handling
     * result variables (--> full control of the resulting statements!).
     * It only has an effect while a model is being resolved.
     * @throws MTextFormatException In case of errors during output.
     */
    @Override
    public void handleFwdOn() throws MTextFormatException {
      AbstractDocumentBuilderState builderState = MTextFormattingDocumentReader.this.getBuilderState();
      // Outside model resolution FWD ON has no effect.
      if (builderState.isResolvingModel()) {
        // suppress the output of the following commands
        builderState.setIgnoreCommandsInOutput( true );  
        builderState.setInTemporaryCommands( true );
      }
    }
    
    /**
     * Handler method for the FWD $varname command used within a model definition for handling
     * result variables (--> full control of the resulting statements!).
     * While a model is being resolved a .SET command with the current value of the variable
     * is output; otherwise the command has no effect.
     * 
     * @param targetVariable The MTEXT variable to be resolved for output as .SET statement.
     * @throws MTextFormatException In case an error occurs during output writing.
     */
    @Override
    public void handleFwdVariable( VariableName targetVariable ) throws MTextFormatException {
    
      // Outside model resolution FWD $var has no effect.
      if ( mDocumentContentBuilder.getState().isResolvingModel() ) {
        AbstractDocumentBuilderState builderState = MTextFormattingDocumentReader.this.getBuilderState();
        // get current state of command passing
        boolean ignoreCommands = builderState.isIgnoreCommandsInOutput();
        boolean inTemporaryCommands = builderState.isInTemporaryCommands();
        // activate the output of the .SET line
        builderState.setIgnoreCommandsInOutput( false );  
        builderState.setInTemporaryCommands( false );
        
        int currentPosition = mDocumentContentBuilder.currentPosition();
        CommandList commands = mDocument.getCommands();
        // Builds e.g. ".SET name,value" from the resolved variable name and its value at the
        // current position.
        String commandLine = ".SET " 
                             + targetVariable.getResolvedName( commands, currentPosition, null, false ) 
                             + "," 
                             + commands.valueOf( targetVariable, currentPosition, null );
        MTextFormattingDocumentReader.this.appendLine( commandLine );   
        // restore old command output state
        mDocument.getCommandFactory().setIgnoreCommandsInOutput( ignoreCommands );  
        builderState.setInTemporaryCommands( inTemporaryCommands );
      }
    }
    
    /**
     * Handler method for the .BASE command used within a document definition.
     * This method may set the value for the base folder in case the following 
     * conditions are full-filled:
     * <ul>
     *   <li>It is called outside a model instance definition
     *   <li>The base is not yet defined in the document
     * </ul>
     * @param base  The {@link FolderName} denoting the base folder to be set.
     * @throws MTextFormatException In case an error occurs during output writing.
     */
    @Override
    public void handleBase( FolderName base ) throws MTextFormatException {
      // Only the first BASE outside a model takes effect; later ones are ignored.
      if ( !MTextFormattingDocumentReader.this.getBuilderState().isInModel() && !mDocument.isBaseSet() ) {
        mDocument.setBase( base );
        CommandList commands = mDocument.getCommands();
        // create base field 
        commands.createBaseField(MTextFormattingDocumentReader.this.getBuilderState().getCurrentPosition(), base);
      }
    }
    
    /**
     * Handler method for the .FRAGMENT command used within a document definition.
     * This method may set the value for the fragment name in case the following 
     * conditions are full-filled:
     * <ul>
     *   <li>It is called outside a model instance definition
     *   <li>The fragment name is not yet defined in the document
     * </ul>
     * @throws MTextFormatException In case an error occurs during output writing.
     */
    @Override
    public void handleFragment( ArrayList<String> fragments ) throws MTextFormatException {
      // Only the first FRAGMENT outside a model takes effect; the defining line is kept with it.
      if ( !MTextFormattingDocumentReader.this.getBuilderState().isInModel() && !mDocument.isFragmentSet() ) {
        mDocument.setFragmentDef(mState.getCurrentLine());
        mDocument.setFragments( fragments );
        CommandList commands = mDocument.getCommands();
        // create base field
        commands.createBaseField(MTextFormattingDocumentReader.this.getBuilderState().getCurrentPosition(), mDocument.getBase());
      }
    }
    
    @Override
    public void handleForm( Map<FormFieldProperty, Object> properties ) {
      HashMap<EEventType, JsEvent> events = new HashMap<>();
      for (Map.Entry<FormFieldProperty, Object> event : properties.entrySet()) {
        // Only the six known event properties are turned into JS events; any other key is logged
        // and skipped.
        if (event.getKey().equals(FormFieldProperty.ONLOAD)) {
          events.put(EEventType.ON_LOAD, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONBEFORESAVE)) {
          events.put(EEventType.ON_BEFORE_SAVE, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONAFTERSAVE)) {
          events.put(EEventType.ON_AFTER_SAVE, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONBEFORECLOSE)) {
          events.put(EEventType.ON_BEFORE_CLOSE, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONBEFOREPRINT)) {
          events.put(EEventType.ON_BEFORE_PRINT, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        if (event.getKey().equals(FormFieldProperty.ONAFTERPRINT)) {
          events.put(EEventType.ON_AFTER_PRINT, new JsEvent( mDocument, (String)event.getValue() ));
          continue;
        }
        Debug.message( String.format( "event '%s' unknown", event.getKey().toString() ), 3 );
      }

      // A FormObj is added only when at least one known event was found.
      if (!events.isEmpty()) {
        mDocument.getJsEvents().add( new FormObj( events ));
      }
    }
    
    @Override
    public void handleIf( Condition condition ) throws MTextFormatException {
      boolean result = false;
      try {
        if ( !mState.isIgnoreInput() ) {
          int position = mDocumentContentBuilder.currentPosition();
          AbstractDocumentPart parent = mDocument == null ? null : mDocument.getPartAtPosition( position );
          result = condition.evaluate( mDocumentContentBuilder.getConfiguration(), 
                                       mDocument.getVariableValues(), parent, position );
        }
      }
      finally {
        // Runs in finally so an IF section is always opened, even when evaluation throws or input
        // is ignored. The matching end command then still finds its section. In both of those
        // cases the section is opened as false.
        mState.startIfSection( result, true, MessageFormat.format("If {0}", condition) );
      }
    }

    @Override
    public void handleWhile( Condition condition ) throws MTextFormatException {
      boolean result = false;
      try {
        if ( !mState.isIgnoreInput() ) {
          int position = mDocumentContentBuilder.currentPosition();
          AbstractDocumentPart parent = mDocument == null ? null : mDocument.getPartAtPosition( position );
          result = condition.evaluate( mDocumentContentBuilder.getConfiguration(), 
                                       mDocument.getVariableValues(), parent, position );
        }
      }
      finally {
        // Same rule as IF: the WHILE section is always opened, as false when input is ignored or
        // evaluation fails.
        mState.startWhileSection( result, MessageFormat.format("While {0}", condition) );
      }
    }


    
    
    @Override
    public void handleWith( VariableName provider, VariableName loopVariable ) throws MTextFormatException {
      mDocumentContentBuilder.getState().getCurrentParagraph();
      int added = mState.startWithSection( mDocumentContentBuilder.currentPosition(), 
                                            mDocument.getCommandFactory(),
                                            mDocumentContentBuilder.getState().getCurrentFont(),
                                            provider, loopVariable,
                                            MessageFormat.format("With {0} as {1}", provider, loopVariable) );
      
      // Advances the position past the commands inserted for the WITH section.
      mDocumentContentBuilder.getState().incCurrentPosition( added );
    }

    
    
    
    @Override
    public void handleForeach( VariableName provider, VariableName loopVariable ) throws MTextFormatException {
      AbstractDocumentBuilderState state = mDocumentContentBuilder.getState();
      state.getCurrentParagraph();
      
      // If in editor format mode and the SERIAL provider definition is found we have to protect
      // the .FOREACH instances below against loop content change.
      if ( mEditorFormat && !state.isInModel() && mDocument.getSerialDef() != null && 
           !mDocumentContentBuilder.isProtectForeach() && !mState.isIgnoreInput() ) 
      {
        mDocumentContentBuilder.protectForeach( true );
        int level = mState.getCurrentConditionNestingLevel(); 
        // Records the condition nesting level at which protection was switched on.
        mProtectForeachLevel = level; 
      }
      // The loop is handled like a plain WITH unless all three hold: editor format, inside a
      // protected section, and not inside a model. Only the remaining case gets the protected
      // INLINE treatment below.
      boolean foreachAsWith = !mEditorFormat || !state.isInProtectedSection() || state.isInModel();

      int added = mState.startForeachSection( mDocumentContentBuilder.currentPosition(), 
                                              mDocument.getCommandFactory(),
                                              state.getCurrentFont(),
                                              provider, loopVariable, 
                                              MessageFormat.format("Foreach {0} as {1}", provider, loopVariable),
                                              foreachAsWith );
      if ( !foreachAsWith && !mState.isIgnoreInput() ) {
        // Only the outermost protected FOREACH creates the INLINE command. Nested loops reuse it,
        // and mForeachLevel keeps the logic level at which it was created.
        if ( mForeachContent == null ) {
          // When the loop content is protected insert a command INLINE holding the .FOREACH line
          // in order to prevent changes on the .FOREACH content.
          Command[] created = new Command[1];
          String commandLine = ".FOREACH "+provider;
          if ( loopVariable != null ) {
            commandLine += " as " + loopVariable;
          }
          state.insertArithmeticCommand( MTextCommand.INLINE, null, commandLine, null, created );
          CommandInline foreachContent = (CommandInline) created[0];
          mForeachContent = foreachContent;
          mForeachLevel = mState.getCurrentLevel();
        }
        
        CurrentLogicState.Condition currentCondition = mState.getCurrentCondition();
        // remember the current condition unless it is already the current foreach condition
        if ( currentCondition != null && !currentCondition.equals(MTextFormattingDocumentReader.this.getCurrentForeachCondition()) ) {
          mForeachConditionStack.push( currentCondition );
        }
      }
      
      // Advances the position by the number of commands the section inserted, so following content
      // lands after them.
      state.incCurrentPosition( added );
    }

    
    
    
    
    @Override
    public void handleUses( String modelResourceName, String provider, VariableName loopVariable, 
                           UsesInstance kind, List<WithAlias> withAliases )
    {
      UsesDef usesDef = new UsesDef( modelResourceName, provider, loopVariable, kind, withAliases );
      int added = mState.startUsesSection( mDocumentContentBuilder.currentPosition(), 
                                         mDocument.getCommandFactory(),
                                         mDocumentContentBuilder.getState(),
                                         usesDef, mProvider );
      // Called after the USES section has been started on the data provider manager.
      MTextFormattingDocumentReader.this.installValidationHandler( mDocument.getDataProviderManager() );
      
      // Advances the position past the commands inserted for the USES section.
      mDocumentContentBuilder.getState().incCurrentPosition( added );
    }

    @Override
    public void handleSerial( VariableName provider, VariableName loopVariable ) throws MTextFormatException {
      // A second SERIAL in the same reading is rejected; the flag is set only after the check, so
      // the first one passes.
      if (mSerialFound) {
        throw new InvalidCommandNestingException( MTextCommand.SERIAL, 
               "Duplicate .SERIAL definition found", 
               Localizator.getMessage( "DUPLICATE_SERIAL_DEFINITION" ),
               mState.getCurrentLine() );
      }
      mSerialFound = true;
      
      // A SERIAL command found in ordinary model content is marked by a current level > 0
      // in the following assignment.
      boolean fromModel = mState.getCurrentLevel() > 0;
      boolean insideResolveModel = mDocumentContentBuilder.getState().isResolvingModel();
      if( insideResolveModel ) {
        fromModel = false;
      }
      mDocument.setSerialDef(new SerialDef( provider, loopVariable, fromModel ));
      
      // the serial state is only kept when not formatting for the editor
      SerialDataProviderState serialState = 
          mState.handleSerial( mSerialState, 
                               mDocumentContentBuilder.currentPosition(), 
                               provider, loopVariable, mSerialInitialIndex );
      // handleSerial is always evaluated, but its state is stored only outside editor format; in
      // editor format mSerialState stays unchanged.
      if( !MTextFormattingDocumentReader.this.isEditorFormat() ) {
        mSerialState = serialState;
      }
    }
  }

}
