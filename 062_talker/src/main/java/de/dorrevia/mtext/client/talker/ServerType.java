package de.dorrevia.mtext.client.talker;

/**
 * {@code ServerType} is a marker used in the CommOptions to denote the server type being addressed.
 * <p>
 * Currently supported types:
 * <ul>
 * <li>{@code ServerType.MTEXT_SERVER} - for the MText server.</li>
 * <li>{@code ServerType.ACTIVATION_SERVER} - for the activation server.</li>
 * </ul>
 */
public class ServerType
{
	private final int mId;
	private final String mName;

	/**
	 * The constructor is private, so MTEXT_SERVER and ACTIVATION_SERVER are the only instances and
	 * can be compared by identity.
	 */
	private ServerType(int id, String name) {
		mId = id;
		mName = name;
	}

	int getId() {
		return mId;
	}
	String getName() {
		return mName;
	}

	/**
    * {@code MTEXT_SERVER} identifies the MText server.
    */
	public static final ServerType MTEXT_SERVER 	      = new ServerType(1,"MTextServer");
	
	/**
	 * {@code ACTIVATION_SERVER} identifies the activation server.
	 */
	public static final ServerType ACTIVATION_SERVER 	  = new ServerType(2,"MTextActivationServer");
}
