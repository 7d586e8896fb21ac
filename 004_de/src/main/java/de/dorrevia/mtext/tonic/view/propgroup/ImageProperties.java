/*
 * Declares five image properties keyed "Image." plus the constant name, numbered 166 to 170, all
 * with null defaults and no converter, and lists them in ALL.
 */
package de.dorrevia.mtext.tonic.view.propgroup;

import de.dorrevia.mtext.tonic.dom.style.Property;

import java.util.Map;

public interface ImageProperties {
  String ID="ImagePropertyGroup";

  Property<String,ImagePropertyGroup> IMAGE_TYPE
    =new Property<String,ImagePropertyGroup>(ID,"Image.IMAGE_TYPE",String.class,null,"ImageType",null,166);
  Property<String,ImagePropertyGroup> INLINE_IMAGE_DATA
    =new Property<String,ImagePropertyGroup>(ID,"Image.INLINE_IMAGE_DATA",String.class,null,"InlineImageData",null,167);
  /**
   * Raw Map, so its keys and values are unchecked Objects.
   */
  Property<Map,ImagePropertyGroup> INLINE_IMAGE_PARAMS
    =new Property<Map,ImagePropertyGroup>(ID,"Image.INLINE_IMAGE_PARAMS",Map.class,null,"InlineImageParams",null,168);
  /**
   * Typed as Object, beside the String-typed INLINE_IMAGE_DATA above, so it can hold image data in
   * a form other than a String; the two are separate keys.
   */
  Property<Object,ImagePropertyGroup> INLINE_IMAGE_DATA_OBJ
    =new Property<Object,ImagePropertyGroup>(ID,"Image.INLINE_IMAGE_DATA_OBJ",Object.class,null,"InlineImageDataObj",null,169);
  Property<Boolean,ImagePropertyGroup> SCALE_PIXELATED
    =new Property<Boolean,ImagePropertyGroup>(ID,"Image.SCALE_PIXELATED",Boolean.class,null,"ScalePixelated",null,170);

  Property[] ALL=new Property[] {
    IMAGE_TYPE,
    INLINE_IMAGE_DATA,
    INLINE_IMAGE_PARAMS,
    INLINE_IMAGE_DATA_OBJ,
    SCALE_PIXELATED
    };
}
