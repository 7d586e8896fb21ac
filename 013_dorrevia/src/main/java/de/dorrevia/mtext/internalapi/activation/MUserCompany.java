package de.dorrevia.mtext.internalapi.activation;

/**
 * Provides the interface for a company.
 * Companies are represented by mTexts departments. So this interface only
 * extends {@link MUserDepartment}.
 * 
 */
public interface MUserCompany extends MUserDepartment
{
	
}
