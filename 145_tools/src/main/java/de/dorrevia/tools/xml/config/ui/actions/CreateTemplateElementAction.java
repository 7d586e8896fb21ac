package de.dorrevia.tools.xml.config.ui.actions;

import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;
import de.dorrevia.tools.xml.config.ui.util.CreationTemplateElementReader;
import de.dorrevia.tools.xml.model.modelquery.IXMLSchemaQuery;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Action for creating template elements. This is used by the XML configuration editor in order to create new
 * configuration elements using the context menu of the structure view.
 */
public class CreateTemplateElementAction extends Action
{
	/** the editor object */
	private XMLMultiPageEditor mEditor;
	/** the template element definitions reader */
	private CreationTemplateElementReader mTemplateElementReader;

	/**
	 * Constructs a new action.
	 * 
	 * @param editor the editor object
	 * @param templateElementReader the definition reader for the template element that should be created
	 */
	public CreateTemplateElementAction(XMLMultiPageEditor editor, CreationTemplateElementReader templateElementReader)
	{
		mEditor = editor;
		mTemplateElementReader = templateElementReader;

		// Label, tooltip and image are read once at construction. Later changes to the reader's
		// definition do not update this action.
		IXMLSchemaQuery query = editor.getXMLSchemaQuery();
		String label = templateElementReader.getSubNodeValue("label");
		String tooltip = templateElementReader.getSubNodeValue("tooltip");
		String imageKey = templateElementReader.getSubNodeValue("image");
		// The image key is resolved through the editor's schema query, so the editor must already
		// provide one when the action is built.
		ImageDescriptor descr = query.getImageDescriptor(imageKey);

		// configure action
		setText(label);
		setToolTipText(tooltip);
		setImageDescriptor(descr);
	}

	@Override
	public void run()
	{
		// The same reader that configured the action is handed on, so the created element matches
		// the displayed label.
		mEditor.createTemplateElement(mTemplateElementReader);
	}
}
