/*
 * Stand-in for Google Mobile Ads' AdSize. The anchored adaptive size takes the given width and
 * the standard banner height for it (90 dp from 728 dp wide, else 50 dp).
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	/**
	 * The context is ignored here; Google Mobile Ads reads the screen from it to work out the
	 * banner height.
	 */
	public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
		return new AdSize(width, width >= 728 ? 90 : 50);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
}
