/*
 * Stand-in, for tests and runs only: makes the Robolectric host act as a phone for the app's
 * tabs. Robolectric's own shadows of TabHost, TabHost.TabSpec and TabActivity fake them (no tab
 * views, no tab activities); these empty shadows let the real framework classes run, so
 * MainTabActivity's tabs start USSDNotepad and SMSNotepad as on a phone. Listed in
 * src/test/resources/robolectric.properties. ContextImplShadow lets services be bound by an
 * implicit intent, as a phone does for an app that targets an SDK below 21.
 */
package host;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowViewGroup;

public class PhoneShadows {

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ShadowActivityGroup {
	}

	@Implements(className = "android.app.ContextImpl", isInAndroidSdk = false)
	public static class ContextImplShadow extends ShadowContextImpl {
		@Override
		protected void validateServiceIntent(Intent intent) {
		}
	}

	/** The SDK sandbox service is not there: no intent is an SDK sandbox activity's. */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority",
			isInAndroidSdk = false)
	public static class SdkSandboxActivityAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
