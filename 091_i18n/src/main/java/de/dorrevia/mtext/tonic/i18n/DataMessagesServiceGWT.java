/*
 * Implements DataMessagesService on the GWT client by forwarding each call to one DataMessages
 * instance produced by GWT.create. Arguments are passed unchanged and in order, and the generated
 * code selects the text for the current locale.
 */
package de.dorrevia.mtext.tonic.i18n;

import com.google.gwt.core.client.GWT;

import de.dorrevia.mtext.tonic.utils.shared.service.Service;

@Service(platform = Service.Platform.GWT)
public class DataMessagesServiceGWT implements DataMessagesService
{

  /**
   * This instance is created once when the class initializes and is shared by all instances of
   * this class.
   */
  private static final DataMessages MESSAGES = GWT.create(DataMessages.class);

  @Override
  public String cyclicReference(String referenceList)
  {
    return MESSAGES.cyclicReference(referenceList);
  }

  @Override
  public String illegalValidationErrorCall()
  {
    return MESSAGES.illegalValidationErrorCall();
  }

  /**
   * paramName fills {0} and functionName fills {1}. For "x" and "f" the result is: Missing
   * parameter "x" in the invocation of "f"
   */
  @Override
  public String missingParameter(String paramName, String functionName)
  {
    return MESSAGES.missingParameter(paramName, functionName);
  }

  @Override
  public String nodeIsNotChild1(String nodeName)
  {
    return MESSAGES.nodeIsNotChild1(nodeName);
  }

  @Override
  public String nodeIsNotChild2(String nodeName, String childNodeName)
  {
    return MESSAGES.nodeIsNotChild2(nodeName, childNodeName);
  }

  @Override
  public String scriptExecutionTooLong(String limitSeconds)
  {
    return MESSAGES.scriptExecutionTooLong(limitSeconds);
  }

  @Override
  public String undefinedExpression(String paramName, String functionName)
  {
    return MESSAGES.undefinedExpression(paramName, functionName);
  }

  @Override
  public String undefinedParameter(String paramName, String functionName)
  {
    return MESSAGES.undefinedParameter(paramName, functionName);
  }

}
