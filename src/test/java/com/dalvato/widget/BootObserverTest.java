package com.dalvato.widget;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.dalvato.event.ActivityService;
import com.dalvato.phonebook.ui.Tabs;

/**
 * The boot broadcast reaches this receiver through the manifest, and it starts the event service.
 */
@RunWith(RobolectricTestRunner.class)
public class BootObserverTest {
	@Test
	public void bootStartsTheEventService() {
		assertTrue(Tabs.servicesStartedAtBoot().contains(ActivityService.class.getName()));
	}
}
