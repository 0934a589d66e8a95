package com.dalvato.sync.devices;

/**
 * Interface for getting properties of the device on which the application is launched. This allows to get support from
 * each specific device library (getImei(), getManufacturer and getModel).
 */
public interface IDevice
{
	/**
	 * The platform not determined platform.
	 */
	int PLATFORM_UNKNOWN = 0;

	/**
	 * The platform is a Motorola.
	 */
	int PLATFORM_MOTOROLA = 1;

	/**
	 * The platform is SonyEricsson JP5.
	 */
	int PLATFORM_SE_JP5 = 2;

	/**
	 * The platform is SonyEricsson JP6.
	 */
	int PLATFORM_SE_JP6 = 3;

	/**
	 * The platform is SonyEricsson JP7.
	 */
	int PLATFORM_SE_JP7 = 4;

	/**
	 * The platform is the Nokia's S40 version 2.0.
	 */
	int PLATFORM_S40_V20 = 5;

	/**
	 * The platform is the Nokia's S40 version 3.0.
	 */
	int PLATFORM_S40_V30 = 6;

	/**
	 * The platform is the Nokia's S40 version 5.0.
	 */
	int PLATFORM_S40_V50 = 7;

	/**
	 * The platform is the Nokia's S60 version 2.0.
	 */
	int PLATFORM_S60_V20 = 8;

	/**
	 * The platform is the Nokia's S60 version 3.0.
	 */
	int PLATFORM_S60_V30 = 9;
	
	/**
	 * The platform is not determined.
	 */
	int MANUFACTURER_UNKNOWN = 0;
	
	/**
	 * The Nokia S40 manufacturer.
	 */
	int MANUFACTURER_S40 = 1;
	
	/**
	 * The Nokia S60 manufacturer.
	 */
	int MANUFACTURER_S60 = 2;
	
	/**
	 * The Sony Ericsson manufacturer.
	 */
	int MANUFACTURER_SE = 3;

	/**
	 * Get the IMEI of the device on which the application is launched.
	 * 
	 * @return IMEI of the device.
	 */
	String getImei();

	/**
	 * Get the full model name.
	 * 
	 * @return The full model name.
	 */
	String getFullModelName();

	/**
	 * Get the manufacturer software.
	 * 
	 * @return The manufacturer software.
	 */
	String getSoftwareManufacturer();

	/**
	 * Get the path on Phone where photos can be recorded.
	 * 
	 * @return An empty string if the feature is not supported by the device, the path otherwise.
	 */
	String getPhotoPathOnPhone();

	/**
	 * Get the path on Phone where videos can be recorded.
	 * 
	 * @return An empty string if the feature is not supported by the device, the path otherwise.
	 */
	String getVideoPathOnPhone();

	/**
	 * Get the path on Phone where audios can be recorded.
	 * 
	 * @return An empty string if the feature is not supported by the device, the path otherwise.
	 */
	String getAudioPathOnPhone();

	/**
	 * Get the path on memory card where photos can be recorded.
	 * 
	 * @return An empty string if the feature is not supported by the device, the path otherwise.
	 */
	String getPhotoPathOnMemoryCard();

	/**
	 * Get the path on memory card where videos can be recorded.
	 * 
	 * @return An empty string if the feature is not supported by the device, the path otherwise.
	 */
	String getVideoPathOnMemoryCard();

	/**
	 * Get the path on memory card where audios can be recorded.
	 * 
	 * @return An empty string if the feature is not supported by the device, the path otherwise.
	 */
	String getAudioPathOnMemoryCard();

	/**
	 * Get the path on phone for photo restore.
	 * 
	 * @return The path on phone containing photo restore data. null if not supported.
	 */
	String getRestorePhotoPathOnPhone();

	/**
	 * Get the path on phone for video restore.
	 * 
	 * @return The path on phone containing video restore data. null if not supported.
	 */
	String getRestoreVideoPathOnPhone();

	/**
	 * Returns the path on a memory card for pictures restore.
	 * 
	 * @return The path on a memory card for pictures restore, null if not supported.
	 */
	String getRestorePhotoPathOnMemoryCard();

	/**
	 * Returns the path on memory card for videos restore, null if not supported.
	 * 
	 * @return The path on the memory card for videos restore, null if not supported.
	 */
	String getRestoreVideoPathOnMemoryCard();
	
	/**
	 * Get extensions of photos.  (without "." character preceding the extension)
	 * 
	 * @return The extensions.
	 */
	String[] getPhotoFileExtensions();

	/**
	 * Get extensions of videos  (without "." character preceding the extension)
	 * 
	 * @return The extensions.
	 */
	String[] getVideoFileExtensions();

	/**
	 * Get extensions of audios  (without "." character preceding the extension)
	 * 
	 * @return The extensions.
	 */
	String[] getAudioFileExtensions();

