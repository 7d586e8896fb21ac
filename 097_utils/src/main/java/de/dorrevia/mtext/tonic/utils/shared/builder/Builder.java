package de.dorrevia.mtext.tonic.utils.shared.builder;

/**
 * Basic abstract builder class.
 *
 * 
 * @param <T> The type that this builder creates.
 */
public abstract class Builder<T> {

	private final T mBuiltInstance;

	
	protected Builder() {
		
		// createInstance runs inside this constructor, before subclass fields are initialized, so
		// overrides must not read them.
		mBuiltInstance = createInstance();
	}

	/**
	 * Builds the desired type and returns the instance.
	 * 
	 * When override then keep in mind that initialize may called on same instance 
	 * multiple times!
	 * 
	 * @return The built instance.
	 */
	public T build() {

		// No new object is made here; each call re-runs initialize on the one instance.
		final T builtInstance = mBuiltInstance;
		initialize(builtInstance);
		return builtInstance;
	}
	
	protected void initialize(T builtInstance) {
		
	}
	
	protected abstract T createInstance();
	
	public final T getBuiltInstance() {
		
		return mBuiltInstance;
	}
}
