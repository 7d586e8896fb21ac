package de.dorrevia.mtext.client.talker;

/**
 * The DefaultConfiguration enumeration declared the available default configurations the MText system
 * is currently capable to handle via internal checks.
 * <p>
 * The default configuration determines default settings for a new <code>CommOptions</code> instance, and allows to check for
 * the preferred client server communication in the given environment.
 *
 */
public enum DefaultConfiguration {
	/** No default configuration.  */
	NONE,
	/** JEE configuration (also selected by the name "JBoss7"). */
	JEE,
	/** The REST configuration. */
	REST;
	private static final String NAME_JEE = "JEE";
	private static final String NAME_JBOSS7 = "JBoss7";
	private static final String NAME_REST = "REST";

	/**
	 * Case-insensitive: "JEE" and "JBoss7" both give JEE, while null or any unknown name gives
	 * NONE.
	 */
	public static DefaultConfiguration fromString(String name) {
		if (NAME_JEE.equalsIgnoreCase(name)||NAME_JBOSS7.equalsIgnoreCase(name)) {
			return JEE;
		} else if (NAME_REST.equalsIgnoreCase(name)) {
			return REST;
		}else {
			return NONE;
		}
	}
}
