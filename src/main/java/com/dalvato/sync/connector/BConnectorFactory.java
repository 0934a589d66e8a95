package com.dalvato.sync.connector;

import com.dalvato.sync.connector.pim.contact.BContactConnector;
import com.dalvato.sync.engine.CLIENTENUM;

/**
 * Factory used to instantiate a given DataConnector regarding to an integer
 * that reflect the type of connector
 * 
 */
public class BConnectorFactory {
	/**
	 * Only id 2 yields a connector (contacts). Any other id returns null, so callers must check
	 * the result before use.
	 */
	public static IDataConnector newConnector(int aDbId) {
		IDataConnector myConnector = null;
		switch (aDbId) {
		case CLIENTENUM.DatabaseId.CONTACT:
			myConnector = new BContactConnector();
			break;
		default:
			break;
		}

		return myConnector;
	}
}
