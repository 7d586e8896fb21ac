package de.dorrevia.mtext.tonic.editor.controller;
import de.dorrevia.mtext.tonic.dom.AbstractImage;
import de.dorrevia.mtext.tonic.dom.Cell;
import de.dorrevia.mtext.tonic.dom.ContainerChild;
import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.dom.Par;
import de.dorrevia.mtext.tonic.dom.SectionChild;
import de.dorrevia.mtext.tonic.dom.Table;
import de.dorrevia.mtext.tonic.dom.TableChild;
import de.dorrevia.mtext.tonic.dom.TextSelection;
import de.dorrevia.mtext.tonic.dom.element.Element;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPart;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;
import de.dorrevia.mtext.tonic.dom.part.Part;
import de.dorrevia.mtext.tonic.dom.part.UserRolesContext;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.dom.part.ref.PartRef;
import de.dorrevia.mtext.tonic.dom.style.ParStyle;
import de.dorrevia.mtext.tonic.dom.style.Property;
import de.dorrevia.mtext.tonic.dom.style.PropertyValues;
import de.dorrevia.mtext.tonic.dom.style.Style;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AccessibilityProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.AlignIndentProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.BackgroundBorderProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.HyphenationSpellcheckingProperties;
import de.dorrevia.mtext.tonic.dom.style.propgroup.TextFontProperties;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Font;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontFamily;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontSize;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.FontStyleValue;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.LineSpacingType;
import de.dorrevia.mtext.tonic.dom.style.proptypes.Spacing;
import de.dorrevia.mtext.tonic.dom.style.proptypes.UnitValue;
import de.dorrevia.mtext.tonic.dom.visitor.ElementFinder;
import de.dorrevia.mtext.tonic.editor.controller.event.ControllerEventListener;
import de.dorrevia.mtext.tonic.editor.spellcheck.SpellCheckManager;
import de.dorrevia.mtext.tonic.format.AttachmentImage;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.ModuleController;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.view.ContentView;
import de.dorrevia.mtext.tonic.view.DocumentView;
import de.dorrevia.mtext.tonic.view.EditableView;
import de.dorrevia.mtext.tonic.view.ImageBoxView;
import de.dorrevia.mtext.tonic.view.ImageView;
import de.dorrevia.mtext.tonic.view.PageView;
import de.dorrevia.mtext.tonic.view.ParView;
import de.dorrevia.mtext.tonic.view.ParentedView;
import de.dorrevia.mtext.tonic.view.ViewPropertiesHandler;
import de.dorrevia.mtext.tonic.view.ViewTreePosition;
import de.dorrevia.mtext.tonic.view.propgroup.DocumentViewProperties;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import java.util.ArrayList;
import java.util.List;

