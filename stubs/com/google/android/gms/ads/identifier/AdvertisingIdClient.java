/*
 * Stand-in for Google Play services' AdvertisingIdClient. There is no Play services here: the id
 * comes from the system property "wordplanet.advertisingId"; without it the lookup fails with an
 * IOException.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
	/**
	 * There is no main-thread check here, unlike Play services, which throws IllegalStateException
	 * when this is called on the main thread.
	 */
	public static Info getAdvertisingIdInfo(Context context) throws IOException {
		String id = System.getProperty("wordplanet.advertisingId", "");
		if (id.isEmpty()) {
			throw new IOException("no advertising id service");
		}
		return new Info(id);
	}

	public static class Info {
		private final String id;

		private Info(String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}
}
