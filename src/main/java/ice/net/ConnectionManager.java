package ice.net;

import ice.debug.Debug;
import ice.net.proxy.Proxy;
import ice.net.proxy.ProxyResolver;
import ice.util.Defs;
import ice.util.alg.Listeners;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * <p>A class that encapsulates responsibilities for attaining connections.
 *
 * @see Connection
 */
public class ConnectionManager
{

  // ivars ===================================================================


  /**
   * <p>If possible, connections are cleaned up in this time interval.
   */
  private static final int CLEAN_INTERVAL = 10000;


  /**
   * Contains the default values used for counting allocated instances.
   */
  private static final ConnectionManagerSettings FALLBACK_CONNECTION_MANAGER_SETTINGS = new ConnectionManagerSettings();


  /**
   * Contains the timestamp when the connections were last cleaned up.
   */
  private long cleanedTimestamp;


  /**
   * Contains multiple persistent connections in separate sub-tables.
   */
  private Hashtable connectionTable = new Hashtable();


  /**
   * Contains the maximum ammount of persistent connections per httpserver.
   */
  private int maxPersistentConnections;


  /**
   * Specifies whether Sockets created on this connection will persist.
   */
  private boolean persistentConnectionsEnabled;


  /**
   * Contains the timeout value used for cleanup of persistent connections.
   */
  private int persistentConnectionTimeout;


  /**
   * Specifies whether nagle algorithmn is enabled for single PersistentConnection.
   */
  private boolean nagleEnabled;


  /**
   * Contains the tcpip socket timeout value for single PersistentConnection.
   */
  private int soTimeout;


  /**
   * Contains the buffersize used for input buffers.
   */
  private int readBufferSize;


  /**
   * Contains the registered HTTP URL connection listeners.
   * Call of access methods must be synchronized!
   */
  private Object httpUrlConnectionListenerSet;


  /**
   * The HTTP session whose settings and connections are used instead of
   * this instance's own, or <code>null</code>.
   */
  private HttpSession httpSession;

  // constructors ============================================================


  /**
   * <p>Creates a connection manager using default settings.
   */
  public ConnectionManager()
  {
    this(new ConnectionManagerSettings());
  }


  /**
   * <p>Creates a connection manager with connection manager settings
   *    specified by an instance of <code>ConnectionManagerSettings</code>.
   *
   * @param connectionManagerSettings The connection manager settings used for this instance.
   */
  public ConnectionManager(ConnectionManagerSettings connectionManagerSettings)
  {
    // Each setter runs its check method, so invalid settings make the constructor throw
    // IllegalArgumentException. Because no session is set yet, the values land in this instance's
    // fields.
    setMaxPersistentConnections(connectionManagerSettings.getMaxPersistentConnections());
    setNagleEnabled(connectionManagerSettings.isNagleEnabled());
    setPersistentConnectionsEnabled(connectionManagerSettings.arePersistentConnectionsEnabled());
    setPersistentConnectionTimeout(connectionManagerSettings.getPersistentConnectionTimeout());
    setReadBufferSize(connectionManagerSettings.getReadBufferSize());
    setSoTimeout(connectionManagerSettings.getSoTimeout());
  }

  // methods =================================================================


  /**
   * <p>Adds an <code>HttpURLConnectionListener</code>.
   * This listener receives event notifications from this
   * and all associated <code>HttpURLConnection</code> instances.
   *
   * @param httpUrlConnectionListener the listener.
   * @see #removeHttpURLConnectionListener
   */
  public void addHttpURLConnectionListener(HttpURLConnectionListener httpUrlConnectionListener)
  {
    if (httpUrlConnectionListener != null)
    {
      synchronized (this)
      {
        // Adding and removing are synchronized on this instance, because Listeners.add and
        // Listeners.remove return a new set that replaces the field.
        this.httpUrlConnectionListenerSet = Listeners.add(this.httpUrlConnectionListenerSet, httpUrlConnectionListener);
      }
    }
  }

  /**
   * <p>Returns whether the Sockets of all connections may persist.
   *
   * @return <code>true</code> if the connection allows Sockets to persist, <code>false</code> otherwise.
   */
  public boolean arePersistentConnectionsEnabled()
  {
    // With a session attached, every setting is read from and written to the session instead of
    // this instance's fields. All getters and setters follow the same split.
    if (httpSession == null)
    {
      return this.persistentConnectionsEnabled;
    } else
    {
      return httpSession.isPersistent;
    }
  }


