package de.dorrevia.moms.mdo.configuration.model.providers;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB consults this registry when a context is built for this package. Each create method returns
 * a new, empty instance with every field at its default.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: de.dorrevia.moms.mdo.configuration.model.providers.
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Configuration }
     * 
     */
    public Configuration createConfiguration() {
        // In a new Configuration all four lists are null until their getters run, so marshalling
        // it at once leaves the wrappers out.
        return new Configuration();
    }

    /**
     * Create an instance of {@link Provider }
     * 
     */
    public Provider createProvider() {
        return new Provider();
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
     * Create an instance of {@link CountryGroupAssignment }
     * 
     */
    public CountryGroupAssignment createCountryGroupAssignment() {
        // excludeFromProcessing starts null, which isExcludeFromProcessing reports as false.
        return new CountryGroupAssignment();
    }

    /**
     * Create an instance of {@link CountryAssignment }
     * 
     */
    public CountryAssignment createCountryAssignment() {
        // excludeFromProcessing starts null, which isExcludeFromProcessing reports as false.
        return new CountryAssignment();
    }

    /**
     * Create an instance of {@link AddServiceType }
     * 
     */
    public AddServiceType createAddServiceType() {
        return new AddServiceType();
    }

    /**
     * Create an instance of {@link AddServiceNumberRange }
     * 
     */
    public AddServiceNumberRange createAddServiceNumberRange() {
        // transmissionNumberWarn starts null, which its getter reports as 0.
        return new AddServiceNumberRange();
    }

    /**
     * Create an instance of {@link PriceList }
     * 
     */
    public PriceList createPriceList() {
        return new PriceList();
    }

    /**
     * Create an instance of {@link TransportProcedures }
     * 
     */
    public TransportProcedures createTransportProcedures() {
        return new TransportProcedures();
    }

    /**
     * Create an instance of {@link CountryGroup }
     * 
     */
    public CountryGroup createCountryGroup() {
        return new CountryGroup();
    }

    /**
     * Create an instance of {@link TransportProcedure }
     * 
     */
    public TransportProcedure createTransportProcedure() {
        return new TransportProcedure();
    }

    /**
     * Create an instance of {@link LetterCenter }
     * 
     */
    public LetterCenter createLetterCenter() {
        return new LetterCenter();
    }

    /**
     * Create an instance of {@link RoutingArea }
     * 
     */
    public RoutingArea createRoutingArea() {
        return new RoutingArea();
    }

    /**
     * Create an instance of {@link Transport }
     * 
     */
    public Transport createTransport() {
        return new Transport();
    }

    /**
     * Create an instance of {@link Country }
     * 
     */
    public Country createCountry() {
        return new Country();
    }

    /**
     * Create an instance of {@link AccountingSize }
     * 
     */
    public AccountingSize createAccountingSize() {
        return new AccountingSize();
    }

}
