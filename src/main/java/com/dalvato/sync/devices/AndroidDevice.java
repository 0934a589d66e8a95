package com.dalvato.sync.devices;

import android.os.Build;
import android.util.Log;

/**
 * Android implementation of IDevice; most capabilities are fixed answers, and only the IMEI,
 * device key and icon size vary per instance.
 */
public class AndroidDevice implements IDevice
{
	/**
	 * Maximum file size for resizing.
	 */
	private static final int MAX_FILE_SIZE_FOR_RESIZING = 20000;
	
	/**
	 * IMEI prefix.
	 */
	private final static String IMEI_PREFIX = "IMEI.V:";
	
	/**
	 * The native key code of the left softkey.
	 * 
	 * Value: {@value}.
	 */
	private static final int NATIVE_SOFTKEY_LEFT = -6;
	
	/**
	 * The native key code of the middle softkey.
	 * 
	 * Value: {@value}.
	 */
	private static final int NATIVE_SOFTKEY_MIDDLE = -5;
	
	/**
	 * The native key code of the right softkey.
	 * 
	 * Value: {@value}.
	 */
	private static final int NATIVE_SOFTKEY_RIGHT = -7;
		
	/**
	 * Only setIconSize writes any of these fields in this class; the rest keep their default 0 or
	 * false.
	 */
	protected int _screenWidth;
	protected int _screenHeight;
	protected int _iconWidth;
	protected int _iconHeight;
	protected int _advWidth;
	protected int _advHeight;
	protected String _photoPathOnPhone;
	protected String _videoPathOnPhone;
	protected String _audioPathOnPhone;
	protected String _photoPathOnMemoryCard;
	protected String _videoPathOnMemoryCard;
	protected String _audioPathOnMemoryCard;
	protected boolean _playerSupportJpeg;
	protected boolean _transparentPixels;
	protected boolean _supportSprite;

	private String _imei;
	private String _deviceKey;
	

	/**
	 * Constructs a AndroidDevice.
	 * 
	 * @param a_Imei The IMEI value.
	 * @param a_Swv  Device software version.
	 */
	public AndroidDevice(final String a_Imei, final String a_Swv)
	{
		// The stored IMEI always carries the prefix, so getImei returns "IMEI.V:" followed by the
		// argument, even when the argument is null.
		_imei = IMEI_PREFIX + a_Imei;

		// Build values are normalised first, so the key's only dots are the two separators added
		// below.
		String brand = filter(Build.BRAND);
		String model = filter(Build.MODEL);
		if(brand == null)
		{
			brand = "unknown";
		}
		else if(brand.equals("tmobile"))
		{
			brand = "t-mobile";
		}
		if(model == null)
		{
			model = "unknown";
		}
		// For example, brand "TMobile" and model "Nexus One" give "t-mobile.nexus_one.sync".
		_deviceKey = brand + "." + model + ".sync"; 
		
		Log.d("SYNC", "DeviceKey = " + _deviceKey);
	}
	
	/**
	 * Maps dots, spaces and hyphens to underscores, then lowercases the result; null passes
	 * through as null.
	 */
	private String filter(String a_Value)
	{
		if(a_Value == null)
		{
			return null;
		}
		return a_Value.replace('.', '_').replace(' ', '_').replace('-', '_').toLowerCase();
	}
	
	/**
	 * Check if the application is running on an emulator.
	 * 
	 * @return Always false.
	 */
	public boolean isEmulator()
	{
		return false;
	}
	
	/**
     * {@inheritDoc}
	 */
	public String getImei()
	{
		return _imei;
	}

	/**
     * {@inheritDoc}
	 */
	public String getFullModelName()
	{
		// Returns the raw model name, unlike the normalised model used in the device key.
		return Build.MODEL;
	}

	/**
     * {@inheritDoc}
	 */
	public String getSoftwareManufacturer()
	{
		return "Dalvato";
	}

	/**
     * {@inheritDoc}
	 */
	public String getPhotoPathOnPhone()
	{
		return checkAndReturnValidPath(System.getProperty("fileconn.dir.photos"));
	}
	
	/**
     * {@inheritDoc}
	 */
	public String getVideoPathOnPhone()
	{
		return checkAndReturnValidPath(System.getProperty("fileconn.dir.videos"));
	}

	/**
     * {@inheritDoc}
	 */
	public String getAudioPathOnPhone()
	{
		return checkAndReturnValidPath(System.getProperty("fileconn.dir.music"));
	}
	
