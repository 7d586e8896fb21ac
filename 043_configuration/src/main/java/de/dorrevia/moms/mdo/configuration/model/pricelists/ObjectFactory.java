package de.dorrevia.moms.mdo.configuration.model.pricelists;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each
 * Java content interface and Java element interface
 * generated in the de.dorrevia.moms.mdo.configuration.model.pricelists package.
 * <p>
 * An ObjectFactory allows you to programatically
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

    private static final QName _NAFSurcharge_QNAME = new QName("http://www.dorrevia.de/moms.mdo/conf/pricelists",
            "NAFSurcharge");
    private static final QName _EASYSurcharge_QNAME = new QName("http://www.dorrevia.de/moms.mdo/conf/pricelists",
            "EASYSurcharge");
    private static final QName _SeasonalSurcharge_QNAME = new QName("http://www.dorrevia.de/moms.mdo/conf/pricelists",
            "SeasonalSurcharge");
    private static final QName _Surcharge_QNAME = new QName("http://www.dorrevia.de/moms.mdo/conf/pricelists",
            "Surcharge");

    /**
     * Create a new ObjectFactory that can be used to create
     * new instances of schema derived classes for package:
     * de.dorrevia.moms.mdo.configuration.model.pricelists
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link PriceListConfiguration }
     * 
     */
    public PriceListConfiguration createPriceListConfiguration() {
        // The JAXB context finds this factory through @XmlRegistry and calls these no-arg creators
        // to build instances.
        return new PriceListConfiguration();
    }

    /**
     * Create an instance of {@link TariffClass }
     * 
     */
    public TariffClass createTariffClass() {
        return new TariffClass();
    }

    /**
     * Create an instance of {@link Tariff }
     * 
     */
    public Tariff createTariff() {
        return new Tariff();
    }

    /**
     * Create an instance of {@link AddService }
     * 
     */
    public AddService createAddService() {
        return new AddService();
    }

    /**
     * Create an instance of {@link Fee }
     * 
     */
    public Fee createFee() {
        return new Fee();
    }

    /**
     * Create an instance of {@link Surcharges }
     * 
     */
    public Surcharges createSurcharges() {
        return new Surcharges();
    }

    /**
     * Create an instance of {@link NAFSurcharge }
     * 
     */
    public NAFSurcharge createNAFSurcharge() {
        return new NAFSurcharge();
    }

    /**
     * Create an instance of {@link EASYSurcharge }
     * 
     */
    public EASYSurcharge createEASYSurcharge() {
        return new EASYSurcharge();
    }

    /**
     * Create an instance of {@link SeasonalSurcharge }
     * 
     */
    public SeasonalSurcharge createSeasonalSurcharge() {
        return new SeasonalSurcharge();
    }

    /**
     * Create an instance of {@link Surcharge }
     * 
     */
    public Surcharge createSurcharge() {
        return new Surcharge();
    }

    /**
     * Create an instance of {@link LabledSurcharge }
     * 
     */
    public LabledSurcharge createLabledSurcharge() {
        // LabledSurcharge and RestictSEASONSurcharge get no element declaration here, so no
        // element name of their own.
        return new LabledSurcharge();
    }

    /**
     * Create an instance of {@link RestictSEASONSurcharge }
     * 
     */
    public RestictSEASONSurcharge createRestictSEASONSurcharge() {
        return new RestictSEASONSurcharge();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link NAFSurcharge }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.dorrevia.de/moms.mdo/conf/pricelists", name = "NAFSurcharge")
    public JAXBElement<NAFSurcharge> createNAFSurcharge(NAFSurcharge value) {
        // The null scope makes this a global element. The wrapper supplies the element name,
        // because NAFSurcharge carries no @XmlRootElement.
        return new JAXBElement<NAFSurcharge>(_NAFSurcharge_QNAME, NAFSurcharge.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link EASYSurcharge }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.dorrevia.de/moms.mdo/conf/pricelists", name = "EASYSurcharge")
    public JAXBElement<EASYSurcharge> createEASYSurcharge(EASYSurcharge value) {
        return new JAXBElement<EASYSurcharge>(_EASYSurcharge_QNAME, EASYSurcharge.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SeasonalSurcharge }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.dorrevia.de/moms.mdo/conf/pricelists", name = "SeasonalSurcharge")
    public JAXBElement<SeasonalSurcharge> createSeasonalSurcharge(SeasonalSurcharge value) {
        return new JAXBElement<SeasonalSurcharge>(_SeasonalSurcharge_QNAME, SeasonalSurcharge.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link Surcharge }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "http://www.dorrevia.de/moms.mdo/conf/pricelists", name = "Surcharge")
    public JAXBElement<Surcharge> createSurcharge(Surcharge value) {
        // The declared type is Surcharge. A subclass instance passed here is marshalled with an
        // xsi:type attribute naming its type.
        return new JAXBElement<Surcharge>(_Surcharge_QNAME, Surcharge.class, null, value);
    }

}
