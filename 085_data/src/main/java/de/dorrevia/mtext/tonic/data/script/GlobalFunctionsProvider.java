package de.dorrevia.mtext.tonic.data.script;

import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.data.expression.AbstractScriptable;
import de.dorrevia.mtext.tonic.data.expression.Function;
import de.dorrevia.mtext.tonic.data.expression.Scriptable;
import de.dorrevia.mtext.tonic.data.expression.ValidationErrorCollectorContext;
import de.dorrevia.mtext.tonic.data.validation.GlobalFunctionsContext;
import de.dorrevia.mtext.tonic.i18n.DataMessagesService;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.service.ServiceRegistry;

/**
 * Global function to execute on runtime.
 * 
 * 
 */
public class GlobalFunctionsProvider extends AbstractScriptable {

	@Override
	public Scriptable.Properties getDynamicProperties() {
		// Exposes no dynamic members, only its functions.
		return null;
	}

	/**
	 * Prints the string using the registered print handler.
	 */
	@Function
	public String print(String message) {
		// The handler comes from the global service registry, not the per-context registry.
		PrintHandler handler = ServiceRegistry.getInstance().getService(PrintHandler.class);
		return handler.print(message);
	}
	
	/**
	 * Loads the resource with the name using the script resource loader of the current context. The <code>interpret</code>
	 * flag is passed on to the loader; a missing flag counts as false.
	 * 
	 * @throws ScriptResourceLoaderException 
	 */
	@Function
	public void load(String resourceName, Boolean interpret) throws ScriptResourceLoaderException {
		// The loader comes from the registry of the current context.
		ScriptResourceLoader handler = ContextRegistry.getInstance().get(ScriptResourceLoader.class);
		handler.load(resourceName, interpret == null ? false : interpret.booleanValue());
	}
	
	/**
	 * Creates a validation exception from the specified parameters and returns the exception.
	 * <p>
	 * <b>This function may only be called from a part validation, a data
	 * node validation or from an action link script.</b>
	 * <p>
	 * The target may be a data node or an element id. For example:
	 * 
	 * <pre>
	 * validationError(resources.document.customer, &quot;The customer data is incomplete&quot;);
	 * </pre>
	 * 
	 * The function can also be called with only one parameter
	 * (the message). For example:
	 * 
	 * <pre>
	 * validationError(&quot;The data is incomplete&quot;);
	 * </pre>
	 * 
	 * The created exception is registered with the validation error collector of the
	 * current context, if there is one.
	 * 
	 * @param targetElementId
	 * @param message
	 * @return the message object that should be thrown
	 */
	@Function
	public ValidationProblemException validationError(Object targetElementId, String message) {
		ValidationProblemException result;
		// For a data node target, the exception carries the underlying data node.
		if (targetElementId != null && targetElementId instanceof DataNode) {
			de.dorrevia.mtext.tonic.data.DataNode node = ((DataNode) targetElementId).getNode();
			result = new ValidationProblemException(node, message != null ? message : null);
		} else {
			// Handles the one-argument form: a lone string is taken as the message and no target
			// is set.
			if(message == null && targetElementId instanceof String) {
				message = (String)targetElementId;
				targetElementId = null;
			}
			result = new ValidationProblemException(targetElementId, message != null ? message : null);
		}
		// The exception is built before this check so it can be attached as the cause of the
		// IllegalCallException.
		if (!GlobalFunctionsContext.isEnabled()) {
			String localizedMessage = DataMessagesService.Instance.get().illegalValidationErrorCall();
			throw new IllegalCallException(
					"The built-in function validationError() may only be called from a part validation, a data node validation or from an action link script.",
					localizedMessage, result);
		}

		ValidationErrorCollectorContext collector = ContextRegistry.getInstance()
				.get(ValidationErrorCollectorContext.class);
		// Without a collector, the problem is reported only through the returned exception, which
		// the script must throw.
		if(collector != null) {
			collector.register(result);
		}
		return result;
	}

	/**
	 * Add attachments to a tonic document.
	 * 
	 * @param path
	 *          - the file path in the target destination
	 * @param content
	 *          - the content of the attachment file
	 */
	@Function
	public void addDocumentAttachment(String path, String content) {
		// A handler in the current context takes precedence over a global service. The service
		// lookup throws IllegalStateException when nothing is registered.
		DocumentAttachmentHandler handler = ContextRegistry.getInstance()
				.get(DocumentAttachmentHandler.class);
		if(handler == null) {
			try {
				handler = ServiceRegistry.getInstance().getService(DocumentAttachmentHandler.class);
			} catch (IllegalStateException e) {
				// no handler registered, the attachment is dropped
			}
		}
		if (handler != null) {
			handler.addDocumentAttachment(path, content);
		}
	}
}
