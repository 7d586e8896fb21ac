/*
 * Defines the string names of loggers for the client, API, server, adapter and text-server
 * components, and gathers most of them into one sorted, read-only list built once during class
 * initialization. Callers use a single constant to name a logger, and DESTINATION_NAMES to go
 * through the whole set of names together.
 */
package de.dorrevia.moms.logging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The list is filled during class initialization, which reading DESTINATION_NAMES triggers;
 * reading one of the String constants alone does not, since they are compile-time constants.
 */
public class LoggerDestinations
{
	public static final String OCLHANDLER_LOGGER_NAME = "MOMS.CLIENT.OCLHANDLER";
	public static final String POSTPROCESSOR_LOGGER_NAME = "MOMS.CLIENT.POSTPROCESSOR";
	public static final String MOMSCLIENT_RESTCLIENT_LOGGER_NAME = "MOMS.CLIENT.RESTCLIENT";
	
	public static final String MOMSAPI_LOGGER_NAME = "MOMSAPI";
	public static final String MOMS_PARAMETER_UPDATER_LOGGER_NAME = "MOMSAPI.PARAMETERUPDATER";
	public static final String MOMSAPI_RESTCLIENT_LOGGER_NAME = "MOMSAPI.RESTCLIENT";
	
	public static final String CONTROLJOB_LOGGER_NAME = "MOMS.CONTROLJOB";
	
	/**
	 * Names form dotted paths, so "MOMS.SERVER" is a prefix of every "MOMS.SERVER." name below;
	 * MOMS_SERVER_JMS_LOGGER_NAME and the MText names stand outside that prefix.
	 */
	public static final String MOMS_SERVER_LOGGER_NAME = "MOMS.SERVER";
	public static final String DATAPROVIDER_LOGGER_NAME = "MOMS.SERVER.DATAPROVIDER";
	public static final String DOCUMENTSTORAGE_LOGGER_NAME = "MOMS.SERVER.DOCUMENTSTORAGE";
	public static final String CONFIGURATION_LOGGER_NAME = "MOMS.SERVER.CONFIGURATION";
	public static final String RECEIVER_LOGGER_NAME = "MOMS.SERVER.RECEIVER";
	public static final String MOMS_SERVER_RECEIVER_RESTSERVER_LOGGER_NAME = "MOMS.SERVER.RECEIVER.RESTSERVER";
	public static final String ERASER_LOGGER_NAME = "MOMS.SERVER.ERASER";
	public static final String SPLITTER_LOGGER_NAME = "MOMS.SERVER.SPLITTER";
	public static final String MANAGEMENT_LOGGER_NAME = "MOMS.SERVER.MANAGEMENT";
	public static final String STACK_LOGGER_NAME = "MOMS.SERVER.STACK";
	/**
	 * As a string this is "MOMS.SERVER.STACKSTARTTIME", which is a sibling of "MOMS.SERVER.STACK"
	 * rather than a dotted child of it.
	 */
	public static final String STACK_STARTTIME_LOGGER_NAME = "MOMS.SERVER.STACKSTARTTIME";
	public static final String RENDERER_LOGGER_NAME = "MOMS.SERVER.RENDERER";
	public static final String PREVIEWFILEPROVIDER_LOGGER_NAME = "MOMS.SERVER.PREVIEWFILEPROVIDER";
	public static final String PRINTER_LOGGER_NAME = "MOMS.SERVER.PRINTERQUEUEPROVIDER";
	public static final String SUPPLEMENT_INSERTER_LOGGER_NAME = "MOMS.SERVER.SUPPLEMENTINSERTER";
	public static final String CLUSTER_MANAGER_LOGGER_NAME = "MOMS.SERVER.CLUSTERMANAGER";
	public static final String ACTIVE_NODES_LOGGER_NAME = "MOMS.SERVER.ACTIVENODES";
	public static final String MOMS_REST_API_LOGGER_NAME = "MOMS.SERVER.RESTAPI";
	public static final String MOMS_IA_REST_LOGGER_NAME = "MOMS.SERVER.IAREST";
	public static final String MOMS_SERVER_NODECOMMUNICATOR_LOGGER_NAME = "MOMS.SERVER.NODECOM";
	public static final String MOMS_SERVER_JMS_LOGGER_NAME = "MOMSJMS";
	public static final String MOMS_SERVERAPI_RESTSERVER_LOGGER_NAME = "MOMS.SERVER.MOMSAPI.RESTSERVER";
	public static final String MOMS_SERVER_MUSER_LOGGER_NAME = "MOMS.SERVER.MUSER";
	public static final String MOMS_SERVER_RESOURCE_PROVIDER_LOGGER_NAME = "MOMS.SERVER.RESOURCEPROVIDER";
	public static final String MOMS_SERVER_HEALTH_CHECK_LOGGER_NAME = "MOMS.SERVER.HEALTHCHECK";
	public static final String DATA_STORAGE_LOGGER_NAME = "MOMS.SERVER.DATASTORAGE";

