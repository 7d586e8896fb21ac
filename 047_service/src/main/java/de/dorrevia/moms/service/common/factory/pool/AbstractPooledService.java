/*
 * Base pooled service whose close() hands the object to an installed close listener, such as a
 * pool return, or otherwise releases it directly.
 */
package de.dorrevia.moms.service.common.factory.pool;

import java.util.function.Consumer;

public abstract class AbstractPooledService implements PooledService
{
	/**
	 * ServicePool sets this on each borrow and clears it before destroying the object.
	 */
	private Consumer<PooledService> closeListener;

	@Override
	public void close()
	{
		if (closeListener != null)
		{
			closeListener.accept(this);
		}
		else
		{
			release();
		}
	}

	@Override
	public void setCloseListener(Consumer<PooledService> closeListener)
	{
		this.closeListener = closeListener;
	}
}
