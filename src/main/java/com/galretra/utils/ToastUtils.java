/*
 * Shows text as a short Android toast in the given context.
 */
package com.galretra.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows the helpers' notices to the user.
 */
public class ToastUtils {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
}
