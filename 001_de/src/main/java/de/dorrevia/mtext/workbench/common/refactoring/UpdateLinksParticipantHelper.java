/*
 * Builds the text edits that rewrite references to workspace files when those files are moved,
 * renamed or copied during an LTK refactoring. A static table, ITEMS, says for each kind of source
 * file which projects to search, which target files to scan and which masks to match and write.
 * The constructor picks the table entries that apply to the participant's element, and isValid
 * reports whether any did. searchTextChanges and createCopyChange run Eclipse text searches;
 * ParticipantTextSearchRequestor turns each match into a ReplaceEdit, and all edits for one file
 * collect in one TextFileChange held in a shared map. A dirty buffer, a read-only file or an
 * unsaved editor makes that change fail validation.
 */
package de.dorrevia.mtext.workbench.common.refactoring;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.escapers.XmlEscaper;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.IModelSourceIndexer;
import de.dorrevia.mtext.workbench.common.Messages;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.eclipse.core.filebuffers.FileBuffers;
import org.eclipse.core.filebuffers.ITextFileBuffer;
import org.eclipse.core.filebuffers.ITextFileBufferManager;
import org.eclipse.core.filebuffers.LocationKind;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.ltk.core.refactoring.Change;
import org.eclipse.ltk.core.refactoring.CompositeChange;
import org.eclipse.ltk.core.refactoring.RefactoringStatus;
import org.eclipse.ltk.core.refactoring.TextEditChangeGroup;
import org.eclipse.ltk.core.refactoring.TextFileChange;
import org.eclipse.ltk.core.refactoring.participants.CopyRefactoring;
import org.eclipse.ltk.core.refactoring.participants.RefactoringParticipant;
import org.eclipse.ltk.core.refactoring.participants.RefactoringProcessor;
import org.eclipse.ltk.core.refactoring.resource.Resources;
import org.eclipse.ltk.internal.core.refactoring.RefactoringCoreMessages;
import org.eclipse.search.core.text.TextSearchEngine;
import org.eclipse.search.core.text.TextSearchMatchAccess;
import org.eclipse.search.core.text.TextSearchRequestor;
import org.eclipse.search.ui.text.FileTextSearchScope;
import org.eclipse.text.edits.MultiTextEdit;
import org.eclipse.text.edits.ReplaceEdit;
import org.eclipse.text.edits.TextEdit;
import org.eclipse.text.edits.TextEditGroup;
import org.eclipse.ui.IEditorPart;

/**
 * One instance serves one participant and its element. mTargetReplaceFileItemsList is computed
 * once in the constructor. mSubCopyRefactorings grows through addSubCopyRefactoring and is read
 * when copy names are resolved.
 */
public class UpdateLinksParticipantHelper {
	/**
	 * Appended to each glob built by toProperiesFileNamePatterns, so a pattern '*' + e becomes '*'
	 * + e + '.properties'.
	 */
	private static final String PROPERTIES_EXTENSION = ".properties";

	/**
	 * Turned into the glob '*.template.testcases' wherever test case files are a search target.
	 */
	private static final String TEMPLATE_TESTCASES_EXTENSION = ".template.testcases";

	/**
	 * Target file type for each resource type, read by getResourceTargetFileType. A type missing
	 * from the map, such as TEMPLATE, MODEL or DOCUMENT_DATA_BINDING, yields null. With a null
	 * type, names are not XML-escaped for replacement and are searched only as a Pattern.quote
	 * literal.
	 */
	private static final Map<ResourceType, TargetFileType> TARGET_FILE_TYPE_MAP;
	/**
	 * Details shared by the XML, XSD, CSV and JSON file entries in ITEMS: references from data
	 * mapping, data splitting and document data binding property files, and value attributes in
	 * template test case files.
	 */
	private static final ScopeTargetReplaceDefinitionDetail[] DATA_FILE_DETAILS;
	static {
		// Filled here and then wrapped unmodifiable, so callers of the map cannot alter it through
		// the wrapper.
		Map<ResourceType, TargetFileType> map = new HashMap<>();
		map.put(ResourceType.DATA_MAPPING, TargetFileType.XML);
		map.put(ResourceType.DATA_MODEL, TargetFileType.XML);
		map.put(ResourceType.DATA_SPLITTING, TargetFileType.XML);
		map.put(ResourceType.CONFIGURATION, TargetFileType.XML);
		map.put(ResourceType.TONIC_MODEL, TargetFileType.XML);
		map.put(ResourceType.TONIC_TEMPLATE, TargetFileType.XML);
		map.put(ResourceType.TONIC_DOCUMENT_CONTAINER, TargetFileType.XML);
		map.put(ResourceType.TONIC_EDITOR_LAYOUT, TargetFileType.XML);
		map.put(ResourceType.TONIC_OUTPUT_SETTINGS, TargetFileType.XML);
		map.put(ResourceType.TONIC_FORM_IO, TargetFileType.JSON);
		TARGET_FILE_TYPE_MAP = Collections.unmodifiableMap(map);

		// The first detail scans the '.properties' files of the listed types and uses one mask
		// both to search and to replace. The second has a separate regex so that spaces around '='
		// still match, while the replacement is written without them.
		DATA_FILE_DETAILS = new ScopeTargetReplaceDefinitionDetail[] {
				// <entry key=\"dataMapping\">/Sample/xml/Test1.xml</entry>
				// <entry key=\"documentDataBinding\">/Sample/resources/xml/Addresses.xml</entry>
				// <entry key=\"splittingMapping\">/Sample/xml/Test1.xml</entry>
				ScopeTargetReplaceDefinitionDetail.createForProperties(new ResourceType[] { ResourceType.DATA_MAPPING,
						ResourceType.DATA_SPLITTING, ResourceType.DOCUMENT_DATA_BINDING }, ">{0}</entry>"),
				new ScopeTargetReplaceDefinitionDetail(toFileNamePatterns(TEMPLATE_TESTCASES_EXTENSION),
						TargetFileType.XML, "value=\"{0}\"", "value[\\s]*=[\\s]*\"{0}\"") };
	}

