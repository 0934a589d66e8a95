/*
 * Checks how SNGAndroidClient reads replies from a local GatewayServer. A status reply gives the
 * text and icon URL, and a user with no status gives null text. Error replies throw
 * SNCallException carrying the server's error text, and a null status text on set throws with
 * nothing stored. Each test gets a fresh server whose user key-1 has one Twitter identity, tw-me.
 */
package com.vallevel.sng.androidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import com.dalvato.standin.GatewayServer;

/**
 * The gateway client's reading of success and error replies.
 */
@RunWith(RobolectricTestRunner.class)
public class SNGAndroidClientTest {
	private GatewayServer mGateway;
	private SNGAndroidClient mClient;

	@Before
	public void setUp() throws Exception {
		mGateway = new GatewayServer().start();
		mGateway.addAccount("key-1", "Twitter", "tw-me", "me");
		// The client keeps the host of its first caller, and statics survive between tests.
		ReflectionHelpers.setStaticField(SNGAndroidClient.class, "instance", null);
		mClient = SNGAndroidClient.getInstance(mGateway.getHost());
	}

	@After
	public void tearDown() {
		mGateway.stop();
	}

	@Test
	public void userStatusReplyGivesTextAndIconAndAnEmptyStatusGivesNullText() throws Exception {
		// Nothing has been posted yet, so the reply carries no statusText element.
		assertNull(mClient.getSNUserStatus("key-1", "Twitter").getStatusText());

		mGateway.postStatus("Twitter", "tw-me", "On the train", mGateway.now());
		SNUserStatus status = mClient.getSNUserStatus("key-1", "Twitter");

		assertEquals("On the train", status.getStatusText());
		assertEquals("http://" + mGateway.getHost() + "/icons/Twitter/tw-me.png", status.getStatusIcon());
	}

	@Test
	public void errorRepliesThrowWithTheGatewayText() {
		try {
			mClient.getSNUserStatus("nobody", "Twitter");
			fail();
		} catch (SNCallException e) {
			assertEquals("Unknown user nobody", e.getMessage());
		}
		try {
			// key-1 has only a Twitter account, so the Flickr lookup fails.
			mClient.setSNUserStatus("key-1", "Flickr", "Hello");
			fail();
		} catch (SNCallException e) {
			assertEquals("User key-1 has no Flickr account", e.getMessage());
		}
	}

	@Test
	public void aFailureOutsideTheReplyIsThrownNotSwallowed() {
		try {
			mClient.setSNUserStatus("key-1", "Twitter", null);
			fail();
		} catch (SNCallException e) {
			assertEquals("Critical Error", e.getMessage());
		}
		// A null latest status shows the failed call stored no text, not even an empty one.
		assertNull(mGateway.getStatus("Twitter", "tw-me"));
	}
}
