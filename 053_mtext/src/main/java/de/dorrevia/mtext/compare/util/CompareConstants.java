/*
 * Collects shared string keys for the comparison components: URL and upload parameter names,
 * report field names and property names. Code elsewhere matches on these literal values, so
 * renaming a value changes the key it looks up.
 */
package de.dorrevia.mtext.compare.util;

/**
 * Defines general constants for the components of the comparison process
 */
public class CompareConstants {
	public final static String CANDIDATE_URL_PARAMETER = "canurl";
	public final static String REFERENCE_URL_PARAMETER = "refurl";
	public final static String LAST_DIFFERENCE_DETAIL = "last_difference_detail";
	public final static String UPLOADED_CANDIDATE = "uploadCandidate";
	public final static String UPLOADED_REFERENCE = "uploadReference";
	/**
	 * Has the same value as COMPARE_SERVICE_REPORT_RESOURCE_ID, so the request parameter and the
	 * report field use one key; changing only one of them makes them differ.
	 */
	public final static String COMPARISON_REQUEST_PARAMS_RESOURCE_ID = "resource-id";
	public final static String COMPARE_SERVICE_REPORT_OPERATION = "operation";
	public final static String COMPARE_SERVICE_REPORT_ZIPSIZE = "zip-size";
	public final static String COMPARE_SERVICE_REPORT_RESOURCE_ID = "resource-id";
	public final static String COMPARE_SERVICE_REPORT_SUCCESS = "success";
	public final static String WORK_DIRECTORY_PROP_NAME = "work_directory";
	public final static String CACHE_FILE_NAME = "cache-file-name";
}
