/*
 * Feeds BSyncMLReader hand-built WBXML server messages and checks, through a recording
 * ISyncHandler, which callbacks it makes, in which order and with which parsed fields. message
 * writes the document start and header and leaves the body open. Each test then appends commands
 * with locUri, meta and status, and end closes body and document, adding the final marker when
 * asked. read runs a fresh reader over one message and returns the Recorder. BSyncMLWriterTest
 * reuses Recorder and read to read back the messages it writes.
 */
package com.dalvato.sync.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * BSyncMLReader on each command a server sends, in messages written token by token as a server
 * writes them.
 */
public class BSyncMLReaderTest {
	/**
	 * Passed with true as the first two arguments of the writer calls that write children of a
	 * Meta element, as in meta and in the header's MaxMsgSize.
	 */
	private static final int META = SYNCMLENUM.Extension.METAINF;
	/**
	 * Written as the Meta type of the Put, Results and Get commands, and expected back in put.Type
	 * and get.Type.
	 */
	private static final String DEVINF = "application/vnd.syncml-devinf+wbxml";

	/** Records the handler calls in order, with their arguments */
	static class Recorder implements ISyncHandler {
		/**
		 * add grows calls and args together, so args index i belongs to calls index i; endSync
		 * leaves null in its slot.
		 */
		final List<String> calls = new ArrayList<String>();
		final List<Object> args = new ArrayList<Object>();
		/** Item data of each command, as it was when the command was handed over */
		final List<byte[]> data = new ArrayList<byte[]>();

		private void add(String a_Call, Object a_Arg) {
			calls.add(a_Call);
			args.add(a_Arg);
		}

		@SuppressWarnings("unchecked")
		<T> T arg(int a_Index) {
			return (T) args.get(a_Index);
		}

		public void listSyncCmd(TSyncCmd a_Item) {
			// The array reference is stored before add, so each entry is the Data present at
			// hand-over. Only Items[0] is read because the reader is expected to hand each item
			// over in its own call.
			data.add(a_Item.Items[0].Data);
			add("cmd", a_Item);
		}
		public void alert(TAlert a_Param) { add("alert", a_Param); }
		public void startSync(TStartSync a_Start) { add("sync", a_Start); }
		public void endSync() { add("endSync", null); }
		public void status(TStatus a_Status) { add("status", a_Status); }
		public void startMessage(TSyncHeader a_Header) { add("header", a_Header); }
		public void map(TMap a_Param) { add("map", a_Param); }
		public void put(TPut a_Param) { add("put", a_Param); }
		public void get(TGet a_Param) { add("get", a_Param); }
		public void results(TResults a_Param) { add("results", a_Param); }
		public void endMessage(boolean a_Final) { add("end", a_Final); }
	}

	static Recorder read(byte[] a_Message) throws Exception {
		Recorder recorder = new Recorder();
		// A new reader for every message, so nothing carries over between reads; setData supplies
		// the bytes that processData then parses.
		BSyncMLReader reader = new BSyncMLReader(recorder);
		reader.setData(a_Message);
		reader.processData();
		return recorder;
	}

	/** Server message up to the SyncBody: header with RespURI and MaxMsgSize */
	private static WbXmlWriter message(int a_MsgId) {
		WbXmlWriter w = new WbXmlWriter(2000);
		w.startDocument(0, 0x1201, false);
		w.startElement(43);
		w.startElement(42);
		w.element(47, "1.2");
		w.element(48, "SyncML/1.2");
		w.element(35, "1");
		w.element(24, Integer.toString(a_MsgId));
		// The first test reads the IMEI.V:1 locUri back as header.Target.LocUri, the sid=7 address
		// as ResponseUri and the 20000 in the Meta as MaxMsgSize.
		locUri(w, 45, "IMEI.V:1");
		locUri(w, 37, "http://127.0.0.1/s");
		w.element(30, "http://127.0.0.1/s?sid=7");
		w.startElement(23);
		w.element(META, true, 56, "20000");
		w.endElement(23);
		w.endElement(42);
		w.startElement(41);
		// The body element is left open; end closes it, so commands are written between the two
		// calls.
		return w;
	}

