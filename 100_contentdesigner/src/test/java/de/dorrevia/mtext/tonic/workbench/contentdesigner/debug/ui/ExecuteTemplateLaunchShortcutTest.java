package de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.ui;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.junit.jupiter.api.Test;

/**
 * Run As from an editor: the template to launch is the file of the editor's input, also for an
 * editor that, as the Content Designer, answers no IEditorInput adapter (only IFile).
 */
class ExecuteTemplateLaunchShortcutTest {

	@Test
	void anEditorWithoutInputAdapterLaunchesTheFileOfItsInput() {
		ClassLoader loader = getClass().getClassLoader();
		IFile template = (IFile) Proxy.newProxyInstance(loader, new Class<?>[] { IFile.class }, (proxy, method, args) -> null);
		IFileEditorInput input = (IFileEditorInput) Proxy.newProxyInstance(loader, new Class<?>[] { IFileEditorInput.class },
			(proxy, method, args) -> "getFile".equals(method.getName()) ? template : null);
		IEditorPart designer = (IEditorPart) Proxy.newProxyInstance(loader, new Class<?>[] { IEditorPart.class },
			(proxy, method, args) -> switch (method.getName()) {
				case "getEditorInput" -> input;
				case "getAdapter" -> args[0] == IFile.class ? template : null;
				default -> null;
			});

		assertSame(template, new ExecuteTemplateLaunchShortcut().getLaunchableFile(designer));
	}
}
