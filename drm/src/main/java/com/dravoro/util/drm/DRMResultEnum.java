package com.dravoro.util.drm;

/**
 * DRMResultEnum普通Enum列舉
 * 用來提供錯誤原因說明。 
 */
public enum DRMResultEnum {
	/**
	 * Ordinals follow declaration order, so Ok is 0; reordering changes every ordinal.
	 */
	Ok,							//成功	= 0
	IsNotDRMFile,				//非drm檔名
	CreatRightUseRecordFail,	//權限紀錄檔建立失敗
	GetContentUidFail,			//取得contentuid失敗
	GetDeviceFail,				//取得裝置相關資訊失敗
	GetUserDbFail,				//取得userdb失敗
	SyncUserDbFail,				//同步userdb失敗
	SyncRightsFail,				//同步權限紀錄失敗
	ParaNull,					//無輸入值
	FileFail,					//取得檔案內容發生錯誤
	Denied,						//使用權限不允許
	RightCachDirNull,			//未設定權限與授權紀錄檔路徑
	OtherError,					//其他錯誤
	ReadParaWrong,				//讀取內容資料的參數錯誤
	AccisNull					//acc隨機存取器為空
}