public class Controller implements ModuleController<ControllerEventListener>, PartInstanceProvider,
    RuntimeErrorHandler, UndoManager.UndoAffectedRefResourcesProvider {
  /**
   * Starts with no roles. These roles decide whether parts can be moved.
   */
  private String[] mUserRoles = UserRolesContext.EMPTY;
  protected Document mDocument;
  private DocumentView mDocumentView;
  /**
   * Initialised during construction, before any subclass constructor body runs, so an override of
   * createFormatterEventListener cannot rely on subclass fields.
   */
  protected final ControllerFormatterListener mFormatterListener = createFormatterEventListener();
  protected ContentRenderer mRenderer;
  private SpellCheckManager mSpellCheckManager;
  private final Caret mCaret = new Caret();
  private AbstractEditor mEditor;
  protected final TextSelectionHandler mTextSelectionHandler = new TextSelectionHandler(this);
  protected final ActionStateManager mActionManager;

  private PropertyValues getParStyleChangeValue(ActionCode actionCode, Par par, Object data) {
    ParStyle style = (ParStyle) par.getStyle();
    Property property = null;
    Object newValue = null;
    switch (actionCode) {
      case CHANGE_PAR_INCREASE_INDENT:
        property = AlignIndentProperties.LEFT_INDENT;
        UnitValue value = style.getLeftIndent();
        // Steps by 1.0 in the indent's own unit, so 2.5 cm becomes 3.5 cm.
        newValue = UnitValue.valueOf(value.getValue(value.getUnit()) + 1.0, value.getUnit());
        break;
      case CHANGE_PAR_DECREASE_INDENT:
        property = AlignIndentProperties.LEFT_INDENT;
        value = style.getLeftIndent();
        // Clamped so the indent never goes below 0.
        newValue = UnitValue.valueOf(Math.max(0.0, value.getValue(value.getUnit()) - 1.0),
            value.getUnit());
        break;
      case CHANGE_PAR_SPACE_AFTER:
        property = BackgroundBorderProperties.SPACE_AFTER;
        newValue = createSpacing((UnitValue) data, style.getSpaceAfter());
        break;
      case CHANGE_PAR_SPACE_BEFORE:
        property = BackgroundBorderProperties.SPACE_BEFORE;
        newValue = createSpacing((UnitValue) data, style.getSpaceBefore());
        break;
      case CHANGE_PAR_LINE_SPACING:
        property = AlignIndentProperties.LINE_SPACING;
        LineSpacing spacing = (LineSpacing) data;
        // Only a type chosen without a value gets a default. AT_LEAST and LEADING get 0 pt and
        // PROPORTIONAL gets 100 relative. FIXED uses the selection font size divided by 1000, so
        // 11000 gives 11.0 pt, or 12 pt when no font is known.
        if (data != null && spacing.getValue() == null && spacing.getType() != null) {
          switch (spacing.getType()) {
            case AT_LEAST:
            case LEADING:
              spacing = new LineSpacing(spacing.getType(), UnitValue.valueOf(0.0, UnitValue.Unit.PT));
              break;
            case PROPORTIONAL:
              spacing = new LineSpacing(LineSpacingType.PROPORTIONAL,
                  UnitValue.valueOf(100.0, UnitValue.Unit.RELATIVE));
              break;
            case FIXED:
              Font font = mTextSelectionHandler.getSelectionFont();
              spacing = new LineSpacing(LineSpacingType.FIXED,
                  UnitValue.valueOf(font == null ? 12.0 : (font.getSize() / 1000.0), UnitValue.Unit.PT));
              break;
          }
        }
        newValue = spacing;
        break;
      case CHANGE_ACCESSIBILITY_ROLE:
        property = AccessibilityProperties.ROLE;
        newValue = data;
        break;
    }
    // Returns null for unhandled action codes or null data, so the caller can tell there is
    // nothing to apply.
    return newValue == null ? null : PropertyValues.singletonPropertyValues(property, newValue);
  }

  /**
   * Keeps the resolution of the existing spacing. Without one, only the distance is set.
   */
  private Spacing createSpacing(UnitValue newDistance, Spacing originalPattern) {
    Spacing newSpacing;
    if (originalPattern != null) {
      newSpacing = new Spacing(newDistance, originalPattern.getResolution());
    } else {
      newSpacing = new Spacing(newDistance);
    }
    return newSpacing;
  }

  /**
   * Writes into values in place. Font style and size changes read the current entry from values,
   * so it must already hold them.
   */
  private void updateSpanStyleChangeValue(ActionCode actionCode, Object data, boolean apply,
      PropertyValues values) {
    Property property = null;
    Object newValue = null;
    switch (actionCode) {
      case CHANGE_LANGUAGE:
        property = HyphenationSpellcheckingProperties.LANGUAGE;
        newValue = data;
        break;
      case CHANGE_FONT_STYLE:
        property = TextFontProperties.FONT_STYLE;
        FontStyleValue fontStyleValue = (FontStyleValue) values.get(TextFontProperties.FONT_STYLE);
        newValue = new FontStyleValue(
            fontStyleValue.getFontStyleValueChange(((FontStyle) data), apply));
        break;
      case CHANGE_FONT_FAMILY:
        property = TextFontProperties.FONT_FAMILY;
        newValue = new FontFamily(((String) data));
        break;
      case INCREASE_FONT_SIZE: {
        property = TextFontProperties.FONT_SIZE;
        FontSize currentSize = ((FontSize) values.get(TextFontProperties.FONT_SIZE));
        // One step is 1000 size units, so 12000 becomes 13000.
        newValue = new FontSize(currentSize.getSize() + 1000);
      }
      break;
      case DECREASE_FONT_SIZE: {
        property = TextFontProperties.FONT_SIZE;
        FontSize currentSize = ((FontSize) values.get(TextFontProperties.FONT_SIZE));
        newValue = new FontSize(currentSize.getSize() - 1000);
      }
      break;
      case CHANGE_FONT_SIZE: {
        property = TextFontProperties.FONT_SIZE;
        UnitValue value = (UnitValue) data;
        newValue = FontSize.getNormalizedSize(value);
      }
      break;
      case CHANGE_TEXT_COLOR:
        property = TextFontProperties.TEXT_COLOR;
        newValue = data;
        break;
      case CHANGE_ACCESSIBILITY_ROLE:
        property = AccessibilityProperties.ROLE;
        newValue = data;
        break;
      case WORD_SPELL_CHECKING:
        property = HyphenationSpellcheckingProperties.SPELLCHECKING;
        // Ignores data and always switches spellchecking off for the span.
        newValue = false;
        break;
    }
    // A null value leaves values unchanged, so unhandled codes are a no-op.
    if (newValue != null) {
      values.put(property, newValue);
    }
  }

  /**
   * Pages are centred horizontally, so half the free editor width is removed. Example: editor
   * 800000, page 600000, x 150000 gives 50000. Positions left of the page clamp to 0.
   */
  int getHorizontalOffsetOnPage(PageView page, int xEditorOffsetMPT) {
    int xOffset =
        xEditorOffsetMPT - (mEditor.getWidth() - ViewPropertiesHandler.getSizeProperty(page).getX()) / 2;
    return xOffset < 0 ? 0 : xOffset;
  }

  /**
   * Maps an editor y offset into the given page: subtract the first page gap and each preceding
   * page's height. Unless the view is responsive, also subtract the gap after each page, and a
   * point inside a gap maps to 0. Example: gap 20 before the first page, page heights 800,
   * inter-page gap 10, y 850 on page two gives 850-20-800-10 = 20.
   */
  int getVerticalOffsetOnPage(PageView page, int yEditorOffsetPT) {
    int yOffset =
        yEditorOffsetPT - mEditor.getFirstPageGap();
    Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
    for (PageView child : mDocumentView.getChildren()) {
      if (child.equals(page)) {
        break;
      }
      yOffset -= ViewPropertiesHandler.getSizeProperty(child).getY();
      if (responsive == null || !responsive) {
        yOffset = yOffset > mEditor.getInterPageGap() ? yOffset - mEditor.getInterPageGap() : 0;
      }
    }
    return yOffset;
  }

  /**
   * Inverse of the two offset methods: the page's top-left corner in editor coordinates.
   * Responsive documents stack pages with no inter-page gap, and a null RESPONSIVE counts as not
   * responsive.
   */
  Point getEditorPosition(PageView page) {
    int yOffset = mEditor.getFirstPageGap();
    Boolean responsive = mDocumentView.getProperty(DocumentViewProperties.RESPONSIVE);
    for (PageView child : mDocumentView.getChildren()) {
      if (child.equals(page)) {
        break;
      }
      yOffset += ViewPropertiesHandler.getSizeProperty(child).getY() + (responsive == null || !responsive
          ? mEditor.getInterPageGap() : 0);
    }
    return Point.valueOf((mEditor.getWidth() - ViewPropertiesHandler.getSizeProperty(page).getX()) / 2, yOffset);
  }

  /**
   * A focus-keeping view clicked outside its width yields an inline-object position and forces
   * editor focus.
   */
  void handleOffsetPosition(ContentView view, int offsetPT, boolean autoScroll) {
    mCaret.setAutoScroll(autoScroll);
    CaretPosition position;
    if (view.maintainsFocus() && (offsetPT < 0 || offsetPT > view.getWidth())) {
      position = CaretPosition.fromInlineObject(view, offsetPT);
      position.setForceEditorFocus(true);
    } else {
      position = calculateCaretPosition(view, offsetPT);
    }
    setCaretPosition(position, false);
  }

  /**
   * An image with no views gets only a tree position and its style, with no view position or
   * default size.
   */
  protected void selectImage(AbstractImage image) {
    ElementViewInfo info = mFormatterListener.getViewInfo(image);
    if (info != null) {
      ImageBoxView box = (ImageBoxView) info.getViews().get(0);
      handleImagePosition((ImageView) box.getChild(0), false);
    } else {
      mCaret.setPosition(new TreePosition(image));
      updateImageStyle(image, null);
    }
  }

  public void handleImagePosition(ImageView view, boolean autoScroll) {
    // Ignored while rendering is pending, because the view tree may not match the document yet.
    if (!mRenderer.isPending()) {

      resetCaret();

      mCaret.setHidden(true);

      ElementInfo info = mFormatterListener.getElementInfo(view.getParent());
      if (info != null) {
        AbstractImage image = (AbstractImage) info.getElement();
        String imageType = image.getType();
        // Attachment images put the caret on their page element and page view index rather than on
        // the image. The page element is also passed to the action manager.
        if (imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment")) {
          PageView page = ViewFinder.getParentView(view, PageView.class);
          Element pageElement = mFormatterListener.getElementInfo(page).getElement();
          mCaret.setPosition(new TreePosition(pageElement));
          mCaret.setRepeatedViewIndex(getElementViewIndex(page));
          mCaret.setViewPosition(new ViewTreePosition(view));
          resolveCurrentPart(pageElement);
          mActionManager.setCurrentElement(image, null, getDocumentLanguage(), pageElement,
              getCurrentInstance());
        } else {

          mCaret.setPosition(new TreePosition(image));

          mCaret.setViewPosition(new ViewTreePosition(view));

          resolveCurrentPart(image);
          mActionManager.setCurrentElement(image, null, getDocumentLanguage(),
              getCurrentInstance());

        }
        // The rendered size serves as the default for auto-sized image properties.
        Point imageDefaultAutoValue = view.getSize();
        updateImageStyle(image, imageDefaultAutoValue);

        fireImageSelected(image, view, autoScroll);
      }
    }
  }

  private void updateImageStyle(AbstractImage image, Point imageDefaultAutoValue) {
    String imageType = image.getType();
    ActionStateManager.WatchedStyle watchedStyle =
        imageType != null && imageType.equals("de.dorrevia.mtext.tonic.attachment")
            ? ActionStateManager.WatchedStyle.ATTACHMENT_STYLE
            : ActionStateManager.WatchedStyle.IMAGE_STYLE;
    if (imageDefaultAutoValue != null) {
      mActionManager.setSelectedImageDefaultAutoValue(imageDefaultAutoValue, watchedStyle);
    }
    // Attachments show their section's style rather than the image's own style.
    Object styleSource =
        image instanceof AttachmentImage ? ((AttachmentImage) image).getAttachmentSectionStyle()
            : image.getStyle();
    mActionManager.updateSelectionStyle((Style) styleSource, watchedStyle);
  }

  /**
   * Empty hook for subclasses.
   */
  void checkModelSelected(boolean selectModel, Element element, Part currentPart, Part oldPart) {
  }

  /**
   * Empty hook for subclasses.
   */
  void checkModelSelected(boolean selectModel) {
  }

  protected ModelSelectionParameter getModelSelectionParameter(TreePosition position) {
    return getModelSelectionParameter(position, true);
  }

  /**
   * Walks outward from the element at position and returns the first enclosing part that is
   * selectable and has views. Returns null when none qualifies.
   */
  protected ModelSelectionParameter getModelSelectionParameter(TreePosition position,
      boolean checkSelectable) {
    AbstractPart parentPart = ElementFinder.getParentAbstractPart(position.resolve(mDocument, true));
    while (parentPart != null) {
      if (parentPart instanceof ContainerChild || parentPart instanceof SectionChild
          || parentPart instanceof TableChild) {
        if (!checkSelectable || isModelSelectable(parentPart, position)) {
          Part dynamicPart = null;
          Part part = null;
          // A PartRef with a data URI resolves its part per position. Otherwise the first child is
          // taken as the part.
          if (parentPart instanceof PartRef && DataUri.hasUriSet(((PartRef) parentPart).getDataUri())) {
            dynamicPart = ((PartRef) parentPart).getPartAt(position);
            part = dynamicPart;
          } else {
            Element child = parentPart.getChildren().get(0);
            if (checkSelectable) {
              part = (Part) child;
            } else if (child instanceof Part) {
              if ((parentPart instanceof PartRef || !Utils.isEmpty(((Part) parentPart).getEditorResolvedUri()))) {
                part = (Part) child;
              }
            }
          }

          if (part != null) {
            List<Element> elements = ElementFinder.getContent(part);
            List<ParentedView> views = new ArrayList<>();
            AbstractPartInstance partInstance = getCurrentPartInstance(part);
            for (Element element : elements) {
              List<? extends ParentedView> elementViews = getElementViews(element);
              for (ParentedView elementView : elementViews) {
                // Keeps only views rendered within the current part instance or instances nested
                // in it. If partInstance is null, every view passes.
                if (hasParentInstance(getPartInstance(elementView), partInstance)) {
                  views.add(elementView);
                }
              }
            }
            // With no matching views, the search goes on with the next enclosing part.
            if (!views.isEmpty()) {
              return createModelSelectionParameter(parentPart, dynamicPart, partInstance, views);
            }
          }
        }
      }
      parentPart = ElementFinder.getParentAbstractPart(parentPart.getParent());
    }
    return null;
  }

  /**
   * A Part needs a non-empty editor-resolved URI. Only Parts and PartRefs qualify, and only if
   * movable for the current user roles.
   */
  protected boolean isModelSelectable(AbstractPart modelElement, TreePosition position) {

    boolean isPart = modelElement instanceof Part;
    if (isPart && Utils.isEmpty(((Part) modelElement).getEditorResolvedUri())) {
      return false;
    }
    return (isPart || modelElement instanceof PartRef) && modelElement.canBeMoved(mUserRoles);
  }

  protected ModelSelectionParameter createModelSelectionParameter(AbstractPart modelElement,
      Part dynamicPart, AbstractPartInstance partInstance, List<ParentedView> views) {
    return new ModelSelectionParameter(modelElement, dynamicPart, partInstance, views);
  }

  /**
   * Climbs from the current instance to the one whose part is this exact object, or null.
   */
  public AbstractPartInstance getCurrentPartInstance(Part part) {
    AbstractPartInstance partInstance = getCurrentInstance();
    while (partInstance != null && partInstance.getPart() != part) {
      Element parent = partInstance.getParent();
      partInstance = parent instanceof AbstractPartInstance ? (AbstractPartInstance) parent : null;
    }
    return partInstance;
  }

  /**
   * True when parent is instance itself or one of its ancestors. A null parent matches every
   * chain, since the walk ends at null.
   */
  private boolean hasParentInstance(AbstractPartInstance instance, AbstractPartInstance parent) {
    while (instance != null && instance != parent) {
      Element parentElement = instance.getParent();
      instance = parentElement instanceof AbstractPartInstance ? (AbstractPartInstance) parentElement : null;
    }
    return instance == parent;
  }

  /**
   * A null clickPositionPT means the menu was opened by keyboard. The point is then built from the
   * caret: page origin plus view position plus caret offset, at the view's vertical middle.
   */
  protected void handleContextMenu(ParentedView view, int xViewOffsetPT, int yViewOffsetPT, Point clickPositionPT) {

    Element element = null;
    if (view instanceof ContentView) {
      boolean keyboard = clickPositionPT == null;
      CaretPosition position;
      if (keyboard) {
        // With no caret view position a keyboard request does nothing.
        if (mCaret.getViewPosition() == null) {
          return;
        }
        position = calculateCaretPosition(mCaret.getViewPosition());
        view = position == null ? mCaret.getViewPosition().resolve(mDocumentView)
            : position.getContentView();
        int offsetMPT = position == null ? 0 : position.getOffsetMPT();
        Point pagePosition = getEditorPosition(ViewFinder.getParentView(view, PageView.class));
        Point viewPosition = ViewPropertiesHandler.getAbsolutePosition(view);
        clickPositionPT = Point.valueOf(pagePosition.getX() + viewPosition.getX() + offsetMPT,
            pagePosition.getY() + viewPosition.getY() + view.getSize().getY() / 2);
        // No caret position: retry with the computed point, which takes the mouse path, so the
        // recursion runs at most once.
        if (position == null) {
          handleContextMenu(view, xViewOffsetPT, yViewOffsetPT, clickPositionPT);
          return;
        }
      } else {
        position = calculateCaretPosition((ContentView) view, xViewOffsetPT);
      }
      List<ParView> pars = (List<ParView>) getViews(ViewFinder.getParentView(position.getContentView(),
          ParView.class));
      // Old corrections are cleared before checking, so none from a previous word remain.
      mActionManager.setActionValues(ActionCode.WORD_CORRECTIONS, null);
      boolean checking = mSpellCheckManager != null && mSpellCheckManager.checkSingleWord(position.getContentView(),
          pars, position.getOffset());
      mActionManager.setActionVisibleState(ActionCode.WORD_CORRECTIONS, checking);
      mActionManager.setActionVisibleState(ActionCode.WORD_SPELL_CHECKING, checking);

      element = mFormatterListener.getElementInfo(view).getElement();
      // A right click outside the current selection drops the selection and moves the caret there,
      // keeping the caret's hidden state. Inside the selection it stays as is.
      if (!keyboard && element != null) {
        TextSelection selection = mTextSelectionHandler.getTextSelection();
        TreePosition current = calculateTreePosition(position);
        if (current != null && (selection == null || !selection.isInside(current))) {
          boolean caretHidden = mCaret.isHidden();
          mTextSelectionHandler.clearTextSelection();
          setCaretPosition(position, false, false);
          mCaret.setHidden(caretHidden);
        }
      }
    } else {
      mActionManager.setActionVisibleState(ActionCode.WORD_CORRECTIONS, false);
      mActionManager.setActionVisibleState(ActionCode.WORD_SPELL_CHECKING, false);
      if (view instanceof ImageView) {
        element = mFormatterListener.getElementInfo(view.getParent()).getElement();
        if (element != null) {
          handleImagePosition((ImageView) view, false);
        }
      }
    }

    // Table menus are visible whenever the view lies in a cell view.
    boolean insideTable = ViewFinder.getParentCellView(view) != null;
    mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_CELL, insideTable);
    mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_ROW, insideTable);
    mActionManager.setActionVisibleState(ActionCode.MENU_TABLE_COLUMN, insideTable);

    if (element != null) {
      Cell cell = ElementFinder.getParentCell(element);
      Table table = ElementFinder.getParentElement(element, Table.class);
      if (cell != null && table != null) {
        Table.TablePosition cellPosition = Table.getCellPosition(cell, getCurrentInstance());
        int columnCount = table.getColumnCount();
        int column = cellPosition.getColumn();
        // Moves are enabled only away from the edges. With 3 columns, column 0 allows only right
        // and column 2 only left.
        boolean left = column > 0;
        mActionManager.setActionEnabledState(ActionCode.MOVE_COLUMN_LEFT, left);
        boolean right = column < columnCount - 1;
        mActionManager.setActionEnabledState(ActionCode.MOVE_COLUMN_RIGHT, right);
      }
    }

    // Runs before the menu event so subclasses can adjust action states.
    setupContextMenuAction(view);

    fireEditorAction(ActionCode.CONTEXT_MENU, new ContextMenuParameter(clickPositionPT,
        (EditableView) view));
  }

  protected void setupContextMenuAction(ParentedView view) {
  }

}
