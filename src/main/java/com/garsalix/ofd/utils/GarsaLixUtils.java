/*
 * Helpers for reading and rewriting OFD packages held in a zip4j ZipFile, plus seal image and
 * signature encoding utilities. Reads go through getDoc, which finds the document folder from
 * OFD.xml, and then getDocument, which parses entries such as <folder>/Document.xml with a reader
 * that has external entities switched off. Page lookups, page counts and page sizes all start from
 * that Document.xml. Writes go through the writeToZip overloads; the byte-array and XML overloads
 * funnel into the stream overload, which replaces any entry of the same name. Seal helpers hand
 * their parameters to SquareSeal, BuildSealData and BuildZWSealData, and the two signature methods
 * convert between a 64-byte r||s value and a DER SEQUENCE of two INTEGERs.
 */
package com.garsalix.ofd.utils;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.core.BuildZWSealData;
import com.garsalix.ofd.executes.entity.PageSize;
import com.garsalix.ofd.img.seal.SquareSeal;
import com.garsalix.ofd.seal.Seal;
import com.garsalix.ofd.seal.SealUtil;

import java.awt.Color;
import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class GarsaLixUtils {
	/**
	 * 将指定文件的内容写入指定的文件中
	 * @param resourceFile 服务器文件
	 * @param outPath 输出路径
	 * @throws IOException
	 */
	public static void WriteFile(String resourceFile, String outPath) throws IOException {
		// The stream overload closes this input stream once copying ends, so nothing here has to
		// close it.
		FileInputStream fis = new FileInputStream(resourceFile);
		WriteFile(fis, outPath);
	}
	
	/**
	 * 将指定的InputStream中的字节流写入指定的文件中
	 * @param is 输入流
	 * @param outPath 输出路径
	 * @throws IOException
	 */
	public static void WriteFile(InputStream is, String outPath) throws IOException {
		// Copies in 4096-byte chunks until read returns -1; the output file is created or
		// truncated, and both streams, including the caller's input, are closed in the finally
		// block.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(outPath);
			int len = 0;
			byte[] buf = new byte[4096];
			while ((len = is.read(buf)) != -1) {
				fos.write(buf, 0, len);
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
		}
	}
	
	/**
	 * 获取ZIP包中指定的文件的BYTE数组
	 * @param zipFile
	 * @param header
	 * @return
	 * @throws ZipException
	 */
	public static byte[] getFileByte(ZipFile zipFile,String header)throws ZipException{
		FileHeader fileHeader = zipFile.getFileHeader(header);
		InputStream fis = null;
		// Reads the whole entry into memory through an 8192-byte buffer; IOExceptions are rethrown
		// unchecked, so only ZipException is declared.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte buff[] = new byte[8192];
		int len = 0;
		try {
			fis = zipFile.getInputStream(fileHeader);
			while((len=fis.read(buff))!=-1){
				baos.write(buff,0,len);
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}finally{
			// Closing a ByteArrayOutputStream leaves its contents intact, so toByteArray still
			// returns the full data after the finally block.
			close(baos);
			close(fis);
		}
		return baos.toByteArray();
	}
	
	/**
	 * 获取OFD总页数
	 * @throws DocumentException 
	 * @throws ZipException 
	 */
	public static int getTotalPage(ZipFile zipFile) throws ZipException, DocumentException {
		// Counts the Page elements listed under Pages; the entry name is built from getDoc, so it
		// is always <folder>/Document.xml.
		Document xmlDocument = getDocument(zipFile, getDoc(zipFile)+"/Document.xml");
		String xpath = "/ofd:Document/ofd:Pages/ofd:Page";
		List<Node> nodes = xmlDocument.selectNodes(xpath);
		return nodes.size();
	}

	/**
	 * 获取Doc_N
	 * @return
	 * @throws DocumentException 
	 * @throws ZipException 
	 */
	public static String getDoc(ZipFile zipFile) throws ZipException, DocumentException {
		// Reads the package entry OFD.xml and uses its DocRoot path to find the document folder.
		Document xmlDocument = getDocument(zipFile, "OFD.xml");
		String xpath = "/ofd:OFD/ofd:DocBody/ofd:DocRoot";
		Node node = xmlDocument.selectSingleNode(xpath);
		// Falls back to Doc_0 when OFD.xml has no DocRoot element.
		String text = "Doc_0";
		if(node!=null){
			text = node.getText();
			// Keeps only the first path segment: "Doc_0/Document.xml" gives "Doc_0", while
			// "/Doc_0/Document.xml" splits with an empty first part, so index 1 is taken and the
			// result is again "Doc_0".
			String[] str = text.split("/");
			if(text.startsWith("/")){
				text = str[1];
			}else{
				text = str[0];
			}
		}
		return text;
	}
	
	/**
	 * 获取指定的xml文档
	 * @param zipFile
	 * @param fileHeader
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	public static Document getDocument(ZipFile zipFile,String fileHeader)throws ZipException, DocumentException{
		// Returns null, without parsing, when the zip has no entry of that name; I/O failures are
		// rethrown as ZipException, and the entry stream is closed in every case.
		SAXReader reader = createReader();
		Document document = null;
		ZipInputStream zis = null;
		try {
			FileHeader ofdHeader = zipFile.getFileHeader(fileHeader);
			if(ofdHeader!=null){
				zis = zipFile.getInputStream(ofdHeader);
				document = reader.read(zis);
			}
		} catch (IOException e) {
			throw new ZipException(e);
		}finally{
			close(zis);
		}
		return document;
	}
	
	/**
	 * Builds a SAXReader with external general entities, external parameter entities and external
	 * DTD loading turned off, so parsing reads only the entry's own bytes; a parser that rejects a
	 * feature raises DocumentException.
	 */
	private static SAXReader createReader() throws DocumentException {
		SAXReader reader = new SAXReader();
		try {
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (SAXException e) {
			throw new DocumentException(e);
		}
		return reader;
	}
	
	/**
	 * 文件写到ZIP包中
	 * 
	 * @param fileName
	 *            文件路径名称
	 * @param resourcePath
	 *            指定服务器路径的文件
	 * @throws ZipException
	 */
	public static void writeToZip(ZipFile zipFile, String fileName, String resourcePath) throws ZipException {
		// Adds a file from disk under the given path inside the archive, compressed with DEFLATE
		// at normal level.
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE); // 压缩方式
		parameters.setCompressionLevel(CompressionLevel.NORMAL); // 压缩级别
		parameters.setFileNameInZip(fileName);// 增加到ZIP包中的路径
		zipFile.addFile(new File(resourcePath), parameters);
	}

	/**
	 * 文件写到ZIP包中
	 * 
	 * @param zipFile
	 * @param fileName
	 * @param data
	 * @throws ZipException
	 */
	public static void writeToZip(ZipFile zipFile, String fileName, byte[] data) throws ZipException {
		// Wraps the bytes and delegates to the stream overload, so an existing entry of the same
		// name is replaced.
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(data);
			writeToZip(zipFile, fileName, bais);
		} finally {
			close(bais);
		}
	}
	
	/**
	 * 删除指定路径的文件
	 * @param fileName 文件路径
	 */
	public static void removeFile(ZipFile zipFile, String fileName) throws ZipException{
		zipFile.removeFile(fileName);
	}
	
	/**
	 * 将流写入ZIP文件
	 * @param zipFile
	 * @param fileName 文件路径
	 * @param is  输入流
	 */
	public static void writeToZip(ZipFile zipFile, String fileName, InputStream is) throws ZipException {
		// An entry with the same name is removed first, so the stream's content replaces it rather
		// than sitting beside it.
		FileHeader fileHeader = zipFile.getFileHeader(fileName);
		if(fileHeader!=null){
			zipFile.removeFile(fileHeader);
		}
		ZipParameters parameters = new ZipParameters();
		parameters.setCompressionMethod(CompressionMethod.DEFLATE);
		parameters.setCompressionLevel(CompressionLevel.NORMAL);
		parameters.setFileNameInZip(fileName);// 增加到ZIP包中的路径
		zipFile.addStream(is, parameters);
	}
	
	/**
	 * xml文档写入zip中
	 * @param zipFile
	 * @param fileName 路径
	 * @param doc  文档对像
	 * @throws ZipException
	 */
	public static void writeToZip(ZipFile zipFile, String fileName, Document doc) throws ZipException {
		ByteArrayInputStream bais = null;
		try {
			// Serialises the document with asXML and encodes it as UTF-8; every JVM supports
			// UTF-8, so the catch only satisfies the checked signature.
			bais = new ByteArrayInputStream(doc.asXML().getBytes("UTF-8"));
			writeToZip(zipFile, fileName, bais);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		} finally {
			close(bais);
		}
	}
	
	/**
	 * 获取页面对像
	 * @param zipFile
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	public static Map<Integer, Element> converPage(ZipFile zipFile) throws ZipException, DocumentException{
		// Maps 1-based page numbers to Page elements in the order they appear under Pages; for
		// example, three pages give keys 1, 2 and 3.
		Document document = getDocument(zipFile, getDoc(zipFile)+"/Document.xml");
		
		List<Node> nodes = document.selectNodes("/ofd:Document/ofd:Pages/ofd:Page");
		Map<Integer, Element> map = new HashMap<Integer, Element>();
		for(int i=0;i<nodes.size();i++){
			Element element = (Element)nodes.get(i);
			map.put(i+1, element);
		}
		return map;
	}

	/**
	 * 获取页面元素
	 * @param zipFile
	 * @param page
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	public static Element getpageElement(ZipFile zipFile,int page)throws ZipException, DocumentException{
		// Parses Document.xml directly; page is 1-based, so page 1 returns the first Page element,
		// and 0 or a value above the page count throws IndexOutOfBoundsException.
		SAXReader reader = createReader();
		FileHeader header = zipFile.getFileHeader(getDoc(zipFile)+"/Document.xml");
		ZipInputStream zis = null;
		Document document = null;
		try {
			zis = zipFile.getInputStream(header);
			document = reader.read(zis);
		} catch (IOException e) {
			throw new ZipException(e);
		} finally {
			close(zis);
		}
		List<Node> nodes = document.selectNodes("/ofd:Document/ofd:Pages/ofd:Page");
		return (Element)nodes.get(page-1);
	}
	
	/**
	 * 获取当前页的大小尺寸
	 * @param zipFile
	 * @param page
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	public static PageSize getPageSize(ZipFile zipFile,int page)throws ZipException, DocumentException{
		Document xmlDocument = getDocument(zipFile, getDoc(zipFile)+"/Document.xml");
		String xpage = "/ofd:Document/ofd:Pages/ofd:Page";
		List<Element> nodes = xmlDocument.selectNodes(xpage);
		Element element = (Element)nodes.get(page-1);
		// The page's BaseLoc attribute is passed with the Document.xml path to
		// KGCommonUtils.converPath to get the zip entry name of the page content.
		String baseLoc = element.attribute("BaseLoc").getValue();
        baseLoc = KGCommonUtils.converPath(baseLoc, getDoc(zipFile)+"/Document.xml");
        Document contentXml = getDocument(zipFile, baseLoc);
        Node physicalBoxNode = contentXml.selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
        String physicalBox = null;
        // A PhysicalBox in the page's own Area takes precedence; otherwise the document-wide
        // PageArea under CommonData is used.
        if(physicalBoxNode!=null){
        	physicalBox = physicalBoxNode.getText();
        }else{
        	physicalBox = xmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox").getText();
        }
        // PhysicalBox holds four numbers separated by single spaces, x y width height; "0 0 210
        // 297" gives width 210 and height 297, and the offsets are ignored.
        String[] physicalBoxStr = physicalBox.split(" ");
        PageSize pageSize = new PageSize();
        pageSize.setWidth(Float.parseFloat(physicalBoxStr[2]));
        pageSize.setHeight(Float.parseFloat(physicalBoxStr[3]));
		return pageSize;
	}
	
	/**
	 * 判断XMLNS是否存在，不存在时插入
	 * @param zipFile
	 * @param customTagPath
	 * @return
	 * @throws IOException
	 * @throws ZipException
	 */
	@SuppressWarnings("unused")
	public InputStream insertXmlnsNode(ZipFile zipFile,String customTagPath) throws IOException, ZipException {
		FileWriter fw = null;
		ByteArrayOutputStream out = null;
		ByteArrayInputStream bis = null;
		InputStream in = null;
		try {
			FileHeader header = zipFile.getFileHeader(customTagPath);
			in = zipFile.getInputStream(header);
			out = new ByteArrayOutputStream();
			copyStream(in, out);
			String content = new String(out.toByteArray(), "UTF-8");// xml的文档内容
			if (content.indexOf("xmlns") == -1) {// 判断xmlns是否存在
				// 如果没有xmlns
				// ---通过字符串处理
				int index = content.indexOf("?>");// 第一个?>
				// Trace for <?xml version='1.0'?><ofd:OFD Version='1'>: index finds "?>", indexs
				// finds the following "<", and indexe finds the first ":" after it, so prefix is
				// "ofd".
				int indexs = content.indexOf("<", index);// 第一个<
				int indexe = content.indexOf(":", indexs);// 第一个:
				String prefix = content.substring(indexs + 1, indexe);
				int idx = content.indexOf("<" + prefix + ":");
				int idxend = content.indexOf(">", idx);
				// The substring stops before the original '>', and the prefix's declaration plus a
				// new '>' is appended; the rest of the text resumes after the old '>', giving
				// <ofd:OFD Version='1' xmlns:ofd=...>.
				String startTag = content.substring(idx, idxend) + " xmlns:" + prefix + "=\"http://www.nits.org.cn/eGovDoc/2013\">";
				content = content.substring(0, idx) + startTag + content.substring(idxend + 1);
			}
			bis = new ByteArrayInputStream(content.getBytes("UTF-8"));
		} finally {
			close(fw);
			close(out);
			close(in);
		}
		return bis;
	}
	
	/**
	 * Copies in 4096-byte chunks until read returns -1 and leaves both streams open for the
	 * caller.
	 */
	private void copyStream(InputStream in, OutputStream os) throws IOException {
		byte[] bytes = new byte[4096];
		int len = -1;
		while ((len = in.read(bytes)) != -1) {
			os.write(bytes, 0, len);
		}
	}
	
	/**
	 * Result list shared by getTreeNode and the recursive getNodes; getTreeNode replaces it on
	 * each call, so getNodes must only run after getTreeNode, and concurrent calls on one instance
	 * would share it.
	 */
	List<Element> semanticTrees = null;
	/** 根据节点名称获取节点Element */
	public List<Element> getTreeNode(Document doc, String semanticTree) {
		// The search starts from the root's children, so the root element itself is never matched.
		semanticTrees = new ArrayList<Element>();
		Element root = doc.getRootElement();
		return getNodes(root, semanticTree);
	}
	
	/**
	 * Walks children depth-first, comparing element names; a matched element is added and not
	 * descended into, so an element of the same name nested inside it is not collected.
	 */
	private List<Element> getNodes(Element node, String treeName) {
		List<Element> elements = node.elements();
		for (Element e : elements) {
			if (e.getName().equals(treeName)) {
				semanticTrees.add(e);
			} else {
				getNodes(e, treeName);
			}
		}
		return semanticTrees;
	}

	/** 获取Text对像内容 */
	public String getTextCode(Element textObject) {
		// Joins the trimmed text of the direct TextCode children in document order, with no
		// separator; returns an empty string when there are none.
		List<Element> textCode = textObject.elements("TextCode");
		StringBuilder sb = new StringBuilder();
		for (Element object : textCode) {
			String str = object.getTextTrim();
			sb.append(str);
		}
		return sb.toString();
	}
	
	/**
	 * Skips null entries; the try surrounds the whole loop, so an IOException is discarded and the
	 * remaining items are not closed.
	 */
	public static void close(Closeable... closeableList) {
		try {
			for (Closeable closeable : closeableList) {
				if (closeable != null) {
					closeable.close();
				}
			}
		} catch (IOException e) {
		}
	}
	
	/**
	 * 根据文字生成印章图像
	 * @param text           印章文字
	 * @param sealPicWidth   印章图像宽度
	 * @param sealPicHeight  印章图像高度
	 * @param textFont       字体
	 * @param color          颜色
	 * @param angle          角度
	 * @param nBorder        边框
	 * @param outPath        输出路径
	 * @return
	 */
	public static byte[] getSealPicData(String text, Float sealPicWidth, Float sealPicHeight, Font textFont,
			String color, double angle, int nBorder, String outPath) {
		// Width and height are truncated to ints; for example, 40.8 becomes 40.
		SquareSeal squareSeal = new SquareSeal();
		squareSeal.setImageWidth(sealPicWidth.intValue());
		squareSeal.setImageHigth(sealPicHeight.intValue());
		squareSeal.setText(text, textFont);
		// color is parsed as a hexadecimal RGB value, so "FF0000" gives red; this Color
		// constructor ignores alpha bits, and a non-hex string throws NumberFormatException.
		squareSeal.setTextColor(new Color(Integer.parseInt(color, 16)));
		squareSeal.setAngle(angle);
		squareSeal.setBorder(nBorder);
		OutputStream out = null;
		try {
			byte[] sealPicData = squareSeal.squarePng();
			// The image is written to outPath only when one is given; the bytes are returned
			// either way.
			if (outPath != null) {
				out = new FileOutputStream(outPath);
				out.write(sealPicData);
			}
			return sealPicData;
		} catch (IOException e) {
			throw new RuntimeException(e);
		} finally {
			close(out);
		}
	}
	
	/**
	 * 生成印章原文
	 * @param sealPropertyName          印章名称
	 * @param sealPropertyCer           印章证书
	 * @param sealPicData               印章图像数据
	 * @param sealPicType               印章图像类型
	 * @param sealPicWidth              印章图像大小宽度
	 * @param sealPicHeight             印章图像大小高度
	 * @param sealPropertyCreateDate    印章签发日期 格式如:yyyyMMddHHHmmss
	 * @param sealPropertyValidStart    印章有效期起始日期 格式如:yyyyMMddHHHmmss
	 * @param sealPeriod                印章有效期长度,单位天
	 * @return
	 */
	public static byte[] getToSignDataByBuildSealData(String sealPropertyName,
			byte[] sealPropertyCer, 
			byte[] sealPicData, 
			String sealPicType, 
			Float sealPicWidth, 
			Float sealPicHeight, 
			String sealPropertyCreateDate, // yyyyMMddHHHmmss
			String sealPropertyValidStart, // yyyyMMddHHHmmss
			long sealPeriod){
		// The constructor takes the image type before the image data, the reverse of this method's
		// parameter order.
		BuildSealData sealData = new BuildSealData(sealPropertyName, 
				sealPropertyCer, 
				sealPicType, 
				sealPicData, 
				sealPicWidth, 
				sealPicHeight, 
				sealPropertyCreateDate, 
				sealPropertyValidStart, 
				sealPeriod);
		return sealData.getToSignData();
	}
	
	/**
	 * 生成政务印章原文
	 * 
	 * @param sealPropertyName          印章名称
	 * @param sealPropertyCer           印章证书
	 * @param sealType                    印章类型
	 * @param sealPicData               印章图像数据
	 * @param sealPicType               印章图像类型
	 * @param sealPicWidth               印章图像大小宽度
	 * @param sealPicHeight              印章图像大小高度
	 * @param sealPropertyCreateDate     印章签发日期 格式如:yyyyMMddHHHmmss
	 * @param sealPropertyValidStart     印章有效期起始日期 格式如:yyyyMMddHHHmmss
	 * @param sealPeriod                 印章有效期长度,单位天
	 * @param esID                       ID
	 * @param extnID                    扩展名数组
	 * @param critical					是否关键扩展//扩展文件类型T/F
	 * @param extnValue   				扩展数据值
	 * @return
	 */
	public static byte[] getToSignDataByBuildZWSealData(String sealPropertyName,
			byte[] sealPropertyCer, 
			int sealType, 
			byte[] sealPicData, 
			String sealPicType, 
			Float sealPicWidth, 
			Float sealPicHeight, 
			String sealPropertyCreateDate, // yyyyMMddHHHmmss
			String sealPropertyValidStart, // yyyyMMddHHHmmss
			long sealPeriod,
			String esID,
			String[] extnID,
			boolean[] critical,
			String[] extnValue){
		// As above, the image type precedes the image data in the constructor arguments, unlike
		// this method's parameter order.
		BuildZWSealData sealData = new BuildZWSealData(sealPropertyName, 
				sealPropertyCer, 
				sealType, 
				sealPicType, 
				sealPicData, 
				sealPicWidth, 
				sealPicHeight, 
				sealPropertyCreateDate, 
				sealPropertyValidStart, 
				sealPeriod,
				esID,
				extnID,
				critical,
				extnValue);
		return sealData.GetToSignData();
	}
	
	/**
	 * 从印章数据中获取印章图像
	 * @param sealData
	 * @return
	 * @throws IOException
	 */
	public static String getImageFromSeal(byte[] sealData) throws IOException {
		Seal seal = SealUtil.getSeal(sealData);
		return seal.getSealPicData();
	}
	
	/**
	 * 从输入的数据中获取印章图像数据
	 * @param signature 来自签章的签名数据
	 */
	public static String getImageFromSignature(byte[] signature) throws IOException {
		// Expects a DER SEQUENCE whose first element is a SEQUENCE with the seal structure at
		// index 1; that element is re-encoded and parsed by SealUtil, and any other shape throws a
		// cast or index exception.
		ASN1Sequence signatureSeq = (ASN1Sequence) ASN1Primitive.fromByteArray(signature);
		ASN1Sequence signSeq = (ASN1Sequence) signatureSeq.getObjectAt(0);
		byte[] sealData = signSeq.getObjectAt(1).toASN1Primitive().getEncoded();
		Seal seal = SealUtil.getSeal(sealData);
		return seal.getSealPicData();
	}
	
	/**
	 * 64字节签名转换成ASN1
	 * @param signData 原64字节签名 
	 */
	public static byte[] sigData64bit2Ans1(byte[] signData) throws IOException {
		// The first 32 bytes are r and the next 32 are s, read as unsigned big-endian integers;
		// bytes past 64 are ignored.
		byte[] r = null;
		byte[] s = null;
		// BigInteger reads bytes as two's complement, so a leading byte with its top bit set gets
		// a zero byte in front: 0x80... becomes 0x00 0x80... and stays positive.
		if (signData[0] < 0) {
			r = new byte[33];
			System.arraycopy(signData, 0, r, 1, 32);
		} else {
			r = new byte[32];
			System.arraycopy(signData, 0, r, 0, 32);
		}

		if (signData[32] < 0) {
			s = new byte[33];
			System.arraycopy(signData, 32, s, 1, 32);
		} else {
			s = new byte[32];
			System.arraycopy(signData, 32, s, 0, 32);
		}

		// Encodes r and s as a DER SEQUENCE of two INTEGERs.
		ASN1EncodableVector encodable = new ASN1EncodableVector(); 
        encodable.add(new ASN1Integer(new BigInteger(r))); 
        encodable.add(new ASN1Integer(new BigInteger(s))); 
        ASN1Sequence sequence = new DERSequence(encodable);
        return sequence.getEncoded();
	}

	/**
	 * ASN1签名转换成64字节签名
	 * @param signData
	 * @return
	 * @throws IOException
	 */
	public static byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
		// Reverses sigData64bit2Ans1: each INTEGER is written into its own 32-byte half of the
		// result, r first, then s.
		ASN1Sequence sequence = ASN1Sequence.getInstance(signData);
		ASN1Integer ans1Int0 = (ASN1Integer) sequence.getObjectAt(0);
		ASN1Integer ans1Int1 = (ASN1Integer) sequence.getObjectAt(1);
		byte[] sig1 = ans1Int0.getValue().toByteArray();
		byte[] sig2 = ans1Int1.getValue().toByteArray();
		byte[] buff = new byte[64];
		// toByteArray drops leading zeros, so a short value is right-aligned: a 31-byte r is
		// copied to positions 1 to 31, and position 0 stays zero.
		if (sig1.length < 32) {
			int dest = 32 - sig1.length;
			System.arraycopy(sig1, 0, buff, dest, sig1.length);
		} else {
			// A 33-byte value carries a zero sign byte in front, so only the last 32 bytes are
			// kept; any longer value is likewise cut to its last 32 bytes.
			int srcPos = sig1.length == 32 ? 0 : sig1.length - 32;
			System.arraycopy(sig1, srcPos, buff, 0, 32);
		}

		// Same alignment for s, offset by 32 into the result.
		if (sig2.length < 32) {
			int dest = 32 - sig2.length;
			System.arraycopy(sig2, 0, buff, 32 + dest, sig2.length);
		} else {
			int srcPos = sig2.length == 32 ? 0 : sig2.length - 32;
			System.arraycopy(sig2, srcPos, buff, 32, 32);
		}
		return buff;
	}
}
