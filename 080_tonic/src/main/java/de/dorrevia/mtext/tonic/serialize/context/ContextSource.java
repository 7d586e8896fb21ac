package de.dorrevia.mtext.tonic.serialize.context;

/**
 * The contexts of a ContextSource can be pushed before calling
 * serialize.fromXml and popped after.
 */
public interface ContextSource {

	/**
	 * Returns a list of contexts of this context source.
	 * 
	 * @return a list of contexts of this context source.
	 */
	public Entry[] getContexts();

	/**
	 * An Entry of a ContextSource.
	 */
	public static class Entry<T extends Context> {

		/**
		 * The class the context is registered under, which may be a supertype or interface of the
		 * context's own class.
		 */
		private final Class<T> mContextClass;

		private final T mContext;

		public Entry(Class<T> contextClass, T context) {
			mContextClass = contextClass;
			mContext = context;
		}

		public Class<T> getContextClass() {
			return mContextClass;
		}

		public T getContext() {
			return mContext;
		}
	}
}
