package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.util.HTMLInputFilter;
import com.esri.commons.web.rest.HttpException;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Utilities dealing with requests.
 *
 */
public class RequestUtil {
    
    public final static String TOMCAT_DEFAULT_ENCODING = "";
    
    private static final String [] requestStrings = new String [] {
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        decode(""),
        };
    
    /**
     * General input validation to avoid malicious attacks (XSS).
     */
    public static HTMLInputFilter inputFilter = new HTMLInputFilter(false);
    
    /**
     * Gets the value of the header with the given header name, ignoring the case of the name.
     * @param header the header name without regard to the case of the characters
     * @return the header value, whose name matches the given name without regard to case, otherwise null. 
     */
    public static String getHeaderIgnoreCase(String header, HttpServletRequest request) {
        Enumeration<String> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            String headerValue = request.getHeader(headerName);
            if (headerName.equalsIgnoreCase(header) && !(headerValue.equals(""))){
                return headerValue.trim();
            }
            // certain requested headers may also be answered by alternate header names
            if (header.equalsIgnoreCase(requestStrings[8]) || header.equalsIgnoreCase(requestStrings[7])) {
                if (headerName.equalsIgnoreCase(requestStrings[10]) || headerName.equalsIgnoreCase(requestStrings[9])) {
                    return headerValue.trim();
                }
            }
        }
        return null;
    }
    
    /**
     * Gets the values of the parameter with the given parameter name, ignoring the case of the name.
     * @param paramName the parameter name without regard to the case of the characters
     * @return array of parameter values, whose name matches the given name without regard to case, otherwise null. 
     */
    public static String[] getParameterValuesIgnoreCase(String paramName, ServletRequest request) {
        String[] vals = null;
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()){
            String name = paramNames.nextElement();
            if (name.equalsIgnoreCase(paramName)) {
                vals = request.getParameterValues(name);
                // a single empty value is treated as no value
                if (vals.length==1 && vals[0].equals("")){
                    vals=null;
                }
                break;
            }
        }

        if(vals == null || vals.length <= 0){
            return null;
        }

        // split a single value on the separator
        if (vals.length == 1 && vals[0].contains(""))
        {
            vals = vals[0].split("");
        }
        
        // trim spaces
        for (int i=0; i<vals.length; i++){
            vals[i] = vals[i].trim();
        }
        return vals;
    }
    
    /**
    * Sets the request character encoding, then reads the parameter value whose name matches
    * the given name without regard to case; empty values are skipped.
    * @param paramName parameter name
    * @param request ServletRequest object that contains the client request
    * @return the trimmed parameter value, otherwise null
    */
    public static String getParameterIgnoreCase(String paramName, ServletRequest request){
        String lastNonNullParamMatch = null;
        try {
            request.setCharacterEncoding(requestStrings[0]);
        } catch (UnsupportedEncodingException e) {
            //ignore it.
        }
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String name = paramNames.nextElement();
            if (name.equalsIgnoreCase(paramName)
                    && !request.getParameter(name).equals("")) {
                lastNonNullParamMatch = request.getParameter(name).trim();
                break;
            }
            
        }
        return lastNonNullParamMatch;
    }

    /**
    * Sets the request character encoding, then reads the parameter value whose name matches
    * the given name without regard to case; empty values are allowed.
    * @param paramName parameter name
    * @param request ServletRequest object that contains the client request
    * @return the trimmed parameter value, otherwise null
    */
    public static String getParameterIgnoreCaseAllowEmptyString(String paramName, ServletRequest request){
        String lastNonNullParamMatch = null;
        try {
            request.setCharacterEncoding(requestStrings[1]);
        } catch (UnsupportedEncodingException e) {
            //ignore it.
        }
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String name = paramNames.nextElement();
            if (name.equalsIgnoreCase(paramName)) {
                lastNonNullParamMatch = request.getParameter(name).trim();
                break;
            }
        }
        return lastNonNullParamMatch;
    }
    
    /**
     * Simple low-level XSS sanitizer.
     * @param value text to sanitized. If null, no sanitation is applied.
     * @return sanitized text. In case of error, the incoming text with its HTML special characters escaped.
     */
    public static String xssSanitize(String value) {
        try {
            // Let me return null if null is coming in
            if (value == null) return value;
            return inputFilter.filter(value);
        } catch(Exception e) {
            return StringEscapeUtils.escapeHtml(value);
        }
    }
    
    /**
     * Validates that the required field is not null or is not the empty string.  If either case is true, 
     * a HttpException is thrown.
     * @param fieldName the name of the field 
     * @param fieldValue the field value
     * @param operation the operation being performed.  This value is used in the exception message thrown
     * when field value is null or empty.
     * @throws HttpException thrown if the field value is null or the empty string.
     */
    public static void validateRequiredField(String fieldName, String fieldValue, String operation) throws HttpException {
        if (fieldValue == null || (fieldValue != null && fieldValue.isEmpty())) {
            String message = fieldName + requestStrings[3] + operation + requestStrings[2];
            throw new HttpException(message);
        }
    }
    
    /**
     * Constructs a JSONObject conforming to the standard JSON response format; that is, it contains
     * the success flag, and if an error message is given it contains an error object holding that message. 
     * @param success the success flag
     * @param errorMsg the error description if <code>success</code> flag is false; should be null if success == true
     * @return the "success" type JSONObject.
     */
    public static JSONObject successJson(boolean success, String errorMsg) {
        JSONObject jsonObj = new JSONObject();
        jsonObj.put(requestStrings[4], success);
        if (errorMsg != null) {
            JSONObject errorObj = new JSONObject();
            errorObj.put(requestStrings[5], errorMsg);
            jsonObj.put(requestStrings[6], errorObj);
        }
        return jsonObj;
    }
    
    public static boolean isEmpty(String s) {
        if (s == null || s.trim().length() <= 0){
            return true;
        }
        return false;
        
    }
    
    /**
     * Determines whether the given array contains the given object.
     * @param array to search for object
     * @param find item to find; if null, false is returned immediately
     * @param ignorecase whether to compare without regard to case
     * @return true if object found, otherwise false
     */
    public static boolean arrayContains(String [] array, String find, boolean ignorecase) {
        if (array == null || find == null) return false;
        for (String item : array) {
            if (ignorecase) {
                if (find.equalsIgnoreCase(item)) return true;
            } else {
                if (find.equals(item)) return true;
            }
        }
        return false;
    }
    
    /**
     * Convenience method that converts a JSONArray to List. 
     * @param jsonArray the JSONArray; if null an empty List is returned
     * @return List of strings, or empty List
     */
    public static List<String> fromStringJsonArray(JSONArray jsonArray) {
        if (jsonArray == null) return Collections.emptyList();
        
        int length = jsonArray.length();
        List<String> stringList = new ArrayList<>();
        for (int i = 0; i<length; i++) {
            stringList.add( jsonArray.getString(i) );
        }
        return stringList;
    }

    // Reverses the XOR obfuscation of the stored string constants.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 38;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 74;
                    break;
                case 3:
                    mask = 54;
                    break;
                default:
                    mask = 87;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
    
}
