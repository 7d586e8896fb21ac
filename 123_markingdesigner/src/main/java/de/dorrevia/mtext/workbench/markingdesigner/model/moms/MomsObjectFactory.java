/*
 * Builds new or copied MOMS configuration objects (markings, marking formats, image configurations
 * and modifications) and passes each to a MomsConfigurationHandler or MarkingWrapper, which wraps
 * it. Two static maps keyed by designer object class pick a small per-type factory. Marking
 * formats get type-specific default metadata, then position 1 and portrait and landscape locations
 * from createOperationLocations. Modifications get a rectangle operation with FULL intersection
 * for both page orientations. Clone methods copy through MarkingObjectCloner.deepCopy, and on
 * IOException or ClassNotFoundException they log and return null; an unregistered class also
 * yields null rather than an exception.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.moms;

import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DrawImageDynamicMetadata;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicBarcodeLocation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicChangeFontOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicHideAreaOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicMoveAreaOperation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicPageOperationLocation;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.DynamicRectangle;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.ImageExtensionConfiguration;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.Modification;
import de.dorrevia.moms.configuration.extension.stack.docmodifier.model.PageOrientation;
import de.dorrevia.moms.configuration.extension.stack.marking.model.BarcodeMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.OutputMarkingFormat;
import de.dorrevia.moms.configuration.extension.stack.marking.model.TextMarkingFormat;
import de.dorrevia.moms.configuration.util.pageposition.PagePositionConfiguration;
import de.dorrevia.moms.documentprocessor.operation.barcode.BarcodeMetadata;
import de.dorrevia.moms.documentprocessor.operation.outputmarking.OutputMarkingMetadata;
import de.dorrevia.moms.documentprocessor.operation.targetarea.IntersectionType;
import de.dorrevia.moms.documentprocessor.operation.text.TextOperation;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.markingdesigner.model.BarcodeDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.ChangeFontDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.HideAreaDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.MoveAreaDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.OutputMarkingDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.model.TextDesignerObject;
import de.dorrevia.mtext.workbench.markingdesigner.utils.MarkingObjectCloner;

import java.io.IOException;
import java.util.HashMap;

/**
 * This Factory can create Marking, MarkingFormat, Image and Modification Objects.
 */
public class MomsObjectFactory {

  /**
   * Strategy for one marking designer type; each implementation returns null when markingWrapper
   * is null and does not use configurationHandler.
   */
  private abstract static class SingleMarkingObjectFactory {

    public abstract MarkingFormatWrapper createNewFormatWrapper(MomsConfigurationHandler configurationHandler, MarkingWrapper markingWrapper);
  }

  /**
   * Keys are exact classes looked up with HashMap.get, so a subclass of a registered designer
   * class finds no factory and the public methods return null; the map is filled only in the
   * static block below.
   */
  private static final HashMap<Class, SingleMarkingObjectFactory> MARKING_FACTORIES = new HashMap<Class, SingleMarkingObjectFactory>();

