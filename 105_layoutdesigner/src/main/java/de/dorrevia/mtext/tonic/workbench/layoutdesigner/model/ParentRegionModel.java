/*
 * A region model taken from a parent page layout that also carries the resolved document name of
 * the layout that declares it.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model;

import de.dorrevia.mtext.resource.DocumentName;

public class ParentRegionModel extends RegionModel {

  /**
   * Set by PageLayoutModel while it builds its parent regions.
   */
  DocumentName mResolvedDocumentName;

  public void setResolvedDocumentName(DocumentName resolvedDocumentName) {
    mResolvedDocumentName = resolvedDocumentName;
  }

  public DocumentName getResolvedDocumentName() {
    return mResolvedDocumentName;
  }

}