	private static byte[] end(WbXmlWriter a_Writer, boolean a_Final) {
		// With the empty element written before the body closes, the reader's endMessage gets
		// true; the second test omits it and expects false.
		if (a_Final) {
			a_Writer.element(15);
		}
		a_Writer.endElement(41);
		a_Writer.endElement(43);
		return a_Writer.getData();
	}

	private static void locUri(WbXmlWriter a_Writer, int a_Id, String a_Uri) {
		a_Writer.startElement(a_Id);
		a_Writer.element(20, a_Uri);
		a_Writer.endElement(a_Id);
	}

	private static void meta(WbXmlWriter a_Writer, int a_Id, String a_Value) {
		a_Writer.startElement(23);
		a_Writer.element(META, true, a_Id, a_Value);
		a_Writer.endElement(23);
	}

	/**
	 * The Status element is left open so the caller can add items before closing it with
	 * endElement(39). The fixed "3" comes back as MsgRef, and the command name becomes the Cmd
	 * code, e.g. "SyncHdr" gives 10 and "Alert" gives 1.
	 */
	private static void status(WbXmlWriter w, int a_CmdRef, String a_Cmd, int a_Code) {
		w.startElement(39);
		w.element(8, "1");
		w.element(25, "3");
		w.element(9, Integer.toString(a_CmdRef));
		w.element(7, a_Cmd);
		w.element(46, "./Address");
		w.element(38, "./Address");
		w.element(12, Integer.toString(a_Code));
	}

	@Test
	public void readsHeaderStatusesAlertAndFinal() throws Exception {
		WbXmlWriter w = message(3);
		// Status for the header, with the item Meta of a critical update
		status(w, 0, "SyncHdr", 212);
		w.startElement(17);
		w.startElement(23);
		w.element(META, true, 51, "x-update-app");
		w.element(META, true, 63, "critical");
		w.endElement(23);
		w.endElement(17);
		w.endElement(39);
		status(w, 2, "Alert", 508);
		w.endElement(39);
		w.startElement(2);
		w.element(8, "2");
		w.element(12, "201");
		w.startElement(17);
		locUri(w, 45, "./Address");
		locUri(w, 37, "./contacts");
		w.startElement(23);
		// The anchor group is opened in the Meta page and closed with the same page; the reader
		// takes the second value inside it as alert.NewSync.
		w.startElement(META, true, 49);
		w.element(META, true, 54, "20090101T000000Z");
		w.element(META, true, 59, "20090202T000000Z");
		w.endElement(META, 49);
		w.endElement(23);
		w.endElement(17);
		w.endElement(2);
		Recorder r = read(end(w, true));

		// One call for the header, one per Status, one for the Alert, then endMessage; the arg
		// indices below follow this order.
		assertEquals(Arrays.asList("header", "status", "status", "alert", "end"), r.calls);
		TSyncHeader header = r.arg(0);
		assertEquals("1.2", header.VersionDtd);
		assertEquals(3, header.MsgId);
		assertEquals("http://127.0.0.1/s?sid=7", header.ResponseUri);
		assertEquals("IMEI.V:1", header.Target.LocUri);
		assertEquals(20000, header.MaxMsgSize);
		TStatus hdr = r.arg(1);
		assertEquals(10, hdr.Cmd);
		assertEquals(0, hdr.CmdRef);
		assertEquals(3, hdr.MsgRef);
		assertEquals(212, hdr.RetCode);
		assertEquals("x-update-app", hdr.Items[0].Meta.Format);
		assertEquals("critical", hdr.Items[0].Meta.Type);
		TStatus alertStatus = r.arg(2);
		assertEquals(1, alertStatus.Cmd);
		assertEquals(2, alertStatus.CmdRef);
		assertEquals(508, alertStatus.RetCode);
		assertEquals("./Address", alertStatus.TargetRef);
		TAlert alert = r.arg(3);
		assertEquals(201, alert.SyncMode);
		// The item's target stays on the item, while the item's source is read into alert.Source.
		assertEquals("./Address", alert.Items[0].Target.LocUri);
		assertEquals("./contacts", alert.Source.LocUri);
		assertEquals("20090202T000000Z", alert.NewSync);
		assertEquals(Boolean.TRUE, r.arg(4));
	}

