/*
 * Holds the serializable settings of a stack rendering extension: which outputs are rendered
 * (single documents, a collect file, a document group), which are persisted, the resource names
 * for MCJ, MFD, PRN and group output, and output file-name parts. getEventsToCall turns the render
 * flags into an array of event-type codes. It merges that array with the superclass's codes and,
 * when one is set, with those of the KeyConfiguration. getScopesOfRuntimeParameters and
 * getScopesOfResources read the same flags, gated by useResourceScopes, to build maps from
 * ResourceScope to resource names. Each of these methods reads the fields at call time, so setters
 * must run first.
 */
package de.dorrevia.moms.configuration.extension.stack;

import de.dorrevia.moms.configuration.extension.api.event.ResourceScopeBuilder;
import de.dorrevia.moms.configuration.extension.api.stack.ResourceScope;
import de.dorrevia.moms.configuration.util.TwosidedMap;
import de.dorrevia.moms.configuration.validator.stack.stackvalidator.ResourceScopeValidator;

import jakarta.annotation.Nonnull;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class RendererExtensionConfiguration extends PrintfileCoverpageRendererConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Names of runtime parameters tied to the collect file; getScopesOfRuntimeParameters prepends
	 * collectFileParameterNamePrefix to each, so with prefix "a_" the third becomes
	 * "a_pstackcollect".
	 */
	public static final String PARAM_NAME_INDEXES_OF_NOT_RENDERED_DOCS_TO_COLLECTFILE = "indexesOfDocsNotRenderedToCollectFile";
	public static final String PARAM_NAME_PARALLELSTACK_PRINTFILES_TARGET_LOCATION = "pstackPrintFilesTargetLocation";
	public static final String PARAM_NAME_PARALLELSTACK_COLLECTFILENAME = "pstackcollect";
	public static final String PARAM_NAME_PARALLELSTACK_COLLECTFILENAME_ABS_PATH_AND_NAME = "pstackCollectFileAbsPathAndName";

	public static enum OutputMode
	{
		SINGLE_DOCUMENT,
		APPEND_DOCUMENT,
		SINGLE_AND_APPEND_DOCUMENT;
	}

	public static enum RenderInput
	{
		INTERPRET_GENERATED_MCJ,
		INTERPRET_EXISTING_MCJ,
		RENDER_GENERATED_MFD,
		RENDER_EXISTING_MFD;
	}

	/**
	 * Pairs each OutputMode constant, by array position, with a string spelled like its name; the
	 * two arrays must keep the same order and length for the pairs to line up.
	 */
	public static TwosidedMap<OutputMode, String> outputModes = new TwosidedMap<RendererExtensionConfiguration.OutputMode, String>(
			new OutputMode[]
			{ OutputMode.SINGLE_DOCUMENT, OutputMode.APPEND_DOCUMENT, OutputMode.SINGLE_AND_APPEND_DOCUMENT },
			new String[]
			{ "SINGLE_DOCUMENT", "APPEND_DOCUMENT", "SINGLE_AND_APPEND_DOCUMENT" });

	private boolean renderSingleDocuments;
	private boolean renderCollectFile;
	private boolean renderDocumentGroup;

	private String outputFilenamePrefix = "dc";
	private String outputFilenameExtension = "prn";

	private boolean persistRenderedDocuments;
	private boolean persistRenderedDocumentGroup;
	private boolean persistInterpretedDocument;

	/**
	 * getScopesOfResources registers the literal "STACK_INTERPRETED_DOC" rather than reading
	 * mfdResourceName, so changing this field does not change that scope.
	 */
	private String mcjResourceName = "STACK_MCJ";
	private String mfdResourceName = "STACK_INTERPRETED_DOC";

	/**
	 * If true, the MCJ will be interpreted into MFD. If false, an existing MFD
	 * will be used
	 */
	private boolean doInterpretMCJ = true;

	private String prnResourceName = "STACK_PRN";
	/**
	 * Has no default, so it stays null until set; getScopesOfResources puts it into the group
	 * scope when group rendering and resource scopes are both on.
	 */
	private String grpResourceName;

	/**
	 * Empty by default, so the collect-file parameter names are scoped without a prefix.
	 */
	private String collectFileParameterNamePrefix = "";

	private boolean singlePage;

	private String groupName;

	private boolean reserveResourceIdRangeAlways = true;

	private boolean processDocumentCollectionsParallel;

	/**
	 * Switches both scope methods; when false, runtime-parameter scopes are empty, the PRN name is
	 * checked against the list in ResourceScopeValidator, and no group scope is built.
	 */
	private boolean useResourceScopes;

	/**
	 * Optional; when non-null, its event codes are merged in getEventsToCall.
	 */
	private KeyConfiguration keyConfiguration;

	private String finishingPreset;

	/**
	 * Defaults to COLLECT_ROOT_FOLDER; ParallelStackPrintFilesTargetLocation.of can parse a
	 * configured string into this type.
	 */
	private ParallelStackPrintFilesTargetLocation parallelStackPrintFilesTargetLocation = ParallelStackPrintFilesTargetLocation.COLLECT_ROOT_FOLDER;

	/**
	 * Lists selected fields, leaving out the MCJ, MFD and PRN names, singlePage, finishingPreset
	 * and keyConfiguration, then appends the superclass's toString.
	 */
	@Override
	public String toString()
	{
		return "outputFilenamePrefix" + ": " + outputFilenamePrefix + ", " + //
				"outputFilenameExtension" + ": " + outputFilenameExtension + ", " + //
				"renderSingleDocuments" + ": " + renderSingleDocuments + ", " + //
				"renderCollectFile" + ": " + renderCollectFile + ", " + //
				"renderDocumentGroup" + ": " + renderDocumentGroup + ", " + //
				"persistRenderedDocuments" + ": " + persistRenderedDocuments + ", " + //
				"persistRenderedDocumentGroup" + ": " + persistRenderedDocumentGroup + ", " + //
				"collectFileParameterNamePrefix" + " + " + collectFileParameterNamePrefix + ", " + //
				"grpResourceName" + ": " + grpResourceName + ", " + //
				"groupName" + ": " + groupName + ", " + //
				"reserveResourceIdRangeAlways" + ": " + reserveResourceIdRangeAlways + ", " + //
				"processDocumentCollectionsParallel" + ": " + processDocumentCollectionsParallel + ", " + //
				"useResourceScopes" + ": " + useResourceScopes + ", " + //
				super.toString();
	}

	/**
	 * Builds this class's own event codes, starting from an empty array and merging a fixed set
	 * for each enabled flag. Example: with renderCollectFile and
	 * processDocumentCollectionsParallel true and the rest false, it merges {4, 2, 5} and then {0,
	 * 1}. The parallel flag adds nothing unless renderCollectFile is set. Code 2 is requested by
	 * three branches, so how repeats end up depends on mergeEventTypesToCall. With every flag
	 * false the result is an empty array.
	 */
	public int[] _getEventsToCall()
	{
		int[] eventsToCall = new int[]
		{};
		if (renderCollectFile)
		{
			eventsToCall = mergeEventTypesToCall(eventsToCall,
					new int[]
					{ 4, 2, 5 });
			if (processDocumentCollectionsParallel)
			{
				eventsToCall = mergeEventTypesToCall(eventsToCall,
						new int[]
						{ 0, 1 });
			}
		}
		if (renderSingleDocuments || persistInterpretedDocument)
		{
			eventsToCall = mergeEventTypesToCall(eventsToCall,
					new int[]
					{ 2 });
		}
		if (renderDocumentGroup)
		{
			eventsToCall = mergeEventTypesToCall(eventsToCall,
					new int[]
					{ 2, 8 });
		}
		return eventsToCall;
	}

	/**
	 * Combines this class's codes with the superclass's, then with the KeyConfiguration's if one
	 * is set, so every layer contributes to one array.
	 */
	@Override
	public int[] getEventsToCall()
	{
		int[] eventsToCall = mergeEventTypesToCall(_getEventsToCall(), super.getEventsToCall());
		if (keyConfiguration != null)
		{
			eventsToCall = mergeEventTypesToCall(eventsToCall, keyConfiguration.getEventsToCall());
		}
		return eventsToCall;
	}

	public boolean isRenderSingleDocuments()
	{
		return renderSingleDocuments;
	}

	public boolean isRenderCollectFile()
	{
		return renderCollectFile;
	}

	public String getOutputFilenamePrefix()
	{
		return outputFilenamePrefix;
	}

	public String getOutputFilenameExtension()
	{
		return outputFilenameExtension;
	}

	public boolean isPersistRenderedDocuments()
	{
		return persistRenderedDocuments;
	}

	public boolean isPersistInterpretedDocument()
	{
		return persistInterpretedDocument;
	}

	public String getMcjResourceName()
	{
		return mcjResourceName;
	}

	public String getMfdResourceName()
	{
		return mfdResourceName;
	}

	public boolean isDoInterpretMCJ()
	{
		return doInterpretMCJ;
	}

	public void setRenderSingleDocuments(boolean renderSingleDocuments)
	{
		this.renderSingleDocuments = renderSingleDocuments;
	}

	public void setRenderCollectFile(boolean renderCollectFile)
	{
		this.renderCollectFile = renderCollectFile;
	}

	public void setOutputFilenamePrefix(String outputFilenamePrefix)
	{
		this.outputFilenamePrefix = outputFilenamePrefix;
	}

	public void setOutputFilenameExtension(String outputFilenameExtension)
	{
		this.outputFilenameExtension = outputFilenameExtension;
	}

	public void setPersistRenderedDocuments(boolean persistRenderedDocuments)
	{
		this.persistRenderedDocuments = persistRenderedDocuments;
	}

	public void setPersistInterpretedDocument(boolean persistInterpretedDocument)
	{
		this.persistInterpretedDocument = persistInterpretedDocument;
	}

	public void setMcjResourceName(String mcjResourceName)
	{
		this.mcjResourceName = mcjResourceName;
	}

	public void setMfdResourceName(String mfdResourceName)
	{
		this.mfdResourceName = mfdResourceName;
	}

	public void setDoInterpretMCJ(boolean doInterpretMCJ)
	{
		this.doInterpretMCJ = doInterpretMCJ;
	}

	public String getPrnResourceName()
	{
		return prnResourceName;
	}

	public void setPrnResourceName(String prnResourceName)
	{
		this.prnResourceName = prnResourceName;
	}

	public KeyConfiguration getKeyConfiguration()
	{
		return keyConfiguration;
	}

	public void setKeyConfiguration(KeyConfiguration keyConfiguration)
	{
		this.keyConfiguration = keyConfiguration;
	}

	public void setCollectFileParameterNamePrefix(String collectFileParameterNamePrefix)
	{
		this.collectFileParameterNamePrefix = collectFileParameterNamePrefix;
	}

	public String getCollectFileParameterNamePrefix()
	{
		return collectFileParameterNamePrefix;
	}

	public boolean isSinglePage()
	{
		return singlePage;
	}

	public void setSinglePage(boolean singlePage)
	{
		this.singlePage = singlePage;
	}

	public boolean isRenderDocumentGroup()
	{
		return renderDocumentGroup;
	}

	public void setRenderDocumentGroup(boolean renderDocumentGroup)
	{
		this.renderDocumentGroup = renderDocumentGroup;
	}

	public String getGrpResourceName()
	{
		return grpResourceName;
	}

	public void setGrpResourceName(String grpResourceName)
	{
		this.grpResourceName = grpResourceName;
	}

	public String getGroupName()
	{
		return groupName;
	}

	public void setGroupName(String groupName)
	{
		this.groupName = groupName;
	}

	public boolean isPersistRenderedDocumentGroup()
	{
		return persistRenderedDocumentGroup;
	}

	public void setPersistRenderedDocumentGroup(boolean persistRenderedDocumentGroup)
	{
		this.persistRenderedDocumentGroup = persistRenderedDocumentGroup;
	}

	public boolean isReserveResourceIdRangeAlways()
	{
		return reserveResourceIdRangeAlways;
	}

	public void setReserveResourceIdRangeAlways(boolean reserveResourceIdRangeAlways)
	{
		this.reserveResourceIdRangeAlways = reserveResourceIdRangeAlways;
	}

	public void setProcessDocumentCollectionsParallel(boolean processDocumentCollectionsParallel)
	{
		this.processDocumentCollectionsParallel = processDocumentCollectionsParallel;
	}

	public boolean isProcessCollectionsParallel()
	{
		return processDocumentCollectionsParallel;
	}

	/**
	 * Returns an empty map when useResourceScopes is false. Otherwise the collection scope
	 * receives the four prefixed collect-file parameter names, but only when the collect file is
	 * rendered; if it is not, the builder is built with nothing added.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfRuntimeParameters()
	{
		if (!useResourceScopes)
		{
			return Collections.emptyMap();
		}

		final ResourceScopeBuilder resourceScopeBuilder = new ResourceScopeBuilder();
		if (isRenderCollectFile())
		{
			resourceScopeBuilder//
					.addCollectionScope()//
					.addResourceName(getCollectFileParameterNamePrefix() + PARAM_NAME_INDEXES_OF_NOT_RENDERED_DOCS_TO_COLLECTFILE)//
					.addResourceName(getCollectFileParameterNamePrefix() + PARAM_NAME_PARALLELSTACK_PRINTFILES_TARGET_LOCATION)//
					.addResourceName(getCollectFileParameterNamePrefix() + PARAM_NAME_PARALLELSTACK_COLLECTFILENAME)//
					.addResourceName(getCollectFileParameterNamePrefix() + PARAM_NAME_PARALLELSTACK_COLLECTFILENAME_ABS_PATH_AND_NAME)//
			;
		}
		return resourceScopeBuilder.build();
	}

	/**
	 * Unlike getScopesOfRuntimeParameters, this runs whether or not resource scopes are on, and
	 * each flag adds its names independently.
	 */
	public Map<ResourceScope, Set<String>> getScopesOfResources()
	{
		final ResourceScopeBuilder resourceScopeBuilder = new ResourceScopeBuilder();
		if (isRenderSingleDocuments())
		{
			// Without resource scopes, the PRN name gets a document scope only if it appears in
			// the old-mechanism document name list; with scopes it is always added.
			if (useResourceScopes == false)
			{
				if (ResourceScopeValidator.RESOURCE_NAMES_OF_OLD_MECHANISM_SCOPE_DOCUMENT
						.contains(getPrnResourceName()))
				{
					resourceScopeBuilder//
							.addDocumentScope()//
							.addResourceName(getPrnResourceName());//
				}
			} else
			{
				resourceScopeBuilder//
						.addDocumentScope()//
						.addResourceName(getPrnResourceName());//
			}
		}
		// Not gated by useResourceScopes, and uses the fixed name rather than mfdResourceName.
		if (isPersistInterpretedDocument())
		{
			resourceScopeBuilder//
					.addDocumentScope()//
					.addResourceName("STACK_INTERPRETED_DOC");//
		}
		// Needs both flags; the scope is keyed by groupName and holds grpResourceName.
		if (useResourceScopes && isRenderDocumentGroup())
		{
			resourceScopeBuilder//
					.addGroupScope(getGroupName())//
					.addResourceName(getGrpResourceName())//
			;
		}

		return resourceScopeBuilder.build();
	}

	public void setUseResourceScopes(boolean useResourceScopes)
	{
		this.useResourceScopes = useResourceScopes;
	}

	public String getFinishingPreset()
	{
		return finishingPreset;
	}

	public void setFinishingPreset(String finishingPreset)
	{
		this.finishingPreset = finishingPreset;
	}

	public ParallelStackPrintFilesTargetLocation getParallelStackPrintFilesTargetLocation()
	{
		return parallelStackPrintFilesTargetLocation;
	}

	public void setParallelStackPrintFilesTargetLocation(
			ParallelStackPrintFilesTargetLocation parallelStackPrintFilesTargetLocation)
	{
		this.parallelStackPrintFilesTargetLocation = parallelStackPrintFilesTargetLocation;
	}

	public static enum ParallelStackPrintFilesTargetLocation
	{
		COLLECT_ROOT_FOLDER,
		TEMP_COLLECT_ROOT_FOLDER;

		/**
		 * Parses a name leniently: null or blank gives empty, and the value is upper-cased before
		 * valueOf, so "temp_collect_root_folder" yields TEMP_COLLECT_ROOT_FOLDER. An unknown name
		 * gives empty instead of throwing.
		 */
		public static Optional<ParallelStackPrintFilesTargetLocation> of(@Nonnull String value)
		{
			if (StringUtils.isBlank(value))
			{
				return Optional.empty();
			}
			try
			{
				return Optional.of(valueOf(value.toUpperCase()));
			} catch (IllegalArgumentException e)
			{
				return Optional.empty();
			}
		}
	}
}
