/*
 * Builds and parses request messages as a multimap from RqstArgEnum keys to ordered string lists.
 * ToString puts each value, Base64-encoded, in an XML element named after its key, encrypts the
 * whole XML with Crypto and Base64-encodes the result. FromStr undoes these steps in reverse
 * order.
 */
package org.cymerex.iii;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class Rqst
{
	private HashMap args = new HashMap();

	/**
	 * Appends to the key's list, keeping duplicates and insertion order, and returns this so calls
	 * can be chained.
	 */
	public Rqst AddArg(RqstArgEnum key, String value)
	{
		if (args.containsKey(key))
			((ArrayList) args.get(key)).add(value);
		else
		{
			ArrayList list = new ArrayList();
			list.add(value);
			args.put(key, list);
		}

		return this;
	}

	public Rqst AddResultArg(ResultEnum result)
	{return AddArg(RqstArgEnum.Result, result.toString());}

	public String GetArg(RqstArgEnum key)
	{
		// Only the first value is returned.
		if (args.containsKey(key))
			return (String) ((ArrayList) args.get(key)).get(0);
		else
			return null;
	}

	public ArrayList GetArgs(RqstArgEnum key)
	{
		// A missing key gives a new empty list that is not stored, so adding to it leaves the
		// request unchanged; a present key returns the live list.
		if (args.containsKey(key))
			return (ArrayList) args.get(key);
		else
			return new ArrayList();
	}

	/**
	 * Needs a Result argument, since Enum.valueOf throws when the text is null or is not a
	 * constant name.
	 */
	public ResultEnum GetResultArg()
	{return ResultEnum.valueOf(GetArg(RqstArgEnum.Result));}

	public static Rqst FromStr(String msg)
	{
		Rqst rqst = new Rqst();
		byte[] ba = Base64.base64ToByteArray(msg);
		String msgStr = new String(Crypto.DecryptRqstMsg(ba));
		String key,val;
		
		Document doc = Util.XmlStrToDoc(msgStr);
		Element root = doc.getRootElement();
		for (Iterator it = root.elementIterator(); it.hasNext();)
		{
			Element node = (Element) it.next();
			key = node.getQualifiedName();
			val = node.getText();
			try
			{
				// Elements whose names are not RqstArgEnum constants, or whose text fails to
				// decode, are dropped without notice.
				rqst.AddArg(RqstArgEnum.valueOf(key), new String(Base64.base64ToByteArray(val)));
			}
			catch (Exception e)
			{}
		}
		return rqst;
	}

	public String ToString()
	{
		Document doc = DocumentFactory.getInstance().createDocument();
		Element root = doc.addElement("RqstArgs");

		String valStr;
		// Keys come out in HashMap order, not insertion order, while the values under one key keep
		// their order.
		for (Iterator iterator = args.keySet().iterator(); iterator.hasNext();)
		{
			RqstArgEnum key = (RqstArgEnum) iterator.next();
			ArrayList values = (ArrayList) args.get(key);
			for (Iterator iterator1 = values.iterator(); iterator1.hasNext();)
			{
				String val = (String) iterator1.next();
				// Null values are sent as empty strings.
				valStr = val == null ? "" : val;
				root.addElement(key.toString()).addText(Base64.byteArrayToBase64(valStr.getBytes()));
			}
		}

		return Base64.byteArrayToBase64(Crypto.EncryptRqstMsg(Util.XmlDocToStr(doc).getBytes()));
	}
}
