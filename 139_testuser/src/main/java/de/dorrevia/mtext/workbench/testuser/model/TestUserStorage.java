/*
 * Loads and saves the whole TestUserList as one XML file at /Configuration/TestUsers.xml in the
 * workspace, using JAXB. getXMLFile supplies the workspace handle and refreshes it first, so
 * loadUserList and storeUserList both see changes made on disk outside the workspace. JAXB errors
 * become IllegalStateException, while workspace errors surface as CoreException.
 */
package de.dorrevia.mtext.workbench.testuser.model;

import de.dorrevia.mtext.editor.util.ByteArrayInputOutputStream;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Marshaller;
import jakarta.xml.bind.Unmarshaller;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

public class TestUserStorage {
	public static final String TESTUSER_INDEX_FILE = "/Configuration/TestUsers.xml";

	/**
	 * The handle may point at a file that does not exist yet, so callers check exists()
	 * themselves.
	 */
	public static IFile getXMLFile() throws CoreException {
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		Path path = new Path(TESTUSER_INDEX_FILE);
		IFile file = root.getFile(path);
		boolean synced = file.isSynchronized(IResource.DEPTH_ONE);
		if (!synced) {
			// Refreshing makes exists() and getContents() agree with the file system.
			file.refreshLocal(IResource.DEPTH_ZERO, null);
		}
		return file;
	}

	public static TestUserList loadUserList() throws CoreException {
		try {
			JAXBContext jc = JAXBContext.newInstance(TestUserList.class);
			Unmarshaller unmarshaller = jc.createUnmarshaller();

			IFile xmlFile = getXMLFile();
			if (xmlFile.exists()) {
				InputStream contents = xmlFile.getContents();
				try {
					return (TestUserList) unmarshaller.unmarshal(contents);
				} finally {
					try {
						// Close failures are ignored, because the list has already been read or
						// the unmarshal error is already propagating.
						contents.close();
					} catch (IOException e) {
					}
				}
			} else {
				// A missing file means there are no users yet, so an empty list with no current
				// user is returned.
				return new TestUserList();
			}

		} catch (JAXBException jaxbe) {
			throw new IllegalStateException(jaxbe);
		}
	}

	public static void storeUserList(TestUserList userList)
			throws CoreException {
		try {
			JAXBContext jc = JAXBContext.newInstance(userList.getClass());
			Marshaller marshaller = jc.createMarshaller();

			IFile xmlFile = getXMLFile();

			ByteArrayInputOutputStream stream = new ByteArrayInputOutputStream();

			// The list is marshalled into memory first, so setContents or create receives a
			// complete document.
			marshaller.marshal(userList, stream);

			ByteArrayInputStream inputStream = stream.toInputStream();

			if (xmlFile.exists()) {
				// KEEP_HISTORY records the previous contents in the workspace local history.
				xmlFile.setContents(inputStream, IResource.KEEP_HISTORY, null);
			} else {
				xmlFile.create(inputStream, IResource.KEEP_HISTORY, null);
			}

		} catch (JAXBException jaxbe) {
			throw new IllegalStateException(jaxbe);
		}

	}

}
