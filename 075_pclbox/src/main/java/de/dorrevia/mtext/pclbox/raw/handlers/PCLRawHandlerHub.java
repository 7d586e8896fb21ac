/*
 * Broadcasts each raw PCL, PJL and HP-GL event to a list of handlers, calling them in list order,
 * and combines their state through PCLStateUtil. The constructor rejects two handlers of the same
 * runtime class. It keeps the given list itself rather than a copy.
 */
package de.dorrevia.mtext.pclbox.raw.handlers;

import de.dorrevia.mtext.pclbox.raw.PCLRawHandler;
import de.dorrevia.mtext.pclbox.raw.PCLStateUtil;
import de.dorrevia.mtext.pclbox.raw.PCLStateful;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PCLRawHandlerHub implements PCLRawHandler, PCLStateful
{
	private final List<PCLRawHandler> mHandlers;

	/**
	 * The check uses getClass(), so two instances of one class fail even if configured
	 * differently. Subclasses of one another count as different classes.
	 */
	public PCLRawHandlerHub(List<PCLRawHandler> handlers)
	{
		mHandlers = handlers;
		// Make sure we do not have two handlers of the same class.
		Set<Class<?>> classes = new LinkedHashSet<>();
		for (PCLRawHandler handler : mHandlers)
		{
			Class<?> handlerClass = handler.getClass();
			if (!classes.add(handlerClass))
				throw new IllegalArgumentException(String.format("Class collision in %s: %s", PCLRawHandlerHub.class.getSimpleName(), handlerClass));
		}
	}

	/**
	 * Passes the whole handler list and lets PCLStateUtil build one map from the handlers.
	 */
	public Map<String, Object> getState(PCLStateType stateType)
	{
		return PCLStateUtil.getStateMapByClasses(mHandlers, stateType);
	}

	public void setState(Map<String, Object> state) throws IOException
	{
		PCLStateUtil.setStateMapByClasses(mHandlers, state);
	}

	public void pjlCommand(String command, String words, String commandModifier, String modifierValue, Map<String, String> options) throws IOException
	{
		for (PCLRawHandler handler : mHandlers)
			handler.pjlCommand(command, words, commandModifier, modifierValue, options);
	}

	/**
	 * An exception from one handler stops the loop, so handlers later in the list miss that event.
	 * The same holds for every forwarding method here.
	 */
	public void pclCommand(String group, String value, char termination, byte[] data) throws IOException
	{
		for (PCLRawHandler handler : mHandlers)
			handler.pclCommand(group, value, termination, data);
	}

	public void pclRawText(byte[] data) throws IOException
	{
		for (PCLRawHandler handler : mHandlers)
			handler.pclRawText(data);
	}

	public void hpglCommand(String mnemonic, List<byte[]> parameters) throws IOException
	{
		for (PCLRawHandler handler : mHandlers)
			handler.hpglCommand(mnemonic, parameters);
	}

	public void rawBytes(byte[] data) throws IOException
	{
		for (PCLRawHandler handler : mHandlers)
			handler.rawBytes(data);
	}

	public void universalExitLanguage() throws IOException
	{
		for (PCLRawHandler handler : mHandlers)
			handler.universalExitLanguage();
	}

	/**
	 * Every handler receives eof in list order, unless an earlier one throws.
	 */
	public void eof() throws IOException
	{
		for (PCLRawHandler handler : mHandlers)
			handler.eof();
	}
}
