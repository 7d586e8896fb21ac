/*
 * Tracks one duplicate definition, identified by its alias, and produces the duplicate pages it
 * creates for each bound target alias. The constructor builds one per-target accumulator, with one
 * page list per requested copy and at least one. For each source page, getDuplicatePages clones it
 * into a template and attaches the enabled replaces that address this duplicate. It then appends
 * one further clone per copy and returns the growing flattened list. resetDuplicatePages empties
 * an accumulator again. Pages are produced only while the inherited status is 1.
 */
package de.dorrevia.moms.client.ocl.converter;

import de.dorrevia.moms.controljob.model.Page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuplicateContainer extends StatusContainer {
    private final String duplicateId;

    /**
     * Aliases of all targets the duplicates will be added to.
     */
    private final List<String> targetAliases = new ArrayList<>();


    /**
     * Per-target accumulator. pageSets holds one list per copy; duplicatePages is the flattened
     * list handed to callers, cleared and refilled in place on every call.
     */
    private class TargetAliasPageSets {
        private String targetAlias;
        private List<List<Page>> pageSets = new ArrayList<>();
        private List<Page> duplicatePages = new ArrayList<>();

        private TargetAliasPageSets(int duplicateCount, String targetAlias) {
            this.targetAlias = targetAlias;
            for (int i = 0; i < duplicateCount; i++) pageSets.add(new ArrayList<Page>());
        }

        private void resetDuplicatePages() {
            duplicatePages.clear();
            for (List<Page> duplicatePageSet : pageSets) duplicatePageSet.clear();
        }

        public List<Page> getDuplicatePages(Page page, Collection<StatusContainer> pageOpContainers) {
            // With no page, or a status other than 1, nothing is added and the same previously
            // returned list instance comes back.
            if (page == null || getStatus() != 1) return duplicatePages;
            Page duplicatePageTemplate = page.clonePage();
            // add all enabled replaces for this duplicate to the page of the duplicate
            addReplaces(duplicatePageTemplate, pageOpContainers);
            // Example: two copies, duplicate alias D, target T, source page id 5 gives ids
            // Dup_D_No_1_SrcPageId_5_target_T and Dup_D_No_2_SrcPageId_5_target_T, both marked as
            // duplicates.
            for (int i = 0; i < pageSets.size(); i++) {
                Page duplicatePage = duplicatePageTemplate.clonePage();
                duplicatePage.setPageId("Dup_" + duplicateId + "_No_" + (i + 1) + "_SrcPageId_" + duplicatePageTemplate.getPageId() + "_target_" + targetAlias);
                duplicatePage.setDuplicate(true);
                pageSets.get(i).add(duplicatePage);
            }
            // Flattening goes copy by copy. With two copies and source pages 5 then 6, the order
            // is copy 1 of 5, copy 1 of 6, copy 2 of 5, copy 2 of 6.
            duplicatePages.clear();
            for (List<Page> duplicatePageSet : pageSets) {
                for (Page duplicatePage : duplicatePageSet) duplicatePages.add(duplicatePage);
            }
            return duplicatePages;
        }

        /**
         * Replaces are added to the template before cloning, so every copy carries the same
         * replace elements.
         */
        private void addReplaces(Page page, Collection<StatusContainer> pageOpContainers) {
            for (StatusContainer statusContainer : pageOpContainers) {
                // Only replace containers with a nonzero status whose alias list contains this
                // duplicate's alias contribute.
                if (statusContainer instanceof ReplaceContainer && statusContainer.getStatus() != 0) {
                    ReplaceContainer replaceContainer = (ReplaceContainer) statusContainer;
                    if (replaceContainer.getTargetOrDupAliases().contains(getDuplicateId())) page.getControlElements().add(replaceContainer.getReplace());
                }
            }
        }
    }

    private Map<String, TargetAliasPageSets> targetAliasPageSetMap = new HashMap<>();

    public DuplicateContainer(String alias, Integer requestedDuplicateCount, List<String> targetAliases) {
        duplicateId = alias;
        this.targetAliases.addAll(targetAliases);
        int duplicateCount = 1;
        // A null, zero, negative or 1 request all yield one copy; 3 yields three lists per target.
        if (requestedDuplicateCount != null && requestedDuplicateCount > 1) duplicateCount = requestedDuplicateCount;
        // A target alias listed twice gets a single map entry but stays twice in targetAliases.
        for (String targetAlias : targetAliases) targetAliasPageSetMap.put(targetAlias, new TargetAliasPageSets(duplicateCount, targetAlias));
    }

    public String getDuplicateId() {
        return duplicateId;
    }

    public List<String> getTargetAliases() {
        return targetAliases;
    }

    public void resetDuplicatePages(String targetAlias) {
        TargetAliasPageSets targetAliasPageSets = targetAliasPageSetMap.get(targetAlias);
        if (targetAliasPageSets != null) targetAliasPageSets.resetDuplicatePages();
    }

    /**
     * An unknown target alias yields a new empty list, never null.
     */
    public List<Page> getDuplicatePages(Page page, String targetAlias, Collection<StatusContainer> pageOpContainers) {
        TargetAliasPageSets targetAliasPageSets = targetAliasPageSetMap.get(targetAlias);
        if (targetAliasPageSets != null) return targetAliasPageSets.getDuplicatePages(page, pageOpContainers);
        else return new ArrayList<>();
    }

    @Override
    public void commitPage() {
        super.commitPage();
    }
}
