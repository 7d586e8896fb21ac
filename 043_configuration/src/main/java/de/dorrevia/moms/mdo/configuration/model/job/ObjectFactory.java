package de.dorrevia.moms.mdo.configuration.model.job;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * Marks the class for JAXBContext, which finds the package's classes through these create methods.
 * Each method returns a new empty instance; the only defaults are those the getters supply.
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: de.dorrevia.moms.mdo.configuration.model.job
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * JobMasterData is the root that holds the partners, contracts, job definitions and
	 * applications.
	 */
	public JobMasterData createJobMasterData() {
		return new JobMasterData();
	}

	/**
	 * Create an instance of {@link Partner }
	 * 
	 */
	public Partner createPartner() {
		return new Partner();
	}

	public ProviderInformation createProviderInformation() {
		return new ProviderInformation();
	}

	public Contracts createContracts() {
		return new Contracts();
	}

	/**
	 * Create an instance of {@link BzeContract }
	 * 
	 */
	public BzeContract createBzeContract() {
		return new BzeContract();
	}

	/**
	 * Create an instance of {@link BzaContract }
	 * 
	 */
	public BzaContract createBzaContract() {
		return new BzaContract();
	}

	public JobDefinition createJobDefinition() {
		return new JobDefinition();
	}

	/**
	 * Create an instance of {@link Application }
	 * 
	 */
	public Application createApplication() {
		return new Application();
	}

	/**
	 * Create an instance of {@link Select }
	 * 
	 */
	public Select createSelect() {
		return new Select();
	}

	public SortParameter createSortParameter() {
		return new SortParameter();
	}

	/**
	 * Create an instance of {@link PremiumadressDefinition }
	 * 
	 */
	public PremiumadressDefinition createPremiumadressDefinition() {
		return new PremiumadressDefinition();
	}

}
