package com.dalvato.sync.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * BSyncMLWriter: an item that does not fit goes in chunks over several messages, which
 * BSyncMLReader hands back in order.
 */
public class BSyncMLWriterTest {
	private static final int MAX = 1000;

	private static TSyncHeader header(int a_MsgId) {
		TSyncHeader header = new TSyncHeader();
		header.VersionDtd = "1.2";
		header.VersionProto = "SyncML/1.2";
		header.SessionId = "1";
		header.MsgId = a_MsgId;
		header.Source = new TSourceTarget();
		header.Source.LocUri = "IMEI.V:1";
		header.Target = new TSourceTarget();
		header.Target.LocUri = "http://127.0.0.1/s";
		header.MaxMsgSize = MAX;
		return header;
	}

	private static TSyncCmd replace(int a_CmdId, String a_Luid, byte[] a_Data) {
		TSyncCmd cmd = new TSyncCmd(PARSERENUM.SyncCmd.Replace);
		cmd.CmdId = a_CmdId;
		cmd.EncodingType = "text/x-vcard";
		cmd.EncodingVersion = "2.1";
		cmd.Items = new TItem[] { new TItem() };
		cmd.Items[0].Source = new TSourceTarget();
		cmd.Items[0].Source.LocUri = a_Luid;
		cmd.Items[0].Data = a_Data;
		return cmd;
	}

	private static TStartSync sync(int a_CmdId) {
		return new TStartSync("./Address", "./Address", -1, 0, a_CmdId);
	}

	@Test
	public void splitsAnItemThatDoesNotFitAndTheReaderJoinsIt() throws Exception {
		byte[] vcard = new byte[2500];
		for (int i = 0; i < vcard.length; i++) {
			vcard[i] = (byte) ('A' + i % 26);
		}
		// As the sync engine sends it: each message takes what fits, with MoreData and the Size
		// of what is left; the rest goes in the next message under the same CmdID.
		BSyncMLWriter writer = new BSyncMLWriter(MAX);
		List<byte[]> messages = new ArrayList<byte[]>();
		byte[] rest = vcard;
		while (rest.length > 0) {
			writer.startMessage(header(messages.size() + 1), false);
			writer.startSync(sync(1));
			int size = writer.getSize();
			try {
				writer.replace(replace(2, "7", rest));
				rest = new byte[0];
			} catch (SyncParserException e) {
				assertEquals(SyncParserException.BUFFER_OVERFLOW, e.getExceptionType());
				assertEquals(size, writer.getSize());
				int fits = e.getIntParameter();
				assertTrue(fits > 0 && fits < rest.length);
				TSyncCmd chunk = replace(2, "7", Arrays.copyOf(rest, fits));
				chunk.Items[0].Truncated = true;
				chunk.Size = rest.length;
				writer.replace(chunk);
				rest = Arrays.copyOfRange(rest, fits, rest.length);
			}
			writer.endSync();
			writer.endMessage(rest.length == 0);
			byte[] message = writer.getData();
			assertTrue(message.length <= MAX);
			messages.add(message);
		}
		assertTrue(messages.size() >= 3);
		assertTrue(messages.get(0).length > MAX - 10);

		// Read plainly, the chunks join to the item; only the first announces the whole size
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (int i = 0; i < messages.size(); i++) {
			BSyncMLReaderTest.Recorder r = BSyncMLReaderTest.read(messages.get(i));
			TSyncCmd cmd = r.arg(2);
			assertEquals(2, cmd.CmdId);
			assertEquals("7", cmd.Items[0].Source.LocUri);
			assertEquals(i < messages.size() - 1, cmd.Items[0].Truncated);
			if (i == 0) {
				assertEquals(vcard.length, cmd.Size);
			}
			joined.write(r.data.get(0));
			assertEquals(i == messages.size() - 1, r.arg(r.args.size() - 1));
		}
		assertArrayEquals(vcard, joined.toByteArray());

		// With a stream set after the first chunk, the reader writes the following chunks into it
		final ByteArrayOutputStream streamed = new ByteArrayOutputStream();
		final TOutputStream stream = new TOutputStream();
		stream.outputStream = streamed;
		stream.totalSize = vcard.length;
		final BSyncMLReader[] reader = new BSyncMLReader[1];
		BSyncMLReaderTest.Recorder handler = new BSyncMLReaderTest.Recorder() {
			@Override
			public void listSyncCmd(TSyncCmd a_Item) {
				super.listSyncCmd(a_Item);
				if (data.size() == 1) {
					streamed.write(a_Item.Items[0].Data, 0, a_Item.Items[0].Data.length);
					stream.currentSize = a_Item.Items[0].Data.length;
					reader[0].setOutputStream(stream);
				}
			}
		};
		reader[0] = new BSyncMLReader(handler);
		for (int i = 0; i < messages.size(); i++) {
			reader[0].setData(messages.get(i));
			reader[0].processData();
		}
		assertArrayEquals(vcard, streamed.toByteArray());
		assertNull(handler.data.get(messages.size() - 1));

		// Once the item is complete the stream is dropped
		writer.startMessage(header(9), false);
		writer.startSync(sync(1));
		writer.replace(replace(2, "8", new byte[] { 'Z' }));
		writer.endSync();
		writer.endMessage(true);
		reader[0].setData(writer.getData());
		reader[0].processData();
		assertArrayEquals(new byte[] { 'Z' }, handler.data.get(messages.size()));
	}
}
