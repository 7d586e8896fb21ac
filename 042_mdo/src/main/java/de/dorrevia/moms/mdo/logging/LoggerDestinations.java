/*
 * Declares logger names for MDO components and, in a static initializer, merges seven of them into
 * the shared destination list of de.dorrevia.moms.logging.LoggerDestinations, replacing that
 * static field when this class is first initialized.
 */
package de.dorrevia.moms.mdo.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LoggerDestinations {
	// logger destination names
	public static final String MDO_CLIENT_LOGGER_NAME = "MDO.CLIENT";
	public static final String MDO_API_CLIENT_LOGGER_NAME = "MDO.API.CLIENT";
	public static final String MDO_API_SERVER_LOGGER_NAME = "MDO.API.SERVER";
	public static final String MDO_SERVER_LOGGER_NAME = "MDO.SERVER";
	public static final String CUSTOMVIEW_LOGGER_NAME = "MDO.SERVER.CUSTOMVIEW";
	public static final String CONFIGURATION_LOGGER_NAME = "MDO.SERVER.CONFIGURATION";
	public static final String MDO_REST_API_LOGGER_NAME = "MDO.SERVER.RESTAPI";
	public static final String MDO_JOBS_API_LOGGER_NAME = "MDO.SERVER.JOBSAPI";
	public static final String MDO_GUI_LOGGER_NAME = "MDO.GUI";
	public static final String MDO_TESTSUITE_LOGGER_NAME = "MDO.TESTSUITE";

	static {
		// extend list of logger destination names
		List<String> destins = new ArrayList<>(Arrays.asList(new String[] { MDO_SERVER_LOGGER_NAME, CUSTOMVIEW_LOGGER_NAME,
				CONFIGURATION_LOGGER_NAME, MDO_REST_API_LOGGER_NAME, MDO_CLIENT_LOGGER_NAME, MDO_API_SERVER_LOGGER_NAME,
				MDO_JOBS_API_LOGGER_NAME }));
		// Names already in the shared list are appended as they are; duplicates are not removed.
		destins.addAll(de.dorrevia.moms.logging.LoggerDestinations.DESTINATION_NAMES);
		Collections.sort(destins);
		// The list is sorted and wrapped unmodifiable, so any later extension must copy it and
		// reassign the field, as done here.
		de.dorrevia.moms.logging.LoggerDestinations.DESTINATION_NAMES = Collections.unmodifiableList(destins);
	}

}
