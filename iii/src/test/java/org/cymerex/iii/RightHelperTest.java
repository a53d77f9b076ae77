/*
 * Calls RightHelper.Validate directly for each policy type and checks the verdict together with
 * the message and expiry flag it writes back, then checks the string and object forms of policy
 * parameters.
 */
package org.cymerex.iii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class RightHelperTest
{
	/**
	 * Milliseconds in one day.
	 */
	private static final long DAY = 24L * 3600 * 1000;
	private final Date now = new Date();
	/**
	 * One-element arrays receive the message and the expiry flag; every Validate call overwrites
	 * them.
	 */
	private final String[] msg = new String[1];
	private final boolean[] isExpire = new boolean[1];

	/**
	 * Passes null as the right's device uid, which the permanent test shows is accepted for any
	 * device.
	 */
	private boolean validate(PolicyTypeEnum type, Object param, Date installTime, int usageCount)
	{return RightHelper.Validate("dev-1", null, type, param, installTime, usageCount, msg, isExpire);}

	@Test
	public void deviceMismatchIsRefused()
	{
		assertFalse(RightHelper.Validate("dev-1", "dev-2", PolicyTypeEnum.Permanent, null, now, 0, msg, isExpire));
		assertEquals("DeviceUid Mismatch", msg[0]);
		assertTrue(RightHelper.Validate("dev-1", "dev-1", PolicyTypeEnum.Permanent, null, now, 0, msg, isExpire));
	}

	@Test
	public void timePoliciesExpireAfterTheirLastDay()
	{
		// A last day of yesterday has expired, while a last day of now still passes, so the last
		// day itself counts.
		assertFalse(validate(PolicyTypeEnum.AbsoluteTimeExpire, new Date(now.getTime() - DAY), null, 0));
		assertTrue(isExpire[0]);
		assertTrue(validate(PolicyTypeEnum.AbsoluteTimeExpire, now, null, 0));
		assertFalse(isExpire[0]);

		// A 10-day duration installed 11 days ago has expired; installed exactly 10 days ago it
		// still passes.
		assertFalse(validate(PolicyTypeEnum.TimeDuration, 10, new Date(now.getTime() - 11 * DAY), 0));
		assertTrue(isExpire[0]);
		assertTrue(validate(PolicyTypeEnum.TimeDuration, 10, new Date(now.getTime() - 10 * DAY), 0));
	}

	@Test
	public void usageCountIsUsedUpAtItsLimit()
	{
		// A count of 3 with 2 uses passes; with 3 uses it is used up and marked expired.
		assertTrue(validate(PolicyTypeEnum.UsageCount, 3, null, 2));
		assertFalse(validate(PolicyTypeEnum.UsageCount, 3, null, 3));
		assertTrue(isExpire[0]);
	}

	@Test
	public void permanentPassesAndUnknownTypeIsRefused()
	{
		assertTrue(validate(PolicyTypeEnum.Permanent, null, null, 1000));
		// ForwardLock has no rule here, so it is refused as unknown, and the false expiry flag
		// tells a refusal apart from an expiry.
		assertFalse(validate(PolicyTypeEnum.ForwardLock, null, null, 0));
		assertEquals("Unknown Policy Type", msg[0]);
		assertFalse(isExpire[0]);
	}

	@Test
	public void policyParamConversions()
	{
		// A year/month/day hour:minute:second string round-trips through the date object.
		Object date = RightHelper.ToPolicyParamObj(PolicyTypeEnum.AbsoluteTimeExpire, "2030/05/06 07:08:09");
		assertEquals("2030/05/06 07:08:09", RightHelper.ToPolicyParamStr(PolicyTypeEnum.AbsoluteTimeExpire, date));
		assertEquals(5, RightHelper.ToPolicyParamObj(PolicyTypeEnum.UsageCount, "5"));
		assertEquals(2, RightHelper.ToOfflineToleranceObj(PolicyTypeEnum.UsageCount, "2"));
		// A null parameter gives an empty string.
		assertEquals("", RightHelper.ToPolicyParamStr(PolicyTypeEnum.UsageCount, null));
	}
}
