/*
 * Holds an ordered list of byte arrays and stores it as one persistent object under a fixed id,
 * through the BPersistentObject base class. The stream form is an int count followed by each array
 * as an int length and its bytes. With the one-argument constructor the list exists only after
 * readInfosFromInputStream runs, so add needs that call or the sized constructor first. add sets
 * the changed flag, and clean and alreadyExist pass this object to the persistence manager.
 */
package com.dalvato.sync.engine;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.dao.BPersistentObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class BSuspendInfos extends BPersistentObject
{
	private static String OBJECT_ID = "suspend";

	private Vector<byte[]>	_byteArrays;

	public BSuspendInfos(Object a_Parameter)
	{
		super(a_Parameter);
	}

	public BSuspendInfos(Object a_Parameter, int a_Size)
	{
		super(a_Parameter);

		// Create the Vector of byte arrays
		this._byteArrays = new Vector<byte[]>(a_Size);
	}

	public void readInfosFromInputStream(DataInputStream a_DataInputStream) throws IOException
	{
		// The leading count only sets the vector's initial capacity; the loop below stops when the
		// stream reports no bytes available, not after that many arrays.
		this._byteArrays = new Vector<byte[]>(a_DataInputStream.readInt());

		while (a_DataInputStream.available() > 0)
		{
			// Read the size of the data buffer
			int dataSize = a_DataInputStream.readInt();

			// Do create the byte array
			byte[] data = new byte[dataSize];

			a_DataInputStream.readFully(data);

			// Add the datas
			this._byteArrays.addElement(data);

			if (BSyncDBLogger.isInDebugMode()){
				BSyncDBLogger.debug("SuspendInfos: reading byte array of size " + data.length);
			}
		}

		if (BSyncDBLogger.isInDebugMode()){
			BSyncDBLogger.debug("Settings Suspend&Resume loaded");
		}
	}

	public void writeInfosToOutputStream(DataOutputStream a_DataOutputStream) throws IOException
	{
		a_DataOutputStream.writeInt(this._byteArrays.size());

		// Enumerate all the byte arrays and write each one, preceded by its size, into the stream
		for (Enumeration<byte[]> byteArrayEnum = this._byteArrays.elements(); byteArrayEnum.hasMoreElements();)
		{
			byte[] data = byteArrayEnum.nextElement();
			if (BSyncDBLogger.isInDebugMode()){
				BSyncDBLogger.debug("SuspendInfos: writing byte array of size " + data.length);
			}
			// The length prefix lets the reader allocate each buffer before readFully fills it.
			a_DataOutputStream.writeInt(data.length);
			a_DataOutputStream.write(data);
		}
	}

	public void setDefaultValues()
	{
	}

	public void add(byte[] a_Datas)
	{
		this._byteArrays.addElement(a_Datas);
		this._hasChanged = true;
	}

	public String getObjectId()
	{
		return BSuspendInfos.OBJECT_ID;
	}

	public void clean()
	{
		if (BSyncDBLogger.isInDebugMode()){
			BSyncDBLogger.debug("BSuspendAndResumeInfos - clean");
		}
		_persistenceManager.clean(this);
	}

	public boolean alreadyExist()
	{
		return _persistenceManager.alreadyExist(this);
	}

	public Vector<byte[]> getByteArrays()
	{
		return _byteArrays;
	}
}