  /**
   * <p>Creates a Streams.CachedInputStream that supports continuationFailure
   *   recovery. Supports ranged caching recovery.
   *
   * @param httpUrlConnection the http connection that creates this stream.
   * @param cacheManager the cachmapper that should be used with this stream.
   * @param connection The connection where the http header of the last
   *   request was sent over and the responseStream which maybe at least
   *   partly read from.
   * @param buffer the buffer that has already been filled with data.
   * @param offset start of valid data in buffer.
   * @param length length of valid data in buffer.
   */
  public CachedInputStream createInputStream(HttpURLConnection httpUrlConnection, CacheManager cacheManager, Connection connection, byte[] buffer, int offset, int length)
  {
    // -1 is passed whenever no parseable length exists: no connection, no response, no header, or
    // a non-numeric value.
    int contentLength;

    if (httpUrlConnection != null)
    {
      // get the content length from the response header.
      HttpResponse res;

      res = httpUrlConnection.getResponse();

      if (res != null && res.containsHeader("Content-Length"))
      {
        try
        {
          // Only the first Content-Length value is used.
          contentLength = Integer.parseInt(res.getFieldValues("Content-Length")[0]);
        } catch (NumberFormatException nfex)
        {
          contentLength = -1;
        }
      }
      else
      {
        contentLength = -1;
      }
    }
    else
    {
      contentLength = -1;
    }

    return new CachedInputStream(httpUrlConnection, cacheManager, connection, buffer, offset, length, contentLength);
  }


