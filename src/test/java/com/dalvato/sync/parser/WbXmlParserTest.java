package com.dalvato.sync.parser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/**
 * WbXmlParser on device-information documents as peers send them.
 */
public class WbXmlParserTest {
	/** A device information document written by BDevInfWriter, its public id named in the string table */
	private static byte[] devInf() {
		TDevInf devInf = new TDevInf();
		devInf.Manufacturer = "Server";
		BDevInfWriter writer = new BDevInfWriter();
		writer.write(devInf);
		return writer.getData();
	}

	@Test
	public void aDevInfWithTheStandardNumericPublicIdIsRead() throws Exception {
		byte[] doc = devInf();
		// version 2, public id 0x1203 (-//SYNCML//DTD DevInf 1.2//EN), UTF-8, no string table
		byte[] header = { 2, (byte) 0xA4, 3, 106, 0 };
		int body = 5 + SYNCMLENUM.SyncMLParam.XML_DEVINF_IDENTIFIER_12.length();
		byte[] numeric = Arrays.copyOf(header, header.length + doc.length - body);
		System.arraycopy(doc, body, numeric, header.length, doc.length - body);
		TDevInf read = new TDevInf();

		new BDevInfReader(read).processData("application/vnd.syncml-devinf+wbxml", numeric);

		assertEquals("Server", read.Manufacturer);
	}

	@Test
	public void aStreamThatTellsNoAvailableBytesIsReadToItsEnd() throws Exception {
		byte[] doc = devInf();
		// as a network stream, it does not tell how much more is on its way
		final ByteArrayInputStream bytes = new ByteArrayInputStream(doc);
		InputStream network = new InputStream() {
			@Override
			public int read() {
				return bytes.read();
			}
		};
		TDevInf read = new TDevInf();

		new WbXmlParser(new BDevInfReader(read), SYNCMLENUM.DevInfExtension).parseStream(network, doc.length);

		assertEquals("Server", read.Manufacturer);
	}
}
