/*
 * Keeps HTTP cookies in process-wide static maps and applies them to URLConnections.
 * saveResponseCookies parses a response's Set-Cookie headers into per-host maps from cookie name
 * to field map. setRequestCookies later builds one Cookie request header from every client cookie
 * plus the host's unexpired cookies whose path matches. A client cookie from setClientCookies and
 * a server cookie with the same name, compared ignoring case, replace each other in both
 * directions. Every public method is static synchronized, so all of them share the class lock and
 * the maps are read and changed only under it.
 */
package com.sybase.messaging.http;

import com.sybase.mo.MoUtil;
import com.sybase.mo.MocaLog;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

public class CookieJar {
	private static final String RESPONSE_COOKIE_HEADER_PROP = "Set-Cookie";
	private static final String REQUEST_COOKIE_HEADER_PROP = "Cookie";
	private static final String SET_COOKIE_VALUE_DELIMITER = ";";
	private static final String SET_COOKIE_DELIMITER = ",";
	private static final String COOKIE_FIELD_PATH = "path";
	private static final String COOKIE_FIELD_EXPIRES = "expires";
	private static final String COOKIE_FIELD_VALUE = "value";
	/**
	 * Expires values that do not match this pattern count as expired when a request is built, so
	 * those cookies are never sent.
	 */
	private static final String COOKIE_DATE_FORMAT = "EEE, dd-MMM-yyyy HH:mm:ss z";
	private static final String COOKIE_SEPARATOR = "; ";
	private static final char NAME_VALUE_SEPARATOR = '=';
	
	/**
	 * Not synchronized itself. Every method guards access with the class lock.
	 */
	private static HashMap s_mapDomainToCookies = new HashMap();
	/**
	 * SimpleDateFormat is not thread-safe. Its uses are under the class lock. Cookie dates are
	 * English whatever the device's locale.
	 */
	private static SimpleDateFormat s_oCookieDateFormat =
		new SimpleDateFormat(COOKIE_DATE_FORMAT, Locale.US);
	/**
	 * Maps client cookie name to value; these cookies are sent with every request whatever the
	 * host or path. setClientCookies replaces this with the caller's table itself, and
	 * saveResponseCookies removes any entry that a server cookie overrides.
	 */
	private static Hashtable s_mapClientCookies = new Hashtable();
		    
