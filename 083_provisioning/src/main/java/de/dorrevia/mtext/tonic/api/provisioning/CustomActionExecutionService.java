package de.dorrevia.mtext.tonic.api.provisioning;

/**
 * This interface is implemented by the user. It is used to resolve custom action keys.
 */
public interface CustomActionExecutionService
{
    /**
     * Detects if a name is supported for the given execution context.
     * @param context Execution context.
     * @param actionName Used name.
     * @return True if supported.
     */
    boolean supports(CustomActionExecutionContext context, String actionName);

    /**
     * Executes the name with the given context and data.
     * @param context Execution context.
     * @param commandName Name of the command.
     * @param commandArgument Command argument.
     * @return Resulting content.
     * @throws CustomActionExecutionException Execution failure.
     */
    String execute(CustomActionExecutionContext context, String commandName, String commandArgument)
        throws CustomActionExecutionException;
}
