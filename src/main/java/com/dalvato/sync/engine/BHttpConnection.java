package com.dalvato.sync.engine;

import com.dalvato.sync.BSyncDBLogger;
import com.dalvato.sync.BUtils;
import com.dalvato.sync.encoder.pim.SyncException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This class implements Connection manager over HTTP
 */
public class BHttpConnection extends BConnectionManager {
/** X jSessionId header name*/
private static final String X_JSESSION_ID = "x-vox-jsession-id";

/**
 * Named parameter for session use
 */
private static final String JSESSIONID = ";jsessionid=";
/** Current packet count*/
private int _packageCount;
/** Current packet pos*/
private int _packagePos;
/** Current datas offset*/
private int _offset;
/** Data total size*/
private int _size;
/** Session id*/
private String _jsessionId;
/** Http post*/
private HttpPost _post;

/**
 * Constructor
 * @param a_SyncInfos Synchro parameters
 * @param a_SyncEvent Synchronization event handler
 */
public BHttpConnection(BSyncInfos a_SyncInfos, ISyncEvent a_SyncEvent) {
    super(a_SyncInfos, a_SyncEvent);
}

/**
 * Connection close
 */
public void close() {
    HttpPost post = _post;
    if (post != null) {
        post.abort();
    }
}

/**
 * Sends datas and tries to get the answer
 * @param a_Url Server URL
 * @param a_Data Data to send
 * @return Data received from the server
 * @exception java.io.IOException Unable to send message to server
 */

protected byte[] send(String a_Url, byte[] a_Data) throws IOException, SyncException {
    byte[] data = null;
    InputStream inputStream = null;
    int size = 0;
    int bytesRead = 0;
    HttpClient httpClient = null;

    try {
        try {
            httpClient = new DefaultHttpClient();
            if (_stop) return null;

            _post = new HttpPost(a_Url);
            // End of connection if no data have been received within the configured time out
            _post.getParams().setParameter("http.socket.timeout", new Integer(_syncInfos.getConnectionTimeOut()));

                // SyncM4me HEADER BASED Synchro attributes
            if( _syncEvent != null )
            {
                // User Agent
                _post.setHeader("user-agent", "android 85772");

                // Device Key
                _post.setHeader("x-vox-key", _syncInfos.getXVoxKey());
    
                if (_syncType != null)
                {
                    // Synchro request type
                    _post.setHeader("x-vox-synctype", _syncType);
                }
    
                if (_resume)
                {
                    _post.setHeader("x-vox-resume", "TRUE");
                }
            }

            _post.setHeader("Content-Type", "application/vnd.syncml+wbxml");

            // Size of the outgoing message
            _post.setHeader("x-vox-content-length", Integer.toString(a_Data.length));
            _sizeSended += a_Data.length;

            _post.setEntity(new ByteArrayEntity(a_Data));

            // Send the request
            HttpResponse httpResponse = null;
            try {
                httpResponse = httpClient.execute(_post);
            }
            catch (Exception e) {
                BSyncDBLogger.error(e);
                throw new SyncException(SyncException.CONNECTION_ERROR, e.toString());
            }

            if (_stop) return null;

            // Do the check if technical error happens
            StatusLine statusLine = httpResponse.getStatusLine();
            if (statusLine != null) {
                int nRetCode = statusLine.getStatusCode();
                BSyncDBLogger.debug("Response code has been get = " + nRetCode);
                // Calling un-managed http errors
                if (nRetCode != 200)
                {
                    BSyncDBLogger.debug("Http retcode : " + nRetCode);
                    _post.abort();
                    throw new SyncException(SyncException.CONNECTION_ERROR, "Http retcode : " + nRetCode);
                }
            }

            // Connection has been established
            if (_syncEvent != null)
            {
                _syncEvent.event(CLIENTENUM.SyncState.AUTHENTICATING, 0, null);
                _syncEvent = null;
            }

            // Get the response stream
            HttpEntity httpEntity = httpResponse.getEntity();
            inputStream = httpEntity.getContent();
            size = (int) httpEntity.getContentLength();

            if (size == -1) {
                Header headerContentSize = httpResponse.getFirstHeader("contentSize");
                if (headerContentSize != null) {
                    String szContentSize = headerContentSize.getValue();
                    if (szContentSize != null) {
                        size = Integer.parseInt(szContentSize);
                    }
                }
            }

            if (size <= 0) {
                BSyncDBLogger.debug("We receive no data");
                throw new SyncException(SyncException.CONNECTION_ERROR, "No data");
            }
            else {
                data = new byte[size];

                bytesRead = 0;
                int nbRecievedBytes = 0;

                while (bytesRead != size && nbRecievedBytes != -1) {
                    nbRecievedBytes = inputStream.read(data, bytesRead, (size - bytesRead));
                    if (nbRecievedBytes == -1) {
                        throw new SyncException(SyncException.CONNECTION_ERROR, "Incomplete data");
                    }
                    bytesRead += nbRecievedBytes;
                }
            }

            _sizeReceived += size;
            inputStream.close();
        }
        catch (SyncException e) {
            throw e;
        }
        catch (Throwable e) {
            BSyncDBLogger.debug("UnknownException : ");
            BSyncDBLogger.debug(e);
            if (_post != null) {
                _post.abort();
            }
            throw new SyncException(SyncException.CONNECTION_ERROR, e.toString());
        }
    }
    finally // we close the inputStream as soon as possible
    {
        BSyncDBLogger.debug("BMidpConnectionManager.send(): size received = " + size + ", bytesRead = " + bytesRead);

        if (inputStream != null) {
            try {
                inputStream.close();
            }
            catch (IOException e) {
                BSyncDBLogger.debug("IOException on inputStream.close() : ");
                BSyncDBLogger.debug(e);
            }
        }

        _post = null;

        if (httpClient != null) {
            httpClient.getConnectionManager().shutdown();
        }
    }

    return data;
}

/**
 * Send datas to the selected server and split into different messages if required
 * @param a_Url Server URL
 * @param a_Data Data to send
 * @param a_Id Message ID 
 * @param a_Offset Datas offset
 * @param a_Size Data total size 
 * @param a_PacketPos Packet position
 * @param a_PacketCount Packets count 
 * @param a_PacketSize Maximum size of each packets
 * @return Response array from the server
 * @exception java.io.IOException Get/Send error
 */
protected byte[] send(String a_Url, byte[] a_Data, int a_Id, int a_Offset, int a_Size, int a_PacketPos, int a_PacketCount, int a_PacketSize) throws IOException, SyncException {
    return null;
}

/**
 * Gets the next data available pending into DB
 * @param a_Url Server URL
 * @param a_Data Data to send
 * @param a_PacketPos Packet position
 * @param a_PacketSize Maximum size of each packets
 * @exception java.io.IOException Error to get packet
 */
protected void getNext(String a_Url, byte[] a_Data, int a_PacketPos, int a_PacketSize) throws IOException, SyncException {
}


/**
 * Get offset of the current packet
 * @return the offset
 */
protected int getOffset() {
    return _offset;
}

/**
 * Get total size of datas
 * @return Total size
 */
protected int getSize() {
    return _size;
}

/**
 * Get Count packets
 * @return Packet count
 */
protected int getPacketCount() {
    return _packageCount;
}

/**
 * Get current packet position
 * @return Current packet position
 */
protected int getPacketPos() {
    return _packagePos;
}

/**
 * Parse header
 * @param a_HeaderPkg Header
 */
private void parse(String a_HeaderPkg) {
    String[] temps = BUtils.split(a_HeaderPkg, ',', false);
    if ((temps != null) && (temps.length == 4)) {
        _packageCount = Integer.parseInt(temps[0]);
        _packagePos = Integer.parseInt(temps[1]);
        _offset = Integer.parseInt(temps[2]);
        _size = Integer.parseInt(temps[3]);
    }
    else {
        _packageCount = -1;
        _packagePos = -1;
        _offset = -1;
        _size = -1;
    }
}
}
