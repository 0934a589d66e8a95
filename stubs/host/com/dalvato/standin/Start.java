/*
 * The start of the app on this host (run by `mvn -q test -Dtest=Start`), standing in for the
 * phone's platform, which cannot be had. It does the platform's part and no more: it registers the
 * provider stand-ins, starts the stand-in servers on 127.0.0.1 (the social network gateway, which
 * the gateway client is pointed at, and the SyncML server, which the sync account names), creates
 * the event service and hands its binder to the app when it binds, launches MainActivity with the
 * launcher Intent, then does what the platform's TabHost does and Robolectric's leaves out: puts
 * the tab indicators in the tab bar and starts the selected tab's activity with that tab's own
 * Intent, its window shown in the tab content. It prints the text on the screen and saves the
 * screen as target/start-screen.png.
 */
package com.dalvato.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalvato.event.ActivityService;
import com.dalvato.event.IRemoteService;
import com.dalvato.phonebook.ui.MainActivity;
import com.dalvato.sync.service.TVoxSyncAccount;
import com.dalvato.widget.ScrollListManager;
import com.vallevel.sng.androidclient.SNGAndroidClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		StandIns.registerProviders();
		GatewayServer gateway = new GatewayServer().start();
		SyncMLServer syncml = new SyncMLServer().start();
		ReflectionHelpers.setStaticField(SNGAndroidClient.class, "instance", null);
		SNGAndroidClient.getInstance(gateway.getHost());
		new TVoxSyncAccount("syncml", "syncml", syncml.getSyncUrl(), syncml.getAppStatusUrl(), "./Address", true, true)
				.create(app);
		try {
			bindEventService(app);
			Intent launcher = Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
			MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
			Activity tab = showSelectedTab(main).get();
			waitForLists(tab.getWindow().getDecorView());

			View screen = main.getWindow().getDecorView();
			printText(screen);
			File png = new File("target", "start-screen.png");
			png.getParentFile().mkdirs();
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("Screenshot: " + png.getAbsolutePath());
		} finally {
			syncml.stop();
			gateway.stop();
		}
	}

	/**
	 * Creates and starts the event service and makes bindService hand its binder to MainActivity.
	 */
	public static void bindEventService(Application a_App) {
		Intent intent = new Intent(IRemoteService.class.getName()).setPackage(a_App.getPackageName());
		ActivityService service = Robolectric.buildService(ActivityService.class, new Intent(intent)).create()
				.startCommand(0, 1).get();
		IBinder binder = service.onBind(new Intent(intent));
		shadowOf(a_App).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(a_App, ActivityService.class), binder);
	}

	/**
	 * The tab host's part: the indicators go into the tab bar, and the selected tab's activity is
	 * started with the tab's Intent, its window inside the tab content in place of the one shown
	 * before.
	 */
	public static ActivityController<? extends Activity> showSelectedTab(MainActivity a_Main) {
		TabHost host = a_Main.getTabHost();
		ShadowTabHost shadowHost = shadowOf(host);
		TabWidget bar = (TabWidget) a_Main.findViewById(android.R.id.tabs);
		while (host.getChildCount() > 0) {
			View indicator = host.getChildAt(0);
			host.removeViewAt(0);
			bar.addView(indicator, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0f));
		}
		bar.setCurrentTab(host.getCurrentTab());
		Intent intent = shadowOf(shadowHost.getCurrentTabSpec()).getContentAsIntent();
		ActivityController<? extends Activity> tab = Robolectric.buildActivity(activityClass(intent), intent)
				.create().start().postCreate(null).resume();
		FrameLayout content = (FrameLayout) a_Main.findViewById(android.R.id.tabcontent);
		for (int i = 0; i < content.getChildCount(); i++) {
			content.getChildAt(i).setVisibility(View.GONE);
		}
		content.addView(tab.get().getWindow().getDecorView(),
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		shadowOf(Looper.getMainLooper()).idle();
		return tab;
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent a_Intent) {
		try {
			return (Class<? extends Activity>) Class.forName(a_Intent.getComponent().getClassName());
		} catch (ClassNotFoundException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Lets the lists' background queries come back.
	 */
	private static void waitForLists(View a_View) throws InterruptedException {
		for (int i = 0; i < 500 && isLoading(a_View); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean isLoading(View a_View) {
		if (a_View instanceof AbsListView) {
			Object adapter = ((AbsListView) a_View).getAdapter();
			return adapter instanceof ScrollListManager.BaseAdapter && ((ScrollListManager.BaseAdapter) adapter).isLoading();
		}
		if (a_View instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
				if (isLoading(((ViewGroup) a_View).getChildAt(i))) {
					return true;
				}
			}
		}
		return false;
	}

	private static void printText(View a_View) {
		if (!a_View.isShown()) {
			return;
		}
		if (a_View instanceof TextView) {
			CharSequence text = ((TextView) a_View).getText();
			if (text.length() > 0) {
				System.out.println(text);
			}
		}
		if (a_View instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) a_View).getChildCount(); i++) {
				printText(((ViewGroup) a_View).getChildAt(i));
			}
		}
	}
}
