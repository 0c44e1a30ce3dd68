/*
 * Sends HTTP GET, form POST and multipart POST requests and turns JSON error replies into
 * exceptions. Each request method builds a fresh Apache client through createClient, adds proxy
 * settings from system properties with applyProxySettings, and runs the request. A reply with any
 * status other than 200 is treated as a failure. Otherwise the whole body is copied into memory
 * and the client's connection manager is shut down in a finally block. String literals come from a
 * table that is decoded once when the class loads and is then read by fixed index.
 */
package com.esri.arcgis.portal.admin.core.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.StreamUtil;
import com.esri.commons.web.rest.HttpException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.SystemDefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP Client based utility class allowing to perform specialized get/post operations.
 * 
 */
public class HttpClient {
	/**
	 * Holds the decoded literals: encoding names, message fragments, JSON keys, request parameter
	 * names and system property names. Code reads entries by position up to index 47, so entries
	 * must keep their order.
	 */
	private final static String[] STRINGS;

	static {
		// Has seven rows of seven entries, 49 in all, which covers every index read below.
		String[] encoded = {
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", "",
			"", "", "", "", "", "", ""
		};
		// Each decoded value goes to the same index as its masked source, so the two arrays line
		// up.
		STRINGS = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
			STRINGS[i] = decode(encoded[i]);
	}
	
    /**
     * In milliseconds. Only postFiles applies it, as a parameter on the request.
     */
    public static final int CONNECTION_TIMEOUT=5000;//5 sec

	/**
	 * Reverses the XOR masking applied to the string table.
	 */
	private static String decode(String s) {
		// Each character is XORed with a mask chosen by its position modulo 5, so the five masks
		// repeat every five characters. For example, index 6 gives 6 % 5 = 1 and uses 72. XOR
		// undoes itself, so the same masks restore the text, and an empty input returns an empty
		// string.
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
			case 0:
				mask = 55;
				break;
			case 1:
				mask = 72;
				break;
			case 2:
				mask = 68;
				break;
			case 3:
				mask = 65;
				break;
			default:
				mask = 109;
				break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning returns the canonical String instance for equal content.
		return new String(chars).intern();
	}

	/**
	 * Returns null in three cases: the tested key is absent, the error code is zero or missing, or
	 * reading the nested object throws. Presence is tested with one table key while the object is
	 * read with another. A failed read lands in the catch block, which returns null.
	 */
	public static HttpException getHttpException(JSONObject jsonRespObj) {
			int code;			
			String referer =null,message;
			try {
			if (!jsonRespObj.has(STRINGS[5]))
				return null;

			JSONObject errorObj = jsonRespObj.getJSONObject(STRINGS[7]);
			// optInt yields 0 for a missing code, and the check below turns that into a null
			// result.
			code = errorObj.optInt(STRINGS[4]);
			message = errorObj.optString(STRINGS[8]);
			referer = errorObj.optString(STRINGS[9]);
			if (message == null)
				message = STRINGS[6];
			
			if (code ==0)
				return null;
			
		    // The referer is passed as the only element of a one-element array.
		    return new HttpException(code,message,null,new String[]{referer});
			}
			catch (Exception ex){
				return null;
			}
	}
	
