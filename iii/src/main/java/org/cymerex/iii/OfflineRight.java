/*
 * Holds a device id, a policy type and a key, all set at construction; Key returns the stored
 * array itself.
 */
package org.cymerex.iii;

public class OfflineRight
{
	private String deviceUid;
	private PolicyTypeEnum policyType;
	private byte[] key;

	public String DeviceUid()
	{return deviceUid;}

	public PolicyTypeEnum PolicyType()
	{return policyType;}

	public byte[] Key()
	{return key;}

	public OfflineRight(String deviceUid, PolicyTypeEnum policyType, byte[] key)
	{
		this.deviceUid = deviceUid;
		this.policyType = policyType;
		this.key = key;
	}
}
