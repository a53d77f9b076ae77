/*
 * Encrypts and decrypts whole messages with AES in CBC mode under one fixed key and IV, turning
 * any checked crypto exception into an undeclared throw.
 */
package org.cymerex.iii;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

//the cipher of the request protocol and of the local user.db and right.cache: the DRM server holds the same key and IV
public class Crypto
{
	/**
	 * A 16-byte key, so the cipher is AES-128.
	 */
	private static final byte[] rqstKey = new byte[]{(byte) 0xBF, (byte) 0xCC, (byte) 0xAE, (byte) 0x85, 0x5D, (byte) 0x81, (byte) 0xB4, (byte) 0x8B, 0x11, (byte) 0x82, 0x24, 0x1D, (byte) 0xBA, (byte) 0xB7, 0x08, 0x4F};
	private static final byte[] rqstIV = new byte[]{(byte) 0xD3, 0x3D, (byte) 0xC6, (byte) 0xCF, (byte) 0xB5, (byte) 0xE0, (byte) 0xAC, 0x53, 0x4D, (byte) 0xBA, 0x73, 0x08, 0x7E, 0x5C, 0x43, 0x54};

	public static byte[] EncryptRqstMsg(byte[] msg)
	{return rqstCipher(Cipher.ENCRYPT_MODE, msg);}

	public static byte[] DecryptRqstMsg(byte[] msg)
	{return rqstCipher(Cipher.DECRYPT_MODE, msg);}

	private static byte[] rqstCipher(int mode, byte[] msg)
	{
		try
		{
			// PKCS5 padding pads the output to a multiple of 16 bytes; decrypting bytes that were
			// not made this way throws, and the exception reaches the caller unchecked.
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(rqstKey, "AES"), new IvParameterSpec(rqstIV));
			return cipher.doFinal(msg);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Because the cast to T is erased, checked exceptions pass out without a throws clause; the
	 * RuntimeException return type only lets callers write throw, and it never returns.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
