package com.dalvato.sync.engine;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.dao.BPersistentObject;
import com.dalvato.sync.encoder.pim.SyncException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * User credentials
 *
 *
 */
public class BUserInfos extends BPersistentObject
{
	/**
	 * String used to identify this object. No project can have two different object with the same id.
	 */
	private static final String OBJECT_ID = "userinfos";

	/**
	 * login used to validateCredentials with the server
	 */
	private String _login;
	/**
	 * password used to validateCredentials with the server
	 */
	private String _password;

	/**
	 * Kept so BSyncInfos can pass the same parameter to its own superclass and to BLastSyncInfos.
	 */
	private Object _parameter;

	/**
	 * Login and password stay null until they are set or loaded.
	 */
	public BUserInfos(Object a_Parameter)
	{
		super(a_Parameter);
		this._parameter = a_Parameter;
	}

	public BUserInfos(Object a_Parameter, String a_Login, String a_Password)
	{
		super(a_Parameter);
		this._parameter = a_Parameter;
		this._login = a_Login;
		this._password = a_Password;
	}

	public Object getParameter()
	{
		return _parameter;
	}

	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException
	{
		if (BSyncDBLogger.isInDebugMode()){
			BSyncDBLogger.debug("Settings user loaded");
		}

		// The first element is the login.
		this._login = a_DataInputStream.readUTF();
		// The second element is the password.
		this._password = a_DataInputStream.readUTF();
	}

	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException
	{
		// The first element is the login.
		a_DataOutputStream.writeUTF(this.getLogin());
		// The second element is the password.
		a_DataOutputStream.writeUTF(this.getPassword());
	}

	public void setDefaultValues()
	{
		if (BSyncDBLogger.isInDebugMode()){
			BSyncDBLogger.debug("setDefaultSettingsUser");
		}
	}

	public String getObjectId()
	{
		return OBJECT_ID;
	}

	/**
	 * Set login
	 * @param a_Login
	 */
	public void setLogin(String a_Login)
	{
		String temp;

		// null or empty becomes "", and anything else is trimmed, so "  bob " is stored as "bob".
		// Setting the same login with extra spaces does not mark a change.
		if (a_Login == null || a_Login.length() == 0)
		{
			temp = "";
		}
		else
		{
			temp = a_Login.trim();
		}

		if (this._login == null || this._login.compareTo(temp) != 0)
		{
			this._login = temp;
			this._hasChanged = true;
		}
	}

	/**
	 * Get login
	 *
	 * @return login
	 */
	public String getLogin()
	{
		return this._login;
	}

	/**
	 * Save user infos
	 */
	public void save()
	{
		// Saving is skipped unless both login and password are non-empty. This also keeps writeUTF
		// from receiving null.
		if (_hasChanged && isValidLogin() && isValidPassword())
		{
			super.save();
		}
	}

	/**
	 * Set password
	 *
	 * @param a_Password
	 *        password
	 */
	public void setPassword(String a_Password)
	{
		String temp;

		if (a_Password == null || a_Password.length() == 0)
		{
			temp = "";
		}
		else
		{
			// Leading and trailing spaces are dropped from the password as well, and a password of
			// only spaces becomes "".
			temp = a_Password.trim();
		}

		if (this._password == null || this._password.compareTo(temp) != 0)
		{
			this._password = temp;
			this._hasChanged = true;
		}
	}

	/**
	 * Get password
	 *
	 * @return password
	 */
	public String getPassword()
	{
		return this._password;
	}

	/**
	 * Check is mandatory values in this parameters are filled
	 *
	 * @throws SyncException
	 */
	public void validateMandatoryValues() throws SyncException
	{
		// The login is checked first, so when both values are missing the login error is the one
		// thrown.
		if (!isValidLogin())
		{
			throw new SyncException(SyncException.LOGIN_MISSING);
		}

		if (!isValidPassword())
		{
			throw new SyncException(SyncException.PWD_MISSING);
		}
	}

	/**
	 * Check is login is valid
	 *
	 * @return true if login is valid
	 */
	public boolean isValidLogin()
	{
		return isValidLogin(getLogin());
	}

	/**
	 * Check if the login is valid
	 *
	 * @param a_Login
	 * @return true if login is valid
	 */
	public boolean isValidLogin(String a_Login)
	{
		// Only null and "" are rejected here. Values set through setLogin are already trimmed.
		if (a_Login == null || a_Login.length() <= 0)
		{
			return false;
		}
		return true;
	}

	/**
	 * Check if the password is valid
	 *
	 * @return true if the password is valid
	 */
	public boolean isValidPassword()
	{
		return isValidPassword(getPassword());
	}

	/**
	 * Check if the password is valid
	 *
	 * @param a_Password
	 * @return true if password is valid
	 */
	public boolean isValidPassword(String a_Password)
	{
		if (a_Password == null || a_Password.length() <= 0)
		{
			return false;
		}
		return true;
	}
}