	public static final String MTEXT_ACTIVATION_SERVER_LOGGER_NAME = "MTextActivationServer";
	public static final String MTEXT_SERVER_LOGGER_NAME = "MTextServer";
	
	public static final String PROCESSSTARTADAPTER_LOGGER_NAME = "MOMSPROCESSSTARTADAPTER";
	public static final String FTPADAPTER_LOGGER_NAME = "MOMSFTPADAPTER";
	public static final String X_Y_SERVICE_LOGGER_NAME = "XY";
	

	/** Sortierte, nicht veränderbare Liste der Logger-Namen */
	public static List<String> DESTINATION_NAMES;

	static
	{
		List<String> destinationNames = new ArrayList<>();
		// Only constants listed in this array reach DESTINATION_NAMES; the client REST client,
		// parameter updater, API REST client, active nodes and XY names are defined above but left
		// out, so a new constant must be added here to be listed.
		destinationNames.addAll(Arrays.asList(new String[] {
				OCLHANDLER_LOGGER_NAME,
				POSTPROCESSOR_LOGGER_NAME,
				MOMSAPI_LOGGER_NAME,
				CONTROLJOB_LOGGER_NAME,
				DATAPROVIDER_LOGGER_NAME,
				DOCUMENTSTORAGE_LOGGER_NAME,
				MOMS_SERVER_LOGGER_NAME,
				CONFIGURATION_LOGGER_NAME,
				RECEIVER_LOGGER_NAME,
				ERASER_LOGGER_NAME,
				SPLITTER_LOGGER_NAME,
				MANAGEMENT_LOGGER_NAME,
				STACK_LOGGER_NAME,
				STACK_STARTTIME_LOGGER_NAME,
				RENDERER_LOGGER_NAME,
				PREVIEWFILEPROVIDER_LOGGER_NAME,
				PRINTER_LOGGER_NAME,
				SUPPLEMENT_INSERTER_LOGGER_NAME,
				CLUSTER_MANAGER_LOGGER_NAME,
				MOMS_SERVER_NODECOMMUNICATOR_LOGGER_NAME,
				PROCESSSTARTADAPTER_LOGGER_NAME,
				MTEXT_ACTIVATION_SERVER_LOGGER_NAME,
				MTEXT_SERVER_LOGGER_NAME,
				FTPADAPTER_LOGGER_NAME,
				MOMS_REST_API_LOGGER_NAME,
				MOMS_IA_REST_LOGGER_NAME,
				MOMS_SERVER_JMS_LOGGER_NAME,
				MOMS_SERVERAPI_RESTSERVER_LOGGER_NAME,
				MOMS_SERVER_RECEIVER_RESTSERVER_LOGGER_NAME,
				MOMS_SERVER_MUSER_LOGGER_NAME,
				MOMS_SERVER_RESOURCE_PROVIDER_LOGGER_NAME,
				MOMS_SERVER_HEALTH_CHECK_LOGGER_NAME,
				DATA_STORAGE_LOGGER_NAME
		}));
		// Natural String order compares UTF-16 code units, so '.' (46) sorts before letters:
		// "MOMS.CONTROLJOB" precedes "MOMSAPI" because at index 4 '.' is less than 'A',
		// "MOMS.SERVER" precedes its longer extensions as their prefix, and "MTextServer" follows
		// every MOMS name because 'T' is greater than 'O'.
		Collections.sort(destinationNames);
		// The wrapper makes add, remove and set on DESTINATION_NAMES throw
		// UnsupportedOperationException, and the local list is not referenced afterwards, so the
		// sorted order stays fixed.
		DESTINATION_NAMES = Collections.unmodifiableList(destinationNames);
	}

}
