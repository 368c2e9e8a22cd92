/*
 * Keeps one HTTP socket open across requests: it sends each request, reads the status line and
 * headers into a shared byte buffer, then serves the response body through this InputStream.
 * getInputStream drives a small parser over buf using pos, numRead and startTokenPos, with mode 0
 * for the status line, 1 for header lines and 2 once headers end. It then takes a plain, chunked
 * or gzip path, and gzip bodies are fully inflated and put back into buf. determinePersistency
 * decides from the headers whether the socket may be reused, and local_close either closes the
 * socket or keeps it for the next request. reInit must run before the connection serves another
 * request, because it drains the previous body and resets the parser.
 */
package ice.net;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.ProtocolException;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 *  Implementation of persistent connections.
 *
 *  @see         HttpURLConnection
 *  @see         ConnectionManager
 */

class PersistentConnection extends InputStream implements Connection {
  /**
   * Null until setSocket supplies one; awaitingSocketCreation reports that state, and toString
   * allows for it.
   */
  private SimpleSocket       simpleSocket;
  private InputStream        inputStream;
  private OutputStream       outputStream;
  /**
   * Cleared by disconnect. While false, getInputStream reads nothing, sees n == 0 and returns
   * null; reInit sets it back to true.
   */
  private boolean            opened = true;
  /**
   * Holds the status line, the headers and the first body bytes of the current response. embedData
   * replaces it with an inflated body, and local_close replaces it with a fresh array when the
   * socket is kept.
   */
  private byte[]             buf = null;
  /**
   * Parse cursor into buf. Parsing keeps startTokenPos <= pos <= numRead <= buf.length.
   */
  private int                pos = 0;
  private int                numRead = 0;
  /**
   * Start of the line not yet handed to a parser, so a line split across two reads is parsed as
   * one string.
   */
  private int                startTokenPos = 0;
  /**
   * 0 means a status line is expected, 1 means header lines are expected, and 2 means the blank
   * line ending the headers has been seen.
   */
  private int                mode = 0;
  /**
   * Set after a line is consumed so that its trailing CR and LF are stepped over before the next
   * line is parsed.
   */
  private boolean            skipCRLFs = false;
  private HttpURLConnection  curCon;
  private CachedInputStream  curStream;
  private CacheManager       cacheManager;
  private ConnectionManager  connectionManager;


  private boolean            chunked;
  /**
   * Bounds of the body bytes already in buf that are handed to the chunk decoder before it reads
   * from the socket.
   */
  private int                startindex, lastreadindex;


  /**
   * Makes local_close's completeness check and the clearing of active atomic with respect to
   * disconnect.
   */
  private Object             allocSync = new Object();


  /**
   * Copy of buf up to a status line that failed to parse. When it is non-null, a later header
   * failure makes getInputStream serve the raw buffer as a page.
   */
  private byte[]             brokenStatuslineBuffer = null;
  private byte[]             brokenHeaderLineBuffer = null;
  /**
   * True after a 100 status. When that interim header block ends, mode returns to 0 so the final
   * status line is parsed.
   */
  private boolean            continueMode = false;
  private int                posStore = -1;




  /**
   * -1 when unknown. After embedData it is the inflated length.
   */
  int            contentLength = -1;
  boolean        active = true;
  /**
   * Seconds taken from the response's Keep-Alive timeout. -1 means the connection manager's
   * default applies.
   */
  private int    localTimeout = -1;


  /**
   * Once true, hasTimedOut always reports true and local_close closes the socket. reInit does not
   * clear it.
   */
  private boolean               forceTimeout = false;
  /**
   * Cleared when a request cannot be sent or a gzip body cannot be inflated, which forces the
   * socket closed.
   */
  boolean                       reuseable = true;


  /**
   * Counts body bytes, including those already sitting in buf after the headers. It is compared
   * with contentLength to detect the end of the body.
   */
  int          bodyBytesRead = 0;


 byte[]                     theBuffer = null;
  int                        lastData = 0;
  byte[]                     numberBuffer = new byte[10];

  /**
   * Index in buf just past the blank line that ends the headers.
   */
  int         bodyStartsAt;
  /**
   * Refreshed on each use. hasTimedOut measures idle time from it.
   */
  long        lastTimestamp = System.currentTimeMillis();



  private ChunkDecoderInputStream decoder = null;
  private Vector referenceVector = null;
  /**
   * Length returned by the last decoder read. A nonzero value means the chunked body is not
   * finished, so local_close forces the socket shut.
   */
  private int lastChunkLength = 0;
  /**
   * Cleared once the body has been inflated into buf, so that read() serves the embedded bytes on
   * the plain path.
   */
  private boolean zipMode = false;
  private GZIPInputStream gzip = null;


  /**
   * Thread that created or last re-inited this connection. close() ignores calls from any other
   * thread.
   */
  Thread ownerThread = null;

  /** URL of the last connection closed by its owner thread. */
  String lasturl = null;
  private HttpSession httpSession;


