package de.dorrevia.mtext.editor.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

/**
 * Resources for commonly used strings in AbstractProcedureInterpret and its
 * derived classes.
 *
 */
public class ProcedureInterpretResources extends ListResourceBundle 
{
  /**
   * Stays null until install has run.
   */
  private Object [][] mContents;

  // messages that may be used by different classes

  /**
   * Prefix for all messages.
   * Parameters : none
   */
  public static final String MTEXT_PROCEDURE_ERROR_PREFIX = "MTEXT_PROCEDURE_ERROR_PREFIX";
 
  /**
   * Closing apostrophe missing for parameter.
   * Parameters : command line
   */
  public static final String CLOSING_APOSTROPHE_MISSING = "CLOSING_APOSTROPHE_MISSING";
  
  /**
   * Folder name missing in command.
   * Parameters : command line
   */
  public static final String FOLDER_NAME_MISSING = "FOLDER_NAME_MISSING";
  
  /**
   * Document name missing in command.
   * Parameters : command line
   */
  public static final String DOCUMENT_NAME_MISSING = "DOCUMENT_NAME_MISSING";
  
  /**
   * Model name missing in command.
   * Parameters : command line
   */
  public static final String MODEL_NAME_MISSING = "MODEL_NAME_MISSING";
  
  /**
   * Document could not be read.
   * Parameters : document name
   */
  public static final String DOCUMENT_READ_ERROR = "DOCUMENT_READ_ERROR";
  
  /**
   * Invalid number entered in command.
   * Parameters :  number, command line
   */
  public static final String NUMBER_FORMAT_ERROR = "NUMBER_FORMAT_ERROR";
  
  /**
   * Filename missing in command.
   * Parameters : command line
   */
  public static final String FILE_NAME_MISSING = "FILE_NAME_MISSING";
  
  /**
   * Document could not be opened in command.
   * Parameters : document name, command line
   */
  public static final String DOCUMENT_OPEN_ERROR = "DOCUMENT_OPEN_ERROR";
  
  /**
   * Error importing file.
   * Parameters : file name, command line
   */
  public static final String FILE_IMPORT_ERROR = "FILE_IMPORT_ERROR";

  /**
   * Program name missing in command.
   * Parameters : command line
   */
  public static final String PROGRAM_NAME_MISSING = "PROGRAM_NAME_MISSING";

  /**
   * The document could not be deleted.
   * Parameters : document name
   */
  public static final String DOCUMENT_DELETE_ERROR ="DOCUMENT_DELETE_ERROR";

  /**
   * The document could not be created.
   * Parameters : document name
   */
  public static final String DOCUMENT_CREATE_ERROR ="DOCUMENT_CREATE_ERROR";
  
  /**
   * Error message displayed if a procedure execution is aborted.
   * Parameters : command line
   */
  public static final String PROCEDURE_EXECUTION_ABORTED = "PROCEDURE_EXECUTION_ABORTED";
  
  /**
   * Confirmation box that asks if a item should really be deleted.
   * Parameters : name of item
   */
  public static final String CONFIRM_DELETE = "CONFIRM_DELETE";
  
  /**
   * Required parameter is missing in procedure command.
   * Parameters : command line
   */
  public static final String REQUIRED_PARAMETER_MISSING = "REQUIRED_PARAMETER_MISSING";

  /**
   * A command has invalid syntax
   * Parameters : command line
   */
  public static final String INVALID_COMMAND = "INVALID_COMMAND";
  
  /**
   * A command is not implemented
   * Parameters : command line
   */
  public static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
  
  /**
   * Displayed when an import of an unsupported file type is started.
   * Parameters : file extension
   */
  public static final String IMPORT_FORMAT_NOT_SUPPORTED = "IMPORT_FORMAT_NOT_SUPPORTED";
  
  /**
   * Missing classname in procedure command.
   */
  public static final String CLASS_NAME_MISSING = "CLASS_NAME_MISSING";
  
  /**
   * Could not instantiate class.
   * Parameters : class name, command
   */
  public static final String CLASS_NOT_FOUND = "CLASS_NOT_FOUND";
  
