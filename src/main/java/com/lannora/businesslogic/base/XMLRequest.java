/*
 * Sends one call to the server's request handler and hands back the decrypted reply. doSend builds
 * the request XML from the SettingsManager credentials, the params map and the serialized objects,
 * then encrypts and Base64-encodes it and posts it as a form field. The reply is read into memory,
 * decoded and decrypted into a stream for the deserializer, whose return code verifyReturnCode
 * checks.
 */
package com.lannora.businesslogic.base;

import android.util.Log;

import com.lannora.businesslogic.managers.SettingsManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;

public class XMLRequest extends ServerRequest {

	 /**
	  * Sent as the version form field with every request.
	  */
	 private final static String ENCRYPTION_VERSION = "1";
	 /**
	  * Its bytes in the default charset are used to encrypt requests and decrypt replies, so both
	  * ends must share it.
	  */
	 private final static String ENCRYPTION_KEY = "ENCRYPTION_KEY_PLACEHOLDER";
	
	// List of constants
	public static final short SUCCESS = 1;
	/**
	 * Return codes from the server; verifyReturnCode accepts only SUCCESS and NODATA.
	 */
	public static final short ACCOUNTCREATED = 2;
	public static final short INCORRECTPASSWORD = 700;
	public static final short EMAILNOTCONFIRMED = 701;
	public static final short INCORRECTREQUEST = 702;
	public static final short INCORRECTUSERNAME = 703;
	public static final short METHODNOTFOUND = 704;
	public static final short NODATA = 705;
	public static final short LOGINFAILED = 706;
	public static final short NOTENOUGHRIGHTS = 707;
	public static final short METHODFAILED = 708;

	/**
	 * Serialized without a Context into the request's objects element.
	 */
	public Vector<BaseObject> objects = new Vector<BaseObject>();
	/**
	 * Sent as key/value pairs in the params element.
	 */
	public HashMap<String, String> params = new HashMap<String, String>();

	private String TAG = "XMLOBJECT";

	public XMLRequest(Deserializer aDeserializer, String aObjectName, String aMethodName) {

		super();
		// Appended to the base URL set by the superclass constructor, so super() must run first.
		this.url += "/RequestHandler.ashx";
		this.deserializer = aDeserializer;
		this.methodName = aMethodName;
		this.objectName = aObjectName;
	}

	@Override
	protected InputStream doSend() throws Exception {
		// Create post
		this.createConnection();
		HttpPost httppost = new HttpPost(this.url);

		// Add name/value pairs
		ArrayList<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
		nvps.add(new BasicNameValuePair("version", ENCRYPTION_VERSION));
		nvps.add(new BasicNameValuePair("xml", buildEncryptedXML()));

		// Set our nvps
		httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));

		// Execute server request
		try {
			// A first IOException triggers one retry on a reset connection; a second failure
			// propagates to the caller.
			this.response = this.httpClient.execute(httppost);
		} catch (IOException e) {
			// Retry once on a fresh connection
			this.resetConnection();
			this.response = this.httpClient.execute(httppost);
		}

		HttpEntity entity = this.response.getEntity();
		System.out.println("ContentLength:" + entity.getContentLength());

		// Read return values
		InputStream input = entity.getContent();
		byte[] buffer = new byte[1024];
		// The length is -1 when the server does not send it (e.g. chunked); the buffer grows as needed.
		ByteArrayBuffer result = new ByteArrayBuffer((int) Math.max(entity.getContentLength(), 0));

		while (true) {
			int length = input.read(buffer);

			if (length == -1) {
				input.close();
				break;
			}

			result.append(buffer, 0, length);
		}

		// Clean up
		this.response = null;
		System.gc();

		// Returns null when decoding or decryption fails.
		return decryptXML(result.toByteArray());
	}
	
	private String encryptXML(String inputString){
		
		String encryptedString = "";
		try {
			// The XML is encoded in the default charset before encryption; on any failure an empty
			// string is returned and sent.
			byte[] requestXMLCipher = Cryptor.encrypt(ENCRYPTION_KEY.getBytes(), inputString.getBytes());

			//base64 encode it
			byte[] requestXMLBase = Base64.encodeBytesToBytes(requestXMLCipher);
			encryptedString = new String(requestXMLBase);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return encryptedString;
	}

	@Override
	protected boolean verifyReturnCode(int returnCode) {
		// NODATA counts as success, so an empty result is not treated as an error.
		return returnCode == SUCCESS || returnCode == NODATA;
	}
	
	private InputStream decryptXML(byte[] input)
	{
		try {
			byte[] decodedResponse = Base64.decode(input);
			
            // Clean up
            input = null;
            System.gc();

	        //decrypt it
	        byte[] decryptReponse = Cryptor.decrypt(ENCRYPTION_KEY.getBytes(), decodedResponse);
	        
	        // Clean up
	        decodedResponse = null;
	        System.gc();

	        // Each byte is logged as one char, so non-ASCII text shows as several characters.
	        if(SettingsManager.getSharedObject().isTesting)
	        {
		        StringBuilder b = new StringBuilder(decryptReponse.length);
		        for (byte yourByte : decryptReponse) {
		          b.append((char) yourByte);
		        }
		
		        Log.d(TAG, b.toString());
	        }
	        
			return new ByteArrayInputStream(decryptReponse);

		} catch (Exception e) {
			e.printStackTrace();
		}
        return null;
	}
	
	private String buildEncryptedXML()
	{		
		// Email and password are escaped; udId, appId, bundle, objectName and methodName are
		// inserted as they are. String.format writes a null argument as "null".
		String requestTemplate = "<xml><email>%s</email><pw>%s</pw><udid>%s</udid><appid>%s</appid><bundle>%s</bundle><objectName>%s</objectName><method>%s</method><params>%s</params><objects>%s</objects></xml>";

		
		StringBuilder paramString = new StringBuilder();
		// HashMap order is unspecified, so params may appear in any order.
		Iterator<Map.Entry<String, String>> it  = this.params.entrySet().iterator();
		while(it.hasNext())
		{
			Map.Entry<String, String> entry = it.next();
			// Keys and values are escaped as XML text.
			paramString.append("<param><key>" + escape(entry.getKey()) + "</key><value>" + escape(entry.getValue()) + "</value></param>");
		}
		
		StringBuilder objectString = new StringBuilder();
		for (Iterator<BaseObject> iterator = this.objects.iterator(); iterator.hasNext();) {
			BaseObject object = iterator.next();

			objectString.append(object.serialize(null));
		}
		
		
		 String requestXML = String.format(requestTemplate, 
				 escape(SettingsManager.getSharedObject().email),
				 escape(SettingsManager.getSharedObject().password),
				 SettingsManager.getSharedObject().udId,
				 SettingsManager.getSharedObject().appId,
				 SettingsManager.getSharedObject().bundle,
				 this.objectName,
				 this.methodName,
				 paramString,
				 objectString);


		 
		 if(SettingsManager.getSharedObject().isTesting)
		 {
			 Log.d("XMLOBJECT", "Sending");
			 Log.d("XMLOBJECT", url);
			 // Keep the password out of the log
			 Log.d("XMLOBJECT", requestXML.replace("<pw>" + escape(SettingsManager.getSharedObject().password) + "</pw>", "<pw>***</pw>"));
		 } 
		 
		return encryptXML(requestXML);
	}

	/** The text as XML character data; null stays null (formatted as "null", as before). */
	private static String escape(String text)
	{
		// & is replaced first so the & in entities added later is not escaped again: "a<b" becomes
		// "a&lt;b", not "a&amp;lt;b".
		return text == null ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}


}