    /**
     * The host of the connection's URL picks the domain map. That map is created on first use and
     * kept even if no cookie ends up in it.
     */
    public static synchronized void saveResponseCookies(URLConnection oConn) {
    	String sUrlDomainName = getDomain(oConn);
    	HashMap mapCookiesForDomain;
    	if (s_mapDomainToCookies.containsKey(sUrlDomainName))
    		mapCookiesForDomain = (HashMap)s_mapDomainToCookies.get(sUrlDomainName);
    	else {
    	    mapCookiesForDomain = new HashMap();
    	    s_mapDomainToCookies.put(sUrlDomainName, mapCookiesForDomain);
    	}

    	// Indexes start at 1, skipping index 0, which HttpURLConnection may use for the status
    	// line with no key; the loop ends at the first index that has no key.
    	int iIdx = 1;
    	String sHeaderName = oConn.getHeaderFieldKey(iIdx);
    	while (sHeaderName != null) {
    		// iIdx is advanced here, so the key read at the end of the loop belongs to the next
    		// header.
    		String sHeaderVal = oConn.getHeaderField(iIdx++);
    		
    		if (sHeaderName.equalsIgnoreCase(RESPONSE_COOKIE_HEADER_PROP)) {
    			MocaLog.getLog().logMessage(
    				"CookieJar.saveResponseCookies: " + sHeaderVal, MocaLog.eMocaLogLevel.Detailed);
    			// One header value can carry several cookies, and each piece gets its own field
    			// map.
    			String[] asSetCookies = MoUtil.split(sHeaderVal.trim(), SET_COOKIE_DELIMITER);
    			for (int i = 0; i < asSetCookies.length; i++) {
        			HashMap mapCookieFields = new HashMap();
        			// break cookie into a name-value map
    				StringTokenizer stCookieAttributes = new StringTokenizer(asSetCookies[i],
    						SET_COOKIE_VALUE_DELIMITER);
    				String sNameVal;
    				// The first name=value token is the cookie itself. Later tokens are attributes
    				// whose lower-cased, trimmed names become keys in the same field map.
    				boolean bFirstToken = true;
    				
    				while (stCookieAttributes.hasMoreTokens()) {
    					sNameVal = stCookieAttributes.nextToken();
        				// A token counts only if it has an '='. The value is everything after the
        				// first '=', so 'a=b=c' gives name 'a' and value 'b=c'.
        				if ((sNameVal.length() != 0) && (sNameVal.indexOf(NAME_VALUE_SEPARATOR) >= 0)) {
        					String sFieldName = sNameVal.substring(0, sNameVal.indexOf(NAME_VALUE_SEPARATOR));
        					String sValue = sNameVal.substring(sNameVal.indexOf(NAME_VALUE_SEPARATOR) + 1,
        						sNameVal.length());
        					if (bFirstToken) {
        						bFirstToken = false;
        						// store the token name to value;
        						// the ias-rs-sessionid cookie is not stored in the jar
        						if (sFieldName.equalsIgnoreCase("ias-rs-sessionid")) {
        							// bFirstToken is already false at this point, so the
        							// attributes that follow fill a field map that is never put
        							// into the jar and are dropped with it.
        							continue;
        						}
        						
       	        				// Now that we parsed the cookie successfully
                				// add the cookie to the jar keyed by cookie name
       							mapCookiesForDomain.put(sFieldName, mapCookieFields);
            					// The jar is keyed by the name exactly as received, untrimmed and
            					// case-sensitive. A later cookie with the same exact name replaces
            					// this one, while a name that differs only in case is kept
            					// alongside it.
            					mapCookieFields.put(COOKIE_FIELD_VALUE, sValue);
            					
     	    					// Check if we just received a cookie that was previously
     	    					// set as a client value, in which case we should override
     	    					// and cause the client cookie to now be lost
     	    					Enumeration oClientCookieNames = s_mapClientCookies.keys();
     	    					// Only the first client name that matches ignoring case is
     	    					// removed, and the break ends the enumeration right after the
     	    					// Hashtable changes.
     	    					while (oClientCookieNames.hasMoreElements())
     	    					{
     	    						String sClientCookieName = (String)oClientCookieNames.nextElement();
     	    						if (sClientCookieName.equalsIgnoreCase(sFieldName))
     	    						{
     	    							MocaLog.getLog().logMessage(
   	    									"Cookies - server cookie override: " + sClientCookieName,
   	    									MocaLog.eMocaLogLevel.Normal);
     	    							
     	    							// Remove old value from client cookie list
     	    							s_mapClientCookies.remove(sClientCookieName);
     	    							break;
     	    						}
     	    					}
        					} else {
        						// Normalizing the name means 'Path' and ' path' both land under
        						// the 'path' key that setRequestCookies reads.
        						sFieldName = sFieldName.toLowerCase();
        						sFieldName = sFieldName.trim();
        						// an expires date contains a comma, so it was split
        						// across two entries; join them back together
        						if (sFieldName.equals(COOKIE_FIELD_EXPIRES)
        								&& i < asSetCookies.length - 1
        								&& sValue.length() == 3) {
        							// Example: 'expires=Wed' has a three-character value, so the
        							// next comma piece is consumed here and i moves past it. Its
        							// first token is appended after 'Wed, '. The rest of that
        							// piece's tokens, such as a path, are still read by the new
        							// tokenizer as attributes of the same cookie.
        							i++;
        							stCookieAttributes = new StringTokenizer(asSetCookies[i], 
        								SET_COOKIE_VALUE_DELIMITER);
        							sValue += ", ";
        							// append the first token to the value
        							sValue += stCookieAttributes.nextToken();
        						}
        						// A repeated attribute overwrites the earlier one in the field
        						// map.
        						mapCookieFields.put(sFieldName, sValue);
        					}
        				} else {
        					// parse error; this token is not written to cookie cache
        					MocaLog.getLog().logMessage(
        							"Cookies - parse error " + sNameVal, MocaLog.eMocaLogLevel.Detailed);
        					// When the first token is malformed, bFirstToken still turns false. No
        					// jar entry is created, and later tokens fill a map that is never
        					// stored.
        					bFirstToken = false;
        				}
    				}
    				
    			}

    		}
    		sHeaderName = oConn.getHeaderFieldKey(iIdx);
    	}
    }

    
    /**
     * Client cookies come first in the header, then the host's stored cookies, each written as
     * name=value and joined by '; '. Iteration order of both maps is unspecified. Example: client
     * a=1 and stored b=2 with path '/app' for URL path '/app/x' give 'a=1; b=2'.
     */
    public static synchronized void setRequestCookies(URLConnection oConn)
    throws IOException {
    	URL url = oConn.getURL();
    	String sUrlDomainName = getDomain(oConn);
    	String sUrlPath = url.getPath();
    	Date dtNow = new Date();
    	StringBuffer sbCookieBuffer = new StringBuffer();
    	boolean bExpired = false;
    	
		// Check if client cookies need to be added to the request
		Enumeration oClientCookieNames = s_mapClientCookies.keys();
		while (oClientCookieNames.hasMoreElements()) {
			String sClientCookieName = (String)oClientCookieNames.nextElement();
			if (sbCookieBuffer.length() > 0)
				sbCookieBuffer.append(COOKIE_SEPARATOR);
			sbCookieBuffer.append(sClientCookieName);
			sbCookieBuffer.append(NAME_VALUE_SEPARATOR);
			sbCookieBuffer.append((String)s_mapClientCookies.get(sClientCookieName));
		}

		HashMap mapCookiesForDomain =
			(HashMap)s_mapDomainToCookies.get(sUrlDomainName);
		
		if(mapCookiesForDomain != null) {
	    	Iterator itCookieNames = mapCookiesForDomain.keySet().iterator();
	    	while(itCookieNames.hasNext()) {
	    		String sCookieName = (String)itCookieNames.next();
	    		HashMap mapCookieFields = (HashMap)mapCookiesForDomain.get(sCookieName);
	    		String sCookieExpires = (String)mapCookieFields.get(COOKIE_FIELD_EXPIRES);
	    		String sCookiePath = (String)mapCookieFields.get(COOKIE_FIELD_PATH);
	    		String sCookieValue = (String)mapCookieFields.get(COOKIE_FIELD_VALUE);
	    		// Check expiration
	    		try {
	    			// A cookie is expired only when now is after its parsed expires date; a cookie
	    			// with no expires field never expires here. Expired cookies are skipped but
	    			// stay in the jar.
	    			bExpired = (sCookieExpires != null
	    					&& dtNow.compareTo(s_oCookieDateFormat.parse(sCookieExpires)) > 0);
	    		} catch (ParseException e){
	    			System.err.println("Error parsing cookie date format: " + sCookieExpires);
	    			// An unparsable date is logged to standard error, and the cookie is left out
	    			// of this request.
	    			bExpired = true;
	    		}
	    		// Check path
	    		if (!bExpired &&
                    (sCookiePath == null || 
                     sCookiePath.equals("/") || 
                     sUrlPath.startsWith(sCookiePath)))
	    		{
                    // Path matching is a plain prefix test, so path '/app' also matches URL path
                    // '/apple'.
                    if (sbCookieBuffer.length() > 0)
                        sbCookieBuffer.append(COOKIE_SEPARATOR);
                    sbCookieBuffer.append(sCookieName);
                    sbCookieBuffer.append(NAME_VALUE_SEPARATOR);                    
	    			sbCookieBuffer.append(sCookieValue);
                }
	    	}
		}
    	try {
    		MocaLog.getLog().logMessage(
   				"Cookies - setRequest: " + sbCookieBuffer.toString(),
					MocaLog.eMocaLogLevel.Everything);
    		
    		// The header is set even when the buffer is empty, which gives an empty Cookie value.
    		// URLConnection throws IllegalStateException once it is connected; that exception is
    		// rethrown as an IOException with the same message.
    		oConn.setRequestProperty(REQUEST_COOKIE_HEADER_PROP, sbCookieBuffer.toString());    		
    	} catch (IllegalStateException x) {
    		throw new IOException(x.getMessage());
    	}
    }