  /**
   * Allocates buf only if the memory manager allows the configured read buffer size, and throws
   * ICEException otherwise. The socket may be null here and be supplied later through setSocket.
   */
  PersistentConnection(
    SimpleSocket simpleSocket,
    CacheManager cacheManager,
    ConnectionManager connectionManager,
    MemoryManager memoryManager)
    throws IOException
  {
    this.simpleSocket = simpleSocket;
    if(this.simpleSocket != null) {
      this.inputStream = this.simpleSocket.getInputStream();
      this.outputStream = this.simpleSocket.getOutputStream();
    }
    this.cacheManager = cacheManager;

    this.connectionManager = connectionManager;

    final int _readBufferSize = this.connectionManager.getReadBufferSize();

    // Falls back to the shared memory manager instance when none is passed in.
    final MemoryManager _memoryManager =
      memoryManager != null ? memoryManager : MemoryManager.getInstance();

    if(_memoryManager.canAllocate(_readBufferSize)) {
      buf = new byte[_readBufferSize];
    } else {
      throw new ICEException(2, 1, 2);
    }


    // Ties close() to the creating thread until reInit hands the connection to another thread.
    ownerThread = Thread.currentThread();

    if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                               false))
    {
      Debug.trace("new connection:\r\n" + this);
    }

  }



  PersistentConnection(
    CacheManager cacheManager,
    SimpleSocket simpleSocket,
    HttpSession httpSession)
    throws IOException
  {
    // Takes the connection manager and memory manager from the session.
    this(
      simpleSocket,
      cacheManager,
      httpSession.connectionMgr,
      httpSession.memoryManager);
  }



  public OutputStream getOutputStream() {
    return outputStream;
  }



  public boolean awaitingSocketCreation() {
    return simpleSocket == null;
  }



  /**
   * Swaps in the socket and both of its streams. The parser state is left untouched.
   */
  public void setSocket(SimpleSocket simpleSocket) throws IOException {
    this.simpleSocket = simpleSocket;
    this.inputStream = this.simpleSocket.getInputStream();
    this.outputStream = this.simpleSocket.getOutputStream();

    if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                               false))
    {
      Debug.trace("connection set:\r\n" + this);
    }
  }



  /**
   * Prepares a pooled connection for its next request and makes the calling thread its owner.
   */
  void reInit() {


    try {
      // Drains whatever is left of the previous body first, so the next status line is read from a
      // clean point in the stream. This must run before chunked is reset, because readRemains
      // branches on it. Failures are only logged.
      readRemains();
    } catch(IOException ioe) {
      Debug.ex(ioe);
    }
    ownerThread = Thread.currentThread();
    lastTimestamp = System.currentTimeMillis();
    mode = 0;                pos = 0;           startTokenPos = 0;
    numRead = 0;             localTimeout = -1; curStream = null;
    active = true;           opened = true; chunked = false;

    if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                               false))
    {
      Debug.trace("connection re-inited:\r\n" + this);
    }
  }



  void clear() {

  }



  boolean hasTimedOut() {
    if(forceTimeout) {
      return true;
    }

    // The millisecond difference is divided as a long before it becomes a float, so whole seconds
    // are truncated. With a timeout of 5, 5999 ms gives 5, which is not over the limit, while 6000
    // ms gives 6, which is.
    float secIdle = (System.currentTimeMillis() - lastTimestamp)/1000;




    // A Keep-Alive timeout sent by the server takes precedence over the manager's default.
    if(localTimeout != -1) {
      return secIdle > localTimeout;
    } else {
      return secIdle > connectionManager.getPersistentConnectionTimeout();
    }
  }



  boolean isActive() {
    return active;
  }



  /*** I/S methods -----------------------------------------------------***/

  /** Atomically disable this connection but leave socket open on
    * the remote active.  Makes connection available for re-use. */
  public void close() throws IOException {
    // Calls from threads other than the owner return without effect.
    if (ownerThread != Thread.currentThread()) {

      return;
    }

    // curCon is set by getInputStream, so this call relies on a request having been made first.
    lasturl = curCon.getURL().toString();
    local_close();
  };



  /**
   * Releases the connection after a response. A body left unfinished, or a socket marked not
   * reusable, forces the socket closed so that stale bytes never reach the next request.
   */
  private void local_close() {
    synchronized(allocSync) {
      // && binds tighter than ||, so there are three separate cases: a known length not yet
      // reached, a chunked body still running, and a socket that must not be reused.
      if (contentLength > 0 && bodyBytesRead < contentLength
          || chunked && lastChunkLength != 0
          || !reuseable)
      {

        forceTimeout = true;
      }
      active = false;
    }
    if (forceTimeout) {
      try {
        simpleSocket.close();
      } catch(IOException e) {}
    } else {
      // The array already handed to curStream is left to that stream, so parsing the next response
      // never overwrites it.
      buf = new byte[connectionManager.getReadBufferSize()];
    }

    if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                               false))
    {
      Debug.trace("connection closed:\r\n" + this);
    }
  }



  /** Disable this connection but leave socket open on the remote
    * active.  Makes connection available for re-use. */
  public void disconnect() throws IOException {
    // If the connection is still active, the rest of the body is read and discarded before the
    // connection is marked inactive.
    synchronized(allocSync) {
      if (active) {

        /** Finish reading. */
        readRemains();
        active = false;
      }
    }
    // From here on, getInputStream returns null until reInit reopens the connection.
    opened = false;

    if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                               false))
    {
      Debug.trace("connection disconnected:\r\n" + this);
    }
  }


  /**
   * Reads and discards the unread body. Example: with contentLength 1000 and bodyBytesRead 600, it
   * reads until 400 more bytes arrive. With an unknown length it reads until the server ends the
   * stream.
   */
  private void readRemains() throws ICEException, IOException {

    int bytesread = -1;

    if (!chunked) {
      if (contentLength != -1
          && bodyBytesRead == contentLength)
      {
      return;
      }

      byte[] _bytes = new byte[connectionManager.getReadBufferSize()];
      int _numberOfBytes;
      int _bytesRead = bodyBytesRead;

      while(true) {

        if((_numberOfBytes = this.inputStream.read(_bytes, 0, _bytes.length)) == -1) {
          return;
        }

        _bytesRead += _numberOfBytes;

        if(contentLength > 0 && _bytesRead == contentLength) {
          return;
        }

      }

    } else if (lastChunkLength != 0) {
      // A chunked body is drained through the decoder, and only while the last chunk read was
      // nonzero.
      byte[] tmpBuffer = new byte[2048];
      for(;;) {

        bytesread = decoder.read(tmpBuffer, 0, tmpBuffer.length);

        if (bytesread <= 0) {
            break;
        }

      }
    }
  }



  /**
   * Single-byte reads always report end of stream, so consumers must use the array form.
   */
  public int read() {
    return -1;
  }



  /**
   * Serves body bytes after the headers. Reaching the exact content length, or the end of the
   * chunked body, marks curStream done and releases the connection.
   */
  public int read(byte[] b, int off, int len) throws IOException {

    int byteCount;

    if (zipMode) {
      byteCount = gzip.read(b, off, len);
      if (byteCount != -1) {
        bodyBytesRead += byteCount;
        if (contentLength > 0 && bodyBytesRead == contentLength) {
          curStream.markDone();
          local_close();
        }

        return byteCount;
      } else {
        curStream.markDone();
        local_close();
        return -1;
      }
    }

    // Counts as activity, so a slow body download does not make the connection look idle.
    lastTimestamp = System.currentTimeMillis();

    // Once a known length is fully read, further reads end at once without touching the socket.
    if (contentLength != -1
        && bodyBytesRead == contentLength)
    {
      return -1;
    }

    if (!chunked) {
      byteCount = this.inputStream.read(b, off, len);

      if (byteCount != -1) {
        bodyBytesRead += byteCount;
        if (contentLength > 0 && bodyBytesRead == contentLength) {
          curStream.markDone();
          local_close();
        }

        return byteCount;
      } else {
        // End of stream with no known length does not mark the stream done here.
        return -1;
      }
    }

    int bytesread = decoder.read(b, off, len);

    if (bytesread > 0) {
      return bytesread;
    } else {
      // Zero tells local_close that the chunked body is complete, so the socket can be kept.
      lastChunkLength = 0;
      curStream.markDone();
      local_close();
      return -1;
    }

  }



  /*** Init methods ----------------------------------------------------***/

  /** Sends the request and parses the response status line and headers. */
  public InputStream getInputStream(HttpURLConnection con)
    throws IOException
  {

    // Once a request is prepared and sent, the loop below fills buf and runs the mode parser until
    // mode reaches 2, and only then is the body path chosen.
    if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                               false))
    {
      Debug.trace("connection used:\r\n" + this);
    }

    lastTimestamp = System.currentTimeMillis();

    // Set before the early return so that close() reports the URL of the latest request.
    curCon = con;
    if (curStream != null) {
      /** Reuse the stream already created for this request. */
      return curStream;
    }

    con.prepareRequest();
    try {
      con.sendRequest();
    } catch (IOException e) {
      /** A request that could not be sent closes its connection for good. */
      reuseable = false;
      local_close();
      throw e;
    }

    // brokenCounter counts reconnect-and-resend attempts made after the server closed the socket.
    int n, brokenCounter = 0;
    while (mode != 2) {
      // The buffer is full, so the unparsed tail is moved to the front. Example: length 4096 and
      // startTokenPos 4000 move 96 bytes, leaving pos and numRead at 96.
      if (pos == buf.length) {
        System.arraycopy(buf, startTokenPos, buf, 0, pos - startTokenPos);
        pos = buf.length - startTokenPos;
        startTokenPos = 0;
        numRead = pos;
      }
      n = 0;
      try {
        // While the connection is disconnected, n stays 0 and the method returns null.
        if (opened) {
          n = this.inputStream.read(buf, numRead, buf.length - numRead);
          if (n == -1) {
            // Reaching end of stream here means the server dropped the connection. If the request
            // allows a retry, the code reconnects to the same address and port, resends the
            // request and reads once more.
            if (con.getRetry()) {
              brokenCounter++;
              simpleSocket.close();
              simpleSocket = con.createSimpleSocket(
                simpleSocket.getInetAddress(), simpleSocket.getPort());
              this.inputStream = simpleSocket.getInputStream();
              this.outputStream = simpleSocket.getOutputStream();
              // Resend the whole shebang!
              con.prepareRequest();
              con.sendRequest();
              // Now, to wait for a response :
              n = this.inputStream.read(buf, numRead, buf.length - numRead);
            }
          }
        }
      } catch (IOException e) {
        // Read failures are treated the same as end of stream.
        n = -1;
      }
      // A null return means no response could be read, and callers must handle it.
      if (n <= 0) {
        return null;
      }

      numRead += n;

      // Parses the bytes buffered so far. The parse methods advance pos and may read more data
      // themselves.
      while ((pos < numRead) && (mode != 2)) {
        if (skipCRLFs) {
          if (buf[pos] == '\r') {
            pos++;
          }

          if ((pos < numRead) && (buf[pos] == '\n')) {
            pos++;
          }

          if (pos < numRead) {
            // Tolerates a lone '\r' or '\n' where "\r\n" is expected.
            skipCRLFs = false;
          }

        } else if(mode == 0) {
          // On failure, parseStatusLine has already saved the line and switched to header mode, so
          // the exception is ignored here.
          try {
            parseStatusLine();
          } catch(ProtocolException pe) {
          }

        } else if (mode == 1) {
          try {
            parseHeaderLine();
          } catch(ProtocolException pe) {

            // Only a header failure that follows a broken status line triggers this fallback.
            // Other header failures are skipped and parsing continues.
            if (brokenStatuslineBuffer != null) {
              boolean scanning = true;
              /** Scan the broken status line for an 'H' that may start
                * the real status line. */
              while (scanning) {
                for (int i = 0; i< brokenStatuslineBuffer.length; i++) {
                  if (brokenStatuslineBuffer[i] == 72) { // 'H'
                    pos += i;
                    try {
                      parseStatusLine();
                    } catch(ProtocolException pe2) {
                    }
                    scanning = false;
                  }
                }
                /** Reads on only through what has arrived: a kept-alive connection
                  * may send nothing more. */
                if (scanning && this.inputStream.available() > 0) {
                  brokenStatuslineBuffer = new byte[512];
                  n = this.inputStream.read(brokenStatuslineBuffer, 0, 512);
                  if (n < 0) scanning = false;
                } else {
                  scanning = false;
                }
              }
              // The raw bytes are served from offset 0 as an uncached text/html page, with any
              // stated Content-Type replaced.
              HttpResponse _response = curCon.getResponse();
              _response.putHeader("Cache-Control", "no-cache");
              if (_response.containsHeader("Content-Type")) {
                _response.removeHeaders("Content-Type");
              }
              _response.putHeader("Content-Type", "text/html");
              curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager, this, buf, 0, numRead);
              return curStream;
            }
          }
        }
      }

      // After more than three reconnects, parsing is abandoned and whatever is buffered is served
      // as an uncached page.
      if (brokenCounter > 3) {
        HttpResponse _response = curCon.getResponse();
        _response.putHeader("Cache-Control", "no-cache");
        if (_response.containsHeader("Content-Type")) {
          _response.removeHeaders("Content-Type");
        }
        _response.putHeader("Content-Type", "text/html");
        curStream =
          HttpURLConnection.getGlobalConnectionManager().createInputStream(
            con,
            cacheManager,
            this,
            buf,
            0,
            numRead);

        return curStream;
      }

    }  // while(mode != 2)

    /** It is assumed that the HTTP status line and headers have been
      * parsed. */
    contentLength = getContentLength();
    // Body bytes already read with the headers. Example: numRead 900 and bodyStartsAt 300 give
    // 600.
    bodyBytesRead = numRead - bodyStartsAt;

    // equalsIgnoreCase returns false for a missing header, so a response without Transfer-Encoding
    // is treated as not chunked.
    chunked = "chunked".equalsIgnoreCase(
      con.getHeaderField("Transfer-Encoding"));

    zipMode = "gzip".equalsIgnoreCase(con.getHeaderField("Content-Encoding"));

    // This runs after contentLength and chunked are known, because the persistency check tests
    // both.
    determinePersistency(con.getResponse());

    if(!chunked) {

      if(zipMode) {

        // When the whole gzip body is already in buf, it is inflated straight from the buffer. At
        // this point pos equals bodyStartsAt.
        if((contentLength != -1) && (numRead - pos >= contentLength)) {
          embedData(readZIPFully(new
            GZIPInputStream(new ByteArrayInputStream(buf, pos, numRead - pos))));
        } else {

          InputStream _inputStream;

          // With a known length, exactly the rest of the body is read, so the socket is not read
          // into the next response. Example: length 5000 with 1200 bytes buffered reads 3800. With
          // no known length, inflation reads the socket until the gzip stream ends.
          if(contentLength != -1) {
            _inputStream = new
              ByteArrayInputStream(
                readNBytes(
                  this.inputStream,
                  contentLength - (numRead - pos)));
          } else {
            _inputStream = this.inputStream;
          }

          // The buffered head of the body is joined to the rest so the gzip stream sees one
          // continuous input.
          if(numRead > pos) {
						embedData(readZIPFully(new GZIPInputStream(
						  new SequenceInputStream(
								new ByteArrayInputStream(
						      buf, pos, numRead - pos),
								_inputStream))));

          } else {

            // With nothing buffered, two bytes are read first and then put back in front of the
            // stream.
            byte[] _header = new byte[2];

            _inputStream.read(_header, 0, _header.length);

            embedData(readZIPFully(new GZIPInputStream(
						  new SequenceInputStream(
								new ByteArrayInputStream(_header),
								_inputStream))));

          }

        }
        // After embedData, contentLength equals bodyBytesRead, so the check below releases the
        // connection at once unless the inflated body is empty.
        zipMode = false;
      }

      // The stream is given the body slice of buf. After embedData that slice is the whole
      // inflated body, starting at 0.
      curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager, this, buf, pos, numRead - pos);

      if (contentLength > 0 && bodyBytesRead == contentLength) {
        curStream.markDone();
        local_close();
      }

    } else {

      // The decoder starts with the body bytes already in buf and then continues from the socket.
      startindex = pos;
      lastreadindex = numRead;
      // The one-element vector is reused across requests and emptied before each new buf is added.
      if (referenceVector == null)
          referenceVector = new Vector(1);
      else
          referenceVector.removeAllElements();
      referenceVector.addElement(buf);

      decoder = new ChunkDecoderInputStream(referenceVector, startindex, lastreadindex - startindex,
        this.inputStream);

       // First decoded piece of up to 1000 bytes. The decoder's result, possibly -1, is kept in
       // lastChunkLength.
       byte[] _buffer = new byte[1000];

       lastChunkLength = decoder.read(_buffer, 0, _buffer.length);

       // A chunked gzip body is decoded completely into a growing buffer, inflated, and then
       // served like a plain body.
       if(zipMode) {

         int _readBufferSize = connectionManager.getReadBufferSize();

         if(lastChunkLength != -1) {

           // Starts at the read buffer size, or at twice the first piece when that piece is
           // larger. Example: size 4096 and a 1000-byte piece give 4096.
           byte[] _newBuffer = new byte[
             lastChunkLength >= _readBufferSize ? lastChunkLength * 2 : _readBufferSize];

           System.arraycopy(_buffer, 0, _newBuffer, 0, lastChunkLength);
           _buffer = _newBuffer;

         } else {
           _buffer = new byte[_readBufferSize];
         }

         int _numberOfBytes;
         int _totalNumberOfBytes = lastChunkLength != -1 ? lastChunkLength : 0;


         // Reads until the decoder reports -1. The buffer doubles whenever it fills, so each read
         // always has room.
         while((_numberOfBytes = decoder.read(_buffer,
                                              _totalNumberOfBytes,
                                              _buffer.length - _totalNumberOfBytes)) != -1)
         {

           if(_numberOfBytes > 0) {

             _totalNumberOfBytes += _numberOfBytes;

             if(_totalNumberOfBytes == _buffer.length) {

               byte[] _newBuffer = new byte[_buffer.length*2];
               System.arraycopy(_buffer, 0, _newBuffer, 0, _buffer.length);
               _buffer = _newBuffer;

             }

           }

         }

         // Trims the buffer to the bytes actually decoded before inflating.
         if(_totalNumberOfBytes < _buffer.length) {

           byte[] _newBuffer = new byte[_totalNumberOfBytes];
           System.arraycopy(_buffer, 0, _newBuffer, 0, _totalNumberOfBytes);
           _buffer = _newBuffer;

         }

         embedData(readZIPFully(new GZIPInputStream(new ByteArrayInputStream(_buffer))));
         // With both flags cleared, read() and local_close treat the embedded body as a complete
         // plain one.
         zipMode = false; chunked = false;
         curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con,
         cacheManager, this, buf, pos, numRead - pos);

         if (contentLength > 0 && bodyBytesRead == contentLength) {
          curStream.markDone();
          local_close();
         }

         return curStream;

       }

       // A plain chunked body: the stream is given the first decoded piece, and later pieces come
       // through read() from the decoder.
       curStream = HttpURLConnection.getGlobalConnectionManager().createInputStream(con, cacheManager,
       this, _buffer, 0, lastChunkLength != -1 ? lastChunkLength : 0);

    }

    return curStream;

  }




  /**
   * Returns -1 when the header is missing, not a number, or negative. A value of 0 stays 0.
   */
  private int getContentLength() {
    int i = -1;
    String hval = curCon.getHeaderField("Content-Length");
    try {
        i = Integer.parseInt(hval);
    } catch (Exception e) {
    }

    if (i < 0) {
      i = -1;
    }

    return i;
  }


  /**
   * The checks run in order, and the first one that fails sets forceTimeout and returns. If every
   * check passes, the socket stays reusable, with an optional timeout taken from Keep-Alive.
   */
  private void determinePersistency(HttpResponse httpResponse) {

    // A forced timeout already in place is final for this connection.
    if(forceTimeout) {

      if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                                 false))
      {
        Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                    + "    Result : false\r\n"
                    + "    Reason : force timeout received");
      }
      return;
    }

    HttpRequest _httpRequest = curCon.getRequest();

    boolean _foundConnectionKeepAliveInRequest = false;

    String [] _connectionValuesInRequest = _httpRequest.getFieldValues("Connection");

    // Any "close" value ends the check at once. A later "keep-alive" value after the first one
    // falls through to the "close" test and is ignored.
    for(int i=0; i<_connectionValuesInRequest.length; i++) {

      if(!_foundConnectionKeepAliveInRequest
         && _connectionValuesInRequest[i].equalsIgnoreCase("keep-alive")) {

         _foundConnectionKeepAliveInRequest = true;

      } else if(_connectionValuesInRequest[i].equalsIgnoreCase("close")) {

        forceTimeout = true;

        if(Defs.sysPropertyBoolean(
          "ice.net.debug.connections", false))
        {
          Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                      + "    Result : false\r\n"
                      + "    Reason : \"Connection: close\" in request");
        }
        return;
      }

    }


    boolean _foundConnectionKeepAliveInResponse = false;

    String [] _connectionValuesInResponse = httpResponse.getFieldValues("Connection");

    for(int i=0; i<_connectionValuesInResponse.length; i++) {

      if(!_foundConnectionKeepAliveInResponse
         && _connectionValuesInResponse[i].equalsIgnoreCase("keep-alive")) {

         _foundConnectionKeepAliveInResponse = true;

      } else if(_connectionValuesInResponse[i].equalsIgnoreCase("close")) {

        forceTimeout = true;

        if(Defs.sysPropertyBoolean(
          "ice.net.debug.connections", false))
        {
          Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                      + "    Result : false\r\n"
                      + "    Reason : \"Connection: close\" in response");
        }
        return;
      }

    }


    boolean _foundProxyConnectionKeepAliveInRequest = false;
    boolean _foundProxyConnectionKeepAliveInResponse = false;

    boolean _usingProxy = curCon.usingProxy();

    // For a direct connection, an HTTP/1.0 request needs keep-alive in both the request and the
    // response. Otherwise, an HTTP/1.0 response needs it in the response, and two HTTP/1.1 parties
    // stay persistent by default.
    if(!_usingProxy) {

      if(_httpRequest.getHttpVersion().equalsIgnoreCase("HTTP/1.0")) {

        if(!_foundConnectionKeepAliveInRequest) {

          forceTimeout = true;

          if(Defs.sysPropertyBoolean(
            "ice.net.debug.connections", false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : false\r\n"
                        + "    Reason : "
                        + "no \"Connection: keep-alive\" in request");
          }
          return;
        }

        if(!_foundConnectionKeepAliveInResponse) {

          forceTimeout = true;

          if(Defs.sysPropertyBoolean(
            "ice.net.debug.connections", false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : false\r\n"
                        + "    Reason : "
                        + "no \"Connection: keep-alive\" in response");
          }
          return;
        }

      } else if(httpResponse.getHttpVersion().equalsIgnoreCase("HTTP/1.0")) {

        if(!_foundConnectionKeepAliveInResponse) {

          forceTimeout = true;

          if(Defs.sysPropertyBoolean(
            "ice.net.debug.connections", false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : false\r\n"
                        + "    Reason : "
                        + "no \"Connection: keep-alive\" in response");
          }
          return;
        }

      }


    } else {

      // Through a proxy, Proxy-Connection is checked the same way, and keep-alive in either header
      // counts for the version checks below.
      String [] _proxyConnectionValuesInRequest = _httpRequest.getFieldValues("Proxy-Connection");

      for(int i=0; i<_proxyConnectionValuesInRequest.length; i++) {

        if(!_foundProxyConnectionKeepAliveInRequest
           && _proxyConnectionValuesInRequest[i].equalsIgnoreCase("keep-alive")) {

           _foundProxyConnectionKeepAliveInRequest = true;

        } else if(_proxyConnectionValuesInRequest[i].equalsIgnoreCase("close")) {

          forceTimeout = true;

          if(Defs.sysPropertyBoolean(
            "ice.net.debug.connections", false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : false\r\n"
                        + "    Reason : "
                        + "\"Proxy-Connection: close\" in request");
          }
          return;
        }

      }


      String [] _proxyConnectionValuesInResponse = httpResponse.getFieldValues("Proxy-Connection");

      for(int i=0; i<_proxyConnectionValuesInResponse.length; i++) {

        if(!_foundProxyConnectionKeepAliveInResponse
           && _proxyConnectionValuesInResponse[i].equalsIgnoreCase("keep-alive")) {

           _foundProxyConnectionKeepAliveInResponse = true;

        } else if(_proxyConnectionValuesInResponse[i].equalsIgnoreCase("close")) {

          forceTimeout = true;

          if(Defs.sysPropertyBoolean(
            "ice.net.debug.connections", false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : false\r\n"
                        + "    Reason : "
                        + "\"Proxy-Connection: close\" in response");
          }
          return;
        }

      }


      if(_httpRequest.getHttpVersion().equalsIgnoreCase("HTTP/1.0")) {

        if(!_foundConnectionKeepAliveInRequest
           && !_foundProxyConnectionKeepAliveInRequest) {

          forceTimeout = true;

          if(Defs.sysPropertyBoolean(
            "ice.net.debug.connections", false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : false\r\n"
                        + "    Reason : "
                        + "no \"Connection: keep-alive\" or "
                        + "\"Proxy-Connection: keep-alive\" in request");
          }
          return;
        }

        if(!_foundConnectionKeepAliveInResponse
           && !_foundProxyConnectionKeepAliveInResponse) {

          forceTimeout = true;

          if(Defs.sysPropertyBoolean(
            "ice.net.debug.connections", false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : false\r\n"
                        + "    Reason : "
                        + "no \"Connection: keep-alive\" or "
                        + "\"Proxy-Connection: keep-alive\" in response");
          }
          return;
        }

      } else if(httpResponse.getHttpVersion().equalsIgnoreCase("HTTP/1.0")) {

        if(!_foundConnectionKeepAliveInResponse
           && !_foundProxyConnectionKeepAliveInResponse) {

          forceTimeout = true;

          if(Defs.sysPropertyBoolean(
            "ice.net.debug.connections", false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : false\r\n"
                        + "    Reason : "
                        + "no \"Connection: keep-alive\" or "
                        + "\"Proxy-Connection: keep-alive\" in response");
          }
          return;
        }

      }

    }


    // Without a length or chunking, the body ends only when the server closes the socket, so the
    // connection cannot be reused.
    if(contentLength == -1 && !chunked) {

      forceTimeout = true;

      if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                                 false))
      {
        Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                    + "    Result : false\r\n"
                    + "    Reason : "
                    + "no Content-Length and no chunked transfer encoding");
      }
      return;
    }


    // Reads the first usable timeout from Keep-Alive. Example: "timeout=15, max=100" gives a begin
    // index of 8, the end index advances to 9, and substring(8, 10) yields 15.
    if(_foundConnectionKeepAliveInResponse
       || _usingProxy && _foundProxyConnectionKeepAliveInResponse) {

      String [] _keepAliveValuesInResponse = httpResponse.getFieldValues("Keep-Alive");

      for(int i=0; i<_keepAliveValuesInResponse.length; i++) {

        int _beginIndex = _keepAliveValuesInResponse[i].indexOf("timeout");

        if(_beginIndex == -1) {
          continue;
        }

        // Skips the word and the single character after it, which is expected to be '='.
        _beginIndex += "timeout".length() + 1;

        if(!Character.isDigit(_keepAliveValuesInResponse[i].charAt(_beginIndex))) {
          continue;
        }

        int _endIndex = _beginIndex, _length = _keepAliveValuesInResponse[i].length();

        while(_endIndex + 1 < _length
              && Character.isDigit(_keepAliveValuesInResponse[i].charAt(_endIndex+1))) {

          _endIndex++;

        }

        try {

          localTimeout = Integer.parseInt(
            _keepAliveValuesInResponse[i].substring(_beginIndex, _endIndex + 1));

          if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                                     false))
          {
            Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                        + "    Result : true\r\n"
                        + "    Reason : "
                        + "timeout=" + localTimeout);
          }
          return;

        } catch(NumberFormatException nfe) {

          Debug.ex(nfe);

        }

      }


    }


    if(Defs.sysPropertyBoolean("ice.net.debug.connections",
                               false))
    {
      Debug.trace("Persistency determination for:\r\n" + this + "\r\n"
                  + "    Result : true");
    }

  }



  /**
   * Scans to the first CR or LF. If neither has arrived yet, it returns in mode 0 with
   * startTokenPos unchanged, so the next call sees the whole line.
   */
  private void parseStatusLine() throws ProtocolException {

    while ((pos < numRead) && (buf[pos] != '\n') && (buf[pos] != '\r')) {
      pos++;
    }

    if (pos < numRead) {

      try {

        HttpResponse _httpResponse = HttpParser.parseStatusLine(
          new String(buf, startTokenPos, pos - startTokenPos));

        curCon.setResponse(_httpResponse);

        // A 100 response is only interim, and its header block will be followed by another status
        // line.
        continueMode = (_httpResponse.getStatusCode() == 100);

      } catch (ProtocolException e) {

        // Copies buf from index 0 up to pos, not from startTokenPos.
        brokenStatuslineBuffer = new byte[pos];

        System.arraycopy(buf, 0, brokenStatuslineBuffer, 0, pos);

        startTokenPos = pos;

        skipCRLFs = true;

        // Moving to header mode lets parsing go on past the unreadable line.
        mode = 1;                // Try to find a header.

        throw e;
      }

      startTokenPos = pos;

      skipCRLFs = true;

      mode = 1;
    }

  }



  /**
   * Consumes one header line, including folded lines that start with a space or tab. Example: with
   * "A: b\r\nC: d" the scan passes the LF, sees 'C', steps back to the LF and hands "A: b\r" to
   * the connection; skipCRLFs then steps over the LF.
   */
  private void parseHeaderLine() throws ProtocolException {

    boolean lineEnded = false;

    // Remembers where this call started, for the interim-response check below.
    if (continueMode)
        posStore = pos;

    while (pos < numRead) {
      byte c = buf[pos];
      if (lineEnded) {
        if ((c != ' ') && (c != '\t')) {
          if (c == '\r' && pos + 1 == numRead) {
            /** The LF is still to come: step over the CR and read on. */
          } else if (c == '\r') {
            // A CR right after a line end marks the blank line. The body starts after its CR and
            // LF.
            pos += 2;
            mode = 2;
            if (continueMode) {
              mode = 0;
              continueMode = false;
            }
            bodyStartsAt = pos;
            break;
          } else if (c == '\n') {
            pos++;
            mode = 2;
            if (continueMode) {
              mode = 0;
              continueMode = false;
            }
            bodyStartsAt = pos;
            break;
          } else {
            pos--;
            break;
          }
        } else {
          lineEnded = false;
        }
      }
      if (c == '\n') {
        lineEnded = true;
      }
      pos++;

      // Once all buffered bytes are consumed in the middle of a line, the buffer is compacted if
      // full and more data is read. A failed or empty read leaves numRead unchanged, so the loop
      // ends.
      if (pos == numRead) {

        if (pos == buf.length) {
          System.arraycopy(buf, startTokenPos, buf, 0, pos - startTokenPos);
          pos = buf.length - startTokenPos;
          startTokenPos = 0;
          numRead = pos;
        }
        int byteCount = -1;

        try {
          byteCount = this.inputStream.read(buf, numRead, buf.length - numRead);
        } catch(IOException ioe) {
        }

        if(byteCount > 0) {

          numRead += byteCount;

        }

      }

    }

    // In continue mode, when this call advanced pos by exactly one byte, the interim response is
    // taken as finished and the status line is parsed again.
    if (continueMode && pos == (posStore+1)) {

      pos++;
      mode = 0;
      continueMode = false;

    }

    if(pos <= numRead) {

      // The connection parses the line. A false result saves the raw line and throws, so that
      // getInputStream can apply its fallback.
      boolean parsedOk = curCon.parseHeaderLine(new String(buf, startTokenPos,
      pos - startTokenPos));

      if(!parsedOk) {

        brokenHeaderLineBuffer = new byte[pos - startTokenPos];
        System.arraycopy(buf, startTokenPos, brokenHeaderLineBuffer, 0, pos - startTokenPos);
        startTokenPos = pos;


        // Leading CR and LF bytes are skipped only while more header lines are expected. After the
        // blank line, pos already marks the body.
        if (mode == 2) {
          skipCRLFs = false;
        } else {
          skipCRLFs = true;
        }

        throw new ProtocolException("Header line parse failed.");

      }

      startTokenPos = pos;

      if (mode == 2) {
        skipCRLFs = false;
      } else {
        skipCRLFs = true;
      }

    }

  }



  /**
   * Inflates the whole gzip stream into a buffer that doubles when full, for example from 4096 to
   * 8192, and returns an exact-length copy. It stops at end of stream or once two zero-length
   * reads have been seen.
   */
  private byte[] readZIPFully(GZIPInputStream gzipInputStream) throws IOException {

    byte[] _buffer = new byte[connectionManager.getReadBufferSize()];
    int _totalNumberOfBytes = 0;
    int _numberOfBytes;
    int _zeroCount = 0;

    while(true) {

      try {

        _numberOfBytes = gzipInputStream.read(_buffer,
                                              _totalNumberOfBytes,
                                              _buffer.length - _totalNumberOfBytes);

      } catch(IOException e) {
        /** A cut or broken body is not passed on as whole. */
        reuseable = false;
        local_close();
        throw e;
      }

      if(_numberOfBytes == -1 || _zeroCount == 2) {
        break;
      } else if(_numberOfBytes == 0) {
       _zeroCount++;
       continue;
      }

      _totalNumberOfBytes += _numberOfBytes;

      // Doubling as soon as the buffer fills means the next read never asks for zero bytes.
      if(_totalNumberOfBytes == _buffer.length) {

        byte[] _newBuffer = new byte[_buffer.length*2];
        System.arraycopy(_buffer, 0, _newBuffer, 0, _buffer.length);
        _buffer = _newBuffer;

      }

    }

    if(_totalNumberOfBytes < _buffer.length) {

      byte[] _newBuffer = new byte[_totalNumberOfBytes];
      System.arraycopy(_buffer, 0, _newBuffer, 0, _totalNumberOfBytes);
      _buffer = _newBuffer;

    }

    return _buffer;

  }



  /**
   * Makes the inflated body look fully read, with length, count and numRead all equal and pos at
   * 0, so the body can be served from buf.
   */
  private void embedData(byte[] data) {
    buf = data;
    contentLength = data.length;
    bodyBytesRead = data.length;
    pos = 0;
    numRead = data.length;
  }



  /**
   * Reads up to bytesToRead bytes. It stops at end of stream, on any error, after two zero-length
   * reads, or once enough bytes have arrived, and returns a copy of exactly what was read. A
   * negative count yields an empty array.
   */
  private byte[] readNBytes(InputStream inStream, int bytesToRead) {

     byte[] readBuffer = new byte[Math.max(0, Math.min(bytesToRead,
       connectionManager.getReadBufferSize()))];
     int bytesRead = 0;
     int totalRead = 0;
     int zeroCount = 0;

     while (bytesRead >= 0
            && totalRead < bytesToRead
            && zeroCount < 2) {

       if (readBuffer.length - totalRead == 0) {
         // Doubles the buffer but never beyond bytesToRead, and a zero-length start still grows to
         // one byte. Example: 10000 wanted with a 4096 start grows to 8192 and then to 10000.
         byte[] tmp = new byte[Math.min(Math.max(readBuffer.length * 2, 1),
                                        bytesToRead)];
         System.arraycopy(readBuffer, 0, tmp, 0, readBuffer.length);
         readBuffer = tmp;
       }

       try {

         int bytesLeft = Math.min(bytesToRead - totalRead,
                                  readBuffer.length - totalRead);

         bytesRead = inStream.read(readBuffer, totalRead, bytesLeft);

       } catch  (Throwable t) {
         Debug.trace("ice.net.PersistentConnection: " + t);
         bytesRead = -1;
       }

       if(bytesRead > 0){
         totalRead += bytesRead;
       } else if(bytesRead == 0) {
         zeroCount++;
       }

     }

     byte[] tmp = new byte[totalRead];
     System.arraycopy(readBuffer, 0, tmp, 0, totalRead);

     return tmp;
  }



  /**
   * Debug summary used in the connection traces. While no socket is set, it prints a null address
   * and port -1.
   */
  public String toString() {

    return super.toString() + " [\r\n"

           + "    IP-address      : "
           + (simpleSocket != null ? simpleSocket.getInetAddress() : null) + "\r\n"

           + "    port            : "
           + (simpleSocket != null ? simpleSocket.getPort() : -1) + "\r\n"

           + "    - opened        : " + opened + "\r\n"

           + "    - active        : " + active + "\r\n"

           + "    - force timeout : " + forceTimeout + "\r\n"

           + "]";

  }

}
