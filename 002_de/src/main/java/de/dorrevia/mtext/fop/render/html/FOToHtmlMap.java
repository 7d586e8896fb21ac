/*
 * Converts FO node names and structure roles into HTMLElement trees. The public map picks the
 * first entry in an ordered table. It tries the role first and the node name second. The private
 * map then either builds the element for that entry or runs the special case named by its
 * OtherMapping. Several special cases install change listeners and set "nodeName" properties that
 * later calls look up. This links a note div to its paragraph, a note label to the paragraph that
 * takes it over, and a list label to the text line that may remove it again.
 */
package de.dorrevia.mtext.fop.render.html;

import de.dorrevia.mtext.format.util.BulletTypeUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.NamedNodeMap;

final class FOToHtmlMap
{
	/**
	 * One table row: the FO node name (null means the row can only be reached by role), the HTML
	 * tag (null means no element of its own), the structure role, and the special case to run, if
	 * any.
	 */
	static class Mapping
	{
		String mFO;
		String mHtmlTag;
		String mRole;
		OtherMapping mOtherMapping;
		/**
		 * Passed unchanged to the HTMLElement constructor whenever this row creates an element.
		 */
		boolean mAlwaysActive;

		public Mapping(String fO, String htmlTag, String role,
					   OtherMapping otherMapping, boolean alwaysActive)
		{
			super();
			mFO = fO;
			mHtmlTag = htmlTag;
			mRole = role;
			mOtherMapping = otherMapping;
			mAlwaysActive = alwaysActive;
		}
	}

	enum OtherMapping
	{
		MAP_TO_SURROUNDING_ELEMENT,
		LIST_ITEM_LABEL_MAPPING,
		EXTERNAL_GRAPHICS_MAPPING,
		PARAGRPH_MAPPING,
		TEXT_LINE_MAPPING,
		INLINE_IMAGE_MAPPING,
		NOTE_REFERENCE_MAPPING,
		NOTE_MAPPING,
		NOTE_LABEL_MAPPING,
		LIST_MAPPING,
		ABBR_MAPPING
	}

	/**
	 * The order of entries matters, because both lookup passes in map stop at the first match.
	 */
	private static final List<Mapping> MAPPINGS = new ArrayList<Mapping>();

	/**
	 * Shorthand for rows whose alwaysActive flag is false.
	 */
	private static void addMapping(String fO, String htmlTag, String role,
		OtherMapping elseMapping)
	{
		MAPPINGS.add(new Mapping(fO, htmlTag, role, elseMapping, false));
	}

	private static void addMapping(String fO, String htmlTag, String role,
		OtherMapping elseMapping, boolean alwaysActive)
	{
		MAPPINGS.add(new Mapping(fO, htmlTag, role, elseMapping, alwaysActive));
	}

