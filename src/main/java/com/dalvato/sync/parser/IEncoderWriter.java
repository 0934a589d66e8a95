package com.dalvato.sync.parser;

/**
 * Writer of an item's data
 */
public interface IEncoderWriter {
	public int getDataSize();
}
