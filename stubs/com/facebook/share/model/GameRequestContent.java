/*
 * Stand-in for the Facebook SDK's game request content: message, recipients ("to", comma
 * separated ids) and title of a request. There is no Facebook here to send them to, so the
 * builder takes them and keeps none.
 */
package com.facebook.share.model;

public final class GameRequestContent {
	public static final class Builder {
		public Builder setMessage(String message) {
			return this;
		}

		public Builder setTo(String to) {
			return this;
		}

		public Builder setTitle(String title) {
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent();
		}
	}
}
