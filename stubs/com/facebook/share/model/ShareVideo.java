/*
 * Stand-in for the Facebook SDK's video medium. There is no Facebook here to share the local
 * file with, so the builder takes it and keeps nothing.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareVideo extends ShareMedia {
	public static final class Builder {
		public Builder setLocalUrl(Uri localUrl) {
			return this;
		}

		public ShareVideo build() {
			return new ShareVideo();
		}
	}
}
