/*
 * Defines a fixed set of client configuration constants, each holding a type id and an optional
 * subtype. fromString finds a constant by subtype name, and setupPartition copies a JBoss
 * partition name into a JNDI environment. Subtypes are compared only when both sides have one, so
 * J2EE and J2EE_JBOSS7 are equal; this is why hashCode uses only the type id.
 */
package de.dorrevia.mtext.util.misc;

import java.util.Hashtable;

public class DefaultConfiguration {
	public static final int TYPE_ID_NONE = 0;
	public static final int TYPE_ID_J2EE = 3;
	public static final int TYPE_ID_WS = 4;
	public static final int TYPE_ID_REST = 5;

	public static final String TYPE_NAME_NONE = "None";
	public static final String TYPE_NAME_J2EE = "J2EE";
	public static final String TYPE_NAME_WS = "WS";
	public static final String TYPE_NAME_REST = "REST";

	/**
	 * NONE and J2EE have no subtype, so in equals each matches any constant with the same type id.
	 */
	public static final DefaultConfiguration NONE = new DefaultConfiguration(TYPE_ID_NONE, TYPE_NAME_NONE, null);
	public static final DefaultConfiguration J2EE = new DefaultConfiguration(TYPE_ID_J2EE, TYPE_NAME_J2EE, null);
	public static final DefaultConfiguration J2EE_JBOSS7 = new DefaultConfiguration(TYPE_ID_J2EE, TYPE_NAME_J2EE,
			new SubType(SubType.ID_JBOSS7, SubType.NAME_JBOSS7));
	public static final DefaultConfiguration WS = new DefaultConfiguration(TYPE_ID_WS, TYPE_NAME_WS,
			new SubType(SubType.ID_WS, SubType.NAME_WS));
	public static final DefaultConfiguration REST = new DefaultConfiguration(TYPE_ID_REST, TYPE_NAME_REST,
			new SubType(SubType.ID_REST, SubType.NAME_REST));

	private final int mTypeId;
	private final String mTypeName;
	private final SubType mSubType;

	private DefaultConfiguration(int type, String typeName, SubType subType) {
		mTypeId = type;
		mTypeName = typeName;
		mSubType = subType;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof DefaultConfiguration) {
			DefaultConfiguration other = (DefaultConfiguration) o;
			if (other.mTypeId == mTypeId) {
				// A null subtype on either side acts as a wildcard, so J2EE.equals(J2EE_JBOSS7) is
				// true. Two non-null subtypes with the same type id are still compared by their
				// subtype ids.
				if (mSubType != null && other.mSubType != null) {
					return mSubType.equals(other.mSubType);
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Depends only on the type id, as equals may ignore the subtype: J2EE and J2EE_JBOSS7 both
		// give 300.
		return 100 * mTypeId;
	}

	@Override
	public String toString() {
		// For example, J2EE_JBOSS7 gives J2EE:JBoss7, WS gives WS:WS and NONE gives None.
		StringBuffer result = new StringBuffer(mTypeName);
		if (mSubType != null) {
			result.append(':');
			result.append(mSubType.toString());
		}
		return result.toString();
	}

	/**
	 * Only subtype names are matched, ignoring letter case, so jboss7 gives J2EE_JBOSS7. The plain
	 * J2EE constant is never returned, and null, None, J2EE or any unknown name falls through to
	 * NONE.
	 */
	public static DefaultConfiguration fromString(String name) {
		if (SubType.NAME_JBOSS7.equalsIgnoreCase(name))
			return J2EE_JBOSS7;
		else if (SubType.NAME_WS.equalsIgnoreCase(name))
			return WS;
		else if (SubType.NAME_REST.equalsIgnoreCase(name))
			return REST;
		return NONE;
	}

	public int getTypeID() {
		return mTypeId;
	}

	public static class SubType {
		public static final int ID_JBOSS7 = 7;
		public static final int ID_WS = 11;
		public static final int ID_REST = 12;

		public static final String NAME_JBOSS7 = "JBoss7";
		public static final String NAME_WS = "WS";
		public static final String NAME_REST = "REST";

		private final int mSubTypeId;
		private final String mSubTypeName;

		private SubType(int subType, String subTypeName) {
			mSubTypeId = subType;
			mSubTypeName = subTypeName;
		}

		@Override
		public String toString() {
			return mSubTypeName;
		}

		@Override
		public int hashCode() {
			return mSubTypeId;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof SubType) {
				// Only the id is compared, and the name is ignored.
				return mSubTypeId == ((SubType) o).mSubTypeId;
			}
			return false;
		}
	}

	private static final String SERVER_PARTITION_PROPERTY = "jboss.partition.name";
	private static final String JNP_PARTITIONNAME = "jnp.partitionName";

	public static void setupPartition(Hashtable environment) {
		String partition = null;
		try {
			// A SecurityException or any other failure here is swallowed, which leaves partition
			// null so that the environment is not changed.
			partition = System.getProperty(SERVER_PARTITION_PROPERTY);
		} catch (Exception e) {
			// -- FALL-THROUGH
		}
		// When the system property is set, its value replaces any jnp.partitionName entry already
		// in the environment.
		if (partition != null) {
			environment.put(JNP_PARTITIONNAME, partition);
		}
	}
}
