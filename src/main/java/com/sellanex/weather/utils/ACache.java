package com.sellanex.weather.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A cache of files in the app's cache folder, one file a key. Each file holds the time the entry
 * runs out, then the value. Nothing is kept in memory, so every instance over the folder sees the
 * same entries.
 */
public class ACache {
	private File cacheDir;

	private ACache(File cacheDir) {
		this.cacheDir = cacheDir;
		cacheDir.mkdirs();
	}

	public static ACache get(Context ctx) {
		return new ACache(new File(ctx.getCacheDir(), "ACache"));
	}

	public void put(String key, Serializable value) {
		put(key, value, -1);
	}

	/**
	 * Kept for saveTime seconds; a negative saveTime keeps it for good.
	 */
	public void put(String key, Serializable value, int saveTime) {
		long deadline = saveTime < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + saveTime * 1000L;
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(cacheDir, key)))) {
			out.writeLong(deadline);
			out.writeObject(value);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getAsString(String key) {
		return (String) getAsObject(key);
	}

	/**
	 * Null when the entry is absent, unreadable or has run out.
	 */
	public Object getAsObject(String key) {
		File file = new File(cacheDir, key);
		if (!file.exists()) {
			return null;
		}
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			if (System.currentTimeMillis() > in.readLong()) {
				return null;
			}
			return in.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
