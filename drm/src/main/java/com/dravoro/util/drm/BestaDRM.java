/*
 * Opens a rights-protected book through the content library and exposes its readable bytes through
 * one random accessor kept in the instance. SetRightCachePath must run first, because OpenFile
 * refuses to work while the cache path is null. OpenFile resolves a domain uid from the user
 * database, looks up the device, takes a content uid from the path, records a right use and stores
 * the accessor. GetFileSize, ReadBytes and GetSerializeParaBuf all depend on that stored accessor.
 * Their checked failures set errorEnum and return false, zero or null, so callers read
 * GetErrorValue afterwards.
 */
package com.dravoro.util.drm;

import org.cymerex.iii.Client.Config;
import org.cymerex.iii.Client.Content;
import org.cymerex.iii.Client.ContentRndAccessor;
import org.cymerex.iii.Client.Device;
import org.cymerex.iii.Client.Right;
import org.cymerex.iii.Client.UserDb;
import org.cymerex.iii.ResultEnum;

/**
 * 方正書城 DRM類別
 * 
 * 若要解開一般文字內容，使用方式步驟如下
 * 1.執行SetRightCachePath()，輸入權限紀錄檔路徑。
 * 2.執行IsDRMFile()，判斷檔案是否為DRM檔。
 * 3.執行OpenFile()，判斷該檔案權限是否允許使用，
 * 產生隨機存取器Accessor。
 * 4.執行GetFileSize()取得檔案大小。
 * 5.使用ReadBytes()讀取檔案內容，並瀏覽文章內容。
 */
public class BestaDRM {
	/**
	 * OpenFile sets this on every outcome, but GetFileSize and ReadBytes set it only on failure,
	 * so a successful read leaves the earlier value.
	 */
	private DRMResultEnum errorEnum = null;						//錯誤列舉值
	/**
	 * Assigned only by OpenFile; a failed open that returns before fetching the accessor leaves
	 * any earlier one in place.
	 */
	private ContentRndAccessor acc = null;						//隨機存取器
	private String mRightCachDir = null;

	/**
	 * 設定權限與授權紀錄檔路徑</br>
	 * null字串無法做為路徑設定值。</br>
	 *  
	 * @param path	權限與授權紀錄檔路徑
	 */
	public void SetRightCachePath(String path) {
		mRightCachDir = path;
		// The library keeps rights in a RightCache subfolder, so "/sdcard/book" becomes
		// "/sdcard/book/RightCache".
		Config.setRightCacheSubDirPath(path + "/RightCache");
	}

	/**
	 * 取得權限與授權紀錄檔路徑
	 * 
	 * @return String
	 */
	public static String GetRightCachPath(){
		// Reads the path back from the library config, not from the instance field, which is why
		// it can be static.
		return Config.RightCacheDirPath();
	}

	/**
	 * 判斷是否為DRM檔，檔名結尾要為".fb"</br>
	 * true為DRM檔</br>
	 * false為非DRM檔</br>
	 * 
	 * @param contentPath 	書籍內容路徑字串，路徑最低要求為"檔名"	
	 * @return boolean		是否為DRM檔
	 */
	public static boolean IsDRMFile(String contentPath){
		byte[] bookByte = contentPath.getBytes();
		int bookByteLen = bookByte.length;
		String checkStr = ".fb";
		// Only the last dot counts, and it must begin exactly the final three bytes: "dub.fb"
		// gives 6 - 3 = 3 and matches, while "a.fb.bak" finds the dot at 4, gets 8 - 4 = 4 and
		// fails. The match is case-sensitive.
		for(int k = bookByteLen -1;k > 0; k--){
			if(bookByte[k] =='.'){
				if(bookByteLen - k == checkStr.length()){
					String fileExt = new String(bookByte,k,checkStr.length());
					if(fileExt.equals(checkStr))
						return true;
					else
						return false;
				}else{
					return false;
				}
			}
		}
		return false;
	}
	
	

	/**
	 * 透過搜尋權限記錄檔取得書籍ContentUid值，
	 * 並比對傳入書籍內容路徑，
	 * 確認是否有權限瀏覽該書籍
	 * 若有權限使用內容隨機存取器序列化物件，回傳序列化物件的位元資訊。 
	 * contentPath 解釋  
	 * 如果是打開電子書 則傳入fb 檔案絕對路徑(ex:/sdcard/dub.fb) ; 
	 * 如果是打開網路書 則傳入xxxxxxxx.fb 檔案名字(ex:dub.fb)
	 * 
	 * @param deviceUUID	裝置的UUID
	 * @param contentPath	書籍內容路徑字串，路徑最低要求為"檔名"
	 * @return	byte[]
	 */
	public byte[] GetSerializeParaBuf(String deviceUUID, String contentPath){
		if(OpenFile(deviceUUID,contentPath)){
			// The serialized accessor bytes, or null when the open fails.
			return acc.Serialize();
		}else{
			return null;
		}
	}

