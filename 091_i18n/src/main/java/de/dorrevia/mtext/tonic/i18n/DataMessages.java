/*
 * Declares the English texts for data model and script errors as a GWT Messages interface. Each
 * entry has a default text, a lookup key equal to its method name, and positional {n} placeholders
 * filled from String arguments.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.i18n.client.Messages;

public interface DataMessages extends Messages
{

  @DefaultMessage("Cyclic reference in data model: \"{0}\".")
  @Key("cyclicReference")
  String cyclicReference(String referenceList);

  @DefaultMessage("The built-in function validationError() may only be called from a part validation, a data node validation or from an action link script.")
  @Key("illegalValidationErrorCall")
  String illegalValidationErrorCall();

  @DefaultMessage("Missing parameter \"{0}\" in the invocation of \"{1}\"")
  @Key("missingParameter")
  String missingParameter(String paramName, String functionName);

  /**
   * nodeIsNotChild1 covers a null child, so only the parent name is shown. nodeIsNotChild2 below
   * also names the child that was not found.
   */
  @DefaultMessage("Cannot add child node to node \"{0}\" - requested child node is null.")
  @Key("nodeIsNotChild1")
  String nodeIsNotChild1(String nodeName);

  @DefaultMessage("Cannot add child node to node \"{0}\" - requested child node \"{1}\" not found.")
  @Key("nodeIsNotChild2")
  String nodeIsNotChild2(String nodeName, String childNodeName);

  /**
   * limitSeconds is a String, so "30" yields: Script execution took longer than 30 seconds.
   */
  @DefaultMessage("Script execution took longer than {0} seconds")
  @Key("scriptExecutionTooLong")
  String scriptExecutionTooLong(String limitSeconds);

  @DefaultMessage("Undefined expression in \"{0}\" parameter in the invocation of \"{1}\"")
  @Key("undefinedExpression")
  String undefinedExpression(String paramName, String functionName);

  @DefaultMessage("Unexpected parameter \"{0}\" in the invocation of \"{1}\"")
  @Key("undefinedParameter")
  String undefinedParameter(String paramName, String functionName);

}