	  /**
     * Performs an HTTP GET on the URL with the given query parameters and headers.
     * 
     * @param url URL
     * @param parameters parameter dictionary
     * @param headers request headers
     * @return Operation result
     */
    public static InputStream get(String url, Map<String, String> parameters, Map<String, String> headers) {
    	 // Declared outside the try so that the finally block can shut it down.
    	 DefaultHttpClient httpclient=null;
        try {
        	
        	
        	httpclient = HttpClient.createClient(url);
            String paramString = "";

            if (parameters != null) {
                for (String key : parameters.keySet()) {
                    // Each key and value is URL-encoded and appended in the map's iteration order.
                    paramString += URLEncoder.encode(key, STRINGS[1]) + "" + URLEncoder.encode(parameters.get(key), STRINGS[2]) + "";
                }
            }

            // The final URL, including the query, is also what appears in the error message below.
            url += "" + paramString;
            HttpGet httpget = new HttpGet(url);
            if (headers != null) {
                for (String key : headers.keySet()) {
                    httpget.setHeader(key, headers.get(key));
                }
            }
          
			HttpClient.applyProxySettings(httpclient, httpget); 
            HttpResponse response = httpclient.execute(httpget);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only an exact 200 is accepted, so other 2xx codes also raise an error, which the
            // catch block wraps.
            if (statusCode != 200) {
            	 throw new Exception(STRINGS[3] + statusCode + STRINGS[0] + url);
            }
           
            //byte is to capture output to avoid premature close of original stream 
            byte[] b= StreamUtil.readBytesFromStream(response.getEntity().getContent());
            // The body is copied before the finally block shuts down the connection manager, which
            // would otherwise close the stream the caller reads.
            return new ByteArrayInputStream(b);
        } catch (Exception e) {
        	
        	// Wrapping lets get declare no checked exceptions; the cause is kept.
        	throw new RuntimeException(e);
		}
        finally {
        	// Each call creates its own client, so each call must release its connections here.
        	try {//shutdown open connections
        		if( httpclient!=null)
        			httpclient.getConnectionManager().shutdown();
        		
			}catch(Exception e) {throw e;}
        }
    }

    public static InputStream postFiles(String url, Map<String, String> filesToPost, Map<String, String> props, Map<String, String> headers) throws Exception {
    	 DefaultHttpClient httpclient=null;
        try {
        	// A null map is replaced here. When a non-null map lacks the default key, the put
        	// below writes into the caller's map.
        	if (props == null)
            	props = new HashMap<String, String>();
            
            if (! props.containsKey(""))
            	props.put("", STRINGS[33]);
           
            httpclient = HttpClient.createClient(url);

            HttpPost httppost = new HttpPost(url);

            if (headers != null) {
                for (String key : headers.keySet()) {
                    httppost.setHeader(key, headers.get(key));
                }
            }
            
            
            HttpClient.applyProxySettings(httpclient, httppost); 
            httppost.getParams().setParameter(STRINGS[32], CONNECTION_TIMEOUT);
          
            MultipartEntity mpEntity = new MultipartEntity();
                        
            // Each value is taken as a file path, and the file is attached under its key.
            if (filesToPost != null) {
                for (String key : filesToPost.keySet()) {
                    String filePath = filesToPost.get(key);
                    mpEntity.addPart(key, new FileBody(new File(filePath)));
                }
            }

            // props cannot be null at this point, because a null map was replaced above.
            if (props != null) {
                for (String key : props.keySet()) {
                    mpEntity.addPart(key, new StringBody(props.get(key)));
                }
            }

            httppost.setEntity(mpEntity);
            HttpResponse response=null;
            response = httpclient.execute(httppost);
            int statusCode=response.getStatusLine().getStatusCode();
            if ( statusCode!=200) {
            	throw new Exception(STRINGS[31] + statusCode + STRINGS[34] + url);
            }
         
          //byte is to capture output to avoid premature close of original stream 
            
            byte[] b=StreamUtil.readBytesFromStream(response.getEntity().getContent());
            return new ByteArrayInputStream(b);        
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        finally {
			if( httpclient!=null)
				httpclient.getConnectionManager().shutdown();
		}

    }

    public static InputStream post(String url, Map<String, String> parameters, Map<String, String> headers) {
    	 DefaultHttpClient httpclient=null;
        try {
           
            httpclient = HttpClient.createClient(url);
            HttpPost httppost = new HttpPost(url);

            if (headers != null) {
                for (String key : headers.keySet()) {
                    httppost.setHeader(key, headers.get(key));
                }
            }

			HttpClient.applyProxySettings(httpclient, httppost); 	
			
			
            // The form entity is set only when parameters are given, so a null map sends a POST
            // with no body.
            List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
            if(parameters != null){               
                    for (String key : parameters.keySet()) {
                        nameValuePairs.add(new BasicNameValuePair(key, parameters.get(key)));
                }  
                    
                    httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, STRINGS[36]));
            }
           
            HttpResponse response = httpclient.execute(httppost);
            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
            	 throw new Exception(STRINGS[37] + statusCode + STRINGS[35] + url);
            }
            
