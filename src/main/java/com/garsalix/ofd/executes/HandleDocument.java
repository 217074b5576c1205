/*
 * Builds and updates the XML parts of an OFD package when a signature is added: the Signatures
 * node in OFD.xml, Signatures.xml with its MaxSignId and Signature entries, and each signature's
 * own Signature.xml. getSignDirPath picks the Doc_0/Signs/Sign_N folder for the new signature from
 * the existing Signatures.xml, and addSignatureNode writes a matching BaseLoc. createSignatureXml
 * digests the package entries through a SignatureInter and records stamp positions. It also stores
 * the signing time in signatureDateTime, which getSignatureDateTime returns, so that getter only
 * has a value after createSignatureXml has run on the same instance.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.KGDateUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.enmu.SigType;
import com.garsalix.ofd.signinter.SignatureInter;
import com.garsalix.ofd.signinter.SignatureInterByKey;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class HandleDocument {

    /**
     * Set by each createSignatureXml call and read through getSignatureDateTime; null before the
     * first call.
     */
    private String signatureDateTime;

    /**
     * 获取新签章xml存放的路径
     */
    public String getSignDirPath(ZipFile zipFile, Document ofdDocument)
            throws ZipException, DocumentException {

        Element signaturesElement = getElement(ofdDocument, "/ofd:OFD/ofd:DocBody/ofd:Signatures");
        String signDirPath = null;
        // With no Signatures node, the new signature is the first and goes in Sign_0.
        if (signaturesElement == null) {
            signDirPath = "Doc_0/Signs/Sign_0";
        } else {
            String signaturesPath = signaturesElement.getTextTrim();
            signaturesPath = KGCommonUtils.converPath(signaturesPath, "");
            Document signaturesDocument = GarsaLixUtils.getDocument(zipFile, signaturesPath);
            if (signaturesDocument == null) {
                // When the referenced Signatures.xml cannot be read, the dangling node is removed
                // from the caller's ofdDocument as a side effect, and numbering restarts at
                // Sign_0.
                signaturesElement.getParent().remove(signaturesElement);//删除ofd.xml中的Signatures节点
                signDirPath = "Doc_0/Signs/Sign_0";
            } else {
                Element maxSignIdElement = getElement(signaturesDocument, "/ofd:Signatures/ofd:MaxSignId");//查询最新签名的ID
                String lastSignId = null;
                if (maxSignIdElement != null) {
                    // MaxSignId is read as the last used folder number plus one, so MaxSignId 3
                    // gives lastSignId 2 and the new folder Sign_3.
                    String maxid = maxSignIdElement.getText();
                    lastSignId = String.valueOf(Integer.parseInt(maxid) - 1);
                } else {//获取签名列表的最后一个Signature,查找baseloc
                    List<Element> signaturesList = signaturesDocument.selectNodes("/ofd:Signatures/ofd:Signature");//签名列表
                    Element signatureElement = signaturesList.get(signaturesList.size() - 1);//获取最后一个签名
                    String baseLocValue = signatureElement.attributeValue("BaseLoc");
                    // Takes the text between the last underscore and the last slash; for example,
                    // BaseLoc Signs/Sign_2/Signature.xml gives 2 and so Sign_3. A non-numeric
                    // result makes the parseInt below throw NumberFormatException.
                    lastSignId = baseLocValue.substring(baseLocValue.lastIndexOf("_") + 1, baseLocValue.lastIndexOf("/"));
                }
                signDirPath = "Doc_0/Signs/Sign_" + (Integer.parseInt(lastSignId) + 1);//更新新签名的路径
            }
        }

        return signDirPath;
    }

    /**
     * 新增或更新ofd.xml中ModDate字段（文档修改日期）
     */
    public void addOrModifyModDateOfOfdXml(Document ofdDocument) {
        Element modDate = getElement(ofdDocument, "/ofd:OFD/ofd:DocBody/ofd:DocInfo/ofd:ModDate");
        Date date = new Date();
        // Only the day is kept, formatted as yyyy-MM-dd in the JVM default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dateString = sdf.format(date);
        if (modDate == null) {
            // A missing ModDate is created as the last child of DocInfo; an existing one is
            // overwritten.
            Element docInfo = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:DocInfo");
            modDate = docInfo.addElement("ofd:ModDate");
        }
        modDate.setText(dateString);
    }

    /**
     * 在ofd.xml中增加Signatures节点
     */
    public Document createSignaturesNodeOfOfdXml(Document ofdDocument)
            throws ZipException {
        Element docBody = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody");

        // Appends a new node on each call; an existing Signatures node is not looked for or
        // replaced.
        Element signaturesElement = docBody.addElement("ofd:Signatures");
        signaturesElement.addText("/Doc_0/Signs/Signatures.xml");
        return ofdDocument;
    }

    /**
     * 创建Signatures.xml得到Signatures Documnet
     */
    public Document createSignaturesXml() throws ZipException {
        Document signaturesDocument = DocumentHelper.createDocument();
        signaturesDocument.setXMLEncoding("UTF-8");

        Element sigRoot = signaturesDocument.addElement("ofd:Signatures");
        sigRoot.addNamespace("ofd", "http://www.ofdspec.org/2016");

        Element maxSignIdEle = sigRoot.addElement("ofd:MaxSignId");
        // getSignDirPath reads MaxSignId as one above the last used folder number, so 1 maps to
        // Sign_0 used and Sign_1 next.
        maxSignIdEle.addText("1");
        return signaturesDocument;
    }

    /**
     * 增加签名节点
     *
     * @param signaturesDocument Signatures.xml文档
     * @param sigType            签名类型
     */
    public Document addSignatureNode(Document signaturesDocument, String signaturesPath,String maxSignId, SigType sigType) {
        // Assumes the document root is ofd:Signatures; a missing MaxSignId is tolerated, because
        // that node is only updated when present.
        Element signaturesNode = getElement(signaturesDocument, "/ofd:Signatures");
        Element maxIdNode = getElement(signaturesDocument, "/ofd:Signatures/ofd:MaxSignId");

        Element signature = signaturesNode.addElement("ofd:Signature");
        // The ID is one above maxSignId, while the folder uses maxSignId itself. For example,
        // maxSignId "2" gives ID 3, BaseLoc Signs/Sign_2/Signature.xml and MaxSignId 3, which
        // getSignDirPath then turns into Sign_3. Without a MaxSignId node, getSignDirPath reads the
        // folder from the last BaseLoc instead.
        int nextSignID = Integer.parseInt(maxSignId) + 1;
        signature.addAttribute("ID", String.valueOf(nextSignID));
        signature.addAttribute("Type", sigType.getSigType());
        String baseLoc = "Signs/Sign_" + Integer.parseInt(maxSignId) + "/Signature.xml";
        // When Signatures.xml lives inside a Signs folder, BaseLoc is written relative to it, for
        // example Sign_2/Signature.xml instead of Signs/Sign_2/Signature.xml.
        if(signaturesPath.indexOf("Signs")!=-1){
            baseLoc = "Sign_" + Integer.parseInt(maxSignId) + "/Signature.xml";
        }
        signature.addAttribute("BaseLoc",baseLoc);
        if (maxIdNode != null) maxIdNode.setText(String.valueOf(nextSignID));
        return signaturesDocument;
    }

    /**
     * 创建签名signature.xml
     *
     * @param isLockSign        是否锁定签名（摘要包含OFD.xml和Signatures.xml）
     * @param multiUserSign     是否是多人签署
     * @param sealEslRequired   是否有印章数据
     * @param isGMTTime         是否是GMT时间
     * @param signDirPath       印章存放路径
     * @param pages             页码与页面节点的对应关系，为null时从文件中读取
     * @param hasFind           印章位置列表，每项为[页码, Boundary x, Boundary y, 裁剪相关值...]
     * @param width             印章宽度
     * @param height            印章高度
     * @param sigType           签名类型
     */

    public Document createSignatureXml(ZipFile zipFile, SignatureInter inter, boolean isLockSign, boolean multiUserSign,
                                       boolean sealEslRequired, boolean isGMTTime, String signDirPath,
                                       Map<Integer, Element> pages, List<Object> hasFind, float width, float height, SigType sigType) throws ZipException,
            IOException, DocumentException {
        Document signatureDocument = DocumentHelper.createDocument();
        signatureDocument.setXMLEncoding("UTF-8");

        Element signatureEle = signatureDocument.addElement("ofd:Signature");
        signatureEle.addNamespace("ofd", "http://www.ofdspec.org/2016");

        Element signedInfo = signatureEle.addElement("ofd:SignedInfo");

        Element provider = signedInfo.addElement("ofd:Provider");
        provider.addAttribute("ProviderName", inter.getProviderName());
        provider.addAttribute("Company", inter.getCompany());
        provider.addAttribute("Version", inter.getVersion());

        // 签名方法
        signedInfo.addElement("ofd:SignatureMethod").addText(inter.getSignMethod());

        // 生成时间为GMT时间或本地时间
        String time = null;
        // The timestamp is 14 digits, yyyyMMddHHmmss, taken in GMT or in local time through
        // KGDateUtils; the Z suffix is appended in both cases.
        Date date = new Date();
        if (isGMTTime) {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT+0"));
            time = simpleDateFormat.format(date);
        } else {
            time = KGDateUtils.format(date, "yyyyMMddHHmmss");
        }
        signatureDateTime = time + "Z";

        signedInfo.addElement("ofd:SignatureDateTime").addText(signatureDateTime);

        Element references = signedInfo.addElement("ofd:References").addAttribute("CheckMethod", inter.getDigestMethod());

        // 计算包内各文件的摘要
        KGBase64 base64 = new KGBase64();
        // Every non-directory entry gets a Reference with a Base64 digest, in the order the zip's
        // header list returns them.
        List<FileHeader> headers = zipFile.getFileHeaders();
        for (FileHeader fileHeader : headers) {
            String fileName = fileHeader.getFileName();
            if (!fileName.endsWith("/")) {
                // contains matches anywhere in the name, so without a lock signature any entry
                // whose path includes OFD.xml or Signatures.xml is left out of the digest, and
                // later edits to those files are not covered by this signature.
                if (!isLockSign && (fileName.contains("Signatures.xml") || fileName.contains("OFD.xml"))) {
                    continue;
                } else if (multiUserSign && inter instanceof SignatureInterByKey && fileName.contains("SignedValue.dat")) {
                    // 多人签署且使用KEY签名时，忽略SignedValue.dat
                    continue;
                }
                // Each entry's stream is handed to inter.getDigestData, and the returned bytes are
                // Base64-encoded into CheckValue; FileRef is the entry name with a leading slash.
                ZipInputStream zis = zipFile.getInputStream(fileHeader);
                Element reference = references.addElement("ofd:Reference").addAttribute("FileRef", "/" + fileName);
                reference.addElement("ofd:CheckValue").addText(base64.encode(inter.getDigestData(zis)));
            }
        }
        // 页面信息：按照页面的顺序放置
        if (pages == null) {
            // pages maps page numbers to page elements and is matched below against the first
            // value of each hasFind entry.
            pages = GarsaLixUtils.converPage(zipFile);
        }
        //签名
        if (SigType.Seal == sigType) {
            // Stamp annotations are written only for Seal-type signatures; StampAnnot IDs count
            // from 1 within this signature.
            for (int i = 0; i < hasFind.size(); i++) {
                float[] arr = (float[]) hasFind.get(i);
                //查找页的ID
                int page = (int) (arr[0]);
                // arr[0] is truncated to an int and must be a key in pages for the page ID lookup.
                String pageRef = pages.get(page).attributeValue("ID");
                Element stampAnnot = signedInfo.addElement("ofd:StampAnnot");
                stampAnnot.addAttribute("PageRef", pageRef);
                stampAnnot.addAttribute("ID", String.valueOf(i + 1));
                //设置印章在页面的位置，印章大小，印章图片裁剪大小
                if (arr.length == 3 || (arr[3] - arr[1]) <= 0.01) {
                    stampAnnot.addAttribute("Boundary", arr[1] + " " + arr[2] + " " + width + " " + height);
                } else {
                    stampAnnot.addAttribute("Boundary", arr[1] + " " + arr[2] + " " + width + " " + height);
                    stampAnnot.addAttribute("Clip",
                            (arr[3] - arr[1]) + " " + 0 + " " + (arr[4]) + " " + height);
                }

            }
        }
        // Seal.esl and SignedValue.dat are referenced under signDirPath with a leading slash, for
        // example /Doc_0/Signs/Sign_3/SignedValue.dat; Seal is listed only when sealEslRequired.
        if (sealEslRequired) {// 存在印章数据
            Element seal = signedInfo.addElement("ofd:Seal");
            Element baseLoc = seal.addElement("ofd:BaseLoc");
            baseLoc.addText("/" + signDirPath + "/Seal.esl");
        }
        Element signedValue = signatureEle.addElement("ofd:SignedValue");
        signedValue.addText("/" + signDirPath + "/SignedValue.dat");
        return signatureDocument;
    }

    /**
     * 获取相应页面的宽度
     */
    private float getPageWidth(ZipFile zipFile, Map<Integer, Element> pages, int i) throws ZipException, DocumentException {
        // BaseLoc is passed through converPath with base Doc_0/ to get the page content entry.
        String baseLoc = pages.get(i).attributeValue("BaseLoc");
        baseLoc = KGCommonUtils.converPath(baseLoc, "Doc_0/");
        Document contentDoc = GarsaLixUtils.getDocument(zipFile, baseLoc);
        Element physicalBox = (Element) contentDoc.selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
        if (physicalBox == null) {//页面未定义PhysicalBox时使用文档的默认页面区域
            Document documentDoc = GarsaLixUtils.getDocument(zipFile, "Doc_0/Document.xml");
            physicalBox = (Element) documentDoc
                    .selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
        }
        String pageSize = physicalBox.getTextTrim();
        // The PhysicalBox text is split on single spaces and the third value is returned; for
        // example, 0 0 210 297 gives 210.
        String[] s = pageSize.split(" ");
        return Float.parseFloat(s[2]);
    }

    /**
     * 按路径查询单个元素
     */
    public Element getElement(Document document, String nodePath) {
        // Returns null when nothing matches the path; callers above branch on that.
        return (Element) document.selectSingleNode(nodePath);
    }

    /**
     * 获取签名时间
     */
    public String getSignatureDateTime() {
        return signatureDateTime;
    }
}
