package de.dorrevia.tools.xml.config.moms.model;

import de.dorrevia.tools.xml.config.ui.editors.XMLMultiPageEditor;

import org.w3c.dom.Document;

/**
 * Holds the configuration of the moms configuration editor that the views follow, as last saved.
 */
public class MomsConfigurationProvider {

	private static final MomsConfigurationProvider INSTANCE = new MomsConfigurationProvider();

	public final Event<Document> ConfigurationChanged = new Event<Document>();

	private XMLMultiPageEditor mEditor;

	private Document mConfiguration;

	public static MomsConfigurationProvider getInstance() {
		return INSTANCE;
	}

	public Document getConfiguration() {
		return mConfiguration;
	}

	/**
	 * Reads the configuration of the editor when it is another editor than before.
	 * @return whether the configuration was read (and ConfigurationChanged raised)
	 */
	public boolean updateConfiguration(XMLMultiPageEditor editor) {
		return updateConfiguration(editor, false);
	}

	/**
	 * @param reload read the configuration again even when the editor is the same
	 */
	public boolean updateConfiguration(XMLMultiPageEditor editor, boolean reload) {
		if (editor == null || (editor == mEditor && !reload)) {
			return false;
		}
		mEditor = editor;
		mConfiguration = XmlEditorUtils.loadDocumentFromPart(editor);
		ConfigurationChanged.raise(this, mConfiguration);
		return true;
	}
}
