package net.mivofen.common.utils;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.mivofen.common.OOMainActivity;

public class FileUtil {

	private static final String TAG = FileUtil.class.getSimpleName();

	/**
	 * Writes text to the app's private file of that name, replacing what it held.
	 */
	public static void writePrivate(String name, String text) {
		try (FileOutputStream out = OOMainActivity.getActivity().openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			LogUtil.e(TAG, LogUtil.getMethodName(), e);
		}
	}
}
