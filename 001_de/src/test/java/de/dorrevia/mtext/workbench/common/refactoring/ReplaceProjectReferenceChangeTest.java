package de.dorrevia.mtext.workbench.common.refactoring;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

/**
 * A change with its project and both names set is valid: the refactoring framework gets an OK
 * status from it.
 */
class ReplaceProjectReferenceChangeTest {

    @Test
    void changeWithAllFieldsSetIsValid() throws Exception {
        IProject project = (IProject) Proxy.newProxyInstance(IProject.class.getClassLoader(),
                new Class<?>[] { IProject.class }, (proxy, method, args) -> null);

        ReplaceProjectReferenceChange change = new ReplaceProjectReferenceChange(project, "Old", "New");

        assertTrue(change.isValid(new NullProgressMonitor()).isOK());
    }
}
