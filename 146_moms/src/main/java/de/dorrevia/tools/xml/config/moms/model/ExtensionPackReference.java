package de.dorrevia.tools.xml.config.moms.model;

import java.util.List;
import java.util.Optional;

/**
 * A stack or extension pack of the moms configuration that refers to an extension pack, directly
 * or through other extension packs.
 */
public class ExtensionPackReference {

	public enum ReferenceType {
		DIRECT,
		TRANSITIVE
	}

	private final ConfigElementType mReferrerType;

	private final ReferenceType mReferenceType;

	private final ConfigPath mReferrerConfigPath;

	private final Optional<ConfigPath> mReferenceConfigPath;

	private final List<String> mChain;

	/**
	 * @param chain the names from the referenced extension pack to the referrer
	 * @param referenceConfigPath the reference element in the referrer, for direct references
	 */
	public ExtensionPackReference(ConfigElementType referrerType, ReferenceType referenceType, ConfigPath referrerConfigPath,
			Optional<ConfigPath> referenceConfigPath, List<String> chain) {
		mReferrerType = referrerType;
		mReferenceType = referenceType;
		mReferrerConfigPath = referrerConfigPath;
		mReferenceConfigPath = referenceConfigPath;
		mChain = List.copyOf(chain);
	}

	public ConfigElementType getReferrerType() {
		return mReferrerType;
	}

	public ReferenceType getReferenceType() {
		return mReferenceType;
	}

	public ConfigPath getReferrerConfigPath() {
		return mReferrerConfigPath;
	}

	public Optional<ConfigPath> getReferenceConfigPath() {
		return mReferenceConfigPath;
	}

	/**
	 * The names from the referenced extension pack to the referrer, separated by "/".
	 */
	public String getFullPath() {
		return String.join("/", mChain);
	}
}
