/*
 * Panel that previews a favourite as HTML in a label under a localized caption. setFavourite takes
 * one of two paths. Plain-text contents are decoded as UTF-8 and escaped. Other contents are read
 * as a clipboard object stream in the editor's clipboard format and walked by
 * ObjectStreamHtmlBuilder, which turns text, model lines, variables, paragraph ends and tables
 * into HTML fragments. Any read failure leaves the preview blank.
 */
package de.dorrevia.mtext.editor.ui.dialog;

import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.model.ClipboardFormat;
import de.dorrevia.mtext.editor.model.ClipboardObject;
import de.dorrevia.mtext.editor.model.ClipboardObjectReader;
import de.dorrevia.mtext.editor.model.Constants;
import de.dorrevia.mtext.editor.model.DefaultClipboardObjectHandler;
import de.dorrevia.mtext.editor.model.JediXmlReader;
import de.dorrevia.mtext.editor.model.ParagraphAlign;
import de.dorrevia.mtext.editor.model.ParagraphIndents;
import de.dorrevia.mtext.editor.model.SerializationClipboardObjectReader;
import de.dorrevia.mtext.editor.model.VariableName;
import de.dorrevia.mtext.editor.ui.Editor;
import de.dorrevia.mtext.editor.ui.Favourite;
import de.dorrevia.mtext.editor.ui.SwingLocalizator;

