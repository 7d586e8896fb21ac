package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractObject;

import org.eclipse.core.resources.IFile;

/**
 * Listener for ContentDesigner drop events. 
 */
public interface IContentDesignerDNDResultListener
{
	/**
	 * @param element element to be validated as a drop target
	 * @param type dragged element type
	 * @param containingFile file containing the input data
	 * @return <code>true</code> if it is allowed to drop over the content designer, otherwise <code>false</code>
	 */
	boolean eventOccured( Element element, int type, IFile containingFile );
	
	/**
	 * Informs when elements were dropped to the content designer. 
	 * @param elements selected elements
	 * @param target target which is the drop target
	 * @param location where the drop occured
	 * @param type data location {@link DND#FEEDBACK_EXPAND}, {@link DND#FEEDBACK_INSERT_AFTER}, {@link DND#FEEDBACK_INSERT_BEFORE}
	 */
	boolean elementDropped( AbstractObject[] elements, Object target, int location, int type);
}
