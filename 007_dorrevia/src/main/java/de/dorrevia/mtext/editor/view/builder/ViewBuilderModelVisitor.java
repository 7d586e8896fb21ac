/*
 * Turns a model traversal into builder calls: each element start adds a child builder under the
 * current one and makes it current. Each element end finishes the current builder and returns to
 * its parent. The current builder therefore follows the depth of the visit, and starts and ends
 * must pair up. Document start and end do nothing here, so a visitor built on an existing builder
 * attaches the visited part beneath that builder.
 */
package de.dorrevia.mtext.editor.view.builder;

import de.dorrevia.mtext.editor.model.AbstractDocumentElement;
import de.dorrevia.mtext.editor.model.Document;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.ElementIndexAwareModelVisitor;
import de.dorrevia.mtext.editor.model.Image;
import de.dorrevia.mtext.editor.model.ModelVisitorException;
import de.dorrevia.mtext.editor.model.ModelVisitorResult;
import de.dorrevia.mtext.editor.model.Paragraph;
import de.dorrevia.mtext.editor.model.Table;
import de.dorrevia.mtext.editor.model.TableCell;
import de.dorrevia.mtext.editor.model.TableRow;

public class ViewBuilderModelVisitor implements ElementIndexAwareModelVisitor {

    /**
     * Current position in the builder tree; it is null until set by the constructor or by a
     * subclass's document start.
     */
    protected ViewBuilder mViewBuilder;
    /**
     * The last index passed to setVisitedElementIndex, which the next add receives as the child's
     * element index.
     */
    private int mElementIndex;

    public ViewBuilderModelVisitor() {
    }

    public ViewBuilderModelVisitor(ViewBuilder viewBuilder) {
        mViewBuilder = viewBuilder;
    }

    protected ModelVisitorResult handleElementStart(AbstractDocumentElement element) throws ModelVisitorException {
        // add returns the new child builder, which replaces the current one so that nested
        // elements land beneath it.
        mViewBuilder = mViewBuilder.add(element, mElementIndex);
        return ModelVisitorResult.CONTINUE;
    }

    protected ModelVisitorResult handleElementEnd(AbstractDocumentElement element) throws ModelVisitorException {
        mViewBuilder.finish();
        // After the outermost end this is the builder's parent, which is null for the root
        // DocumentViewBuilder.
        mViewBuilder = mViewBuilder.getParent();

        return ModelVisitorResult.CONTINUE;
    }

    @Override
    public ModelVisitorResult handleDocumentStart(Document document) throws ModelVisitorException {
        return ModelVisitorResult.CONTINUE;
    }

    @Override
    public ModelVisitorResult handleDocumentEnd(Document document, ModelVisitorResult currentResult) throws ModelVisitorException {
        return ModelVisitorResult.CONTINUE;
    }

    @Override
    public ModelVisitorResult handleDocumentSectionStart(DocumentSection section) throws ModelVisitorException {
        return handleElementStart(section);
    }

    @Override
    public ModelVisitorResult handleDocumentSectionEnd(DocumentSection section, ModelVisitorResult currentResult) throws ModelVisitorException {
        return handleElementEnd(section);
    }

    @Override
    public ModelVisitorResult handleImageStart(Image image) throws ModelVisitorException {
        // Images, tables, rows and cells take the same add path, so each of them needs a builder
        // from ViewBuilderFactory for its type.
        return handleElementStart(image);
    }

    @Override
    public ModelVisitorResult handleImageEnd(Image image, ModelVisitorResult currentResult) throws ModelVisitorException {
        return handleElementEnd(image);
    }

    @Override
    public ModelVisitorResult handleParagraphStart(Paragraph paragraph) throws ModelVisitorException {
        return handleElementStart(paragraph);
    }

    @Override
    public ModelVisitorResult handleParagraphEnd(Paragraph paragraph, ModelVisitorResult currentResult) throws ModelVisitorException {
        return handleElementEnd(paragraph);
    }

    @Override
    public ModelVisitorResult handleTableStart(Table table) throws ModelVisitorException {
        return handleElementStart(table);
    }

    @Override
    public ModelVisitorResult handleTableEnd(Table table, ModelVisitorResult currentResult) throws ModelVisitorException {
        return handleElementEnd(table);
    }

    @Override
    public ModelVisitorResult handleTableRowStart(TableRow row) throws ModelVisitorException {
        return handleElementStart(row);
    }

    @Override
    public ModelVisitorResult handleTableRowEnd(TableRow row, ModelVisitorResult currentResult) throws ModelVisitorException {
        return handleElementEnd(row);
    }

    @Override
    public ModelVisitorResult handleTableCellStart(TableCell cell) throws ModelVisitorException {
        return handleElementStart(cell);
    }

    @Override
    public ModelVisitorResult handleTableCellEnd(TableCell cell, ModelVisitorResult currentResult) throws ModelVisitorException {
        return handleElementEnd(cell);
    }

    @Override
    public void setVisitedElementIndex(int elementIndex) {
        mElementIndex = elementIndex;
    }
}
