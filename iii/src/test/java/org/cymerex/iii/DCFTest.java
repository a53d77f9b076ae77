/*
 * Packs a fixed byte array with an IV, a right and a header into DCF bytes in memory, then checks
 * that each reader gives the fields back. Unpack, Unpack into a stream, ExtractRight and
 * GetRndAccessorInfo all read the same packed bytes, and a second test packs with no right at all.
 */
package org.cymerex.iii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DCFTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * DCF copies these bytes as given, so the checks compare them byte for byte.
	 */
	private final byte[] data = "the encrypted data of a book".getBytes();
	/**
	 * Exactly 16 bytes, the AES block size and the size of the array GetRndAccessorInfo fills.
	 */
	private final byte[] iv = "0123456789abcdef".getBytes();

	/**
	 * Uses a fresh temp file per call, since Pack takes the data by path.
	 */
	private byte[] pack(byte[] right, byte[] header) throws IOException
	{
		File dataFile = tmp.newFile();
		Files.write(dataFile.toPath(), data);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DCF.Pack(bos, "text/plain", "book1", "http://ri.example", dataFile.getPath(), iv, right, header);
		return bos.toByteArray();
	}

	@Test
	public void packedFileReadsBackWithItsRight() throws IOException
	{
		byte[] right = "<Right>1</Right>".getBytes();
		byte[] dcf = pack(right, new byte[1500]);

		DCF unpacked = DCF.Unpack(new ByteArrayInputStream(dcf));
		assertEquals("text/plain", unpacked.MimeType());
		assertEquals("book1", unpacked.ContentUid());
		assertEquals("http://ri.example", unpacked.RightsIssuerUrl());
		assertArrayEquals(iv, unpacked.EncryptIV());
		assertArrayEquals(data, unpacked.Content());
		assertArrayEquals(right, unpacked.Right());

		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// This form writes the content into the given stream instead.
		unpacked = DCF.Unpack(new ByteArrayInputStream(dcf), output);
		assertArrayEquals(data, output.toByteArray());
		assertArrayEquals(right, unpacked.Right());

		assertArrayEquals(right, DCF.ExtractRight(new ByteArrayInputStream(dcf)));

		byte[] devCode = new byte[16];
		int[] offset = new int[1];
		int[] count = new int[1];
		// The 16-byte array receives the IV; offset and count locate the content inside the packed
		// bytes, which copyOfRange checks.
		DCF.GetRndAccessorInfo(new ByteArrayInputStream(dcf), devCode, offset, count);
		assertArrayEquals(iv, devCode);
		assertArrayEquals(data, Arrays.copyOfRange(dcf, offset[0], offset[0] + count[0]));

		assertTrue(DCF.IsDCFFormat(new ByteArrayInputStream(dcf), -1));
		// The raw content with no DCF framing is not taken for DCF.
		assertFalse(DCF.IsDCFFormat(new ByteArrayInputStream(data), -1));
	}

	@Test
	public void packWithoutRightGivesNoRight() throws IOException
	{
		// A null right and header still pack, and both right readers then return null.
		byte[] dcf = pack(null, null);
		assertNull(DCF.Unpack(new ByteArrayInputStream(dcf)).Right());
		assertNull(DCF.ExtractRight(new ByteArrayInputStream(dcf)));
	}
}