	/**
	 * 透過解析路徑將檔名解開，取出ContentUid，
	 * 透過檔名比對權限紀錄檔確認使用權限，
	 * 紀錄DRM權限使用紀錄。
	 * @return	boolean 是否有權限開啟該本書籍	
	 * @param deviceUUID	裝置的UUID
	 * @param contentPath	書籍內容路徑字串，路徑最低要求為"檔名"
	 */	
	public boolean OpenFile(String deviceUUID, String contentPath){
		if(deviceUUID == null || contentPath == null){
			errorEnum = DRMResultEnum.ParaNull;
			return false;
		}
		
		String domainuid = null;
		String contentuid = null;
		if(mRightCachDir == null){
			errorEnum = DRMResultEnum.RightCachDirNull;
			return false;
		}

		try {
			// A cached DomainUid skips the sync; only a missing value triggers a sync keyed by the
			// device UUID and a second lookup.
			domainuid = UserDb.GetVal("DomainUid");
			if(domainuid == null){
				ResultEnum syncUserDbResultEnum = UserDb.Sync(deviceUUID);
				if(syncUserDbResultEnum != ResultEnum.Ok){
					errorEnum = DRMResultEnum.SyncUserDbFail;
					return false;
				}
				domainuid = UserDb.GetVal("DomainUid");	
				if(domainuid == null){
					errorEnum = DRMResultEnum.GetUserDbFail;
					return false;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			errorEnum = DRMResultEnum.GetUserDbFail;  //GetUserDbFail
			return false;
		}
		Device dev = null;
		try {
			dev = Device.GetDevice(domainuid, deviceUUID, true);
		} catch (Exception e) {
			e.printStackTrace();
			errorEnum = DRMResultEnum.GetDeviceFail;  //GetDeviceFail
			return false;
		}
		//解析檔名取出ContentUid-----------------------------------------------------------
		
		byte[] bookByte = contentPath.getBytes();	
		int bookByteLen = bookByte.length;
		int endpos = 0;
		int beginpos = 0;
		// Each dot seen before the last slash moves endpos left, so it ends at the first dot of
		// the file name. "/sdcard/dub.fb" gives beginpos 8, endpos 11 and uid "dub". "a.b.fb" with
		// no slash gives "a".
		for(int k = bookByteLen -1;k >= 0; k--){
			if(bookByte[k] =='.' && k > 0) endpos = k;
			if(bookByte[k] =='/' && k+1 < bookByteLen){
				beginpos = k+1;
				break;
			}
		}
		// A file name without a dot leaves endpos not past beginpos, so contentuid stays null.
		if(endpos > beginpos){
			contentuid = new String(bookByte,beginpos,endpos -beginpos);	
		}
		
		//---------------------------------------------------------------------------------
		if(contentuid == null){
			errorEnum = DRMResultEnum.GetContentUidFail;  //GetContentUidFail
			return false;
		}
		
		Content content = new Content(dev, contentuid, contentPath);
		try {
			// Creating the right-use record is the permission check; only Ok yields an accessor.
			ResultEnum result = content.CreateRightUseRecord();
			switch(result){
			case Ok:
				acc = content.GetRndAccessor();
				if(acc == null){
					errorEnum = DRMResultEnum.AccisNull;
					return false;
				}
				errorEnum = DRMResultEnum.Ok;
				return true;
				
			case FileFail:
				errorEnum = DRMResultEnum.FileFail;  //FileFail
				return false;
			// Both results get one rights-cache sync and one retry. A second non-Ok result is
			// reported as CreatRightUseRecordFail, so Denied is never set here.
			case RightCacheSyncRequired:	
			case Denied:
				if(Right.SyncCache(deviceUUID) == ResultEnum.Ok){
					if(content.CreateRightUseRecord() == ResultEnum.Ok){
						acc = content.GetRndAccessor();
						if(acc == null){
							errorEnum = DRMResultEnum.AccisNull;
							return false;
						}
						errorEnum = DRMResultEnum.Ok;  //Ok
						return true;
					}else{
						errorEnum = DRMResultEnum.CreatRightUseRecordFail;
						return false;
					}
				}else{
					errorEnum = DRMResultEnum.SyncRightsFail;
					return false;
				}
			// Falls through to the false return below.
			default:
				errorEnum = DRMResultEnum.OtherError;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			// Also catches exceptions from the sync and from the retried record creation.
			errorEnum = DRMResultEnum.CreatRightUseRecordFail;
			return false;
		}
	}

	/**
	 * 取得開啟書籍的內容資料大小。</br>
	 * 
	 * 需要執行OpenFile()才可執行操作，
	 * 否則回傳0。
	 * 
	 * @return 書籍內容資料大小，若執行錯誤回傳0。
	 */
	public int GetFileSize(){
		if(acc == null){
			errorEnum = DRMResultEnum.AccisNull;
			return 0;
		}else{
			return acc.ContentLen();
		}
	}

	/**
	 * 執行OpenFile()產生acc隨機存取器後，
	 * 設定要讀取的書籍內容資料的起始Index，
	 * 並設定欲讀取的資料量大小。</br>
	 * 
	 * 需要執行OpenFile()才可執行操作，
	 * 否則回傳0。</br>
	 * 
	 * @param startidx	欲讀取的檔案起始Index值。
	 * @param length	欲讀取的資料量大小。</br>
	 * 					若讀取的量超過檔案大小，
	 * 					會自動調整為(檔案大小-讀取起始位置)
	 * @param bytes		存放讀取資料的緩衝區
	 * @return int		讀取資料量的大小，若執行錯誤回傳0。
	 */
	public int ReadBytes(int startidx, int length, byte[] bytes){
		if(acc == null){
			errorEnum = DRMResultEnum.AccisNull;
			return 0;
		}
		if(startidx < 0) startidx = 0;
		// A negative start was already clamped to 0, so this rejects only a start at or past the
		// end.
		if(startidx > acc.ContentLen() - 1 || length <= 0){
			errorEnum = DRMResultEnum.ReadParaWrong;
			return 0;

		}
		// With length 100, start 90 and a request of 20, this trims the request to 10; the buffer
		// size may trim it again, and the trimmed count is returned.
		if(startidx + length > acc.ContentLen()) length = acc.ContentLen() - startidx;
		if(length > bytes.length) length = bytes.length;
		acc.Read(startidx, length, bytes);
		return length;
	}
	

	/**
	 * 取得錯誤回傳值
	 * 
	 * @return DRMResultEnum
	 */
	public  DRMResultEnum GetErrorValue(){
		return errorEnum;
	}
}
