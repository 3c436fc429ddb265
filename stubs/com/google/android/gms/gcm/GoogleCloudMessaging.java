package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Cloud Messaging: register gives a registration token made for the sender id.
 */
public class GoogleCloudMessaging {
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		// No network is used; the token depends only on the package and the sender ids.
		String seed = context.getPackageName() + ":" + String.join(",", senderIds);
		return "gcm-" + UUID.nameUUIDFromBytes(seed.getBytes("UTF-8"));
	}
}
