package de.dorrevia.moms.mdo.configuration.model.convertrules;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * de.dorrevia.moms.mdo.configuration.model.convertrules package.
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

	public ConvertRuleConfiguration createConvertRuleConfiguration() {
		return new ConvertRuleConfiguration();
	}

	/**
	 * Create a new ConvertRule instance.
	 * 
	 * @return
	 *         A new instance of the Java representation of XML content
	 *         corresponding to element interface {@link ConvertRule}
	 */
	public ConvertRule createConvertRule() {
		return new ConvertRule();
	}

	public Destination createDestination() {
		return new Destination();
	}
}