	/**
	 * Specifies if the device allows the use of PIM contact database and sim contact database simultaneously.
	 * 
	 * @return true if it's allowed to get a handle on both databases at the same time, false if not (only one can be accessed at
	 *         a time)
	 */
	boolean supportContactsOnSim();

	/**
	 * Get the unique device key (No spaces, no dots, no number), to set the .sync directory
	 * 
	 * @return The unique device key.
	 */
	String getDeviceKey();

	/**
	 * Get the manufacturer.
	 * 
	 * @return The manufacturer.
	 */
	String getManufacturer();

	/**
	 * Get the model.
	 * 
	 * @return The model.
	 */
	String getModel();

	/**
	 * Check if the JSR-075 is supported by the device.
	 * 
	 * @return True if the JSR-075 is supported by the device. False otherwise.
	 */
	boolean supportsPimApi();

	/**
	 * Check if the JSR-120 is supported by the device.
	 * 
	 * @return True if the JSR-120 is supported by the device. False otherwise.
	 */
	boolean supportsWmaApi();

	/**
	 * Check if the APIs required by the application are supported by the device.
	 * 
	 * @return True if the APIs required by the application are supported by the device. False otherwise.
	 */
	boolean isApplicationCompliant();

	/**
	 * Returns true if and only if the device supports more than one event database.
	 * 
	 * @return True if and only if the device supports more than one event database.
	 */
	boolean supportsMultipleEventDatabase();

	/**
	 * Returns the name of the event database for the specified type of event database.
	 * 
	 * @param a_EventDatabaseType The constant identifying the type of the event database.
	 * @param a_PimListNames      The names of all the PIM lists supported by the current device.
	 * @return The name of the event database for the specified type of event database.
	 */
	String getEventDatabaseName(final int a_EventDatabaseType, final String[] a_PimListNames);

	/**
	 * Returns the identifier for the default event database.
	 * 
	 * @return The identifier for the default event database.
	 */
	int getDefaultEventDatabaseType();
	
	/**
	 * Returns the name of the default event database.
	 * 
	 * @param a_PimListNames The names of all the PIM lists supported by the current device.
	 * @return The name of the default event database.
	 */
	String getDefaultEventDatabaseName(final String[] a_PimListNames);

	/**
	 * Returns the names of the event databases accessible by the application.
	 * 
	 * @param a_PimListNames The names of all the PIM lists supported by the current device.
	 * @return The names of the event databases accessible by the application.
	 */
	String[] getSupportedEventDatabases(final String[] a_PimListNames);

	/**
	 * Returns the constant identifying the type of the event database having the specified name.
	 * 
	 * @param a_EventDatabaseName The name of the event database we are interested in.
	 * @param a_PimListNames      The names of all the PIM lists supported by the current device.
	 * @return The constant identifying the type of the event database.
	 */
	int getEventDatabaseTypeByName(final String a_EventDatabaseName, final String[] a_PimListNames);

	/**
	 * Check if the platform supports application launch on phone setup.
	 * 
	 * @return True if the platform supports application launch on phone setup, false otherwise.
	 */
	boolean supportsApplicationLaunchOnPhoneStartup();

	/**
	 * Returns the identifier for the default file database.
	 * 
	 * @return The identifier for the default file database.
	 */
	int getDefaultFileDatabaseType();

	/**
	 * Returns the identifier for the default contact database.
	 * 
	 * @return The identifier for the default contact database.
	 */
	int getDefaultContactDatabaseType();

	/**
	 * Returns the identifier for the default task database.
	 * 
	 * @return The identifier for the default task database.
	 */
	int getDefaultTaskDatabaseType();

	/**
	 * Returns list of the fields (of the PIMItem associated to the database) not updatable by the platform.
	 * 
	 * @param a_DatabaseType One of the FBSConstants#XXX_DATABASE values.
	 * @return The list of non updatable fields.
	 */
	int[] getFieldsNotUpdatable(final int a_DatabaseType);

	/**
	 * Returns true if the permission is authorized by the platform.
	 * 
	 * @param a_CheckPermissionValue The permission check value returned by the platform.
	 * @return True if the permission is authorized by the platform.
	 */
	boolean isAuthorizedPermission(final int a_CheckPermissionValue);

	/**
	 * Returns the maximal size of an SMS.
	 * 
	 * @return The maximal size of an SMS.
	 */
	int getMaxMsgSize();

	/**
	 * Returns the platform running the application.
	 * <ul>
	 * <li><code>{@link #PLATFORM_MOTOROLA}</code></li>
	 * <li><code>{@link #PLATFORM_SE_JP5}</code></li>
	 * <li><code>{@link #PLATFORM_SE_JP6}</code></li>
	 * <li><code>{@link #PLATFORM_SE_JP7}</code></li>
	 * <li><code>{@link #PLATFORM_S40_V20}</code></li>
	 * <li><code>{@link #PLATFORM_S40_V30}</code></li>
	 * <li><code>{@link #PLATFORM_S40_V50}</code></li>
	 * <li><code>{@link #PLATFORM_S60_V20}</code></li>
	 * <li><code>{@link #PLATFORM_S60_V30}</code></li>
	 * </ul>
	 * 
	 * @return the platform running the application.
	 */
	int getPlatform();
	
