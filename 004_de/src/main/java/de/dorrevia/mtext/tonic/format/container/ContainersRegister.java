package de.dorrevia.mtext.tonic.format.container;

import de.dorrevia.mtext.tonic.dom.AbstractContainer;
import de.dorrevia.mtext.tonic.dom.OptionalContainer;
import de.dorrevia.mtext.tonic.dom.StaticContainer;
import de.dorrevia.mtext.tonic.dom.visitor.PartInstancePath;

import java.util.Iterator;

/**
 * The ContainersRegister provides methods for registering repeated and optional containers.
 * 
 */
public interface ContainersRegister {

	/**
	 * Registers a repeated type container.
	 * @param partInstancePath a current position after container having a trace
	 * of enclosing parts and open optionals
	 */
	public void registerRepeatedContainer(StaticContainer container, PartInstancePath partInstancePath);
	
	/**
	 * Registers an optional type container.
	 * @param partInstancePath a current position after container having a trace
	 * of enclosing parts and open optionals
	 */
	public void registerOptionalContainer(OptionalContainer container, PartInstancePath partInstancePath);
	
	/**
	 * Provides an iterator of all repeated containers registered
	 */
	public Iterator<RepeatedContainerInfo> getRepeatedContainers();
	
	/**
	 * Provides an iterator of all optional containers registered
	 */
	public Iterator<OptionalContainerInfo> getOptionalContainers();
	
	/**
	 * Registration entry for a repeated container.
	 */
	public static class RepeatedContainerInfo extends RegisteredContainerInfo<StaticContainer>	{
		public RepeatedContainerInfo(final StaticContainer container, final PartInstancePath partInstancePath) {
			super(container, partInstancePath);
		}
	}
	
	/**
	 * Registration entry for an optional container.
	 */
	public static class OptionalContainerInfo extends RegisteredContainerInfo<OptionalContainer> {
		public OptionalContainerInfo(final OptionalContainer container, final PartInstancePath partInstancePath) {
			super(container, partInstancePath);
		}
	}
	
	/**
	 * Holds a container together with the path backup taken when it was registered.
	 */
	public static class RegisteredContainerInfo<T extends AbstractContainer> {
		
		private final T mContainer;
		private final PartInstancePath.Backup mInstancePathBackup;
		
		public RegisteredContainerInfo(final T container, final PartInstancePath instancePath) {
			mContainer = container;
			// The backup is taken here, at registration time, and the live path is not kept. A
			// null instancePath throws a NullPointerException.
			mInstancePathBackup = instancePath.backup();
		}
		
		/**
		 * Returns the registered container
		 */
		public T getContainer() {
			return mContainer;
		}
		
		/**
		 * Returns the backup of the part instance path
		 */
		public PartInstancePath.Backup getInstancePathBackup() {
			return mInstancePathBackup;
		}
		
	}
	
}
