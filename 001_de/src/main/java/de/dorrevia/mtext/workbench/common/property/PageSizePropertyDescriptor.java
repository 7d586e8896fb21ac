/*
 * Lets the user pick a standard page size from an editable combo box or type in a custom size.
 * Each label combines the size's MText name with its width and height. The constructor keeps a
 * label-to-size map so editorToProperty can resolve a chosen label directly. Typed text that
 * matches no label is parsed as the paperSize attribute of a SECTION command, and a private
 * handler captures the resulting page size. propertyToEditor shows known sizes by their label and
 * other sizes as a bare (width,height) pair.
 */
package de.dorrevia.mtext.workbench.common.property;

import de.dorrevia.mtext.editor.model.AbstractMTextDocumentSyntaxHandler;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.MTextCommand;
import de.dorrevia.mtext.editor.model.MTextDocumentSyntaxParser;
import de.dorrevia.mtext.editor.model.MTextFormatException;
import de.dorrevia.mtext.editor.model.PageSize;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.editor.ui.UI;
import de.dorrevia.mtext.util.source.ISyntaxElement;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides a combo box for selecting an MText standard page size.
 *
 */
public class PageSizePropertyDescriptor extends AbstractComboPropertyDescriptor implements IPropertyValueConverter {

    /**
     * Maps each formatted label back to its page size; the keys are built with formatPageSize so
     * they equal the combo entries exactly.
     */
    private final HashMap<String, PageSize> mLabels;

    public PageSizePropertyDescriptor(Object id, String displayName) {
        super(id, displayName, createLabels());
        mLabels = new HashMap<String, PageSize>();
        Iterator<PageSize> sizes = PageSize.list();
        while (sizes.hasNext()) {
            PageSize next = sizes.next();
            mLabels.put(formatPageSize(next), next);
        }
        // Editable so custom sizes can be typed in addition to the listed ones.
        setReadOnly(false);
    }

    private static String[] createLabels() {
        Iterator<PageSize> sizes = PageSize.list();
        // Sorted with the UI's lexical comparator; because it is a TreeSet, labels the comparator
        // treats as equal are kept only once.
        Set<String> names = new TreeSet<String>(UI.getInstance().getLexicalComparator());
        while (sizes.hasNext()) {
            PageSize next = sizes.next();
            names.add(formatPageSize(next));
        }
        return names.toArray(new String[names.size()]);
    }

    private static String formatPageSize(PageSize size) {
        return MessageFormat.format(
            "{0} - ({1},{2})",
            size.toMTextString(),
            new UnitValue(size.getWidth(), UnitValue.INTERNAL).toString(),
            new UnitValue(size.getHeight(), UnitValue.INTERNAL).toString());
    }

    @Override
    public Object propertyToEditor(ISyntaxElement syntaxElement, Object value) {
        if (value == null) {
            return "";
        }
        PageSize size = (PageSize) value;
        String label = formatPageSize(size);
        if (mLabels.containsKey(label)) {
            return label;
        } else {
            // Sizes without a standard label are shown as (width,height), and editorToProperty
            // then feeds that text back through the section parser.
            return MessageFormat.format(
                "({0},{1})",
                new UnitValue(size.getWidth(), UnitValue.INTERNAL).toString(),
                new UnitValue(size.getHeight(), UnitValue.INTERNAL).toString());
        }
    }

    @Override
    public Object editorToProperty(ISyntaxElement syntaxElement, Object value) {
        PageSize result = mLabels.get(value);
        // A null value returns null. Unmatched text goes to the parser, and a parse error is
        // swallowed, so the result is whatever page size the handler captured, possibly null.
        if (result == null && value != null) {
            // parse a custom size through a section command
            Handler handler = new Handler();
            MTextDocumentSyntaxParser parser = new MTextDocumentSyntaxParser(handler);
            try {
                parser.parseCommand(MTextCommand.SECTION, ".SECTION paperSize=" + value.toString());
            } catch (MTextFormatException e) {
                // ignore
            }
            result = handler.getPageSize();
        }
        return result;
    }

    /**
     * Syntax handler that returns lines without variable substitution and records the page size
     * found in the parsed section properties.
     */
    private static class Handler extends AbstractMTextDocumentSyntaxHandler {
        PageSize mPageSize;

        @Override
        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException {
            return line;
        }

        @Override
        public void handleSection(PropertyValues props) {
            mPageSize = props.getValue(DocumentSectionProperty.PAGE_SIZE, false);
        }

        public PageSize getPageSize() {
            return mPageSize;
        }
    }

}