	/**
     * {@inheritDoc}
	 */
	public String getPhotoPathOnMemoryCard()
	{
		// All three memory card getters read the same property, and each returns null because
		// checkAndReturnValidPath never returns anything else.
		return checkAndReturnValidPath(getMemoryCardSystemProperty());
	}

	/**
     * {@inheritDoc}
	 */
	public String getVideoPathOnMemoryCard()
	{
		return checkAndReturnValidPath(getMemoryCardSystemProperty());
	}
	
	/**
     * {@inheritDoc}
	 */
	public String getAudioPathOnMemoryCard()
	{
		return checkAndReturnValidPath(getMemoryCardSystemProperty());
	}

	/**
     * {@inheritDoc}
	 */
	public String getRestorePhotoPathOnPhone()
	{
		return null;
	}

	/**
     * {@inheritDoc}
	 */
	public String getRestoreVideoPathOnPhone()
	{
		return null;
	}

	/**
     * {@inheritDoc}
	 */
	public String getRestorePhotoPathOnMemoryCard()
	{
		return null;
	}

	/**
     * {@inheritDoc}
	 */
	public String getRestoreVideoPathOnMemoryCard()
	{
		return null;
	}

	/**
	 * Get the system property for the memory card.
	 * 
	 * @return The memory card system property.
	 */
	protected String getMemoryCardSystemProperty()
	{
		return System.getProperty("fileconn.dir.memorycard");
	}
	
	/**
     * {@inheritDoc}
	 */
	public String[] getPhotoFileExtensions()
	{
		// Each call builds a new array, so a caller can change the result without affecting later
		// calls.
		final String[] extensions = {"jpg", "jpeg", "gif", "png"};
		return extensions;
	}
	
	/**
     * {@inheritDoc}
	 */
	public String[] getVideoFileExtensions()
	{
		final String[] extensions = {"3gp"};
		return extensions;
	}

