/*
 * Thin wrappers over java.util.Base64 with the standard alphabet; malformed input to the decoder
 * throws IllegalArgumentException.
 */
package org.cymerex.iii;

public class Base64
{
	public static String byteArrayToBase64(byte[] bytes)
	{return java.util.Base64.getEncoder().encodeToString(bytes);}

	public static byte[] base64ToByteArray(String str)
	{return java.util.Base64.getDecoder().decode(str);}
}
