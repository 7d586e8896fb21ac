/*
 * Post-processor variant that can be handed a list of exceptions.
 */
package de.dorrevia.mtext.ext;

import java.util.List;

public interface ErrorAwarePostProcessor extends PostProcessor
{
    void setErrors(List<Exception> errors);
}
