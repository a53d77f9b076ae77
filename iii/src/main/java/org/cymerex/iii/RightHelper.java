/*
 * Converts policy and offline-tolerance parameters between stored strings and typed values, and
 * checks a right against a device, the current date and a usage count. Dates use the pattern
 * yyyy/MM/dd HH:mm:ss both ways, so ToPolicyParamObj and ToPolicyParamStr reverse each other.
 */
package org.cymerex.iii;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RightHelper
{
	public static Object ToPolicyParamObj(PolicyTypeEnum pte, String policyParamStr)
	{
		try
		{
			// Returns null for empty input and for policy types other than AbsoluteTimeExpire,
			// TimeDuration and UsageCount; parse failures are rethrown unchecked through
			// sneakyThrow.
			Object policyParam = null;
			if (!Util.StringIsNullOrEmpty(policyParamStr))
				switch (pte)
				{
					case AbsoluteTimeExpire:
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
						policyParam = sdf.parse(policyParamStr);
						break;
					case TimeDuration:
					case UsageCount:
						policyParam = Integer.parseInt(policyParamStr);
						break;
				}
			return policyParam;
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	public static String ToPolicyParamStr(PolicyTypeEnum pte, Object policyParam)
	{
		String policyParamStr = "";
		if (policyParam == null)
			return "";
		switch (pte)
		{
			case AbsoluteTimeExpire:
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				policyParamStr = sdf.format((Date) policyParam);
				break;
			default:
				// Numbers and any other value become their String.valueOf text.
				policyParamStr = String.valueOf(policyParam);
				break;
		}
		return policyParamStr;
	}

	public static Object ToOfflineToleranceObj(PolicyTypeEnum pte, String offlineToleranceStr)
	{
		Integer offlineTolerance = null;
		// Only UsageCount carries a tolerance; other types and empty strings give null.
		if (!Util.StringIsNullOrEmpty(offlineToleranceStr))
			switch (pte)
			{
				case UsageCount:
					offlineTolerance = Integer.parseInt(offlineToleranceStr);
					break;
			}
		return offlineTolerance;
	}

	public static String ToOfflineToleranceStr(PolicyTypeEnum pte, Object offlineTolerance)
	{
		if (offlineTolerance == null)
			return "";
		switch (pte)
		{
		}

		// Any non-null value is turned into text whatever the policy type.
		return String.valueOf(offlineTolerance);
	}

	/**
	 * Returns true when the right may be used, otherwise false with the reason in msg[0].
	 * isExpire[0] is set only by the three limit checks, not by a device mismatch, and an empty
	 * validateDeviceUid skips the device check.
	 */
	public static boolean Validate(String deviceUid, String validateDeviceUid, PolicyTypeEnum policyType, Object param, Date installTime, int usageCount, String[] msg, boolean[] isExpire)
	{
		//传入数据合规性判断，先对传入数据合规性进行判断，再进行具体验证。
		msg[0] = "";
		isExpire[0] = false;

		if (!Util.StringIsNullOrEmpty(validateDeviceUid))
			if (!validateDeviceUid.equals(deviceUid))
			{
				msg[0] = "DeviceUid Mismatch";
				return false;
			}

		switch (policyType)
		{
			case AbsoluteTimeExpire:
				// compared at day precision
				Date date = Util.GetDate((Date) param, 0);
				Date now = Util.GetDate(new Date(), 0);
				// Only a later date fails; a now equal to the computed date still passes.
				if (now.compareTo(date) > 0)
				{
					msg[0] = "Right Expired @" + new SimpleDateFormat("yyyy-MM-dd").format(date);
					isExpire[0] = true;
					return false;
				}
				break;
			case TimeDuration:
				// expiry day = install day + duration
				date = Util.GetDate(installTime, (int) param);
				now = Util.GetDate(new Date(), 0);
				if (now.compareTo(date) > 0)
				{
					msg[0] = "Right Expired @" + new SimpleDateFormat("yyyy-MM-dd").format(date);
					isExpire[0] = true;
					return false;
				}
				break;
			case UsageCount:
				int count = (int) param;
				// Example: a count of 3 allows usageCount 0, 1 and 2 and refuses at 3.
				if (usageCount >= count)
				{
					msg[0] = "Usage Count Exceeds " + count;
					isExpire[0] = true;
					return false;
				}
				break;
			case Permanent:
				break;
			// Offline and ForwardLock end up here and are refused.
			default:
				msg[0] = "Unknown Policy Type";
				return false;
		}
		return true;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
