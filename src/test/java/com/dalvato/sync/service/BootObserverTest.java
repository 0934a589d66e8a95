package com.dalvato.sync.service;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalvato.phonebook.ui.Tabs;

/**
 * The boot broadcast reaches this receiver through the manifest, and it starts the sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class BootObserverTest {
	@Test
	public void bootStartsTheSyncService() {
		assertTrue(Tabs.servicesStartedAtBoot().contains(VoxSyncService.class.getName()));
	}
}
