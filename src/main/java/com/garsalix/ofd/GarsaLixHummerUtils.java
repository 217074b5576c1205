/*
 * Read-only helpers over an OFD archive opened by GarsaLixHummer: one finds a page's content XML
 * and searches it for text positions, the other hands page size lookup to GarsaLixUtils.
 */
package com.garsalix.ofd;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.core.KGTextFinder;
import com.garsalix.ofd.executes.entity.PageSize;
import com.garsalix.ofd.executes.entity.Position;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 提供相关工具类进行操作
 * 
 */
public class GarsaLixHummerUtils {

	private ZipFile zipFile;

	public GarsaLixHummerUtils(ZipFile zipFile) {
		this.zipFile = zipFile;
	}

	/**
	 * 根据文本内容和指定页数以指定的页码返回位置集合。可用于进行智能盖章等操作
	 * 
	 * @param pageNumber
	 *            页码(从1开始)
	 * @param text
	 *            文本
	 * @param once
	 *            是否只返回一个 true：只返回一个 false：全部返回
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	public List<Position> getPositionByText(int pageNumber, String text, boolean once)
			throws ZipException, DocumentException {
		Element page = GarsaLixUtils.getpageElement(zipFile, pageNumber);
		String baseLoc = page.attributeValue("BaseLoc");
		// BaseLoc is relative to the document's Document.xml, so it is resolved against that path
		// before the content part is loaded.
		baseLoc = KGCommonUtils.converPath(baseLoc, GarsaLixUtils.getDoc(zipFile) + "/Document.xml");
		Document contentDoc = GarsaLixUtils.getDocument(zipFile, baseLoc);
		KGTextFinder finder = new KGTextFinder(contentDoc);
		// Parsing is done before the search; once = true asks textFinder for a single match
		// instead of all of them.
		finder.parseContentDoc();
		List<Position> positions = finder.textFinder(text, once);
		return positions;
	}

	/**
	 * 获取页面尺寸
	 * 
	 * @param pageNumber
	 *            页码(从1开始)
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	public PageSize getPageSize(int pageNumber) throws ZipException, DocumentException {
		return GarsaLixUtils.getPageSize(zipFile, pageNumber);
	}

}
