package de.dorrevia.tools.xml.config.ui.nodeeditor;

/**
 * Interface fï¿½r das Zusammenbauen der NodeValueProviderFactory 
 * 
 * 
 */
public interface INodeValueProviderFactoryFactory {

	/**
	 * Liefert den NodeValueProviderFactory
	 * 
	 * @param prefix
	 */
	public INodeValueProviderFactory getFactory(String prefix);

}
