/*
 * Data-binding definition whose template type is always DocumentType.CLASSIC; everything else is
 * inherited.
 */
package de.dorrevia.mtext.format.dataprovider;

import de.dorrevia.mtext.api.DocumentType;

public class ClassicDatabindingDefinition extends DataBindingDefinition {

	@Override
	public DocumentType getTemplateType() {
		return DocumentType.CLASSIC;
	}

}
