package de.dorrevia.moms.mdo.configuration.model.customview;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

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
 *         &lt;element ref="View"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "view" })
@XmlRootElement(name = "Configuration")
public class Configuration {

	// The schema asks for exactly one View. If the element is absent and no validation runs,
	// getView returns null.
	@XmlElement(name = "View", required = true)
	protected View view;

	/**
	 * Gets the value of the view property.
	 * 
	 * @return possible object is {@link View }
	 * 
	 */
	public View getView() {
		return view;
	}

	/**
	 * Sets the value of the view property.
	 * 
	 * @param value
	 *            allowed object is {@link View }
	 * 
	 */
	public void setView(View value) {
		this.view = value;
	}

}
