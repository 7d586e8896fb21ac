/*
 * Shows a single Message of an annotated element as a leaf in the designer's tree and property
 * view. The annotated element goes to the superclass, while the message is kept separately and
 * returned from getElement, so the property reads here come from the message. The label is the
 * superclass label plus a shortened, quoted copy of the message text. The id hooks all answer
 * null. Extraction to a separate model and inserting children are always refused.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.annotations.AnnotatedElement;
import de.dorrevia.mtext.tonic.dom.annotations.Message;
import de.dorrevia.mtext.tonic.dom.operation.Operation;
import de.dorrevia.mtext.tonic.ui.common.StructureTreeLabelDecorator;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.TextStyle;

/**
 * Default object to display and edit the message of an annotation.
 * 
 * @param <A> The annotated element kind.
 */
public class MessageObject<A extends AnnotatedElement> extends AbstractAnnotationObject<A> {
	// associated message object
	private Message mMessage;
	
	/**
	 * The parent must be both a MessagesHolderObject and an AbstractObject. The cast throws
	 * ClassCastException for a holder that is not an AbstractObject.
	 */
	public MessageObject(Message message, A annotatedElement, MessagesHolderObject parent, ContentDesigner editor) {
		super(annotatedElement, (AbstractObject) parent, editor);
		mMessage = message;
	}

	@Override
	public StyledString getLabel(boolean expanded, boolean indent) {
		StyledString result = super.getLabel(expanded, indent);
		
		// the label could become very long, therefore cut it
		String text = mMessage.getText();
		// When Utils.isNotEmpty rejects the text, the label stays exactly as the superclass built
		// it.
		if (Utils.isNotEmpty(text)) {
			// The text is cut with a limit of 60 and wrapped in quotes with a leading space. For
			// example, the message Check this appends " "Check this"" after the superclass label.
			text = StructureTreeLabelDecorator.cutString(text, 60, true);
			text = " \"" + text + "\"";
			result.append(text, getTextStyle());
		}
		
		return result;
	}

	/**
	 * A new Styler is created on each call; it only sets the font registered under the symbolic
	 * JFace name AbstractObject.Font.
	 */
	private static StyledString.Styler getTextStyle() {
		return new StyledString.Styler() {
			public void applyStyles(TextStyle textStyle) {
				textStyle.font = JFaceResources.getFont("AbstractObject.Font");
			}
		};
	}

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
		return PropertyDescriptors.MessagePropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

	@Override
	protected String getId() {
		return null; // no id present
	}
	
	@Override
	protected String getObjectName() {
		// The key uses the runtime class of the message, so each Message subclass is looked up
		// under its own simple name followed by ".Label".
		String key = mMessage.getClass().getSimpleName() + ".Label";
		return Messages.getString(key);
	}
	
	@Override
	protected Operation modifyId(String value) {
		return null; // no id present
	}

	@Override
	public Long getGeneratedId() {
		return null; // no id present
	}

	@Override
	public Message getElement() {
		return mMessage;
	}

	@Override
	public boolean canExtractToModel() {
		return false; // messages cannot be extracted as separate models
	}

	@Override
	public boolean canAcceptChild(AbstractObject child) {
		return false; // no children can be inserted
	}

	@Override
	public Object getPropertyValue(Object id) {
		if (PropertyDescriptors.MESSAGE_AUTHOR_ID_PROPERTY.equals(id)) {
			// getElement returns the held message, so every branch reads from the message and
			// never from the annotated element.
			return getElement().getAuthorId();
		} else if (PropertyDescriptors.MESSAGE_AUTHOR_NAME_PROPERTY.equals(id)) {
			return getElement().getAuthorName();
		} else if (PropertyDescriptors.MESSAGE_DATE_PROPERTY.equals(id)) {
			return getElement().getDate();
		} else if (PropertyDescriptors.MESSAGE_COMPLETION_AUTHOR_ID_PROPERTY.equals(id)) {
			return getElement().getCompletionAuthorId();
		} else if (PropertyDescriptors.MESSAGE_COMPLETION_AUTHOR_NAME_PROPERTY.equals(id)) {
			return getElement().getCompletionAuthorName();
		} else if (PropertyDescriptors.MESSAGE_COMPLETION_DATE_PROPERTY.equals(id)) {
			return getElement().getCompletionDate();
		} else if (PropertyDescriptors.MESSAGE_TEXT_PROPERTY.equals(id)) {
			return getElement().getText();
		} else {
			return super.getPropertyValue(id);
		}
	}
}
