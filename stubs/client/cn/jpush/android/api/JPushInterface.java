/*
 * Stand-in for the push service's Android client, which no registry serves. It holds only the
 * members that JlhsApp calls. The push service itself is remote and can't be had here: this class
 * keeps the alias and the tags it was last given, as the service would hold them for this device,
 * and sends nothing over the network.
 */
package cn.jpush.android.api;

import android.content.Context;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JPushInterface {
	public static boolean debugMode = false;
	public static Context context = null;
	public static String alias = null;
	public static Set<String> tags = Collections.emptySet();

	public static void setDebugMode(boolean debug) {
		debugMode = debug;
	}

	public static void init(Context ctx) {
		context = ctx;
	}

	public static void setAliasAndTags(Context ctx, String newAlias, Set<String> newTags) {
		alias = newAlias;
		tags = Collections.unmodifiableSet(new HashSet<String>(newTags));
	}

	// The third argument is the result callback of the push client; no caller passes one.
	public static void setAlias(Context ctx, String newAlias, Object callback) {
		alias = newAlias;
	}
}
