package de.dorrevia.moms.mdo.configuration.model.customview;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * de.dorrevia.moms.mdo.configuration.model.customview package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * JAXB reads this registry to learn the package's types. Each call returns a new object with
	 * all fields unset.
	 */
	public Configuration createConfiguration() {
		return new Configuration();
	}

	public View createView() {
		return new View();
	}

	public Column createColumn() {
		return new Column();
	}

}