  static {
    MARKING_FACTORIES.put(BarcodeDesignerObject.class, new SingleMarkingObjectFactory() {
      @Override
      public MarkingFormatWrapper createNewFormatWrapper(MomsConfigurationHandler configurationHandler,
          MarkingWrapper markingWrapper) {
        if (markingWrapper != null) {
          BarcodeMarkingFormat markingFormat = new BarcodeMarkingFormat();
          BarcodeMetadata metadata = new BarcodeMetadata();
          // Defaults are set before the metadata is attached, so the format never holds partly
          // initialised metadata.
          setDefaultValues(metadata);
          markingFormat.setBarcodeMetadata(metadata);

          // Because this format is a BarcodeMarkingFormat, it receives DynamicBarcodeLocation
          // objects for both orientations rather than the plain location type.
          createOperationLocations(markingFormat);

          // The marking wrapper creates the format wrapper, so the new format belongs to that
          // marking.
          return markingWrapper.createMarkingFormatWrapper(markingFormat);
        }
        return null;
      }

      // Defaults for a new barcode: code type CODE128, tile size 1 by 30 and text font size 12000.
      void setDefaultValues(BarcodeMetadata metadata) {
        metadata.setCodeType("CODE128");
        metadata.setTileSizeX(1);
        metadata.setTileSizeY(30);
        metadata.setTextFontSize(12000);
      }

    });

    MARKING_FACTORIES.put(OutputMarkingDesignerObject.class, new SingleMarkingObjectFactory() {
      @Override
      public MarkingFormatWrapper createNewFormatWrapper(MomsConfigurationHandler configurationHandler,
          MarkingWrapper markingWrapper) {
        if (markingWrapper != null) {
          OutputMarkingFormat markingFormat = new OutputMarkingFormat();
          OutputMarkingMetadata metadata = new OutputMarkingMetadata();
          setDefaultValues(metadata);
          markingFormat.setOutputMarkingMetadata(metadata);

          createOperationLocations(markingFormat);

          return markingWrapper.createMarkingFormatWrapper(markingFormat);
        }
        return null;
      }

      // Defaults for a new output marking: line thickness 1000, line distance 5000 and line length
      // 30000.
      void setDefaultValues(OutputMarkingMetadata metadata) {
        metadata.setLineThickness(1000);
        metadata.setLineDistance(5000);
        metadata.setLineLength(30000);
      }
    });

    MARKING_FACTORIES.put(TextDesignerObject.class, new SingleMarkingObjectFactory() {
      @Override
      public MarkingFormatWrapper createNewFormatWrapper(MomsConfigurationHandler configurationHandler,
          MarkingWrapper markingWrapper) {
        if (markingWrapper != null) {
          TextMarkingFormat markingFormat = new TextMarkingFormat();
          TextOperation operation = new TextOperation();
          setDefaultValues(operation);
          markingFormat.setText(operation);

          createOperationLocations(markingFormat);

          return markingWrapper.createMarkingFormatWrapper(markingFormat);
        }
        return null;
      }

      // The font size 12000 matches the barcode's default text font size.
      void setDefaultValues(TextOperation text) {
        text.setFontSize(12000);
        text.setFontName("SansSerif");
      }

    });
  }

  /**
   * Unlike the marking factories, implementations call configurationHandler directly, so it must
   * be non-null.
   */
  private abstract static class SingleModificationObjectFactory {

    public abstract ModificationWrapper createModificationWrapper(MomsConfigurationHandler configurationHandler);
  }

  /**
   * Keyed by exact designer class in the same way as MARKING_FACTORIES.
   */
  private static final HashMap<Class, SingleModificationObjectFactory> MODIFICATION_FACTORIES = new HashMap<Class, SingleModificationObjectFactory>();

  static {
    MODIFICATION_FACTORIES.put(ChangeFontDesignerObject.class, new SingleModificationObjectFactory() {
      @Override
      public ModificationWrapper createModificationWrapper(MomsConfigurationHandler configurationHandler) {
        Modification modification = new Modification();
        // BOTH applies the modification to portrait and landscape pages alike.
        modification.setPageOrientation(PageOrientation.BOTH);

        // Starts from an empty DynamicRectangle; the user sets the area later in the designer.
        DynamicChangeFontOperation changeFontOperation = new DynamicChangeFontOperation(new DynamicRectangle(),
            IntersectionType.FULL);
        modification.setTargetRectangleOperation(changeFontOperation);

        // The handler wraps the modification under an empty name.
        return configurationHandler.createModificationWrapper("", modification);
      }
    });

    MODIFICATION_FACTORIES.put(MoveAreaDesignerObject.class, new SingleModificationObjectFactory() {
      @Override
      public ModificationWrapper createModificationWrapper(MomsConfigurationHandler configurationHandler) {
        Modification modification = new Modification();
        modification.setPageOrientation(PageOrientation.BOTH);

        // Besides the rectangle and FULL intersection, the move operation gets 20000 for each of
        // its two further constructor arguments as starting values.
        DynamicMoveAreaOperation moveAreaOperation = new DynamicMoveAreaOperation(new DynamicRectangle(),
            IntersectionType.FULL, 20000, 20000);
        modification.setTargetRectangleOperation(moveAreaOperation);

        return configurationHandler.createModificationWrapper("", modification);
      }
    });

    MODIFICATION_FACTORIES.put(HideAreaDesignerObject.class, new SingleModificationObjectFactory() {
      @Override
      public ModificationWrapper createModificationWrapper(MomsConfigurationHandler configurationHandler) {
        Modification modification = new Modification();
        modification.setPageOrientation(PageOrientation.BOTH);

        DynamicHideAreaOperation hideAreaOperation = new DynamicHideAreaOperation(new DynamicRectangle(),
            IntersectionType.FULL);
        modification.setTargetRectangleOperation(hideAreaOperation);

        return configurationHandler.createModificationWrapper("", modification);
      }
    });
  }

