/*
 * Checks that when an mtxz store's file refuses setContents, closing the store's output stream
 * fails with an IOException.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.dorrevia.mtext.docstore.content.Content;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

/**
 * Saving an mtxz template whose archive cannot be written tells the file buffer, so the
 * editor does not take the edits as saved.
 */
class MtxzStoreTest {

	@Test
	void failedArchiveWriteFailsTheSave() throws Exception {
		// The file answers getFullPath with a path ending in .mtxz and throws a CoreException from
		// setContents; every other call returns null.
		IFile file = (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				(proxy, method, args) -> {
					if (method.getName().equals("getFullPath"))
						return new Path("/p/t.mtxz");
					if (method.getName().equals("setContents"))
						throw new CoreException(new Status(IStatus.ERROR, "test", "disk full"));
					return null;
				});
		OutputStream out = new MtxzStore(file, new Content()).openOutputStream(0, null);
		// A minimal root element is written. The assertion then needs close to report the rejected
		// archive write as an IOException.
		out.write("<RootPart/>".getBytes("UTF-8"));

		assertThrows(IOException.class, out::close);
	}
}
