/*
 * Sends request bodies to URLs through transport methods that subclasses implement, adding
 * retries, a watchdog per request and an optional pause between requests. sendPackage sends one
 * request, either on the calling thread or handed to a reusable worker thread that the caller
 * waits on with a timeout. sendPackageEx splits data into chunks, posts each one, then fetches any
 * further reply packets. One Timer drives both the watchdog, which calls close() if a send is
 * still pending when it fires, and the pause, which clears _wait so the next send may start.
 */
package com.dalvato.sync.engine;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.encoder.pim.SyncException;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BConnectionManager implements Runnable {

	/**
	 * Counts retries after the first failure: with 4, the fifth consecutive SyncException is
	 * rethrown, so a request gets at most five attempts.
	 */
	protected static final int NUMBER_OF_RETRIES = 4;

	/**
	 * Passed as the id of every chunk of one sendPackageEx call, and advanced only after the whole
	 * call succeeds.
	 */
	private int _packageId;

	/**
	 * Set after each send when an adaptive delay is configured and cleared by WaitTimer; the next
	 * send polls it every 50 ms.
	 */
	private volatile boolean _wait;

	/**
	 * True only while a transport send is running; ConnectionTimer acts only when it finds this
	 * set.
	 */
	private volatile boolean _waiting;

	/**
	 * Static, so all instances share the counter; it rises once per request, not once per retry.
	 */
	protected static int _msgId = 0;

	protected int _sizeSended;
	protected int _sizeReceived;

	protected BSyncInfos _syncInfos;

	protected ISyncEvent _syncEvent;

	private Timer _timer;

	protected String _syncType;

	protected boolean _resume;

	protected boolean _stop;

	/**
	 * Monitor on which sendASyncPackage waits for the worker; run() and stop() notify it.
	 */
	protected Object _main;

	private class WaitTimer extends TimerTask {
		public void run()
		{
			try {
				_wait = false;
			}
			catch (Exception e)
			{
				BSyncDBLogger.debug(e);
			}
		}
	}

	/**
	 * Watchdog scheduled before each send and cancelled after it, so it closes the connection only
	 * when a send outlasts its timeout.
	 */
	private class ConnectionTimer extends TimerTask {
		public void run()
		{
			try {
				if( _waiting == true )
				{
					BSyncDBLogger.debug("ConnectionTimer: TIMEOUT, we close the connection");
					close();
					BSyncDBLogger.debug("connection closed");
				}
			}
			catch (Exception e)
			{
				BSyncDBLogger.debug(e);
			}
		}
	}

	public BConnectionManager(BSyncInfos a_SyncInfos, ISyncEvent a_SyncEvent)
	{
		_syncInfos = a_SyncInfos;
		_syncEvent = a_SyncEvent;
		_sizeSended = 0;
		_sizeReceived = 0;
		_packageId = 0;
		_main = new Object();

		// Once stop() cancels this timer, any further schedule call throws IllegalStateException.
		_timer = new Timer();
	}

	public int getSizeReceived()
	{
		return _sizeReceived;
	}

	public int getSizeSended()
	{
		return _sizeSended;
	}

	public void setSyncType(String a_SyncType)
	{
		_syncType = a_SyncType;
	}

	public void setResume(boolean a_Resume)
	{
		_resume = a_Resume;
	}

	/**
	 * Closes first so a blocked send fails, then wakes a caller waiting in sendASyncPackage and
	 * the worker waiting for its next package, which then ends, as does the timer.
	 */
	public void stop()
	{
		_stop = true;
		_timer.cancel();
		close();
		synchronized (_main) {
			_main.notify();
		}
		if (_thread != null) {
			synchronized (_thread) {
				_thread.notify();
			}
		}
	}

	public abstract void close();

	protected abstract int getOffset();

	protected abstract int getPacketCount();

	protected abstract int getPacketPos();

	public byte[] sendPackage(String a_Url, byte[] a_Data)
			throws IOException, SyncException {
		TThreadParameters tThreadParameters = new TThreadParameters();
		tThreadParameters.Data = a_Data;
		tThreadParameters.Url = a_Url;
		return sendPackage(tThreadParameters);
	}

	/********************************************************************************/
	/* Function: sendPackage */
	/********************************************************************************/
	private byte[] sendPackage(final TThreadParameters a_Parameters)
			throws IOException, SyncException {
		byte[] data = null;
		int nRetry = 0;
		String url;

		// Retries of one request share the id and differ by suffix: if _msgId becomes 3, the
		// second retry goes to "url?msgId=3-2", or "url&msgId=3-2" when the URL already has a
		// query.
		_msgId++;
		// Stop is set by sendASyncPackage when it gives up on a worker; the loop then ends after
		// the current failure and returns null.
		while (!a_Parameters.Stop) {
			try {
				if (_syncInfos.addsMsgIdParameter())
				{
					if (a_Parameters.Url.indexOf('?') == -1)
					{
						url = a_Parameters.Url + "?msgId=" + _msgId + "-" + nRetry;
					}
					else
					{
						url = a_Parameters.Url + "&msgId=" + _msgId + "-" + nRetry;
					}
				}
				else
				{
					url = a_Parameters.Url;
				}

				BSyncDBLogger.debug("BConnectionManager.sendPackage(): URL = "
						+ url);
				data = sendData(url, a_Parameters.Data);
				// Only SyncException is retried; an IOException leaves the method at once.
				break;
			} catch (SyncException se) {
				// Let's retry
				BSyncDBLogger.debug("redo = " + (nRetry + 1));
				nRetry++;
				// Checking _stop lets stop() end retries after the current failure instead of
				// after all five attempts.
				if (nRetry > NUMBER_OF_RETRIES || _stop) {
					throw se;
				}
				try {
					// The delay is a double of milliseconds truncated to long; an interrupted
					// sleep is logged and the retry still goes ahead.
					double delay = _syncInfos.getRetryDelay();
					Thread.sleep((long) delay);
				} catch (Exception e) {
					BSyncDBLogger.error(e);
				}
			}
		}
		return data;
	}

	protected abstract byte[] send(String a_Url, byte[] a_Data) throws IOException, SyncException;

	private byte[] sendData(String a_Url, byte[] a_Data) throws IOException,
			SyncException {

		// Holds off until the adaptive pause ends; a stop or an interrupt ends the wait with null
		// and nothing sent.
		if (_wait)
		{
			do
			{
				try {
					Thread.sleep((long)50);
					if (_stop == true)
						return null;
				} catch (Exception e) {
					return null;
				}
			} while (_wait);

			BSyncDBLogger.debug("End Wait");
		}

		byte[] data = null;

		ConnectionTimer connectionTimer = new ConnectionTimer();

		// The watchdog is armed before _waiting is set, and the finally block cancels it so it
		// cannot close a later send.
		_timer.schedule(connectionTimer, _syncInfos.getConnectionTimeOut());
		_waiting = true;
		try {

			data = send(a_Url, a_Data);

		} catch (IOException ioe) {
			throw ioe;
		} catch (SyncException se) {
			throw se;
		} finally {
			_waiting = false;
			connectionTimer.cancel();

			// Runs in finally, so the pause also follows failed sends; if the timer was cancelled,
			// _wait is reset so no send waits on a pause nobody will clear.
			if (_syncInfos.getAdaptativeDelay() > 0)
			{
				_wait = true;
				try {
					_timer.schedule(new WaitTimer(), (long)_syncInfos.getAdaptativeDelay());
				} catch (IllegalStateException e) {
					_wait = false;
				}
			}
		}

		return data;
	}

	public byte[] sendPackageEx(String a_Url, byte[] a_Data,
			int a_ChunkSizeSend, int a_ChunkSizeReceive) throws IOException,
			SyncException {
		byte[] data = null;
		int nbPackets;
		int nbFullPackets;
		int packetPos = 0;
		int size = 0;
		int offset = 0;

		// a_ChunkSizeSend must not be zero (division). Example with chunk 100: length 250 gives
		// two full chunks at offsets 0 and 100 plus a last post of 50 at 200, count 3; length 200
		// gives one full chunk plus a last post of 100, count 2; length 0 gives one last post of
		// size 0 with count 0.
		nbPackets = a_Data.length / a_ChunkSizeSend;
		nbFullPackets = nbPackets;
		if (nbPackets > 0) {
			size = a_Data.length - (nbPackets * a_ChunkSizeSend);
		} else {
			size = a_Data.length;
		}

		// With no remainder, the final full chunk becomes the last post, so a reply is always
		// taken from a post.
		if (size > 0) {
			nbPackets ++ ;
		} else if (nbFullPackets > 0) {
			nbFullPackets -- ;
			size = a_ChunkSizeSend;
		}

		for (packetPos = 0; packetPos < nbFullPackets; packetPos ++ ) {
			sendPackageEx(a_Url, a_Data, _packageId, offset, a_ChunkSizeSend, packetPos, nbPackets, a_ChunkSizeReceive);
			offset = offset + a_ChunkSizeSend;
		}

		// Last post
		data = sendPackageEx(a_Url, a_Data, _packageId, offset, size, packetPos, nbPackets, a_ChunkSizeReceive);

		// Get Next Packet
		nbPackets = getPacketCount();
		// The reply to the last post counts as packet 0, so follow-up fetches start at 1; the same
		// array is passed to each getNext call and then returned.
		for (packetPos = 1; packetPos < nbPackets; packetPos++) {
			getNextPackage(a_Url, data, packetPos, a_ChunkSizeReceive);
		}

		// An exception skips this, so the id is reused by the next call.
		_packageId++;

		return data;
	}

	private byte[] sendPackageEx(String a_Url, byte[] a_Data, int a_Id,
			int a_Offset, int a_Size, int a_PacketPos, int a_PacketCount,
			int a_PacketSize) throws IOException, SyncException {
		byte[] data = null;
		int nRetry = 0;

		// Same retry count as sendPackage, but with a fixed 1000 ms sleep and no check of _stop or
		// Stop.
		while (true) {
			try {

				BSyncDBLogger.debug("BConnectionManager.sendPackageEx(): URL = "
						+ a_Url);
				data = sendDataEx(a_Url, a_Data, a_Id, a_Offset, a_Size,
						a_PacketPos, a_PacketCount, a_PacketSize);
				break;

			} catch (SyncException e) {
				// Let's retry
				BSyncDBLogger.debug("redo = " + (nRetry + 1));
				nRetry++;
				if (nRetry > NUMBER_OF_RETRIES) {
					throw e;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					BSyncDBLogger.error(ex);
				}
			}
		}

		return data;
	}

	/**
	 * Fetches one follow-up reply packet with the same retry policy as sendPackageEx.
	 */
	private void getNextPackage(String a_Url, byte[] a_Data, int a_PacketPos,
			int a_PacketSize) throws IOException, SyncException {
		int nRetry = 0;

		while (true) {

			try {

				getNext(a_Url, a_Data, a_PacketPos, a_PacketSize);
				break;

			} catch (SyncException e) {

				BSyncDBLogger.debug("redo = " + (nRetry + 1));
				nRetry++;
				if (nRetry > NUMBER_OF_RETRIES) {
					throw e;
				}
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
					BSyncDBLogger.error(ex);
				}

			}

		}

	}

	protected abstract byte[] send(String a_Url, byte[] a_Data, int a_Id,
			int a_Offset, int a_Size, int a_PacketPos, int a_PacketCount,
			int a_PacketSize) throws IOException, SyncException;

	/********************************************************************************/
	/* Function: sendDataEx */
	/********************************************************************************/
	private byte[] sendDataEx(String a_Url, byte[] a_Data, int a_Id,
			int a_Offset, int a_Size, int a_PacketPos, int a_PacketCount,
			int a_PacketSize) throws IOException, SyncException {

		if (_wait) {
			do {
				try {
					Thread.sleep((long)50);
					if (_stop == true)
						return null;
				} catch (Exception e) {
					return null;
				}
			} while (_wait);
			BSyncDBLogger.debug("End Wait");
		}

		byte[] data = null;

		ConnectionTimer connectionTimer = new ConnectionTimer();

		// Chunked sends allow twice the connection timeout before the watchdog closes the
		// connection.
		_timer.schedule(connectionTimer, _syncInfos.getConnectionTimeOut()*2);
		_waiting = true;
		try {

			data = send(a_Url, a_Data, a_Id, a_Offset, a_Size, a_PacketPos, a_PacketCount, a_PacketSize);

		} catch (IOException ioe) {
			throw ioe;
		} catch (SyncException se) {
			throw se;
		} finally {
			_waiting = false;
			connectionTimer.cancel();

			if (_syncInfos.getAdaptativeDelay() > 0) {
				_wait = true;
				try {
					_timer.schedule(new WaitTimer(), (long)_syncInfos.getAdaptativeDelay());
				} catch (IllegalStateException e) {
					_wait = false;
				}
			}
		}

		return data;
	}

	/********************************************************************************/
	/* Function: getNext */
	/********************************************************************************/
	protected abstract void getNext(String a_Url, byte[] a_Data, int a_PacketPos, int a_PacketSize) throws IOException, SyncException;

	/**
	 * Hand-off record between a caller of sendASyncPackage and the worker: the caller fills Url
	 * and Data, the worker writes the result or exception and sets Received, and the caller sets
	 * Stop to abandon it.
	 */
	public class TThreadParameters
	{
		public String Url;

		public byte[] Data;

		public boolean Received;

		public IOException ExceptionIO;

		public SyncException ExceptionSync;

		public boolean Stop;

		/**
		 * Prepares the record for the next request on an idle worker, clearing the previous result
		 * and flags.
		 */
		public void reset(String a_Url, byte[] a_Data)
		{
			Url = a_Url;
			Data = a_Data;
			Received = false;
			ExceptionIO = null;
			ExceptionSync = null;
			Stop = false;
		}
	}

	/**
	 * The worker thread; its own monitor is where it parks between requests.
	 */
	protected Thread _thread;

	protected TThreadParameters _threadParameters;

	/********************************************************************************/
	/* Function: run */
	/********************************************************************************/
	public void run() {
		BSyncDBLogger.debug("New thread for packet sending");

		try {
			do {
				// Reads the shared field each round, so a request placed by reset() on the same
				// record is picked up.
				TThreadParameters tThreadParameters = _threadParameters;

				BSyncDBLogger.debug("BEGIN THREAD CONNECTION");
				try {
					tThreadParameters.Data = sendPackage(tThreadParameters);
				} catch (IOException e) {
					tThreadParameters.Data = null;
					tThreadParameters.ExceptionIO = e;
				} catch (SyncException e) {
					tThreadParameters.Data = null;
					tThreadParameters.ExceptionSync = e;
				}
				// Results are written before the notify below, so a caller woken on _main sees
				// them.
				tThreadParameters.Url = null;
				tThreadParameters.Received = true;
				BSyncDBLogger.debug("END THREAD CONNECTION");

				synchronized (_main) {
					_main.notify();
				}

				// Parks until sendASyncPackage or stop() notifies. Because checking Received and
				// waiting happen under the same monitor, a reset() that comes first makes Received
				// false and the loop sends at once, and a notify that comes later cannot arrive
				// before the wait.
				synchronized (Thread.currentThread()) {
					if (tThreadParameters.Stop) break;
					if (tThreadParameters.Received && !_stop) Thread.currentThread().wait();
				}
			} while (!_stop);
		} catch (InterruptedException ex) {
			BSyncDBLogger.error(ex); 
		}
	}

	/********************************************************************************/
	/* Function: ASyncPackage
	 * method to send a package in asynchronous mode, i.e. with a timeout
	 * to leave the method if no answer arrives.
	 *
	/********************************************************************************/
	private byte[] sendASyncPackage(String a_Url, byte[] a_Data)
			throws IOException, SyncException {

		/*ASYNCHRONOUS STUFF*/
		int nConnectionTimeOut = 2*_syncInfos.getConnectionTimeOut();
		BSyncDBLogger.debug("connection timeout before launching new thread: " + nConnectionTimeOut + " ms");
		// A new worker is started when none exists or the last one never finished; the old one
		// gets Stop so it quits after its current attempt.
		if ((_threadParameters == null) || !_threadParameters.Received) {
			if (_threadParameters != null) {
				_threadParameters.Stop = true;
			}

			_threadParameters = new TThreadParameters();
			_threadParameters.Url = a_Url;
			_threadParameters.Data = a_Data;
			_thread = new Thread(this);
			_thread.start();
		} else {
			_threadParameters.reset(a_Url, a_Data);
			synchronized (_thread) {
				_thread.notify();
			}
		}

		synchronized (_main) {
			try {
				// Waits only if the result is not in yet, since the worker may already have
				// notified before this thread held _main. Example: a 30000 ms connection timeout
				// allows up to 60000 ms.
				if (!_threadParameters.Received && !_stop) _main.wait(nConnectionTimeOut);
			} catch (Exception e) {
				BSyncDBLogger.error(e);
			}
		}

		// On timeout the worker is abandoned and the record dropped, so the next call starts a
		// fresh thread.
		if (! _threadParameters.Received && (_stop == false))
		{
			BSyncDBLogger.debug("connection timeout expired!");
			_threadParameters.Stop = true;
			_threadParameters = null;
			throw new SyncException(SyncException.CONNECTION_TIME_OUT, "Thread time out");
		}
		else
		{
			if (_threadParameters.ExceptionIO != null)
			{
				IOException ioException = _threadParameters.ExceptionIO;
				BSyncDBLogger.debug(ioException);
				BSyncDBLogger.debug("/BConnectionManager.sendASyncPackage()");
				throw ioException;
			}

			if (_threadParameters.ExceptionSync != null)
			{
				SyncException syncException = _threadParameters.ExceptionSync;
				BSyncDBLogger.debug(syncException);
				BSyncDBLogger.debug("/BConnectionManager.sendASyncPackage()");
				throw syncException;
			}

			byte[] data;

			// After stop(), null is returned even if a reply arrived.
			if (_stop == true)
				data = null;
			else
				data = _threadParameters.Data;

			BSyncDBLogger.debug("/BConnectionManager.sendASyncPackage()");
			return data;
		}
	}

	/**
	 * a_ASync picks the worker thread with a timeout; otherwise the request runs on the calling
	 * thread.
	 */
	public byte[] sendPackage(String a_Url, byte[] a_Data, boolean a_ASync)
			throws IOException, SyncException {
		if (a_ASync) {
			return sendASyncPackage(a_Url, a_Data);
		} else {
			return sendPackage(a_Url, a_Data);
		}
	}

}
