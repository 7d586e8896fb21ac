package de.dorrevia.mtext.tonic.data.published;

/**
 * Determines under which scope published data has to be transferred.
 *
 */
public enum PublishedDataScope {
	/**
	 * Only scope for a single document.
	 */
	DOCUMENT {
		@Override
		public String getKeyword() {
			return "document";
		}
	},

	/**
	 * Scope for all documents belonging to the same logical document tree in a session.
	 */
	LOGICALDOCUMENT {
		@Override
		public String getKeyword() {
			return "logicalDocument";
		}
	};

	/**
	 * Returns the keyword used in scripts to address the data received under this scope.
	 * 
	 * @return the keyword associated with the scope.
	 */
	public abstract String getKeyword();
	
	/**
	 * Returns the scope for the given keyword.
	 * 
	 * @param keyword	the keyword.
	 * 
	 * @return			the scope; {@code null} is returned if no scope is associated to the keyword.
	 */
	public static PublishedDataScope fromKeyword(String keyword) {
		// keyword must not be null, since it is the receiver of equals; a null keyword throws
		// NullPointerException instead of returning null.
		for (PublishedDataScope scope : values()) {
			if (keyword.equals(scope.getKeyword())) {
				return scope;
			}
		}
		// Matching is case-sensitive, so for example "Document" is not found and gives null.
		return null;
	}
}
