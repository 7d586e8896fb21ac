package de.dorrevia.mtext.workbench.forms.model;

import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.Anchor;
import de.dorrevia.mtext.editor.model.Border;
import de.dorrevia.mtext.editor.model.DocumentSection;
import de.dorrevia.mtext.editor.model.DocumentSectionProperty;
import de.dorrevia.mtext.editor.model.ElementRoleType;
import de.dorrevia.mtext.editor.model.OverflowType;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.VerticalAlignment;
import de.dorrevia.mtext.editor.view.DocumentSectionView;
import de.dorrevia.mtext.editor.view.FormattedState;
import de.dorrevia.mtext.editor.view.FormattedView;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.util.source.ISourceSnippet;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.syntax.FormPageSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextDocumentSyntax;
import de.dorrevia.mtext.workbench.common.syntax.MTextSyntaxTreeFactory;
import de.dorrevia.mtext.workbench.common.syntax.ModelDialogSyntax;
import de.dorrevia.mtext.workbench.common.syntax.TextFrameSyntax;
import de.dorrevia.mtext.workbench.forms.FormsEditorPlugin;
import de.dorrevia.mtext.workbench.forms.Messages;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Model in form editor for the framed text element.<br>
 */
public class TextFrameObject extends SimpleObject
{
	/**
	 * Constructor, creates syntax element.<br>
	 */
	public TextFrameObject()
	{
		this(null);
	}

	/**
	 * Constructor, represents passed syntax element.<br>
	 * 
	 * @param element syntax element
	 */
	TextFrameObject(TextFrameSyntax element)
	{
		super(element);
	}

	/**
	 * {@inheritDoc}
	 */
	ISyntaxElement createDefaultData()
	{
		// A new frame is filled with the default content from the preference store. If that
		// content cannot be read, the frame is returned without it.
		TextFrameSyntax textFrameSyntax = new TextFrameSyntax();
		addDefaultContent(textFrameSyntax);
		return textFrameSyntax;
	}

	/**
	 * Add content of new text frame from preference store.<br>
	 * 
	 * @param textFrameSyntax text frame syntax element receiving the content
	 */
	private void addDefaultContent(TextFrameSyntax textFrameSyntax)
	{
		MTextSyntaxTreeFactory syntaxFactory = new MTextSyntaxTreeFactory();
		try
		{
			DocumentName documentName = new DocumentName("");
			IPreferenceStore preferenceStore = FormsEditorPlugin.getDefault().getPreferenceStore();
			BufferedReader reader = new BufferedReader(new StringReader(preferenceStore.getString("newTextFrameContents")));
			MTextDocumentSyntax syntaxTree = syntaxFactory.buildSyntaxTree(null, documentName, reader, false);
			reader.close();
			
			// Source-code pointers are cleared on the whole parsed tree before any child is
			// cloned, so the copies added to the frame cannot carry pointers into the parsed
			// preference text.
			removeSourceCode(syntaxTree);
			
			for (int i = 0; i < syntaxTree.getChildCount(); i++)
			{
				// Cloning leaves the parsed tree unchanged while its child count drives this loop.
				ISyntaxElement child = (ISyntaxElement) syntaxTree.getChild(i).clone();
				// skip model dialogs in default content of text frame 
				if (! (child instanceof ModelDialogSyntax))
				{
					textFrameSyntax.addChild(child);
					// The frame's snippet is pushed to every descendant after each added child, so
					// earlier children are visited again. With three top-level children the
					// frame's subtree is walked three times.
					transferSnippet(textFrameSyntax, textFrameSyntax.getSnippet());				
				}
			}
		}
		catch (IOException e)
		{
			// Errors are only logged, not rethrown. Children added before the failure stay in the
			// frame, so the default content can be partial.
			CommonPlugin.logError(getClass(), "Error reading default text frame content", e);
		}
		catch (RuntimeException e)
		{
			CommonPlugin.logError(getClass(), "Error reading default text frame content", e);
		}
	}

	/**
	 * Transfer source code snippet to all children recursively.<br>
	 * 
	 * @param root syntax element 
	 * @param snippet source code snippet of syntax tree root
	 */
	private void transferSnippet(ISyntaxElement root, ISourceSnippet snippet)
	{
		// Only descendants receive the snippet; the root keeps its own. A null root does nothing.
		if (root != null)
		{
			for (int i = 0; i < root.getChildCount(); i++)
			{
				ISyntaxElement child = root.getChild(i);
				child.setSnippet(snippet);

				transferSnippet(child, snippet);
			}
		}
	}
	
