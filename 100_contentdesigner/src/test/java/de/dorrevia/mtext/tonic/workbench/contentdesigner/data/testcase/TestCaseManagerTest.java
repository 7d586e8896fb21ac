package de.dorrevia.mtext.tonic.workbench.contentdesigner.data.testcase;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dorrevia.mtext.tonic.testcase.TestCase;
import de.dorrevia.mtext.tonic.testcase.TestCases;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.junit.jupiter.api.Test;

/**
 * Saving the test cases of a template: when the test cases file can't be written, the test cases
 * stay dirty, so the editor still asks to save them and they are not lost on close. The editor is
 * made without its constructor and answers only what the manager asks of it.
 */
class TestCaseManagerTest {

	private static IFile sTemplate;

	@Test
	void aTestCasesFileThatCannotBeWrittenLeavesTheTestCasesDirty() throws Exception {
		ClassLoader loader = getClass().getClassLoader();
		IFile testCasesFile = (IFile) Proxy.newProxyInstance(loader, new Class<?>[] { IFile.class },
			(proxy, method, args) -> switch (method.getName()) {
				case "exists" -> false;
				case "create" -> throw new CoreException(Status.error("The file is read-only."));
				default -> null;
			});
		IFolder folder = (IFolder) Proxy.newProxyInstance(loader, new Class<?>[] { IFolder.class },
			(proxy, method, args) -> "getFile".equals(method.getName()) ? testCasesFile : null);
		sTemplate = (IFile) Proxy.newProxyInstance(loader, new Class<?>[] { IFile.class },
			(proxy, method, args) -> switch (method.getName()) {
				case "getName" -> "letter.xml";
				case "getParent" -> folder;
				default -> null;
			});
		Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		unsafe.setAccessible(true);
		ContentDesigner editor = (ContentDesigner) ((sun.misc.Unsafe) unsafe.get(null)).allocateInstance(TemplateEditor.class);

		TestCaseManager manager = new TestCaseManager(editor);
		TestCases testCases = new TestCases.Builder().getBuiltInstance();
		testCases.createDefaultTestCase();
		Field field = TestCaseManager.class.getDeclaredField("mTestCases");
		field.setAccessible(true);
		field.set(manager, testCases);
		manager.setDirty(true);

		manager.save(new NullProgressMonitor(), new TestCase().createDefaultRoot());

		assertTrue(manager.isDirty());
	}

	/** A content designer on a template that allows test cases. */
	private static final class TemplateEditor extends ContentDesigner {
		@Override
		public boolean allowTestCases() {
			return true;
		}

		@Override
		public IFile getCurrentTemplateFile() {
			return sTemplate;
		}

		@Override
		public void fireDirtyPropertyChange() {
		}
	}
}
