package de.dorrevia.mtext.workbench.forms.model;

public abstract class ModelEvent {

	/**
	 * Event kinds passed as ident; an event name is unique only within one ident.
	 */
	public static final int PROPERTY_CHANGE_EVENT_ID = 1;

	public static final int SET_BOUNDS_EVENT_ID = 2;

	public static final int STRUCTURE_CHANGE_EVENT_ID = 3;

	private final String mName;

	private final int mIdent;

	private final DesignerObject mSource;

	/**
	 * Konstruktor
	 * @param ident
	 * @param name
	 * @param source
	 */
	ModelEvent(int ident, String name, DesignerObject source) {
		// The constructor is package-private, so every event subclass must live in this package.
		mIdent = ident;
		mName = name;
		mSource = source;
	}

	/**
	 * Liefert die Name des Events. Eindeutig innerhalb von {@link #getIdent()}.
	 * @return Eventname, z. B. zur Ermittlung der PropertySource.
	 */
	public final String getName() {
		return mName;
	}

	/**
	 * Liefert die Id des Events.
	 * @return Id des Events
	 */
	public final int getIdent() {
		return mIdent;
	}

	/**
	 * Liefert das auslösende Objekt.
	 * @return auslösendes Objekt
	 */
	public final DesignerObject getSource() {
		return mSource;
	}

}
