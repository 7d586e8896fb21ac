package de.dorrevia.mtext.compare.api;

/** interface for comparison of two (printed) files */
public interface ComparisonService
{
	/** compare files given by the request information 
	 * @throws CompareException if the operation cannot be executed */
	ComparisonResult compare(ComparisonRequest request) throws CompareException;
	
	/** retrieve details from given {@link ComparisonResult} depending on its type
     * @throws CompareException if the operation cannot be executed */
    ComparisonResultDetails getDetails(ComparisonResult result) throws CompareException;
}
