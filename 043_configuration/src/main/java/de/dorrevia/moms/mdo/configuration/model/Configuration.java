/*
 * JAXB binding for the root Configuration element. Its two attributes are plain strings, the four
 * master data and convert rule children are each bound in their own XML namespace, and WeightCalc
 * carries no namespace in its annotation. With field access, JAXB fills the fields directly, and
 * the getters and setters only pass them through, with no defaults or checks.
 */
package de.dorrevia.moms.mdo.configuration.model;

import de.dorrevia.moms.mdo.configuration.model.convertrules.ConvertRuleConfiguration;
import de.dorrevia.moms.mdo.configuration.model.document.DocumentMasterData;
import de.dorrevia.moms.mdo.configuration.model.job.JobMasterData;
import de.dorrevia.moms.mdo.configuration.model.system.SystemMasterData;
import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

/**
 * The M/OMS DO configuration: job, document and system master data, convert rules and weight calculation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "Configuration")
public class Configuration {

    /**
     * Null when the attribute is missing; no default path is applied.
     */
    @XmlAttribute(name = "resourceDestination")
    protected String resourceDestination;

    /**
     * Like resourceDestination, kept as raw text and null when absent.
     */
    @XmlAttribute(name = "jobsRootFolderName")
    protected String jobsRootFolderName;

    /**
     * The namespace must match the XML exactly: an element of this name in another namespace is
     * not bound, and the field stays null; this is why the configuration bytes are parsed
     * namespace-aware before unmarshalling.
     */
    @XmlElement(name = "JobMasterData", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/job")
    protected JobMasterData jobMasterData;

    @XmlElement(name = "DocumentMasterData", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document")
    protected DocumentMasterData documentMasterData;

    @XmlElement(name = "SystemMasterData", namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/system")
    protected SystemMasterData systemMasterData;

    /**
     * The convert rules come from their own namespace, distinct from the three master data ones.
     */
    @XmlElement(name = "ConvertRuleConfiguration", namespace = "http://www.dorrevia.de/moms.mdo/conf/convert")
    protected ConvertRuleConfiguration convertRuleConfiguration;

    /**
     * With no namespace in the annotation, the element is matched in the namespace JAXB uses by
     * default for this package.
     */
    @XmlElement(name = "WeightCalc")
    protected WeightCalc weightCalc;

    public String getResourceDestination() {
        return resourceDestination;
    }

    public void setResourceDestination(String value) {
        this.resourceDestination = value;
    }

    public String getJobsRootFolderName() {
        return jobsRootFolderName;
    }

    public void setJobsRootFolderName(String value) {
        this.jobsRootFolderName = value;
    }

    /**
     * Returns null when the element was absent, so callers have to check before use.
     */
    public JobMasterData getJobMasterData() {
        return jobMasterData;
    }

    public void setJobMasterData(JobMasterData value) {
        this.jobMasterData = value;
    }

    public DocumentMasterData getDocumentMasterData() {
        return documentMasterData;
    }

    public void setDocumentMasterData(DocumentMasterData value) {
        this.documentMasterData = value;
    }

    public SystemMasterData getSystemMasterData() {
        return systemMasterData;
    }

    public void setSystemMasterData(SystemMasterData value) {
        this.systemMasterData = value;
    }

    public ConvertRuleConfiguration getConvertRuleConfiguration() {
        return convertRuleConfiguration;
    }

    public void setConvertRuleConfiguration(ConvertRuleConfiguration value) {
        this.convertRuleConfiguration = value;
    }

    public WeightCalc getWeightCalc() {
        return weightCalc;
    }

    public void setWeightCalc(WeightCalc value) {
        this.weightCalc = value;
    }

}
