/*
 * Right policy kinds; RightHelper.Validate handles Permanent plus the three limited kinds.
 */
package org.cymerex.iii;

public enum PolicyTypeEnum
{
	Offline,
	ForwardLock,
	Permanent,
	AbsoluteTimeExpire,
	TimeDuration,
	UsageCount
}
