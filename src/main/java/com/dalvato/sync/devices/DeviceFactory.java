package com.dalvato.sync.devices;

/**
 * Factory to create an instance of the object which will handle device specific properties.
 */
public class DeviceFactory
{
	/**
	 * Holds the single shared device; it stays null until createInstance is called.
	 */
	private static IDevice _device = null;
	
	/**
	 * Create the device instance. Factory operation. This should be called only once.
	 * 
	 * @param a_Imei The device ID.
	 * @param a_Swv The software version.
	 * 
	 * @return The created instance.
	 */
	public static IDevice createInstance(final String a_Imei, final String a_Swv)
	{
		// Only the first call constructs the device. Later calls ignore their arguments and return
		// that same instance.
		if (_device == null)
		{
			_device = new AndroidDevice(a_Imei, a_Swv);
		}
		return _device;
	}
	/**
	 * Return an already created instance of the object which will handle device specific properties.
	 * If it hasn't been created, returns null.
	 * 
	 * @return The instance of the {@link IDevice} object 
	 */
	public static IDevice getInstance()
	{
		return _device;
	}
}
