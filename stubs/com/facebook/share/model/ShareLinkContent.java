/*
 * Stand-in for the Facebook SDK's link share content. There is no Facebook here to share the
 * link with, so the builder takes it and keeps nothing.
 */
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent extends ShareContent {
	public static final class Builder {
		public Builder setContentUrl(Uri contentUrl) {
			return this;
		}

		public ShareLinkContent build() {
			return new ShareLinkContent();
		}
	}
}