	/**
	 * Unlike setRequestCookies, it also accepts an empty path as matching any URL path.
	 */
	public static synchronized Hashtable getCookiesByDomainPath(String domainName, String sUrlPath) {
    	// Returns a new table of name to value for the host's unexpired cookies that match
    	// sUrlPath. Client cookies are not included, and an unknown domain gives an empty table.
    	// domainName must equal the host string exactly as saveResponseCookies stored it.
    	Date dtNow = new Date();
    	boolean bExpired = false;
    	
    	Hashtable	cookies = new Hashtable();
    	
		HashMap mapCookiesForDomain = (HashMap)s_mapDomainToCookies.get(domainName);
		
		if(mapCookiesForDomain != null) {
	    	Iterator itCookieNames = mapCookiesForDomain.keySet().iterator();
	    	while(itCookieNames.hasNext()) {
	    		String sCookieName = (String) itCookieNames.next();
	    		HashMap mapCookieFields = (HashMap) mapCookiesForDomain.get(sCookieName);

	    		String sCookieExpires = (String) mapCookieFields.get(COOKIE_FIELD_EXPIRES);
	    		String sCookiePath    = (String) mapCookieFields.get(COOKIE_FIELD_PATH);
	    		String sCookieValue   = (String) mapCookieFields.get(COOKIE_FIELD_VALUE);

	    		// Check expiration
	    		try {
	    			bExpired = (sCookieExpires != null
	    					&& dtNow.compareTo(s_oCookieDateFormat.parse(sCookieExpires)) > 0);
	    		} catch (ParseException e){
	    			System.err.println("Error parsing cookie date format: " + sCookieExpires);
	    			bExpired = true;
	    		}
	    		
	    		// Check path
	    		if (!bExpired &&
	                    (sCookiePath == null || 
	    	             sCookiePath.length() == 0 ||
	                     sCookiePath.equals("/") || 
	                     sUrlPath.startsWith(sCookiePath)))	    			
	    			cookies.put(sCookieName, sCookieValue);
	    	}
		}
    	
		return cookies;
	}
	
