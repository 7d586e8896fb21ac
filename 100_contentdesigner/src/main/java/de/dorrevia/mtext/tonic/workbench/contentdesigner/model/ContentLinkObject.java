/*
 * Tree object wrapping a ContentLinkModel; the constructor hands the model, parent and editor to
 * AbstractGuideAreaContributionObject, which supplies all of its behaviour.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.uicontributiondesigner.model.ContentLinkModel;

/**
 * Object for a content link.
 */
public class ContentLinkObject extends AbstractGuideAreaContributionObject<ContentLinkModel> {

  public ContentLinkObject(ContentLinkModel element, AbstractObject parent, ContentDesigner editor) {
    super(element, parent, editor);
  }
}
