/*
 * Answers expression-framework property tests on folder receivers. A receiver that is not a
 * Folder, or a property other than name, rename, remove and parentname, gives false. name and
 * parentname compare the folder's or its parent's name with expectedValue. rename and remove
 * decide from the folder's ancestry whether a SystemFolder may be changed, while a folder that is
 * not a SystemFolder passes both.
 */
package de.dorrevia.mtext.workbench.controlcenter.property;

import de.dorrevia.mtext.api.AbstractFolder;
import de.dorrevia.mtext.api.Folder;
import de.dorrevia.mtext.internalapi.activation.SystemFolder;

import org.eclipse.core.expressions.PropertyTester;

/**
 * Performs several checks on a folder object.
 */
public class FolderPropertyTester extends PropertyTester {

    /**
     * @see org.eclipse.core.expressions.IPropertyTester#test(java.lang.Object, java.lang.String, java.lang.Object[],
     *      java.lang.Object)
     */
    @Override
    public boolean test(Object receiver, String property, Object[] args, Object expectedValue) {

        if (!(receiver instanceof Folder)) {
            return false;
        }
        Folder folder = (Folder) receiver;

        if ("name".equals(property)) { //$NON-NLS-1$
            // Uses String.equals, so an expectedValue that is not an equal String gives false.
            return folder.getName().equals(expectedValue);
        }

        // Only personal and group folders are allowed to rename
        if ("rename".equals(property)) { //$NON-NLS-1$
            // Only the direct parent is checked, by a prefix of its qualified name; a parent at
            // \kwsystem\favourites\Group\Sales passes, and a SystemFolder without a parent fails.
            if (folder instanceof SystemFolder) {
                AbstractFolder parentFolder = folder.getParentFolder();
                if (parentFolder != null
                        && (parentFolder.getQualifiedName().startsWith("\\kwsystem\\favourites\\Group") || parentFolder.getQualifiedName() //$NON-NLS-1$
                                .startsWith("\\kwsystem\\favourites\\Personal"))) //$NON-NLS-1$
                {
                    return true;
                } else {
                    return false;
                }
            } else {
                return true;
            }
        }

        // Only personal and group folders are allowed to remove
        if ("remove".equals(property)) { //$NON-NLS-1$
            // Unlike rename, walks every ancestor up to the root and accepts as soon as any one is
            // simply named Group or Personal, wherever it sits in the path.
            if (folder instanceof SystemFolder) {
                AbstractFolder parentFolder = folder.getParentFolder();
                while (parentFolder != null) {
                    if ("Group".equals(parentFolder.getName())) { //$NON-NLS-1$
                        return true;
                    }
                    if ("Personal".equals(parentFolder.getName())) { //$NON-NLS-1$
                        return true;
                    }
                    parentFolder = parentFolder.getParentFolder();
                }
                return false;
            } else {
                return true;
            }
        }

        if ("parentname".equals(property)) { //$NON-NLS-1$
            AbstractFolder parentFolder = folder.getParentFolder();
            // A folder without a parent never matches.
            return parentFolder != null ? parentFolder.getName().equals(expectedValue) : false;
        }

        return false;
    }
}