	/**
	 * Reference rules keyed by the kind of file being moved. Each entry holds a source type or
	 * extension, the scope whose projects are searched, and details. A detail gives target file
	 * globs, a replace mask and a regex search mask. In the search mask {0} is the old name as a
	 * quoted pattern; in the replace mask it is the new name. Masks go through MessageFormat, so
	 * an apostrophe or a stray brace in a new mask would be parsed rather than kept. A file can
	 * match several entries, as image files do, and each matching entry is searched in table
	 * order.
	 */
	static final TargetReplaceDefinition[] ITEMS = new TargetReplaceDefinition[] {
			new TargetReplaceDefinition(WorkbenchResourceType.DATA_MODEL, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DATA_MODEL, "ref=\"{0}\"",
									"ref[\\s]*=[\\s]*\"{0}\""),
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DATA_MAPPING,
									">{0}</DataModel>",
									new SimpleTargetReplaceDefinitionDetail[] {
											new SimpleTargetReplaceDefinitionDetail(
													"name=\"/{0}/",
													"name[\\s]*=[\\s]*\"/{0}/",
													TargetReplaceType.FILENAME_ONLY),
											new SimpleTargetReplaceDefinitionDetail(
													"name=\"/{0}\"",
													"name[\\s]*=[\\s]*\"/{0}\"",
													TargetReplaceType.FILENAME_ONLY),
											new SimpleTargetReplaceDefinitionDetail(
													"root-path=\"/{0}/",
													"root-path[\\s]*=[\\s]*\"/{0}/",
													TargetReplaceType.FILENAME_ONLY),
											new SimpleTargetReplaceDefinitionDetail(
													"root-path=\"/{0}\"",
													"root-path[\\s]*=[\\s]*\"/{0}\"",
													TargetReplaceType.FILENAME_ONLY)
									}),
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DOCUMENT_DATA_BINDING,
									">{0}</Produces>",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_BOTH_WITH_AND_WITHOUT_EXTENSION),
							new ScopeTargetReplaceDefinitionDetail(ResourceType.TEMPLATE,
									".USES {0} ",
									"[.]USES[ \\t]+{0}[ \\t]+",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_BOTH_WITH_AND_WITHOUT_EXTENSION),
							new ScopeTargetReplaceDefinitionDetail(ResourceType.TEMPLATE,
									".USES {0}:",
									"[.]USES[ \\t]+{0}[:]",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_BOTH_WITH_AND_WITHOUT_EXTENSION),
							new ScopeTargetReplaceDefinitionDetail(ResourceType.MODEL,
									".USES {0} ",
									"[.]USES[ \\t]+{0}[ \\t]+",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_BOTH_WITH_AND_WITHOUT_EXTENSION),
							new ScopeTargetReplaceDefinitionDetail(ResourceType.MODEL,
									".USES {0}:",
									"[.]USES[ \\t]+{0}[:]",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_BOTH_WITH_AND_WITHOUT_EXTENSION),
							new ScopeTargetReplaceDefinitionDetail(
									UpdateLinksParticipantHelper.toFileNamePatterns(ResourceType.TONIC_TEMPLATE,
											ResourceType.TONIC_MODEL),
									TargetFileType.XML,
									"ref=\"{0}\"",
									"ref[ \\s]*=[ \\s]*\"{0}\"") }),

			new TargetReplaceDefinition(WorkbenchResourceType.TEMPLATE, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DOCUMENT_DATA_BINDING,
									">{0}</Template>")
					}),

			new TargetReplaceDefinition(WorkbenchResourceType.TONIC_TEMPLATE, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DOCUMENT_DATA_BINDING,
									">{0}</Template>"),
							new ScopeTargetReplaceDefinitionDetail(
									toFileNamePatterns(TEMPLATE_TESTCASES_EXTENSION),
									TargetFileType.XML,
									"[string:{0}]",
									"\\[string:{0}\\]"),
							new ScopeTargetReplaceDefinitionDetail(
									ResourceType.TONIC_TEMPLATE,
									"id=\"{0}\"",
									"id\\s*=\\s*\"{0}\"")
					}),

			new TargetReplaceDefinition(WorkbenchResourceType.TONIC_TEMPLATE, ScopeType.REFERENCED_PROJECTS_AND_CONFIGURATION,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(
									ResourceType.MODEL_EDITING_TEMPLATES,
									"<ModelEditingTemplate name=\"{0}\">")
					}),

			new TargetReplaceDefinition(WorkbenchResourceType.SIMPLE_MAPPING, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DOCUMENT_DATA_BINDING,
									">{0}</Mapping>"),
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DATA_MAPPING,
									"submappingRef=\"{0}\"",
									"submappingRef[\\s]*=[\\s]*\"{0}\""),
							new ScopeTargetReplaceDefinitionDetail(ResourceType.TONIC_TEMPLATE,
									"dataMappingRef=\"{0}\"",
									"dataMappingRef[\\s]*=[\\s]*\"{0}\"")
					}),

			new TargetReplaceDefinition(WorkbenchResourceType.PAGE_LAYOUT, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(
									toFileNamePatterns(ResourceType.STYLE_COLLECTION,
											ResourceType.TONIC_TEMPLATE,
											ResourceType.TONIC_MODEL),
									TargetFileType.XML,
									"parentRef=\"{0}\"",
									"parentRef[\\s]*=[\\s]*\"{0}\"")
					}),

			new TargetReplaceDefinition(".pageLayout", ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(
									toFileNamePatterns(".pageLayouts"),
									TargetFileType.XML,
									"parentRef=\"{0}\"",
									"parentRef[\\s]*=[\\s]*\"{0}\"")
					}),

			new TargetReplaceDefinition(WorkbenchResourceType.TONIC_OUTPUT_SETTINGS, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(
									toFileNamePatterns(ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_MODEL),
									TargetFileType.XML,
									"uri=\"{0}\"",
									"uri[\\s]*=[\\s]*\"{0}\"")
					}),

			new TargetReplaceDefinition(WorkbenchResourceType.IMAGE, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DOCUMENT_DATA_BINDING,
									"<image>{0}</image>"),
			}),

			new TargetReplaceDefinition(WorkbenchResourceType.IMAGE, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(ResourceType.DOCUMENT_DATA_BINDING,
									"<icon>{0}</icon>"),
							new ScopeTargetReplaceDefinitionDetail(
									toFileNamePatterns(ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_MODEL),
									TargetFileType.XML,
									"uri=\"{0}\"",
									"uri[\\s]*=[\\s]*\"{0}\"",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_WITH_EXTENSION
											+ SimpleTargetReplaceDefinitionDetail.OPTION_FILE_PATH_DELIMITER_SLASH_OR_BACKSLASH),
							new ScopeTargetReplaceDefinitionDetail(
									toFileNamePatterns(ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_MODEL),
									TargetFileType.XML,
									"uri=\"mtx:{0}\"",
									"uri[\\s]*=[\\s]*\"mtx:{0}\"",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_WITH_EXTENSION
											+ SimpleTargetReplaceDefinitionDetail.OPTION_FILE_PATH_DELIMITER_SLASH_OR_BACKSLASH),
							new ScopeTargetReplaceDefinitionDetail(new String[] { "*.guidelines" }, TargetFileType.XML,
									"<BackgroundImage>mtx:{0}</BackgroundImage>",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_WITH_EXTENSION
											+ SimpleTargetReplaceDefinitionDetail.OPTION_FILE_PATH_DELIMITER_SLASH)
			}),

			new TargetReplaceDefinition(WorkbenchResourceType.TONIC_MODEL, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(
									toFileNamePatterns(ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_MODEL),
									TargetFileType.XML,
									"uri=\"{0}\"",
									"uri[\\s]*=[\\s]*\"{0}\"",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_WITH_EXTENSION
											+ SimpleTargetReplaceDefinitionDetail.OPTION_FILE_PATH_DELIMITER_SLASH_OR_BACKSLASH)
					}),

			new TargetReplaceDefinition(WorkbenchResourceType.INSERTION_POINT_RULES, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							new ScopeTargetReplaceDefinitionDetail(
									toFileNamePatterns(ResourceType.TONIC_TEMPLATE, ResourceType.TONIC_MODEL),
									TargetFileType.XML,
									"insertionPointRules=\"{0}\"",
									"insertionPointRules[\\s]*=[\\s]*\"{0}\"",
									SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_WITH_EXTENSION
											+ SimpleTargetReplaceDefinitionDetail.OPTION_FILE_PATH_DELIMITER_SLASH_OR_BACKSLASH)
					}),

			new TargetReplaceDefinition(WorkbenchResourceType.DOCUMENT_DATA_BINDING, ScopeType.REFERENCING_PROJECTS,
					new ScopeTargetReplaceDefinitionDetail[] {
							ScopeTargetReplaceDefinitionDetail.createForProperty(ResourceType.TEMPLATE,
									">{0}</entry>") }),

			new TargetReplaceDefinition(WorkbenchResourceType.XML_FILE, ScopeType.REFERENCING_PROJECTS,
					DATA_FILE_DETAILS),
			new TargetReplaceDefinition(WorkbenchResourceType.XSD_FILE, ScopeType.REFERENCING_PROJECTS,
					DATA_FILE_DETAILS),
			new TargetReplaceDefinition(WorkbenchResourceType.CSV_FILE, ScopeType.REFERENCING_PROJECTS,
					DATA_FILE_DETAILS),
			new TargetReplaceDefinition(WorkbenchResourceType.JSON_FILE, ScopeType.REFERENCING_PROJECTS,
					DATA_FILE_DETAILS)
	};

	/**
	 * The resource whose moves or copies are being followed. Its project also anchors relative
	 * searches in ScopeTextChangesCreator.
	 */
	private final IResource mElementResource;
	/**
	 * Files under the element that match at least one ITEMS entry, each paired with the entries it
	 * matched.
	 */
	private List<TargetReplaceFileItems> mTargetReplaceFileItemsList;
	private final RefactoringParticipant mRefactoringParticipant;
	/**
	 * Further copy refactorings that are asked for a new file name when the participant's own
	 * processor has none. Null until addSubCopyRefactoring is first called.
	 */
	private Set<CopyRefactoring> mSubCopyRefactorings;
	/**
	 * Used by UpdateLinksTextFileChange.isValid to find dirty editors of a changed file.
	 */
	private MTextWorkbenchResourceParticipantHelper mMTextWorkbenchResourceParticipantHelper;

	/**
	 * Matches ITEMS right away, so when the element is a container, construction walks its whole
	 * tree.
	 */
	public UpdateLinksParticipantHelper(RefactoringParticipant participant, IResource resourceElement) {
		mElementResource = resourceElement;
		mRefactoringParticipant = participant;
		initialize();
	}

	/**
	 * Asks the plugin's model source indexer for the files that depend on the given file, passing
	 * null as the first argument. With no indexer there are no dependents. Serves the
	 * DEPENDENTS_FILES scope.
	 */
	@SuppressWarnings("boxing")
	List<IFile> getFileDependents(IFile file) {
		IModelSourceIndexer indexer = getIndexer();
		if (indexer != null) {
			return indexer.getModelDependents(null, file);
		} else {
			return Collections.EMPTY_LIST;
		}
	}

	/**
	 * Called from the constructor. isValid and getTargetReplaceFileItemsList read the list without
	 * a null check.
	 */
	private void initialize() {
		mTargetReplaceFileItemsList = resolveTargetReplaceFileItems(mElementResource);
		mMTextWorkbenchResourceParticipantHelper = new MTextWorkbenchResourceParticipantHelper();
	}

	/**
	 * When a copy name is known, the paths describe the copy under the destination with that name.
	 * Otherwise the resource is treated as moved into the destination under its own name.
	 * getCopyNewFile relies on this to find where a copied file ends up.
	 */
	public UpdateLinksPaths resolveCopyPaths(IContainer destinationContainer, IResource resource) {
		String newName = getNewCopyFileName(resource);
		if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(newName)) {
			IPath destinationContainerPath = destinationContainer.getFullPath();
			IPath resourcePath = resource.getFullPath();
			return UpdateLinksPaths.resolveCopyPaths(destinationContainerPath, resourcePath, newName);
		} else {
			UpdateLinksPaths movePaths = UpdateLinksPaths.resolveMovePaths(resource, destinationContainer, resource);
			return movePaths;
		}
	}

	/**
	 * Finds the name a copy of the resource gets, or null. A properties file takes its name from
	 * its base file's copy name, passed through ResourceProperties.getPropertyFileName. Other
	 * files ask the participant's processor first and then each sub copy refactoring; the first
	 * non-empty name wins.
	 */
	private String getNewCopyFileName(IResource resource) {
		String resourceName = resource.toString();
		ResourceType resourceType = ResourceType.fromFilename(resourceName);
		// The type comes from the resource's string form. The instanceof check keeps anything that
		// is not a file out of the base file lookup.
		if (ResourceType.PROPERTIES.equals(resourceType) && (resource instanceof IFile)) {
			IFile baseFile = ResourceProperties.getBaseFile((IFile) resource);
			String newCopyFileName = getNewCopyFileName(baseFile);
			if (!StringUtilities.isEmpty(newCopyFileName)) {
				String newPropertyFileName = ResourceProperties.getPropertyFileName(newCopyFileName);
				return newPropertyFileName;
			}
		} else {
			String newCopyFileName = getNewCopyFileName(resource, mRefactoringParticipant.getProcessor());
			if (!StringUtilities.isEmpty(newCopyFileName)) {
				return newCopyFileName;
			}

			// The set is a HashSet, so when several sub refactorings name the same resource
			// differently, which name is found first is not fixed.
			if (mSubCopyRefactorings != null) {
				for (CopyRefactoring copyRefactoring : mSubCopyRefactorings) {
					newCopyFileName = getNewCopyFileName(resource, copyRefactoring.getProcessor());
					if (!StringUtilities.isEmpty(newCopyFileName)) {
						return newCopyFileName;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Only a CopyResourcesProcessor carries copy names for each resource; any other processor
	 * gives null.
	 */
	private String getNewCopyFileName(IResource resource, RefactoringProcessor processor) {
		if (processor instanceof CopyResourcesProcessor) {
			CopyResourcesProcessor copyResourcesProcessor = (CopyResourcesProcessor) processor;
			String newName = copyResourcesProcessor.getNewName(resource);
			return newName;
		} else {
			return null;
		}
	}

	/**
	 * Turns each default extension e of the type into the glob '*' + e.
	 */
	private static String[] toFileNamePatterns(ResourceType resourceType) {
		String[] defaultExtensions = resourceType.getDefaultExtensions();
		return toFileNamePatterns(defaultExtensions);
	}

	/**
	 * Merges the globs of several types through a HashSet, so duplicates collapse and the array
	 * order need not follow the arguments.
	 */
	private static String[] toFileNamePatterns(ResourceType... resourceTypes) {
		Set<String> extensionSet = new HashSet<>();
		for (ResourceType resourceType : resourceTypes) {
			String[] fileNamePatterns = toFileNamePatterns(resourceType);
			extensionSet.addAll(Arrays.asList(fileNamePatterns));
		}
		return extensionSet.toArray(new String[extensionSet.size()]);
	}

	private static String[] toFileNamePatterns(String... extensions) {
		return toFileNamePatternsWithPrefix("", extensions);
	}

	/**
	 * Builds prefix + '*' + extension for each extension, keeping order. An empty input gives an
	 * empty array.
	 */
	private static String[] toFileNamePatternsWithPrefix(String prefix, String... extensions) {
		String[] result = new String[extensions.length];
		for (int i = 0, resultSize = result.length; i < resultSize; i++) {
			result[i] = prefix + "*" + extensions[i];
		}
		return result;
	}

	/**
	 * The globs from toFileNamePatterns with '.properties' appended, matching the property files
	 * that sit beside files of the type. The array is changed in place; it is a fresh one built by
	 * toFileNamePatternsWithPrefix.
	 */
	private static String[] toProperiesFileNamePatterns(ResourceType resourceType) {
		String[] result = toFileNamePatterns(resourceType);
		for (int i = 0, resultSize = result.length; i < resultSize; i++) {
			result[i] = result[i] + PROPERTIES_EXTENSION;
		}
		return result;
	}

	/**
	 * Concatenates the results for each type in argument order. Unlike the ResourceType varargs
	 * toFileNamePatterns, it keeps duplicates.
	 */
	private static String[] toProperiesFileNamePatterns(ResourceType... resourceTypes) {
		List<String> result = new ArrayList<>();
		for (int i = 0, typeCount = resourceTypes.length; i < typeCount; i++) {
			String[] subResult = toProperiesFileNamePatterns(resourceTypes[i]);
			for (int j = 0, subResultSize = subResult.length; j < subResultSize; j++) {
				result.add(subResult[j]);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Null for types not in TARGET_FILE_TYPE_MAP, which turns off XML handling for that detail.
	 */
	private static TargetFileType getResourceTargetFileType(ResourceType resourceType) {
		return TARGET_FILE_TYPE_MAP.get(resourceType);
	}

	/**
	 * The buffer manager returns a buffer only while one is connected for the path. Null therefore
	 * means no open buffer, and ValidationState then cannot see unsaved content.
	 */
	private static ITextFileBuffer getBuffer(IFile file) {
		ITextFileBufferManager manager = FileBuffers.getTextFileBufferManager();
		return manager.getTextFileBuffer(file.getFullPath(), LocationKind.IFILE);
	}

	/**
	 * Single-element form, used by initialize.
	 */
	public List<TargetReplaceFileItems> resolveTargetReplaceFileItems(IResource element) {
		return resolveTargetReplaceFileItems(new IResource[] { element });
	}

	/**
	 * Containers are walked deeply. A CoreException while visiting makes the whole result empty
	 * rather than a partial list.
	 */
	public List<TargetReplaceFileItems> resolveTargetReplaceFileItems(IResource[] elements) {
		final List<TargetReplaceFileItems> result = new ArrayList<>();
		// Resources that are neither files nor containers are skipped. Each file is matched on its
		// own, so the result holds one entry per matching file, in visiting order.
		for (IResource element : elements) {
			if (element instanceof IFile) {
				initFile((IFile) element, result);
			} else if (element instanceof IContainer) {
				IContainer container = (IContainer) element;
				try {
					container.accept(new IResourceVisitor() {
						@Override
						public boolean visit(IResource resource) throws CoreException {
							if (resource instanceof IFile) {
								initFile((IFile) resource, result);
							}
							// Returning true descends into every member, so nested folders are
							// covered.
							return true;
						}
					});
				} catch (CoreException e) {
					return new ArrayList<>();
				}
			}
		}
		return result;
	}

	/**
	 * Adds a file only when at least one ITEMS entry accepts it. Its entries keep table order,
	 * which lets searchTextChanges reuse roots between consecutive entries that share a scope.
	 */
	private void initFile(IFile file, List<TargetReplaceFileItems> targetReplaceFileItemsList) {
		TargetReplaceFileItems targetReplaceFileItems = new TargetReplaceFileItems();
		targetReplaceFileItems.mFile = file;
		boolean hasItemAdded = false;
		for (TargetReplaceDefinition item : ITEMS) {
			boolean acceptItem = acceptItem(item, file);
			if (acceptItem) {
				targetReplaceFileItems.mItems.add(item);
				hasItemAdded = true;
			}
		}
		if (hasItemAdded) {
			targetReplaceFileItemsList.add(targetReplaceFileItems);
		}
	}

	private boolean acceptItem(TargetReplaceDefinition item, IFile file) {
		return item.acceptFile(file);
	}

	/**
	 * Checks if this is a valid use case.
	 *
	 * @return returns true if participant should be invoked.
	 */
	public boolean isValid() {
		// Empty when no file under the element matches any entry, or when walking a container
		// failed.
		return !mTargetReplaceFileItemsList.isEmpty();
	}

	public List<TargetReplaceFileItems> getTargetReplaceFileItemsList() {
		return mTargetReplaceFileItemsList;
	}

	public IResource getResourceElement() {
		return mElementResource;
	}

	/**
	 * Quotes the whole text as a regex literal, so dots and brackets in file names match
	 * themselves.
	 */
	static String generatePatternString(String text) {
		return Pattern.quote(text);
	}

	/**
	 * Only XML gets escaping; JSON and a null type return the value unchanged.
	 */
	static String escapeValueForFileType(String value, TargetFileType targetFileType) {
		String result = value;
		if (TargetFileType.XML.equals(targetFileType)) {
			result = XmlEscaper.get().escape(value);
		}
		return result;
	}

	/**
	 * Requestor that writes each match into the file where the search found it.
	 */
	private TextSearchRequestor createTextSearchRequestor(Map<IFile, TextFileChange> changes, String replaceText,
			UpdateLinksPaths paths, SimpleTargetReplaceDefinitionDetail targetReplaceDefinition) {
		TextSearchRequestor collector = new ParticipantTextSearchRequestor(changes, replaceText, mRefactoringParticipant,
				paths, targetReplaceDefinition, new FileNameTranslator());
		return collector;
	}

	/**
	 * Variant for copies: the translator maps each matched file to the file the edit must go to.
	 */
	private TextSearchRequestor createTextSearchRequestor(Map<IFile, TextFileChange> changes, String replaceText,
			UpdateLinksPaths paths, SimpleTargetReplaceDefinitionDetail targetReplaceDefinition,
			FileNameTranslator fileNameTranslator) {
		TextSearchRequestor collector = new ParticipantTextSearchRequestor(changes, replaceText, mRefactoringParticipant,
				paths, targetReplaceDefinition, fileNameTranslator);
		return collector;
	}

	/**
	 * Text change that adds the workbench checks to TextFileChange.isValid.
	 */
	private class UpdateLinksTextFileChange extends TextFileChange {

		private UpdateLinksTextFileChange(String name, IFile file) {
			super(name, file);
		}

		@Override
		public RefactoringStatus isValid(IProgressMonitor monitor) throws CoreException {
			// A dirty buffer, a read-only file and each dirty editor each add a fatal error, so
			// any one of them blocks this change.
			RefactoringStatus status = super.isValid(monitor);
			IFile file = getFile();
			ValidationState validationState = new ValidationState(file);
			validationState.checkDirty(status);
			validationState.checkReadOnly(status);
			IEditorPart[] editors = mMTextWorkbenchResourceParticipantHelper.getDirtyEditorsOfFile(file);

			// Each dirty editor gets its own message. Its title, its registered name and the file
			// path are the three MessageFormat arguments.
			for (IEditorPart editorPart : editors) {
				String editorTitle = editorPart.getTitle();
				String editorName = editorPart.getSite().getRegisteredName();
				final String msg = Messages.getString("Refactoring.Error.EditorUnsaved"); //$NON-NLS-1$
				final String errorMsg = MessageFormat.format(msg, editorTitle, editorName, file.getFullPath());
				status.addFatalError(errorMsg);
			}

			return status;
		}

		/**
		 * Dirty and read-only state captured at construction. Later changes to the file are not
		 * seen by checkDirty or checkReadOnly.
		 */
		private class ValidationState {
			private IResource fResource;
			private boolean fDirty;
			private boolean fReadOnly;
			private ITextFileBuffer fTextFileBuffer;

			public ValidationState(IResource resource) {
				fResource = resource;
				if (resource instanceof IFile) {
					initializeFile((IFile) resource);
				} else {
					initializeResource(resource);
				}
			}

			public void checkDirty(RefactoringStatus status) {
				if (fDirty)
					status.addFatalError(Messages.format(RefactoringCoreMessages.ResourceChange_error_unsaved,
							fResource.getFullPath()));
			}

			public void checkReadOnly(RefactoringStatus status) {
				if (fReadOnly)
					status.addFatalError(Messages.format(RefactoringCoreMessages.ResourceChange_error_read_only,
							fResource.getFullPath()));
			}

			/**
			 * Without a connected buffer the file counts as not dirty, and only read-only is
			 * checked.
			 */
			private void initializeFile(IFile file) {
				fTextFileBuffer = getBuffer(file);
				if (fTextFileBuffer == null) {
					initializeResource(file);
				} else {
					fDirty = fTextFileBuffer.isDirty();
					fReadOnly = Resources.isReadOnly(file);
				}
			}

			private void initializeResource(IResource resource) {
				fDirty = false;
				fReadOnly = Resources.isReadOnly(resource);
			}
		}
	}

	/**
	 * Adds edits for one file of a copy. For every detail of every matched entry it searches the
	 * copied resources for the old absolute name, once in the plain form and once in the library
	 * folder form. It then searches for the old project-relative name. Matches are recorded in the
	 * copy of the matched file, not in the original.
	 */
	private void createCopyFileChange(Map<IFile, TextFileChange> changes, TargetReplaceFileItems fileItems,
			IContainer destinationContainer, IResource[] resources, IProgressMonitor pm) throws CoreException {
		IFile file = fileItems.mFile;
		List<TargetReplaceDefinition> targetReplaceItems = fileItems.mItems;
		// A null monitor is replaced so the progress calls need no checks. The task has one unit
		// per entry plus one spare.
		if (pm == null)
			pm = new NullProgressMonitor();
		if (file == null || targetReplaceItems == null) {
			pm.done();
			return;
		}
		// Paths for this file as copied; every detail below uses the same paths.
		UpdateLinksPaths paths = resolveCopyPaths(destinationContainer, file);
		IProject containerProject = destinationContainer.getProject();
		IProject elementProject = file.getProject();

		pm.beginTask(file.getName(), targetReplaceItems.size() + 1);
		for (int itemIndex = 0, itemCount = targetReplaceItems.size(); itemIndex < itemCount; itemIndex++) {
			pm.worked(1);
			TargetReplaceDefinition item = targetReplaceItems.get(itemIndex);
			ScopeTargetReplaceDefinitionDetail[] details = item.getDetails();
			if (details == null) {
				continue;
			}
			for (int detailIndex = 0, detailCount = details.length; detailIndex < detailCount; detailIndex++) {
				ScopeTargetReplaceDefinitionDetail detail = details[detailIndex];
				String replaceMask = detail.getReplacePattern();
				String searchMask = detail.getSearchPattern();
				String[] fileNamePatterns = detail.getTargetExtensions();
				// DOUBLE_QUOTED uses the plain absolute names and LIBRARY_FOLDER the names with
				// the library folder. Both are searched for each detail.
				for (RootFolderType rootFolder : RootFolderType.values()) {
					String oldAbsoluteFileName;
					String newAbsoluteFileName;
					if (RootFolderType.DOUBLE_QUOTED.equals(rootFolder)) {
						oldAbsoluteFileName = paths.oldAbsoluteFileName;
						newAbsoluteFileName = paths.newAbsoluteFileName;
					} else {
						oldAbsoluteFileName = paths.oldAbsoluteFileNameWithLibFolder;
						newAbsoluteFileName = paths.newAbsoluteFileNameWithLibFolder;
					}
					String newAbsoluteText = MessageFormat.format(replaceMask, newAbsoluteFileName);
					String searchAbsoluteFilePatternFileName = generatePatternString(oldAbsoluteFileName);
					String searchAbsoluteFilePatternText = MessageFormat.format(searchMask,
							searchAbsoluteFilePatternFileName);
					searchCopyText(changes, destinationContainer, resources, paths, detail, fileNamePatterns,
							newAbsoluteText,
							searchAbsoluteFilePatternText);
				}
				// Within one project the relative new name is written; across projects the
				// absolute new name is written instead.
				String newReplaceText;
				if (containerProject.equals(elementProject)) {
					newReplaceText = MessageFormat.format(replaceMask, paths.newRelativeInProjectFileName);
				} else {
					newReplaceText = MessageFormat.format(replaceMask, paths.newAbsoluteFileName);
				}
				// The old relative name goes into the same search mask as a quoted literal.
				String oldRelativePatternFilename = generatePatternString(paths.oldRelativeInProjectFileName);
				String searchRelativeFilePatternText = MessageFormat.format(searchMask, oldRelativePatternFilename);
				searchCopyText(changes, destinationContainer, resources, paths, detail, fileNamePatterns,
						newReplaceText,
						searchRelativeFilePatternText);
			}
		}

		if (changes.isEmpty()) {
			pm.done();
			return;
		}
		pm.done();
		return;
	}

	/**
	 * Searches only the copied resources, limited to the detail's target globs, for the regex
	 * text. Each match becomes an edit in the copy of the matched file, through the translator
	 * below.
	 */
	private void searchCopyText(final Map<IFile, TextFileChange> changes, final IContainer destinationContainer,
			IResource[] resources, UpdateLinksPaths paths, ScopeTargetReplaceDefinitionDetail detail,
			String[] fileNamePatterns, String newText,
			String searchFilePatternText) {
		Pattern searchAbsoluteFilePattern = Pattern.compile(searchFilePatternText);
		// getFile maps a matched original to where its copy will be, using resolveCopyPaths and a
		// workspace lookup of the new absolute name.
		final TextSearchRequestor collector = createTextSearchRequestor(changes, newText, paths, detail, new FileNameTranslator() {
			@Override
			public IFile getFile(IFile localfile) {
				return getCopyNewFile(localfile, destinationContainer);
			}
		});
		// The true flag includes derived resources in the search.
		FileTextSearchScope scope = FileTextSearchScope.newSearchScope(resources, fileNamePatterns, true);
		TextSearchEngine.create().search(scope, collector, searchAbsoluteFilePattern, null);
	}

	private IFile getCopyNewFile(IFile localfile, IContainer mDestinationContainer) {
		UpdateLinksPaths localpaths = resolveCopyPaths(mDestinationContainer, localfile);
		String newAbsoluteFileName = localpaths.newAbsoluteFileName;
		IFile newFile = WorkspaceResourceUtils.getFile(newAbsoluteFileName);
		return newFile;
	}

	/**
	 * Builds one composite change for copying the given elements into a destination. It expands
	 * containers into their files and adds each file's properties file when that exists. It then
	 * picks the ITEMS entries for those files, collects edits for each, and adds the per-file
	 * changes sorted by path.
	 */
	public Change createCopyChange(IContainer mDestinationContainer, Collection<IResource> elements,
			IProgressMonitor pm) throws CoreException, OperationCanceledException {
		if (pm == null)
			pm = new NullProgressMonitor();

		List<IResource> resourceList = new ArrayList<IResource>();
		Set<IFile> files = new HashSet<IFile>();
		// resourceList keeps first-seen order, and the contains checks drop duplicates, such as a
		// properties file reached both directly and through its base file.
		for (Object element : elements) {
			if (element instanceof IContainer) {
				WorkspaceResourceUtils.getFilesDeep((IContainer) element, files);
				for (IFile file : files) {
					if (!resourceList.contains(file)) {
						resourceList.add(file);
						IFile propertyFile = ResourceProperties.getPropertyFile(file);
						if (propertyFile.exists() && !resourceList.contains(propertyFile)) {
							resourceList.add(propertyFile);
						}
					}
				}
				// files is reused for the next container, so it is emptied after each one.
				files.clear();
			} else if ((element instanceof IResource)) {
				if (!resourceList.contains(element)) {
					resourceList.add((IResource) element);
					if (element instanceof IFile) {
						IFile elementFile = (IFile) element;
						IFile propertyFile = ResourceProperties.getPropertyFile(elementFile);
						if (propertyFile.exists() && !resourceList.contains(propertyFile)) {
							resourceList.add(propertyFile);
						}
					}
				}
			}
		}
		IResource[] resources = resourceList.toArray(new IResource[resourceList.size()]);
		// The same array is both the set of files whose references are followed and the search
		// scope, so only references inside the copied set are rewritten.
		List<TargetReplaceFileItems> targetReplaceFileItemsList = resolveTargetReplaceFileItems(resources);
		final Map<IFile, TextFileChange> changes = new HashMap<IFile, TextFileChange>();
		pm.beginTask("", targetReplaceFileItemsList.size());
		for (int i = 0, fileItemCount = targetReplaceFileItemsList.size(); i < fileItemCount; i++) {
			TargetReplaceFileItems targetReplaceFileItems = targetReplaceFileItemsList.get(i);
			SubProgressMonitor subProgressMonitor = new SubProgressMonitor(pm, 1);
			createCopyFileChange(changes, targetReplaceFileItems, mDestinationContainer, resources,
					subProgressMonitor);
			pm.worked(1);
		}
		// The change name ends with the string form of the elements collection in parentheses.
		CompositeChange result = new CompositeChange(
				Messages.getString("RefactoringParticipant.MTextFilesLinksUpdate") + " (" + elements + ")");
		TextFileChange[] changesArray = sortChanges(changes);
		for (TextFileChange change : changesArray) {
			result.add(change);
		}
		pm.done();
		return result;
	}

	/**
	 * Orders changes by the file's full path using String.compareTo, which is case-sensitive, so
	 * '/B/x' sorts before '/a/x'. Null entries go first.
	 */
	public static TextFileChange[] sortChanges(Map<IFile, TextFileChange> changes) {
		TextFileChange[] result = changes.values().toArray(new TextFileChange[changes.size()]);
		Arrays.sort(result, new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				TextFileChange tf1 = (TextFileChange) o1;
				TextFileChange tf2 = (TextFileChange) o2;
				if (tf1 == null) {
					if (tf2 == null) {
						return 0;
					} else {
						return -1;
					}
				} else if (tf2 == null) {
					return 1;
				} else {
					String fn1 = tf1.getFile().getFullPath().toString();
					String fn2 = tf2.getFile().getFullPath().toString();
					return fn1.compareTo(fn2);
				}
			}
		});
		return result;
	}

	/**
	 * Same ordering, but by change name via getName and String.compareTo, with nulls first.
	 */
	public static Change[] sortChanges(List<Change> changes) {
		Change[] result = changes.toArray(new Change[changes.size()]);
		Arrays.sort(result, new Comparator() {

			@Override
			public int compare(Object o1, Object o2) {
				Change tf1 = (Change) o1;
				Change tf2 = (Change) o2;
				if (tf1 == null) {
					if (tf2 == null) {
						return 0;
					} else {
						return -1;
					}
				} else if (tf2 == null) {
					return 1;
				} else {
					String fn1 = tf1.getName();
					String fn2 = tf2.getName();
					return fn1.compareTo(fn2);
				}
			}
		});
		return result;
	}

	/**
	 * Adds edits for one moved or renamed file. Entries are taken in list order, and each entry's
	 * details are searched across roots derived from its scope.
	 */
	public void searchTextChanges(IResource[] roots, Map<IFile, TextFileChange> changes, UpdateLinksPaths paths,
			TargetReplaceFileItems fileItems, IProject destinationProject, IProgressMonitor pm) throws CoreException {
		IFile file = fileItems.mFile;
		List<TargetReplaceDefinition> targetReplaceItems = fileItems.mItems;
		if (pm == null) {
			pm = new NullProgressMonitor();
		}
		if ((file == null) || (targetReplaceItems == null)) {
			pm.done();
			return;
		} else {
			pm.beginTask(file.getName(), targetReplaceItems.size() + 1);

			// Tracks the scope the current roots were built for. It starts null, so a non-null
			// scope on the first entry replaces the roots the caller passed; later entries reuse
			// the roots while the scope stays the same.
			ScopeType activeScope = null;
			for (int itemIndex = 0, itemCount = targetReplaceItems.size(); itemIndex < itemCount; itemIndex++) {
				pm.worked(1);
				TargetReplaceDefinition definition = targetReplaceItems.get(itemIndex);
				ScopeTargetReplaceDefinitionDetail[] targets = definition.mDetails;
				if (targets == null) {
					continue;
				}
				ScopeType scopeType = definition.getScopeType();
				if (roots == null || !areScopesSame(scopeType, activeScope)) {
					IProject project = file.getProject();
					switch (scopeType) {
					case WORKBENCH:
						IProject[] projects = WorkspaceResourceUtils.getWorkspaceRoot().getProjects();
						roots = projects;
						break;
					// Only the files the indexer reports as depending on this file.
					case DEPENDENTS_FILES:
						List<IFile> fileDependents = getFileDependents(file);
						roots = fileDependents.toArray(new IResource[fileDependents.size()]);
						break;
					// Projects that reference the file's project.
					case REFERENCING_PROJECTS:
						List<IProject> referencingProjects = WorkspaceResourceUtils.getReferencingProjects(project);
						roots = referencingProjects.toArray(new IResource[referencingProjects.size()]);
						break;
					// Projects the file's project references, plus the project named
					// 'Configuration' when it exists.
					case REFERENCED_PROJECTS_AND_CONFIGURATION:
						List<IProject> referencingProjectsAndConfiguration = WorkspaceResourceUtils.getReferencedProjects(project);
						IProject configurationProject = WorkspaceResourceUtils.findProject("Configuration");
						if (configurationProject != null && configurationProject.exists()) {
							referencingProjectsAndConfiguration.add(configurationProject);
						}
						roots = referencingProjectsAndConfiguration.toArray(new IResource[referencingProjectsAndConfiguration.size()]);
						break;
					case PROJECT:
						roots = new IResource[] { project };
						break;
					// Any other value leaves roots as they were.
					default:
						break;
					}
					activeScope = scopeType;
				}
				searchTextChanges(roots, changes, paths, targets, destinationProject);
			}
		}
	}

	/**
	 * Null-safe scope equality: two nulls count as the same, and null never equals a non-null
	 * scope.
	 */
	public boolean areScopesSame(ScopeType scope1, ScopeType scope2) {
		if (scope1 == null) {
			if (scope2 == null) {
				return true;
			} else {
				return false;
			}
		} else {
			return scope1.equals(scope2);
		}

	}

	/**
	 * Null or empty details do nothing. Otherwise a ScopeTextChangesCreator searches each detail
	 * across the roots.
	 */
	private void searchTextChanges(IResource[] roots, Map<IFile, TextFileChange> changes, UpdateLinksPaths paths,
			ScopeTargetReplaceDefinitionDetail[] targets, IProject destinationProject) throws CoreException {
		if (targets == null || targets.length == 0) {
			return;
		}

		ScopeTextChangesCreator scopeTextChangesCreator = new ScopeTextChangesCreator(changes, paths, targets, roots,
				destinationProject);
		scopeTextChangesCreator.createTextChanges();
	}

	/**
	 * Searches one file, for the nested details of a match. targetFileType applies to details that
	 * carry no type of their own.
	 */
	private void searchTextChanges(IFile fileScope, Map<IFile, TextFileChange> changes, UpdateLinksPaths paths,
			SimpleTargetReplaceDefinitionDetail[] targets, TargetFileType targetFileType) throws CoreException {
		if (targets == null || targets.length == 0) {
			return;
		}
		FileTextChangesCreator textChangesCreator = new FileTextChangesCreator(changes, paths, targets, targetFileType,
				fileScope);
		textChangesCreator.createTextChanges();
	}

	/**
	 * Chooses which pair of absolute names to search: the plain names or the names with the
	 * library folder.
	 */
	private enum RootFolderType {
		DOUBLE_QUOTED, LIBRARY_FOLDER
	}

	/**
	 * Where references to a moved file are looked for; searchTextChanges turns each value into
	 * search roots.
	 */
	enum ScopeType {
		PROJECT,
		DEPENDENTS_FILES,
		REFERENCING_PROJECTS,
		REFERENCED_PROJECTS_AND_CONFIGURATION,
		WORKBENCH
	}

	/**
	 * FULLPATH rewrites absolute and project-relative paths; FILENAME_ONLY rewrites only the bare
	 * file name.
	 */
	enum TargetReplaceType {
		FULLPATH, FILENAME_ONLY
	}

	/**
	 * One ITEMS entry. Each constructor sets either a workbench resource type or source
	 * extensions, never both, so a file is accepted by exactly one of the two tests.
	 */
	static class TargetReplaceDefinition {
		private final WorkbenchResourceType mWorkbenchResourceType;
		private final List<String> mSourceExtensions;
		private final ScopeTargetReplaceDefinitionDetail[] mDetails;
		private final ScopeType mScopeType;

		public TargetReplaceDefinition(WorkbenchResourceType workbenchResourceType, ScopeType scopeType,
				ScopeTargetReplaceDefinitionDetail[] details) {
			mWorkbenchResourceType = workbenchResourceType;
			mSourceExtensions = null;
			mDetails = details;
			mScopeType = scopeType;
		}

		public TargetReplaceDefinition(String extension, ScopeType scopeType,
				ScopeTargetReplaceDefinitionDetail[] details) {
			mSourceExtensions = new ArrayList<>();
			mSourceExtensions.add(extension);
			mWorkbenchResourceType = null;
			mDetails = details;
			mScopeType = scopeType;
		}

		public TargetReplaceDefinition(String[] extensions, ScopeType scopeType,
				ScopeTargetReplaceDefinitionDetail[] details) {
			mSourceExtensions = Arrays.asList(extensions);
			mWorkbenchResourceType = null;
			mDetails = details;
			mScopeType = scopeType;
		}

		@Override
		public String toString() {
			return "Item(WorkbenchResourceType: " + mWorkbenchResourceType
					+ ", SourceExtension: " + mSourceExtensions
					+ ", Targets: " + mDetails + ")";
		}

		public WorkbenchResourceType getWorkbenchResourceType() {
			return mWorkbenchResourceType;
		}

		public List<String> getSourceExtensions() {
			return mSourceExtensions;
		}

		public ScopeType getScopeType() {
			return mScopeType;
		}

		/**
		 * Extensions are compared case-insensitively with '.' plus the file's extension, so
		 * '.pageLayout' also accepts a name ending '.PAGELAYOUT'. For a file without an extension,
		 * getFileExtension gives null and the compared text is '.null'.
		 */
		public boolean acceptFile(IFile file) {
			WorkbenchResourceType resourceType = WorkbenchResourceType.getResourceType(file);
			String fileExtension = "." + file.getFileExtension();
			if (mWorkbenchResourceType != null && mWorkbenchResourceType.equals(resourceType)) {
				return true;
			} else if (mSourceExtensions != null) {
				for (String extension : mSourceExtensions) {
					if (extension.equalsIgnoreCase(fileExtension)) {
						return true;
					}
				}
			}
			return false;
		}

		public ScopeTargetReplaceDefinitionDetail[] getDetails() {
			return mDetails;
		}

	}

	enum TargetFileType {
		XML, JSON
	}

	/**
	 * A replace mask, a search mask, a replace type and option bits. Used on its own for the
	 * nested rules applied inside a single file.
	 */
	static class SimpleTargetReplaceDefinitionDetail {
		/**
		 * Bits 1 and 2 choose whether the name is searched with and/or without its extension. Bits
		 * 4 and 8 choose '/' and/or backslash separators. OPTION_FILE_PATH_DELIMITER_MASK has the
		 * same value as the slash-or-backslash option.
		 */
		public final static int OPTION_FILENAME_WITH_EXTENSION = 1;
		public final static int OPTION_FILENAME_WITHOUT_EXTENSION = 2;
		public final static int OPTION_FILENAME_BOTH_WITH_AND_WITHOUT_EXTENSION = OPTION_FILENAME_WITH_EXTENSION
				| OPTION_FILENAME_WITHOUT_EXTENSION;
		public final static int OPTION_FILE_PATH_DELIMITER_SLASH = 4;
		public final static int OPTION_FILE_PATH_DELIMITER_BACKSLASH = 8;
		public final static int OPTION_FILE_PATH_DELIMITER_SLASH_OR_BACKSLASH = OPTION_FILE_PATH_DELIMITER_SLASH
				| OPTION_FILE_PATH_DELIMITER_BACKSLASH;
		public static final int OPTION_FILE_PATH_DELIMITER_MASK = OPTION_FILE_PATH_DELIMITER_BACKSLASH
				| OPTION_FILE_PATH_DELIMITER_SLASH;
		/**
		 * With the default, only the name with its extension is searched, and separators are left
		 * as they are.
		 */
		private static final int DEFAULT_OPTION = OPTION_FILENAME_WITH_EXTENSION;
		private final String mReplacePattern;
		private final String mSearchPattern;
		private final TargetReplaceType mReplaceType;
		private final int mOptions;

		/**
		 * A mask given once serves both ways, so its text outside {0} must match as a regex the
		 * same text it writes.
		 */
		public SimpleTargetReplaceDefinitionDetail(String replacePattern, TargetReplaceType replaceType) {
			this(replacePattern, replacePattern, replaceType);
		}

		public SimpleTargetReplaceDefinitionDetail(String replacePattern, String searchPattern,
				TargetReplaceType replaceType) {
			this(replacePattern, searchPattern, replaceType, DEFAULT_OPTION);
		}

		public SimpleTargetReplaceDefinitionDetail(String replacePattern, String searchPattern,
				TargetReplaceType replaceType, int options) {
			mReplacePattern = replacePattern;
			mSearchPattern = searchPattern;
			mReplaceType = replaceType;
			mOptions = options;
		}

		public String getReplacePattern() {
			return mReplacePattern;
		}

		public String getSearchPattern() {
			return mSearchPattern;
		}

		public TargetReplaceType getReplaceType() {
			return mReplaceType;
		}

		@Override
		public String toString() {
			return "TargetDetailReplaceDefinition(ReplacePattern: " + mReplacePattern
					+ ", SearchPattern: " + mSearchPattern
					+ ", ReplaceType: " + mReplaceType + ")";
		}

		public int getOptions() {
			return mOptions;
		}
	}

	/**
	 * Detail for a scope search. It adds target file globs, the target file type and optional
	 * nested details, which are applied inside each file where this detail matched.
	 */
	static class ScopeTargetReplaceDefinitionDetail extends SimpleTargetReplaceDefinitionDetail {
		private static final int DEFAULT_OPTION = SimpleTargetReplaceDefinitionDetail.OPTION_FILENAME_WITH_EXTENSION;
		private String[] mTargetFileNamePatterns;
		private final TargetFileType mTargetFileType;
		private SimpleTargetReplaceDefinitionDetail[] mFileTargetReplaceDefinitions;

		public ScopeTargetReplaceDefinitionDetail(String[] targetExtensions, TargetFileType targetFileType,
				String replacePattern) {
			this(targetExtensions, targetFileType, replacePattern, TargetReplaceType.FULLPATH);
		}

		public static ScopeTargetReplaceDefinitionDetail createForProperty(ResourceType resourceType,
				String replacePattern) {
			return createForProperties(new ResourceType[] { resourceType }, replacePattern);
		}

		/**
		 * Targets the properties files of the given types, with type XML and the mask used both to
		 * search and to replace.
		 */
		public static ScopeTargetReplaceDefinitionDetail createForProperties(ResourceType[] resourceTypes,
				String replacePattern) {
			return new ScopeTargetReplaceDefinitionDetail(UpdateLinksParticipantHelper.toProperiesFileNamePatterns(resourceTypes), TargetFileType.XML,
					replacePattern);
		}

		/**
		 * Builds the same detail as createForProperties.
		 */
		public static ScopeTargetReplaceDefinitionDetail create(ResourceType[] resourceTypes, String replacePattern) {
			return new ScopeTargetReplaceDefinitionDetail(UpdateLinksParticipantHelper.toProperiesFileNamePatterns(resourceTypes), TargetFileType.XML,
					replacePattern);
		}

		/**
		 * Takes globs and file type from the resource type. The mask serves both ways, with
		 * FULLPATH and the default options.
		 */
		public ScopeTargetReplaceDefinitionDetail(ResourceType resourceType, String replacePattern) {
			this(UpdateLinksParticipantHelper.toFileNamePatterns(resourceType), UpdateLinksParticipantHelper.getResourceTargetFileType(resourceType),
					replacePattern, TargetReplaceType.FULLPATH);
		}

		public ScopeTargetReplaceDefinitionDetail(String[] targetExtensions, TargetFileType targetFileType,
				String replacePattern, SimpleTargetReplaceDefinitionDetail[] targetSpecialReplaceDefinitions) {
			this(targetExtensions, targetFileType, replacePattern, replacePattern, TargetReplaceType.FULLPATH,
					targetSpecialReplaceDefinitions, DEFAULT_OPTION);
		}

		public ScopeTargetReplaceDefinitionDetail(ResourceType resourceType, String replacePattern,
				SimpleTargetReplaceDefinitionDetail[] targetSpecialReplaceDefinitions) {
			this(UpdateLinksParticipantHelper.toFileNamePatterns(resourceType), UpdateLinksParticipantHelper.getResourceTargetFileType(resourceType),
					replacePattern, replacePattern, TargetReplaceType.FULLPATH,
					targetSpecialReplaceDefinitions, DEFAULT_OPTION);
		}

		public ScopeTargetReplaceDefinitionDetail(String[] targetExtensions, TargetFileType targetFileType,
				String replacePattern, TargetReplaceType replaceType) {
			this(targetExtensions, targetFileType, replacePattern, replacePattern, replaceType, null, DEFAULT_OPTION);
		}

		public ScopeTargetReplaceDefinitionDetail(String[] targetExtensions, TargetFileType targetFileType,
				String replacePattern, String searchPattern) {
			this(targetExtensions, targetFileType, replacePattern, searchPattern, TargetReplaceType.FULLPATH, null, DEFAULT_OPTION);
		}

		public ScopeTargetReplaceDefinitionDetail(ResourceType resourceType, String replacePattern,
				String searchPattern) {
			this(UpdateLinksParticipantHelper.toFileNamePatterns(resourceType), UpdateLinksParticipantHelper.getResourceTargetFileType(resourceType),
					replacePattern, searchPattern, TargetReplaceType.FULLPATH, null, DEFAULT_OPTION);
		}

		public ScopeTargetReplaceDefinitionDetail(String[] targetExtensions, TargetFileType targetFileType,
				String replacePattern, String searchPattern, int options) {
			this(targetExtensions, targetFileType, replacePattern, searchPattern, TargetReplaceType.FULLPATH, null, options);
		}

		public ScopeTargetReplaceDefinitionDetail(ResourceType resourceType, String replacePattern,
				String searchPattern, int options) {
			this(UpdateLinksParticipantHelper.toFileNamePatterns(resourceType), UpdateLinksParticipantHelper.getResourceTargetFileType(resourceType),
					replacePattern, searchPattern, TargetReplaceType.FULLPATH, null, options);
		}

		public ScopeTargetReplaceDefinitionDetail(String[] targetExtensions, TargetFileType targetFileType,
				String replacePattern, int options) {
			this(targetExtensions, targetFileType, replacePattern, replacePattern, TargetReplaceType.FULLPATH, null, options);
		}

		public ScopeTargetReplaceDefinitionDetail(ResourceType resourceType, String replacePattern, int options) {
			this(UpdateLinksParticipantHelper.toFileNamePatterns(resourceType), UpdateLinksParticipantHelper.getResourceTargetFileType(resourceType),
					replacePattern, replacePattern, TargetReplaceType.FULLPATH, null, options);
		}

		public ScopeTargetReplaceDefinitionDetail(String[] targetExtensions, TargetFileType targetFileType,
				String replacePattern, String searchPattern,
				TargetReplaceType replaceType, SimpleTargetReplaceDefinitionDetail[] targetSpecialReplaceDefinitions, int options) {
			super(replacePattern, searchPattern, replaceType, options);
			mTargetFileNamePatterns = targetExtensions;
			mTargetFileType = targetFileType;
			mFileTargetReplaceDefinitions = targetSpecialReplaceDefinitions;
		}

		/**
		 * Same as the constructor above, with the replace mask reused as the search mask.
		 */
		public ScopeTargetReplaceDefinitionDetail(String[] targetExtensions, TargetFileType targetFileType,
				String replacePattern, TargetReplaceType replaceType,
				SimpleTargetReplaceDefinitionDetail[] targetSpecialReplaceDefinitions, int options) {
			super(replacePattern, replacePattern, replaceType, options);
			mTargetFileNamePatterns = targetExtensions;
			mTargetFileType = targetFileType;
			mFileTargetReplaceDefinitions = targetSpecialReplaceDefinitions;
		}

		public String[] getTargetExtensions() {
			return mTargetFileNamePatterns;
		}

		public SimpleTargetReplaceDefinitionDetail[] getFileTargetReplaceDefinitions() {
			return mFileTargetReplaceDefinitions;
		}

		@Override
		public String toString() {
			return "TargetReplaceDefinition(TargetExtensions: " + String.valueOf(Arrays.asList(mTargetFileNamePatterns)) + super.toString() + ")";
		}

		public TargetFileType getTargetFileType() {
			return mTargetFileType;
		}
	}

	/**
	 * A matched file with the entries that accepted it. mItems starts empty and initFile fills it.
	 */
	static class TargetReplaceFileItems {
		public IFile mFile;
		public List<TargetReplaceDefinition> mItems = new ArrayList<>();

		@Override
		public String toString() {
			return "TargetReplaceFileItems(" + mFile + ", items: " + mItems + ")";
		}
	}

	/**
	 * Searches only mFileScope, ignoring the relative flag and any target globs.
	 */
	private class FileTextChangesCreator extends TextChangesCreator {
		private IFile mFileScope;

		public FileTextChangesCreator(Map<IFile, TextFileChange> changes, UpdateLinksPaths paths,
				SimpleTargetReplaceDefinitionDetail[] targetDetails, TargetFileType targetFileType,
				IFile fileScope) {
			super(changes, paths, targetDetails, targetFileType, null);
			mFileScope = fileScope;
		}

		@Override
		protected IStatus searchText(SimpleTargetReplaceDefinitionDetail targetDetail, TextSearchRequestor collector,
				Pattern searchFilePattern, boolean relativeSearch) {
			return TextSearchEngine.create().search(new IFile[] { mFileScope }, collector, searchFilePattern, null);
		}

	}

	/**
	 * Searches the given roots, limited to each detail's target globs.
	 */
	private class ScopeTextChangesCreator extends TextChangesCreator {
		protected IResource[] mRoots;

		public ScopeTextChangesCreator(Map<IFile, TextFileChange> changes, UpdateLinksPaths paths,
				ScopeTargetReplaceDefinitionDetail[] targetDetails, IResource[] roots, IProject destinationProject) {
			super(changes, paths, targetDetails, null, destinationProject);
			mRoots = roots;
		}

		@Override
		protected IStatus searchText(SimpleTargetReplaceDefinitionDetail targetDetail, TextSearchRequestor collector,
				Pattern searchFilePattern, boolean relativeSearch) throws CoreException {
			ScopeTargetReplaceDefinitionDetail scopeTarget = (ScopeTargetReplaceDefinitionDetail) targetDetail;
			String[] fileNamePatterns = scopeTarget.getTargetExtensions();
			IResource[] searchRoots;
			// A relative search ignores mRoots. It covers the element's project first and then
			// each project that references it, or the project alone when none does.
			if (relativeSearch) {
				IProject project = mElementResource.getProject();
				IProject[] referencedProjects = project.getReferencingProjects();
				if (referencedProjects != null && referencedProjects.length > 0) {
					IProject[] searchProjects = new IProject[referencedProjects.length + 1];
					searchProjects[0] = project;
					System.arraycopy(referencedProjects, 0, searchProjects, 1, referencedProjects.length);
					searchRoots = searchProjects;
				} else {
					searchRoots = new IResource[] { project };
				}
			} else {
				searchRoots = mRoots;
			}

			FileTextSearchScope scope = FileTextSearchScope.newSearchScope(searchRoots, fileNamePatterns, true);
			return TextSearchEngine.create().search(scope, collector, searchFilePattern, null);
		}

	}

	/**
	 * Shared logic that turns details into searches; each subclass decides where searchText looks.
	 */
	private abstract class TextChangesCreator {
		protected Map<IFile, TextFileChange> mChanges;
		protected UpdateLinksPaths mPaths;
		protected SimpleTargetReplaceDefinitionDetail[] mDetails;
		protected final TargetFileType mDefaultTargetFileType;
		private IProject mDestinationProject;

		public TextChangesCreator(Map<IFile, TextFileChange> changes, UpdateLinksPaths paths,
				SimpleTargetReplaceDefinitionDetail[] targetDetails, TargetFileType defaultTargetFileType,
				IProject destinationProject) {
			mChanges = changes;
			mPaths = paths;
			mDetails = targetDetails;
			mDefaultTargetFileType = defaultTargetFileType;
			mDestinationProject = destinationProject;
		}

		/**
		 * Compiles the regex text, so a malformed mask throws PatternSyntaxException here.
		 */
		protected IStatus searchText(SimpleTargetReplaceDefinitionDetail targetDetail, TextSearchRequestor collector,
				String searchFilePatternText, boolean relativeSearch) throws CoreException {
			Pattern searchFilePattern = Pattern.compile(searchFilePatternText);
			return searchText(targetDetail, collector, searchFilePattern, relativeSearch);
		}

		protected abstract IStatus searchText(SimpleTargetReplaceDefinitionDetail targetDetail,
				TextSearchRequestor collector,
				Pattern searchFilePattern, boolean relativeSearch) throws CoreException;

		/**
		 * For each detail, decodes the option bits into up to four calls of
		 * createTextChangesProcess. Each call is one combination of with or without extension and
		 * backslash or slash separators.
		 */
		void createTextChanges() throws CoreException {
			for (int iTarget = 0, sizeTarget = mDetails.length; iTarget < sizeTarget; iTarget++) {
				SimpleTargetReplaceDefinitionDetail detail = mDetails[iTarget];
				TargetFileType targetFileType = detail instanceof ScopeTargetReplaceDefinitionDetail
						? ((ScopeTargetReplaceDefinitionDetail) detail).getTargetFileType() : mDefaultTargetFileType;
				String replaceMask = detail.getReplacePattern();
				String searchMask = detail.getSearchPattern();

				boolean optionFilePathDelimiterBackslash;
				boolean optionFilePathDelimiterSlash;
				boolean optionFilenameWithExtension;
				boolean optionFilenameWithoutExtension;
				int targetOptions = detail.getOptions();

				// The without-extension pass is on when bit 2 is set or when neither extension bit
				// is set. So 3 turns on both passes, 1 only the with-extension pass, and 0 only
				// the without-extension pass.
				if ((targetOptions & ScopeTargetReplaceDefinitionDetail.OPTION_FILENAME_WITHOUT_EXTENSION) != 0) {
					optionFilenameWithoutExtension = true;
				} else if ((targetOptions & ScopeTargetReplaceDefinitionDetail.OPTION_FILENAME_BOTH_WITH_AND_WITHOUT_EXTENSION) == 0) {
					optionFilenameWithoutExtension = true;
				} else {
					optionFilenameWithoutExtension = false;
				}
				optionFilenameWithExtension = (targetOptions & ScopeTargetReplaceDefinitionDetail.OPTION_FILENAME_WITH_EXTENSION) != 0;

				// Backslash mode, which leaves names unchanged, is on when bit 8 is set or when
				// neither separator bit is set; slash mode needs bit 4. With 13 (1 + 4 + 8) both
				// modes run. The slash pass is then told to skip names with no '/', since such a
				// name would repeat the backslash pass's search.
				if ((targetOptions & ScopeTargetReplaceDefinitionDetail.OPTION_FILE_PATH_DELIMITER_BACKSLASH) != 0) {
					optionFilePathDelimiterBackslash = true;
				} else if ((targetOptions & ScopeTargetReplaceDefinitionDetail.OPTION_FILE_PATH_DELIMITER_SLASH_OR_BACKSLASH) == 0) {
					optionFilePathDelimiterBackslash = true;
				} else {
					optionFilePathDelimiterBackslash = false;
				}
				optionFilePathDelimiterSlash =
						(targetOptions & ScopeTargetReplaceDefinitionDetail.OPTION_FILE_PATH_DELIMITER_SLASH) != 0;

				// with extension
				if (optionFilenameWithExtension || !optionFilenameWithoutExtension) {
					// Since a cleared without flag implies bit 1 is set, this block runs exactly
					// when bit 1 is set.
					if (optionFilePathDelimiterBackslash) {
						createTextChangesProcess(detail, targetFileType, replaceMask, searchMask, false, false, false);
					}
					if (optionFilePathDelimiterSlash) {
						createTextChangesProcess(detail, targetFileType, replaceMask, searchMask, false, true,
								optionFilePathDelimiterBackslash);
					}
				}
				if (optionFilenameWithoutExtension) {
					if (optionFilePathDelimiterBackslash) {
						createTextChangesProcess(detail, targetFileType, replaceMask, searchMask, true, false, false);
					}
					if (optionFilePathDelimiterSlash) {
						createTextChangesProcess(detail, targetFileType, replaceMask, searchMask, true, true,
								optionFilePathDelimiterBackslash);
					}
				}
			}
		}

		/**
		 * One search pass. FULLPATH searches both absolute name variants and then the
		 * project-relative name; FILENAME_ONLY searches the bare name. A name that is equal before
		 * and after is skipped, so a pass that changes nothing adds no edits.
		 */
		private void createTextChangesProcess(SimpleTargetReplaceDefinitionDetail detail,
				TargetFileType targetFileType,
				String replaceMask, String searchMask, boolean filenameWithoutExtension, boolean filePathDelimiterSlash,
				boolean ignoreWhenFilenameDoesntContainsPathDelimiter) throws CoreException {
			// The without-extension pass takes its whole set of names from
			// getPathsWithoutExtension.
			UpdateLinksPaths paths = !filenameWithoutExtension ? mPaths : mPaths.getPathsWithoutExtension();
			TargetReplaceType replaceType = detail.getReplaceType();
			if (TargetReplaceType.FULLPATH.equals(replaceType)) {
				for (RootFolderType rootFolder : RootFolderType.values()) {
					String oldAbsoluteFileName;
					String newAbsoluteFileName;
					if (RootFolderType.DOUBLE_QUOTED.equals(rootFolder)) {
						oldAbsoluteFileName = paths.oldAbsoluteFileName;
						newAbsoluteFileName = paths.newAbsoluteFileName;
					} else {
						oldAbsoluteFileName = paths.oldAbsoluteFileNameWithLibFolder;
						newAbsoluteFileName = paths.newAbsoluteFileNameWithLibFolder;
					}
					// In slash mode, backslashes in both names become '/', so 'a\b.xml' becomes
					// 'a/b.xml'. When the skip flag is set, a name without a separator ends the
					// whole pass, including the relative search.
					if (filePathDelimiterSlash) {
						oldAbsoluteFileName = oldAbsoluteFileName.replace('\\', '/');
						newAbsoluteFileName = newAbsoluteFileName.replace('\\', '/');
						if (ignoreWhenFilenameDoesntContainsPathDelimiter
								&& !oldAbsoluteFileName.contains("/")) {
							// the file name has no path delimiter
							return;
						}
					} else {
						if (ignoreWhenFilenameDoesntContainsPathDelimiter
								&& !oldAbsoluteFileName.contains("\\")) {
							// the file name has no path delimiter
							return;
						}
					}
					// A null new name skips this variant. Otherwise the old name becomes an
					// XML-aware or quoted regex, and the new name is XML-escaped for XML targets,
					// before both go into the masks.
					if (newAbsoluteFileName != null) {
						if (!newAbsoluteFileName.equals(oldAbsoluteFileName)) {
							String oldAbsoluteFileNamePatternString = getFileNameForSearch(oldAbsoluteFileName,
									targetFileType);
							String newFileName = getFileNameForReplace(newAbsoluteFileName, targetFileType);
							String newAbsoluteText = MessageFormat.format(replaceMask, newFileName);
							String searchAbsoluteFilePatternText = MessageFormat.format(searchMask,
									oldAbsoluteFileNamePatternString);
							TextSearchRequestor collector = createTextSearchRequestor(mChanges, newAbsoluteText, paths,
									detail);
							searchText(detail, collector, searchAbsoluteFilePatternText,
									false);
						}
					}
				}
				IResource elementResource = mElementResource;
				IProject elementResourceProject = elementResource.getProject();
				// The relative pass runs when there is a new relative name and either it differs
				// from the old one or the destination project differs from the element's project.
				if (paths.newRelativeInProjectFileName != null &&
						((paths.newRelativeInProjectFileName != null && !paths.newRelativeInProjectFileName
								.equals(paths.oldRelativeInProjectFileName))
								|| (mDestinationProject != null && !mDestinationProject.equals(elementResourceProject)))) {
					String oldFileName = paths.oldRelativeInProjectFileName;
					String newFileName;
					// When the destination project differs, the absolute new name is written in
					// place of the relative one.
					if ((mDestinationProject != null && !mDestinationProject.equals(elementResourceProject))) {
						newFileName = paths.newAbsoluteFileName;
					} else {
						newFileName = paths.newRelativeInProjectFileName;
					}
					newFileName = getFileNameForReplace(newFileName, targetFileType);
					if (filePathDelimiterSlash) {
						newFileName = newFileName.replace('\\', '/');
						oldFileName = oldFileName.replace('\\', '/');
						if (ignoreWhenFilenameDoesntContainsPathDelimiter
								&& !oldFileName.contains("/")) {
							// the file name has no path delimiter
							return;
						}
					} else {
						if (ignoreWhenFilenameDoesntContainsPathDelimiter
								&& !oldFileName.contains("\\")) {
							// the file name has no path delimiter
							return;
						}
					}
					String oldRelativePatternFilename = getFileNameForSearch(oldFileName, targetFileType);
					String newRelativeText = MessageFormat.format(replaceMask, newFileName);
					String searchRelativeFilePatternText = MessageFormat.format(searchMask,
							oldRelativePatternFilename);
					TextSearchRequestor collectorRel = createTextSearchRequestor(mChanges, newRelativeText, paths,
							detail);
					// true makes ScopeTextChangesCreator search the element's project and its
					// referencing projects instead of the scope roots.
					searchText(detail, collectorRel, searchRelativeFilePatternText, true);
				}
				return;
			} else if (TargetReplaceType.FILENAME_ONLY.equals(replaceType)) {
				if (paths.newFileNameOnly != null &&
						!paths.newFileNameOnly
								.equals(paths.oldFileNameOnly)) {
					String oldFileNamePatternString = getFileNameForSearch(paths.oldFileNameOnly, targetFileType);
					String newFilename = getFileNameForReplace(paths.newFileNameOnly, targetFileType);
					String newFilenameText = MessageFormat.format(replaceMask, newFilename);
					String searchFilePatternText = MessageFormat.format(searchMask, oldFileNamePatternString);
					TextSearchRequestor collector = createTextSearchRequestor(mChanges, newFilenameText, paths,
							detail);
					searchText(detail, collector, searchFilePatternText, false);
				}
			}
		}
	}

	/**
	 * Builds a regex that matches the text whether or not its special XML characters are written
	 * as escapes. Null or empty text is returned unchanged. Text with no character for which
	 * XmlEscaper has escape patterns is quoted whole.
	 */
	public static String getSearchXMLPattern(String text) {
		if (StringUtilities.isEmpty(text)) {
			return text;
		}

		boolean simple = true;
		for (int i = 0, textLength = text.length(); i < textLength; i++) {
			if (XmlEscaper.getEscapePatterns(text.charAt(i)) != null) {
				simple = false;
				break;
			}
		}

		if (simple) {
			return Pattern.quote(text);
		} else {
			StringBuffer sbFinal = new StringBuffer(text.length() + 31);
			StringBuffer sbPart = new StringBuffer(text.length());
			// Otherwise each plain run is quoted, and each special character becomes a group of
			// its quoted alternatives joined by '|'. If '&' is such a character, 'a&b' gives
			// quote('a'), then the group of alternatives from getEscapePatterns('&'), then
			// quote('b'). A special first character produces an empty quoted run before its group,
			// which matches nothing extra.
			for (int i = 0, charCount = text.length(); i < charCount; i++) {
				char c = text.charAt(i);
				String[] escapePatterns = XmlEscaper.getEscapePatterns(c);
				if (escapePatterns != null) {
					String part = sbPart.toString();
					sbPart.setLength(0);
					part = Pattern.quote(part);
					sbFinal.append(part).append('(');
					for (int j = 0, patternCount = escapePatterns.length; j < patternCount; j++) {
						if (j > 0) {
							sbFinal.append("|");
						}
						String item = escapePatterns[j];
						item = Pattern.quote(item);
						sbFinal.append(item);
					}
					sbFinal.append(')');
				} else {
					sbPart.append(c);
				}
			}
			if (sbPart.length() > 0) {
				String part = sbPart.toString();
				part = Pattern.quote(part);
				sbFinal.append(part);
			}
			return sbFinal.toString();
		}
	}

	/**
	 * XML targets get the escape-tolerant pattern; JSON and null get a plain quoted literal.
	 */
	private static String getFileNameForSearch(String filename, TargetFileType targetFileType) {
		String result;
		if (targetFileType != null) {
			switch (targetFileType) {
			case XML:
				result = getSearchXMLPattern(filename);
				break;
			default:
				result = Pattern.quote(filename);
				break;
			}
		} else {
			result = Pattern.quote(filename);
		}
		return result;
	}

	/**
	 * Only XML targets get escaped replacement text; JSON and null keep the name as it is.
	 */
	private static String getFileNameForReplace(String filename, TargetFileType targetFileType) {
		String result = filename;
		if (targetFileType != null) {
			switch (targetFileType) {
			case XML:
				result = XmlEscaper.get().escape(filename);
				break;
			default:
				break;
			}
		}
		return result;
	}

	/**
	 * Turns each search match into a ReplaceEdit in the TextFileChange of the translated file. The
	 * change is kept in the shared map, so all matches in one file share one change.
	 */
	private class ParticipantTextSearchRequestor extends TextSearchRequestor {
		private final Map<IFile, TextFileChange> mChanges;
		private final String mReplaceText;
		private final RefactoringParticipant mRefactoringParticipant;
		private FileNameTranslator mFileNameTranslator;
		private UpdateLinksPaths mPaths;
		private SimpleTargetReplaceDefinitionDetail mTargetReplaceDefinitionDetail;

		private ParticipantTextSearchRequestor(Map<IFile, TextFileChange> changes, String replaceText,
				RefactoringParticipant refactoringParticipant,
				UpdateLinksPaths paths, SimpleTargetReplaceDefinitionDetail targetReplaceDefinition,
				FileNameTranslator fileNameTranslator) {
			mChanges = changes;
			mReplaceText = replaceText;
			mRefactoringParticipant = refactoringParticipant;
			mFileNameTranslator = fileNameTranslator;
			mPaths = paths;
			mTargetReplaceDefinitionDetail = targetReplaceDefinition;
		}

		@Override
		public boolean acceptPatternMatch(TextSearchMatchAccess matchAccess) throws CoreException {
			IFile matchAccessFile = matchAccess.getFile();
			IFile file = mFileNameTranslator.getFile(matchAccessFile);
			// Lookup order: the shared map, then a change the refactoring already holds for the
			// file, got through the participant, then a new UpdateLinksTextFileChange. Whichever
			// is found is stored in the map.
			TextFileChange textChange = mChanges.get(file);
			if (textChange == null) {
				textChange = (TextFileChange) mRefactoringParticipant.getTextChange(file);
				if (textChange == null) {
					textChange = new UpdateLinksTextFileChange(file.getFullPath().toString(), file);
					// A MultiTextEdit root lets later matches in the same file be added as
					// children.
					textChange.setEdit(new MultiTextEdit());
				}
				mChanges.put(file, textChange);
			}
			TextEdit edit = textChange.getEdit();

			int matchOffset = matchAccess.getMatchOffset();
			int matchLength = matchAccess.getMatchLength();

			// Replaces exactly the matched range with the formatted text. Edits in one file must
			// not overlap, or addChild throws MalformedTreeException.
			ReplaceEdit replaceEdit = new ReplaceEdit(matchOffset, matchLength, mReplaceText);
			edit.addChild(replaceEdit);
			// The change's root edit is registered under one group with the links-update name. The
			// first existing group is reused only when it carries that name; otherwise a new group
			// is added.
			TextEditChangeGroup[] textEditChangeGroups = textChange.getTextEditChangeGroups();
			String textEditGroupName = Messages.getString("RefactoringParticipant.MTextFilesLinksUpdate");
			TextEditGroup textEditGroup = null;
			if (textEditChangeGroups != null && textEditChangeGroups.length > 0) {
				TextEditChangeGroup textEditChangeGroup = textEditChangeGroups[0];
				TextEditGroup existingGroup = textEditChangeGroup.getTextEditGroup();
				if (textEditGroupName.equals(existingGroup.getName())) {
					textEditGroup = existingGroup;
					textEditGroup.addTextEdit(edit);
				}
			}

			if (textEditGroup == null) {
				textChange.addTextEditGroup(new TextEditGroup(textEditGroupName, edit));
			}

			// Nested details run inside the matched file. For example, after a data mapping's
			// reference to the old data model is found, its name and root-path attributes that
			// hold the old bare file name are rewritten too. This search runs once for every match
			// of the detail.
			if (mTargetReplaceDefinitionDetail instanceof ScopeTargetReplaceDefinitionDetail) {
				ScopeTargetReplaceDefinitionDetail scopeTargetReplaceDefinitionDetail = (ScopeTargetReplaceDefinitionDetail) mTargetReplaceDefinitionDetail;
				SimpleTargetReplaceDefinitionDetail[] fileTargetReplaceDefinitionDetails = scopeTargetReplaceDefinitionDetail
						.getFileTargetReplaceDefinitions();
				if (fileTargetReplaceDefinitionDetails != null && fileTargetReplaceDefinitionDetails.length > 0) {
					TargetFileType targetFileType = scopeTargetReplaceDefinitionDetail.getTargetFileType();
					searchTextChanges(file, mChanges, mPaths, fileTargetReplaceDefinitionDetails, targetFileType);
				}
			}

			return true;
		}
	}

	/**
	 * Identity mapping for moves and renames; copy searches override getFile to point at the copy.
	 */
	static class FileNameTranslator {
		public IFile getFile(IFile file) {
			return file;
		}
	}

	/**
	 * getFileDependents treats a null indexer as no dependents.
	 */
	private IModelSourceIndexer getIndexer() {
		return CommonPlugin.getInstance().getModelSourceIndexer();
	}

	/**
	 * Registers another copy refactoring to be asked for copy names. The set keeps an equal
	 * refactoring only once.
	 */
	public void addSubCopyRefactoring(CopyRefactoring copyRefactoring) {
		if (mSubCopyRefactorings == null) {
			mSubCopyRefactorings = new HashSet<CopyRefactoring>();
		}
		mSubCopyRefactorings.add(copyRefactoring);
	}
}
