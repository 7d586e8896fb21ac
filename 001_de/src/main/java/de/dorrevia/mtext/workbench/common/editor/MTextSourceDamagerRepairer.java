/*
 * Syntax colouring repairer for MText source that turns scanner tokens into styled ranges carrying
 * an optional line indent. Seven text attributes are built from the plugin preference store in the
 * constructor and can be rebuilt one at a time through loadTextAttribute. getTokenTextAttribute
 * picks an attribute by comparing token data with the partitioner's token constants and wraps it
 * with the token's indent; addRange then turns it into an IndentedStyleRange. When a document
 * change alters indents, getDamageRegion widens the damage to the whole partition it was given.
 */
package de.dorrevia.mtext.workbench.common.editor;

import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.preferences.SyntaxObjects;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;

/**
 * Damager/Repairer for MText-Source documents. Supports switching indents for
 * indented tokens. Supports applying text attributes.
 */

public class MTextSourceDamagerRepairer extends DefaultDamagerRepairer {

  /**
   * The seven attribute fields are mutable so preference changes can replace them;
   * getTokenTextAttribute reads the current value on every call.
   */
  private TextAttribute COMMAND_ATTRIBUTE;

  private TextAttribute INVALID_COMMAND_ATTRIBUTE;

  private TextAttribute COMMENT_ATTRIBUTE;

  private TextAttribute TEXT_ATTRIBUTE;

  private TextAttribute MODEL_CALL_ATTRIBUTE;

  private TextAttribute VARIABLE_ATTRIBUTE;

  private TextAttribute DATA_PROVIDER_ATTRIBUTE;

  public MTextSourceDamagerRepairer(ITokenScanner scanner) {
    super(scanner);
    loadTextAttributes();
  }

  /**
   * Preference keys come from SyntaxObjects in a fixed order: colour, bold, italic, strikethrough,
   * underline. Example: bold and underline on, the others off, gives SWT.BOLD |
   * TextAttribute.UNDERLINE with no background colour.
   */
  private TextAttribute getTextAttribute(IPreferenceStore preferences,
          SyntaxObjects syntaxObject) {
    String[] syntaxObjectStrings = SyntaxObjects.getObjectPreferences(syntaxObject);
    Color color = ResourceHelper.getColor(PreferenceConverter.getColor(preferences,
            syntaxObjectStrings[0]));
    int style = SWT.NORMAL;
    if (preferences.getBoolean(syntaxObjectStrings[1])) {
      style |= SWT.BOLD;
    }
    if (preferences.getBoolean(syntaxObjectStrings[2])) {
      style |= SWT.ITALIC;
    }
    if (preferences.getBoolean(syntaxObjectStrings[3])) {
      style |= TextAttribute.STRIKETHROUGH;
    }
    if (preferences.getBoolean(syntaxObjectStrings[4])) {
      style |= TextAttribute.UNDERLINE;
    }
    return new TextAttribute(color, null, style);
  }

  /**
   * Only an IndentedToken carries an indent; other tokens keep the attribute unchanged, even a
   * null one from the fallback.
   */
  private TextAttribute getIndentedAttribute(IToken token, TextAttribute attribute) {
    if (token instanceof IndentedToken) {
      return new IndentedTextAttribute(attribute, ((IndentedToken) token).getIndent());
    }
    return attribute;
  }

  @Override
  protected TextAttribute getTokenTextAttribute(IToken token) {
    // Tokens are matched by their data string, not by identity, so any token whose data equals a
    // partition name gets that partition's style.
    if (MTextSourceDocumentPartitioner.COMMAND_TOKEN.getData().equals(token.getData())) {
      return getIndentedAttribute(token, COMMAND_ATTRIBUTE);
    }
    else if (MTextSourceDocumentPartitioner.INVALID_COMMAND_TOKEN.getData().equals(
            token.getData())) {
      return getIndentedAttribute(token, INVALID_COMMAND_ATTRIBUTE);
    }
    else if (MTextSourceDocumentPartitioner.COMMENT_TOKEN.getData().equals(token.getData())) {
      return getIndentedAttribute(token, COMMENT_ATTRIBUTE);
    }
    else if (MTextSourceDocumentPartitioner.MODEL_CALL_TOKEN.getData().equals(token.getData())) {
      return getIndentedAttribute(token, MODEL_CALL_ATTRIBUTE);
    }
    else if (MTextSourceDocumentPartitioner.TEXT_TOKEN.getData().equals(token.getData())) {
      return getIndentedAttribute(token, TEXT_ATTRIBUTE);
    }
    else if (MTextSourceDocumentPartitioner.VARIABLE_TOKEN.getData().equals(token.getData())) {
      return getIndentedAttribute(token, VARIABLE_ATTRIBUTE);
    }
    else if (MTextSourceDocumentPartitioner.DATA_PROVIDER_TOKEN.getData().equals(token.getData())) {
      return getIndentedAttribute(token, DATA_PROVIDER_ATTRIBUTE);
    }
    else {
      // Unmatched tokens fall back to the default repairer's attribute, which can still receive an
      // indent.
      return getIndentedAttribute(token, super.getTokenTextAttribute(token));
    }
  }

