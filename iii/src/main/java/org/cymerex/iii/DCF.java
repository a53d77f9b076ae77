/*
 * Writes and reads a boxed container holding a MIME type, a content id, a rights-issuer URL, an IV
 * followed by the bytes of a data file, and an optional trailing rights blob. Pack can first write
 * a prefix padded to 1024 bytes, then writes nested boxes whose length fields it works out up
 * front. Unpack, ExtractRight, GetRndAccessorInfo and IsDCFFormat all begin with findHeader, which
 * finds the lead box at a 1024-byte boundary and leaves the stream just past its first 20 bytes.
 * Each reader then walks the field offsets that Pack writes, so a layout change must be made in
 * Pack and in every reader together.
 */
package org.cymerex.iii;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Instances come only from Unpack through the private constructor, and the getters return the
 * stored arrays themselves.
 */
public class DCF
{
	private String mimeType;
	private String contentUid;
	private String rightsIssuerUrl;
	/**
	 * Holds the data bytes from the file body; the streaming Unpack leaves this as an empty array
	 * and writes the bytes to its output instead.
	 */
	private byte[] content;
	private byte[] encryptIV;
	/**
	 * Is null when the trailer is absent, unreadable or of another box type.
	 */
	private byte[] right;

	public String MimeType()
	{return mimeType;}

	public String ContentUid()
	{return contentUid;}

	public String RightsIssuerUrl()
	{return rightsIssuerUrl;}

	public byte[] Content()
	{return content;}

	public byte[] EncryptIV()
	{return encryptIV;}

	public byte[] Right()
	{return right;}

	private DCF(String mimeType, String contentUid, String rightsIssuerUrl, byte[] content, byte[] encryptIV, byte[] right)
	{
		this.mimeType = mimeType;
		this.contentUid = contentUid;
		this.rightsIssuerUrl = rightsIssuerUrl;
		this.content = content;
		this.encryptIV = encryptIV;
		this.right = right;
	}

	public static void Pack(OutputStream stream, String mimeType, String contentUid, String rightsIssuerUrl, String data, byte[] encryptIV, byte[] right) throws IOException
	{Pack(stream, mimeType, contentUid, rightsIssuerUrl, data, encryptIV, right, null);}