import java.awt.BorderLayout;
import java.awt.SystemColor;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SwingFavouritePreview extends JPanel
{
	private static final long serialVersionUID = -1223766908230799622L;

	private JLabel labelPreview;
	private JLabel labelCaption;
	
	private Favourite mFavourite;
	/**
	 * Passed to every content and content-type lookup on the favourite.
	 */
	private final IResourceProvider mResourceProvider;
	
	SwingFavouritePreview(SwingLocalizator localizator, IResourceProvider resourceProvider)
	{
		mResourceProvider = resourceProvider;
		setLayout(new BorderLayout());
		add(getLabelCaption(localizator), BorderLayout.NORTH);
		add(getLabelPreview(), BorderLayout.CENTER);
	}
	
	Favourite getFavourite()
	{
		return mFavourite;
	}

	private JLabel getLabelCaption(SwingLocalizator localizator)
	{
		if (labelCaption == null)
		{
			labelCaption = new JLabel();
			labelCaption.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
			SwingLocalizator.setLabelTitle(localizator.getString("FavouritesDialogPREVIEW_label"), labelCaption);
		}
		return labelCaption;
	}
	
	private JLabel getLabelPreview()
	{
		if (labelPreview == null)
		{
			labelPreview = new JLabel();
			labelPreview.setBackground(SystemColor.text);
			labelPreview.setOpaque(true);
			labelPreview.setVerticalAlignment(SwingConstants.TOP);
		}
		return labelPreview;
	}
	
	void setFavourite(Favourite favourite)
	{
		// Selecting the favourite already shown does not read its contents again. A null current
		// favourite always goes through, so a null argument clears the text.
		if (mFavourite == null || !mFavourite.equals(favourite))
		{
			mFavourite = favourite;
			if (mFavourite == null)
			{
				labelPreview.setText("");
			}
			else
			{
				ClipboardFormat fmt = favourite.getContentType(mResourceProvider);
				try
				{
					if (ClipboardFormat.PLAIN_TEXT.equals(fmt))
					{
						// The replacements run with & first. Otherwise the & inside "&lt;" would
						// be escaped again: "a<b" becomes "a&lt;b" rather than "a&amp;lt;b".
						StringBuffer sb = new StringBuffer("<html><body>");
						sb.append(new String(favourite.getContents(mResourceProvider), "UTF-8")
								.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
						sb.append("</body></html>");
						labelPreview.setText(sb.toString());
					}					
					else
					{
						// The decoding format is Editor.CLIPBOARD_FORMAT, not fmt; any type other
						// than plain text goes through this branch.
						labelPreview.setText(readJediObjectStream(
								new ByteArrayInputStream(favourite.getContents(mResourceProvider)), Editor.CLIPBOARD_FORMAT));
					}
				}
				catch(IOException e)
				{
					// Any IOException raised while fetching or decoding contents leaves an empty
					// preview.
					labelPreview.setText("");
				}
			}
		}
	}

	/**
	 * Formats other than JEDI_XML and JEDI_SERIALIZED get no reader and yield an empty string; so
	 * does a stream that fails to read.
	 */
	private String readJediObjectStream(InputStream stream, ClipboardFormat format)
	{
		ClipboardObjectReader reader = null;
		if (ClipboardFormat.JEDI_XML.equals(format))
		{
			reader = new JediXmlReader();
		}
		else if (ClipboardFormat.JEDI_SERIALIZED.equals(format))
		{
			reader = new SerializationClipboardObjectReader();
		}
		if (reader != null)
		{
			ClipboardObject obj = null;
			try
			{
				obj = reader.readObjectFromStream(stream);
			}
			catch(IOException e)
			{
				return "";
			}
			
			ObjectStreamHtmlBuilder handler = new ObjectStreamHtmlBuilder();
			handler.handleObjectTree(obj);
			// getResult appends the closing tags on every call, so each builder is read once.
			return handler.getResult();
		}
		return "";
	}
	
	/**
	 * Collects HTML in mResult in the order its process callbacks are invoked, starting with the
	 * opening body tags written by the constructor.
	 */
	private static class ObjectStreamHtmlBuilder extends DefaultClipboardObjectHandler
	{
		private static final String HTML_BODY_END = "</body></html>";
		private static final String HTML_BODY = "<html><body>";
		private static final String HTML_LINE_BREAK = "<br></br>";
		
		private final StringBuffer mResult = new StringBuffer();
		
		ObjectStreamHtmlBuilder()
		{
			mResult.append(HTML_BODY);
		}
		
		String getResult()
		{
			mResult.append(HTML_BODY_END);
			return mResult.toString();
		}

		protected void processLetterSequence(ClipboardObject obj, int fontIdx, String theString)
		{
			// Copies each character as it is, except the private-use space handled below.
			StringBuffer displayText = new StringBuffer(theString.length());
			for (int i=0; i<theString.length(); i++)
			{
				char c = theString.charAt(i);
				switch(c)
				{
				// private-use space character is shown as a non-breaking space
				case '\uf020':
					displayText.append("&nbsp;");
					break;
					
				default:
					displayText.append(c);
				}
			}
			mResult.append(displayText.toString());
		}

		protected void processSpecialCharacter(ClipboardObject obj, int fontIdx, char theCharacter)
		{
			mResult.append(theCharacter);
		}

		protected boolean processModel(ClipboardObject obj, String theModelLine, boolean startsSentence, boolean startsParagraph)
		{
			// Uses the text from extractDpy when it finds one, otherwise the whole model line;
			// each model ends with a line break.
			String dpy = Constants.extractDpy(theModelLine);
			if (dpy == null)
				mResult.append(theModelLine);
			else
				mResult.append(dpy);
			mResult.append(HTML_LINE_BREAK);
			return true;
		}

		protected void processParagraphEnd(ClipboardObject obj, String paragraphStyleName, ParagraphAlign paragraphAlignment, int bulletFont, int parFont,
										   HashMap sentenceGroupProperties, ParagraphIndents theIndents)
		{
			mResult.append(HTML_LINE_BREAK);
		}

		protected void processVariable(ClipboardObject obj, int fontIdx, VariableName name, String displayValue)
		{
			// Shows the variable's name, not displayValue, so the preview lists variables rather
			// than their values.
			mResult.append(name.toMTextString());
		}

		protected void processTableCellEnd(ClipboardObject obj)
		{
			mResult.append("</td>");
		}

		protected void processTableCellStart(ClipboardObject obj)
		{
			mResult.append("<td>");
		}

		protected void processTableEnd(ClipboardObject obj)
		{
			mResult.append("</table>");
		}

		protected void processTableRowEnd(ClipboardObject obj)
		{
			mResult.append("</tr>");
		}

		protected void processTableRowStart(ClipboardObject obj)
		{
			mResult.append("<tr>");
		}

		protected boolean processTableStart(ClipboardObject obj, int columnCount, int[] columnWidthPercents,
				Color[] columnBackgrounds, String[] columnStyles)
		{
			// Only opens the table; the row, cell and end callbacks add the remaining tags.
			mResult.append("<table>");
			return true;
		}
	}
}
