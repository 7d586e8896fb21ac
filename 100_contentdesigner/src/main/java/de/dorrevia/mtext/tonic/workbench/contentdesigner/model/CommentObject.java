/*
 * Shows a comment attached to a parent element as an entry in the structure tree: a bold type
 * label in its own registered color, followed by the quoted comment text cut to 60 characters.
 * Comments are not changed in place. Editing the text, type or priority builds a new Comment and
 * replaces the old one in the parent's comment list through a SetCommentOperation, which also
 * updates the comment held here. findByComment lets a tree search find a comment by its value, its
 * type and its position among the counted comments.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Comment;
import de.dorrevia.mtext.tonic.dom.CommentPriority;
import de.dorrevia.mtext.tonic.dom.CommentType;
import de.dorrevia.mtext.tonic.dom.element.AbstractElement;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.ui.common.StructureTreeLabelDecorator;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontDescriptor;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.TextStyle;

public class CommentObject extends AbstractObject {

    private static final String COMMENT_COLOR = "CommentObject.Color";

    private static final String COMMENT_FONT = "CommentnObject.Font";

    static {
        ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
        colorRegistry.put(COMMENT_COLOR, new RGB(81, 165, 86));

        FontRegistry fontRegistry = JFaceResources.getFontRegistry();
        FontDescriptor commentFontDescriptor = FontDescriptor.createFrom(fontRegistry.get("AbstractObject.Font"));
        commentFontDescriptor = commentFontDescriptor.setStyle(SWT.BOLD);
        fontRegistry.put(COMMENT_FONT, commentFontDescriptor.getFontData());
    }

    private Comment mComment;

    public CommentObject(Comment comment, AbstractObject parent, ContentDesigner editor) {
        super(parent, editor);
        mComment = comment;
    }

    @Override
    protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
        return PropertyDescriptors.CommentPropertyDescriptors.INSTANCE.getPropertyDescriptors();
    }

    @Override
    protected String getId() {
        return null;
    }

    @Override
    public StyledString getLabel(boolean expanded, boolean indent) {
        String name = getCommentTypeLabel();
        StyledString result = new StyledString();
        StyledString.Styler nameStyle = getNameStyle();
        result.append(name, nameStyle);
        String text = mComment.getValue();
        // Empty or null text leaves only the type label; otherwise the quoted text is shortened by
        // cutString to a limit of 60.
        if (!Utils.isEmpty(text)) {
            text = " \"" + text + "\"";
            text = StructureTreeLabelDecorator.cutString(text, 60, true);
            result.append(" " + text, getTextStyle());
        }
        return result;
    }

    public String getCommentTypeLabel() {
        // The label is looked up per comment type under the "CommentType." prefix.
        return Messages.getString("CommentType." + mComment.getType());
    }

    @Override
    public String getTooltipText() {
        return getCommentTypeLabel() + "\n" + mComment.getValue();
    }

    @Override
    protected String getObjectName() {
        return Messages.getString("AbstractElementLabel.Comment");
    }

    /**
     * Comment text uses the shared id color and the base font, while getNameStyle uses the
     * comment-specific entries.
     */
    private StyledString.Styler getTextStyle() {
        return new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.foreground = JFaceResources.getColorRegistry().get("AbstractObject.IdColor");
                textStyle.font = JFaceResources.getFont("AbstractObject.Font");
            }
        };
    }

    @Override
    protected StyledString.Styler getNameStyle() {
        return new StyledString.Styler() {
            @Override
            public void applyStyles(TextStyle textStyle) {
                textStyle.foreground = JFaceResources.getColorRegistry().get(COMMENT_COLOR);
                textStyle.font = JFaceResources.getFontRegistry().get(COMMENT_FONT);
            }
        };
    }

    @Override
    protected Operation modifyId(String value) {
        // comment ids can not be changed
        return null;
    }

    @Override
    public Long getGeneratedId() {
        return null;
    }

    @Override
    public Comment getElement() {
        return mComment;
    }

    @Override
    public boolean canExtractToModel() {
        return false;
    }

    @Override
    public boolean canAcceptChild(AbstractObject child) {
        /* no comment element can hold child elements */
        return false;
    }

    @Override
    public Object getPropertyValue(Object id) {
        // Ids are compared by reference, so callers must pass the same descriptor constants from
        // PropertyDescriptors.
        if (PropertyDescriptors.COMMENT_PROPERTY == id) {
            return mComment.getValue();
        }
        if (PropertyDescriptors.COMMENT_TYPE_PROPERTY == id) {
            return mComment.getType();
        }
        if (PropertyDescriptors.COMMENT_PRIORITY_PROPERTY == id) {
            return mComment.getPriority();
        }
        return super.getPropertyValue(id);
    }

    private void setComment(Comment comment) {
        // The parent's element must be an AbstractElement; the comment's position in its comment
        // list tells the operation which entry to replace.
        AbstractElement<?, ?, ?> element = (AbstractElement<?, ?, ?>) mParent.getElement();
        int index = element.getComments().indexOf(mComment);

        Operation op = new AbstractElement.SetCommentOperation(new TreePosition((Element) element), index, mComment,
                comment) {
            // Updating mComment inside doModify keeps this object pointing at whatever comment
            // value the operation writes into the element.
            @Override
            protected void doModify(AbstractElement target, Comment value) throws OperationFailedException {
                super.doModify(target, value);
                mComment = value;
            }
        };
        changePropertyValue(op);
    }

    @Override
    protected void applyPropertyValue(Object id, Object value) {
        if (PropertyDescriptors.COMMENT_PROPERTY == id) {
            /* modify the comment element's value property */
            setComment(new Comment((String) value, mComment.getType(), mComment.getPriority()));
        } else if (PropertyDescriptors.COMMENT_TYPE_PROPERTY == id) {
            /* modify the comment element's type property */
            setComment(new Comment(mComment.getValue(), (CommentType) value, mComment.getPriority()));
        } else if (PropertyDescriptors.COMMENT_PRIORITY_PROPERTY == id) {
            /* modify the comment element's priority property */
            setComment(new Comment(mComment.getValue(), mComment.getType(), (CommentPriority) value));
        }
        super.applyPropertyValue(id, value);
    }

    @Override
    public AbstractObject findByComment(int[] commentCounter, int expectedCounter, String value, CommentType type) {
        // commentCounter is a one-element array shared across the search so that the count carries
        // over between calls; every comment whose type is not COMMENT increments it before
        // matching.
        if (mComment.getType() != CommentType.COMMENT) {
            commentCounter[0]++;
        }
        // value must not be null, because equals is called on it.
        if (value.equals(mComment.getValue()) && type == mComment.getType()) {
            // An expectedCounter below 1 accepts any match; otherwise the match must fall on that
            // count. For example, expectedCounter 2 matches only when this comment raised the
            // counter to 2. A matching COMMENT-type comment does not raise the counter, so it is
            // compared against the count of the counted comments before it.
            if (expectedCounter < 1 || expectedCounter == commentCounter[0]) {
                return this;
            }
        }
        return null;
    }
}