	static
	{
		addMapping("root", null, "Document", OtherMapping.MAP_TO_SURROUNDING_ELEMENT);
		addMapping("page-sequence", null, "Part", OtherMapping.MAP_TO_SURROUNDING_ELEMENT);

		addMapping("flow", "div", "Div", null);

		// Rows with no FO name can only be selected by role. For example, role "H" yields a "p"
		// element for any node.
		addMapping(null, null, "Art", OtherMapping.MAP_TO_SURROUNDING_ELEMENT);
		addMapping(null, "blockquote", "BlockQuote", null);
		addMapping("static-content", null, "Sect", null);
		addMapping(null, null, "Caption", null);
		addMapping(null, null, "TOC", null);
		addMapping(null, null, "TOCI", null);
		addMapping(null, null, "Index", null);
		addMapping(null, null, "NonStruct", null);
		addMapping(null, null, "Private", null);
		addMapping(null, "p", "H", null);
		addMapping(null, "h1", "H1", null);
		addMapping(null, "h2", "H2", null);
		addMapping(null, "h3", "H3", null);
		addMapping(null, "h4", "H4", null);
		addMapping(null, "h5", "H5", null);
		addMapping(null, "h6", "H6", null);

		addMapping("block", "p", "P", OtherMapping.PARAGRPH_MAPPING);
		addMapping("block-container", "div", "Div", null);
		addMapping("character", null, "Span", null);
		// These rows differ only in tag, so the role decides between them: role "Em" with node
		// "inline" gives "em", and role "Strong" gives "strong".
		addMapping("inline", "span", "Span", OtherMapping.ABBR_MAPPING);
		addMapping("inline", "em", "Em", OtherMapping.ABBR_MAPPING);
		addMapping("inline", "strong", "Strong", OtherMapping.ABBR_MAPPING);
		addMapping("external-graphic", null, "Figure", OtherMapping.EXTERNAL_GRAPHICS_MAPPING);
		addMapping("instream-foreign-object", null, "Figure", null);
		addMapping("inline", "span", null, OtherMapping.ABBR_MAPPING);
		addMapping("inline-container", null, "Div", null);

		addMapping("page-number", null, "Quote", null);
		addMapping("page-number-citation", null, "Quote", null);
		addMapping("page-number-citation-last", null, "Quote", null);

		addMapping("table-and-caption", "div", null, null); // do not pass the role
		// Table structure rows pass alwaysActive as true, so the elements they create are built
		// with that flag set.
		addMapping("table", "table", "Table", null, true);
		addMapping("table-caption", "caption", "Caption", null);
		addMapping("table-header", "thead", "THead", null, true);
		addMapping("table-footer", "tfoot", "TFoot", null, true);
		addMapping("table-body", "tbody", "TBody", null, true);
		addMapping("table-row", "tr", "TR", null, true);
		addMapping("table-cell", "td", null, null, true);

		addMapping("list-block", null, "L", OtherMapping.LIST_MAPPING);
		addMapping("list-item", "li", "LI", null);
		addMapping("list-item-body", null, "LBody", OtherMapping.MAP_TO_SURROUNDING_ELEMENT);
		addMapping("list-item-label", null, "Lbl", OtherMapping.LIST_ITEM_LABEL_MAPPING);

		addMapping("basic-link", "a", null, null);

		addMapping(null, "div", "Ruby", null);
		addMapping(null, "div", "RB", null);
		addMapping(null, "div", "RT", null);
		addMapping(null, "div", "RP", null);
		addMapping(null, "div", "Warichu", null);
		addMapping(null, "div", "WT", null);
		addMapping(null, "div", "WP", null);

		addMapping("float", "div", null, null);
		addMapping("footnote", null, "Note", OtherMapping.NOTE_MAPPING);
		addMapping("endnote", null, "Note", OtherMapping.NOTE_MAPPING);
		addMapping("footnote-body", "div", null, null);
		addMapping("wrapper", "div", null, null);
		addMapping("marker", "div", null, null);

		addMapping(null, "div", "Figure", null);
		addMapping(null, "div", "Formula", null);
		addMapping(null, "div", "Form", null);

		addMapping(null, null, "Artifact", null);
		// With neither tag nor special case, these rows make the private map return null, so no
		// element is created for headers and footers.
		addMapping("page-header", null, null, null);
		addMapping("page-footer", null, null, null);

		addMapping("inline-image", "img", null, OtherMapping.INLINE_IMAGE_MAPPING);
		addMapping("text-line", null, null, OtherMapping.TEXT_LINE_MAPPING);

		addMapping("note-reference", null, null, OtherMapping.NOTE_REFERENCE_MAPPING);
		addMapping("note-label", null, null, OtherMapping.NOTE_LABEL_MAPPING);
		addMapping("note-reference-separator", "sup", null, null);
	}

	/**
	 * Example: role "Span" with node "character" matches the "character" row, which has no tag, so
	 * the result is null. Role "Span" with node "inline" skips that row, because the FO name
	 * differs, and matches the "inline"/"span" row. Role matching ignores case.
	 */
	public static HTMLElement map(String nodeName, HTMLElement elemToAppendTo, String role,
		String structurePointer, NamedNodeMap attributes)
	{
		if (role != null)
		{
			for (Mapping mapping : MAPPINGS)
			{
				if (role.equalsIgnoreCase(mapping.mRole))
				{
					if (mapping.mFO == null || mapping.mFO.equalsIgnoreCase(nodeName))
					{
						return map(mapping, elemToAppendTo, structurePointer, attributes);
					}
				}
			}
		}

		// Fallback when no row matches the role. The first row with the same FO name wins, so node
		// "inline" with no role always picks the "span" row.
		if (nodeName != null)
		{
			for (Mapping mapping : MAPPINGS)
			{
				if (mapping.mFO != null && mapping.mFO.equalsIgnoreCase(nodeName))
				{
					return map(mapping, elemToAppendTo, structurePointer, attributes);
				}
			}
		}

		// Null when nothing matches. Callers get the same null from rows that create no element.
		return null;
	}

