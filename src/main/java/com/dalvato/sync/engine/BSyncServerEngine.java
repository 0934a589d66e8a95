/*
 * Declares an empty public class with no fields or methods.
 */
package com.dalvato.sync.engine;

public class BSyncServerEngine{
}