	/**
	 * The file named by data becomes the body, so its length must not change between the length
	 * query and the copy. A non-null, non-empty header is written first and zero-padded to a
	 * multiple of 1024, the only alignment findHeader scans at.
	 */
	public static void Pack(OutputStream stream, String mimeType, String contentUid, String rightsIssuerUrl, String data, byte[] encryptIV, byte[] right, byte[] header) throws IOException
	{
		DataOutputStream os = new DataOutputStream(stream);

		//data len
		File dataFile = new File(data);
		long dataLen = dataFile.length();

		//header
		if (header != null)
			if (header.length > 0)
			{
				//padded to a multiple of 1024 bytes
				int alignLen = header.length % 1024;
				os.write(header);
				// Example: a 1500-byte header leaves 476 over, so 548 zero bytes follow and the
				// boxes start at 2048; an exact multiple gets no padding.
				if (alignLen > 0)
					os.write(new byte[1024 - alignLen]);
			}

		//content
		long contentLen = encryptIV.length + dataLen + 12 + 16;

		//totalLen
		int ohdrLen = 28 + contentUid.length() + rightsIssuerUrl.length();
		// ohdrLen is 28 fixed bytes (size, type, version, two method bytes, 8-byte plaintext
		// length, three shorts) plus the id and URL; hdrLen adds 13 (size, type, version, MIME
		// length byte) plus the MIME type; contentLen is 28 bytes of data-box fields plus the IV
		// and the file.
		int hdrLen = 13 + mimeType.length() + ohdrLen;
		// ExtractRight depends on totalLen minus 16 equalling every byte that follows the totalLen
		// field through the end of the data box.
		long totalLen = 20 + hdrLen + contentLen;

		//right
		int mdriLen = 0;
		// A null or empty right leaves mdriLen at 0, so no trailer is written and readers return
		// right as null.
		if (right != null)
			if (right.length != 0)
				mdriLen = 8 + 8 + 4 + right.length;

		//write header--------------------------------------------------------------------------------------------------------------------------
		//ftypBox------------------------------------------------------------------------
		//size
		os.writeInt(Util.SwapInt(20));
		//type
		os.write(new byte[]{0x66, 0x74, 0x79, 0x70});
		//majorBrand
		os.write(new byte[]{0x6F, 0x64, 0x63, 0x66});
		//minorVersion
		os.writeInt(Util.SwapInt(0x00000002));
		//compatibleBrands
		os.write(new byte[]{0x6F, 0x64, 0x63, 0x66});
		// findHeader matches the 20 bytes written from the size up to the first compatible brand;
		// readers skip this last int as part of their first skip.
		os.writeInt(Util.SwapInt(0x00000001));
		//-----------------------------------------------------------------------ftypBox

		//odrmBox------------------------------------------------------------------------
		//type
		os.write(new byte[]{0x6F, 0x64, 0x72, 0x6D});
		//totalLen
		os.writeLong(Util.SwapLong(totalLen));
		//version
		os.writeByte(2);
		os.write(new byte[]{0, 0, 0});

		//OdheBox------------------------------------------------------------------------
		//size
		os.writeInt(Util.SwapInt(hdrLen));
		//type
		os.write(new byte[]{0x6F, 0x64, 0x68, 0x65});
		//version
		os.writeByte(2);
		os.write(new byte[]{0, 0, 0});
		//contentType
		os.writeByte(mimeType.length());
		// writeByte keeps only the low 8 bits of the length written above.
		os.write(mimeType.getBytes());
		//OhdrBox----------------------------------------------------------------
		//size
		os.writeInt(Util.SwapInt(ohdrLen));
		//type
		os.write(new byte[]{0x6F, 0x68, 0x64, 0x72});
		//version
		os.writeByte(2);
		os.write(new byte[]{0, 0, 0});
		//encryptionMethod
		os.writeByte(1);
		//paddingScheme
		os.writeByte(1);
		//plaintextLength
		os.writeLong(Util.SwapLong(dataLen));
		//contentIdLen
		os.writeShort(Util.SwapShort((short) contentUid.length()));
		//rightsIssuerUrlLen
		os.writeShort(Util.SwapShort((short) rightsIssuerUrl.length()));
		//textualHdrLen
		os.writeShort(Util.SwapShort((short) 0));
		//contentID
		os.write(contentUid.getBytes());
		//rightsIssuer
		os.write(rightsIssuerUrl.getBytes());
		//----------------------------------------------------------------OhdrBox
		//OdheBox------------------------------------------------------------------------

		//OdafBox------------------------------------------------------------------------
		//size
		os.writeInt(Util.SwapInt(1));
		os.write(new byte[]{0x6F, 0x64, 0x64, 0x61});
		//contentLen
		os.writeLong(Util.SwapLong(contentLen));
		//version
		os.writeByte(2);
		os.write(new byte[]{0, 0, 0});
		//encryptIV
		os.writeLong(Util.SwapLong(dataLen + encryptIV.length));
		// The long above is the IV length plus the plaintext length; Unpack subtracts the
		// plaintext length to get the IV size back, e.g. 1016 - 1000 = 16.
		os.write(encryptIV);
		//----------------------------------------------------------------encryptedData
		FileInputStream fs = new FileInputStream(data);
		try
		{
			byte[] buff = new byte[4096];
			int r = 0;
			// Copies the file in 4096-byte chunks until read reports end of file; the finally
			// block closes the file even when a write fails.
			while ((r = fs.read(buff, 0, buff.length)) > 0)
				os.write(buff, 0, r);
		}
		finally
		{
			fs.close();
		}
		//----------------------------------------------------------------encryptedData
		//tailer--------------------------------------------------------------------------
		//mutableDrmInformation
		if (mdriLen > 0)
		{
			//size
			os.writeInt(Util.SwapInt(mdriLen));
			//type
			os.write(new byte[]{0x6D, 0x64, 0x72, 0x69});

			//rightObjectBox-------------------------------------------------------
			//size
			os.writeInt(Util.SwapInt(4 + 8 + right.length));
			//type
			os.write(new byte[]{0x6F, 0x64, 0x72, 0x62});
			//version
			os.writeByte(0);
			// The rights box size is 12 header bytes (size, type, version) plus the blob; the
			// enclosing size adds 8 more for its own size and type.
			os.write(new byte[]{0, 0, 0});
			//data
			os.write(right);

			//-------------------------------------------------------rightObjectBox
		}
		//-------------------------------------------------------------------------tailer
		//--------------------------------------------------------------------------------------------------------------------------write header

	}

