/*
 * Hands bitmap resolution to a resolver and base folder stored per thread, behind one shared
 * instance. A renderer calls set before drawing and remove afterwards. getBase and
 * getBitmapResolver read the current thread's entry, so calling them on a thread without a prior
 * set throws NullPointerException.
 */
package de.dorrevia.mtext.format.statics;

import de.dorrevia.mtext.editor.model.BitmapImageResolver;
import de.dorrevia.mtext.editor.model.BitmapImageResolverProvider;
import de.dorrevia.mtext.resource.FolderName;

/**
 * {@link BitmapImageResolverProvider} implementation that delegates to a resolver and base folder set per thread.
 */
public class StaticSectionBitmapResolverProvider implements BitmapImageResolverProvider
{
	private static class BitmapResolverWithBase
	{
		private final FolderName mBase;
		private final BitmapImageResolver mResolver;

		public BitmapResolverWithBase(FolderName base, BitmapImageResolver resolver)
		{
			mBase = base;
			mResolver = resolver;
		}

		public BitmapImageResolver getResolver()
		{
			return mResolver;
		}

		public FolderName getBase()
		{
			return mBase;
		}
	}

	/**
	 * Each thread sees only its own pair, so concurrent renderers with different resolvers do not
	 * interfere.
	 */
	private static final ThreadLocal<BitmapResolverWithBase> RESOLVERS = new ThreadLocal<>();
	public static final StaticSectionBitmapResolverProvider INSTANCE = new StaticSectionBitmapResolverProvider();

	/**
	 * Singleton
	 */
	private StaticSectionBitmapResolverProvider()
	{	}

	@Override
	public FolderName getBase()
	{
		return RESOLVERS.get().getBase();
	}

	@Override
	public BitmapImageResolver getBitmapResolver()
	{
		return RESOLVERS.get().getResolver();
	}

	public void set(FolderName base, BitmapImageResolver resolver)
	{
		RESOLVERS.set(new BitmapResolverWithBase(base, resolver));
	}

	/**
	 * Clears this thread's pair so it does not stay bound to a reused thread.
	 */
	public void remove()
	{
		RESOLVERS.remove();
	}
}