  /**
   * <p>Returns a <code>Connection</code> object.
   *
   * @param httpUrlConnection The <code>HttpURLConnection</code> instance for which this connection is used.
   * @param url The <code>URL</code> for which the connection shall work.
   * @param inetAddress The host name to which the connection shall be established.
   * @param port The port to which the connection shall be established.
   * @return a <code>Connection</code> object
   * @throws IOException if an input or output error occurred.
   */
  public Connection getConnection(HttpURLConnection httpUrlConnection, URL url, InetAddress inetAddress, int port) throws IOException
  {
    // This test fails only for null, so a null connection skips the protocol and port adjustment
    // entirely.
    if (httpUrlConnection instanceof HttpURLConnection)
    {
      String protocol = url.getProtocol();
      String urlConnectionClassName = httpUrlConnection.getClass().getName();

      // An https URL handled by a connection of another class is reopened through the URL's own
      // handler, so that handler's proxy resolver decides the route. A Proxy route supplies its
      // port. Otherwise only the default 80 is switched to 443, and any other port is kept.
      if (protocol.equals("https") && !urlConnectionClassName.equals("ice.https.HttpsURLConnection"))
      {
        httpUrlConnection = openConnection(url);

        ProxyResolver proxyResolver = httpUrlConnection.getInstanceProxyResolver();
        if (proxyResolver != null)
        {
          ConnectionRoute tmpCr = null;
          try
          {
            // A failing proxy lookup is logged and treated as no proxy, so the port switch below
            // still applies.
            tmpCr = proxyResolver.findProxyForUrl(httpUrlConnection.getURL());
          } catch (Exception ex)
          {
            Debug.ex(ex);
          }

          if (tmpCr != null && tmpCr instanceof Proxy)
          {
            port = ((Proxy)tmpCr).getPort();
          }
          else
          {
            // switch to SSL port
            if (port == 80)
            {
              port = 443;
            }
          }
        }
        else
        {
          // switch to SSL port
          if (port == 80)
          {
            port = 443;
          }
        }
      }
      else
      if (protocol.equals("http") && !urlConnectionClassName.equals("ice.net.HttpURLConnection"))
      {
        httpUrlConnection = openConnection(url);

        ProxyResolver proxyResolver = httpUrlConnection.getInstanceProxyResolver();
        if (proxyResolver != null)
        {
          ConnectionRoute tmpCr = null;

          try
          {
            tmpCr = proxyResolver.findProxyForUrl(httpUrlConnection.getURL());
          } catch (Exception ex)
          {
            Debug.ex(ex);
          }

          if (tmpCr != null && tmpCr instanceof Proxy)
          {
            port = ((Proxy)tmpCr).getPort();
          }
          else
          {
            if (port == 443)
            {
              port = 80;
            }
          }
        }
        else
        {
          // switch to non-SSL port
          if (port == 443)
          {
            port = 80;
          }
        }
      }
    }

    // Persistence is taken from the session when one is attached. This is the same choice
    // arePersistentConnectionsEnabled makes.
    if (httpSession == null ? persistentConnectionsEnabled : httpSession.isPersistent)
    {
      if (httpSession == null)
      {
        // clean up only every some seconds
        if ((System.currentTimeMillis() - cleanedTimestamp) > CLEAN_INTERVAL)
        {
          if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
          {
            Debug.trace("Cleaning up persistent connections...");
          }

          synchronized (connectionTable)
          {
            if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
            {
              Debug.trace("[Lock: required]");
            }

            // The timestamp is set under the table lock, so threads that enter this block one
            // after another within the interval skip the sweep.
            cleanedTimestamp = System.currentTimeMillis();

            Vector persistentConnectionList;
            Enumeration keys = connectionTable.keys();
            int size = connectionTable.size();
            String subTableName;
            for (int i = 0; i < size; i++)
            {
              subTableName = (String)keys.nextElement();
              persistentConnectionList = (Vector)connectionTable.get(subTableName);

              // remove all timed out connections
              checkTimeout(persistentConnectionList);

              if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
              {
                Debug.trace("PersistentConnectionList " + "[" + subTableName + "]: " + "size = " + persistentConnectionList.size());
              }

              // An empty sub-table is dropped. The next request to that address takes the branch
              // that creates a new sub-table.
              if (persistentConnectionList.size() == 0)
              {
                connectionTable.remove(subTableName);

                if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
                  Debug.trace("PersistentConnectionList " + "[" + subTableName + "]: " + "removed!");
              }
            }

            if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
            {
              Debug.trace("[Lock: released]");
            }
          }
        }
      }
      else
      {
        // Sessions use their own interval, timestamp and clean lock. The sweep itself matches the
        // one above, and holds the session's table like the requests below do.
        if (System.currentTimeMillis() - httpSession.lastCleanedAt > httpSession.CLEAN_INTERVAL)
        {
          synchronized (httpSession.cleanLock)
          {
            synchronized (httpSession.theConnections)
            {
              httpSession.lastCleanedAt = System.currentTimeMillis();
              Vector persistentConnectionList;
              Enumeration keys = httpSession.theConnections.keys();
              int size = httpSession.theConnections.size();
              String subTableName;
              for (int i = 0; i < size; i++)
              {
                subTableName = (String)keys.nextElement();
                persistentConnectionList = (Vector)httpSession.theConnections.get(subTableName);
                checkTimeout(persistentConnectionList);
                if (persistentConnectionList.size() == 0)
                {
                  httpSession.theConnections.remove(subTableName);
                }
              }
            }
          }
        }
      }

      Vector persistentConnectionList;
      PersistentConnection persistentConnection = null;
      String subTableName = inetAddress.getHostAddress() + ":" + port;

      if (httpSession == null)
      {
        // we might reuse an active persistent connection
        // or create a new one

        synchronized (connectionTable)
        {
          if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
          {
            Debug.trace("[Lock: required]");
          }

          if (connectionTable.containsKey(subTableName))
          {
            persistentConnectionList = (Vector)connectionTable.get(subTableName);

            // check on the timedouts
            checkTimeout(persistentConnectionList);

            // The size is taken after timed-out entries were removed. Below the limit, the list is
            // searched without blocking and may grow by one. At or above the limit, the call polls
            // until a slot frees up. A limit of 0 or -1 never passes this test, so such lists
            // always take the blocking branch.
            if (persistentConnectionList.size() < maxPersistentConnections)
            {
              // wait for a not-busy connection (or create a new one)
              persistentConnection = waitFor(persistentConnectionList, false);

              if (persistentConnection != null)
              {
                // An idle connection is reused only if it is reusable and still within its
                // timeout. Otherwise it is replaced in place, so the list size stays the same and
                // the limit is kept.
                if (persistentConnection.reuseable && !persistentConnection.hasTimedOut())
                {
                  // reuse this connection
                  persistentConnection.reInit();
                  if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
                    Debug.trace("[Lock: released]");
                  return persistentConnection;
                }
                else
                {
                  if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
                    Debug.trace("Timed out or not reusable persistent connection:\r\n" + persistentConnection);

                  // make some room for a new connection
                  persistentConnectionList.removeElement(persistentConnection);

                  if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
                    Debug.trace("Persistent connection removed:\r\n" + persistentConnection);

                  // The replacement is bound to this manager and the global cache and memory
                  // managers.
                  persistentConnection = new PersistentConnection(null, HttpURLConnection.getGlobalCacheManager(), this, HttpURLConnection.getGlobalMemoryManager());
                  persistentConnectionList.addElement(persistentConnection);
                }
              }
              else
              {
                // create a new connection
                persistentConnection = new PersistentConnection(null, HttpURLConnection.getGlobalCacheManager(), this, HttpURLConnection.getGlobalMemoryManager());
                persistentConnectionList.addElement(persistentConnection);
              }
            }
            else
            {
              // we have reached the maxPersistentConnections per httpserver

              // block and wait for a not-busy connection
              persistentConnection = waitFor(persistentConnectionList, true);

              if (persistentConnection != null)
              {
                if (persistentConnection.reuseable && !persistentConnection.hasTimedOut())
                {
                  // reuse this connection
                  persistentConnection.reInit();
                  if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
                    Debug.trace("[Lock: released]");
                  return persistentConnection;
                }
                else
                {
                  if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
                    Debug.trace("Timed out or not reusable persistent connection:\r\n" + persistentConnection);

                  // make some room for a new connection
                  persistentConnectionList.removeElement(persistentConnection);

                  if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
                    Debug.trace("Persistent connection removed:\r\n" + persistentConnection);

                  persistentConnection = new PersistentConnection(null, HttpURLConnection.getGlobalCacheManager(), this, HttpURLConnection.getGlobalMemoryManager());
                  persistentConnectionList.addElement(persistentConnection);
                }
              }
              else
              {
                // create a new connection
                persistentConnection = new PersistentConnection(null, HttpURLConnection.getGlobalCacheManager(), this, HttpURLConnection.getGlobalMemoryManager());
                persistentConnectionList.addElement(persistentConnection);
              }
            }
          }
          else
          {
            // no sub-table for added httpserver

            // create a new sub-table
            persistentConnectionList = new Vector();

            // create a new connection + add it to the sub-table
            persistentConnection = new PersistentConnection(null, HttpURLConnection.getGlobalCacheManager(), this, HttpURLConnection.getGlobalMemoryManager());
            persistentConnectionList.addElement(persistentConnection);

            // add the sub-table to the main-table
            connectionTable.put(subTableName, persistentConnectionList);
          }

          if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
          {
            Debug.trace("[Lock: released]");
          }
        }
      }
      else
      {
        synchronized (httpSession.theConnections)
        {
          if (httpSession.theConnections.containsKey(subTableName))
          {
            persistentConnectionList = (Vector)httpSession.theConnections.get(subTableName);
            checkTimeout(persistentConnectionList);

            if (persistentConnectionList.size() < httpSession.maxInstances)
            {
              persistentConnection = waitFor(persistentConnectionList, false);
              if (persistentConnection != null)
              {
                if (persistentConnection.reuseable && !persistentConnection.hasTimedOut())
                {
                  persistentConnection.reInit();
                  return persistentConnection;
                }
                else
                {
                  persistentConnectionList.removeElement(persistentConnection);

                  // The session path builds connections bound to the session instead of this
                  // manager.
                  persistentConnection = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(), null, httpSession);
                  persistentConnectionList.addElement(persistentConnection);
                }
              }
              else
              {
                persistentConnection = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(), null, httpSession);
                persistentConnectionList.addElement(persistentConnection);
              }
            }
            else
            {
              persistentConnection = waitFor(persistentConnectionList, true);
              if (persistentConnection != null)
              {
                if (persistentConnection.reuseable && !persistentConnection.hasTimedOut())
                {
                  persistentConnection.reInit();
                  return persistentConnection;
                }
                else
                {
                  persistentConnectionList.removeElement(persistentConnection);

                  persistentConnection = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(), null, httpSession);
                  persistentConnectionList.addElement(persistentConnection);
                }
              }
              else
              {
                persistentConnection = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(), null, httpSession);
                persistentConnectionList.addElement(persistentConnection);
              }
            }
          }
          else
          {
            persistentConnectionList = new Vector();

            persistentConnection = new PersistentConnection(HttpURLConnection.getGlobalCacheManager(), null, httpSession);
            persistentConnectionList.addElement(persistentConnection);

            httpSession.theConnections.put(subTableName, persistentConnectionList);
          }
        }
      }

      // Reused connections have already returned above, so only a connection created in this call
      // gets here. Its socket is made after the table lock is released, so connecting does not
      // hold up other requests. If it reports no pending socket, null is returned.
      if (persistentConnection.awaitingSocketCreation())
      {
        try
        {
          persistentConnection.setSocket(httpUrlConnection.createSimpleSocket(inetAddress, port));
        } catch (IOException ex)
        {
          // a connection whose socket could not be made leaves its list
          persistentConnectionList.removeElement(persistentConnection);
          throw ex;
        }
        return persistentConnection;
      } else
      {
        return null;
      }
    }
    else
    {
      if (httpSession == null)
      {
        // Without persistence, every call makes a new BasicConnection with its own socket, and
        // nothing is pooled.
        return new BasicConnection(httpUrlConnection.createSimpleSocket(inetAddress, port), HttpURLConnection.getGlobalCacheManager(), this, HttpURLConnection.getGlobalMemoryManager());
      }
      else
      {
        return new BasicConnection(HttpURLConnection.getGlobalCacheManager(), httpUrlConnection.createSimpleSocket(inetAddress, port), httpSession);
      }
    }
  }


  /**
   * <p>Returns the maximum count of connections per httpserver.
   *
   * @return maximum count of connections per httpserver.
   */
  public int getMaxPersistentConnections()
  {
    if (httpSession == null)
    {
      return this.maxPersistentConnections;
    } else
    {
      return httpSession.maxInstances;
    }
  }


  /**
   * <p>Returns the persistent connection timeout used.
   *
   * @return persistent connection timeout used.
   */
  public int getPersistentConnectionTimeout()
  {
    if (httpSession == null)
    {
      return this.persistentConnectionTimeout;
    } else
    {
      return httpSession.TIMEOUTVALUE;
    }
  }


  /**
   * <p>Returns the buffersize used for input buffers.
   *
   * @return buffersize used for input buffers.
   */
  public int getReadBufferSize()
  {
    if (httpSession == null)
    {
      return readBufferSize;
    } else
    {
      return httpSession.READBUFFERSIZE;
    }
  }


  /**
   * <p>Returns the protocol socket timeout used for a single connection.
   *
   * @return protocol socket timeout used for a single connection.
   */
  public int getSoTimeout()
  {
    if (httpSession == null)
    {
      return soTimeout;
    } else
    {
      return httpSession.so_Timeout;
    }
  }

  /**
   * <p>Returns whether the Nagle algorithm is to be used for all connections.
   *
   * @return <code>true</code> if the Nagle algorithm is to be used,
   *      <code>false</code> otherwise.
   */
  public boolean isNagleEnabled()
  {
    if (httpSession == null)
    {
      return this.nagleEnabled;
    } else
    {
      return httpSession.enableNagle;
    }
  }


  /**
   * <p>Removes an <code>HttpURLConnectionListener</code>.
   *
   * @param httpUrlConnectionListener the listener.
   * @see #addHttpURLConnectionListener
   */
  public void removeHttpURLConnectionListener(HttpURLConnectionListener httpUrlConnectionListener)
  {
    if (httpUrlConnectionListener != null)
    {
      synchronized (this)
      {
        this.httpUrlConnectionListenerSet = Listeners.remove(this.httpUrlConnectionListenerSet, httpUrlConnectionListener);
      }
    }
  }


  /**
   * <p>Sets the max count of connections per httpserver.
   *
   * @param maxPersistentConnections max count of connections per httpserver.
   * @throws IllegalArgumentException if maxPersistentConnections is invalid.
   */
  public void setMaxPersistentConnections(int maxPersistentConnections)
    throws IllegalArgumentException
  {
    checkMaxPersistentConnections(maxPersistentConnections);

    if (httpSession == null)
    {
      this.maxPersistentConnections = maxPersistentConnections;
    }
    else
    {
      httpSession.maxInstances = maxPersistentConnections;
    }
  }


  /**
   * <p>Specifies whether the Nagle algorithm is to be used for all connections.
   *
   * @param nagleEnabled <code>true</code> enables Nagle algorithm,
   *      <code>false</code> disables it.
   */
  public void setNagleEnabled(boolean nagleEnabled)
  {
    if (httpSession == null)
      this.nagleEnabled = nagleEnabled;
    else
    {
      httpSession.enableNagle = nagleEnabled;
    }
  }


  /**
   * <p>Sets whether the Sockets created on this connection will persist.
   *
   * @param persistentConnectionsEnabled <code>true</code> if sockets are to persist, <code>false</code> otherwise.
   */
  public void setPersistentConnectionsEnabled(boolean persistentConnectionsEnabled)
  {
    if (httpSession == null)
    {
      this.persistentConnectionsEnabled = persistentConnectionsEnabled;
    }
    else
    {
      httpSession.isPersistent = persistentConnectionsEnabled;
    }
  }


  /**
   * <p>Sets the persistent connection timeout used.
   *
   * @param persistentConnectionTimeout persistent connection timeout used.
   * @throws IllegalArgumentException if persistentConnectionTimeout is invalid.
   */
  public void setPersistentConnectionTimeout(int persistentConnectionTimeout)
    throws IllegalArgumentException
  {
    checkPersistentConnectionTimeout(persistentConnectionTimeout);

    if (httpSession == null)
    {
      this.persistentConnectionTimeout = persistentConnectionTimeout;
    }
    else
    {
      httpSession.TIMEOUTVALUE = persistentConnectionTimeout;
    }
  }


  /**
   * <p>Sets the buffersize used for input buffers.
   *
   * @param readBufferSize the buffersize used for input buffers.
   * @throws IllegalArgumentException if readBufferSize is invalid.
   */
  public void setReadBufferSize(int readBufferSize)
    throws IllegalArgumentException
  {
    checkReadBufferSize(readBufferSize);

    if (httpSession == null)
    {
      this.readBufferSize = readBufferSize;
    }
    else
    {
      httpSession.READBUFFERSIZE = readBufferSize;
    }
  }


  /**
   * <p>Sets the protocol socket timeout used for a single connection.
   *
   * @param soTimeout protocol socket timeout used for a single connection.
   * @throws IllegalArgumentException if soTimeout is invalid.
   */
  public void setSoTimeout(int soTimeout)
    throws IllegalArgumentException
  {
    checkSoTimeout(soTimeout);

    if (httpSession == null)
    {
      this.soTimeout = soTimeout;
    }
    else
    {
      httpSession.so_Timeout = soTimeout;
    }
  }


  /**
   * <p>Creates a socket to the specified host address.
   *
   * @param inetAddress The host address.
   * @param port The port number.
   * @return a socket to the specified host address
   * @throws IOException if an I/O error occurred when creating the socket
   */
  protected Socket createSocket(InetAddress inetAddress, int port)
    throws IOException
  {
    Socket result;

    // The socket connects here, before the timeout and no-delay settings are applied.
    result = new Socket(inetAddress, port);

    // TCP_NODELAY disables Nagle, so it is the inverse of nagleEnabled
    if (httpSession == null)
    {
      // A timeout of 0 makes reads wait indefinitely. checkSoTimeout rejects only negative values.
      result.setSoTimeout(this.soTimeout);
      result.setTcpNoDelay(!this.nagleEnabled);
    } else
    {
      result.setSoTimeout(httpSession.so_Timeout);
      result.setTcpNoDelay(!httpSession.enableNagle);
    }

    return result;
  }


  /**
   * <p>Fires HTTP URL connection events to the registered
   * <code>HttpURLConnectionListener</code>.
   *
   * @param httpUrlConnection the <code>HttpURLConnection</code>.
   * @param eventType the event type.
   * @param httpRequest the related <code>HttpRequest</code>.
   */
  protected void fireHttpURLConnectionEvent(HttpURLConnection httpUrlConnection, int eventType, HttpRequest httpRequest)
    throws IllegalArgumentException
  {
    fireHttpURLConnectionEvent(httpUrlConnection, eventType, httpRequest, null);
  }


  /**
   * <p>Fires HTTP URL connection events to the registered
   * <code>HttpURLConnectionListener</code>.
   * If a listener consumes the event, the request (event type 1)
   * or the response (event type 3) is marked as cancelled.
   *
   * @param httpUrlConnection the <code>HttpURLConnection</code>.
   * @param eventType the event type.
   * @param httpRequest the related <code>HttpRequest</code>.
   * @param httpResponse the related <code>HttpResponse</code>, or <code>null</code>.
   */
  protected void fireHttpURLConnectionEvent(HttpURLConnection httpUrlConnection, int eventType, HttpRequest httpRequest, HttpResponse httpResponse)
    throws IllegalArgumentException
  {
    // The set is read once: another thread may replace it while the event is fired.
    Object listenerSet = this.httpUrlConnectionListenerSet;
    if (listenerSet != null)
    {
      // An event object is built only when at least one listener is registered.
      HttpURLConnectionEvent event = new HttpURLConnectionEvent(httpUrlConnection, eventType, httpRequest, httpResponse);

      // Listeners.add leaves either a single listener or an Object[] of listeners in this field,
      // so both forms are dispatched here.
      if (!(listenerSet instanceof Object[]))
      {
        ((HttpURLConnectionListener)listenerSet).onHttpURLConnectionEvent(event);
      }
      else
      {
        for (int i=0; i<((Object[])listenerSet).length; i++)
        {
          ((HttpURLConnectionListener)((Object[])listenerSet)[i]).onHttpURLConnectionEvent(event);
        }
      }

      // Consumption is checked only after all listeners have run. Only event types 1 (request) and
      // 3 (response) set a cancel flag; other consumed types have no effect here.
      if (event.isConsumed())
      {
        if (eventType == 1)
        {
          httpUrlConnection.requestCancelled = true;
        }
        else
        if (eventType == 3)
        {
          httpUrlConnection.responseCancelled = true;
        }
      }
    }
  }


  /**
   * <p>Creates an InetAddress for the specified host name.
   *    It is recommended to use this method for creation of
   *    InetAddress instances.
   *
   * @param host The name of the host for which an InetAddress object is to be created.
   * @return an InetAddress object for the specified host name.
   * @throws SecurityException if a security manager exists and its checkConnect method doesn't allow the operation.
   * @throws UnknownHostException if no IP address for the host could be found.
   */
  protected InetAddress getByName(String host)
     throws SecurityException, UnknownHostException
  {
      return getByName(host, true);
  }


  /**
   * <p>Creates an InetAddress for the specified host name.
   *    It is recommended to use this method for creation of
   *    InetAddress instances.
   *
   * @param host The name of the host for which an InetAddress object is to be created.
   * @param useIp If <code>true</code>, the method attempts to use the host's ip address,
   *              if <code>false</code>, the method uses the local host,
   *              falling back to loopback
   * @return an InetAddress object for the specified host name.
   * @throws SecurityException if a security manager exists and its checkConnect method doesn't allow the operation.
   * @throws UnknownHostException if no IP address for the host could be found.
   */
  protected InetAddress getByName(String host, boolean useIp)
     throws SecurityException, UnknownHostException
  {
    if (useIp)
    {
      return InetAddress.getByName(host);
    }
    else
    {
      try
      {
        // The host argument is ignored on this path.
        return InetAddress.getLocalHost();
      }
      catch (UnknownHostException uhx)
      {
        Debug.trace("no ip for localhost found. try loopback interface.");
        // A null host name makes InetAddress return the loopback address.
        return InetAddress.getByName(null/*loopback*/);
      }
    }
  }


  /**
   * Provides a quick way to establish a <code>ice.net.HttpURLConnection</code>.
   *  No check for protocol will be given here.
   *
   * @param url  The URL to connect to.
   * @return     A new instance of <code>ice.net.HttpURLConnection</code>
   *             representing the specified url.
   * @exception  IOException  If an I/O error occurs.
   */
  protected HttpURLConnection openConnection(URL url)
    throws IOException
  {
    // A URL whose handler returns another connection type fails this cast with ClassCastException.
    return (HttpURLConnection)url.openConnection();
  }


  // package-private =========================================================





  /**
   * <p>Checks a new value for setting the maximum count of connections per httpserver.
   *    An <code>IllegalArgumentException</code> is thrown whenever
   *    the suggested value is malformed.
   *
   * @param maxPersistentConnections the value to be checked.
   * @throws IllegalArgumentException if the given value is incorrect.
   */
  static void checkMaxPersistentConnections(int maxPersistentConnections)
   throws IllegalArgumentException
  {
    // -1 is accepted on purpose. allocateInstance treats any negative maximum as "do not count
    // instances".
    if (maxPersistentConnections < -1)
    {
      throw new IllegalArgumentException("maxPersistentConnections < -1");
    }
  }


  /**
   * <p>Checks a new value for setting the persistent connection timeout.
   *    An <code>IllegalArgumentException</code> is thrown whenever
   *    the suggested value is malformed.
   *
   * @param persistentConnectionTimeout the value to be checked.
   * @throws IllegalArgumentException if the given value is incorrect.
   */
  static void checkPersistentConnectionTimeout(int persistentConnectionTimeout)
   throws IllegalArgumentException
  {
    if (persistentConnectionTimeout < 0)
    {
      throw new IllegalArgumentException("persistentConnectionTimeout < 0");
    }
  }


  /**
   * <p>Checks a new value for setting the buffer size used for reading data.
   *    An <code>IllegalArgumentException</code> is thrown whenever
   *    the suggested value is malformed.
   *
   * @param readBufferSize the value to be checked.
   * @throws IllegalArgumentException if the given value is incorrect.
   */
  static void checkReadBufferSize(int readBufferSize)
   throws IllegalArgumentException
  {
    if (readBufferSize < 1)
    {
      throw new IllegalArgumentException("readBufferSize < 1");
    }
  }


  /**
   * <p>Checks a new value for setting the socket read timeout.
   *    An <code>IllegalArgumentException</code> is thrown whenever
   *    the suggested value is malformed.
   *
   * @param soTimeout the value to be checked.
   * @throws IllegalArgumentException if the given value is incorrect.
   */
  static void checkSoTimeout(int soTimeout)
   throws IllegalArgumentException
  {
    if (soTimeout < 0)
    {
      throw new IllegalArgumentException("soTimeout < 0");
    }
  }

  // private =================================================================

  /**
   * <p>Checks all connections of a specific vector of connections and
   * throws out all persistent connections that have timed out.
   *
   * @param persistentConnectionList the list of connections.
   * @return the number of removed connections.
   */
  private int checkTimeout(Vector persistentConnectionList)
  {
    // Callers in this class ignore the returned count.
    int   killed = 0;
    PersistentConnection pc;

    // Timed-out entries are removed in place, and the index steps back so the element that shifts
    // into the freed slot is also checked. Example: with [A timed out, B], A is removed at 0, B
    // moves to 0, i goes to -1 and then back to 0, so B is checked next.
    synchronized (persistentConnectionList)
    {
      // check for each persistent connection
      for (int i = 0; i < persistentConnectionList.size(); i++)
      {
        pc = (PersistentConnection)persistentConnectionList.elementAt(i);

        // check if connection timed out
        if (pc.hasTimedOut())
        {
          // remove timed out connection
          persistentConnectionList.removeElementAt(i);

          if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
          {
            Debug.trace("Persistent connection removed:\r\n" + pc);
          }

          killed++;
          i--;
        }
      }
    }

    return killed;
  }


  /**
   * <p>Returns a not-busy persistent connection from the given sub-table.
   * If specified, the method blocks until a not-busy persistent connection
   * is available.
   *
   * @param persistentConnectionList the sub-table to be checked.
   * @param wait If <code>true</code>, this method blocks
   *             until a not-busy persistent connection is available.
   * @return a <code>PersistentConnection</code> object.
   */
  private PersistentConnection waitFor(Vector persistentConnectionList, boolean wait)
  {
    PersistentConnection pc;

    if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
    {
      Debug.trace("Waiting for persistent connection [blocked: " + wait + "]...");
    }

    // Each pass scans the list under its own lock. The first idle connection is returned whether
    // or not it has timed out, because the caller checks that. A busy connection that has timed
    // out is removed and null is returned, so the caller creates a replacement in its slot.
    while (true)
    {
      // loop for busy persistent connections
      synchronized (persistentConnectionList)
      {
        int s = persistentConnectionList.size();

        if (s == 0)
        {
          if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
          {
            Debug.trace("No persistent connections.");
          }

          // An empty list gives null even in blocking mode, so the caller creates the first
          // connection instead of waiting forever.
          return null;
        }

        // The size is fixed before scanning. This holds because every removal in the loop is
        // followed by an immediate return.
        for (int i = 0; i < s; i++)
        {
          pc = (PersistentConnection)persistentConnectionList.elementAt(i);

          // check if connection isn't busy
          if (!pc.isActive())
          {
            if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
            {
              Debug.trace("Inactive persistent connection:\r\n" + pc);
            }

            // return this connection
            return pc;
          } else if (pc.hasTimedOut())
          {
            if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
            {
              Debug.trace("Timed out persistent connection:\r\n" + pc);
            }

            // remove this connection
            persistentConnectionList.removeElement(pc);

            if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
            {
              Debug.trace("Persistent connection removed:\r\n" + pc);
            }

            // return null
            return null;
          }
        }
      }

      if (!wait)
      {
        return null;
      } else
      {
        try
        {
          if (Defs.sysPropertyBoolean("ice.net.debug.connections", false))
          {
            Debug.trace("Sleeping for 200 ms....");
          }

          // The wait happens outside the list lock and releases the table lock the caller holds,
          // so other threads can change the list and reach other servers between polls. An
          // interrupt is swallowed and polling simply continues, so only an idle connection, a
          // timed-out busy one or an empty list ends a blocking wait.
          Object tableLock = (httpSession == null) ? connectionTable : httpSession.theConnections;
          tableLock.wait(200);
        } catch (InterruptedException iex)
        {
        }
      }
    }
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////
  // Compatibility methods ////////////////////////////////////////////////////////////////////////

  public ConnectionManager(HttpSession httpSession)
  {
    // The fields keep their Java defaults (0 and false) and no checks run. Every setting is then
    // read from the session.
    this.httpSession = httpSession;
  }


  /**
   * <p>Creates a <code>CachedInputStream</code> that supports continuationFailure
   * recovery. Supports ranged caching recovery.
   * See Comment on <code>CachedInputStream</code>
   *
   * @param httpUrlConnection the the HttpURLConnection, that creates this stream.
   * @param cacheManager the cacheManager that should be used with this stream.
   * @param connection The connection where the http header of the last
   *   request was sent over and the responseStream which maybe at least
   *   partly read from.
   * @param buffer the buffer that has already been filled with data.
   * @param offset start of valid data in buffer.
   * @param length length of valid data in buffer.
   * @deprecated
   */
  public CachedInputStream createInputStream(java.net.HttpURLConnection httpUrlConnection, CacheManager cacheManager, Connection connection, byte[] buffer, int offset, int length)
  {
    // This variant passes no content length at all.
    return new CachedInputStream(httpUrlConnection, cacheManager, connection, buffer, offset, length);
  }


  /**
   * <p>Returns whether the Sockets created on this connection will persist.
   *
   * @return <code>true</code> if the connection allows Sockets to persist, <code>false</code> otherwise.
   * @deprecated
   */
  public boolean getPersistent()
  {
    return arePersistentConnectionsEnabled();
  }


  /**
   * A hook that allows control over the number of simultaneous connections.
   * This method is no longer supported; use
   * <code>#setMaxPersistentConnections(int)</code> instead.
   *
   * throws UnsupportedOperationException
   * @deprecated
   */
  public static void setLimits(boolean limits) throws ice.util.UnsupportedOperationException
  {
    // This always throws. The limit is now set with setMaxPersistentConnections.
    throw new ice.util.UnsupportedOperationException();
  }


  /**
   * <p>Sets whether the Sockets created on this connection will persist.
   *
   * @param persistent <code>true</code> if sockets are to persist, <code>false</code> otherwise.
   * @deprecated
   */
  public void setPersistent(boolean persistent)
  {
    setPersistentConnectionsEnabled(persistent);
  }


  ////////////////////////////////////////////////////////////////////////////////////////////////
  // static stuff //////////////////////////////////////////////////////////////

 /**
   * Allocate an instance of <code>ice.net.HttpURLConnection</code>.
   */
  static void allocateInstance()
  {
    int max;

    // Instance counting uses the shared default settings object, not this manager's settings, and
    // a negative maximum turns it off. Example: with a maximum of 4, a fifth caller polls every
    // 100 ms, with the lock released, until a freeInstance brings the count down to 3, then
    // raises it to 4.
    if ((max = FALLBACK_CONNECTION_MANAGER_SETTINGS.getMaxPersistentConnections()) >= 0)
    {
      synchronized (FALLBACK_CONNECTION_MANAGER_SETTINGS.instancesLock)
      {
        while (FALLBACK_CONNECTION_MANAGER_SETTINGS.instancesInUse >= max)
        {
          try
          {
            FALLBACK_CONNECTION_MANAGER_SETTINGS.instancesLock.wait(100);
          }
          catch (InterruptedException iex)
          {
          }
        }
        FALLBACK_CONNECTION_MANAGER_SETTINGS.instancesInUse++;
      }
    }
  }


  /**
   * Free an instance of <code>ice.net.HttpURLConnection</code>.
   * If instances are counted, the count of instances in use is decreased.
   */
  static void freeInstance()
  {
    // This must be paired with allocateInstance. Both use the same non-negative test, so the count
    // only stays balanced while that maximum is unchanged between the two calls.
    if (FALLBACK_CONNECTION_MANAGER_SETTINGS.getMaxPersistentConnections() >= 0)
    {
      synchronized (FALLBACK_CONNECTION_MANAGER_SETTINGS.instancesLock)
      {
        FALLBACK_CONNECTION_MANAGER_SETTINGS.instancesInUse--;
      }
    }
  }
  ////////////////////////////////////////////////////////////////////////////////////////////////
}
