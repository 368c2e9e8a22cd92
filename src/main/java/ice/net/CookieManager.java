package ice.net;

import ice.debug.Debug;

import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.beans.VetoableChangeSupport;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * This is the class that loads, parses and applies cookies.
 */
 
public class CookieManager extends VetoableChangeSupport
{
    private Vector cookies = new Vector();
    
    /**
     *         This is a flag for disabling the loading/applying
     *         of cookies altogether. By default, it is
     *         <code>true</code>.
     */
    boolean enabled = true;
    
    /**
     *         Maximum size of a single cookie. Cookies that are
     *         too large are thrown away.
     */
    private int maxCookieSize = 4096;

    /**
     *        Maximum number of cookies kept. When the limit is
     *        reached, the oldest cookie is thrown away.
     */
    private int maxNumberOfCookies = 1024;
    /**
     * Holds -1 until the first cookie is appended; addCookie resets it to 0 at that point and
     * drops any cookie that would need a replacement while it is still negative.
     */
    private int sizeOfAllCookies = -1;
    private int maxSizeOfAllCookies = 100000;

    /**
     * If true, a cookie's expiration information will include a two hour buffer.
     */
    private boolean cookieExpirationBufferEnabled;

    /**
     * If true, private cookies will be persisted to disk.
     */
    private boolean persistPrivateCookies;


    /**
     * Constructs a cookie manager.
     */
    public CookieManager() {
        this( new CookieManagerSettings() );
    }

    /**
     * Constructs a cookie manager with the specified cookie manager settings.
     *
     * @param cookieManagerSettings the settings that should govern the cookie
     * manager's behavior.
     */
    public CookieManager(CookieManagerSettings cookieManagerSettings ) {
        // VetoableChangeSupport needs a source object; this string is what veto listeners see as
        // the event source.
        super("Dummy");

        cookieExpirationBufferEnabled = cookieManagerSettings.isCookieExpirationBufferEnabled();
        persistPrivateCookies = cookieManagerSettings.shouldPersistPrivateCookies();
    }

    /**
     * Constructs a cookie manager for the specified HttpSession.
     *
     * @param httpSession the session whose settings should be used to govern
     * the cookie manager's behavior.
     */
    public CookieManager(HttpSession httpSession) {
        // persistPrivateCookies keeps its default false here, so writeCookies skips private
        // cookies for managers built this way.
        super("Dummy");

        cookieExpirationBufferEnabled = httpSession.ieCookieExpiresForgive;
    }

    public boolean isCookieExpirationBufferEnabled() {
        return cookieExpirationBufferEnabled;
    }

    /**
     * Returns true if private cookies should be persisted to disk.
     *
     * @return true if private cookies should be persisted to disk.
     */
    public boolean shouldPersistPrivateCookies() {
        return persistPrivateCookies;
    }

 	public int getMaxTotalCookieSize() {
		return maxSizeOfAllCookies;
	}
	
	public void setMaxTotalCookieSize(int newSize) {
		maxSizeOfAllCookies = newSize;
	}
    
    
    public void setMaxCookieSize(int newSize) {
    	maxCookieSize = newSize;
    }
    
    public int getMaxCookieSize() {
    	return maxCookieSize; 
    }
    
    public void setMaxNumberOfCookies(int maxCount) {
        maxNumberOfCookies = maxCount;
    }
    
    public int getMaxNumberOfCookies() {
        return maxNumberOfCookies;
    }
    
