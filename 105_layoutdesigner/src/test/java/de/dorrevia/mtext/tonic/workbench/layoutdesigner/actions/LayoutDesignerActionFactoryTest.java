package de.dorrevia.mtext.tonic.workbench.layoutdesigner.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;

import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchWindow;
import org.junit.jupiter.api.Test;

/**
 * The retarget actions that the layout designer's Arrange menu shows carry the text of their
 * resource key, not their internal id.
 */
class LayoutDesignerActionFactoryTest {

	@Test
	void actionTextComesFromItsResourceKey() {
		IPartService partService = (IPartService) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IPartService.class }, (proxy, method, args) -> null);
		IWorkbenchWindow window = (IWorkbenchWindow) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IWorkbenchWindow.class },
				(proxy, method, args) -> "getPartService".equals(method.getName()) ? partService : null);

		assertEquals("Bring to front", LayoutDesignerActionFactory.BRING_TO_FRONT.create(window).getText());
	}
}
