/*
 * Holds one app's name, package, description and asset image path, and decodes that asset into a
 * bitmap as soon as the path is set. The constructor stores the context before calling
 * setImageFileName, because decoding reads through that context's assets.
 */
package cz.dorvaria.game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class AppItem {
	private String name;
	private String imageFileName;
	private Bitmap imageBitmap;
	private String description;
	private String appPackage;
	private Context ctx;

	public AppItem(Context context, String name, String imageFilename, String appPackage, String description) {
		this.name = name;
		this.imageFileName = imageFilename;
		this.appPackage = appPackage;
		this.description = description;
		this.ctx = context;
		// Must run after ctx is assigned, since updateBitmap opens the asset through ctx.
		setImageFileName(imageFilename);
	}

	public String getName() {
		return name;
	}

	public String getImageFileName() {
		return imageFileName;
	}

	public String getAppPackage() {
		return appPackage;
	}
	
	public String getDescription() {
		return description;
	}

	public void setImageFileName(String imageFileName) {
		this.imageFileName = imageFileName;
		// An unreadable asset only prints a stack trace, and the previous bitmap stays in place
		// (null for a new item).
		try {
			updateBitmap();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void updateBitmap() throws IOException {
		// A null or empty path skips decoding and leaves the current bitmap unchanged.
		if (imageFileName == null || imageFileName.equals(""))
			return;
		
		final InputStream imageInputStream = ctx.getAssets().open(imageFileName);
		try {
			imageBitmap = BitmapFactory.decodeStream(imageInputStream);
		} finally {
			// Closed in finally so the asset stream is released even when decoding throws.
			imageInputStream.close();
		}
	}
	
	public Bitmap getImageBitmap() {
		return imageBitmap;
	}

}
