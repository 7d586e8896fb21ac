/*
 * Answers the ignored property for workspace resources. The result equals expectedValue read as a
 * boolean when the resource's project-relative path matches an expression in its project's
 * synchronization ignore list, and is its negation otherwise; an empty or missing list or a
 * non-resource receiver counts as not ignored.
 */
package de.dorrevia.mtext.workbench.controlcenter.property;

import de.dorrevia.mtext.workbench.common.util.SynchronizationIgnoreListUtil;

import java.util.List;

import org.eclipse.core.expressions.PropertyTester;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;

public class IgnoreListChecker extends PropertyTester {
    public IgnoreListChecker() {
        super();
    }

    /**
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[], java.lang.Object)
     */
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {
        // Boolean.valueOf gives true only for the text true in any letter case, so any other
        // expectedValue counts as false.
        boolean expected = Boolean.valueOf(expectedValue.toString());

        if ("ignored".equals(property) && receiver instanceof IResource) { //$NON-NLS-1$
            List<String> ignoreList = SynchronizationIgnoreListUtil.INSTANCE.getIgnoreList(((IResource) receiver).getProject());
            if (ignoreList == null || ignoreList.isEmpty()) {
                return !expected;
            } else {
                IPath path = ((IResource) receiver).getProjectRelativePath();
                // The string handed to match uses the operating system's path separator.
                String pathStr = path.toOSString();

                for (String expression : ignoreList) {
                    if (SynchronizationIgnoreListUtil.INSTANCE.match(expression, pathStr)) {
                        return expected;
                    }
                }
            }
        }

        return !expected;
    }
}
