/*
 * Contract for a closable pooled object: close may be redirected through a listener, while release
 * frees the object itself.
 */
package de.dorrevia.moms.service.common.factory.pool;

import java.io.Closeable;
import java.util.function.Consumer;

public interface PooledService extends Closeable
{
	void setCloseListener(Consumer<PooledService> closeListener);

	@Override
	void close();

	void release();
}
