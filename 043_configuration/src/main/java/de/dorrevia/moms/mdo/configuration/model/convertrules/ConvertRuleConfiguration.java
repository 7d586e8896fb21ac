package de.dorrevia.moms.mdo.configuration.model.convertrules;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="ConvertRule" maxOccurs="unbounded"/>
 *       &lt;/sequence>
 *       &lt;attribute name="defaultDestinationType" type="destinationType" />
 *       &lt;attribute name="alwaysUseDefaultDestination" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "convertRule" })
@XmlRootElement(name = "ConvertRuleConfiguration")
public class ConvertRuleConfiguration {

	// The schema asks for at least one ConvertRule. Unvalidated input can still leave the list
	// empty.
	@XmlElement(name = "ConvertRule", required = true)
	protected List<ConvertRule> convertRule;
	// Optional and null when absent. Its destinationType spelling is not checked here.
	@XmlAttribute(name = "defaultDestinationType")
	protected String defaultDestinationType;
	// A wrapper Boolean that is null when the attribute is absent, so unboxing the getter result
	// to boolean throws NullPointerException.
	@XmlAttribute(name = "alwaysUseDefaultDestination")
	protected Boolean alwaysUseDefaultDestination;

	/**
	 * Gets the value of the convertRule property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the convertRule property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getConvertRule().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ConvertRule }
	 * 
	 * 
	 */
	public List<ConvertRule> getConvertRule() {
		// Never returns null. The returned list is the one that gets marshalled, so edits to it
		// change the output.
		if (convertRule == null) {
			convertRule = new ArrayList<ConvertRule>();
		}
		return this.convertRule;
	}

	/**
	 * Gets the value of the defaultDestinationType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDefaultDestinationType() {
		return this.defaultDestinationType;
	}

	/**
	 * Sets the value of the defaultDestinationType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDefaultDestinationType(String value) {
		this.defaultDestinationType = value;
	}

	/**
	 * Gets the value of the alwaysUseDefaultDestination property.
	 * 
	 * @return possible object is {@link Boolean }
	 * 
	 */
	public Boolean isAlwaysUseDefaultDestination() {
		return alwaysUseDefaultDestination;
	}

	/**
	 * Sets the value of the alwaysUseDefaultDestination property.
	 * 
	 * @param value
	 *            allowed object is {@link Boolean }
	 * 
	 */
	public void setAlwaysUseDefaultDestination(Boolean value) {
		this.alwaysUseDefaultDestination = value;
	}

}