        /**
         * Only server cookies are cleared. The client cookie table is kept and is still sent on
         * the next request.
         */
        public static synchronized void resetCookieMap() throws IOException {
                MocaLog.getLog().logMessage(
                        "Cookies - resetCookieMap called", MocaLog.eMocaLogLevel.Normal);
                s_mapDomainToCookies.clear();
        }


    /**
     * Only the host is used, so the same host on different ports or schemes shares one cookie map.
     */
    private static String getDomain(URLConnection oConn) {
        return oConn.getURL().getHost();
    }

    	// Add cookie list provided by client
	public static synchronized void setClientCookies(Hashtable mapClientCookies)
	{
		// mapClientCookies must not be null, since size() is called on it first. At the end the
		// table itself becomes the client list, so later changes made by the caller affect the
		// requests that follow.
		MocaLog.getLog().logMessage(
				"Cookies - setClientCookies count: " + mapClientCookies.size(),
				MocaLog.eMocaLogLevel.Normal);
		
		// Loop over the included cookies
		Enumeration oClientCookieNames = mapClientCookies.keys();
		while (oClientCookieNames.hasMoreElements())
		{
			String sClientCookieName = (String)oClientCookieNames.nextElement();

			MocaLog.getLog().logMessage(
					"Cookies - setClientCookies recvd: " + sClientCookieName,
					MocaLog.eMocaLogLevel.Normal);
			
			// Try for a duplicate in server cookie list
			Iterator itDomains = s_mapDomainToCookies.keySet().iterator();
			// For each client name, every host's map is checked and its first case-insensitive
			// match is removed; the break below leaves only the inner loop.
			while (itDomains.hasNext())
			{
				String sMatchedServerCookieName = "";
				
				HashMap mapCookiesForDomain =
					(HashMap)s_mapDomainToCookies.get((String)itDomains.next());

				Iterator itDomainCookieNames = mapCookiesForDomain.keySet().iterator();
				while (itDomainCookieNames.hasNext())
				{
					String sServerCookieName =(String)itDomainCookieNames.next();
					
					if (sClientCookieName.equalsIgnoreCase(sServerCookieName))
					{
						MocaLog.getLog().logMessage(
								"Cookies - client cookie override: " + sServerCookieName,
								MocaLog.eMocaLogLevel.Normal);
						
						// Remove old value from server cookie list
						mapCookiesForDomain.remove(sServerCookieName);
						break;
					}
				}
			}
		}

		// Set client cookie list
		s_mapClientCookies = mapClientCookies;

	}
	
}
