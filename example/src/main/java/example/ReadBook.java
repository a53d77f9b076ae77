package example;

import com.dravoro.util.drm.BestaDRM;
import com.dravoro.util.drm.DRMResultEnum;

/**
 * A reading app's part: opens a protected book through BestaDRM and prints its text.
 * Arguments: right cache folder, device uid, book path.
 */
public class ReadBook
{
	public static void main(String[] args)
	{
		BestaDRM drm = new BestaDRM();
		drm.SetRightCachePath(args[0]);
		if (!BestaDRM.IsDRMFile(args[2]))
		{
			System.out.println(DRMResultEnum.IsNotDRMFile);
			return;
		}
		if (!drm.OpenFile(args[1], args[2]))
		{
			System.out.println(drm.GetErrorValue());
			return;
		}
		byte[] bytes = new byte[drm.GetFileSize()];
		if (drm.ReadBytes(0, bytes.length, bytes) == 0)
			System.out.println(drm.GetErrorValue());
		else
			System.out.println(new String(bytes));
	}
}
