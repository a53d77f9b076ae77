/*
 * Builds a request, turns it into a string and parses it back, checking single args, repeated args
 * in order and the result arg.
 */
package org.cymerex.iii;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class RqstTest
{
	@Test
	public void messageRoundTrip()
	{
		Rqst rqst = new Rqst()
			.AddArg(RqstArgEnum.DeviceUid, "dev-1")
			.AddArg(RqstArgEnum.ContentUid, "book1")
			.AddArg(RqstArgEnum.ContentUid, "<book2 & 3>")
			.AddResultArg(ResultEnum.RightCacheSyncRequired);

		Rqst back = Rqst.FromStr(rqst.ToString());
		assertEquals("dev-1", back.GetArg(RqstArgEnum.DeviceUid));
		assertEquals(Arrays.asList("book1", "<book2 & 3>"), back.GetArgs(RqstArgEnum.ContentUid));
		assertEquals(ResultEnum.RightCacheSyncRequired, back.GetResultArg());
	}
}
