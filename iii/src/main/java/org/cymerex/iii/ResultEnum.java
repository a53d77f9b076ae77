/*
 * Outcome codes, which Rqst carries as the text of the Result argument.
 */
package org.cymerex.iii;

public enum ResultEnum
{
	Ok,
	ServerNoResponse,
	ArgMismatch,
	FileFail,
	DbFail,
	DataNotFound,
	RightCacheSyncRequired,
	DuplicateContentUid,
	Denied
}
