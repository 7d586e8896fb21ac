/*
 * Adds export options to the print configuration, all kept in the inherited key map: style sheet,
 * destination name, editor mode, an internal-structure flag, a slot for the exported document
 * structure and the requested pages. The getters for the structure and the pages turn several
 * stored value types into a single result type.
 */
package de.dorrevia.mtext.client.impl.server;

import de.dorrevia.mtext.clientserver.IExportDocumentConfiguration;
import de.dorrevia.mtext.editor.model.PageRange;

import java.awt.Point;

public class ExportDocumentConfiguration
    extends PrintConfiguration
    implements IExportDocumentConfiguration {
    public String getStyleSheet() {
        return getStringValue("stylesheet", null);
    }

    public void setStyleSheet(String value) {
        put("stylesheet", value);
    }

    public String getDestinationName() {
        return getStringValue("destinationName", null);
    }

    public void setDestinationName(String destination) {
        put("destinationName", destination);
    }

    /**
     * A stored StringBuilder is returned itself, so appends reach the stored value; a String is
     * wrapped in a new builder whose changes are not stored; other values give null.
     */
    public StringBuilder getDocumentStructureResult() {
        Object value = get("exportDocumentStructure");
        if(value instanceof StringBuilder)
            return (StringBuilder)value;
        if(value instanceof String) {
            return new StringBuilder((String)value);
        }
        else {
            return null;
        }
    }

    public void setDocumentStructureResult(StringBuilder result) {
        put("exportDocumentStructure", result);
    }

    /**
     * Converts the stored value into a PageRange: a String is parsed by PageRange, an Integer n
     * becomes PageRange(n, n), a Point p becomes PageRange(p.x, p.y), and int[] or Object[] values
     * are added one by one into an empty range, e.g. Integer 3 gives PageRange(3, 3). In an
     * Object[], elements that are neither Number nor Point are skipped; null or any other type
     * gives null.
     */
    public PageRange getRequestedPage() {
        Object value = get("requestedPage");
        if(value != null) {
            if(value instanceof String)
                return new PageRange((String)value);
            if(value instanceof Integer) {
                int page = ((Integer)value).intValue();
                return new PageRange(page,
                                     page);
            }
            if(value instanceof PageRange) {
                return (PageRange)value;
            }
            if(value instanceof int[]) {
                int pages[] = (int[])value;
                PageRange result = new PageRange("");
                for(int page : pages)
                    result = result.add(page, Integer.MAX_VALUE);

                return result;
            }
            if(value instanceof Object[]) {
                PageRange result = new PageRange("");
                Object pages[] = (Object[])value;
                for(Object object : pages) {
                    if(object instanceof Number) {
                        int p = ((Number)object).intValue();
                        result = result.add(p,
                                            Integer.MAX_VALUE);
                    }
                    if(object instanceof Point) {
                        Point d = (Point)object;
                        result = result.add(
                                new PageRange(d.x,
                                              d.y),
                                Integer.MAX_VALUE);
                    }
                }

                return result;
            }
            if(value instanceof Point) {
                Point p = (Point)value;
                return new PageRange(p.x,
                                     p.y);
            }
        }
        return null;
    }

    /**
     * The two setters store only an Integer or a PageRange, while getRequestedPage also reads the
     * other types.
     */
    public void setRequestedPage(Integer requestedPage) {
        put("requestedPage",
            requestedPage);
    }

    public void setRequestedPage(PageRange requestedPage) {
        put("requestedPage",
            requestedPage);
    }

    public void setEditorMode(boolean editorMode) {
        put("editorMode",
            editorMode);
    }

    public boolean isEditorMode() {
        return getBooleanValue("editorMode",
                               false);
    }

    public boolean isInternalExportDocumentStructure() {
        return getBooleanValue("internalExportDocumentStructure",
                               false);
    }

    public void setInternalExportDocumentStructure(boolean internal) {
        put("internalExportDocumentStructure",
            internal);
    }

}
