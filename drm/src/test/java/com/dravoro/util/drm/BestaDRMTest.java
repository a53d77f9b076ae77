/*
 * Starts the stub DRM server on a free local port, packs five books from one short plain text, and
 * drives BestaDRM through opening, reading, serialized accessors, usage counting, error codes and
 * file-name checks. Every test builds its BestaDRM on the same class-wide temporary folder, so a
 * right cache written by one test is still there for the next. The server's committed use counts
 * also last for the whole class.
 */
package com.dravoro.util.drm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.nio.file.Files;

import org.cymerex.iii.Client.ContentRndAccessor;
import org.cymerex.iii.Client.UserDb;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.DrmServer;

public class BestaDRMTest
{
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Pure ASCII, so its byte count equals its length; the size and read checks below rely on
	 * that.
	 */
	private static final String text = "Chapter one.\nIt was a bright cold day in April, and the clocks were striking thirteen.\n";
	private static HttpServer server;
	private static File books;

	@BeforeClass
	public static void startServerAndPackBooks() throws Exception
	{
		DrmServer drmServer = new DrmServer();
		// Port 0 lets the system pick a free port, and the next line reads the real one back from
		// the bound address.
		server = drmServer.Start(0);
		System.setProperty("iii.server.url", "http://localhost:" + server.getAddress().getPort() + "/Rqst.aspx");
		File plain = tmp.newFile("book.txt");
		Files.write(plain.toPath(), text.getBytes());
		books = tmp.newFolder("books");
		// Each content uid needs a Right in the stub's data or Pack throws
		// IllegalArgumentException; each book is written as <uid>.fb in the books folder.
		for (String contentUid : new String[]{"permanent", "duration", "usage", "expired", "device-a2"})
			drmServer.Pack(contentUid, plain, books);
	}

	@AfterClass
	public static void stopServer()
	{server.stop(0);}

	private static BestaDRM drm()
	{
		BestaDRM drm = new BestaDRM();
		// The right cache goes under this root, and the first open writes RightCache/right.cache
		// there, as the first test checks.
		drm.SetRightCachePath(tmp.getRoot().getPath());
		return drm;
	}

	private static String book(String contentUid)
	{return new File(books, contentUid + ".fb").getPath();}

	@Test
	public void booksOpenAndReadTheirPlainText()
	{
		BestaDRM drm = drm();
		assertTrue(drm.OpenFile("dev-a1", book("permanent")));
		assertEquals(DRMResultEnum.Ok, drm.GetErrorValue());
		assertTrue(new File(tmp.getRoot(), "RightCache/right.cache").exists());
		assertEquals(text.length(), drm.GetFileSize());
		byte[] bytes = new byte[text.length()];
		// ReadBytes returns how many bytes it put into the array.
		assertEquals(text.length(), drm.ReadBytes(0, text.length(), bytes));
		assertEquals(text, new String(bytes));

		assertTrue(drm.OpenFile("dev-a1", book("duration")));
		bytes = new byte[30];
		// Offset 21 is not a multiple of 16: it lies 5 bytes into the second AES block, so this
		// read starts mid-block.
		assertEquals(30, drm.ReadBytes(21, 30, bytes));
		assertEquals(text.substring(21, 51), new String(bytes));
	}

	@Test
	public void serializedAccessorOnlyForAnAllowedBook() throws Exception
	{
		BestaDRM drm = drm();
		byte[] buf = drm.GetSerializeParaBuf("dev-a1", book("permanent"));
		// The buffer is a Java-serialized ContentRndAccessor, which reads the book on its own with
		// no BestaDRM behind it.
		ContentRndAccessor acc = (ContentRndAccessor) new ObjectInputStream(new ByteArrayInputStream(buf)).readObject();
		byte[] bytes = new byte[7];
		acc.Read(0, 7, bytes);
		assertEquals("Chapter", new String(bytes));

		// the right of this book is for another device
		assertNull(drm.GetSerializeParaBuf("dev-a1", book("device-a2")));
		assertEquals(DRMResultEnum.CreatRightUseRecordFail, drm.GetErrorValue());
	}

	@Test
	public void usageCountSyncsBeyondItsToleranceUntilUsedUp()
	{
		BestaDRM drm = drm();
		// count 3, offline tolerance 2: the third open commits the first two at the server
		for (int i = 0; i < 3; i++)
			assertTrue(drm.OpenFile("dev-a1", book("usage")));
		// The fourth open finds the count of 3 used up.
		assertFalse(drm.OpenFile("dev-a1", book("usage")));
		assertEquals(DRMResultEnum.CreatRightUseRecordFail, drm.GetErrorValue());

		assertFalse(drm.OpenFile("dev-a1", book("expired")));
		assertEquals(DRMResultEnum.CreatRightUseRecordFail, drm.GetErrorValue());
	}

	@Test
	public void failuresGiveTheirReason()
	{
		BestaDRM drm = drm();
		// A null device uid stops at ParaNull, while the empty one further down gets as far as
		// GetDeviceFail.
		assertFalse(drm.OpenFile(null, book("permanent")));
		assertEquals(DRMResultEnum.ParaNull, drm.GetErrorValue());
		// Without SetRightCachePath the open fails with RightCachDirNull.
		BestaDRM noPath = new BestaDRM();
		assertFalse(noPath.OpenFile("dev-a1", book("permanent")));
		assertEquals(DRMResultEnum.RightCachDirNull, noPath.GetErrorValue());

		assertTrue(drm.OpenFile("dev-a1", book("permanent")));
		// A read that starts at the end, offset equal to the text length, returns 0 and sets
		// ReadParaWrong.
		assertEquals(0, drm.ReadBytes(text.length(), 1, new byte[1]));
		assertEquals(DRMResultEnum.ReadParaWrong, drm.GetErrorValue());
		assertFalse(drm.OpenFile("", book("permanent")));
		assertEquals(DRMResultEnum.GetDeviceFail, drm.GetErrorValue());
		// A path that names no packed book gives GetContentUidFail.
		assertFalse(drm.OpenFile("dev-a1", new File(books, "permanent").getPath()));
		assertEquals(DRMResultEnum.GetContentUidFail, drm.GetErrorValue());

		// With the local user db cleared, the open must sync it with the server, and the server
		// does not list this device.
		UserDb.Clear();
		assertFalse(drm.OpenFile("dev-unknown", book("permanent")));
		assertEquals(DRMResultEnum.SyncUserDbFail, drm.GetErrorValue());
	}

	@Test
	public void drmFilesAreToldByTheirName()
	{
		// Only the name counts: a path ending in .fb passes, even with a one-letter stem, while
		// .fbx or no extension fails.
		assertTrue(BestaDRM.IsDRMFile("/sdcard/dub.fb"));
		assertTrue(BestaDRM.IsDRMFile("dub.fb"));
		assertTrue(BestaDRM.IsDRMFile("a.fb"));
		assertFalse(BestaDRM.IsDRMFile("dub.txt"));
		assertFalse(BestaDRM.IsDRMFile("dub.fbx"));
		assertFalse(BestaDRM.IsDRMFile("dub"));
	}
}
