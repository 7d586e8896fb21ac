/*
 * Base for factories that create key configuration items by type name.
 */
package de.dorrevia.mtext.fop.render.metadata;

public abstract class KeyConfigFactory extends KeyMetadataConfigItemFactory<KeyConfigItem, KeyConfig> {
	public KeyConfigFactory(final String type) {
		super(type);
	}
}
