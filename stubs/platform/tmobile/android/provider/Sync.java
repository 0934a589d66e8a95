/*
 * Stand-in for the sync settings class of the original device's platform (tmobile.android.provider.Sync),
 * which no package serves. It hands the per-provider auto-sync setting on to today's platform API:
 * ContentResolver.setSyncAutomatically for each account on the phone.
 */
package tmobile.android.provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityThread;
import android.content.ContentResolver;

public final class Sync {
	public static final class Settings {
		public static void setSyncProviderAutomatically(ContentResolver a_ContentResolver, String a_Provider, boolean a_Sync) {
			for (Account account : AccountManager.get(ActivityThread.currentApplication()).getAccounts()) {
				ContentResolver.setSyncAutomatically(account, a_Provider, a_Sync);
			}
		}
	}
}