  /**
   * Accepts Object so that marking formats and image configurations share one routine; any other
   * type passes through unchanged.
   */
  private static void createOperationLocations(Object object) {
    if (object instanceof MarkingFormat) {
      MarkingFormat markingFormat = (MarkingFormat) object;
      // A new format starts at the marking value's first position, from which the generator counts.
      markingFormat.setPosition(1);

      // The barcode check sits inside the MarkingFormat branch; every other format type falls
      // through to plain DynamicPageOperationLocation.
      if (markingFormat instanceof BarcodeMarkingFormat) {
        // BarcodeMarkingFormat -> DynamicBarcodeLocation
        markingFormat.setDynamicPageOperationLocationLandscape(new DynamicBarcodeLocation());
        markingFormat.setDynamicPageOperationLocationPortrait(new DynamicBarcodeLocation());
      } else {
        markingFormat.setDynamicPageOperationLocationLandscape(new DynamicPageOperationLocation());
        markingFormat.setDynamicPageOperationLocationPortrait(new DynamicPageOperationLocation());
      }
    } else if (object instanceof ImageExtensionConfiguration) {
      // Image configurations need no position and only get fresh landscape and portrait locations.
      ImageExtensionConfiguration imageConf = (ImageExtensionConfiguration) object;
      imageConf.setDrawImageDynamicLocationLandscape(new DynamicPageOperationLocation());
      imageConf.setDrawImageDynamicLocationPortrait(new DynamicPageOperationLocation());
    }
  }

  /**
   * Returns null for a null handler; otherwise the handler creates a marking wrapper with an empty
   * name.
   */
  public static MarkingWrapper createMarkingWrapper(MomsConfigurationHandler configurationHandler) {
    if (configurationHandler != null) {
      return configurationHandler.createMarkingWrapper("");
    }
    return null;
  }

  /**
   * The factory is looked up first, so a fresh marking is created only for a registered class and
   * a miss leaves no stray marking; configurationHandler must be non-null whenever markingWrapper
   * is null.
   */
  public static MarkingFormatWrapper createMarkingFormatWrapper(Class designerObjectClass, MarkingWrapper markingWrapper,
      MomsConfigurationHandler configurationHandler) {
    SingleMarkingObjectFactory factory = MARKING_FACTORIES.get(designerObjectClass);
    if (factory != null) {
      if (markingWrapper == null) {
        markingWrapper = configurationHandler.createMarkingWrapper("");
      }
      // markingWrapper is non-null by this point, so the factory's null branch is never reached
      // from this method.
      return factory.createNewFormatWrapper(configurationHandler, markingWrapper);
    }
    return null;
  }

  /**
   * The handler and its editor must be non-null, because the current page index is read from them.
   */
  public static ImageConfigurationWrapper createImageConfigurationWrapper(MomsConfigurationHandler configurationHandler) {
    ImageExtensionConfiguration conf = new ImageExtensionConfiguration();
    // The drawing metadata starts as a fresh DrawImageDynamicMetadata with no values set here.
    conf.setDrawImageDynamicMetadata(new DrawImageDynamicMetadata());

    createOperationLocations(conf);

    // Set page index of current page
    PagePositionConfiguration pagePositionConfiguration = new PagePositionConfiguration();
    // The editor's page index plus one becomes the single fixed position; for example, index 2 is
    // stored as 3.
    pagePositionConfiguration.getFixPositions().add(configurationHandler.getEditor().getCurrentPageIndex() + 1);
    conf.setPagePositionConfiguration(pagePositionConfiguration);

    return configurationHandler.createImageConfigurationWrapper(conf);
  }

