package de.dorrevia.mtext.workbench.afpviewer.xdom.adapters;

import de.dorrevia.mtext.workbench.afpviewer.xdom.property.Property;

import java.util.List;

import org.eclipse.ui.views.properties.IPropertyDescriptor;

/**
 * Convenience class which handles and lazily initializes {@link Property} objects (children). Instead of implementing
 * {@code getProperties} method, implement {@code createProperties()} which is evoked only when properties are needed.
 * <P>
 * Usage:
 * <li> {@link PropertyTreeBuilder#addChildrenHasAny(Property)}
 * <li> {@link PropertyTreeBuilder#addAllChildren(Property)}
 * <li> {@link PropertyTreeBuilder#add(Property)}
 * These three <code>add</code> method will add <code>Properties</code> to the internal (lazy) {@code List<Properties>}
 * 
 */
public abstract class AdapterWithProperties extends Adapter implements Property {
	
	/**
	 * Each instance gets its own builder, so every adapter has its own list and initialized flag.
	 */
	protected final PropertyTreeBuilder mBuilder = new PropertyTreeBuilder();
	
	/**
	 * This will call {@code createProperties()} if not called already (See {@link PropertyTreeBuilder#isInitialized()}).
	 */
	public List<? extends Property> getProperties() {
		initiate();
		return mBuilder.getProperties();
	}

	public boolean hasProperties() {
		// Initialization is required here because the builder's hasProperties throws until it is
		// marked initialized.
		initiate();
		return mBuilder.hasProperties();
	}
	
	/**
	 * The flag is set only after createProperties returns, so if it throws, the next access runs
	 * it again.
	 */
	private void initiate() {
		if (!mBuilder.isInitialized()) {
			createProperties();
			mBuilder.setIsInitialized();
		}
	}

	/**
	 * Returns <code>false</code>. Expected to be overriden if true needed.
	 * @return
	 * 			<code>false</code>
	 */
	@Override
	public boolean hasCustomPropertyDescriptor() {
		return false;
	}

	/**
	 * Returns <code>null</code>. Expected to be overriden if non-null value needed.
	 * @return
	 * 			<code>null</code>
	 */
	@Override
	public IPropertyDescriptor getCustomPropertyDescriptor(String sortBySetting) {
		return null;
	}
}