	@Test
	public void handsEachSyncItemOverAfterItsData() throws Exception {
		WbXmlWriter w = message(4);
		w.startElement(40);
		w.element(8, "5");
		locUri(w, 45, "./contacts");
		locUri(w, 37, "./Address");
		// This "4" comes back as the sync's NumberOfChanges.
		w.element(100, "4");
		// One Add of two items: opaque and string data
		w.startElement(1);
		w.element(8, "6");
		meta(w, 63, "text/x-vcard");
		w.startElement(17);
		locUri(w, 37, "g1");
		// The first item's data is written as opaque bytes and the second as a string with a
		// non-ASCII character; both must reach the handler as the same UTF-8 bytes.
		w.element(12, "BEGIN:VCARD\r\n".getBytes("UTF-8"));
		w.endElement(17);
		w.startElement(17);
		locUri(w, 37, "g2");
		w.element(12, "BEGIN:VCARD\u00e9\r\n");
		w.endElement(17);
		w.endElement(1);
		// A Replace with target 12 and data, then a Delete whose item has a target and no data.
		w.startElement(29);
		w.element(8, "7");
		w.startElement(17);
		locUri(w, 45, "12");
		locUri(w, 37, "g3");
		w.element(12, "x".getBytes("UTF-8"));
		w.endElement(17);
		w.endElement(29);
		w.startElement(13);
		w.element(8, "8");
		w.startElement(17);
		locUri(w, 45, "13");
		w.endElement(17);
		w.endElement(13);
		w.endElement(40);
		// An empty Sync still starts and ends
		w.startElement(40);
		w.element(8, "9");
		locUri(w, 45, "./contacts");
		locUri(w, 37, "./Address");
		w.endElement(40);
		Recorder r = read(end(w, false));

		// The two-item Add gives two cmd calls, so four cmd calls sit between sync and endSync,
		// and the empty Sync still gives its own sync and endSync.
		assertEquals(Arrays.asList("header", "sync", "cmd", "cmd", "cmd", "cmd", "endSync", "sync", "endSync", "end"), r.calls);
		TStartSync sync = r.arg(1);
		assertEquals("./Address", sync.Source.LocUri);
		assertEquals(4, sync.NumberOfChanges);
		TSyncCmd add1 = r.arg(2);
		TSyncCmd add2 = r.arg(3);
		// add2 is the second item of the same Add yet keeps CmdId 6, the message's MsgId 4 and the
		// Meta type, and carries only its own item.
		assertEquals(8, add1.Cmd);
		assertEquals(6, add2.CmdId);
		assertEquals(4, add2.MsgId);
		assertEquals("text/x-vcard", add2.EncodingType);
		assertEquals(1, add2.Items.length);
		assertEquals("g2", add2.Items[0].Source.LocUri);
		assertArrayEquals("BEGIN:VCARD\r\n".getBytes("UTF-8"), r.data.get(0));
		assertArrayEquals("BEGIN:VCARD\u00e9\r\n".getBytes("UTF-8"), r.data.get(1));
		assertArrayEquals("x".getBytes("UTF-8"), r.data.get(2));
		TSyncCmd replace = r.arg(4);
		assertEquals(4, replace.Cmd);
		assertEquals("12", replace.Items[0].Target.LocUri);
		TSyncCmd delete = r.arg(5);
		assertEquals(3, delete.Cmd);
		assertEquals("13", delete.Items[0].Target.LocUri);
		// Index 7 is the sync call of the second, empty Sync, and index 9 is endMessage, false
		// because end was called without the final marker.
		assertEquals(9, ((TStartSync) r.arg(7)).CmdId);
		assertEquals(Boolean.FALSE, r.arg(9));
	}

