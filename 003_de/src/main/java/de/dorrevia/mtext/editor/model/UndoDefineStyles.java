/*
 * Snapshots the document's user-defined paragraph styles, their display infos and the section
 * layouts, and replays them on redo. Redo clears the styles, puts back every layout, and then
 * defines the styles parent-first. That order is "default" first, then repeated passes that define
 * each style whose parent is null or already defined, and finally any leftovers whose parent never
 * appears.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UndoDefineStyles extends AbstractUndoOperation {

    /**
     * Filled once in the constructor, in iterator order; redo never changes this list, so redo can
     * run again and again.
     */
    private final ArrayList<ParagraphStyle.ParagraphStyleValues> mStyles = new ArrayList<>();

    private ArrayList<SectionLayout> mLayouts;

    /**
     * Shallow HashMap clone of the caller's map, or null when none was given; null makes redo skip
     * the display infos.
     */
    private final Map<String, StyleDisplayInfo> mStyleDisplayNames;

    public UndoDefineStyles(boolean wasMTextSet, Iterator<ParagraphStyle> styles,
                            HashMap<String,StyleDisplayInfo> styleDisplayNames, SectionLayoutManager layoutManager) {
        super(wasMTextSet);
        while (styles.hasNext()) {
            final ParagraphStyle next = styles.next();
            // Built-in styles are not captured, so redo only redefines the others.
            if (next.isBuiltIn())
                continue;
            mStyles.add(new ParagraphStyle.ParagraphStyleValues(next));
        }
        mStyleDisplayNames = styleDisplayNames == null ? null : (Map<String, StyleDisplayInfo>) styleDisplayNames.clone();

        mLayouts = new ArrayList<>();
        // The list holds whatever objects this iterator yields; nothing is copied here.
        final Iterator<SectionLayout> itLayouts = layoutManager.getLayouts();
        while (itLayouts.hasNext()) {
            mLayouts.add(itLayouts.next());
        }
    }

    @Override
    public void executeRedo(Document doc) {
        doc.clearStyles();

        // Define the layouts first:
        final SectionLayoutManager docLayoutManager = doc.getSectionLayoutManager();
        for (SectionLayout next : mLayouts) {
            docLayoutManager.putLayout(next.getName(), next);
        }

        // Redo removes entries as it defines them, so it works on a copy and leaves mStyles whole
        // for a later redo.
        ArrayList<ParagraphStyle.ParagraphStyleValues> styles = (ArrayList<ParagraphStyle.ParagraphStyleValues>) mStyles.clone();

        // Handle the "default" style always first:
        for (int i = styles.size() - 1; i >= 0; i--) {
            // The loop runs backwards so that remove(i) never shifts an index not yet visited. The
            // match ignores case, so every entry named "Default" or "default" is defined here.
            final ParagraphStyle.ParagraphStyleValues next = styles.get(i);
            if ("default".equalsIgnoreCase(next.getName())) {
                doc.defineStyle(next);
                styles.remove(i);
            }
        }

        // Example: the list [B(parent default), A(parent B)]. Pass 1 visits A first, and its
        // parent B is missing, so it is skipped. B is then defined. Pass 2 defines A.
        while (!styles.isEmpty()) {
            boolean changed = false;
            for (int i = styles.size() - 1; i >= 0; i--) {
                final ParagraphStyle.ParagraphStyleValues next = styles.get(i);
                final String parentName = next.getParent();
                if (parentName == null || doc.getStyle(parentName) != null)  {
                    // Define a style without a parent or define a style if the
                    // parent is already defined :
                    changed = true;
                    doc.defineStyle(next);
                    styles.remove(i);
                }
            }

            // A pass that defined nothing means each remaining parent is missing, so defining them
            // all here and breaking ends the loop.
            if (!changed) {
                // Handle the remaining styles even if the parent wasn't found:
                for (int i = styles.size() - 1; i >= 0; i--) {
                    final ParagraphStyle.ParagraphStyleValues next = styles.get(i);
                    doc.defineStyle(next);
                    styles.remove(i);
                }
                break;
            }
        }

        // Display infos are set only after every style exists.
        if (mStyleDisplayNames != null) {
            for (Map.Entry<String, StyleDisplayInfo> entry : mStyleDisplayNames.entrySet()) {
                final String key = entry.getKey();
                doc.setStyleDisplayInfo(key, entry.getValue());
            }

        }
    }

    @Override
    public void executeUndo(Document doc) {
        // Only clears the styles; previously defined styles are not restored:
        doc.clearStyles();
    }

    @Override
    public int internalGetUndoGroup() {
        // Same value as UndoManager.UNDO_PARAGRAPH_PROPERTY_CHANGE.
        return 8;
    }

}
