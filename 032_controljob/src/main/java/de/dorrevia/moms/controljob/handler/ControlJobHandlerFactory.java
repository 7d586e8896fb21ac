/*
 * Creates a new ControlJobHandler on each call; the no-argument form passes a null control job to
 * the constructor.
 */
package de.dorrevia.moms.controljob.handler;

import de.dorrevia.moms.controljob.model.ControlJob;

public class ControlJobHandlerFactory
{
	public static ControlJobHandler getControlJobHandler()
	{
		return new ControlJobHandler(null);
	}

	public static ControlJobHandler getControlJobHandler(ControlJob controlJob)
	{
		return new ControlJobHandler(controlJob);
	}
}
