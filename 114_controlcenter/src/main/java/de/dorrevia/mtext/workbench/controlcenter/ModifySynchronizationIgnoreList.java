/*
 * Declares a contribution item that adds nothing to ContributionItem and can be built with or
 * without an id.
 */
package de.dorrevia.mtext.workbench.controlcenter;

import org.eclipse.jface.action.ContributionItem;

public class ModifySynchronizationIgnoreList extends ContributionItem {

    public ModifySynchronizationIgnoreList() {
    }

    public ModifySynchronizationIgnoreList(String id) {
        super(id);
    }
}
