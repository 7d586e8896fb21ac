package de.dorrevia.mtext.editor.ui;

import java.util.Map;

/**
 * This class describes, which resources must be provided for the editor
 */
public class ResourceRequirements implements IResourceRequirements {
	/**
	 * Outside sandbox mode all required flags keep their default of true, which means full
	 * resource support.
	 */
	private boolean mSandboxMode = false;
	private boolean mRequiredLocalModelCache = true;
	private boolean mRequiredPrinterDefinition = true;
	private boolean mRequiredCS = true;
	private boolean mRequiredINIConfiguration = true;
	private boolean mRequiredComponents = true;

	/**
	 * Constructor.
	 * This provides full support for accessing resources.
	 * @see #ResourceRequirements(Map)
	 */
	public ResourceRequirements() {
		this(null);
	}
	
	/**
	 * Constructor.
	 * These values from the properties are checked:
	 * - sandboxMode
	 * - requiredLocalModelCache
	 * - requiredPrinterDefinition
	 * - requiredCS 
	 * - requiredINIConfiguration
	 * - requiredComponents
	 * The required* values are only read in sandbox mode.
	 * (see interface IResourceRequirements) 
	 * @param properties properties
	 * @see IResourceRequirements
	 */
	public ResourceRequirements(Map properties) {
		if (properties != null) {
			mSandboxMode = getBooleanValue(properties, "sandboxMode", false);
			// In sandbox mode each requirement defaults to false. It is only true when its
			// property holds Boolean.TRUE.
			if (mSandboxMode) {
				mRequiredLocalModelCache = getBooleanValue(properties, "requiredLocalModelCache", false);
				mRequiredPrinterDefinition = getBooleanValue(properties, "requiredPrinterDefinition", false);
				mRequiredCS = getBooleanValue(properties, "requiredCS", false);
				mRequiredINIConfiguration = getBooleanValue(properties, "requiredINIConfiguration", false);
				mRequiredComponents = getBooleanValue(properties, "requiredComponents", false);
			}
		}
	}

	@SuppressWarnings("rawtypes")
	private boolean getBooleanValue(Map map, Object key, boolean defaultValue) {
		// A missing key or a non-Boolean value, such as the string "true", gives defaultValue.
		Object result = map.get(key);
		if (result == null) {
			return defaultValue;
		}
		if (!(result instanceof Boolean)) {
			return defaultValue;
		}
		return (Boolean)result;
	}

	@Override
	public boolean isSandboxMode() {
		return mSandboxMode;
	}

	@Override
	public boolean isRequiredLocalModelCache() {
		return mRequiredLocalModelCache;
	}

	@Override
	public boolean isRequiredPrinterDefinition() {
		return  mRequiredPrinterDefinition;
	}

	@Override
	public boolean isRequiredCS() {
		return mRequiredCS;
	}

	@Override
	public boolean isRequiredINIConfiguration() {
		return mRequiredINIConfiguration;
	}

	@Override
	public boolean isRequiredComponents() {
		return mRequiredComponents;
	}

}
