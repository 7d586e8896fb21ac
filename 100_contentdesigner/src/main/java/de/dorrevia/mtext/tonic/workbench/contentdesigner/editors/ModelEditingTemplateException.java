/*
 * Exception that carries a message about a model editing template problem.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.exception.UncategorizedException;

public class ModelEditingTemplateException extends UncategorizedException
{
    public ModelEditingTemplateException(String aMessage)
    {
        super(aMessage);
    }
}
