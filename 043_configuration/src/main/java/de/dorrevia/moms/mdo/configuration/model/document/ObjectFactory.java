package de.dorrevia.moms.mdo.configuration.model.document;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the de.dorrevia.moms.mdo.configuration.model.document package. 
 * <p>An ObjectFactory allows you to programmatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Both names use the package namespace. PaperFoldFactor and EnclosureFoldFactor are two
     * different global elements that share the BaseFoldFactor type, and only these QNames tell
     * them apart.
     */
    private final static QName _PaperFoldFactor_QNAME = new QName("http://www.dorrevia.de/moms.mdo/conf/masterdata/document", "PaperFoldFactor");
    private final static QName _EnclosureFoldFactor_QNAME = new QName("http://www.dorrevia.de/moms.mdo/conf/masterdata/document", "EnclosureFoldFactor");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.dorrevia.moms.mdo.configuration.model.document
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link DocumentMasterData }
     * 
     */
    public DocumentMasterData createDocumentMasterData() {
        // Each plain create method returns a new instance through the no-arg constructor with
        // nothing set. This registry lets a JAXB context built on the package find its classes.
        return new DocumentMasterData();
    }

    /**
     * Create an instance of {@link DocumentTypes }
     * 
     */
    public DocumentTypes createDocumentTypes() {
        return new DocumentTypes();
    }

    /**
     * Create an instance of {@link DocumentType }
     * 
     */
    public DocumentType createDocumentType() {
        return new DocumentType();
    }

    /**
     * Create an instance of {@link TariffClassAllocation }
     * 
     */
    public TariffClassAllocation createTariffClassAllocation() {
        return new TariffClassAllocation();
    }

    /**
     * Create an instance of {@link EnvelopeNominee }
     * 
     */
    public EnvelopeNominee createEnvelopeNominee() {
        return new EnvelopeNominee();
    }

    /**
     * Create an instance of {@link PaperType }
     * 
     */
    public PaperType createPaperType() {
        return new PaperType();
    }

    /**
     * Create an instance of {@link BaseFoldFactor }
     * 
     */
    public BaseFoldFactor createBaseFoldFactor() {
        return new BaseFoldFactor();
    }

    /**
     * Create an instance of {@link EnvelopeType }
     * 
     */
    public EnvelopeType createEnvelopeType() {
        return new EnvelopeType();
    }

    /**
     * Create an instance of {@link EnclosureType }
     * 
     */
    public EnclosureType createEnclosureType() {
        return new EnclosureType();
    }

    /**
     * Create an instance of {@link TemporaryEnclosure }
     * 
     */
    public TemporaryEnclosure createTemporaryEnclosure() {
        return new TemporaryEnclosure();
    }

    /**
     * Create an instance of {@link EnclosureSet }
     * 
     */
    public EnclosureSet createEnclosureSet() {
        return new EnclosureSet();
    }

    /**
     * Create an instance of {@link Enclosure }
     * 
     */
    public Enclosure createEnclosure() {
        return new Enclosure();
    }

    /**
     * Create an instance of {@link TransportContainers }
     * 
     */
    public TransportContainers createTransportContainers() {
        return new TransportContainers();
    }

    /**
     * Create an instance of {@link BoxType }
     * 
     */
    public BoxType createBoxType() {
        return new BoxType();
    }

    /**
     * Create an instance of {@link BoxFillingDPAG }
     * 
     */
    public BoxFillingDPAG createBoxFillingDPAG() {
        return new BoxFillingDPAG();
    }

    /**
     * Create an instance of {@link BoxFilling }
     * 
     */
    public BoxFilling createBoxFilling() {
        return new BoxFilling();
    }

    /**
     * Create an instance of {@link BoxFillingPIN }
     * 
     */
    public BoxFillingPIN createBoxFillingPIN() {
        return new BoxFillingPIN();
    }

    /**
     * Create an instance of {@link PalletType }
     * 
     */
    public PalletType createPalletType() {
        return new PalletType();
    }

    /**
     * Create an instance of {@link PalletFillings }
     * 
     */
    public PalletFillings createPalletFillings() {
        return new PalletFillings();
    }

    /**
     * Create an instance of {@link PalletFillingDPAG }
     * 
     */
    public PalletFillingDPAG createPalletFillingDPAG() {
        return new PalletFillingDPAG();
    }

    /**
     * Create an instance of {@link PalletFilling }
     * 
     */
    public PalletFilling createPalletFilling() {
        return new PalletFilling();
    }

    /**
     * Create an instance of {@link PalletFillingPIN }
     * 
     */
    public PalletFillingPIN createPalletFillingPIN() {
        return new PalletFillingPIN();
    }

    /**
     * Create an instance of {@link BoxPositioning }
     * 
     */
    public BoxPositioning createBoxPositioning() {
        return new BoxPositioning();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BaseFoldFactor }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document", name = "PaperFoldFactor")
    public JAXBElement<BaseFoldFactor> createPaperFoldFactor(BaseFoldFactor factor) {
        // The wrapper supplies the element name PaperFoldFactor on marshal. Scope null declares it
        // as a global element rather than one local to an enclosing type.
        return new JAXBElement<BaseFoldFactor>(_PaperFoldFactor_QNAME, BaseFoldFactor.class, null, factor);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link BaseFoldFactor }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.dorrevia.de/moms.mdo/conf/masterdata/document", name = "EnclosureFoldFactor")
    public JAXBElement<BaseFoldFactor> createEnclosureFoldFactor(BaseFoldFactor factor) {
        // Same type and scope as PaperFoldFactor. Swapping the QNames of these two factories would
        // swap the element names written out, with no type error to catch it.
        return new JAXBElement<BaseFoldFactor>(_EnclosureFoldFactor_QNAME, BaseFoldFactor.class, null, factor);
    }

}