  @Override
  protected void addRange(TextPresentation presentation, int offset, int length,
          TextAttribute attr) {
    // A null attribute adds no range, leaving that text in the viewer's default style.
    if (attr != null) {
      int style = attr.getStyle();
      // Only bold and italic go into the SWT font style; strikethrough and underline are separate
      // TextAttribute bits that become boolean flags below.
      int fontStyle = style & (SWT.ITALIC | SWT.BOLD);
      int lineIndent = 0;
      if (attr instanceof IndentedTextAttribute) {
        lineIndent = ((IndentedTextAttribute) attr).getLineIndent();
      }
      IndentedStyleRange styleRange = new IndentedStyleRange(offset, length, attr.getForeground(),
              attr.getBackground(), fontStyle, lineIndent);
      styleRange.strikeout = (style & TextAttribute.STRIKETHROUGH) != 0;
      styleRange.underline = (style & TextAttribute.UNDERLINE) != 0;
      styleRange.font = attr.getFont();
      presentation.addStyleRange(styleRange);
    }
  }

  @Override
  public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent e, boolean documentParts) {
    // The cast requires the scanner passed to the constructor to be an MTextSourceScanner,
    // otherwise a ClassCastException follows.
    MTextSourceScanner scanner = (MTextSourceScanner) fScanner;
    // The range covers only the inserted text: it starts at the change offset and has the length
    // of the new text, so a pure deletion gives length 0.
    scanner.setRange(e.getDocument(), e.getOffset(), e.getText().length());
    if (scanner.updateIndents(e)) {
      // need to update all document!
      return partition; // parameter is the document region
    }
    return super.getDamageRegion(partition, e, documentParts);
  }

  /**
   * Called once from the constructor, so the plugin's preference store must be available when the
   * repairer is created.
   */
  private void loadTextAttributes() {
    IPreferenceStore store = CommonPlugin.getInstance().getPreferenceStore();
    COMMAND_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.COMMAND);
    INVALID_COMMAND_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.INVALID_COMMAND);
    COMMENT_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.COMMENT);
    TEXT_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.TEXT);
    MODEL_CALL_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.MODEL_CALL);
    VARIABLE_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.VARIABLE);
    DATA_PROVIDER_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.DATA_PROVIDER);
  }

  /**
   * Load text attribute if preference of given attribute name has been changed.
   * 
   * @param attribute
   *          attribute to load
   * @param store
   *          preference store to use
   * @return true if a text attribute has been reloaded, false otherwise
   */
  protected boolean loadTextAttribute(String attribute, IPreferenceStore store) {
    // Keys are matched by prefix: for example any key starting with "commentFont" rebuilds only
    // the comment attribute, while a null or unrelated key changes nothing.
    if (attribute == null) {
      return false;
    }
    else if (attribute.startsWith("commandFont")) {
      COMMAND_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.COMMAND);
    }
    else if (attribute.startsWith("invalidCommandFont")) {
      INVALID_COMMAND_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.INVALID_COMMAND);
    }
    else if (attribute.startsWith("commentFont")) {
      COMMENT_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.COMMENT);
    }
    else if (attribute.startsWith("textFont")) {
      TEXT_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.TEXT);
    }
    else if (attribute.startsWith("modelCallFont")) {
      MODEL_CALL_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.MODEL_CALL);
    }
    else if (attribute.startsWith("variableFont")) {
      VARIABLE_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.VARIABLE);
    }
    else if (attribute.startsWith("dataProviderFont")) {
      DATA_PROVIDER_ATTRIBUTE = getTextAttribute(store, SyntaxObjects.DATA_PROVIDER);
    }
    else {
      return false;
    }
    return true;
  }

}
