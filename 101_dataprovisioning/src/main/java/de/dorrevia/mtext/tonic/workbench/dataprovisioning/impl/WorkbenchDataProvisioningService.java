/*
 * Resolves a named data-provisioning definition to an XML data source read from a workspace file.
 * supports looks the name up in the project's definitions and stores the matching definition path
 * in a field. execute then reads that stored path, fills its ${...} placeholders from the
 * parameter map, and opens the result as a workspace file. execute therefore relies on a prior
 * supports call on the same instance.
 */
package de.dorrevia.mtext.tonic.workbench.dataprovisioning.impl;

import de.dorrevia.mtext.api.databinding.DataSource;
import de.dorrevia.mtext.api.databinding.XMLDataSource;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningContext;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningService;
import de.dorrevia.mtext.tonic.workbench.dataprovisioning.DataProvisioningPlugin;
import de.dorrevia.mtext.tonic.workbench.dataprovisioning.Messages;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

public class WorkbenchDataProvisioningService implements DataProvisioningService
{

	/**
	 * Written by supports and read by execute, so it always reflects the most recent supports
	 * call.
	 */
	private String mProvisioningXml;

	private static final String PARAM_START = "${";
	private static final String PARAM_END = "}";

	public DataSource execute(DataProvisioningContext context, String name, String project,
		Map<String, String> params)
		throws DataProvisioningException
	{
		String expression = mProvisioningXml;
		// For example, a path "data/${lang}.xml" with lang=de becomes "data/de.xml", and an absent
		// lang gives "data/!lang!.xml".
		String xmlFile = replaceNextParam(expression, params);
		if (xmlFile != null) {
			IFile file = WorkspaceResourceUtils.getFile(xmlFile);
			if(file != null && file.exists()){
				try {
					return new XMLDataSource(file.getContents());
				}
				catch (CoreException ex) {
					throw new DataProvisioningException(Messages.format(
						"WorkbenchDataProvisioningService.ERROR_GETTING_CONTENTS_OF_FILE", file.getName()), ex);
				}
			}
			
			// Reached when the resolved path has no workspace file or the file does not exist.
			throw new DataProvisioningException(Messages.format(
				"WorkbenchDataProvisioningService.DATA_PROVISIONING_DEFINITION_FILE_NOT_FOUND", xmlFile));

		}

		return null;
	}

	public boolean supports(DataProvisioningContext context, String name, String project)
	{
		DataProvisioningPlugin.DataProvisioningDefinitions definitions = DataProvisioningPlugin.getDefault().getDataProvisioningDefinitions(project);
		if (definitions.supports(name)) {
			mProvisioningXml = definitions.getDefinitionPath(name);
			return true;
		}

		// Clearing it means a path stored for an earlier supported name is not reused.
		mProvisioningXml = null;

		return false;
	}

	// Replaces each ${param} with its value; params without a value become !param!
	private String replaceNextParam(String expression, Map<String, String> params)
	{
		int paramStart = expression.indexOf(PARAM_START);
		if (paramStart == -1)
			return expression;

		// Searching from paramStart skips any "}" before the placeholder, and an unclosed "${"
		// stops substitution there.
		int paramEnd = expression.indexOf(PARAM_END, paramStart);
		if (paramEnd == -1) {
			return expression;
		}

		String param = expression.substring(paramStart + PARAM_START.length(), paramEnd);
		String value = params.get(param);
		if (value == null) {
			value = "!" + param + "!";
		}

		// String.replace swaps every occurrence of this exact placeholder at once, and the
		// recursive call then handles the next remaining one.
		expression = expression.replace(PARAM_START + param + PARAM_END, value);

		return replaceNextParam(expression, params);
	}
}
