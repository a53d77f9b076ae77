/*
 * Argument keys whose constant names double as XML element names in Rqst messages.
 */
package org.cymerex.iii;

public enum RqstArgEnum
{
	AuthCode,
	Func,
	Result,
	ContentUid,
	DomainUid,
	DeviceUid,
	DeviceName,
	PolicyType,
	Base64Key,
	ValidationMsg,
	DownloadUrl,
	RightCache,
	UserDb
}