	/**
	 * Returns the element that later content should be appended to. This can be the element just
	 * built, an inner element of it, or elemToAppendTo itself.
	 */
	private static HTMLElement map(final Mapping mapping, HTMLElement elemToAppendTo, String structurePointer,
								   NamedNodeMap attributes)
	{
		if (mapping.mOtherMapping != null)
		{
			switch (mapping.mOtherMapping)
			{
				// No element is created, so the node's children go straight into the enclosing
				// element.
				case MAP_TO_SURROUNDING_ELEMENT:
					return elemToAppendTo;

				case LIST_ITEM_LABEL_MAPPING:
				{
					// The placeholder "temp" element is what TEXT_LINE_MAPPING looks for to
					// recognise a text line inside a list label. The listener drops the label once
					// a child whose first child is an img is appended.
					HTMLElement tempElement = new HTMLElement("temp", false);
					tempElement.addElementChangeListener(new HTMLElementChangeListener()
					{
						@Override
						public boolean appendChild(HTMLElement element, HTMLElement child)
						{
							// a label holding only an image is dropped
							LinkedList<HTMLElement> childern = child.getChildern();

							if (childern != null && childern.isEmpty() == false)
							{
								if (childern.get(0).getTag().equalsIgnoreCase("img"))
								{
									// remove the label element
									element.getParent().removeChild(element);
									return false;
								}
							}

							if (child.getTag().equalsIgnoreCase("p"))
							{
								child.addElementChangeListener(this);
								return true;
							}

							return true;
						}
					});

					tempElement.addStructurePointer(structurePointer);

					elemToAppendTo.appendChild(tempElement);

					return tempElement;
				}

				case EXTERNAL_GRAPHICS_MAPPING:
				{
					HTMLElement imgElement = new HTMLElement("img", false);
					HTMLElement divElement = new HTMLElement("div", false);

					// When the image sits inside a link, the link is wrapped in a div at the
					// link's old position in its parent. Otherwise the div is appended to the
					// parent. The div is returned in both cases.
					if (elemToAppendTo.getTag().equals("a"))
					{
						// img as link => enclose link in div
						HTMLElement parent = elemToAppendTo.getParent();
						// The index must be read before the link is removed from the parent, or
						// the div couldn't be put back in the same place.
						int index = parent.getChildern().indexOf(elemToAppendTo);

						elemToAppendTo.appendChild(imgElement);

						divElement.appendChild(elemToAppendTo);
						parent.removeChild(elemToAppendTo);
						parent.insertToIndex(divElement, index);
					}
					else
					{
						divElement.appendChild(imgElement);
						elemToAppendTo.appendChild(divElement);
					}

					imgElement.addStructurePointer(structurePointer);

					// Copies the fox:alt-text attribute of the FO node onto the img as "alt".
					HTMLStructuredDocumentHandler.processNodeAttributte(attributes, imgElement,
						"fox:alt-text", "alt");

					return divElement;
				}

				case INLINE_IMAGE_MAPPING:
				{
					HTMLElement htmlElement = new HTMLElement(mapping.mHtmlTag, mapping.mAlwaysActive);
					elemToAppendTo.appendChild(htmlElement);

					htmlElement.addStructurePointer(structurePointer);

					HTMLStructuredDocumentHandler.processNodeAttributte(attributes, htmlElement,
						"fox:alt-text", "alt");

					return htmlElement;
				}

				case PARAGRPH_MAPPING:
				{
					HTMLElement paragraphElem = new HTMLElement("p", false);
					paragraphElem.addStructurePointer(structurePointer);
					elemToAppendTo.appendChild(paragraphElem);

					// NOTE_MAPPING stores "footnote" or "endnote" under this property. A block
					// directly inside a note therefore opens a paragraph whose first content is a
					// sup.
					String nodeName = elemToAppendTo.getProperty("nodeName");
					if (nodeName != null && (nodeName.equals("footnote") || nodeName.equals("endnote")))
					{
						// mark footnote number as sup tag
						HTMLElement supElem = new HTMLElement("sup", false);
						// pass attributes to parent paragraph
						supElem.addElementChangeListener(new HTMLElementChangeListener()
						{
							boolean addAttribute(HTMLElement element, String name, String value)
							{
								element.getParent().addAttribute(name, value);
								return false;
							}
						});

						// If the note's first child is a note-label (its "nodeName" is set in the
						// NOTE_REFERENCE_MAPPING case), that label's first child is moved into the
						// new sup and the label itself is removed.
						if (elemToAppendTo.getChildern().isEmpty() == false)
						{
							HTMLElement firstChild = elemToAppendTo.getChildern().getFirst();
							nodeName = firstChild.getProperty("nodeName");

							if (nodeName != null && nodeName.equals("note-label"))
							{
								supElem.appendChild(firstChild.getChildern().getFirst());
								elemToAppendTo.removeChild(firstChild);
							}
						}

						paragraphElem.appendChild(supElem);
						// The sup is returned, so the rest of the block's content ends up inside
						// the sup and not directly in the paragraph.
						return supElem;
					}

					// A "class" attribute on a paragraph whose parent is an li is copied to the li
					// as well. The paragraph keeps its own copy too.
					paragraphElem.addElementChangeListener(new HTMLElementChangeListener()
					{
						boolean addAttribute(HTMLElement element, String name, String value)
						{
							if (name.equalsIgnoreCase("class") &&
								element.getParent().getTag().equalsIgnoreCase("li"))
							{
								element.getParent().addAttribute(name, value);
							}

							return true;
						}
					});

					return paragraphElem;
				}

				case TEXT_LINE_MAPPING:
				{
					HTMLElement textLineElem = new HTMLElement("text-line", false);
					textLineElem.addStructurePointer(structurePointer);
					elemToAppendTo.appendChild(textLineElem);

					// A "temp" ancestor means this line belongs to a list label, and its text may
					// be the bullet or the number.
					HTMLElement tempParent = elemToAppendTo.findParentByName("temp");

					if (tempParent != null)
					{
						// if a list item label was added to temp element, the first text line can be the bullet

						textLineElem.addElementChangeListener(new HTMLElementChangeListener()
						{
							public boolean setText(HTMLElement element, String text)
							{
								HTMLElement parent = element.findParentByName("temp");

								if (parent != null)
								{
									// this is a label, remove it
									HTMLElement liElem = parent.getParent();

									// might be an ordered list
									if (text.matches(".*\\d.*"))
									{
										// Any digit switches the enclosing list to "ol". For
										// example, "1." or "(2)" would do this, while a plain
										// bullet character leaves the list as it is.
										liElem.getParent().setTag("ol");
									}

									// The whole label, meaning the temp element, is removed from
									// the li once its text is known.
									liElem.removeChild(parent);
								}

								return false;
							}
						});
					}

					String hardLineBreak = HTMLStructuredDocumentHandler.obtainNodeAttributte(
						attributes, "foi:hard-line-break");
					// A non-null lookup result for foi:hard-line-break starts the line with a br
					// element and flags the line.
					if (hardLineBreak != null)
					{
						textLineElem.appendChild(new HTMLElement("br"));
						textLineElem.setHardLineBreak(true);
					}

					textLineElem.setTrailingSpaces(HTMLStructuredDocumentHandler.obtainNodeAttributte(
						attributes, "foi:trailing-spaces"));

					return textLineElem;
				}

				// reuse an enclosing link, otherwise continue with the footnote marker
				case NOTE_LABEL_MAPPING:
				{
					// Inside an existing link, the label reuses that link. Otherwise it falls
					// through and builds its own sup and link, like a note reference.
					if ("a".equals(elemToAppendTo.getTag()))
					{
						// do not produce unnecessary link elements
						return elemToAppendTo;
					}
				}
				// falls through

				// add footnote marker
				case NOTE_REFERENCE_MAPPING:
				{
					HTMLElement supElem = new HTMLElement("sup", false);
					// The FO name ("note-reference" or "note-label") is stored as a property, so
					// the PARAGRPH_MAPPING case can find the label later.
					supElem.setProperty("nodeName", mapping.mFO);

					elemToAppendTo.appendChild(supElem);

					HTMLElement refElem = new HTMLElement("a", false);
					refElem.setProperty("nodeName", mapping.mFO);

					HTMLStructuredDocumentHandler.processNodeAttributte(attributes, refElem, "foi:struct-id", "id");

					// foi:struct-ref becomes an in-page href. For example, the value "n1" gives
					// href "#n1", which matches a note div whose id came from foi:struct-id.
					String refName = HTMLStructuredDocumentHandler.obtainNodeAttributte(attributes, "foi:struct-ref");

					if (refName != null)
					{
						refElem.addAttribute("href", "#" + refName);
					}

					refElem.addStructurePointer(structurePointer);

					supElem.appendChild(refElem);

					return refElem;
				}

				case NOTE_MAPPING:
				{
					HTMLElement divElem = new HTMLElement("div", false);
					divElem.setProperty("nodeName", mapping.mFO);

					// remember note-id
					String noteID = HTMLStructuredDocumentHandler.obtainNodeAttributte(
						attributes, "foi:note-id");
					// The note's foi:note-id is kept as a property and is not written out as an
					// HTML attribute.
					divElem.setProperty("noteID", noteID);

					// set id
					HTMLStructuredDocumentHandler.processNodeAttributte(attributes, divElem,
						"foi:struct-id", "id");

					elemToAppendTo.appendChild(divElem);
					divElem.addStructurePointer(structurePointer);

					return divElem;
				}

				case LIST_MAPPING:
				{
					// choose ol or ul with proper type attribute
					HTMLElement listElem = new HTMLElement("ul", false);

					// The default is "ul". A type that BulletTypeUtil doesn't recognise leaves an
					// untyped "ul".
					String type = HTMLStructuredDocumentHandler.obtainNodeAttributte(attributes, "foi:list-type");

					if (type != null)
					{
						BulletTypeUtil.BulletList bulletList = BulletTypeUtil.getHtmlForm(type);
						if (bulletList != null)
						{
							// Ordered types switch to "ol", and foi:list-start, when present,
							// becomes the start attribute. Both kinds of list get the marker name
							// as their type.
							if (bulletList.isOrdered())
							{
								listElem = new HTMLElement("ol", false);

								String start = HTMLStructuredDocumentHandler.obtainNodeAttributte(
									attributes, "foi:list-start");

								if (start != null)
								{
									listElem.addAttribute("start", start);
								}
							}

							listElem.addAttribute("type", bulletList.getMarkerName());
						}
					}

					elemToAppendTo.appendChild(listElem);
					listElem.addStructurePointer(structurePointer);

					return listElem;
				}

				case ABBR_MAPPING:
				{
					// Only a non-empty fox:alt-text produces an abbr, with the text as its title,
					// in place of span, em or strong.
					String alt = HTMLStructuredDocumentHandler.obtainNodeAttributte(attributes, "fox:alt-text");
					if (alt != null && alt.length() > 0)
					{
						HTMLElement abbr = new HTMLElement("abbr", mapping.mAlwaysActive);

						elemToAppendTo.appendChild(abbr);
						abbr.addAttribute("title", alt);

						return abbr;
					}

					// Without alt text the row's own tag is built by the generic code below.
					break;
				}

			}
		}

		// Generic case: build the row's tag, append it and attach the structure pointer.
		if (mapping.mHtmlTag != null)
		{
			HTMLElement htmlElement = new HTMLElement(mapping.mHtmlTag, mapping.mAlwaysActive);
			elemToAppendTo.appendChild(htmlElement);

			htmlElement.addStructurePointer(structurePointer);

			return htmlElement;
		}

		// Rows with neither a tag nor a handled special case produce no element.
		return null;
	}

}
