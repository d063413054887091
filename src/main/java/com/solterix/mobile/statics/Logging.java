/*
 * Static wrappers that send custom events to Answers and non-fatal exceptions to Crashlytics. The
 * two-argument form first attaches the string under the key "Data".
 */
package com.solterix.mobile.statics;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

public final class Logging {
	public static void dropBreadcrumb(String breadcrumb) {
		Answers.getInstance().logCustom(new CustomEvent(breadcrumb));
	}

	public static void logException(final Exception e, final String data) {
		Crashlytics.setString("Data", data);
		logException(e);
	}

	public static void logException(final Exception e) {
		Crashlytics.logException(e);
	}
}
