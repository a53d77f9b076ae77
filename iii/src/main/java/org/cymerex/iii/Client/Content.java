package org.cymerex.iii.Client;

import java.io.FileInputStream;

import org.cymerex.iii.Base64;
import org.cymerex.iii.DCF;
import org.cymerex.iii.ResultEnum;

public class Content {

    private Device device;
    private String contentUid;
    private String contentPath;
    private String base64Key = null;

    public Content(Device device, String contentUid, String contentPath) {
        this.device = device;
        this.contentUid = contentUid;
        this.contentPath = contentPath;
    }

    // Records a use against the right cache and keeps the key of the right that allowed it
    public ResultEnum CreateRightUseRecord() {
        String[] key = new String[1];
        ResultEnum r = Right.recordUse(contentUid, device.DomainUid(), device.DeviceUid(), key, new String[1]);
        base64Key = key[0];
        return r;
    }

    // Null when no use was recorded or the file is no DCF
    public ContentRndAccessor GetRndAccessor() {
        if (base64Key == null)
            return null;
        try (FileInputStream fs = new FileInputStream(contentPath)) {
            byte[] iv = new byte[16];
            int[] offset = new int[1];
            int[] count = new int[1];
            DCF.GetRndAccessorInfo(fs, iv, offset, count);
            if (offset[0] < 0)
                return null;
            return new ContentRndAccessor(contentPath, Base64.base64ToByteArray(base64Key), iv, offset[0], count[0]);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
