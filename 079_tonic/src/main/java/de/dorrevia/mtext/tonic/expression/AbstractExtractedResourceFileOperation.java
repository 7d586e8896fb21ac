/*
 * Base for operations that create a resource file from expressions gathered by an
 * ExpressionExtractor. getExtractedParamDef turns each data node candidate into a ParamDef: a
 * reference resolved against the subclass's project folder, or an inline copy of the definition.
 * addUpdateExpressionOperations adds one expression-rewrite operation per expression and candidate
 * path to this complex operation. Both read the same candidate map from the shared extractor, so
 * an empty map yields no params and no operations.
 */
package de.dorrevia.mtext.tonic.expression;

import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.ParamDef;
import de.dorrevia.mtext.tonic.dom.expression.CandidateParamAttributes;
import de.dorrevia.mtext.tonic.dom.operation.ComplexOperation;
import de.dorrevia.mtext.tonic.resource.loader.BaseContext;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.context.ContextRegistry;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Abstract Class for Resourcefile, that is create by ExpressionExtractor.
 */
public abstract class AbstractExtractedResourceFileOperation extends ComplexOperation
{
	protected ExpressionExtractor mExpressionExtractor;

	public AbstractExtractedResourceFileOperation(ExpressionExtractor expressionExtractor)
	{
		super(false);
		mExpressionExtractor = expressionExtractor;
	}

	// Name of the project for creating the new Resource_File
	protected abstract String getProjectName();

	// Creates the param element with information of data node candidates for the config of resource-file
	protected List<ParamDef> getExtractedParamDef()
	{
		// Produces one ParamDef per data node candidate. A SerializationException is logged,
		// and that candidate is skipped.
		List<ParamDef> result = new ArrayList<>();
		// Adding all the extracted DataDef to the result
		final Map<AbstractDataNodeDef, CandidateParamAttributes> dataNodeDefinitionsCandidatesMap = mExpressionExtractor.getDataNodeDefinitionsCandidates();
		for (Map.Entry<AbstractDataNodeDef, CandidateParamAttributes> entry : dataNodeDefinitionsCandidatesMap.entrySet())
		{
			final AbstractDataNodeDef dataNodeDef = entry.getKey();

			// A non-empty ref makes the param a reference; a null or empty ref copies the whole
			// definition inline instead.
			final String ref = dataNodeDef.getRef();

			final ParamDef.Builder paramDefBuilder = ParamDef.builder();
			try
			{
				// The alias name is read for both branches because the for-each check below also
				// uses it.
				final String aliasName = entry.getValue().getAliasName();

				if (ref != null && !ref.isEmpty())
				{
					// Utils.isEmpty falls back to the data node's own name when there is no alias.
					final String name = Utils.isEmpty(aliasName) ? dataNodeDef.getName() : aliasName;
					paramDefBuilder.setName(name);

					// setRef resolves against the BaseContext on the registry, so a context whose
					// base is this project's folder is pushed just for that call and popped in
					// finally, even if setRef throws.
					ContextRegistry.getInstance().push(BaseContext.class, new BaseContext()
					{
						@Override
						protected FolderName getBase()
						{
							return FolderName.fromProjectName(getProjectName());
						}
					});
					try
					{
						paramDefBuilder.setRef(ref);
					}
					finally
					{
						ContextRegistry.getInstance().pop(BaseContext.class);
					}
				}
				else
				{
					paramDefBuilder.setDefinition(dataNodeDef);
				}
				boolean multiple = dataNodeDef.isMultiple();
				// A multiple data node that a for-each uses under this alias is marked
				// non-multiple.
				if (multiple && mExpressionExtractor.isForEachDataDef(dataNodeDef, aliasName))
				{
					multiple = false;
				}
				paramDefBuilder.setMultiple(multiple);
			}
			catch (SerializationException e)
			{
				Logger logger = StaticLoggerFactory.getLogger(getClass());
				logger.error(e.getLocalizedMessage(), e);
				// Unlike createElementToInsert's params, a failing candidate here is logged and
				// skipped, and the rest still produce ParamDefs.
				continue;
			}
			result.add(paramDefBuilder.build());
		}
		return result;
	}

	/**
	 * Adds expressions times candidates operations: for 3 expressions and 2 candidates,
	 * createUpdateExpressionOperation is called 6 times, each with one candidate path as the
	 * prefix to strip.
	 */
	protected void addUpdateExpressionOperations()
	{
		List<ExpressionInfo> expressionInfos = mExpressionExtractor.getExpressionInfos();
		Map<AbstractDataNodeDef, CandidateParamAttributes> dataNodeDefinitionsCandidates = mExpressionExtractor.getDataNodeDefinitionsCandidates();
		for (ExpressionInfo expressionInfo : expressionInfos)
		{
			for (Map.Entry<AbstractDataNodeDef, CandidateParamAttributes> e : dataNodeDefinitionsCandidates.entrySet())
			{
				final String path = e.getValue().getPath();
				addOperation(expressionInfo.createUpdateExpressionOperation(path));
			}
		}
	}
}
