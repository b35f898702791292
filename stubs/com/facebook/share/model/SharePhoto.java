/*
 * Stand-in for the Facebook SDK's photo medium. There is no Facebook here to share the bitmap
 * with, so the builder takes it and keeps nothing.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto extends ShareMedia {
	public static final class Builder {
		public Builder setBitmap(Bitmap bitmap) {
			return this;
		}

		public SharePhoto build() {
			return new SharePhoto();
		}
	}
}
