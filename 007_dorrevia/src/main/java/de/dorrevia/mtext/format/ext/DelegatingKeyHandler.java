package de.dorrevia.mtext.format.ext;

import de.dorrevia.extension.ExtensionContext;
import de.dorrevia.extension.ExtensionException;

import org.w3c.dom.Element;

/**
 * Forwards every event to each wrapped handler in constructor order. An exception from one handler
 * stops the handlers after it from being called.
 */
public class DelegatingKeyHandler implements KeyHandler
{
	/*
	 ***** Private Data Members *****
	 */
	private KeyHandler[] mKeyHandlers;

	/*
	 ***** Constructors *****
	 */
	/**
	 * Creates a DelegatingKeyHandler object.
	 * 
	 * @param keyHandlers the {@link KeyHandler}s to which the handling of the events will be delegated.
	 */
	public DelegatingKeyHandler(KeyHandler...keyHandlers)
	{
		// The varargs array is kept as passed. With no handlers, every event does nothing.
		mKeyHandlers = keyHandlers;
	}

	/*
	 ***** Methods deriving from Extension *****
	 */
	@Override
	public void setContext(ExtensionContext context) throws ExtensionException
	{
		for (KeyHandler handler: mKeyHandlers)
			handler.setContext(context);
	}

	@Override
	public void configure(Element configuration) throws ExtensionException
	{
		for (KeyHandler handler: mKeyHandlers)
			handler.configure(configuration);
	}

	/*
	 ***** Methods deriving from KeyHandler *****
	 */
	@Override
	public void handleKey(String name, String value) throws ExtensionException
	{
		for (KeyHandler handler: mKeyHandlers)
			handler.handleKey(name, value);
	}
}
