/*
 * Declares an empty class with no fields, methods or behaviour.
 */
package com.dalvato.sync.service;

public class SMSReceiver
{	
}
