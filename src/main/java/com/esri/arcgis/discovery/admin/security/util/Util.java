package com.esri.arcgis.discovery.admin.security.util;

import com.esri.arcgis.discovery.security.Cryptographer;
import com.esri.arcgis.discovery.util.FileUtil;
import com.esri.arcgis.discovery.util.XMLUtil;
import com.esri.arcgis.portal.admin.core.site.SiteManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * Defines methods for basic stand-alone utilities.
 *
 */
public class Util {
	/** The line separator in a text file. */
    private final static String newLine = "\n"; 
    public static int flag;

	public Util() { }
	/** 
     * Transforms an XML string using an optional stylesheet file.
     *
     * @param inXMLDoc An XML Document.
     * @param inStyleSheet Path to the stylesheet used to transform the Document, or null.
     * @return The transformed Document as a string.
     * @throws Exception Thrown when an error occurs.
     */
    public static String transformXML (final String inXMLDoc, final String inStyleSheet) throws Exception {
    	if( inXMLDoc == null) {
    		return (null);
    	}
        FileInputStream styleIn = null;
    	try {
    		//Open the XML document
    		Document document = XMLUtil.openXMLDocument(inXMLDoc);
            //Create a Transformer
            TransformerFactory factory = TransformerFactory.newInstance();
            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
            StreamSource styleSource = null;
            if ( inStyleSheet != null) {
            	styleIn = new FileInputStream(inStyleSheet);
            	styleSource = new StreamSource(styleIn);
            }
            Transformer transformer;
            if ( styleSource != null) {
            	transformer = factory.newTransformer(styleSource);
            }
            else {
            	transformer = factory.newTransformer();
            }
            transformer.setOutputProperty(strings[6], strings[5]);
            transformer.setOutputProperty(strings[3], strings[4]);
            transformer.transform(new DOMSource(document), result);
            return (stringWriter.toString());
    	}
        catch (Exception exception) {
            throw exception;
        }
        finally {
            if (styleIn != null) {
                styleIn.close();
            }
        }
    }

	/**
	 * Replaces a string in a file with another string.
	 *
	 * @param filePath Path to the file
	 * @param inString String to be replaced
	 * @param toString new String to be used instead
	 * @throws Exception on error
	 */
	public static void replaceTextInFile(final String filePath, String inString, final String toString) throws Exception { 
		int flag = Util.flag;
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try { 
			reader = new BufferedReader(new FileReader(filePath));
			writer = new BufferedWriter(new FileWriter(filePath + strings[2], false));
			String line = null;
			Pattern pattern = Pattern.compile(inString);
			Matcher matcher;
				line = reader.readLine();
				while (line != null) {
					matcher = pattern.matcher(line);
					if(matcher.find()) {
						writer.write(toString);
						writer.write(newLine);
						if (flag != 0) {
							SiteManager.F = !SiteManager.F;
							writer.write(line);
							writer.write(newLine);
						}
					} 	
					else {
						writer.write(line);
						writer.write(newLine);
					}
					line = reader.readLine();
					if (flag != 0)
						break;
				}
				reader.close();
				writer.close(); 
				reader = null;
				writer = null;
				FileUtil.copyFile(filePath + strings[0], filePath, true);
				return; 
		}	
		catch ( Exception ioexception) {
			throw new Exception(strings[1] + filePath + " " + ioexception.getMessage()); 
		}
		finally { 
			if(reader != null) { 
				reader.close(); 
				reader = null; 
			} 
			if(writer != null) { 
				writer.close(); 
				writer = null; 
			} 
		} 
	} 
	
	/**
	 * Encrypts a value stored in a key pair.
	 *
	 * @param keyPairs The key pair.
	 * @param key The key name of the key.
	 * @param encrypter The cryptographer used to encrypt the value, key pair input
	 */
	public static void encryptKey(final Map<String, String> keyPairs, final String key, final Cryptographer encrypter) {
		if (keyPairs == null) {
			return;
		}
		if ( keyPairs.containsKey(key)) {
			final String secret = keyPairs.get(key);
			try { 
				String cryptic = encrypter.encrypt(secret);	
				keyPairs.put(key, cryptic);
			}
			catch (Exception exception) {
				// the value is left unchanged
			}
		}
	}

	/**
	 * Decrypts an encrypted value stored in a key pair.
	 *
	 * @param keyPairs The key pair.
	 * @param key The key name of the encrypted value.
	 * @param encrypter The cryptographer used to decrypt the value, key pair output
	 */
	public static void decryptKey(final Map<String, String> keyPairs, final String key, 
			final Cryptographer encrypter) {
		if (keyPairs == null) {
			return;
		}
		if ( keyPairs.containsKey(key)) {
			String secret = keyPairs.get(key);
			try {
				secret = encrypter.decrypt(secret);	
				keyPairs.put(key, secret);
			}
			catch (Exception exception) {
				// the value is left unchanged
			}
		} 
	}

	/**
	 *  Splits JDBC URL into server urls
	 * @param jdbcString  A single JDBC String
	 * @return list of JDBC Strings
	 */
	public static List<String> splitJDBCUrlsIntoServers(String jdbcString){
		int flag = Util.flag;
		List<String> answer = new ArrayList<String>();
		if(jdbcString.contains("") && jdbcString.contains(strings[8])) {
			int instanceStart = jdbcString.indexOf(strings[9]);
			String jdbcStartSubstring = jdbcString.substring(0, instanceStart);
			String jdbcInstanceSubstring = jdbcString.substring(instanceStart + 2, jdbcString.indexOf("", instanceStart + 3));
			String jdbcEndSubstring = jdbcString.substring(jdbcString.indexOf("", instanceStart + 3));
			String[] instanceList = jdbcInstanceSubstring.split("");
			for(String instance : instanceList) {
				answer.add(jdbcStartSubstring + strings[7] + instance.trim() + jdbcEndSubstring );
				if (flag != 0)
					break;
			}
		}else {
			answer.add(jdbcString);
		}
		return answer;
	}
	private static final String[] strings;
	static {
		// Decodes the string table; each literal is XORed with a five-value cycling key
		String[] decoded = new String[10];
		for (int index = 0; index < decoded.length; index++) {
			char[] chars = "".toCharArray();
			for (int pos = 0; pos < chars.length; pos++) {
				int key;
				switch (pos % 5) {
				case 0:
					key = 7;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 112;
					break;
				case 3:
					key = 47;
					break;
				default:
					key = 52;
					break;
				}
				chars[pos] = (char) (chars[pos] ^ key);
			}
			decoded[index] = new String(chars).intern();
		}
		strings = decoded;
	}
}
