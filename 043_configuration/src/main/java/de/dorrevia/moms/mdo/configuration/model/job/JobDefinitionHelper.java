/*
 * Exposes optional attributes of one JobDefinition as Optionals by reading its raw fields, so
 * callers can tell an attribute left unset apart from one explicitly set, which the JobDefinition
 * getters hide by returning defaults.
 */
package de.dorrevia.moms.mdo.configuration.model.job;

import java.util.Optional;

/**
 * Hilfsklasse für Zugriff auf optionale Attribute einer JobDefinition
 */
public final class JobDefinitionHelper {

	JobDefinition jobdef;

	/**
	 * jobdef must not be null, since every method dereferences it.
	 */
	public JobDefinitionHelper(JobDefinition jobdef) {
		this.jobdef = jobdef;
    }
	
	public Optional<Boolean> getOptionalIsBZE() {
		// Unset gives Optional.empty(), where isIsBZE() would return false.
		return Optional.ofNullable(jobdef.isBZE);
	}

	/**
	 * Same answer as getOptionalIsBZE().isPresent().
	 */
	public boolean existsIsBZE() {
		return jobdef.isBZE!=null;
	}

	public Optional<Boolean> getOptionalIsBZA() {
		return Optional.ofNullable(jobdef.isBZA);
	}
	
	public Optional<Boolean> getOptionalUseIdDiscount() {
		return Optional.ofNullable(jobdef.useIdDiscount);
	}

	public Optional<RuntimeDiscountUsage> getOptionalUseRuntimeDiscount() {
		return Optional.ofNullable(jobdef.useRuntimeDiscount);
	}
	
	public Optional<Boolean> getOptionalConsiderInfrastructureDiscount() {
		return Optional.ofNullable(jobdef.considerInfrastructureDiscount);
	}
	
	public Optional<Boolean> getOptionalCreateB2B() {
		return Optional.ofNullable(jobdef.createB2B);
	}
	
	/**
	 * Empty when unset, whereas getFranking() would return IT.
	 */
	public Optional<FrankingType> getOptionalFranking() {
		return Optional.ofNullable(jobdef.franking);
	}
	
}