  /**
   * Copies the old marking's commands into the new marking, then copies the format and registers
   * it there as well.
   */
  public static MarkingFormatWrapper cloneMarkingFormatWrapper(MarkingWrapper newMarkingWrapper,
      MarkingFormat oldMarkingFormat, Marking oldMarking,
      MomsConfigurationHandler momsConfigurationHandler) {
    // A null format returns before any marking wrapper is created.
    if (oldMarkingFormat == null) {
      return null;
    }
    // Without a target marking, the handler creates a new marking with an empty name.
    if (newMarkingWrapper == null) {
      newMarkingWrapper = momsConfigurationHandler.createMarkingWrapper("");
    }

    try {
      if (oldMarking != null) {
        for (Command oldCommand : oldMarking.getCommands()) {
          // Each command is copied with MarkingObjectCloner.deepCopy and registered in the same
          // order as in the old marking.
          Command newCommand = (Command) MarkingObjectCloner.deepCopy(oldCommand);
          newMarkingWrapper.createCommandWrapper(newCommand);
        }
      }

      // The format is copied only after all commands have been added.
      MarkingFormat newMarkingFormat = (MarkingFormat) MarkingObjectCloner.deepCopy(oldMarkingFormat);

      return newMarkingWrapper.createMarkingFormatWrapper(newMarkingFormat);
    } catch (IOException x) {
      CommonPlugin.logError(MomsObjectFactory.class, "Failed to clone MarkingFormat object.", x);
    } catch (ClassNotFoundException x) {
      CommonPlugin.logError(MomsObjectFactory.class, "Failed to clone MarkingFormat object.", x);
    }

    return null;
  }

  /**
   * Returns null for a null source; otherwise the copy is wrapped by the handler, which must be
   * non-null.
   */
  public static ImageConfigurationWrapper cloneImageWrapper(ImageExtensionConfiguration oldImageConfiguration,
      MomsConfigurationHandler momsConfigurationHandler) {
    if (oldImageConfiguration == null) {
      return null;
    }
    try {
      ImageExtensionConfiguration newImageConfiguration = (ImageExtensionConfiguration) MarkingObjectCloner.deepCopy(oldImageConfiguration);

      return momsConfigurationHandler.createImageConfigurationWrapper(newImageConfiguration);
    } catch (IOException x) {
      CommonPlugin.logError(MomsObjectFactory.class, "Failed to clone ImageExtensionConfiguration object.", x);
    } catch (ClassNotFoundException x) {
      CommonPlugin.logError(MomsObjectFactory.class, "Failed to clone ImageExtensionConfiguration object.", x);
    }

    return null;
  }

  /**
   * Returns null for an unregistered class; otherwise the factory builds and wraps a new
   * modification.
   */
  public static ModificationWrapper createModificationWrapper(Class designerObjectClass,
      MomsConfigurationHandler configurationHandler) {
    SingleModificationObjectFactory factory = MODIFICATION_FACTORIES.get(designerObjectClass);
    if (factory != null) {
      return factory.createModificationWrapper(configurationHandler);
    }
    return null;
  }

  /**
   * A copied modification is wrapped under an empty name, as new ones are.
   */
  public static ModificationWrapper cloneModificationWrapper(Modification oldModification,
      MomsConfigurationHandler configurationHandler) {
    if (oldModification == null) {
      return null;
    }

    try {
      Modification newModification = (Modification) MarkingObjectCloner.deepCopy(oldModification);
      return configurationHandler.createModificationWrapper("", newModification);
    } catch (IOException x) {
      CommonPlugin.logError(MomsObjectFactory.class, "Failed to clone Modification object.", x);
    } catch (ClassNotFoundException x) {
      CommonPlugin.logError(MomsObjectFactory.class, "Failed to clone Modification object.", x);
    }

    return null;
  }
}