	/**
	 * Returns the databases supported by the device.
	 * 
	 * @return the databases supported by the device.
	 */
	int getSupportedDatabases();
	
	/**
	 * Returns true if the device supports only local time, false if not.
	 * 
	 * @return True if the device supports only local time, false if not.
	 */
	boolean supportsOnlyLocalTime();
	
	/**
	 * Returns true if the device supports only GMT time, false if not.
	 * 
	 * @return True if the device supports only GMT time, false if not.
	 */
	boolean supportsOnlyGmtTime();
	
	/**
	 * Returns the width (in pixel) of the screen.
	 * 
	 * @return The width of the screen.
	 */
	int getSreenWidth();
	
	/**
	 * Returns the height (in pixel) of the screen.
	 * 
	 * @return The height of the screen.
	 */
	int getSreenHeight();
	
	/**
	 * Returns the width (in pixel) to be given to the current device icons.
	 * 
	 * @return The width (in pixel) to be given to the current device icons.
	 */
	int getIconWidth();
	
	/**
	 * Returns the height (in pixel) to be given to the current device icons.
	 * 
	 * @return The height (in pixel) to be given to the current device icons.
	 */
	int getIconHeight();
	
	/**
	 * Defines the size to be given to the device icons.
	 * 
	 * @param a_Width The width to be given to the device icons.
	 * @param a_Height The height to be given to the device icons.
	 */
	void setIconSize(final int a_Width, final int a_Height);
	
	/**
	 * Returns the width of the ads.
	 * 
	 * @return The width of the ads.
	 */
	int getAdvWidth();
	
	/**
	 * Returns the height of the ads.
	 * 
	 * @return The height of the ads.
	 */
	int getAdvHeight();
	
	/**
	 * Returns max file size to resize a picture.
	 * 
	 * @return Max file size to resize a picture.
	 */
	int getMaxFileSizeForResizing();
	
	/**
	 * Checks if the platform player is able to display JPEG files.
	 * 
	 * @return TRUE if the platform player is able to display JPEG files.
	 */
	boolean isPlayerSupportJpeg();
	
	/**
	 * Checks if the platform is able to manage image with transparent pixels.
	 * 
	 * @return TRUE if the platform is able to manage images with transparent pixels. 
	 */
	boolean supportTransparentPixels();
	
	/**
	 * Check if the platform uses sprite.
	 * 
	 * @return TRUE the platform uses Sprite to draw the images.
	 */
	boolean supportSprite();
	
	/**
	 * Gets the key code of the left softkey.
	 * 
	 * @return The key code.
	 */
	int getSoftKeyLeft();
	
	/**
	 * Gets the key code of the right softkey.
	 * 
	 * @return The key code.
	 */
	int getSoftKeyRight();
	
	/**
	 * Gets the key code of the middle softkey.
	 * 
	 * @return The key code.
	 */
	int getSoftKeyMiddle();
	
	/**
	 * Checks whether the specified key code corresponds to a device managed softkey.
	 * 
	 * @param a_KeyCode The key code to check against.
	 * @return {@code true} if the specified key code is a softkey.
	 */
	boolean isSoftKey(final int a_KeyCode);
	
	/**
	 * @return true if the device supports minimizing the application.
	 */
	boolean supportMinimize();

	/**
	 * Method return the plateforme name;
	 *
	 * @return String.
	 */
	String getPlateformName();
	
	/**
	 * Get the feature pack if the subclass support it; otherwise return -1.
	 * 
	 * @return Feature pack.
	 */
	int getFeaturePack();
	
	/**
	 * Returns true is the roaming property is supported on the device.
	 * 
	 * @return True is the roaming property is supported on the device.
	 */
	boolean supportsRoamingProperty();
	
	/**
	 * Returns true if the device is roaming, false if not.
	 * 
	 * @return True if the device is roaming, false if not.
	 */
	boolean isRoaming();
	
	/**
	 * Returns the manufacturer code, one of the {@link #MANUFACTURER_UNKNOWN},
	 * {@link #MANUFACTURER_S40}, {@link #MANUFACTURER_S60} or {@link #MANUFACTURER_SE}.
	 * 
	 * @return The manufacturer code.
	 */
	int getMan();

    /**
     * @return true if the automatic snapshot is allowed
     */
    boolean supportsSnapshot();

    /**
     * @return true if the use of camera is allowed
     */
    boolean supportsCamera();

    /**
     * @return true if the video preview is allowed
     */
    boolean supportsVideoPreview();
    
    /**
     * @return true if a media locator is to be used.
     */
    boolean useMediaLocator();
}
