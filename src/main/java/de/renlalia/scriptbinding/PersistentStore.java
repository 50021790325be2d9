package de.renlalia.scriptbinding;

import android.content.Context;
import android.content.SharedPreferences;

import de.renlalia.app.MainActivity;
import de.renlalia.util.Base64;
import de.renlalia.util.Util;
import de.renlalia.util.XMLUtils;

import java.io.StringReader;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * @class PersistentStore
 *
 * This is a wrapper class for the android shared preferences.
 */
public class PersistentStore extends ScriptableObject implements Scriptable {

	/**
	 * for serialize 
	 */
	private static final long serialVersionUID = -8903845941367163820L;

	/**
	 * ivSharedPreferences file instance of the shared preferences
	 */
	private SharedPreferences ivSharedPreferences;

	/**
	 * ivCipher instance of class javax.crypto.Cipher
	 */
	private Cipher ivCipher;

	/**
	 * NAME2 second part of the key source
	 */
	private String NAME2 = "KEY_PART_PLACEHOLDER";

	/**
	 * documentBuilderFactory private XML document builder factory
	 */
	private DocumentBuilderFactory ivDocumentBuilderFactory = DocumentBuilderFactory.newInstance();

	/**
	 * Returns the name of the used by the prototype
	 * @return PersistentStore
	 */
	public String getClassName() {
		return "PersistentStore";
	}

	/**
	 * Initialize all neccessary values
	 * @param aContext the current context
	 * @throws Exception
	 */
	public void init(Context aContext) throws Exception {
		// init must run before any other method, because the cipher and the preferences stay null
		// until then.
		ivCipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		ivSharedPreferences = aContext.getSharedPreferences("data", Context.MODE_PRIVATE);
	}

	/**
	 * Encrypts a string using a cipher instance
	 * @param aStringToEncrypt the string witch should be encrypted
	 * @return the encrypted string base64 encoded
	 * @throws Exception throws an exception
	 */
	private String encryptString(String aStringToEncrypt) throws Exception {
		// The key is rebuilt on every call from MainActivity.NAME1 followed by NAME2, passed
		// through Util.getMD5. Changing either part makes every stored entry unreadable.
		ivCipher.init(Cipher.ENCRYPT_MODE,
		        new SecretKeySpec(Util.getMD5((new StringBuilder(String.valueOf(MainActivity.NAME1)))
		                .append(NAME2).toString()).getBytes(), "AES"));
		String result = Base64.encodeBytes(ivCipher.doFinal(aStringToEncrypt.getBytes()));
		return result;
	}

	/**
	 * Converts the given string to a usable information
	 * @param aStringToDecrypt the encrypted string witch should be processed
	 * @return a string with data, or null if decrypting fails or the entry has expired.
	 */
	private String decryptString(String aStringToDecrypt) {
		try {
			// decrypt data
			ivCipher.init(Cipher.DECRYPT_MODE,
			        new SecretKeySpec(Util.getMD5((new StringBuilder(String.valueOf(MainActivity.NAME1)))
			                .append(NAME2).toString()).getBytes(), "AES"));
			byte[] cipherText = Base64.decode(aStringToDecrypt);
			byte[] plaintext = ivCipher.doFinal(cipherText);
			String xmlString = new String(plaintext);
			if ((xmlString != null) && (xmlString.length() > 0)) {
				// some initializations
				DocumentBuilder builder = ivDocumentBuilderFactory.newDocumentBuilder();

				// read data in
				StringReader reader = new StringReader(xmlString);
				InputSource inputSource = new InputSource(reader);

				// A missing created or lifetime element counts as 0.
				long created = 0, lifetime = 0;
				String data = null;
				Document doc = builder.parse(inputSource);
				Node rootNode = doc.getFirstChild();
				Node node = XMLUtils.getNodeElementByName(rootNode, "created");
				if (node != null) {
					created = XMLUtils.getLongFromNodeValue(node);
				}
				node = XMLUtils.getNodeElementByName(rootNode, "lifetime");
				if (node != null) {
					lifetime = XMLUtils.getLongFromNodeValue(node);
				}
				node = XMLUtils.getNodeElementByName(rootNode, "data");
				if (node != null) {
					String data1 = XMLUtils.getStringFromNodeValue(node);
					// The value was stored as Base64, so characters such as < or & in it cannot
					// break the entry XML.
					data = new String(Base64.decode(data1));
				}
				// Times are in seconds. A lifetime of 0 never expires. Otherwise an entry with
				// created 1000 and lifetime 60 can be read until second 1060.
				if (((created + lifetime) > (new Date().getTime() / 1000)) || (lifetime == 0)) {
					// all ok, return data
					return data;
				}
			}
		} catch (Exception e) {
		}
		// Any failure while decoding, decrypting or parsing ends here as null, the same result as
		// an expired entry.
		return null;
	}

	/**
	 * Returns whether data is stored for a key
	 * @param aKey key
	 * @return true if element is available
	 */
	public boolean jsFunction_isElementAvailable(String aKey) {
		// The check decrypts the entry, so expired or unreadable entries count as unavailable.
		return (jsFunction_getStringElement(aKey) != null);
	}

	/**
	 * Stores a given string
	 * @param aKey key for which the string should be stored
	 * @param aValue string value to store
	 * @param aLifetime life time of the value
	 * @throws Exception throws a exception
	 */
	public void jsFunction_saveStringElement(String aKey, String aValue, String aLifetime) throws Exception {
		String stringToEncrypt = "<entry>\n";
		stringToEncrypt = (new StringBuilder(String.valueOf(stringToEncrypt))).append("<created>")
		        .append(new Date().getTime() / 1000).append("</created>\n").toString();
		stringToEncrypt = (new StringBuilder(String.valueOf(stringToEncrypt)))
		        .append("<lifetime>").append(aLifetime).append("</lifetime>\n").toString();
		stringToEncrypt = (new StringBuilder(String.valueOf(stringToEncrypt)))
		        .append("<data>").append(Base64.encodeBytes(aValue.getBytes())).append("</data>\n").toString();
		stringToEncrypt = (new StringBuilder(String.valueOf(stringToEncrypt))).append("</entry>").toString();

		SharedPreferences.Editor editor = ivSharedPreferences.edit();
		String encryptedString = encryptString(stringToEncrypt);
		editor.putString(aKey, encryptedString);
		// commit writes synchronously, so the entry is stored before this method returns.
		editor.commit();
	}

	/**
	 * Returns the stored string for a given key
	 * @param aKey key value
	 * @return the stored string if it exists and is still valid, else null
	 */
	public String jsFunction_getStringElement(String aKey) {
		// A missing key is read as an empty string rather than null.
		String cryptedString = ivSharedPreferences.getString(aKey, "");
		String decryptedString = decryptString(cryptedString);
		return decryptedString;
	}

}