	/**
	 * Method to remove pointer to token source code recursively.<br>
	 * 
	 * @param syntaxElement syntax element
	 */
	private void removeSourceCode(ISyntaxElement syntaxElement)
	{
		// Unlike transferSnippet, this also clears the root and has no null guard, so the element
		// must not be null.
		syntaxElement.setSourceCode(null);
		for (int i = 0; i < syntaxElement.getChildCount(); i++)
		{
			ISyntaxElement child = syntaxElement.getChild(i);
			removeSourceCode(child);
		}
	}
	
	/**
	 * @see de.dorrevia.mtext.workbench.forms.model.SimpleObject#getDisplayName()
	 */
	public String getDisplayName()
	{
		return Messages.getString("TextFrameObject.NAME");
	}

	/**
	 * Update position and size of syntax element.<br>
	 * 
	 * @param bounds designer view bounds
	 */
	public void setBounds(Rectangle bounds)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		
		// calculate model position
		int x = bounds.getLocation().x;
		int y = bounds.getLocation().y;
		
		Point originalPosition = frame.getDesignerPosition();
		Point position = frame.getPosition();
		// Bounds arrive in designer coordinates, and the model position is shifted by the same
		// amount the designer position moved. Example: model (100, 50) with old designer position
		// (120, 70) and new bounds at (130, 70) gives model (110, 50). Without a stored designer
		// position, the bounds location is taken as the model position. When a designer position
		// is stored, getPosition() must not return null.
		if (originalPosition != null)
		{
			// designer view position is changed from original position - update model position
			x = x + position.getX() - originalPosition.getX();
			y = y + position.getY() - originalPosition.getY();
		}
		
		// update model position
		frame.setPosition(x, y);

		// update designer view position
		frame.setDesignerPosition(new Point(bounds.getLocation().x, bounds.getLocation().y));

		// update width
		int changedWidth = bounds.width;
		// The designer position is stored before this call because the page-border branch of
		// updateWidth reads it back through getBounds().
		updateWidth(frame, changedWidth);
		
