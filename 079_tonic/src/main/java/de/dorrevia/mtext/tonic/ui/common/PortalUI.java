/*
 * Top-level portal UI definition, made of toolbars, a document list and a format version.
 * Localisation and custom-icon resolution are forwarded to the toolbars and their actions.
 */
package de.dorrevia.mtext.tonic.ui.common;

import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.module.Action;

import java.util.Collections;
import java.util.function.Consumer;

public class PortalUI {

  /**
   * A new definition gets this version, while one loaded without a version gets 0.
   */
  public static final int CURRENT_VERSION = 2;

  private final Toolbars mToolbars;
  private final DocumentList mDocumentList;
  private int mVersion;

  public PortalUI() {
    mToolbars = new Toolbars();
    mDocumentList = new DocumentList(Collections.emptyList());
    mVersion = CURRENT_VERSION;
  }

  public PortalUI(final Toolbars toolbars, final DocumentList documentList, final Integer version) {
    mToolbars = toolbars;
    // A missing document list is replaced by an empty one, so getDocumentList never returns null.
    // Toolbars, however, may stay null.
    mDocumentList = documentList == null ? new DocumentList(Collections.emptyList()) : documentList;
    mVersion = version == null ? 0 : version.intValue();
  }

  public Toolbars getToolbars() {
    return mToolbars;
  }

  public boolean localize(final Language language) {
    // Reports false when there are no toolbars.
    return mToolbars != null && mToolbars.localize(language);
  }
  
  public DocumentList getDocumentList() {
    return mDocumentList;
  }

  public int getVersion() {
    return mVersion;
  }

  public void setVersion(final int version) {
    mVersion = version;
  }

  /**
   * Visits every action in the toolbars and returns true if at least one of them reports that its
   * custom icons were resolved. The one-element array lets the lambda set that flag.
   */
  public boolean resolveCustomIcons() {
    final boolean[] result = new boolean[] { false };
    final Consumer<Action> consumer = a -> {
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
