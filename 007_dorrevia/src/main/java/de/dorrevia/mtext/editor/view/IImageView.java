/*
 * Read-only accessors a renderer uses to output an image view: its content and image data,
 * visibility and hidden flags, link, rotation, border, description, role, id and artefact marking.
 */
package de.dorrevia.mtext.editor.view;

import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Renderable;
import de.dorrevia.mtext.editor.model.ElementRoleType;

public interface IImageView {
    public boolean isVisible();
    public boolean isNeedEmbedImages();
    public Renderable getContentView();
    public ImageData getImageData();
    public boolean isHidden();
    public String getLink();
    public int getRotation();
    public boolean isBordered();
    public String getDescription();
    public ElementRoleType getRole();
    public String getId();
    public boolean isArtefact();
}
