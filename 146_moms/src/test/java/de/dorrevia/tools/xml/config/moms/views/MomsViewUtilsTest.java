/*
 * Checks that a resource change in a workbench page with no active editor finishes without calling
 * the editor update callback, using interface proxies instead of a running workbench.
 */
package de.dorrevia.tools.xml.config.moms.views;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.junit.jupiter.api.Test;

class MomsViewUtilsTest {

	/** An object of the interface whose methods answer from the given values (by method name), else null. */
	@SuppressWarnings("unchecked")
	private static <T> T answering(Class<T> type, Object... nameValuePairs) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			for (int i = 0; i < nameValuePairs.length; i += 2) {
				// Matches by method name only, so all overloads of a name share one answer.
				if (nameValuePairs[i].equals(method.getName())) {
					return nameValuePairs[i + 1];
				}
			}
			// Unlisted methods answer null, which a proxy cannot return for a primitive result, so
			// such methods must be listed.
			return null;
		});
	}

	@Test
	void resourceChangeWithoutActiveEditorUpdatesNothing() {
		IWorkbenchPage page = answering(IWorkbenchPage.class, "getActiveEditor", null);
		IWorkbenchPart view = answering(IWorkbenchPart.class, "getSite", answering(IWorkbenchPartSite.class, "getPage", page));
		IResourceChangeEvent event = answering(IResourceChangeEvent.class, "getDelta", answering(IResourceDelta.class));

		MomsViewUtils.updateUIOnResourceChange(event, view, editor -> fail("no editor to update"));
	}
}