	@Test(expected = IOException.class)
	public void aPutWithACutDevInfFails() throws Exception {
		TDevInf devInf = new TDevInf();
		devInf.Manufacturer = "Server";
		BDevInfWriter devInfWriter = new BDevInfWriter();
		devInfWriter.write(devInf);
		byte[] doc = devInfWriter.getData();
		// The document ends inside the manufacturer's name
		doc = Arrays.copyOf(doc, new String(doc, "ISO-8859-1").indexOf("Server") + 3);

		WbXmlWriter w = message(2);
		w.startElement(28);
		w.element(8, "2");
		meta(w, 63, DEVINF);
		w.startElement(17);
		w.element(12, doc);
		w.endElement(17);
		w.endElement(28);
		// Reading is expected to throw IOException for the truncated document in the Put's data.
		read(end(w, true));
	}

	@Test
	public void readsPutAndResultsWithTheirDevInfGetAndMap() throws Exception {
		TDevInf devInf = new TDevInf();
		devInf.Manufacturer = "Server";
		// One datastore so the parsed DevInf of the Put can be checked by its SourceRef.
		devInf.DataStores = new TDataStore[] { new TDataStore() };
		devInf.DataStores[0].SourceRef = "./contacts";
		BDevInfWriter devInfWriter = new BDevInfWriter();
		devInfWriter.write(devInf);
		byte[] doc = devInfWriter.getData();

		WbXmlWriter w = message(2);
		w.startElement(28);
		w.element(8, "2");
		meta(w, 63, DEVINF);
		w.startElement(17);
		locUri(w, 37, "./devinf12");
		// The same document goes into a Put here and a Results below; the reader parses one into
		// put.DevInf and the other into the item's DevInf.
		w.element(12, doc);
		w.endElement(17);
		w.endElement(28);
		w.startElement(31);
		w.element(8, "3");
		// Read back as MsgRef 1 and CmdRef 4, with TargetRef taken from the ./devinf12 written
		// after them.
		w.element(25, "1");
		w.element(9, "4");
		meta(w, 63, DEVINF);
		w.element(46, "./devinf12");
		w.startElement(17);
		locUri(w, 37, "./devinf12");
		w.element(12, doc);
		w.endElement(17);
		w.endElement(31);
		w.startElement(16);
		w.element(8, "5");
		meta(w, 63, DEVINF);
		w.startElement(17);
		locUri(w, 45, "./devinf12");
		w.endElement(17);
		w.endElement(16);
		w.startElement(21);
		w.element(8, "6");
		locUri(w, 45, "./Address");
		locUri(w, 37, "./contacts");
		// One map item pairing target 12 with source g1.
		w.startElement(22);
		locUri(w, 45, "12");
		locUri(w, 37, "g1");
		w.endElement(22);
		w.endElement(21);
		Recorder r = read(end(w, true));

		// Each command in the body gives one call in document order, then endMessage.
		assertEquals(Arrays.asList("header", "put", "results", "get", "map", "end"), r.calls);
		TPut put = r.arg(1);
		assertEquals(DEVINF, put.Type);
		assertEquals("./devinf12", put.Source.LocUri);
		assertEquals("./contacts", put.DevInf.DataStores[0].SourceRef);
		TResults results = r.arg(2);
		assertEquals(4, results.CmdRef);
		assertEquals(1, results.MsgRef);
		assertEquals("./devinf12", results.TargetRef);
		assertEquals("Server", results.Items[0].DevInf.Manufacturer);
		TGet get = r.arg(3);
		assertEquals(DEVINF, get.Type);
		assertEquals("./devinf12", get.Items[0].Target.LocUri);
		TMap map = r.arg(4);
		assertEquals("12", map.Items[0].Target.LocUri);
		assertEquals("g1", map.Items[0].Source.LocUri);
		// The final marker makes the last recorded argument Boolean.TRUE.
		assertTrue(r.arg(5));
	}
}
