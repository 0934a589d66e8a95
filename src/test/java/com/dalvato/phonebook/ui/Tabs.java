package com.dalvato.phonebook.ui;

import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvato.event.PlatformRows;
import com.dalvato.standin.GatewayServer;
import com.dalvato.standin.Start;
import com.dalvato.widget.ScrollListManager;
import com.vallevel.sng.androidclient.SNGAndroidClient;

/**
 * The main screen as the platform brings it up (event service bound, the selected tab's activity
 * started), the gateway its social network client talks to, the services started at boot, and what a
 * list shows.
 */
public final class Tabs {
	private static GatewayServer sGateway;

	private Tabs() {
	}

	/** Stand-ins, a gateway for the social network client, and the statics MainActivity shares. */
	public static void setUp() throws Exception {
		PlatformRows.setUp();
		ContactRows.setUp();
		ReflectionHelpers.setStaticField(MainActivity.class, "mCallbacks", new ArrayList<MainActivity.ActivityEvent>());
		ReflectionHelpers.setStaticField(MainActivity.class, "mSnCallbacks", new ArrayList<MainActivity.SnEvent>());
		ReflectionHelpers.setStaticField(MainActivity.class, "mService", null);
		ReflectionHelpers.setStaticField(MainActivity.class, "mRefreshFavorites", false);
		sGateway = new GatewayServer().start();
		ReflectionHelpers.setStaticField(SNGAndroidClient.class, "instance", null);
		SNGAndroidClient.getInstance(sGateway.getHost());
	}

	public static void tearDown() {
		sGateway.stop();
	}

	/** The gateway that setUp started and pointed the social network client at. */
	public static GatewayServer gateway() {
		return sGateway;
	}

	/** My account alex-key on the gateway's Facebook, with the friends Jo Martin (fb-jo) and Sam Lee (fb-sam). */
	public static void facebookFriends() {
		sGateway.addAccount("alex-key", "Facebook", "fb-alex", "alex");
		sGateway.addFriend("alex-key", "Facebook", "fb-jo", "Jo", "Martin", "jo.m");
		sGateway.addFriend("alex-key", "Facebook", "fb-sam", "Sam", "Lee", "sammy");
	}

	public static Intent launcher() {
		return Intent.makeMainActivity(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class));
	}

	/** Starts MainActivity with the given Intent, the event service running and bound to it. */
	public static ActivityController<MainActivity> launch(Intent a_Intent) throws Exception {
		Start.bindEventService(RuntimeEnvironment.getApplication());
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, a_Intent).setup();
		ContactRows.waitFor(() -> ReflectionHelpers.<Boolean>getStaticField(MainActivity.class, "mServiceLoaded"));
		return main;
	}

	/** The user picks tab a_Index; its activity is started with the tab's Intent and its list loaded. */
	public static ActivityController<? extends Activity> open(MainActivity a_Main, int a_Index) throws Exception {
		a_Main.getTabHost().setCurrentTab(a_Index);
		ActivityController<? extends Activity> tab = Start.showSelectedTab(a_Main);
		loaded(tab.get());
		return tab;
	}

	/** Waits for the activity's list query, if it has one, to come back. */
	public static void loaded(Activity a_Activity) throws Exception {
		final ListView list = (ListView) a_Activity.findViewById(android.R.id.list);
		shadowOf(Looper.getMainLooper()).idle();
		ContactRows.waitFor(() -> !(list.getAdapter() instanceof ScrollListManager.BaseAdapter)
				|| !((ScrollListManager.BaseAdapter) list.getAdapter()).isLoading());
	}

	/** The texts of the list's rows as shown, one string a row (its visible texts joined by " | "). */
	public static List<String> rows(Activity a_Activity) {
		ListView list = (ListView) a_Activity.findViewById(android.R.id.list);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	/** The rows as rows() gives them, with what matches a_Drop (a regular expression) taken out. */
	public static List<String> rows(Activity a_Activity, String a_Drop) {
		List<String> rows = new ArrayList<String>();
		for (String row : rows(a_Activity)) {
			rows.add(row.replaceAll(a_Drop, ""));
		}
		return rows;
	}

	/** Picks the item a_Id of the activity's options menu, as the menu key then a tap do. */
	public static void menu(Activity a_Activity, int a_Id) {
		a_Activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, a_Id, 0);
	}

	/** Picks the item of a menu or list dialog that shows a_Text. */
	public static void choose(AlertDialog a_Dialog, String a_Text) {
		ListView items = a_Dialog.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++) {
			if (a_Text.equals(items.getAdapter().getItem(i).toString())) {
				items.performItemClick(null, i, items.getAdapter().getItemId(i));
				return;
			}
		}
		throw new AssertionError("no item " + a_Text);
	}

	/** The class names of the services that the platform starts on the boot broadcast. */
	public static List<String> servicesStartedAtBoot() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> services = new ArrayList<String>();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			services.add(app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		}
		return services;
	}

	public static String text(View a_View) {
		StringBuilder text = new StringBuilder();
		collect(a_View, text);
		return text.toString();
	}

	private static void collect(View a_View, StringBuilder a_Text) {
		if (a_View.getVisibility() != View.VISIBLE) {
			return;
		}
		if (a_View instanceof TextView && ((TextView) a_View).getText().length() > 0) {
			a_Text.append(a_Text.length() > 0 ? " | " : "").append(((TextView) a_View).getText());
		}
		if (a_View instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
				collect(((ViewGroup) a_View).getChildAt(i), a_Text);
			}
		}
	}
}
