/*
 * Holds a portal's toolbars, document list and format version. It also forwards localisation and
 * custom icon resolution to every action in the toolbars.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.module.Action;

import java.util.Collections;
import java.util.function.Consumer;

public class PortalUI {

	public static final int CURRENT_VERSION = 2;

	private final Toolbars mToolbars;
	private final DocumentList mDocumentList;
	private int mVersion;

	public PortalUI() {
		mToolbars = new Toolbars();
		mDocumentList = new DocumentList(Collections.emptyList());
		// A freshly created portal is marked with the current version. A deserialized one keeps
		// its stored version, or 0 when none was given.
		mVersion = CURRENT_VERSION;
	}

	public PortalUI(Toolbars toolbars,
			DocumentList documentList,
			Integer version) {
		mToolbars = toolbars;
		// An absent document list is replaced by an empty one, so getDocumentList never returns
		// null. The toolbars, however, may be null.
		mDocumentList = documentList == null ? new DocumentList(Collections.emptyList()) : documentList;
		mVersion = version == null ? 0 : version;
	}

	public Toolbars getToolbars() {
		return mToolbars;
	}

	public boolean localize(Language language) {
		return mToolbars != null && mToolbars.localize(language);
	}

	public DocumentList getDocumentList() {
		return mDocumentList;
	}

	public int getVersion() {
		return mVersion;
	}

	public void setVersion(int version) {
		mVersion = version;
	}

	public boolean resolveCustomIcons() {
		// A one-element array lets the lambda record a result. Every action is still visited, and
		// the result is true if any of them reports true.
		boolean[] result = new boolean[1];
		Consumer<Action> consumer = a -> {
			if (a.resolveCustomIcons()) {
				result[0] = true;
			}
		};
		if (mToolbars != null) {
			mToolbars.forEachAction(consumer);
		}
		return result[0];
	}
}
