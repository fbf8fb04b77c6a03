/*
 * Shows a single image as a model background, loading it by name through a cache shared by all
 * instances and painting it with a shadow, layers and application objects. setImageName resolves
 * the image, measures it, derives its world-coordinate extent and resizes the model, and
 * paintObjects then draws from that state. initialize creates the static cache, or the first
 * setImageName creates it lazily.
 */
package com.sl.gmsjrun;

import com.sl.gmsjrt.GMS;
import com.sl.gmsjrt.GmsMatrix;
import com.sl.gmsjrt.GmsPanelType;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.FileNotFoundException;
import java.util.Hashtable;

public class GmsImageModel extends m_basemodel {
	private String imageName;
	private Image image;
	private int imageWidth;
	private int imageHeight;
	private Rectangle imageExtent;
	private static Hashtable imageCache = null;
	private Component component;
	protected boolean imageScaleFlag = false;
	private boolean shadowFlag = false;

	public GmsImageModel(String filename, Component comp)
			throws FileNotFoundException {
		super();
		component = comp;
		setImageName(filename);
	}

	public GmsImageModel() {
	}

	@Override
	public void setGmsVarFromString(String name, String value) {
		if (name.equals("__shadowFlag")) {
			// Any value other than "0" turns the shadow on. Other variable names go to the base
			// model.
			shadowFlag = !value.equals("0");
		} else {
			super.setGmsVarFromString(name,  value);
		}
	}

	public void setImageName(String name) throws FileNotFoundException {
		Image temp;
		Image loaded;
		// A null or empty name clears the image without touching the cache, and it leaves the
		// stored width, height and extent as they were.
		if (name == null || name.equals("")) {
			imageName = name;
			image = null;
			return;
		}
		temp = image;
		if (imageCache == null) {
			resetPaintState();
		}
		// A failed load throws before image or imageName change, so the previous image stays.
		// Loaded images are cached under their name, so later calls with the same name reuse them.
		if (!imageCache.containsKey(name)) {
			if ((loaded = findImage(name, component)) == null) {
				throw new FileNotFoundException(name + " not found.");
			}
			image = loaded;
			imageCache.put(name,image);
		} else {
			image = (Image)imageCache.get(name);
		}
		if (image != null) {
			imageName = name;
		} else {
			imageName = "";
		}
		if (image == null) {
			imageWidth = 0;
			imageHeight = 0;
		} else {
			imageHeight = image.getHeight(component);
			imageWidth = image.getWidth(component);
		}
		double scale = g$getPixelMultiplier();
		// The extent size is (pixels - 1) times the pixel multiplier, rounded. For example, a
		// 200x100 image at scale 1.5 gives 449 by 149.
		imageExtent = new Rectangle(g$wcextent.x,g$wcextent.y,
				(int)Math.round((imageWidth-1)*scale),
				(int)Math.round((imageHeight-1)*scale));
		if (image != null) {
			setModelSize(imageWidth,imageHeight);
			// Panels are told the view changed only when a different image replaces an existing
			// one, not on the first load.
			if (temp != null && temp != image &&
					(component instanceof GmsPanelType)) {
				((GmsPanelType)component).invokeMessage("view_changed",
						(GmsPanelType)component);
			}
		}
	}

	private static Image findImage(String name, Component component) {
		Image temp;
		Image img;

		temp = GMS.loadImage(name, component);
		if (temp != null) {
			return(temp);
		}
		img = GMS.getImageFromPackage(name);
		if (img == null) {
			return(null);
		}
		int width = img.getWidth(component);
		int height = img.getHeight(component);
		// A width or height of -1 means the image is not loaded yet, so a MediaTracker keyed by
		// the name's hash waits for it. An interruption or a load error returns null.
		if (height == -1 || width == -1) {
			boolean error = false;
			MediaTracker tracker;
			tracker = new MediaTracker(component);
			tracker.addImage(img, name.hashCode());
			try {
				tracker.waitForID(name.hashCode());
			} catch (InterruptedException e) {
				error = true;
			}
			if (error || tracker.isErrorID(name.hashCode())) {
				return (null);
			}
		}
		return (img);
	}

	public String getImageName() {
		return (imageName);
	}

	public void setImage(Image image) {
		this.image = image;
	}
	
	
 
	public static void initialize() {
		resetPaintState();
	}

	private static void resetPaintState() {
		imageCache = new Hashtable();
	}

	public void setImageScaleFlag(boolean flag) {
		imageScaleFlag = flag;
	}

	public boolean getImageScaleFlag(boolean flag) {
		return (imageScaleFlag);
	}

	public void setImageWCExtent(int x, int y, int w, int h) {
		imageExtent = new Rectangle(x,y,w,h);
	}

	public void paintObjects(Graphics g, GmsMatrix items) {
		Rectangle extent;

		// When no image size has been measured, nothing is painted, not even the application
		// objects.
		if (imageWidth <= 0 || imageHeight <= 0) {
			return;
		}
		if (g$paint_static) {
			g.setColor(getContainer().getBackground());
			g.fillRect(0, 0, component_size.width, component_size.height);
			if (shadowFlag) {
				paintShadow(g, items, 10, 7);
			}
			if (imageScaleFlag) {
				extent = g$wcextent;
			} else {
				extent = imageExtent;
			}
			if (image != null) {
				paintImage(g, items, image, extent.x, extent.y,
						extent.width, extent.height);
			}
			paintLayers(g, items);
		}
		paintAppObjects(g$mod, g, items);
	}

	protected void paintImage(Graphics g, GmsMatrix items, Image image,
			int wcx, int wcy, int wwidth, int wheight) {
		do_bitmap(g, items, image, wcx, wcy, wwidth, wheight, null);
	}
}