  /**
   * Method could not be found in class.
   * Parameters : method name, class name, command
   */
  public static final String METHOD_NOT_FOUND = "METHOD_NOT_FOUND";
  
  /**
   * Error due to uncaught exception in custom code.
   * Parameters : method name, class name, stack trace
   */
  public static final String CUSTOM_CODE_ERROR = "CUSTOM_CODE_ERROR";
  
  /**
   * Error reading the context.
   * Parameters : name of part
   */
  public static final String ERROR_READING_CONTEXT = "ERROR_READING_CONTEXT";
  
  /**
   * Password for document signature is invalid
   */
  public static final String ERROR_INVALID_SIGN_PASSWORD = "ERROR_INVALID_SIGN_PASSWORD";
  
  /**
   * Folder name is invalid.
   * Parameters : foldername
   */
  public static final String ERROR_INVALID_FOLDER_NAME = "ERROR_INVALID_FOLDER_NAME";

  /**
   * Dialog title for creating a new document.
   */
  public static final String NEW_DOCUMENT_DLG_TITLE = "NEW_DOCUMENT_DLG_TITLE";
  
  /*
   * Dialog message for creating a new document.
   */
  public static final String NEW_DOCUMENT_DLG_MESSAGE = "NEW_DOCUMENT_DLG_MESSAGE";
  
  /**
   * Error executing an external program. If the program could be
   * executed, but returned an error code, this code is indicated
   * here. (If program execution fails completely (e.g. when the
   * program is not found), another error is thrown.
   * Parameters : program name, error code
   */
  public static final String ERROR_RC_FROM_PGM_EXECUTION = "ERROR_RC_FROM_PGM_EXECUTION";
  
  /** 
   * Template name missing in command.
   * Parameters : command line
   */
  public static final String TEMPLATE_NAME_MISSING = "TEMPLATE_NAME_MISSING";
  
  /** 
   * Template could not be opened.
   * Parameters : template name, command line
   */
  public static final String TEMPLATE_NOT_FOUND = "TEMPLATE_NOT_FOUND";
  
  /**
   * The specified page range is not valid.
   * Parameters : specified page range, command
   */
  public static final String INVALID_PAGE_RANGE = "INVALID_PAGE_RANGE";
  
  /**
   * A parameter in the command expression was unexpected.
   * Parameters : parameter found, command expression
   */
  public static final String UNEXPECTED_PARAMETER = "UNEXPECTED_PARAMETER";

  /**
   * A token in the command expression has invalid syntax.
   * Parameters : parameter found, command expression, expected token, position
   */
  public static final String INVALID_TOKEN = "INVALID_TOKEN";
  
  /**
   * install runs in the constructor, before ListResourceBundle first calls getContents for a
   * lookup.
   */
  public ProcedureInterpretResources() 
  {
    install();
  }
  
  /**
   * Each entry is a {key, value} pair, the layout ListResourceBundle expects from getContents.
   */
  private void add(List<String []> list,String key,String value)
  {
      final String [] entry = { key, value };
      list.add(entry);
  }

  @Override
  protected Object[][] getContents() 
  { 
      return mContents;
  }

