/*
 * Keeps drm-server.xml as one in-memory document: committed use counts raised by SyncRightCache
 * live only there and are never written back to the file, and Answer is synchronized so parallel
 * requests update them one at a time.
 */
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.cymerex.iii.Base64;
import org.cymerex.iii.DCF;
import org.cymerex.iii.ResultEnum;
import org.cymerex.iii.Rqst;
import org.cymerex.iii.RqstArgEnum;
import org.cymerex.iii.RqstFuncEnum;
import org.cymerex.iii.Util;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

import com.sun.net.httpserver.HttpServer;

/**
 * A stand-in for the DRM server that Client.RqstSender posts to, which can't be had here. It
 * answers SyncUserDb and SyncRightCache from the devices and rights in drm-server.xml, and packs
 * books with the key of their right, as the publisher's side would.
 */
public class DrmServer
{
	private final Document data;

	public DrmServer() throws Exception
	{data = new SAXReader().read(DrmServer.class.getResourceAsStream("/drm-server.xml"));}

	public HttpServer Start(int port) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/Rqst.aspx", exchange ->
		{
			byte[] reply = new byte[0];
			int status = 405;
			if (exchange.getRequestMethod().equals("POST"))
			{
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				for (String pair : body.split("&"))
					if (pair.startsWith("param="))
						reply = Answer(Rqst.FromStr(URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8))).ToString().getBytes();
				status = 200;
			}
			exchange.sendResponseHeaders(status, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		return server;
	}

	synchronized Rqst Answer(Rqst rqst)
	{
		Rqst reply = new Rqst().AddArg(RqstArgEnum.AuthCode, rqst.GetArg(RqstArgEnum.AuthCode));
		String func = rqst.GetArg(RqstArgEnum.Func);
		boolean syncUserDb = RqstFuncEnum.SyncUserDb.toString().equals(func);
		if (!syncUserDb && !RqstFuncEnum.SyncRightCache.toString().equals(func))
			return reply.AddResultArg(ResultEnum.ArgMismatch);

		String deviceUid = rqst.GetArg(RqstArgEnum.DeviceUid);
		String domainUid = null;
		for (Element device : data.getRootElement().elements("Device"))
			if (device.attributeValue("Uid").equals(deviceUid))
				domainUid = device.attributeValue("DomainUid");
		if (domainUid == null)
			return reply.AddResultArg(ResultEnum.Denied);

		if (syncUserDb)
			return reply.AddResultArg(ResultEnum.Ok).AddArg(RqstArgEnum.UserDb,
				"<UserDb><DomainUid>" + Base64.byteArrayToBase64(domainUid.getBytes()) + "</DomainUid></UserDb>");

		//commit the use records of the cache that the client sent
		String sentCache = rqst.GetArg(RqstArgEnum.RightCache);
		if (!Util.StringIsNullOrEmpty(sentCache))
			for (Node record : Util.XmlStrToDoc(sentCache).selectNodes("//UseRecord"))
			{
				Element right = findRight("SystemSerialNum", record.valueOf("RightSerialNum"));
				if (right != null)
				{
					Element count = right.element("CommittedUsageCount");
					count.setText(String.valueOf(Integer.parseInt(count.getText()) + 1));
				}
			}

		Document cache = DocumentHelper.createDocument();
		Element root = cache.addElement("RightCache").addAttribute("DeviceUid", deviceUid);
		for (Element right : data.getRootElement().elements("Right"))
		{
			String rightDevice = right.elementText("DeviceUid");
			if (right.elementText("DomainUid").equals(domainUid) && (rightDevice.isEmpty() || rightDevice.equals(deviceUid)))
			{
				Element copy = right.createCopy();
				copy.addElement("OfflineUseRecords");
				root.add(copy);
			}
		}
		return reply.AddResultArg(ResultEnum.Ok).AddArg(RqstArgEnum.RightCache, Util.XmlDocToStr(cache));
	}

	//encrypts a plain file with the key of the content's right and writes <ContentUid>.fb into outDir
	public File Pack(String contentUid, File plainFile, File outDir) throws Exception
	{
		Element right = findRight("ContentUid", contentUid);
		if (right == null)
			throw new IllegalArgumentException("no right for content " + contentUid);
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.base64ToByteArray(right.elementText("Base64Key")), "AES"), new IvParameterSpec(iv));
		File encrypted = File.createTempFile(contentUid, ".enc");
		Files.write(encrypted.toPath(), cipher.doFinal(Files.readAllBytes(plainFile.toPath())));
		File book = new File(outDir, contentUid + ".fb");
		outDir.mkdirs();
		try (OutputStream os = new FileOutputStream(book))
		{
			DCF.Pack(os, "text/plain", contentUid, "", encrypted.getPath(), iv, null);
		}
		encrypted.delete();
		return book;
	}

	private Element findRight(String field, String value)
	{
		for (Element right : data.getRootElement().elements("Right"))
			if (right.elementText(field).equals(value))
				return right;
		return null;
	}

	public static void main(String[] args) throws Exception
	{
		if (args.length == 2 && args[0].equals("serve"))
			System.out.println("DRM server stand-in at http://localhost:" + new DrmServer().Start(Integer.parseInt(args[1])).getAddress().getPort() + "/Rqst.aspx");
		else if (args.length == 4 && args[0].equals("pack"))
			System.out.println(new DrmServer().Pack(args[1], new File(args[2]), new File(args[3])));
		else
			System.err.println("usage: serve PORT | pack CONTENTUID PLAINFILE OUTDIR");
	}
}
