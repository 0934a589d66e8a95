/*
 * Pairs an untyped context object with a group id string, both held in package-visible fields.
 */
package com.dalvato.sync.connector.pim;

public class TPimConnectorParameters {
    Object          Context;
	String 			GroupId;

	public TPimConnectorParameters(Object a_Context, String a_GroupId) {
		super();
		Context = a_Context;
		GroupId = a_GroupId;
	}
}
