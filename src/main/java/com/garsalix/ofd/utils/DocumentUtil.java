/*
 * dom4j helpers for OFD XML: one creates an empty document whose root is in the OFD namespace, the
 * other maps font IDs to font names from a fonts element.
 */
package com.garsalix.ofd.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * OFD文档xml工具类
 */
public class DocumentUtil {

	private static final String OFD_NAMESPACE = "http://www.ofdspec.org/2016";

	/**
	 * 创建根节点为qname的文档，ofd前缀绑定OFD命名空间
	 */
	public static Document createDocument(String qname) {
		Document document = DocumentHelper.createDocument();
		// The prefix comes from qname, so "ofd:OFD" binds ofd; an unprefixed name puts the root in
		// the default namespace.
		document.addElement(qname, OFD_NAMESPACE);
		return document;
	}

	/**
	 * 返回字体ID与字体名称的对应
	 */
	public static Map<String, String> getFontMap(Element fonts) {
		Map<String, String> fontMap = new HashMap<String, String>();
		List<?> fontList = fonts.elements();
		for (Object font : fontList) {
			Element fontElement = (Element) font;
			// Every child element counts, whatever its name; a repeated ID keeps the last
			// FontName, and a missing attribute gives a null key or value.
			fontMap.put(fontElement.attributeValue("ID"), fontElement.attributeValue("FontName"));
		}
		return fontMap;
	}
}
