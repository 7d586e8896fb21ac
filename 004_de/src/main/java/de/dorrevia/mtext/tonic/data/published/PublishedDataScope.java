package de.dorrevia.mtext.tonic.data.published;

/**
 * Available scopes, when access published data.
 */
public enum PublishedDataScope {
	/**
	 * The published data of the current document is available. 
	 */
	DOCUMENT {
		// Script-facing name; fromKeyword and PublishedDataScriptable.getNames both depend on it.
		@Override
		public String getKeyword() {
			return "document";
		}
	},
	/**
	 * The published data of the logical document is available.
	 */
	LOGICALDOCUMENT {
		@Override
		public String getKeyword() {
			return "logicalDocument";
		}
	};
	
	/**
	 * Get the keyword that is used to access a published data scope via script.
	 * @return The keyword.
	 */
	public abstract String getKeyword();
	
	/**
	 * Get the published data scope from it's keyword.
	 * @param keyword The keyword.
	 * @return The published data scope or null if no scope with that keyword exists.
	 */
	public static PublishedDataScope fromKeyword(String keyword) {
		// Case-sensitive, first-match scan over values(), so keywords must stay unique. The
		// keyword must not be null, since equals is called on it.
		for (PublishedDataScope scope : values()) {
			if (keyword.equals(scope.getKeyword())) {
				return scope;
			}
		}
		return null;
	}
}
