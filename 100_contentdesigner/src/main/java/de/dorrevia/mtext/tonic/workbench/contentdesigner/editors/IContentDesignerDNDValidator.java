package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.element.Element;

import org.eclipse.core.resources.IFile;

/**
 * Validator of a ContentDesigner drop events. 
 */
public interface IContentDesignerDNDValidator {
	/**
	 * @param element element to be validated as a drop target
	 * @param type dragged element type
	 * @param containingFile file containing the input data
	 * @return <code>true</code> if it is allowed to drop over the content designer, otherwise <code>false</code>
	 */
	public boolean validateDrop(Element element, int type, IFile containingFile);
	
	/**
	 * @return returns <code>true</code> if the designer is currently in read-only state
	 */
	public boolean isReadOnly();
}
