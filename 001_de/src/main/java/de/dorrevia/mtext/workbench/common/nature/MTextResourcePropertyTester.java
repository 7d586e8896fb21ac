/*
 * Evaluates a menu property for a selected container. The result is false unless the container's
 * project is accessible and has the M/TEXT nature, and true otherwise. The one exception is the
 * projectName property, which compares the project name with a non-empty expected value, inverted
 * when the first argument is "not".
 */
package de.dorrevia.mtext.workbench.common.nature;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * Modifies menu items (especially popup menus) of resources depending on
 * whether the selected resource belongs to a M/TEXT project ({@link MTextNature}
 * ) or not.
 * 
 */
public class MTextResourcePropertyTester extends PropertyTester {

    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // Plain files fail the test, while projects and folders go on to be checked through their
        // project.
        if (!(receiver instanceof IContainer)) {
            return false;
        }
        IProject project = ((IResource) receiver).getProject();
        if (project.isAccessible() == false) {
            return false;
        }
        try {
            if (!project.hasNature("de.dorrevia.mtext.workbench.common.MTextNature")) {
                return false;
            }
        } catch (CoreException ex) {
            // A failed nature lookup counts as not an M/TEXT project.
            return false;
        }

        if ("projectName".equals(property)) {
            if (expectedValue != null && expectedValue.toString().length() > 0) {
                boolean result = project.getName().equals(expectedValue);
                // For example, project "Alpha" with expected value "Alpha" gives true, and with
                // args ["not"] gives false.
                if (args.length > 0 && "not".equals(args[0])) {
                    result = !result;
                }
                return result;
            }
        }

        // Also reached for projectName with an empty or null expected value, which then checks
        // only the nature.
        return true;
    }

}
