/*
 * Tree node for a paragraph that adds a text preview to its label and edits a numbering reference
 * as two properties, the numbering id and the level. The preview is gathered by visiting the
 * paragraph's spans and joining their text. The level options are read from the levels of the
 * referenced numbering's style. After the numbering handling, every property write is also passed
 * to the superclass, and ParChild elements are accepted as children.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.model;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.ParChild;
import de.dorrevia.mtext.tonic.dom.Span;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Level;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorAdapter;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorResult;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.ui.common.StructureTreeLabelDecorator;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.StructureTreeUtils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptorInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.properties.PropertyDescriptors;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.swt.graphics.TextStyle;

public class ParObject extends NonLeafContentElementObject<Par> {

	public ParObject(Par aElement, AbstractObject aParent, ContentDesigner aEditor) {
		super(aElement, aParent, aEditor);
	}

	@Override
	public StyledString getLabel(boolean aContentDesigner, boolean aShowId) {
		if (aContentDesigner) {
			// In the content designer the superclass label is used; only other views get the name
			// plus text preview.
			return super.getLabel(aContentDesigner, aShowId);
		}
		String tLabel = getObjectName();
		
		StyledString tResult = new StyledString();
		tResult.append(tLabel, getNameStyle());
		
		// append the quoted, shortened paragraph text
		String tId = getTextFromSpans(mElement, true);
		// The preview is quoted and cut to 50 characters by getTextFromSpans, and an empty
		// paragraph shows as "".
		tResult.append(" \"" + tId + "\"", getTextStyle());  //$NON-NLS-1$//$NON-NLS-2$
		
		return tResult;
	}

	/**
	 * Joins the text of each span reached by the visitor, in visiting order. When aCutString is
	 * set, the result is shortened by StructureTreeLabelDecorator.cutString with a limit of 50.
	 */
	static String getTextFromSpans(Element aElement, boolean aCutString) {
		final StringBuilder parTextBuilder = new StringBuilder();
		try {
			aElement.accept(new DOMVisitorAdapter() {
				@Override
				public DOMVisitorResult visitSpanStart(Span aSpan, Map aMetadata) throws DOMVisitorException {
					parTextBuilder.append(StructureTreeUtils.getSpanItemParentText(aSpan));
					// Calling super keeps the visitor's default result, so traversal carries on
					// into later spans.
					return super.visitSpanStart(aSpan, aMetadata);
				}
			}, null);
		} catch (DOMVisitorException e) {
			// ignore
		}

		return (aCutString) ? StructureTreeLabelDecorator.cutString(
				parTextBuilder.toString(), 50, true) : parTextBuilder.toString();
	}

	public static Styler getTextStyle() {
		return new Styler() {
			@Override
			public void applyStyles(TextStyle textStyle) {
			    // Plain font with no foreground color, which sets the preview apart from the
			    // styled name.
			    textStyle.font = JFaceResources.getFont("AbstractObject.Font"); //$NON-NLS-1$
			}
		};
	}	

	@Override
	public boolean showTonicProperties() {
		return false;
	}	

	@Override
	protected PropertyDescriptorInfo[] getPropertyDescriptorInfos() {
		return PropertyDescriptors.ParPropertyDescriptors.INSTANCE.getPropertyDescriptors();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends Style> getStyleClass() {
		return ParStyle.class;
	}

	@Override
	public Object getPropertyValue(Object aId) {
		if (PropertyDescriptors.NUMBERING_ID_PROPERTY.equals(aId)) {
			return getReferencedNumberingID();
		} else if (PropertyDescriptors.LEVEL_PROPERTY.equals(aId)) {
			return getNumberingLevel();
		} 
		return super.getPropertyValue(aId);
	}
	
	@Override
	public void applyPropertyValue(Object aId, Object aValue) {
		if (PropertyDescriptors.LEVEL_PROPERTY.equals(aId)) {
			String tSelectedNumberingId = getReferencedNumberingID();
			// Only a string of digits is applied. Example: "2" adds a reference to the current
			// numbering id at level 2, while "" or "-1" leaves it unchanged.
			if (((String)aValue).matches("^[0-9]+$")) {//$NON-NLS-1$
				changePropertyValue(mElement.addNumberingRef(tSelectedNumberingId, Integer.parseInt((String)aValue)));
			}
		} else if (PropertyDescriptors.NUMBERING_ID_PROPERTY.equals(aId)) {
			// An existing reference keeps its level and only changes its id. Without one, a new
			// reference is created with a null level.
			if (mElement.getNumberingRef() != null) {
				changePropertyValue(mElement.changeNumberingRefId((String)aValue));
			} else {
				changePropertyValue(mElement.addNumberingRef((String)aValue, null));
			}
		} 
		
		// Runs for every property id, including the two handled above.
		super.applyPropertyValue(aId, aValue);
	}
	
	public List<Numbering> getAvailableNumberings() {
	    // Numberings are looked up for the paragraph element through ElementFinder.
	    return ElementFinder.getNumberingsFor(getElement());
	}
	
	private String getReferencedNumberingID() {
		String tId = null;
		NumberingRef tNumberingRef = mElement.getNumberingRef();
		if (tNumberingRef != null) {
			tId = tNumberingRef.getNumberingId();
		}
		return tId;
	}

	private String getNumberingLevel() {
		String tLevel = null;
		NumberingRef tNumberingRef = mElement.getNumberingRef();
		if (tNumberingRef != null) {
			// The level is returned as a String, the same form applyPropertyValue parses back.
			tLevel = String.valueOf(tNumberingRef.getLevel());
		}
		return tLevel;
	}	
	
	public List<Integer> getAvailableLevels() {
		List<Integer> tNumberingLevels = new ArrayList<Integer>();
		Numbering tNumbering = mElement.getReferencedNumbering();
		if (tNumbering != null) {
			// Assumes the referenced numbering's style is a NumberingStyle. An empty list results
			// when there is no referenced numbering or its style has no levels.
			Levels tNumberingLevel = ((NumberingStyle) tNumbering.getStyle()).getLevels();
			if (tNumberingLevel != null) {
				for (Level tLevel : tNumberingLevel.getLevels()) {
					tNumberingLevels.add(tLevel.getNumber());
				}
			}
		}
		return tNumberingLevels;
	}
	
	@Override
	public boolean canAcceptChild(AbstractObject aChild) {
		// Any ParChild element is accepted; other children are decided by the superclass.
		if (aChild.getElement() instanceof ParChild) {
			return true;
		}
		return super.canAcceptChild(aChild);
	}	
}