	/**
	 * Reads a whole container into memory, with the data kept in content. Any IOException, or the
	 * unsupported-file Exception, escapes unchecked through sneakyThrow.
	 */
	public static DCF Unpack(InputStream stream)
	{
		try
		{
			// DataInputStream adds no buffering, so readString calls that read straight from
			// stream stay in step with reads through in.
			DataInputStream in = new DataInputStream(stream);
			int[] ssnHdrLen = new int[1];
			if (!findHeader(in, -1, ssnHdrLen))
				throw new Exception("unsupported file");

			//ftypBox------------------------------------------------------------------------
			in.skipBytes(20);

			//odrmBox------------------------------------------------------------------------
			in.skipBytes(12);
			short contentUidLen, rightsIssuerUrlLen;


			//OdheBox------------------------------------------------------------------------
			int mimeTypeLen = in.readByte();
			String mimeType = readString(stream, mimeTypeLen);
			// These 14 bytes are the inner header's size, type, version, encryption-method and
			// padding bytes.
			in.skipBytes(14);

			long dataLen = Util.SwapLong(in.readLong());
			contentUidLen = Util.SwapShort(in.readShort());
			rightsIssuerUrlLen = Util.SwapShort(in.readShort());
			in.readShort();
			String contentUid = readString(stream, contentUidLen);
			String rightsIssuerUrl = readString(stream, rightsIssuerUrlLen);

			//OdafBox------------------------------------------------------------------------
			in.skipBytes(20);
			//contentLen
			long contentLen = Util.SwapLong(in.readLong());
			// The 20 skipped bytes are the data box's size, type, contentLen and version; the long
			// read as contentLen is the IV-plus-data length written after them, so subtracting
			// dataLen gives the IV length.
			byte[] encryptIV = readBytes(in, contentLen - dataLen);
			//----------------------------------------------------------------encryptedData
			byte[] content = readBytes(in, dataLen);
			//----------------------------------------------------------------encryptedData

			//tailer--------------------------------------------------------------------------
			//mutableDrmInformation--------------------------------------------------------
			//rightObjectBox----------------------------------------------------------
			byte[] right = null;
			// Skips the outer trailer size and type, then takes the blob length as the rights box
			// size minus its 12 header bytes; any exception here, such as end of stream with no
			// trailer, is swallowed and leaves right null.
			try
			{
				in.skipBytes(8);
				int rightLen = Util.SwapInt(in.readInt()) - 12;
				String boxType = readString(stream, 4);
				// Any other box type leaves right null without reading further.
				if (boxType.equals("odrb"))
				{
					in.skipBytes(4);
					right = readBytes(in, rightLen);
				}
			}
			catch (Exception e)
			{ }


			return new DCF(mimeType, contentUid, rightsIssuerUrl, content, encryptIV, right);
		}
		catch (Throwable t)
		{
			// sneakyThrow lets a checked Throwable escape a method that declares none; the throw
			// keyword here tells the compiler that the method ends.
			throw sneakyThrow(t);
		}
	}

