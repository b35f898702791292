/*
 * Stand-in for the Facebook SDK's media share content: photos and videos. There is no Facebook
 * here to share them with, so the builder takes them and keeps none.
 */
package com.facebook.share.model;

public final class ShareMediaContent extends ShareContent {
	public static final class Builder {
		public Builder addMedium(ShareMedia medium) {
			return this;
		}

		public ShareMediaContent build() {
			return new ShareMediaContent();
		}
	}
}
