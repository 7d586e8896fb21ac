/*
 * Checks data-provider input from the document template editor, and each check returns a localized
 * error message, or null when the input is acceptable. The alias check reads the data providers of
 * the template. The data-binding check uses the helper's info access to find existing data sources
 * and bindings, and uses the helper's file validation, together with the template project, to
 * match data model and mapping files.
 */
package de.dorrevia.mtext.workbench.templatedesigner.util;

import de.dorrevia.mtext.editor.model.UsesInstance;
import de.dorrevia.mtext.format.dataprovider.DataBindingDefinition;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.util.FileUtils;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingHelper;
import de.dorrevia.mtext.workbench.datamapping.util.DataBindingInfoAccess;
import de.dorrevia.mtext.workbench.templatedesigner.Messages;
import de.dorrevia.mtext.workbench.templatedesigner.model.DocumentTemplateObject;
import de.dorrevia.mtext.workbench.templatedesigner.model.UsesObject;

import java.util.List;

import org.eclipse.core.resources.IProject;

/**
 * Validator for the document template editor. This class offers different checks which are used for validating data
 * provider related input given by the user within the document template editor.
 *
 */
public class DocumentTemplateValidator {
	private DocumentTemplateObject mDocumentTemplate;
	private DataBindingHelper mDataBindingHelper;
	private IProject mTemplateProject;


	public DocumentTemplateValidator(DocumentTemplateObject template, DataBindingHelper dataBindingHelper, IProject templateProject) {
		mDocumentTemplate = template;
		mDataBindingHelper = dataBindingHelper;
		mTemplateProject = templateProject;
	}


	public String validateAlias(String alias, UsesObject dataProvider) {
		if (StringUtilities.isEmpty(alias)) {
			return Messages.getString("MissingAlias");
		}

		for (UsesObject uses : mDocumentTemplate.getDataProviders()) {
			// Matching ignores case and skips the provider being edited. So re-validating a
			// provider with its own alias passes, but "Orders" clashes with another provider's
			// "orders".
			if (!uses.equals(dataProvider) && StringUtilities.equalsIgnoreCase(alias, uses.getAlias())) {
				return Messages.format("AliasAlreadyUsed", alias);
			}
		}

		return null;
	}


	public String validateDataModel(String dataModelFile) {
		if (StringUtilities.isEmpty(dataModelFile)) {
			return Messages.getString("MissingDataModel");
		}

		return null;
	}


	public String validateDataBinding(DataBindingInfoAccess.DataBindingInfo info, String dataSourceName, String dataMapping, boolean directUse, String alias, String dataModel, UsesInstance cardinality) {
		DataBindingInfoAccess infoAccess = mDataBindingHelper.getInfoAccess();

		// An empty data source is acceptable only when the cardinality is OPTIONAL; any other
		// cardinality gets MissingDataSource.
		if (StringUtilities.isEmpty(dataSourceName)) {
			if (UsesInstance.OPTIONAL.equals(cardinality)) {
				return null;
			}

			return Messages.getString("MissingDataSource");
		}
		else {
			String dsName = dataSourceName; 
			// A value that is a valid resource path is reduced with extractFilenameWithoutExt
			// before the lookup, so data sources are always searched by that name.
			if (WorkspaceResourceUtils.isValidResourcePath(dataSourceName, null)) {
				dsName = FileUtils.extractFilenameWithoutExt(dataSourceName);
			}
			  
			List<DataBindingDefinition.DataSourceDefinition> sources = infoAccess.getDataSources(dsName);
			DataBindingDefinition.DataSourceDefinition dataSource = info == null ? null : info.getDataSource();

			// Without direct use a data mapping is required, and any other source of this name
			// that declares a produces value is rejected.
			if (!directUse) {
				if (StringUtilities.isEmpty(dataMapping)) {
					return Messages.getString("MissingDataMapping");
				}

				for (DataBindingDefinition.DataSourceDefinition source : sources) {
					if ((info == null || !source.equals(dataSource)) && !StringUtilities.isEmpty(source.getProduces())) {
						return Messages.format("DataSourceCannotContainMappings", dsName);
					}
				}
			}
			else {
				// With direct use and no current source, a source whose produces file validates
				// against the data model is adopted. Any source other than the adopted one returns
				// DataSourceAlreadyExists at once.
				for (DataBindingDefinition.DataSourceDefinition source : sources) {
					if (dataSource == null && mDataBindingHelper.validateFiles(dataModel, mTemplateProject, source.getProduces(), ResourceType.DATA_MODEL)) {
						dataSource = source;
					}

					if (dataSource == null || !source.equals(dataSource)) {
						return Messages.format("DataSourceAlreadyExists", dsName);
					}
				}
			}
		}

		List<DataBindingInfoAccess.DataBindingInfo> infos = infoAccess.getDataBindingInfos(alias);
		// If info is a NotFoundDataBindingInfo, an existing binding under this alias is adopted
		// when its model validates and no mapping was given, or when its mapping validates. Any
		// binding not adopted means the alias is taken.
		for (DataBindingInfoAccess.DataBindingInfo dbi : infos) {
			if (info instanceof DataBindingInfoAccess.NotFoundDataBindingInfo) {
				String produces = null;
				String mapping = null;

				if (dbi.getDataMapping() != null) {
					produces = dbi.getDataMapping().getProduces();
					mapping = dbi.getDataMapping().getMappingUrl();
				}
				else if (dbi.getDataSource() != null) {
					produces = dbi.getDataSource().getProduces();
				}

				if ((mDataBindingHelper.validateFiles(dataModel, mTemplateProject, produces, ResourceType.DATA_MODEL) && StringUtilities.isEmpty(dataMapping)) || mDataBindingHelper.validateFiles(dataMapping, mTemplateProject, mapping, ResourceType.DATA_MAPPING)) {
					info = dbi;
				}
			}

			if (dbi != null && !dbi.equals(info)) {
				return Messages.format("DataBindingNameAlreadyUsed", alias);
			}
		}

		// Reaching this point means every check passed.
		return null;
	}
}
