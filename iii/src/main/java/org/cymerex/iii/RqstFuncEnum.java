/*
 * Names of request functions, plus a None value.
 */
package org.cymerex.iii;

public enum RqstFuncEnum
{
	GetDomain,
	AddToDomain,
	RemoveFromDomain,
	CreateRightUseRecord,
	AcquireOfflineContent,
	SyncRightCache,
	SyncUserDb,
	None
}
