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
 *         &lt;element name="Destination" maxOccurs="unbounded">
 *           &lt;complexType>
 *             &lt;complexContent>
 *               &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *                 &lt;attribute name="type" use="required" type="destinationType" />
 *                 &lt;attribute name="target" type="{http://www.w3.org/2001/XMLSchema}string" />
 *                 &lt;attribute name="printerModel" type="{http://www.w3.org/2001/XMLSchema}string" />
 *               &lt;/restriction>
 *             &lt;/complexContent>
 *           &lt;/complexType>
 *         &lt;/element>
 *       &lt;/sequence>
 *       &lt;attribute name="usedForPrintDoc" use="required" type="printDocType" />
 *       &lt;attribute name="dataBinding" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="dataSource" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "destination" })
@XmlRootElement(name = "ConvertRule")
public class ConvertRule {

	// Field access means JAXB reads and writes these fields directly, so unmarshalling never calls
	// the setters below. Only destination is a child element; every other field is an attribute.
	@XmlElement(name = "Destination")
	protected List<Destination> destination;
	// Stored as the raw string. PrintDocType.fromValue maps it and throws IllegalArgumentException
	// for any other spelling.
	@XmlAttribute(name = "usedForPrintDoc", required = true)
	protected String usedForPrintDoc;
	// required only shapes the schema. Without schema validation, a missing attribute just leaves
	// the field null.
	@XmlAttribute(name = "dataBinding", required = true)
	protected String dataBinding;
	@XmlAttribute(name = "dataSource", required = true)
	protected String dataSource;
	// Optional attribute; null when it is absent from the XML.
	@XmlAttribute(name = "trigger")
	protected String trigger;

	@XmlAttribute(name = "fileNamePostFix")
	protected String fileNamePostFix;

	// Held as text, not as a number or boolean, so its form is not checked here.
	@XmlAttribute(name = "boxTicketPerSheet")
	protected String boxTicketPerSheet;
	
	/**
	 * Gets the value of the destination property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the destination property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getDestination().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list {@link Destination }
	 * 
	 * 
	 */
	public List<Destination> getDestination() {
		// Created lazily so callers never get null. With no Destination elements this is an empty,
		// modifiable list owned by this rule.
		if (destination == null) {
			destination = new ArrayList<Destination>();
		}
		return this.destination;
	}

	/**
	 * Gets the value of the usedForPrintDoc property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getUsedForPrintDoc() {
		return this.usedForPrintDoc;
	}

	/**
	 * Sets the value of the usedForPrintDoc property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setUsedForPrintDoc(String value) {
		this.usedForPrintDoc = value;
	}

	/**
	 * Gets the value of the dataBinding property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDataBinding() {
		return this.dataBinding;
	}

	/**
	 * Sets the value of the dataBinding property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDataBinding(String value) {
		this.dataBinding = value;
	}

	/**
	 * Gets the value of the dataSource property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDataSource() {
		return this.dataSource;
	}

	/**
	 * Sets the value of the dataSource property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDataSource(String value) {
		this.dataSource = value;
	}

	public String getTrigger() {
		return this.trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public String getFileNamePostFix() {
		return fileNamePostFix;
	}

	public void setFileNamePostFix(String fileNamePostFix) {
		this.fileNamePostFix = fileNamePostFix;
	}

	public String getBoxTicketPerSheet() {
		return boxTicketPerSheet;
	}

	public void setBoxTicketPerSheet(String boxTicketPerSheet) {
		this.boxTicketPerSheet = boxTicketPerSheet;
	}
}