	/**
	 * Parses like the one-argument Unpack but copies the data bytes to output in 4096-byte pieces
	 * instead of buffering them, so the returned content is empty; output is neither flushed nor
	 * closed here.
	 */
	public static DCF Unpack(InputStream stream, OutputStream output)
	{
		try
		{
			DataInputStream in = new DataInputStream(stream);
			int[] ssnHdrLen = new int[1];
			if (!findHeader(in, -1, ssnHdrLen))
				throw new Exception("unsupported file");

			//ftypBox------------------------------------------------------------------------
			in.skipBytes(20);

			//odrmBox------------------------------------------------------------------------
			in.skipBytes(12);
			short contentUidLen, rightsIssuerUrlLen;


			//OdheBox------------------------------------------------------------------------
			int mimeTypeLen = in.readByte();
			String mimeType = readString(stream, mimeTypeLen);
			in.skipBytes(14);

			long dataLen = Util.SwapLong(in.readLong());
			contentUidLen = Util.SwapShort(in.readShort());
			rightsIssuerUrlLen = Util.SwapShort(in.readShort());
			in.readShort();
			String contentUid = readString(stream, contentUidLen);
			String rightsIssuerUrl = readString(stream, rightsIssuerUrlLen);

			//OdafBox------------------------------------------------------------------------
			in.skipBytes(20);
			//contentLen
			long contentLen = Util.SwapLong(in.readLong());
			byte[] encryptIV = readBytes(in, contentLen - dataLen);

			//----------------------------------------------------------------encryptedData
			byte[] content = new byte[0];
			byte[] buff = new byte[4096];
			int r, dtLen = (int) dataLen;
			while (dtLen > 0)
			{
				// Each read is capped at the bytes still owed, so the copy does not consume the
				// trailer that follows.
				r = in.read(buff, 0, Math.min(buff.length, dtLen));
				output.write(buff, 0, r);
				dtLen -= r;
			}
			//----------------------------------------------------------------encryptedData

			//tailer--------------------------------------------------------------------------
			//mutableDrmInformation--------------------------------------------------------
			//rightObjectBox----------------------------------------------------------
			byte[] right = null;
			try
			{
				in.skipBytes(8);
				int rightLen = Util.SwapInt(in.readInt()) - 12;
				String boxType = readString(stream, 4);
				if (boxType.equals("odrb"))
				{
					in.skipBytes(4);
					right = readBytes(in, rightLen);
				}
			}
			catch (Exception e)
			{ }


			return new DCF(mimeType, contentUid, rightsIssuerUrl, content, encryptIV, right);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Returns only the rights blob, or null when no lead box is found or no rights box follows; it
	 * jumps over the header and data boxes using the stored total length instead of parsing them.
	 */
	public static byte[] ExtractRight(InputStream stream) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		int[] ssnHdrLen = new int[1];
		if (!findHeader(in, -1, ssnHdrLen))
			return null;

		//ftypBox------------------------------------------------------------------------
		//odrmBox------------------------------------------------------------------------
		in.skipBytes(8);
		// After the 4-byte lead-box tail and the container type are skipped, totalLen minus 16 is
		// the version plus the header and data boxes; e.g. a stored 500 skips 484 bytes and lands
		// on the trailer.
		int boxSize = (int) (Util.SwapLong(in.readLong()) - 16);

		//OdheBox------------------------------------------------------------------------
		in.skipBytes(boxSize);

		//odrb
		byte[] right = null;
		try
		{
			in.skipBytes(8);
			int rightLen = Util.SwapInt(in.readInt()) - 12;
			String boxType = readString(stream, 4);
			if (boxType.equals("odrb"))
			{
				in.skipBytes(4);
				right = readBytes(in, rightLen);
			}
		}
		catch (Exception e)
		{ }

		return right;
	}

	/**
	 * Reports the data's offset from the stream start and its length, and reads the IV into
	 * devCode on the way, whose length is taken as the IV length. offset stays -1 and count stays
	 * 0 when no lead box is found.
	 */
	public static void GetRndAccessorInfo(InputStream stream, byte[] devCode, int[] offset, int[] count) throws IOException
	{
		offset[0] = -1;
		count[0] = 0;
		int ofst = 0;

		DataInputStream in = new DataInputStream(stream);
		int[] ssnHdrLen = new int[]{0};
		if (!findHeader(in, -1, ssnHdrLen))
			return;
		// ssnHdrLen covers any aligned prefix plus the 20 matched bytes, so ofst counts from the
		// stream start.
		ofst += ssnHdrLen[0];

		//ftypBox------------------------------------------------------------------------
		in.skipBytes(20);
		ofst += 20;

		//odrmBox------------------------------------------------------------------------
		in.skipBytes(12);
		ofst += 12;
		short contentUidLen, rightsIssuerUrlLen;

		//OdheBox------------------------------------------------------------------------
		byte mimeTypeLen = in.readByte();
		in.skipBytes(mimeTypeLen);
		ofst += 1 + mimeTypeLen;
		in.skipBytes(14);

		long dataLen = Util.SwapLong(in.readLong());
		ofst += 14 + 8;
		contentUidLen = Util.SwapShort(in.readShort());
		rightsIssuerUrlLen = Util.SwapShort(in.readShort());
		in.readShort();
		ofst += 6;
		in.skipBytes(contentUidLen + rightsIssuerUrlLen);
		ofst += contentUidLen + rightsIssuerUrlLen;

		//OdafBox------------------------------------------------------------------------
		in.skipBytes(20);
		//contentLen
		Util.SwapLong(in.readLong());
		ofst += 20 + 8;
		in.read(devCode);
		ofst += devCode.length;

		// Example with no prefix, a 3-byte MIME type, a 4-byte id, an empty URL and a 16-byte IV:
		// 20+20+12+4+22+6+4+28+16 = 132.
		offset[0] = ofst;
		count[0] = (int) dataLen;
	}

	/**
	 * Returns true when a lead box appears at a 1024-byte boundary within the scan limit; a
	 * negative limit scans to end of stream, and the stream is consumed up to the match or to
	 * where scanning stopped.
	 */
	public static boolean IsDCFFormat(InputStream stream, int maxHeaderScanSize) throws IOException
	{
		DataInputStream in = new DataInputStream(stream);
		int[] ssnHdrLen = new int[1];
		return findHeader(in, maxHeaderScanSize, ssnHdrLen);
	}

	//private
	private static String readString(InputStream stream, int n) throws IOException
	{
		// Fills the buffer with one read call and decodes it with the platform default charset.
		byte[] buff = new byte[n];
		stream.read(buff);
		return new String(buff);
	}

	/**
	 * Reads exactly n bytes or throws EOFException, and a negative or over-int length throws
	 * IOException first. Example: n = 10000 comes in as reads of up to 4096, 4096 and 1808 bytes.
	 */
	private static byte[] readBytes(InputStream stream, long n) throws IOException
	{
		if (n < 0 || n > Integer.MAX_VALUE)
			throw new IOException("invalid length: " + n);
		ByteArrayOutputStream bos = new ByteArrayOutputStream((int) Math.min(n, 4096));
		byte[] buff = new byte[4096];
		long remaining = n;
		while (remaining > 0)
		{
			int r = stream.read(buff, 0, (int) Math.min(buff.length, remaining));
			if (r <= 0)
				throw new EOFException();
			bos.write(buff, 0, r);
			remaining -= r;
		}
		return bos.toByteArray();
	}

	/**
	 * Tests 20-byte windows at offsets 0, 1024, 2048 and so on, and discards the other 1004 bytes
	 * of each block between tests. ssnHdrLen ends as the bytes consumed, e.g. 2068 for a match at
	 * 2048. Each failed block adds 1024 to the count checked against maxHdrLen, so a limit of 2048
	 * still tests offset 2048.
	 */
	private static boolean findHeader(DataInputStream in, int maxHdrLen, int[] ssnHdrLen) throws IOException
	{
		int scanHdrLen = 0;
		ssnHdrLen[0] = 0;
		while (true)          //search for ftyp
		{
			// The pattern is the first 20 bytes that Pack writes for the lead box.
			byte[] ptn = new byte[]{0x14, 0, 0, 0, 0x66, 0x74, 0x79, 0x70, 0x6F, 0x64, 0x63, 0x66, 0x02, 0, 0, 0, 0x6F, 0x64, 0x63, 0x66};
			byte[] buff = new byte[1024];
			in.read(buff, 0, ptn.length);
			ssnHdrLen[0] += ptn.length;
			boolean isMatch = true;
			for (int i = 0; i < ptn.length; i++)
				if (buff[i] != ptn[i])
				{
					isMatch = false;
					break;
				}
			if (isMatch)
				return true;
			// Stops when the limit is reached or fewer than 1004 bytes remain to discard, so a
			// stream that ends mid-block reports not found.
			if ((maxHdrLen >= 0 && scanHdrLen >= maxHdrLen) || in.read(buff, 0, buff.length - ptn.length) < buff.length - ptn.length)
				return false;
			ssnHdrLen[0] += buff.length - ptn.length;
			scanHdrLen += buff.length;
		}
	}

	/**
	 * The cast to the inferred type parameter, which becomes RuntimeException at the call site,
	 * hides checked exceptions from the compiler.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
