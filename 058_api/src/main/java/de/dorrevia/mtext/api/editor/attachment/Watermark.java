package de.dorrevia.mtext.api.editor.attachment;

/**
 * Holding information about a watermark to be used.
 */
public class Watermark
{
   private final String mModelName;
   private final double mPositionX;
   private final double mPositionY;
   private final WatermarkLayer mLayer;

   public Watermark(String modelName, double positionX, double positionY, WatermarkLayer layer)
   {
      // The literal name "none" is stored as an empty string, so getModelName returns "" for both.
      if ("none".equals(modelName))
      {
         modelName = "";
      }

      mModelName = modelName;
      mPositionX = positionX;
      mPositionY = positionY;
      // The layer is stored without a check and may be null.
      mLayer = layer;
   }

   /**
    * Defaults: empty model name, position 0,0, background layer.
    */
   public Watermark()
   {
      this("", 0.0d, 0.0d, WatermarkLayer.BACKGROUND);
   }

   /**
    * The name of the model to be used as a watermark.
    */
   public String getModelName()
   {
      return mModelName;
   }

   /**
    * The X position of the watermark relative to the anchor position.
    */
   public double getPositionX()
   {
      return mPositionX;
   }

   /**
    * The Y position of the watermark relative to the anchor position.
    */
   public double getPositionY()
   {
      return mPositionY;
   }

   /**
    * The layer that the watermark shall be printed on.
    */
   public WatermarkLayer getLayer()
   {
      return mLayer;
   }
}