           //byte is to capture output to avoid premature close of original stream 
            byte[] b=StreamUtil.readBytesFromStream(response.getEntity().getContent());
            return new ByteArrayInputStream(b);  
        } catch (Exception e) {
        	
        	throw new RuntimeException(e);
		}
		
		finally {
			try {
				if( httpclient!=null)
					httpclient.getConnectionManager().shutdown();
			}catch(Exception e) {throw e;}
			
		}
    }

   /**
    * Returns false for a null URL or when any step throws. For the protocol matched at the table
    * check, opening a plain URLConnection is enough. Any other protocol goes through the Apache
    * client. Any received reply counts as alive, whatever its status code.
    */
   public static boolean isURLAlive(String urlStr)
   {
	   if (urlStr==null) return false;
	   
	   boolean bIsUp=false;
	   HttpGet request=null;
	   DefaultHttpClient client=null;
	   try
	   {
		   URL end=new URL(urlStr);
		   
		   if (end.getProtocol().toLowerCase().equals(STRINGS[30]))
		   {
			   URLConnection conn = end.openConnection();
			    conn.connect();
			    bIsUp=true;
			    return bIsUp;
		   }
		   
			request=new HttpGet(urlStr);
			client= HttpClient.createClient(urlStr);
			HttpClient.applyProxySettings(client, request); 		

			HttpResponse response = null;
			response=client.execute(request);
			response.getEntity();
			bIsUp=true;
	   }
	   catch (Exception e)
	   {
		   // Aborting releases the request before the finally block shuts down the client.
		   try {if (request!=null) request.abort();}catch(Exception e1){throw e1;}
	   }
	   finally {
			try {if (client!=null) client.getConnectionManager().shutdown();
			}catch(Exception e) {throw e;}
	   }
	   return bIsUp;
   }
 
   /**
    * Checks up to three reply shapes. A status string equal to a table value is one, a false
    * boolean flag is another, and a nested error object is the third. The first match throws an
    * exception whose text contains the url. JSON read errors are caught too, stored, and rethrown
    * unchanged from the finally block. If no check matches, the method returns normally.
    */
   public static void assertResponseSuccess(JSONObject jsonRespObj,String url) throws Exception
   {
	   
	   int i=0;
	   Exception ex1=null;
	   
	    try {
		   if (jsonRespObj.has(STRINGS[20]))
		   {
			   if (jsonRespObj.getString(STRINGS[10]).equalsIgnoreCase(STRINGS[23]))
			   {
				   StringBuilder buf=new StringBuilder();
						 buf.append(STRINGS[16]);
				   JSONArray arr=jsonRespObj.optJSONArray(STRINGS[24]);
				   if (arr !=null)
					{
						// When the array exists, the default text is dropped and the elements are
						// joined with no separator. For example, the array ["a","b"] gives "ab".
						buf =new StringBuilder();
						for (i=0;i<arr.length();i++)
						{
							buf.append(arr.get(i));
						}
					
					} 
				   throw new Exception(STRINGS[21]+ url + STRINGS[28]+ buf.toString());
			   }
		   }
		   else if (jsonRespObj.has(STRINGS[25]))
		   {
			   if (jsonRespObj.getBoolean(STRINGS[26])==false)
			   {
				   
				   StringBuilder buf=new StringBuilder();
					 buf.append(STRINGS[11]);
			   JSONArray arr=jsonRespObj.optJSONArray(STRINGS[22]);
			   if (arr !=null)
				{
					buf =new StringBuilder();
					for (i=0;i<arr.length();i++)
					{
						buf.append(arr.get(i));
					}
				
				} 
			   throw new Exception(STRINGS[17]+ url + STRINGS[12]+ buf.toString());
			   }
			  
		   }
			
		// Runs only when neither earlier check has thrown, and is tested independently of them.
		if (jsonRespObj.has(STRINGS[29]))
		{
		   JSONObject errorObj = jsonRespObj.getJSONObject(STRINGS[27]);
		   String message = errorObj.optString(STRINGS[13]);
		   String details =errorObj.optString(STRINGS[18]);
		   
		   // Message and details are joined with one space.
		   message=message+" "+details;
		   
		   if (message ==null)
			   message=STRINGS[14];
		   throw new Exception(STRINGS[15]+url+STRINGS[19]+message);
		}
	}catch (Exception ex)
	{
		ex1=ex;
	}
	   
	   finally {
		   if (ex1!=null) throw ex1;
	   }
   }
   
   /**
    * Does nothing unless the host property is set. When it is set, the port property is parsed as
    * an integer, so a missing or non-numeric port makes parseInt throw. A user name property adds
    * two things: credentials registered for any scope, and an authorization header set directly on
    * the request.
    */
   private static void applyProxySettings(DefaultHttpClient httpclient, HttpRequest request)
   {
	   	String proxyHost = System.getProperty(STRINGS[40]);
		String proxyPort = System.getProperty(STRINGS[43]);
		
		if ( proxyHost!=null) {
			HttpHost proxy = new HttpHost(proxyHost, Integer.parseInt(proxyPort)); 
			httpclient.getParams().setParameter(STRINGS[44],proxy);
			
			  String name=System.getProperty(STRINGS[42]); 
			  String pass=System.getProperty(STRINGS[45]);
			  
			  if (name !=null) {
				   httpclient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(name, pass));
				   
			 	   // The name and password are concatenated, encoded as Base64 and put after the
			 	   // table prefix in the header value.
			 	   String encoded= Base64.encodeBase64String((name+""+pass).getBytes());
												
				   request.setHeader(STRINGS[39], STRINGS[41] + encoded);
			  }
		}
   }
    /**
     * One protocol, matched case-insensitively, gets a DefaultHttpClient with the scheme from
     * createScheme. Every other protocol gets a SystemDefaultHttpClient. That client uses a
     * LenientSslSocketFactory over the default SSLContext with the browser-compatible hostname
     * verifier.
     */
    private static DefaultHttpClient createClient(String sURL) throws Exception {
    	URL oURL = new URL(sURL);
    	DefaultHttpClient httpclient= null;
    	if(oURL.getProtocol().equalsIgnoreCase(STRINGS[46])){
    		httpclient = new DefaultHttpClient();
    		httpclient.getConnectionManager().getSchemeRegistry().register(createScheme(oURL));
    	}else{
    		SSLContext sslContext = SSLContext.getDefault();
    		LenientSslSocketFactory sf = new LenientSslSocketFactory(sslContext, SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
    		
    		int nPort = 0;
    		try {
    			nPort = (oURL.getPort() != -1) ? oURL.getPort() : oURL.getDefaultPort(); 
    		}catch(Exception e) {throw e;} 
    		
    		Scheme scheme = new Scheme(STRINGS[47], nPort, sf);
    		httpclient = new SystemDefaultHttpClient();
    		httpclient.getConnectionManager().getSchemeRegistry().register(scheme);
    	}
    	return httpclient;
    }
	
    /**
     * Builds a Scheme on the default SSLContext, bound to the URL's explicit port or to the
     * protocol's default port.
     */
    private static Scheme createScheme(URL oURL) throws NoSuchAlgorithmException {
    	SSLContext sslcontext = SSLContext.getDefault();
		SslContextSocketFactory sf = new SslContextSocketFactory(sslcontext);
		
		int nPort = (oURL.getPort() != -1) ? oURL.getPort() : oURL.getDefaultPort(); 
		
		return new Scheme(STRINGS[38], nPort, sf);    	
    }
}
