/*
 * Small static helpers shared by the iii code: path joining, whole-file reads and writes, dom4j
 * XML parsing and printing, null-or-empty checks, midnight-based date arithmetic and byte order
 * reversal. Each helper that can raise a checked exception rethrows it unchecked through
 * sneakyThrow.
 */
package org.cymerex.iii;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;

public class Util
{
	/**
	 * A null dir gives the name alone, as java.io.File treats a null parent.
	 */
	public static String PathCombine(String dir, String name)
	{return new File(dir, name).getPath();}

	public static byte[] FileReadAllBytes(String path)
	{
		try
		{
			return Files.readAllBytes(Paths.get(path));
		}
		catch (Throwable t)
		{
			// IOException, such as a missing file, reaches the caller unchecked.
			throw sneakyThrow(t);
		}
	}

	public static void FileWriteAllBytes(String path, byte[] bytes)
	{
		try
		{
			Files.write(Paths.get(path), bytes);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public static Document XmlStrToDoc(String xml)
	{
		try
		{
			// A DocumentException for malformed XML is rethrown unchecked.
			return DocumentHelper.parseText(xml);
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public static String XmlDocToStr(Document doc)
	{return doc.asXML();}

	/**
	 * Whitespace is not empty: " " gives false.
	 */
	public static boolean StringIsNullOrEmpty(String str)
	{return str == null || str.length() == 0;}

	//the date's day at 00:00, plus days
	public static Date GetDate(Date date, int days)
	{
		// Uses the default time zone, so midnight is local midnight. Example: a time of 15:30 with
		// days 10 gives 00:00 ten days later; negative days go back, and add rolls over months and
		// years.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, days);
		return cal.getTime();
	}

	//byte order reversal: DCF numbers are little-endian
	public static int SwapInt(int v)
	{return Integer.reverseBytes(v);}

	/**
	 * Reverses all eight bytes: 0x0102030405060708L becomes 0x0807060504030201L, as SwapInt turns
	 * 0x01020304 into 0x04030201.
	 */
	public static long SwapLong(long v)
	{return Long.reverseBytes(v);}

	public static short SwapShort(short v)
	{return Short.reverseBytes(v);}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
