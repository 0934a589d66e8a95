package com.dalvato.sync.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

/**
 * The boot broadcast reaches this receiver through the manifest, and it starts the sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class BootObserverTest {
	@Test
	public void bootStartsTheSyncService() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		List<String> services = new ArrayList<String>();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			services.add(app.getPackageManager().resolveService(started, 0).serviceInfo.name);
		}
		assertTrue(services.contains(VoxSyncService.class.getName()));
	}
}