    public void setEnabled(boolean enable) {
        enabled = enable;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public Enumeration elements() {
    	return cookies.elements();
    }
    
    public Cookie[] getAllCookies() {
    	int n = cookies.size();
    	// Returns null rather than an empty array when nothing is stored.
    	if (n == 0) return null;
    	Cookie[] tmpArray = new Cookie[n];
    	for (int i = 0; i < n; i++) {
    		tmpArray[i] = (Cookie)cookies.elementAt(i);
    	}
    	return tmpArray;
    }

    /**
     * Extracts all cookies from the Set-Cookie headers of the specified
     * URLConnection.
     * 
     * @param url
     * @param urlConnection
     * @return True if at least one cookie was loaded.
     */            
    protected synchronized boolean extractAllCookies(URL url, URLConnection urlConnection) {
        if ( !enabled ) {
            return false;
        }

        boolean _result = false;

        String[] _fieldValues =
            ((HttpURLConnection)urlConnection).getResponse().getFieldValues( "Set-Cookie" );

        for ( int i = 0; i < _fieldValues.length; i++ ) {
            // An over-long header is skipped; the headers after it are still parsed.
            if (_fieldValues[i].length() > maxCookieSize) {
                continue;
            }

            // If the Cache-Control is private or no-cache, the cookie is
            // marked as private
            boolean _isPrivate = checkPrivate(urlConnection);

            // Check to see if we've gotten too many cookies.
            if (cookies.size() >= maxNumberOfCookies) {
                // Eviction runs before parsing, so the oldest entry goes even when the header then
                // fails to parse or replaces a cookie by name.
                Cookie _cookie = (Cookie)cookies.elementAt(0);
                sizeOfAllCookies -= _cookie.size();
                cookies.removeElementAt(0);
            }

            Cookie _cookie = Cookie.parseFromString( url, _fieldValues[i] );

            if ( _cookie != null ) {
                _cookie.setPrivate( _isPrivate );

                addCookie( _cookie );

                _result = true;
            }
        }

        return _result;
    }

	 /** Removes all cookies from the list. */
	public synchronized void removeAllCookies() {
		cookies.removeAllElements();
		sizeOfAllCookies = 0;
	}	
		
	public synchronized void removeAllSessionCookies() {
		int n = cookies.size();
		// Decrementing i and n after a removal revisits the element that shifted into slot i.
		for (int i = 0; i != n; i++) {
			Cookie cookie = (Cookie) cookies.elementAt(i);
			if (cookie.isSessionCookie()) {
				sizeOfAllCookies -= cookie.size();
				cookies.removeElementAt(i);
				i--;
				n--;
			}
		}
	}	
	
	public synchronized void removeAllExpiredCookies() {
		int n = cookies.size();
		for (int i = 0; i != n; i++) {
			Cookie cookie = (Cookie) cookies.elementAt(i);
			if (cookie.isExpired()) {
				sizeOfAllCookies -= cookie.size();
				cookies.removeElementAt(i);
				i--;
				n--;
			}
		}
	}	


    /**
     * Adds a cookie or replaces an existing one with the same name whose domain and path contain
     * the new one's. A replacement keeps the old position, so index 0 stays the oldest entry.
     */
    public synchronized void addCookie(Cookie c) {
		int n = cookies.size();

		for (int i = 0; i < n; i++) {
		    Cookie cc = (Cookie) cookies.elementAt(i);

			boolean domainIsEqualEnough = false;
			boolean pathIsEqualEnough = false;

			if (cookieDomainMatch(cc.getDomain(), c.getDomain())
			    || cc.getDomain().equals(c.getDomain())) {
			    domainIsEqualEnough = true;
			}

			if (c.path == null ) {
			    pathIsEqualEnough = true;
			} else if (c.path.equals(cc.path)
			           || (cc.path != null && cc.path.indexOf(c.path) != -1)) {
			    pathIsEqualEnough = true;
			}

			if (domainIsEqualEnough && pathIsEqualEnough) {
			    if (c.name.equals(cc.name)) {

					if (checkAccept(cc, c)) {
			            // Once a cookie has been private, its replacement stays private.
			            if (cc.isPrivate()) c.setPrivate(true);
		                sizeOfAllCookies -= cc.size();
			            sizeOfAllCookies += c.size();
			            cookies.setElementAt(c, i);
					}
					
			        // Returns whether or not the listeners accepted, so a vetoed update keeps the
			        // old cookie and never appends the new one.
			        return;
			    }
			}
		}

		if (checkAccept(null, c)) {
			boolean replace = false;
			boolean ditch = false;
			// Uses >, so the list can reach maxNumberOfCookies + 1 entries. With 1024, the 1025th
			// cookie is still appended, and the next one triggers replacement.
			if (cookies.size() > maxNumberOfCookies) {
			    replace = true;
			}

			// Listeners have already been consulted by this point; an oversized cookie is still
			// dropped afterwards.
			if(c.size() > maxCookieSize) {
			    ditch = true;
			}

			if(sizeOfAllCookies+c.size() > maxSizeOfAllCookies) {
			    replace = true;
			}
			
		    if (ditch) {
		        return;
		    }

		    if (replace) {
				// A count or total size limit was exceeded, so the
				// oldest cookie is replaced by the new one.
				
				if (sizeOfAllCookies < 0) {
				    return;
				}
				
				// Drops only the oldest entry and appends the new one, so index 0 stays the oldest.
				// One swap can leave the total still above maxSizeOfAllCookies. With an empty list
				// the cookie is appended below.
				if (cookies.size() != 0) {
				    Cookie k = (Cookie)cookies.elementAt(0);
					sizeOfAllCookies -= k.size();
					sizeOfAllCookies += c.size();
					cookies.removeElementAt(0);
					cookies.addElement(c);
				    return;
				}
		    }

		    if (sizeOfAllCookies < 0) {
			    sizeOfAllCookies = 0;
			}

			sizeOfAllCookies += c.size();
		    cookies.addElement(c);
		}
    }

	/**
	 * Any listener throwing PropertyVetoException rejects the cookie. A null old value marks a
	 * brand-new cookie.
	 */
	private boolean checkAccept(Cookie oldCookie, Cookie newCookie) {
	    try {
			fireVetoableChange("Cookie", oldCookie, newCookie);
	        return true;
	    } catch (PropertyVetoException e) {
	        return false;
	    }
	    
	}
	
	protected void applyAllCookies(URL url, URLConnection uc) {
	    String str = getCookieStr(url);
	    
	    if (str != null && str.length() != 0) {         
	        // Request properties cannot be set on a connected URLConnection, so an open connection
	        // is dropped first.
	        if (((HttpURLConnection) uc).isConnected()) {
		        ((HttpURLConnection) uc).disconnect();
	        }       
	        uc.setRequestProperty("Cookie", str);
	    }
	}

    /**
     * This method returns a cookie string to be applied to the connection.
     * It determines the cookies to be applied by parsing the URL, finding
     * the cookies that match that domain with the right path, etc.
     * 
     * @param url
     * @return the cookie string, or null if no cookies apply
     */    
    synchronized String getCookieStr(URL url) {
        // Returns null when disabled, when there is no host, for non-HTTP(S) schemes, or when
        // nothing is stored. It returns "" when cookies exist but none match.
        if ( !enabled ) {
            return null;
        }

        String _host = url.getHost();
        if ( _host == null ) {
            return null;
        }

        String _protocol = url.getProtocol();
        if ( !_protocol.equals( "http" ) && !_protocol.equals( "https" ) ) {
            // This is not an HTTP or HTTPS, so no cookies.
            return null;
        }

        int _size = cookies.size();

        // Don't bother with the StringBuffer and everything
        // if there are no cookies currently.
        if ( _size == 0 ) {
            return null;
        }

        StringBuffer _cookieString = new StringBuffer();

        //  Whether we've already placed a cookie.
        boolean _first = true;

        Date _now = new Date();

        for ( int i = 0; i < _size; i++ ) {
            Cookie _cookie = (Cookie)cookies.elementAt( i );

            // Don't apply secure cookies to an http request.
            if ( _cookie.getSecure() && _protocol.equals( "http" ) ) {
                continue;
            }

            boolean _doCookie = false;

			if (_cookie.expires == null || !_cookie.expires.before(_now)) {
			    // If the date is now, or in the future, then the cookie is still alive.
			    _doCookie = true;
			} 

			// 7200000 ms is two hours. A cookie that expired 90 minutes ago is still sent; one
			// that expired 3 hours ago is not.
			if (cookieExpirationBufferEnabled 
					&& !_doCookie && (_cookie.expires == null || !_cookie.expires.before(new Date(_now.getTime()-7200000)))) {
				// If the cookie expired, we will still send it if it expired less than two hours ago.
				_doCookie = true;
			}
				
			if (_doCookie && cookieDomainMatch(_host, _cookie.domain) && cookiePathMatch(url, _cookie)) {
				_cookie.use(); // for stats
			    if (!_first) {
			        _cookieString.append("; ");
	            } else {
	                _first = false;
	            }
			    // Values go out as stored, joined by "; ", for example "a=1; b=2".
			    _cookieString.append(_cookie.name + "=" + _cookie.value);
			}                
        }
	    return _cookieString.toString();
	}
	

	private boolean cookieDomainMatch(String host, String domain) {
		boolean match = false;
		int dl = domain.length();
	
		if (dl == 0) return match;
	
	    /* There are two kinds of domains. Ones that start with .
	       and ones that do not (but can still match).

	       A domain starting with . matches every host ending with it,
	       and the host equal to the domain without the leading dot.

	       A domain without a leading dot matches the host itself and
	       every host ending with "." followed by the domain.
	    */
		if ('.' == domain.charAt(0)) {
		    // A lone dot is useless.
		    if (dl < 2) return match;
	
			match = host.endsWith(domain);
	
	        if (!match) {
	
		        // The host may equal the domain without its leading dot.
		        int hl = host.length();
		        if (hl == dl-1 && host.endsWith(domain.substring(1))) {
		            match = true;
		        }
	        }
	    } else {
			if (host.endsWith(domain)) {
			    int hl = host.length();
			    // hl-dl-1 indexes the character just before the matched suffix. For host "x.a.com"
			    // and domain "a.com" that is 7-5-1=1, the dot.
			    if (hl == dl || '.' == host.charAt(hl-dl-1)) {
					match = true;
				}
	         }
		}
	    return match;
	}
	
	
	/*
	* The path of the request-URI path-matches a path set by the server
	* if the path is equal to or a subdirectory of the path.
	* As an exception, if the cookie path is /, it path-matches
	* every path for that domain.
	*/
	private boolean cookiePathMatch( URL requestURL, Cookie cookie ) {

	    String cookiePath = cookie.getPath();
	    // getFile includes the query, which is cut off below so it never takes part in the match.
	    String urlPath = requestURL.getFile();
	    
        // Strip out the query component after a '?'.
	    int _index = urlPath.indexOf("?");
	    if ( _index != -1 ) {
	        urlPath = urlPath.substring( 0, _index );
	    }

        
	    // If no path, or equal to root path, send it
	    if (cookiePath == null) {
	        return true;
	    } else if (cookiePath.equals("") || cookiePath.equals("/")) {
	        return true;
	    }
	
	    /*
	     * Some webdevelopers don't put a starting slash if it is just everything
	     * from there forward, so we stick a slash there.
	     */
	    if (cookiePath.charAt(0) != '/') {
	        cookiePath = "/" + cookiePath;
	    }

	    /*
	     * The cookie path has to be a prefix of the URL path, so compare
	     * them character by character.
	     */

	    for (int i=0; i<cookiePath.length(); i++) {
	        // A cookie path of "/tmp/" still matches the URL path "/tmp".
	        if (i == urlPath.length())  // urlPath is shorter than cookiePath
	        {
	            // Only a match if the cookie path is the URL path
	            // followed by a single trailing slash.
	            if (cookiePath.length() == urlPath.length() + 1 &&
	                cookiePath.charAt(i) == '/') {
	                return true;
	            } else {
	            	return false;
	            }
	        } else {
	            if (cookiePath.charAt(i) != urlPath.charAt(i)) {
	                return false;
	            }
	        }
	    }
	
	
	    /*
	     * The path matches, but is it a subdir or an exact match
	     */

	    // Ends with slash kinda means the rest is a subdir.
		if (cookiePath.endsWith("/")) {
		    return true;
		}

	    // Now if the directory name continues... (like /tmp/memo after /tmp)
	    if (cookiePath.length() != urlPath.length() &&
		        urlPath.charAt(cookiePath.length()) == '/') {
		   return true;
		}

		if (cookiePath.length() == urlPath.length()) {
		    return true;
		}

	    return false;
	}

    /**
     * Writes the persistent, unexpired cookies currently in memory to the
     * specified output. Nothing is written if the cookie manager is disabled.
     * Private cookies are only written if persistPrivateCookies is true.
     */
    public synchronized void writeCookies( ObjectOutput out ) {
        if ( !enabled ) {
            return;
        }

        try {
            // Store only persistent cookies.
            Vector _persistentCookies = new Vector();

            int _size = cookies.size();
            for ( int i = 0; i < _size; i++ ) {
                Cookie _cookie = (Cookie)cookies.elementAt( i );

                // Cookies without an expiry date (session cookies) are never written.
                if ( ( persistPrivateCookies
                       || !_cookie.isPrivate() )
                     && _cookie.expires != null 
                     && _cookie.expires.after(new Date()) ) {
                    _persistentCookies.addElement( _cookie );
                }
            }

            // An empty Vector is still written, but a disabled manager writes nothing at all, and
            // a reader then fails inside readCookies.
            out.writeObject( _persistentCookies );
        } catch (IOException exception) {
            Debug.ex( exception );
        } catch (Exception exception) {
            Debug.ex( exception );
        }
    }

    public synchronized void readCookies(ObjectInput in) {
        if ( !enabled ) {
            return;
        }

      try {
            Vector v = (Vector)in.readObject();
            for (int i = 0; i < v.size(); i++) {
                // Each cookie goes through addCookie, so veto listeners, size limits and name
                // replacement apply. Cookies added before a failure remain.
                addCookie((Cookie)v.elementAt(i));
            }
        } catch (Exception ex) {
        	if (Debug.ex) {
        		Debug.ex(ex);
        	}
        	
        	if (Debug.trace) {
        		Debug.trace("Error loading cookies: " + ex);
        	}
        }
    }    

    public void addVetoableChangeListener(VetoableChangeListener vc) {
        super.addVetoableChangeListener(vc);
    }

	private boolean checkPrivate(URLConnection uc) {
	    String _cacheControl = uc.getHeaderField("Cache-Control");
	    // Exact, case-sensitive comparison. A header such as "private, max-age=0" does not mark
	    // the cookie private.
	    return ("private".equals(_cacheControl) || "no-cache".equals(_cacheControl));
	}

}
