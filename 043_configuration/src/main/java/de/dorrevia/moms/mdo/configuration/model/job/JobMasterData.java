package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>Java-Klasse für JobMasterData
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
@XmlRootElement(name = "JobMasterData")
public class JobMasterData {

	// An empty propOrder maps the type to xs:all, so the four children may appear in any order.
	// required on the wrappers marks them mandatory in the schema, but marshalling a null list
	// still omits the wrapper.
	@XmlElementWrapper(name = "Partners", required = true)
	@XmlElement(name = "Partner", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/job")
	protected List<Partner> partners;

	// Contracts has no wrapper and no lazy creation, so getContracts returns null when the element
	// is missing.
	@XmlElement(name = "Contracts")
	protected Contracts contracts;

	@XmlElementWrapper(name = "JobDefinitions", required = true)
	@XmlElement(name = "JobDefinition", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/job")
	protected List<JobDefinition> jobDefinitions;

	@XmlElementWrapper(name = "Applications", required = true)
	@XmlElement(name = "Application", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/job")
	protected List<Application> applications;

	public Contracts getContracts() {
		return contracts;
	}

	public void setContracts(Contracts contracts) {
		this.contracts = contracts;
	}

	/**
	 * Gibt die restlichen Eigenschaften des Inhaltsmodells an.
	 * 
	 * Das Objekt, das Sie zurückerhalten, ist eine Live-Liste, keine Momentaufnahme. Daher werden alle Änderungen, die
	 * Sie an der zurückgegebenen Liste vornehmen, in der JAXB-Objektliste erscheinen.
	 * 
	 * Zum Hinzufügen eines neuen Elements verwenden Sie folgendes Beispiel:
	 * 
	 * <pre>
	 *    getPartners().add (newItem);
	 * </pre>
	 * 
	 * 
	 * Im Folgenden sind die akzeptierten Elemente aufgeführt:
	 * 
	 * {@link Partner }
	 * 
	 * 
	 */
	public List<Partner> getPartners() {
		// Created on first access. Once created, marshalling writes an empty Partners wrapper
		// instead of none.
		if (partners == null) {
			partners = new ArrayList<Partner>();
		}
		return partners;
	}

	/**
	 * Legt den Wert der partners-Eigenschaft fest.
	 * 
	 * @param partners allowed object is {@link Partner }
	 * 
	 */
	public void setPartners(List<Partner> partners) {
		// Stores the given list itself. Null brings back lazy creation on the next get.
		this.partners = partners;
	}

	/**
	 * Gibt die restlichen Eigenschaften des Inhaltsmodells an.
	 * 
	 * Das Objekt, das Sie zurückerhalten, ist eine Live-Liste, keine Momentaufnahme. Daher werden alle Änderungen, die
	 * Sie an der zurückgegebenen Liste vornehmen, in der JAXB-Objektliste erscheinen.
	 * 
	 * Zum Hinzufügen eines neuen Elements verwenden Sie folgendes Beispiel:
	 * 
	 * <pre>
	 *    getJobDefinitions().add (newItem);
	 * </pre>
	 * 
	 * 
	 * Im Folgenden sind die akzeptierten Elemente aufgeführt:
	 * 
	 * {@link JobDefinition }
	 * 
	 * 
	 */
	public List<JobDefinition> getJobDefinitions() {
		// Same lazy creation as getPartners, and the returned list is the stored one.
		if (jobDefinitions == null) {
			jobDefinitions = new ArrayList<JobDefinition>();
		}
		return jobDefinitions;
	}

	/**
	 * Legt den Wert der jobDefinitions-Eigenschaft fest.
	 * 
	 * @param jobDefinitions allowed object is {@link JobDefinition }
	 * 
	 */
	public void setJobDefinitions(List<JobDefinition> jobDefinitions) {
		this.jobDefinitions = jobDefinitions;
	}

	/**
	 * Gibt die restlichen Eigenschaften des Inhaltsmodells an.
	 * 
	 * Das Objekt, das Sie zurückerhalten, ist eine Live-Liste, keine Momentaufnahme. Daher werden alle Änderungen, die
	 * Sie an der zurückgegebenen Liste vornehmen, in der JAXB-Objektliste erscheinen.
	 * 
	 * Zum Hinzufügen eines neuen Elements verwenden Sie folgendes Beispiel:
	 * 
	 * <pre>
	 *    getApplications().add (newItem);
	 * </pre>
	 * 
	 * 
	 * Im Folgenden sind die akzeptierten Elemente aufgeführt:
	 * 
	 * {@link Application }
	 * 
	 * 
	 */
	public List<Application> getApplications() {
		// Same lazy creation and live-list rule as getPartners.
		if (applications == null) {
			applications = new ArrayList<Application>();
		}
		return applications;
	}

	/**
	 * Legt den Wert der applications-Eigenschaft fest.
	 * 
	 * @param applications allowed object is {@link Application }
	 * 
	 */
	public void setApplications(List<Application> applications) {
		this.applications = applications;
	}

}
