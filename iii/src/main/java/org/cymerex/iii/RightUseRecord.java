/*
 * Holds one use of a right: its serial number, the device that used it, the time of use and an
 * optional offline sync time.
 */
package org.cymerex.iii;

import java.util.Date;

public class RightUseRecord
{
	private int rightSsn;
	private String useDeviceUid;
	private Date useTime;
	private Date offlineSyncTime;

	public int RightSsn()
	{return rightSsn;}

	public String UseDeviceUid()
	{return useDeviceUid;}

	public Date UseTime()
	{return useTime;}

	public Date OfflineSyncTime()
	{return offlineSyncTime;}

	/**
	 * A record counts as offline exactly when it carries an offline sync time.
	 */
	public boolean IsOffline()
	{
		if (offlineSyncTime != null)
			return true;
		return false;
	}

	public RightUseRecord(int rightSsn, String useDeviceUid, Date time, Date offlineSyncTime)
	{
		this.rightSsn = rightSsn;
		this.useDeviceUid = useDeviceUid;
		this.useTime = time;
		this.offlineSyncTime = offlineSyncTime;
	}
}
