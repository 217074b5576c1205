/*
 * Writes document-level permission settings into the OFD package's Doc_0/Document.xml. Each
 * permission is a two-slot array holding its XML tag name and a boolean flag. Setters change the
 * flag, and getPermission keeps only the entries that must be written. execute first validates the
 * date range with checkdate and reads MaxUnitID. It then makes sure the public resource file
 * declares the configured font, which may use up one unit ID, adds or updates the Permissions
 * children, and writes both Document.xml and the resource file back into the zip. maxID is shared
 * between execute and addPublicRes, so it must be loaded before addPublicRes runs and written back
 * after it.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.DocumentUtil;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * 设置ofd文档权限
 */
public class OfdPermission extends KGExecute{

	// 是否允许编辑，不填缺省为 true
	private Object[] edit = { "Edit", true };
	// 是否允许批注，不填缺省为 true
	private Object[] annot = { "Annot", true };
	// 是否允许导出，不填缺省为 true
	private Object[] export = { "Export", true };
	// 是否允许签章，不填缺省为 true
	private Object[] signature = { "Signature", true };
	// 是否允许添加、删除、修改水印，不填缺省为 true
	private Object[] watermark = { "Watermark", true };
	// 是否允许截屏，不填缺省为 true
	private Object[] printScreen = { "PrintScreen", true };
	// 是否允许打印，不填缺省为 true
	private Object[] printable = { "Print", true };
	// 打印份数，不填缺省为 -1
	private int copics = -1;
	// 生效时间，不填缺省为 true
	private Object[] validPeriod = { "ValidPeriod", true };
	// 开始生效时间
	private String startDate = "2000-01-01";
	// 结束生效时间
	private String endDate = "2099-12-31";
	// 公共资源中使用的字体名称
	private String fontName = "宋体";

	/**
	 * Next unit ID to hand out. It is loaded as MaxUnitID+1 in execute, bumped when a font is
	 * added, and the last ID handed out is written back at the end.
	 */
	private int maxID;
	/**
	 * ID of the font named by fontName in the public resource file: the key of a matching existing
	 * font, or the ID given to a newly added Font element.
	 */
	private String fontID;
	
	/**
	 * Returns the live {tag, flag} array rather than a copy, so a caller that changes index 1
	 * changes what getPermission sees; the other Object[] getters behave the same way.
	 */
	public Object[] getEdit() {
		return edit;
	}

	public void setEdit(boolean edit) {
		this.edit[1] = edit;
	}

	public Object[] getAnnot() {
		return annot;
	}

	public void setAnnot(boolean annot) {
		this.annot[1] = annot;
	}

	public Object[] getExport() {
		return export;
	}

	public void setExport(boolean export) {
		this.export[1] = export;
	}

	public Object[] getSignature() {
		return signature;
	}

	public void setSignature(boolean signature) {
		this.signature[1] = signature;
	}

	public Object[] getWatermark() {
		return watermark;
	}

	public void setWatermark(boolean watermark) {
		this.watermark[1] = watermark;
	}

	public Object[] getPrintScreen() {
		return printScreen;
	}

	public void setPrintScreen(boolean printScreen) {
		this.printScreen[1] = printScreen;
	}

	public Object[] getPrintable() {
		return printable;
	}

	public void setPrintable(boolean printable) {
		this.printable[1] = printable;
	}

	public int getCopics() {
		return copics;
	}

	public void setCopics(int copics) {
		// Asking for a copy count also marks printing as allowed, so Print is written with
		// Printable="true" and the given Copies.
		this.printable[1] = true;
		this.copics = copics;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		// Setting either date turns the ValidPeriod flag to false, which makes getPermission keep
		// the entry and addPermission write both StartDate and EndDate attributes.
		this.validPeriod[1] = false;
		this.startDate = startDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.validPeriod[1] = false;
		this.endDate = endDate;
	}

	public Object[] getValidPeriod() {
		return validPeriod;
	}

	public void setValidPeriod(boolean validPeriod) {
		this.validPeriod[1] = validPeriod;
	}