		fireSetBounds();
	}

	/**
	 * Update layout depending on width change.<br>
	 *  
	 * @param frame text frame syntax element
	 * @param changedWidth new width of text frame view
	 */
	private void updateWidth(TextFrameSyntax frame, int changedWidth)
	{
		// getFrameWidth() must not return null here; an unspecified width is reported as -1. A
		// width of 0, or any negative value other than -1, changes nothing.
		double width = frame.getFrameWidth().getValue(UnitValue.INTERNAL);
		if (width == -1)
		{
			// frame width attribute is not specified - need to reformat section
			DocumentSectionView view = (DocumentSectionView) frame.getContentView();
			if (view != null && view.containsText(true))
			{
				// fetch document section
				DocumentSection section = (DocumentSection) view.getSection(); 
				// The position is handed to the section before reformatting so that the new layout
				// uses it.
				section.getProperties().setValue(DocumentSectionProperty.TEXTFRAME_POSITION, frame.getPosition());
				
				// reformat section
				view.reformat(new FormattedState(null));

				// reformatting section resets width of frame/section view - calculate new width
				int w = view.getWidth();
				
				// With a relative horizontal anchor, the section's outer left margin is taken off
				// the formatted width. Example: width 300 and outer left 40 give 260.
				if (frame.getAnchorX().isRelative())
				{
					int outerLeft = section.getOuterLeft();
					w -= outerLeft;
				}
				
				// update frame width
				frame.setViewSize(new Point(w, view.getHeight()));
			}
			else
			{
				// Without formatted text, a frame placed directly on a page stretches to the right
				// page border. Example: page width 600 and x 150 give width 450. A frame at or
				// beyond the border keeps its size, and frames in other parents are left
				// unchanged.
				if (frame.getParent() instanceof FormPageSyntax)
				{
					// text frame is placed on page - maximum width to right page border
					FormPageSyntax pageSyntax = (FormPageSyntax) frame.getParent();

					// determine right page border
					int parentWidth = pageSyntax.getPageBoundaries().getWidth();
					// The location here is the designer position, which setBounds has already
					// updated.
					Rectangle bounds = getBounds();
					if (bounds.x < parentWidth)
					{
						// update frame width
						frame.setViewSize(new Point(parentWidth - bounds.x, bounds.height));
					}
				}
			}
		}
		else if (width > 0)
		{
			// A fixed width takes the passed width and keeps the current height. Without a view
			// size, nothing is set.
			if (frame.getViewSize() != null)
			{
				int h = frame.getViewSize().getY();
				frame.setViewSize(new Point(changedWidth, h));
			}
		}
	}
	
	/**
	 * Update height of text frame view depending on height attribute value and section view content.<br>
	 *  
	 * Note that height value can be undefined and text frame can have fixed size.<br> 
	 *  
	 * @param frame text frame syntax element
	 */
	private void updateHeight(TextFrameSyntax frame)
	{
		UnitValue frameHeight = frame.getFrameHeight();
		// A missing height counts as 0. The section receives the height truncated to int.
		double height = (frameHeight == null) ? 0 : frameHeight.getValue(UnitValue.INTERNAL);
		
		// fetch document section
		DocumentSectionView view = (DocumentSectionView) frame.getContentView();
		// Height and alignment must reach the section before the reformat, since the content is
		// laid out with them.
		if (view != null && view.containsText(true))
		{
			DocumentSection section = (DocumentSection) view.getSection(); 
			
			// set parameters in document section
			section.getProperties().setValue(DocumentSectionProperty.TEXTFRAME_HEIGHT, (int) height);
			section.getProperties().setValue(DocumentSectionProperty.TEXTFRAME_VERTICAL_ALIGNMENT, frame.getVerticalAlignment());
			
			// reformat section
			view.reformat(new FormattedState(null));
		}
		
		// update frame height
		if (height > 0)
		{
			// A positive height is fixed regardless of content. This branch requires an existing
			// view size to supply the width.
			int w = frame.getViewSize().getX();
			frame.setViewSize(new Point(w, (int) height));
		}
		else if (view != null)
		{
			// Zero or negative heights take the formatted view's size, which also replaces the
			// width. Without a view, the size stays as it is.
			frame.setViewSize(new Point(view.getWidth(), view.getHeight()));				
		}
	}

	/**
	 * Compute bounds on designer canvas.<br>
	 * 
	 * @return bounds on designer canvas
	 */
	public Rectangle getBounds()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		Rectangle result = super.getBounds();

		// determine and set designer view position
		Point position = frame.getDesignerPosition();
		// A stored designer position overrides the location from the superclass. Without one,
		// those bounds are returned unchanged.
		if (position != null)
		{
			result.setLocation(position.getX(), position.getY());
		}

		return result;
	}

	/**
	 * Returns instance of formatted content view of text frame.<br>
	 * 
	 * @return instance of formatted content view.
	 */
	public FormattedView getContentView()
	{
		return ((TextFrameSyntax) getElement()).getContentView();
	}

	/**
	 * Get designer view position.<br>
	 * 
	 * @return designer view position
	 */
	public Point getViewPosition()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		return frame.getDesignerPosition();
	}
	
	/**
	 * Calculate position relative to text area of form page.<br>
	 * 
	 * @return position relative to text area
	 */
	public Point getParentViewPosition()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		return frame.getParentViewPosition();
	}

	/**
	 * Returns horizontal anchor of text frame.<br>
	 * 
	 * @return horizontal anchor of text frame
	 */
	public Anchor.Horizontal getAnchorX()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		return frame.getAnchorX();
	}

	/**
	 * Returns vertical anchor of text frame.<br>
	 * 
	 * @return vertical anchor of text frame
	 */
	public Anchor.Vertical getAnchorY()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		return frame.getAnchorY();
	}

	/**
	 * Set horizontal anchor.<br>
	 * 
	 * @param value new horizontal anchor
	 */
	public void setAnchorX(Anchor.Horizontal value)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setAnchorX(value);
	}

	/**
	 * Set vertical anchor.<br>
	 * 
	 * @param value new vertical anchor
	 */
	public void setAnchorY(Anchor.Vertical value)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setAnchorY(value);
	}
	
	/**
	 * Returns text frame width value.<br>
	 * 
	 * @return text frame width value
	 */
	public UnitValue getFrameWidth()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		return frame.getFrameWidth();
	}

	/**
	 * Update text frame view size depending on width value.<br>
	 * 
	 * @param value text frame width value
	 */
	public void setFrameWidth(UnitValue value)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setFrameWidth(value);

		// value must not be null. The width in internal units is truncated to int and only takes
		// effect when it is positive.
		updateWidth(frame, (int) value.getValue(UnitValue.INTERNAL));

		fireSetBounds();
	}
	
	/**
	 * Returns the text frame height value.<br>
	 * 
	 * @return the text frame height value
	 */
	public UnitValue getFrameHeight()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		return frame.getFrameHeight();
	}
	

	/**
	 * Update text frame view size depending on height value.<br>
	 * 
	 * @param value text frame height value
	 */
	public void setFrameHeight(UnitValue value)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setFrameHeight(value);

		updateHeight(frame);

		fireSetBounds();
	}
	
	/**
	 * Sets vertical alignment attribute.<br>
	 * 
	 * @param value vertical alignment
	 */
	public void setVerticalAlignment(VerticalAlignment value)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setVerticalAlignment(value);

		// updateHeight passes the alignment into the section, so the content is reformatted here
		// too.
		updateHeight(frame);

		fireSetBounds();
	}
	
	/**
	 * Returns vertical alignment.<br>
	 * 
	 * @return vertical alignment
	 */
	public VerticalAlignment getVerticalAlignment()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		return frame.getVerticalAlignment();
	}
	
	/**
	 * Returns style attribute.<br>
	 * 
	 * @return style attribute
	 */
	public String getParStyle()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		return frame.getParStyle();
	}
	
	/**
	 * Set style attribute.<br>
	 * 
	 * @param value style attribute
	 */
	public void setParStyle(String value)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setParStyle(value);
	}

	/**
	 * Notify listeners that the width was modified.<br>
	 * 
	 */
	public void forceNotifyWidthModified()
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		// The "width" event is fired whether or not the width actually changed.
		frame.firePropertyChangeEvent(frame, frame.getStartSyntax(), "width");
	}
	
	/**
	 * Defines whether frame notifies it's listeners on internal property change.<br>
	 *  
	 * @param value true to block property change listeners
	 */
	public void setBlockPropertyChangeListeners(boolean value)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setBlockPropertyChangeListeners(value);
	}
	
	/**
	 * Defines whether frame notifies it's listeners on internal property change.<br>
	 * 
	 * @return status of block attribute
	 */
	public boolean isBlockPropertyChangeListeners()
	{
		return ((TextFrameSyntax) getElement()).isBlockPropertyChangeListeners();
	}
	/**
	 * Get role of text frame.<br>
	 * 
	 * @return role of text frame
	 */
	public ElementRoleType getRole()
	{
		return ((TextFrameSyntax) getElement()).getRole();
	}

	/**
	 * Set role of text frame.<br>
	 * 
	 * @param role role of text frame
	 */
	public void setRole(ElementRoleType role)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setRole(role);
	}
	
	/**
	 * Get bottom border of text frame.<br>
	 * 
	 * @return bottom border
	 */
	public Border getFrameBottom()
	{
		return ((TextFrameSyntax) getElement()).getFrameBottom();
	}

	/**
	 * Set bottom border of text frame.<br>
	 * 
	 * @param bottom bottom border
	 */
	public void setFrameBottom(Border bottom)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setFrameBottom(bottom);
	}
	
	/**
	 * Get left border of text frame.<br>
	 * 
	 * @return left border
	 */
	public Border getFrameLeft()
	{
		return ((TextFrameSyntax) getElement()).getFrameLeft();
	}

	/**
	 * Set left border of text frame.<br>
	 * 
	 * @param left left border
	 */
	public void setFrameLeft(Border left)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setFrameLeft(left);
	}
	
	/**
	 * Get right border of text frame.<br>
	 * 
	 * @return right border
	 */
	public Border getFrameRight()
	{
		return ((TextFrameSyntax) getElement()).getFrameRight();
	}

	/**
	 * Set right border of text frame.<br>
	 * 
	 * @param right right border
	 */
	public void setFrameRight(Border right)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setFrameRight(right);
	}
	
	/**
	 * Get top border of text frame.<br>
	 * 
	 * @return top border
	 */
	public Border getFrameTop()
	{
		return ((TextFrameSyntax) getElement()).getFrameTop();
	}

	/**
	 * Set top border of text frame.<br>
	 * 
	 * @param top top border
	 */
	public void setFrameTop(Border top)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setFrameTop(top);
	}
	
	/**
	 * Returns horizontal overflow type of text frame content.<br>
	 * 
	 * @return overflow type
	 */
	public OverflowType getHorizontalOverflow()
	{
		return ((TextFrameSyntax) getElement()).getHorizontalOverflow();
	}
	
	/**
	 * Set horizontal overflow type of text frame content.<br>
	 * 
	 * @param overflow type
	 */
	public void setHorizontalOverflow(OverflowType overflow)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setHorizontalOverflow(overflow);
	}

	/**
	 * Returns vertical overflow type of text frame content.<br>
	 * 
	 * @return overflow type
	 */
	public OverflowType getVerticalOverflow()
	{
		return ((TextFrameSyntax) getElement()).getVerticalOverflow();
	}
	
	/**
	 * Set vertical overflow type of text frame content.<br>
	 * 
	 * @param overflow type
	 */
	public void setVerticalOverflow(OverflowType overflow)
	{
		TextFrameSyntax frame = (TextFrameSyntax) getElement();
		frame.setVerticalOverflow(overflow);
	}
}