	/**
     * {@inheritDoc}
	 */
	public String[] getAudioFileExtensions()
	{
		final String[] extensions = {"mp3", "mid", "midi" };
		return extensions;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean supportContactsOnSim()
	{
		return false;
	}
	
	/**
     * {@inheritDoc}
	 */
	public String getDeviceKey()
	{
		return _deviceKey;
	}

	/**
     * {@inheritDoc}
	 */
	public String getManufacturer()
	{
		return null;
	}

	/**
     * {@inheritDoc}
	 */
	public String getModel()
	{
		return null;
	}

	/**
     * {@inheritDoc}
	 */
	public boolean supportsPimApi()
	{
		return (System.getProperty("microedition.pim.version") != null);
	}

	/**
     * {@inheritDoc}
	 */
	public boolean supportsWmaApi()
	{
		return (System.getProperty("wireless.messaging.sms.smsc") != null);
	}

	/**
     * {@inheritDoc}
	 */
	public boolean isApplicationCompliant()
	{
		// Both properties must be present; if either is missing, the device is reported as not
		// compliant.
		return supportsPimApi() && supportsWmaApi();
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean supportsMultipleEventDatabase()
	{
		return false;
	}

	/**
     * {@inheritDoc}
	 */
	public String getEventDatabaseName(final int a_EventDatabaseType, final String[] a_PimListNames)
	{
		// The type is ignored and the first list is returned, so a null or empty array throws
		// here, whereas getDefaultEventDatabaseName returns "" in that case.
		return a_PimListNames[0];
	}

	/**
     * {@inheritDoc}
	 */
	public int getDefaultEventDatabaseType()
	{
		return 0x0;
	}
	
	/**
     * {@inheritDoc}
	 */
	public String getDefaultEventDatabaseName(final String[] a_PimListNames)
	{
		return (a_PimListNames != null && a_PimListNames.length > 0) ? a_PimListNames[0] : "";
	}

	/**
     * {@inheritDoc}
	 */
	public String[] getSupportedEventDatabases(final String[] a_PimListNames)
	{
		// Returns the caller's own array, so changes to the result show up in the argument.
		return a_PimListNames;
	}

	/**
     * {@inheritDoc}
	 */
	public int getEventDatabaseTypeByName(final String a_EventDatabaseName, final String[] a_PimListNames)
	{
		return 0x0;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean supportsApplicationLaunchOnPhoneStartup()
	{
		return false;
	}
	
	/**
     * {@inheritDoc}
	 */
	public int getDefaultFileDatabaseType()
	{
		return 0x0;
	}
	
	/**
     * {@inheritDoc}
	 */
	public int getDefaultContactDatabaseType()
	{
		return 0x0;
	}

	/**
     * {@inheritDoc}
	 */
	public int getDefaultTaskDatabaseType()
	{
		return 0x0;
	}
	
	/**
	 * Check if the given string is a valid path. On this device no path is considered valid.
	 * 
	 * @param a_FilePath The path to check.
	 * @return Always null. 
	 */
	protected String checkAndReturnValidPath(final String a_FilePath)
	{
		return null;
	}

	/**
     * {@inheritDoc}
	 */
	public int[] getFieldsNotUpdatable(final int a_DatabaseType)
	{
		return null;
	}
	
	/**
	 * Tells if the application needs to check for an existing accessible item before performing updates on a database.
	 * 
	 * @param a_DatabaseType The database type.
	 * @return Always false.
	 */
	public boolean checkHaveOneItemBeforeUpdate(final int a_DatabaseType)
	{
		return false;
	}

	/**
     * {@inheritDoc}
	 */
	public boolean isAuthorizedPermission(final int a_CheckPermissionValue)
	{
		// Only the value 1 counts as authorized; every other value is refused.
		return a_CheckPermissionValue == 1;
	}

	/**
     * {@inheritDoc}
	 */
	public int getMaxMsgSize()
	{
		return 10000;
	}

	/**
     * {@inheritDoc}
	 */
	public int getPlatform()
	{
		return 0;
	}

	/**
     * {@inheritDoc}
	 */
	public int getSupportedDatabases()
	{
		return 0;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean supportsOnlyLocalTime()
	{
		return false;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean supportsOnlyGmtTime()
	{
		return false;
	}
	
	/**
     * {@inheritDoc}
	 */
	public int getSreenWidth()
	{
		return _screenWidth;
	}
	
	/**
     * {@inheritDoc}
	 */
	public int getSreenHeight()
	{
		return _screenHeight;
	}

	/**
     * {@inheritDoc}
	 */
	public int getIconWidth()
	{
		return _iconWidth;
	}

	/**
     * {@inheritDoc}
	 */
	public int getIconHeight()
	{
		return _iconHeight;
	}
	
	/**
     * {@inheritDoc}
	 */
	public void setIconSize(final int a_Width, final int a_Height)
	{
		_iconWidth = a_Width;
		_iconHeight = a_Height;
	}
	
	/**
     * {@inheritDoc}
	 */
	public int getAdvWidth()
	{
		return _advWidth;
	}

	/**
     * {@inheritDoc}
	 */
	public int getAdvHeight()
	{
		return _advHeight;
	}

	/**
     * {@inheritDoc}
	 */
	public int getMaxFileSizeForResizing()
	{
		return MAX_FILE_SIZE_FOR_RESIZING;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean isPlayerSupportJpeg()
	{
		return _playerSupportJpeg;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean supportTransparentPixels()
	{
		return _transparentPixels;
	}

	/**
     * {@inheritDoc}
	 */
	public boolean supportSprite()
	{
		return _supportSprite;
	}

	/**
     * {@inheritDoc}
	 */
	public int getSoftKeyLeft()
	{
		return NATIVE_SOFTKEY_LEFT;
	}

	/**
     * {@inheritDoc}
	 */
	public int getSoftKeyRight()
	{
		return NATIVE_SOFTKEY_RIGHT;
	}

	/**
     * {@inheritDoc}
	 */
	public int getSoftKeyMiddle()
	{
		return NATIVE_SOFTKEY_MIDDLE;
	}

	/**
     * {@inheritDoc}
	 */
	public boolean isSoftKey(final int a_KeyCode)
	{
		// The middle softkey is not counted as a softkey here.
		return (a_KeyCode == getSoftKeyLeft() || a_KeyCode == getSoftKeyRight());
	}
		
	/**
     * {@inheritDoc}
	 */
	public boolean supportMinimize()
	{
		return false;
	}

	/**
     * {@inheritDoc}
	 */
	public String getPlateformName()
	{
		return "ANDROID";
	}
	
	/**
     * {@inheritDoc}
	 */
	public int getFeaturePack()
	{
		return -1;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean supportsRoamingProperty()
	{
		return false;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean isRoaming()
	{
		return false;
	}
	
	/**
     * {@inheritDoc}
	 */
	public int getMan()
	{
		return 0;
	}

	/**
     * {@inheritDoc}
	 */
	public boolean supportsSnapshot()
	{
		return false;
	}

	/**
     * {@inheritDoc}
	 */
	public boolean supportsCamera()
	{
		return false;
	}

	/**
     * {@inheritDoc}
	 */
	public boolean supportsVideoPreview()
	{
		return false;
	}
	
	/**
     * {@inheritDoc}
	 */
	public boolean useMediaLocator()
	{
		return true;
	}
}
