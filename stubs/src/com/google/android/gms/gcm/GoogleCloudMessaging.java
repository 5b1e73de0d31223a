// Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry): registering
// makes a token of its own (from a random UUID), kept per sender ID so repeated calls agree.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging
{
	private static GoogleCloudMessaging sInstance;
	private final Map<String, String> mTokens = new HashMap<String, String>();

	private GoogleCloudMessaging()
	{
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new GoogleCloudMessaging();
		}
		return sInstance;
	}

	/**
	 * Returns the registration token for the sender, making one on the first call.
	 */
	public synchronized String register(String senderId) throws IOException
	{
		String token = mTokens.get(senderId);
		if (token == null)
		{
			token = UUID.randomUUID().toString().replace("-", "");
			mTokens.put(senderId, token);
		}
		return token;
	}
}