  private void install()
  {
      final List<String[]> lContents
      = new ArrayList<>();
      
      // Every key constant above needs an entry here; a key without one makes a lookup throw
      // MissingResourceException unless a parent bundle has it. Entry order does not matter for
      // lookup. The trailing space separates the prefix from the message that follows.
      add(lContents,MTEXT_PROCEDURE_ERROR_PREFIX,"M/TEXT Procedure: ");
      // "<cmd>" must match the placeholder in ProcedureInterpretException exactly; it is replaced
      // there by the command line, not by the argument formatting.
      add(lContents,CLOSING_APOSTROPHE_MISSING,"Missing closing apostrophe in command \"<cmd>\"");
      add(lContents,FOLDER_NAME_MISSING,"Folder name missing in command \"<cmd>\"");
      add(lContents,DOCUMENT_NAME_MISSING,"Document name missing in command \"<cmd>\"");
      add(lContents,MODEL_NAME_MISSING,"Model name missing in command \"<cmd>\"");
      // Each {n} slot is filled from the arguments listed under "Parameters" in the key's doc, in
      // that order, starting at {0}.
      add(lContents,DOCUMENT_READ_ERROR,"Error reading document {0}");
      // The number goes into {0}; the command line listed as the second parameter goes into <cmd>,
      // not into {1}.
      add(lContents,NUMBER_FORMAT_ERROR,"Invalid number {0} in command \"<cmd>\"");
      add(lContents,FILE_NAME_MISSING,"Missing filename in command \"<cmd>\"");
      add(lContents,DOCUMENT_OPEN_ERROR,"Could not open document {0} in command \"<cmd>\"");
      add(lContents,FILE_IMPORT_ERROR,"Error reading file \"{0}\" in command \"<cmd>\"");
      add(lContents,PROGRAM_NAME_MISSING,"Program name missing in command \"<cmd>\"");
      add(lContents,DOCUMENT_DELETE_ERROR,"Document \"{0}\" could not be deleted.");
      add(lContents,DOCUMENT_CREATE_ERROR,"Document \"{0}\" could not be created.");
      add(lContents,PROCEDURE_EXECUTION_ABORTED,"Procedure execution aborted in command \"<cmd>\".");
      // No <cmd> here; only the item name is used.
      add(lContents,CONFIRM_DELETE,"Do you really want to delete the document {0}");
      add(lContents,REQUIRED_PARAMETER_MISSING,"Required parameter is missing in command \"<cmd>\"");
      add(lContents,INVALID_COMMAND,"Invalid command syntax \"<cmd>\"");
      add(lContents,NOT_IMPLEMENTED,"Command \"<cmd>\" is not implemented.");
      add(lContents,IMPORT_FORMAT_NOT_SUPPORTED,"Import of files in format \"{0}\" is not implemented.");
      add(lContents,CLASS_NAME_MISSING,"Missing classname in command \"<cmd>\"");
      add(lContents,CLASS_NOT_FOUND,"Class {0} could not be instantiated.\n(Procedure command \"<cmd>\")");
      add(lContents,METHOD_NOT_FOUND,"Method {0} in class {1} could not be found.\n(Procedure command \"<cmd>\")");
      // {2} receives a stack trace, so the text can span many lines.
      add(lContents,CUSTOM_CODE_ERROR,"Uncaught exception in custom code, method {0} in class {1}. \n{2}");
      add(lContents,ERROR_READING_CONTEXT,"Error reading context: {0}");
      add(lContents,ERROR_INVALID_SIGN_PASSWORD,"Password for document signature is invalid.");
      add(lContents,ERROR_INVALID_FOLDER_NAME,"Folder name {0} is not valid.");
      add(lContents,NEW_DOCUMENT_DLG_TITLE,"Create new document");
      add(lContents,NEW_DOCUMENT_DLG_MESSAGE,"&Document name:");
      add(lContents,ERROR_RC_FROM_PGM_EXECUTION,"Program {0} executed with return code {1}");
      add(lContents,TEMPLATE_NAME_MISSING,"Document template name is missing in command \"<cmd>\".");
      add(lContents,TEMPLATE_NOT_FOUND,"Document template \"{0}\" could not be opened. Command \"<cmd>\" failed.");
      add(lContents,INVALID_PAGE_RANGE,"Page range \"{0}\" in command \"<cmd>\" is invalid.");
      // These two take the command expression as an argument in {1} instead of <cmd>, so callers
      // must pass it explicitly.
      add(lContents,UNEXPECTED_PARAMETER,"Unexpected parameter \"{0}\" in \"{1}\".");
      // Four arguments: the parameter, the command expression, the expected token and the
      // position.
      add(lContents,INVALID_TOKEN,"Invalid expression found in parameter \"{0}\" of the command \"{1}\" (\"{2}\" was expected at position {3})");
      
      // The list is only a builder; getContents returns this array.
      mContents = lContents.toArray(new String[lContents.size()][]);
  }

}
