/*
 * Collects the blocks placed on one page and keeps a reference to that page.
 */
package de.dorrevia.mtext.editor.view;

import java.util.ArrayList;

/**
 * A list of block objects connected with one page.  
 */
class PageBlockList extends ArrayList<StructureDescriptionViewVisitor.Block> {
    
    private static final long serialVersionUID = 5763786621757143892L;
    
    final StructureDescriptionViewVisitor.BlockPage blockPage;
    
    PageBlockList(StructureDescriptionViewVisitor.BlockPage page) {
        
        blockPage = page;

    }

    @Override
    public boolean add(StructureDescriptionViewVisitor.Block block) {
        // A block already flagged as added to a page is rejected with false, so it cannot join a
        // second list while the flag stays set.
        if (block.isAddedToPage()) {
            return false;
        }
        block.setAddedToPage(true);
        return super.add(block);
    }
    
    
    
}
