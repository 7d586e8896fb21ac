/*
 * Collects the global key settings: configure reads each "key" child of the given configuration,
 * has the factory matching that child's "type" attribute build a float or string item, and files
 * the item by name in a map that getItems hands out to the key handler and metadata items.
 */
package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import de.dorrevia.mtext.format.render.metadata.Configurable;

import java.util.HashMap;
import java.util.Map;

public class KeyConfig extends KeyMetadataConfig<KeyConfigItem, KeyConfig> implements Configurable {
	/**
	 * One factory per item type; the lookup in KeyMetadataConfig picks the factory whose type
	 * matches the "type" attribute, and an unmatched type fails configuration with an exception.
	 */
	private static final KeyConfigFactory[] ITEM_FACTORIES = new KeyConfigFactory[] {
		new KeyConfigFactory(KeyConfigFloat.TYPE) {
			@Override
			protected KeyConfigItem newItem(KeyConfig parent) {
				return new KeyConfigFloat(parent);
			}
		},
		new KeyConfigFactory(KeyConfigString.TYPE) {
			@Override
			protected KeyConfigItem newItem(KeyConfig parent) {
				return new KeyConfigString(parent);
			}
		}
	};

	/** The global key configuration items, mapped by their names. */
	private final Map<String, KeyConfigItem> mItems = new HashMap<String, KeyConfigItem>();

	// Inherit JavaDoc
	@Override
	public void configure(final Configuration cfg, final String type) throws ConfigurationException {
		// Passes this object as the parent of each created item; "destination" only appears in
		// error messages.
		super.configure(this, cfg, type, "key", "destination");
	}

	/**
	 * @see KeyMetadataConfig#getItemFactories()
	 */
	@Override
	protected KeyConfigFactory[] getItemFactories() {
		return ITEM_FACTORIES;
	}

	// Inherit JavaDoc
	@Override
	protected void addItem(final Configuration cfg, final KeyConfigItem item, final String parent) throws ConfigurationException {
		// A later key with the same name replaces the earlier one.
		mItems.put(item.getName(), item);
	}

	/**
	 * Returns the global key configuration items.
	 * @return the global key configuration items
	 */
	public Map<String, KeyConfigItem> getItems() {
		// Returns the map itself, not a copy, so callers see and can change the live entries.
		return mItems;
	}
}
