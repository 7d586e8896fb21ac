/*
 * Base class for contributors that expose one script property. Subclasses supply how to read the
 * script, write it and identify it. getContributions wraps the current script and id into a single
 * ScriptContribution. applyChanges sends the contribution's edited script back through
 * setPropertyScript and returns what that yields. Display text comes from resolving the subclass's
 * message key through Messages, then appending the language and parameter name when each is
 * present.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.util.Collections;
import java.util.List;

public abstract class CommonScriptContributor implements ScriptContributor
{
  protected abstract String getPropertyScript();
  
  protected abstract Object setPropertyScript(String script) throws OperationFailedException;
  
  protected abstract ScriptContribution.IScriptContributionId getPropertyId();
  
  @Override
  public Object applyChanges(ScriptContribution contribution) throws OperationFailedException
  {
    return setPropertyScript(contribution.getScript());
  }

  @Override
  public String getProperty(String scriptId)
  {
    // Keeps the last dot and what follows it, so "a.b.c" gives ".c". A scriptId with no dot makes
    // lastIndexOf return -1, and substring then throws.
    return scriptId.substring(scriptId.lastIndexOf('.'));
  }
  
  @Override
  public List<ScriptContribution> getContributions()
  {
    ScriptContribution.IScriptContributionId propertyId = getPropertyId();
    String propertyScript = getPropertyScript();
    ScriptContribution contribution = new ScriptContribution<CommonScriptContributor>(this, propertyId, propertyScript);
    // The returned list is immutable and always holds exactly one contribution.
    return Collections.singletonList(contribution);
  }
  
  public abstract String getPropertyDescription();
  
  @Override
  public final String formatPropertyDescription(ScriptContribution scriptContribution)
  {
    // Final, so subclasses change the wording only through the four-argument overload; the message
    // key from getPropertyDescription is resolved before formatting.
    return formatPropertyDescription(scriptContribution, Messages.getString(getPropertyDescription()),
      getLanguage(), scriptContribution.getParameterName());
  }

  protected String formatPropertyDescription(ScriptContribution scriptContribution, String messageText, String language, String parameterName)
  {
    StringBuilder message = new StringBuilder(messageText);
    if (language != null)
    {
      message.append("(" + language + ")");
    }
    // With messageText "Visible if", language "JS" and parameter "x" the result is Visible if(JS)
    // "x", with no space before the parenthesis; nulls drop their part.
    return parameterName == null ? message.toString() : message.toString() + " \"" + parameterName + "\"";
  }
  
  protected void logError(String message, Exception ex)
  {
    CommonPlugin.logError(getClass(), message, ex);
  }

  @Override
  public abstract boolean canBeEdited();
  
  public interface Factory<T>
  {
    /**
     * Checks if the specified element matches the factory.
     * 
     * @param part the part to check
     * @return <code>true</code> if the part matches the factory and <code>createContributor(...)</code> can be called
     */
    public boolean matchesElement(Object part);
    
    /**
     * Call only after matchesElement returned true for the element.
     */
    public List<? extends ScriptContributor> createContributor(T element, int index, Element superiorElement);
  }
}
