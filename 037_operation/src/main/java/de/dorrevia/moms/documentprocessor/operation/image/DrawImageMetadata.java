/*
 * Mutable, serializable holder for drawing one image: its url, a target width and height, and two
 * flags for keeping the aspect ratio and moving the origin. It can be built empty, from all five
 * values, or as a copy of another instance. Unlike the other metadata classes shown, it has no
 * clone().
 */
package de.dorrevia.moms.documentprocessor.operation.image;

import java.io.Serializable;

public class DrawImageMetadata implements Serializable {

	private static final long serialVersionUID = 1L;

	private String url;

	/**
	 * Width and height start at -1 when the default constructor is used. The five-argument
	 * constructor stores whatever it is given, without any check.
	 */
	private int width = -1;

	private int height = -1;

	private boolean maintainRatio;

	private boolean moveOrigin;

	@Override
	public String toString() {
		return "url: " + url + ", width: " + width + ", height: " + height + ", maintainRation: " + maintainRatio + ", moveOrigin: " + moveOrigin;
	}

	/**
	 * Default constructor
	 */
	public DrawImageMetadata() {

	}

	/**
	 * @param url
	 * @param width
	 * @param height
	 * @param maintainRatio
	 * @param moveOrigin
	 */
	public DrawImageMetadata(String url, int width, int height, boolean maintainRatio, boolean moveOrigin) {
		this.url = url;
		this.width = width;
		this.height = height;
		this.maintainRatio = maintainRatio;
		this.moveOrigin = moveOrigin;
	}

	/**
	 * Copies all five fields. The url String is shared, which does no harm because Strings are
	 * immutable.
	 */
	public DrawImageMetadata(DrawImageMetadata drawImageMetadata) {
		this.url = drawImageMetadata.url;
		this.width = drawImageMetadata.width;
		this.height = drawImageMetadata.height;
		this.maintainRatio = drawImageMetadata.maintainRatio;
		this.moveOrigin = drawImageMetadata.moveOrigin;

	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public boolean getMaintainRatio() {
		return maintainRatio;
	}

	public void setMaintainRatio(boolean maintainRatio) {
		this.maintainRatio = maintainRatio;
	}

	public boolean getMoveOrigin() {
		return moveOrigin;
	}

	public void setMoveOrigin(boolean moveOrigin) {
		this.moveOrigin = moveOrigin;
	}
}
