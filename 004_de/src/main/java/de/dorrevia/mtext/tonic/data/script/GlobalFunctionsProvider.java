/*
 * Supplies global functions to scripts, each handing its work to a handler looked up in
 * ContextRegistry or in the platform ServiceRegistry. validationError builds its exception first
 * and then refuses the call unless GlobalFunctionsContext is enabled. Once allowed, it registers
 * the exception with a collector when one is present and returns it. addDocumentAttachment prefers
 * a handler from the context and falls back to the registered service.
 */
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

public class GlobalFunctionsProvider extends AbstractScriptable {
	@Override
	public Scriptable.Properties getDynamicProperties() {
		return null;
	}

	@Function
	public String print(String message) {
		// The handler's return value is handed back to the script, so print can be used inside an
		// expression.
		PrintHandler handler= ServiceRegistry.getInstance().getService(PrintHandler.class);
		return handler.print(message);
	}

	@Function
	public void load(
		String resourceName,
		Boolean interpret
	) throws ScriptResourceLoaderException {
		ScriptResourceLoader handler=
			ContextRegistry.getInstance().get(ScriptResourceLoader.class);
		// A missing interpret argument is treated as false.
		handler.load(resourceName, interpret == null ? false : interpret.booleanValue());
	}

	@Function
	public ValidationProblemException validationError(
		Object targetElementId, String message
	) {
		ValidationProblemException result;
		// When the target is a script DataNode, the exception is tied to its underlying tree node.
		if (targetElementId != null && targetElementId instanceof DataNode) {
			de.dorrevia.mtext.tonic.data.DataNode node=
				((DataNode) targetElementId).getNode();
			result= new ValidationProblemException(node, message);
		} else {
			// A one-argument call such as validationError("msg") arrives as target "msg" with a
			// null message. It is shifted here to message "msg" with a null target.
			if (message == null && targetElementId instanceof String) {
				message= (String) targetElementId;
				targetElementId= null;
			}
			result= new ValidationProblemException(targetElementId, message);
		}

		// The exception is built before this check so that a refused call can carry it inside
		// IllegalCallException.
		if( ! GlobalFunctionsContext.isEnabled() )
		{
			String localizedMessage = DataMessagesService.Instance.get().illegalValidationErrorCall();
			throw new IllegalCallException( "The built-in function validationError() may only be called from a part validation, a data node validation or from an action link script.", localizedMessage, result );
		}

		ValidationErrorCollectorContext collector=
			ContextRegistry.getInstance().get(ValidationErrorCollectorContext.class);
		// Without a collector in the context the exception is only returned to the script.
		if (collector != null)
			collector.register(result);

		return result;
	}

	@Function
	public void addDocumentAttachment(String path, String data) {
		DocumentAttachmentHandler handler=
			ContextRegistry.getInstance().get(DocumentAttachmentHandler.class);
		// If neither registry yields a handler (the service lookup's IllegalStateException is
		// swallowed), the attachment is dropped without error.
		if (handler == null) {
			try {
				handler= ServiceRegistry.getInstance().getService(DocumentAttachmentHandler.class);
			}
			catch(IllegalStateException e) {
				//Ignore; will be handled below
			}
		}
		if (handler != null)
			handler.addDocumentAttachment(path, data);
	}
}
