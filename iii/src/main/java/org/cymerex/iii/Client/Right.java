/*
 * Keeps an encrypted local XML cache of usage rights for the device, refreshes it from the server
 * and consumes rights from it offline. SyncCache sends the current cache through RqstSender and,
 * on success, stores the server's copy stamped with a local LastSyncTime. recordUse checks that
 * stamp and the cache's device before calling findRight. findRight turns each matching Right
 * element into a Right object and returns the first one that RightHelper.Validate accepts.
 * recordUse then appends an offline UseRecord to that right and rewrites the whole file. Every
 * call rereads the file, so the file on disk is the only state the calls share.
 */
package org.cymerex.iii.Client;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.cymerex.iii.Crypto;
import org.cymerex.iii.PolicyTypeEnum;
import org.cymerex.iii.ResultEnum;
import org.cymerex.iii.RightHelper;
import org.cymerex.iii.Rqst;
import org.cymerex.iii.RqstArgEnum;
import org.cymerex.iii.RqstFuncEnum;
import org.cymerex.iii.Util;

public class Right {

    /**
     * The request carries the current cache, or an empty string when no file exists. Any non-Ok
     * result is returned unchanged and leaves the local file as it was.
     */
    public static ResultEnum SyncCache(String deviceUid) {
        Rqst rqst = new Rqst();
        rqst.AddArg(RqstArgEnum.DeviceUid, deviceUid);
        rqst.AddArg(RqstArgEnum.RightCache, readCache());
        Rqst resultRqst = RqstSender.send(RqstFuncEnum.SyncRightCache, rqst);
        ResultEnum r = resultRqst.GetResultArg();
        if (r == ResultEnum.Ok) {
            String cache = resultRqst.GetArg(RqstArgEnum.RightCache);
            try {
                Document doc = Util.XmlStrToDoc(cache);
                // This pattern must match the one recordUse parses LastSyncTime with; otherwise
                // every later use fails with FileFail.
                String now = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date());
                doc.getRootElement().addAttribute("LastSyncTime", now);
                cache = Util.XmlDocToStr(doc);
                writeCache(cache);
            } catch (Exception e) {
                // This runs even though the server answered Ok: any parse or write failure is
                // reported as FileFail, and the previous file may remain.
                return ResultEnum.FileFail;
            }
        }
        return r;
    }

    /**
     * Computed once when the class loads. Reads and writes both go through Crypto, so the file
     * never holds plain XML.
     */
    private static final String cacheFile = Util.PathCombine(Config.RightCacheDirPath(), "right.cache");

    private static String readCache() {
        // A missing file yields an empty string, which recordUse treats as RightCacheSyncRequired.
        if (!new File(cacheFile).exists())
            return "";
        byte[] plain = Crypto.DecryptRqstMsg(Util.FileReadAllBytes(cacheFile));
        return new String(plain);
    }

    private static void writeCache(String cache) {
        File dir = new File(Config.RightCacheDirPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        byte[] enc = Crypto.EncryptRqstMsg(cache.getBytes());
        Util.FileWriteAllBytes(cacheFile, enc);
    }

    private int systemSerialNum = 0;
    private String deviceUid = null;
    private PolicyTypeEnum policyType = PolicyTypeEnum.Offline;
    private Object policyParam = null;
    private Object offlineTolerance = null;
    private Date createTime = null;
    private String base64Key = null;
    private int commitedUsageCount = 0;
    private int offlineUseRecordCount = 0;


    /**
     * Builds a Right from one Right element. A missing child makes selectSingleNode return null
     * and getText throw; sneakyThrow rethrows that throwable unchanged, and findRight's catch
     * turns exceptions into FileFail.
     */
    private Right(Node rightNode) {
        try {
            systemSerialNum = Integer.parseInt(rightNode.selectSingleNode("./SystemSerialNum").getText());
            // Required nodes; a missing one makes the right unreadable
            rightNode.selectSingleNode("./ContentUid").getText();
            rightNode.selectSingleNode("./DomainUid").getText();
            deviceUid = rightNode.selectSingleNode("./DeviceUid").getText();
            policyType = PolicyTypeEnum.valueOf(rightNode.selectSingleNode("./PolicyType").getText());
            String policyParamStr = rightNode.selectSingleNode("./PolicyParam").getText();
            policyParam = RightHelper.ToPolicyParamObj(policyType, policyParamStr);
            String offlineToleranceStr = rightNode.selectSingleNode("./OfflineTolerance").getText();
            offlineTolerance = RightHelper.ToOfflineToleranceObj(policyType, offlineToleranceStr);
            createTime = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(rightNode.selectSingleNode("./CreateTime").getText());
            base64Key = rightNode.selectSingleNode("./Base64Key").getText();
            commitedUsageCount = Integer.parseInt(rightNode.selectSingleNode("./CommittedUsageCount").getText());
            // Counts the uses recorded offline since the last sync; findRight adds them to the
            // committed count.
            offlineUseRecordCount = rightNode.selectNodes("./OfflineUseRecords/UseRecord").size();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Results come back through the one-element arrays right and msg, which are reset first so
     * that a Denied or FileFail result leaves a null right.
     */
    private static ResultEnum findRight(String rightCache, String contentUid, String domainUid, String deviceUid,
            Right[] right, String[] msg) {
        right[0] = null;
        msg[0] = "No Rights";

        try {
            List<Right> rights = new ArrayList<>();

            Document doc = Util.XmlStrToDoc(rightCache);
            // The content and domain UIDs are placed inside quoted XPath literals to select only
            // rights for that pair.
            List<Node> rightNodeList = doc
                    .selectNodes(String.format("/RightCache/Right[ContentUid='%1$s' and DomainUid='%2$s']", contentUid, domainUid));
            for (Node rightNode : rightNodeList) {
                rights.add(new Right(rightNode));
            }

            // Rights are tried in document order, and the first one that validates decides the
            // result; later rights are not considered.
            for (Right r : rights) {
                // An empty DeviceUid element is passed as null. Usage is committed plus offline,
                // so 3 committed uses and 2 offline records give 5.
                if (RightHelper.Validate(deviceUid, r.deviceUid.length() == 0 ? null : r.deviceUid,
                        r.policyType, r.policyParam, r.createTime, r.commitedUsageCount + r.offlineUseRecordCount, msg, new boolean[1])) {
                    if (r.policyType == PolicyTypeEnum.UsageCount) {
                        // A null or 0 tolerance means no offline limit. With a tolerance of 5 and
                        // 5 offline records, the result is RightCacheSyncRequired even though
                        // Validate passed.
                        int maxOfflineToleranceCount = r.offlineTolerance == null ? 0 : (Integer) r.offlineTolerance;
                        if ((maxOfflineToleranceCount != 0) && (r.offlineUseRecordCount >= maxOfflineToleranceCount)) {
                            return ResultEnum.RightCacheSyncRequired;
                        }
                    }
                    right[0] = r;
                    return ResultEnum.Ok;
                }
            }

            // Reached when no selected right validates, including when none matched the XPath; msg
            // keeps the last text Validate set or "No Rights".
            return ResultEnum.Denied;
        } catch (Exception e) {
            return ResultEnum.FileFail;
        }
    }

    /**
     * The checks run in a fixed order: a cache exists, it belongs to this device, and it was
     * synced recently enough. Only then is a right looked up and a use recorded.
     */
    static ResultEnum recordUse(String contentUid, String domainUid, String deviceUid, String[] base64Key, String[] msg) {
        base64Key[0] = null;
        msg[0] = "No Rights";

        String cache;
        try {
            cache = readCache();
            if (Util.StringIsNullOrEmpty(cache))
                return ResultEnum.RightCacheSyncRequired;
            Document doc = Util.XmlStrToDoc(cache);
            if (!deviceUid.equals(doc.selectSingleNode("/RightCache").valueOf("@DeviceUid")))
                return ResultEnum.RightCacheSyncRequired;
            String lastSyncTime = doc.selectSingleNode("/RightCache").valueOf("@LastSyncTime");
            // A missing LastSyncTime attribute gives an empty string, which fails to parse and
            // yields FileFail.
            Date lastSyncDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").parse(lastSyncTime);
            // A sync is required when Util.GetDate of now with offset 0 is later than Util.GetDate
            // of the last sync with offset 30.
            if (Util.GetDate(new Date(), 0).compareTo(Util.GetDate(lastSyncDate, 30)) > 0)
                return ResultEnum.RightCacheSyncRequired;
        } catch (Exception e) {
            return ResultEnum.FileFail;
        }

        Right[] right = new Right[1];
        // findRight parses the same cache string separately, so the document edited below is a
        // fresh parse.
        ResultEnum r = findRight(cache, contentUid, domainUid, deviceUid, right, msg);
        if (r == ResultEnum.Ok) {
            base64Key[0] = right[0].base64Key;
            try {
                Document doc = Util.XmlStrToDoc(cache);
                Element itemUseRecordListNode = (Element) doc
                        .selectSingleNode(String.format("/RightCache/Right[SystemSerialNum=%1$s]/OfflineUseRecords", right[0].systemSerialNum));
                // Each new UseRecord raises offlineUseRecordCount by one on the next lookup, so
                // every successful call counts as a use until a sync replaces the cache.
                Element itemUseRecordNode = itemUseRecordListNode.addElement("UseRecord");
                itemUseRecordNode.addElement("RightSerialNum").addText(String.valueOf(right[0].systemSerialNum));
                itemUseRecordNode.addElement("UseDeviceUid").addText(deviceUid);
                itemUseRecordNode.addElement("UseTime").addText(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
                cache = Util.XmlDocToStr(doc);
                writeCache(cache);
            } catch (Exception e) {
                return ResultEnum.FileFail;
            }
        }
        return r;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unwrapped; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
