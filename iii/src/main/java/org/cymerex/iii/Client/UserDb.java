/*
 * Stores string values under element names in an encrypted XML file, user.db, in the same
 * directory as the right cache. Values are base64-encoded text under the UserDb root. GetVal,
 * SetVal and DelVal each read, parse and rewrite the whole file. Sync sends the local copy to the
 * server and replaces it with the server's copy when the server returns Ok with a non-empty
 * database.
 */
package org.cymerex.iii.Client;

import java.io.File;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.cymerex.iii.Base64;
import org.cymerex.iii.Crypto;
import org.cymerex.iii.ResultEnum;
import org.cymerex.iii.Rqst;
import org.cymerex.iii.RqstArgEnum;
import org.cymerex.iii.RqstFuncEnum;
import org.cymerex.iii.Util;

public class UserDb {

    private static final String userDbFile = Util.PathCombine(Config.RightCacheDirPath(), "user.db");

    private static String readCache() {
        if (!new File(userDbFile).exists())
            return "";
        byte[] plain = Crypto.DecryptRqstMsg(Util.FileReadAllBytes(userDbFile));
        return new String(plain);
    }

    /**
     * Creates the cache directory on first write, then stores the encrypted bytes over any
     * existing file.
     */
    private static void writeCache(String cache) {
        File dir = new File(Config.RightCacheDirPath());
        if (!dir.exists()) {
            dir.mkdirs();
        }
        byte[] enc = Crypto.EncryptRqstMsg(cache.getBytes());
        Util.FileWriteAllBytes(userDbFile, enc);
    }

    public static ResultEnum Sync(String deviceUid) {
        String cache = null;
        try {
            // A read or decrypt failure is ignored, and an empty database is sent instead.
            cache = readCache();
        } catch (Exception e) {
        }
        Rqst rqst = new Rqst();
        rqst.AddArg(RqstArgEnum.DeviceUid, deviceUid);
        rqst.AddArg(RqstArgEnum.UserDb, cache == null ? "" : cache);
        Rqst resultRqst = RqstSender.send(RqstFuncEnum.SyncUserDb, rqst);
        ResultEnum r = resultRqst.GetResultArg();
        cache = resultRqst.GetArg(RqstArgEnum.UserDb);
        if (r == ResultEnum.Ok) {
            // An Ok reply with an empty database leaves the local file unchanged.
            if (!Util.StringIsNullOrEmpty(cache)) {
                try {
                    writeCache(cache);
                } catch (Exception e) {
                    return ResultEnum.FileFail;
                }
            }
        }
        return r;
    }

    public static void Clear() {
        // After this, GetVal returns null for every key.
        writeCache("<UserDb></UserDb>");
    }

    /**
     * The key is used directly as an element name in the XPath /UserDb/key, so it must be a valid
     * XML name. For example, after SetVal("Token", "ab"), the file holds <Token>YWI=</Token> and
     * this method returns "ab".
     */
    public static String GetVal(String key) {
        String cache = readCache();
        if (Util.StringIsNullOrEmpty(cache))
            return null;
        Document doc = Util.XmlStrToDoc(cache);
        Node node = doc
                .selectSingleNode(String.format("/UserDb/%1$s", key));
        if (node == null)
            return null;
        String base64 = node.getText();
        byte[] plainText = Base64.base64ToByteArray(base64);
        // Bytes are decoded with the platform default charset, matching the getBytes call in
        // SetVal.
        return new String(plainText);
    }

    public static void SetVal(String key, String value) {
        String cache = readCache();
        if (Util.StringIsNullOrEmpty(cache))
            cache = "<UserDb></UserDb>";
        byte[] plainText = value.getBytes();
        String base64 = Base64.byteArrayToBase64(plainText);

        Document doc = Util.XmlStrToDoc(cache);
        Node node = doc
                .selectSingleNode(String.format("/UserDb/%1$s", key));
        // A new key is appended as a child of UserDb; an existing key has its text replaced.
        if (node == null) {
            ((Element) doc.selectSingleNode("/UserDb")).addElement(key).addText(base64);
        } else {
            node.setText(base64);
        }
        cache = Util.XmlDocToStr(doc);
        writeCache(cache);
    }

    public static void DelVal(String key) {
        String cache = readCache();
        // Deleting from a missing file, or deleting a key that is absent, writes nothing.
        if (Util.StringIsNullOrEmpty(cache))
            return;
        Document doc = Util.XmlStrToDoc(cache);
        Node node = doc
                .selectSingleNode(String.format("/UserDb/%1$s", key));
        if (node == null)
            return;
        node.detach();
        cache = Util.XmlDocToStr(doc);
        writeCache(cache);
    }
}
