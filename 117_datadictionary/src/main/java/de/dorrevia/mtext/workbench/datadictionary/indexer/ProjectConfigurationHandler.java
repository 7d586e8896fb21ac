package de.dorrevia.mtext.workbench.datadictionary.indexer;

import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.nature.MTextCompiler;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * Handles project configuration files.
 *
 */
public class ProjectConfigurationHandler extends AbstractLineSourceHandler implements SourceParserHandler {

	private static final String IMAGE_TAG_OPEN = "<image>"; //$NON-NLS-1$

	private static final String IMAGE_TAG_CLOSE = "</image>"; //$NON-NLS-1$

	private static final String ICON_TAG_OPEN = "<icon>"; //$NON-NLS-1$

	private static final String ICON_TAG_CLOSE = "</icon>"; //$NON-NLS-1$

	private static final String TEST_TAG_OPEN = "<testDocument>"; //$NON-NLS-1$

	private static final String TEST_TAG_CLOSE = "</testDocument>"; //$NON-NLS-1$

	private final AbstractModelDependenciesHandler mIndexer;

	/**
	 * Default constructor.
	 * 
	 * @param indexer indexer that is filled with the dependencies.
	 */
	public ProjectConfigurationHandler(AbstractModelDependenciesHandler indexer) {
		mIndexer = indexer;
	}

	@Override
	public boolean canHandle(IFile source, MTextCompiler.ChangeType changeType) {
		// Accepts project configuration files only, whatever the change type.
		return WorkbenchResourceType.PROJECT_CONFIGURATION.equals(WorkbenchResourceType.getResourceType(source));
	}

	@Override
	public void prepare(IFile source) throws CoreException {
		mIndexer.prepare(source);
	}

	@Override
	public void handleLine(String line, int lineNumber, int lineOffset, int lineLength) {
		// search: <template path="" expression=""/> and images
		for (int pos = line.indexOf("<template "); pos > -1; pos = line.indexOf("<template ", pos + 1)) { //$NON-NLS-1$ //$NON-NLS-2$
			// Only the first quoted value after expression= is taken. For example, <template
			// path="a" expression="b.c"/> yields b.c.
			int expr = line.indexOf("expression=", pos); //$NON-NLS-1$
			if (expr > -1) {
				int l = line.indexOf("\"", expr); //$NON-NLS-1$
				if (l > -1) {
					int r = line.indexOf("\"", l + 1); //$NON-NLS-1$
					if (r > -1) {
						String template = line.substring(l + 1, r);
						// dependency
						if (!StringUtilities.isEmptyWithIgnoreWhiteSpace(template)) {
							// add the reference
							ResourceType type = WorkbenchResourceType.getResourceType(new Path(template)).getResourceType();
							// The resource type is derived from the template path.
							mIndexer.addModelReference(lineNumber, lineOffset, lineLength, type, template, line);
						}
					}
				}
			}
		}
		// Icon and image values are always typed IMAGE. For test documents, null makes
		// searchImageTag derive the type from the extension.
		searchImageTag(ICON_TAG_OPEN, ICON_TAG_CLOSE, line, lineNumber, lineOffset, lineLength, ResourceType.IMAGE);
		searchImageTag(IMAGE_TAG_OPEN, IMAGE_TAG_CLOSE, line, lineNumber, lineOffset, lineLength, ResourceType.IMAGE);
		searchImageTag(TEST_TAG_OPEN, TEST_TAG_CLOSE, line, lineNumber, lineOffset, lineLength, null);
	}

	/**
	 * Searches for a specific tag and extracts the value of the tag.
	 * 
	 * @param openTag opening tag.
	 * @param closeTag closing tag.
	 * @param line line to search.
	 * @param lineNumber line number of line.
	 * @param lineOffset offset of line.
	 * @param lineLength length of line.
	 * @param resourceType resource type of found resource (evaluated if not given).
	 */
	private void searchImageTag(String openTag, String closeTag, String line, int lineNumber, int lineOffset, int lineLength,
		ResourceType resourceType) {
		// Restarting at pos + 1 finds several tags on one line.
		for (int pos = line.indexOf(openTag); pos > -1; pos = line.indexOf(openTag, pos + 1)) {
			int end = line.indexOf(closeTag, pos + openTag.length());
			// The close tag must come after the open tag. A value without a close tag on the same
			// line is skipped.
			if (end > pos) {
				String icon = line.substring(pos + openTag.length(), end).trim();
				if (icon.length() > 0) {
					ResourceType type = resourceType;
					if (type == null) {
						String file;
						String ext;
						// Splits at the first dot. For example, "a.b.c" gives file "a" and
						// extension "b.c".
						int idx = icon.indexOf('.');
						if (idx > -1) {
							file = icon.substring(0, idx);
							ext = icon.substring(idx + 1);
						} else {
							file = icon;
							ext = ""; //$NON-NLS-1$
						}

						WorkbenchResourceType wrt = WorkbenchResourceType.getResourceType(file, ext);
						if (wrt != null) {
							type = wrt.getResourceType();
						}
						// Unknown extensions fall back to GENERIC.
						if (type == null) {
							type = ResourceType.GENERIC;
						}
					}
					// The reported position is that of the whole line, not of the value inside the
					// tag.
					mIndexer.addModelReference(lineNumber, lineOffset, lineLength, type, icon, line);
				}
			}
		}
	}

	@Override
	public void finish() throws CoreException, IOException {
		mIndexer.finish();
	}

}