	/**
	 * The dates are checked before anything is read or written, so an invalid range leaves the
	 * archive untouched; maxID must be loaded before addPublicRes may take an ID from it.
	 */
	@Override
	protected void execute(int[] pagens, ZipFile zipFile) throws DocumentException, IOException, ZipException, RuntimeException {
		checkdate();
		Document documentXmlDocument = getDocumentXml(zipFile);
		Element maxUnitIDElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:MaxUnitID");
		// Requires CommonData/MaxUnitID holding an integer; a missing element or non-numeric text
		// makes this line throw.
		this.maxID = Integer.parseInt(maxUnitIDElement.getText()) + 1;
		Document publicResDocument = addPublicRes(zipFile, documentXmlDocument);
		
		// The Print entry is never removed, so the list holds at least one entry and the
		// Permissions element is added or updated on every run.
		ArrayList<Object[]> list = getPermission();
		if(list.size() != 0){
			addPermissionNode(zipFile, documentXmlDocument);
			addPermission(zipFile, documentXmlDocument, list);
		}
		
		// Writes back the last ID handed out: the original MaxUnitID when no font was added, or
		// the new font's ID when one was, so 56 either stays 56 or becomes 57.
		maxUnitIDElement.setText((this.maxID - 1)+"");
		GarsaLixUtils.writeToZip(zipFile, "Doc_0/Document.xml", documentXmlDocument);
		// PublicRes exists by now because addPublicRes adds it when missing; its text is converted
		// with Doc_0/Document.xml as the base to find the resource entry to write.
		GarsaLixUtils.writeToZip(zipFile, KGCommonUtils.converPath(documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PublicRes").getText(), "Doc_0/Document.xml"), publicResDocument);
		
	}

	/**
	 * 获取文档
	 * @param zipFile
	 * @return
	 * @throws ZipException
	 * @throws DocumentException
	 */
	private Document getDocumentXml(ZipFile zipFile) throws ZipException, DocumentException {
		return GarsaLixUtils.getDocument(zipFile, "Doc_0/Document.xml");
	}
	
	/**
	 *
	 * Description : 添加公共资源文件
	 *
	 * @param zipFile
	 * @param documentXmlDocument
	 * @return : Document
	 */
	private Document addPublicRes(ZipFile zipFile, Document documentXmlDocument) throws ZipException, DocumentException {
		// Makes sure the public resource file declares fontName and returns that resource document
		// for execute to write; Document.xml is changed here only when its PublicRes reference
		// must be added.
		Node publicResNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PublicRes");
		// Stays null only when an existing font already carries fontName; every other path creates
		// a Font element that gets a new ID below.
		Element fontElement = null;
		Document publicResDocument = null;
		//如果不存在公共资源文件
		if (publicResNode == null) {
			// 创建公共资源文件
			Element commonDataElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData");
			//添加 PublicRes 节点
			Element publicRes = commonDataElement.addElement("ofd:PublicRes");
			//添加 PublicRes 文件路径节点
			publicRes.addText("PublicRes.xml");
			//创建 Res 节点对象
			publicResDocument = DocumentUtil.createDocument("ofd:Res");
			//获取根节点
			Element resElement = publicResDocument.getRootElement();
			//添加基准路径节点
			resElement.addAttribute("BaseLoc", "Res");
			//添加 Fonts 节点
			Element fontsElement = resElement.addElement("ofd:Fonts");
			//添加 Font 节点对象
			fontElement = fontsElement.addElement("ofd:Font");
		} else {
			String publicResLoc = publicResNode.getText();
			// The stored location is converted with Doc_0/Document.xml as the base before it is
			// looked up in the zip.
			publicResLoc = KGCommonUtils.converPath(publicResLoc, "Doc_0/Document.xml");
			publicResDocument = GarsaLixUtils.getDocument(zipFile, publicResLoc);
			Element resElement = publicResDocument.getRootElement();
			Element fontsElement = (Element) resElement.selectSingleNode("ofd:Fonts");
			if(fontsElement != null) {
				// The map's keys serve as font IDs and its values are compared with fontName; the
				// first match supplies fontID, and no Font element is added.
				Map<String, String> fontMap = DocumentUtil.getFontMap(fontsElement);
				Set<Map.Entry<String, String>> entries = fontMap.entrySet();
				for (Map.Entry<String, String> entry : entries) {
					if (this.fontName.equals(entry.getValue())) {
						this.fontID = entry.getKey();
						break;
					}
				}
				if(this.fontID == null) {
					//添加 Font 节点对象
					fontElement = fontsElement.addElement("ofd:Font");
				}
			} else {
				//添加 Fonts 节点对象
				fontsElement = resElement.addElement("ofd:Fonts");
				//添加 Font 节点对象
				fontElement = fontsElement.addElement("ofd:Font");
			}
			
		}
		//填充字体信息
		if(fontElement != null) {
			// Post-increment: the font gets the current value and maxID moves on. For example,
			// MaxUnitID 56 gives maxID 57, font ID "57", and leaves maxID at 58.
			this.fontID = this.maxID++ +"";
			fontElement.addAttribute("ID", this.fontID);
			fontElement.addAttribute("FontName", this.fontName);
		}
		// A newly created resource document exists only in memory until execute writes it.
		return publicResDocument;

	}
	

	/**
	 * 得到permission对象：
	 * @return
	 */
	public  ArrayList<Object[]> getPermission(){
		// Lists the eight pairs in a fixed order, which is also the order in which new elements
		// are appended under Permissions. For example, setEdit(false) plus setCopics(3) yields
		// Edit and Print, written as an Edit element with text false and a Print element with
		// Printable="true" Copies="3".
		ArrayList<Object[]> list = new ArrayList<Object[]>();
		list.add(edit);
		list.add(annot);
		list.add(export);
		list.add(signature);
		list.add(watermark);
		list.add(printScreen);
		list.add(printable);
		list.add(validPeriod);
		
		// Removal goes through the iterator so the list can shrink during the walk without a
		// ConcurrentModificationException.
		Iterator<Object[]> iter = list.iterator();
		while (iter.hasNext()) {
			Object[] item = iter.next();
			if(item[0].equals("Print"))
				continue;//无论是true还是false都需要设置
			
			// Every other entry is kept only while its flag is false: a denied permission, or a
			// validity period that setStartDate/setEndDate switched on. A true flag is the default,
			// so its tag is neither added nor updated.
			if((boolean)item[1]){
				iter.remove();
			}
		}
		
		return list;
	}
	
	/**
	 *
	 * Description : 添加权限管理节点对象
	 *
	 * @param zipFile
	 * @param documentXmlDocument
	 */
	public  void addPermissionNode(ZipFile zipFile, Document documentXmlDocument) throws ZipException, DocumentException {
		// addPermission looks this element up and adds children to it, so it must exist before
		// that call; Document.xml is written here and again by addPermission and execute.
		Node permissionNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Permissions");
		//如果未找到 Permissions 根节点则新建根节点对象
		if (permissionNode == null) {
			//获取根节点对象
			Element documentElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document");
			//添加 Permissions 根节点
			documentElement.addElement("ofd:Permissions");
			//重新写入 Document.xml
			GarsaLixUtils.writeToZip(zipFile, "Doc_0/Document.xml", documentXmlDocument);
		}
	}
	
	/**
	 * 添加权限标签
	 * @param zipFile
	 * @param documentXmlDocument
	 * @param list
	 * @throws ZipException 
	 */
	public  void addPermission(ZipFile zipFile, Document documentXmlDocument, ArrayList<Object[]> list) throws ZipException{
		
		Element permissionsElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Permissions");
		//添加权限标签
		for (int i = 0; i < list.size(); i++) {
			Object[] obj = list.get(i);
			// Each tag is matched by name under Permissions; a missing tag is created and an
			// existing one is updated in place, so repeated runs do not duplicate tags.
			Node childNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Permissions/ofd:"+obj[0]);
			if (childNode == null) {
				if(obj[0].equals("Print")){
					Element objElement = permissionsElement.addElement("ofd:" + obj[0]);
					objElement.addAttribute("Printable", obj[1].toString());
					// Copies comes from copics, so -1 is written when no count was set.
					objElement.addAttribute("Copies", String.valueOf(getCopics()));
				} else if (obj[0].equals("ValidPeriod")) {
					Element objElement = permissionsElement.addElement("ofd:" + obj[0]);
					// With the field defaults both attributes are present; only a null or empty
					// value leaves one out.
					if(getStartDate()!=null && getStartDate()!=""){
						objElement.addAttribute("StartDate", getStartDate());
					}
					if(getEndDate()!=null && getEndDate()!=""){
						objElement.addAttribute("EndDate", getEndDate());
					}
				} else {
					Element objElement = permissionsElement.addElement("ofd:" + obj[0]);
					// Only entries with a false flag reach this branch, so the element text is
					// "false".
					objElement.setText(obj[1].toString());
				}
				
			}else{
				Element childElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Permissions/ofd:"+obj[0]);
				if (obj[0].equals("Print")) {
					Attribute copicsAttr = childElement.attribute("Copies");
					Attribute printableAttr = childElement.attribute("Printable");
					if (copicsAttr == null) {
						childElement.addAttribute("Copies", String.valueOf(getCopics()));
					} else {
						copicsAttr.setValue(String.valueOf(getCopics()));
					}
					// Printable mirrors the printable flag, the same array as obj, and replaces
					// whatever value the element held.
					printableAttr.setValue(getPrintable()[1]+"");
				} else {
					if (obj[0].equals("ValidPeriod")) {
						Attribute startdateAttr = childElement.attribute("StartDate");
						Attribute enddateAttr = childElement.attribute("EndDate");
						if (startdateAttr == null ) {
							childElement.addAttribute("StartDate", getStartDate());
						} else {
							startdateAttr.setValue(getStartDate());
						}
						if (enddateAttr == null) {
							childElement.addAttribute("EndDate", getEndDate());
						} else {
							enddateAttr.setValue(getEndDate());
						}
					} else {
						// Simple flags are updated by replacing the element's text, which is
						// "false" for every entry kept here.
						childNode.setText(obj[1].toString());
					}
				}
			}
			
		}
		GarsaLixUtils.writeToZip(zipFile, "Doc_0/Document.xml", documentXmlDocument);
	}
	
	/**
	 * 检验日期合法性
	 */
	public void checkdate() {
		// Each date must match yyyy-MM-dd or yyyy/MM/dd in full. Separators are then stripped and
		// the eight-digit results are compared as numbers, so the defaults become 20000101 and
		// 20991231 and pass. Equal dates also pass, and a later start throws.
		Matcher matcher1 = null;
		Matcher matcher2 = null;
		Pattern pattern1 = Pattern.compile("\\d{4}-\\d{2}-\\d{2}");
		matcher1 = pattern1.matcher(getStartDate());
		Pattern pattern2 = Pattern.compile("\\d{4}/\\d{2}/\\d{2}");
		matcher2 = pattern2.matcher(getStartDate());
		if (!matcher1.matches() && !matcher2.matches()) {
			throw new RuntimeException("时间需满足YYYY-MM-DD或YYYY/MM/DD格式！");
		}
		matcher1 = pattern1.matcher(getEndDate());
		matcher2 = pattern2.matcher(getEndDate());
		if (!matcher1.matches() && !matcher2.matches()) {
			throw new RuntimeException("时间需满足YYYY-MM-DD或YYYY/MM/DD格式！");
		} else {
			long start = Long.valueOf(getStartDate().replaceAll("[-\\s:\\s/]", ""));
			long end = Long.valueOf(getEndDate().replaceAll("[-\\s:\\s/]", ""));
			if (start > end) {
				throw new RuntimeException("起始时间不能大于结束时间！");
			}
		}
	}
}
