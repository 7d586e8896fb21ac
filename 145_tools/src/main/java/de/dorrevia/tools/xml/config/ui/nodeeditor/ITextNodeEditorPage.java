package de.dorrevia.tools.xml.config.ui.nodeeditor;

/**
 * Interface für TextEditor der als NodeEditorPage zurück gegeben wird
 * 
 *
 */
public interface ITextNodeEditorPage extends INodeEditorPage {

}
