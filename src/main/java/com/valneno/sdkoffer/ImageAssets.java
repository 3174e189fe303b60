/*
 * Decodes an image from the host app's assets folder by name. A missing asset throws IOException
 * and yields null. A file that is present but is not an image also yields null, because
 * BitmapFactory.decodeStream returns null for it.
 */
package com.valneno.sdkoffer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

final class ImageAssets {
	/**
	 * @return the image decoded from the host app's assets, null when it is missing
	 */
	static Bitmap getAsset(Context context, String name) {
		try {
			InputStream is = context.getAssets().open(name);
			Bitmap b = BitmapFactory.decodeStream(is);
			is.close();
			return b;
		} catch (IOException e) {
			return null;
		}
	}
}
