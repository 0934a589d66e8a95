package com.dalvato.app;

/**
 * Build switches of the application.
 */
public final class AppConfig {
	/** Logging switch */
	public static final boolean DEBUG = false;
	/** Opens the social network screens */
	public static final boolean PROFILE = true;
	/** Photo mask: 0 round rect, 1 circle with presence frame */
	public static final int MASK_TYPE = 0;
}
