package de.dorrevia.moms.configuration.validator;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Resolver, der M/Text-URLs (mtx: bzw. \\) relativ zum Workbench-Projektverzeichnis sowie file:-URLs und
 * einfache Pfade auf Dateien aufloest.<br />
 */
public class WorkspaceUriResolver implements URIResolver {

	/**
	 * Name des Systemparameters, der auf das Root-Verzeichnis des Workbench-Projektes verweist.<br />
	 */
	private static final String SYS_PROP_WORKBENCH_PROJECT_FOLDER_NAME = "workbenchProjectFolderName"; //$NON-NLS-1$
	
	/**
	 * Instanziiert einen Resolver fuer den Verzeichniszugriff in der Workbench.<br />
	 */
	public WorkspaceUriResolver() {
		
	}
	
	@SuppressFBWarnings("SECPTI")
	@Override
	public Source resolve(String href, String base) throws TransformerException {
		String fileName;
		// The Java literal "\\\\" is two backslashes. Both this prefix and "mtx:" are resolved
		// against the workbench project folder.
		if (href.startsWith("mtx:") || href.startsWith("\\\\")) { //$NON-NLS-1$ //$NON-NLS-2$
			String workbenchProjectRootFolderName = System.getProperty(SYS_PROP_WORKBENCH_PROJECT_FOLDER_NAME);
			// Fails rather than falling back to a plain path when the property is missing or
			// empty.
			if (workbenchProjectRootFolderName == null || workbenchProjectRootFolderName.length() < 1) {
				throw new TransformerException("Resource '" + href + " is a M/Text URL, but system property " + SYS_PROP_WORKBENCH_PROJECT_FOLDER_NAME
						+ " specifing the workbench folder where this resource is stored is not set."); //$NON-NLS-1$ //$NON-NLS-2$
			}
			if (href.startsWith("mtx:")) { //$NON-NLS-1$
				// Example: "mtx:forms/a.xsl" with the folder "/ws/p" opens "/ws/p/forms/a.xsl".
				// substring(4) drops "mtx:", and substring(2) below drops the two backslashes.
				fileName = workbenchProjectRootFolderName + "/" + href.substring(4); //$NON-NLS-1$
			} else {
				fileName = workbenchProjectRootFolderName + "/" + href.substring(2); //$NON-NLS-1$
			}
		} else {
			if (href.startsWith("file:")) { //$NON-NLS-1$
				fileName = href.substring(5);
			} else {
				fileName = href;
			}
		}
		try {
			// The open stream goes to the caller inside the StreamSource and is not closed here.
			InputStream inputStream = new FileInputStream(fileName);
			StreamSource streamSource = new StreamSource(inputStream);
			return streamSource;
		} catch (Exception e) {
			throw new TransformerException("Error opening file '" + fileName + "'.", e); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

}
