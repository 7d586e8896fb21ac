package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.render.metadata.Configurable;

import java.lang.reflect.Array;

/**
 * Abstract base class for configurations made of typed child items,
 * each created by a matching <code>KeyMetadataConfigItemFactory</code>.
 * @param <ConfigItemType> the type of the child items
 * @param <CurrentType> the concrete configuration type
 */
public abstract class KeyMetadataConfig<ConfigItemType extends Configurable, CurrentType extends KeyMetadataConfig<ConfigItemType, CurrentType>> implements Configurable {
	/**
	 * The item factories supported by this configuration, loaded on first use.
	 */
	private KeyMetadataConfigItemFactory<ConfigItemType, CurrentType>[] mFactories = null;

	/**
	 * Set by getItemFactoriesInternal when some factory accepts a null type. The flag is only
	 * valid after that method has run, which hasDefaultItemFactory ensures.
	 */
	private boolean mHasDefaultItemFactory = false;

	/**
	 * Creates and adds an item for each child configuration named <code>itemType</code>.
	 * @param parentConfig the configuration the items belong to
	 * @param cfg the configuration holding the child items
	 * @param parent the type of the parent
	 * @param itemType the name of the child item elements
	 * @param parentType the name of the parent element, used in error messages
	 * @throws ConfigurationException if an item could not be created or added
	 */
	protected void configure(final CurrentType parentConfig, final Configuration cfg, final String parent, final String itemType, final String parentType)
		throws ConfigurationException
	{
		// Items are created and added in document order. The first failure aborts, leaving the
		// earlier items already added.
		Configuration[] cfgItems = cfg.getChildren(itemType);
		for (Configuration cfgMetadata : cfgItems) {
			ConfigItemType item = createItem(parentConfig, cfgMetadata, parent, itemType, parentType);
			addItem(cfgMetadata, item, parent);
		}
	}

	/**
	 * Creates an item using the factory supporting the configured "type" attribute.
	 * @param parentConfig the configuration the item belongs to
	 * @param cfg the item configuration
	 * @param parent the type of the parent
	 * @param itemType the name of the item element, used in error messages
	 * @param parentType the name of the parent element, used in error messages
	 * @return the newly created and configured item
	 * @throws ConfigurationException if no factory supports the type or the creation failed
	 */
	private ConfigItemType createItem(final CurrentType parentConfig, final Configuration cfg, final String parent, final String itemType, final String parentType)
		throws ConfigurationException
	{
		String type;
		// The type attribute is optional only when a default factory exists. Otherwise a missing
		// attribute makes getAttribute throw a ConfigurationException.
		if (hasDefaultItemFactory()) {
			type = cfg.getAttribute("type", null);
		} else {
			type = cfg.getAttribute("type");
		}
		// A null type selects the default factory, because only a factory built with a null type
		// accepts null.
		KeyMetadataConfigItemFactory<ConfigItemType, CurrentType> factory = getItemFactory(type);
		if (null == factory) {
			throw new ConfigurationException("The " + itemType + " type '" + type + "' not supported for " + parentType + " type '" + parent + "'.");
		}

		return factory.createItem(parentConfig, cfg);
	}

	/**
	 * Returns the <code>KeyMetadataConfigItemFactory</code> supporting
	 * the given type keyword.
	 * @param type the type keyword whose metadata handler should be returned
	 * @return the supporting <code>KeyMetadataConfigItemFactory</code>
	 * or <code>null</code> if no supporting handler could be found.
	 */
	private KeyMetadataConfigItemFactory<ConfigItemType, CurrentType> getItemFactory(final String type) {
		KeyMetadataConfigItemFactory<ConfigItemType, CurrentType>[] factories = getItemFactoriesInternal();
		if (null == factories) {
			return null;
		}

		// The first matching factory wins, so with duplicate types the earlier array entry is
		// used.
		for (KeyMetadataConfigItemFactory<ConfigItemType, CurrentType> factory : factories) {
			if (factory.suports(type)) {
				return factory;
			}
		}
		return null;
	}

	private KeyMetadataConfigItemFactory<ConfigItemType, CurrentType>[] getItemFactoriesInternal() {
		// A non-null factory array is fetched once and cached, and later changes in
		// getItemFactories are not seen. A null result is not cached, so getItemFactories is asked
		// again on the next call.
		if (mFactories == null) {
			KeyMetadataConfigItemFactory<ConfigItemType, CurrentType>[] factories = getItemFactories();
			if (factories != null) {
				for (KeyMetadataConfigItemFactory<ConfigItemType, CurrentType> factory : factories) {
					if (factory.suports(null)) {
						mHasDefaultItemFactory = true;
					}
				}
			}
			mFactories = factories;
		}
		return mFactories;
	}

	private boolean hasDefaultItemFactory() {
		// Called for its side effect of initialising the default-factory flag.
		getItemFactoriesInternal();
		return mHasDefaultItemFactory;
	}

	/**
	 * Returns the factories for the supported item types.
	 * @return the item factories or <code>null</code> if no item types exist
	 */
	protected abstract	KeyMetadataConfigItemFactory<ConfigItemType, CurrentType>[] getItemFactories();

	/**
	 * Adds a newly created item to this configuration.
	 * @param cfg the item configuration
	 * @param item the newly created item
	 * @param parent the type of the parent
	 * @throws ConfigurationException if the item could not be added
	 */
	protected abstract void addItem(Configuration cfg, ConfigItemType item, String parent) throws ConfigurationException;

	/**
	 * Creates a new array containing all given <code>ObjectType</code> instances.
	 * @param <ObjectType> the type of the objects to join
	 * @param first the first array to join or <code>null</code> if only the <code>second</code> array must be taken
	 * @param second the second array to join or <code>null</code> if only the <code>first</code> array must be taken
	 * @return if both arrays are non-empty, a newly created array containing the elements
	 * of both arrays, otherwise the first non-empty array.
	 */
	protected <ObjectType extends KeyMetadataConfigItemFactory<ConfigItemType, CurrentType>>
		ObjectType[] joinFactories(final ObjectType[] first, final ObjectType[] second)
	{
		// Returns first when second is null or empty and first is non-null, and returns second
		// when first is null or empty. Both null gives null. The chosen input array itself is
		// returned, not a copy.
		if (null == second || (null != first && 0 == second.length)) {
			return first;
		}
		if (null == first || 0 == first.length) {
			return second;
		}
		@SuppressWarnings("unchecked")
		ObjectType[] result = (ObjectType[])Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
		System.arraycopy(first, 0, result, 0, first.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}
}
