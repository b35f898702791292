/*
 * Stand-in for the Facebook SDK's game request content: message, recipients ("to", comma
 * separated ids) and title of a request.
 */
package com.facebook.share.model;

public final class GameRequestContent {
	private final String message, to, title;

	private GameRequestContent(String message, String to, String title) {
		this.message = message;
		this.to = to;
		this.title = title;
	}

	public static final class Builder {
		private String message, to, title;

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTo(String to) {
			this.to = to;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public GameRequestContent build() {
			return new GameRequestContent(message, to, title);
		}
	}
}
