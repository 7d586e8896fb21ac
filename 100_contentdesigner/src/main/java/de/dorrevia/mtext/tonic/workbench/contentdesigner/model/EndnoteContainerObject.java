/*
 * Tree object for an endnote container. It supplies the endnote property descriptors and the
 * EndnoteContainerStyle class, keeps the base class's child rules, and is never offered for
 * extraction.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.EndnoteContainer;
import de.dorrevia.mtext.tonic.dom.style.EndnoteContainerStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

/**
 * Object for an 'endnote-container'.
 */
public class EndnoteContainerObject extends NonLeafContentElementObject<EndnoteContainer> {
	public EndnoteContainerObject(EndnoteContainer element, AbstractObject parent, ContentDesigner editor) {
      super(element, parent, editor);
	}

	@Override
	public Class<? extends Style> getStyleClass() {
		return EndnoteContainerStyle.class;
	}

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
	  return PropertyDescriptors.EndnotePropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

  @Override
  public boolean canExtractToModel() {
    return false;
  }
}
