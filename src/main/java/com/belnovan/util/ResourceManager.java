package com.belnovan.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Decodes bitmaps from files, resources and assets and keeps them, so that a second request for
 * the same picture reuses the first. recycleAll() frees them all.
 */
public class ResourceManager {
	private final Resources mResources;
	private final HashMap<String, Bitmap> mBitmaps = new HashMap<String, Bitmap>();

	public ResourceManager(Resources resources) {
		mResources = resources;
	}

	private synchronized Bitmap cached(String key) {
		Bitmap bmp = mBitmaps.get(key);
		return bmp == null || bmp.isRecycled() ? null : bmp;
	}

	private synchronized Bitmap keep(String key, Bitmap bmp) {
		if (bmp != null) {
			mBitmaps.put(key, bmp);
		}
		return bmp;
	}

	/**
	 * Decodes the file at 1/sampleSize of its size.
	 */
	public Bitmap getBitmapByFile(File file, int sampleSize) {
		String key = file.getAbsolutePath() + "#" + sampleSize;
		Bitmap bmp = cached(key);
		if (bmp == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			bmp = keep(key, BitmapFactory.decodeFile(file.getAbsolutePath(), opts));
		}
		return bmp;
	}

	/**
	 * Decodes the file at 1/sampleSize, then scales it down to maxWidth when it is wider.
	 */
	public Bitmap getBitmapByFile3(File file, int sampleSize, float maxWidth) {
		String key = file.getAbsolutePath() + "#" + sampleSize + "#" + maxWidth;
		Bitmap bmp = cached(key);
		if (bmp == null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sampleSize;
			bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
			if (bmp != null && maxWidth > 0 && bmp.getWidth() > maxWidth) {
				int height = Math.max(1, (int) (bmp.getHeight() * maxWidth / bmp.getWidth()));
				bmp = Bitmap.createScaledBitmap(bmp, (int) maxWidth, height, true);
			}
			keep(key, bmp);
		}
		return bmp;
	}

	public Bitmap getBitmapByResId(int resId) {
		String key = "res#" + resId;
		Bitmap bmp = cached(key);
		return bmp != null ? bmp : keep(key, BitmapFactory.decodeResource(mResources, resId));
	}

	public Bitmap getBitmapFromAssets(String path) {
		String key = "assets#" + path;
		Bitmap bmp = cached(key);
		if (bmp == null) {
			try {
				InputStream in = mResources.getAssets().open(path);
				bmp = keep(key, BitmapFactory.decodeStream(in));
				in.close();
			} catch (Exception e) {
				FBLog.e(e);
			}
		}
		return bmp;
	}

	public Drawable getDrawableFromAssets(String path) {
		return new BitmapDrawable(mResources, getBitmapFromAssets(path));
	}

	/**
	 * Recycles the bitmap and forgets it, if this manager made and holds it. Any other bitmap,
	 * such as a resource drawable's that every view showing it shares, is left alone.
	 */
	public synchronized void recycleBitmap(Bitmap bmp) {
		boolean held = false;
		Iterator<Bitmap> it = mBitmaps.values().iterator();
		while (it.hasNext()) {
			if (it.next() == bmp) {
				it.remove();
				held = true;
			}
		}
		if (held && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	public synchronized void recycleAll() {
		for (Bitmap bmp : mBitmaps.values()) {
			if (!bmp.isRecycled()) {
				bmp.recycle();
			}
		}
		mBitmaps.clear();
	}
}
