package com.obvovel.AdSystem;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The ad system's stored settings. They are read from the activity's SharedPreferences once, kept
 * in memory, and written back by Save. Timer threads and the server's thread use them at once.
 */
class AdData
{
	private final SharedPreferences preferences;
	/**
	 * Keys are AdDataKeys names. Every stored preference is kept as its string form, so a value
	 * stored as another type reads back as text.
	 */
	private final HashMap<String, String> values = new HashMap<String, String>();

	AdData(Activity activity)
	{
		preferences = activity.getSharedPreferences("AdSystem", Context.MODE_PRIVATE);
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet())
			values.put(entry.getKey(), String.valueOf(entry.getValue()));
	}

	/**
	 * A missing key reads as "", so callers cannot tell an empty stored value from an absent one.
	 */
	synchronized String getString(AdDataKeys key)
	{
		String value = values.get(key.name());
		return value == null ? "" : value;
	}

	/**
	 * Returns the stored value, or stores and returns the default when there is none.
	 */
	synchronized String getStringPutIfEmpty(AdDataKeys key, String defaultValue)
	{
		String value = getString(key);
		// An empty stored value counts as absent and is replaced by the default.
		if (value.length() == 0)
		{
			value = defaultValue;
			values.put(key.name(), value);
		}
		return value;
	}

	synchronized void putString(AdDataKeys key, String value)
	{
		values.put(key.name(), value);
	}

	/**
	 * commit writes on the calling thread. All values in memory are written, including defaults
	 * added by getStringPutIfEmpty.
	 */
	synchronized void Save()
	{
		SharedPreferences.Editor editor = preferences.edit();
		for (Map.Entry<String, String> entry : values.entrySet())
			editor.putString(entry.getKey(), entry.getValue());
		editor.commit();
	}
}
