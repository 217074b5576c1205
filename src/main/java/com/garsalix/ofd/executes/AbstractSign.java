/*
 * Places a seal or signature on pages of a zipped OFD package and writes the signature files into
 * that package. Setters first choose a positioning mode: fixed XY, page percentages, semantic-tree
 * node, keyword or cross-page (qfz) seal. execute() then runs the matching search, which appends
 * placement arrays to hasFind and hands them to the subclass's sign(). getToSignData() writes
 * Signatures.xml, Signature.xml and an interim SignedValue.dat and computes the bytes to be
 * signed; addSignData() must come after it, because it relies on signDirPath and toSignDataByte
 * set there. after() rejects empty tree or keyword searches and then saves the log entity.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.encrypt.KGSM3Digest;
import com.garsalix.encrypt.SM3withZ;
import com.garsalix.kgcore.KGElectronicSeal;
import com.garsalix.kgcore.KGHttpUtils;
import com.garsalix.kgcore.LogEntity;
import com.garsalix.kgcore.SaveLogListener;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.core.KGTextFinder;
import com.garsalix.ofd.enmu.KGPoistionEnum;
import com.garsalix.ofd.enmu.KGQfzModeEnum;
import com.garsalix.ofd.enmu.SigType;
import com.garsalix.ofd.enmu.XYType;
import com.garsalix.ofd.executes.entity.PageSize;
import com.garsalix.ofd.executes.entity.Position;
import com.garsalix.ofd.executes.entity.QfzSealData;
import com.garsalix.ofd.seal.Seal;
import com.garsalix.ofd.seal.SealUtil;
import com.garsalix.ofd.signinter.SignatureInter;
import com.garsalix.ofd.signinter.SignatureInterByGB;
import com.garsalix.ofd.signinter.SignatureInterByKey;
import com.garsalix.ofd.signinter.SignatureInterSign;
import com.garsalix.ofd.utils.GarsaLixUtils;
import com.kinggrid.gm.ses.PKCS7SignData;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

@SuppressWarnings("all")
public abstract class AbstractSign extends KGExecute {

    /**
     * Signing backend supplied through setInfomation; getToSignData and addSignData both call it,
     * and its concrete subtype decides what those methods return.
     */
    private SignatureInter inter;
    public KGElectronicSeal kgElectronicSeal;
    protected KGPoistionEnum position = KGPoistionEnum.XY; //默认为XY模式
    /**
     * Seal bytes from setSealMsg; they are parsed by SealUtil and may be written as Seal.esl.
     */
    private byte[] sealData;
    /**
     * Signature directory chosen by getToSignData; addSignData writes SignedValue.dat under it, so
     * it stays null until getToSignData has run.
     */
    private String signDirPath;
    /**
     * Data to be signed, set by getToSignData: backend output for Seal type, or an encoded PKCS7
     * attribute set over the SM3 digest of Signature.xml for Sign type.
     */
    private byte[] toSignDataByte;

    /**
     * Last computed seal position; the search methods overwrite it as they go, so it reflects the
     * most recent placement only.
     */
    private float x, y;
    private XYType xyType = XYType.TOP_LEFT;
    /**
     * When true, xySign moves the point left and up by half the seal size so the seal is centred
     * on it.
     */
    private boolean centerxy = false;
    protected float xPercent, yPercent; //XYPERCENT模式，页宽、页高百分比

    private String semanticTree; //语义树
    private String text; //关键字
    private boolean onceFindReturn; //默认false，寻找全部关键字或语义树位置
    private float offsetX, offsetY; //关键字偏移值
    /**
     * Each entry is a float[] of {page, x, y}, or in qfz mode with clipping {page, x, y, clipx,
     * cutWidth}.
     */
    private List<Object> hasFind = new ArrayList(); //搜索到的关键字或语义树印章坐标(x,y)
    private boolean isLockSign = false;//是否锁定签章，默认false不锁定。
    protected boolean verifySeal = true;//验证印章正确性，默认true。
    private boolean sealEslRequired = true;//印章原文是否写入压缩包，默认true，写入。
    private boolean isGMTTime = true;//签名时间是否按GMT时间处理，默认true
    private boolean enableUpdateModDate=true;//更新ofd.xml的LastModDate时间（默认true），设置为false时签名时间不写入ofd.xml
    private SigType sigType = SigType.Seal;

    public void setEnableUpdateModDate(boolean b){
        this.enableUpdateModDate = b;
    }
    public void setGMTTime(boolean b){
        this.isGMTTime = b;
    }

    public void setSealEslRequired(boolean sealEslRequired) {
        this.sealEslRequired = sealEslRequired;
    }

    /**
     * Choosing Sign also turns sealEslRequired off, so a later setSealEslRequired call overrides
     * it; the reverse order does not.
     */
    public void setSigType(SigType type) {
        this.sigType = type;
        if (SigType.Sign == type) {
            //如果是签名的，不需要写入Seal.esl。
            sealEslRequired = false;
        }

    }

    public void setLockSign(boolean lockSign) {
        isLockSign = lockSign;
    }

    public void setVerifySeal(boolean verifySeal) {
        this.verifySeal = verifySeal;
    }

    public void setInfomation(SignatureInter inter) {
        this.inter = inter;
    }

    public byte[] getToSignDataByte() {
        return toSignDataByte;
    }

    /**
     * Width and height are in points; every position calculation subtracts half of them, so set
     * them before execute().
     */
    public void setSealSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float getSealWidth(){
        return width;
    }

    public float getSealHeight(){
        return height;
    }
    public void setSealMsg(byte[] sealData) {
        this.sealData = sealData;
    }

    public byte[] getSealMsg() {
        return sealData;
    }

    public SignatureInter getInter() {
        return inter;
    }

    public String getSignDirPath() {
        return signDirPath;
    }


    public int getStartPage() {
        return startPage;
    }

    public List<Object> getHasFind() {
        return hasFind;
    }

    private Map<Integer, List<QfzSealData>> qfzSealMap;

    @Deprecated
    public Map<Integer, List<QfzSealData>> getQfzSealMap() {
        return qfzSealMap;
    }

    @Deprecated
    public void setQfzSealMap(Map<Integer, List<QfzSealData>> qfzSealMap) {
        this.qfzSealMap = qfzSealMap;
    }

    /**
     * Also resets nextPage, which qfzSign uses as the next page expected in the cross-page
     * sequence.
     */
    public void setStartPage(int startPage) {
        if (startPage < 1) {
            throw new IllegalArgumentException("startPage 不能小于1.");
        }
        this.startPage = startPage;
        nextPage = this.startPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    public void setNextPage(int nextPage) {
        this.nextPage = nextPage;
    }

    public int getEndPage() {
        return endPage;
    }

    public void setEndPage(int endPage) {
        this.endPage = endPage;
    }

    /**
     * 设置居中x,y坐标位置，xyType指定参考原点
     * x轴正方向水平向右、y轴正方向垂直向下
     * (单位:px)
     */
    public void setCenterXYpx(XYType xyType, float x, float y) {
        // Position mode is left unchanged, so it stays XY unless changed elsewhere; the px inputs
        // are divided by px2mm's constant before storage.
        centerxy = true;
        this.xyType = xyType;
        this.x = x / px2mm();
        this.y = y / px2mm();
    }

    /**
     * 设置 x,y坐标位置 E.signTest.setXY(100, 200)
     * 默认左上角为(0,0),x轴正方向水平向右、y轴正方向垂直向下，以左上为原点计算坐标
     * (单位:mm)
     */
    public void setXY(float x, float y) {
        // xyType and centerxy keep their earlier values; only the mode and coordinates change
        // here.
        this.position = KGPoistionEnum.XY;
        this.x = x;
        this.y = y;
    }

    /**
     * 设置 x,y坐标位置
     * 设置参考原点,x轴正方向水平向右、y轴正方向垂直向下
     */
    public void setXY(XYType xyType, float x, float y) {
        this.xyType = xyType;
        setXY(x, y);
    }

    /**
     * Percentages are fractions of page size, e.g. 0.5 with a 210-wide page gives x = 105, and
     * centring is always switched on.
     */
    public void setXYPercent(XYType xyType, float xPercent, float yPercent) {
        this.xyType = xyType;
        this.centerxy = true;
        this.position = KGPoistionEnum.XYPERCENT;
        this.xPercent = xPercent;
        this.yPercent = yPercent;
    }

    /**
     * 设置语义树，全部查找
     */
    public void setTree(String semanticTree) {
        // Delegates with onceFindReturn false, so every matching node on each page gets a seal.
        setTree(semanticTree, false);
    }

    /**
     * 设置语义树，onceFindReturn为true时只查找一次
     */
    public void setTree(String semanticTree, boolean onceFindReturn) {
        this.position = KGPoistionEnum.TREE;
        this.semanticTree = semanticTree;
        this.onceFindReturn = onceFindReturn;
    }

    /**
     * 设置关键字，全部查找
     */
    public void setText(String text) {
        // Delegates with onceFindReturn false; textSign then collects every match on every page.
        setText(text, false);
    }

    /**
     * 设置关键字，onceFindReturn为true时只查找一次
     */
    public void setText(String text, boolean onceFindReturn) {
        this.position = KGPoistionEnum.TEXT;
        this.text = text;
        this.onceFindReturn = onceFindReturn;
    }

    /**
     * Offsets are added to each keyword position found in textSign; they have no effect in other
     * modes.
     */
    public void setTextOffset(float offsetX, float offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    private int number; //轮印次数
    private KGQfzModeEnum qfzMode; //处理页面：全部页、奇数页或偶数页
    private int yDistanceOrigin; //顶部偏移量

    /**
     * @param number          几联章
     * @param qfzMode         盖章页面方式
     * @param yDistanceOrigin 印章顶部的偏移量
     */
    public void qfz(int number, KGQfzModeEnum qfzMode, int yDistanceOrigin) {
        // qfzModel 1 selects equal-width slices of the seal across the pages of a group.
        this.position = KGPoistionEnum.QFZ;
        this.number = number;
        this.qfzMode = qfzMode;
        this.yDistanceOrigin = yDistanceOrigin;
        this.qfzModel = 1;
    }

    /**
     * qfzModel 2 gives the first page qfzPercent of the seal width and splits the rest evenly;
     * qfzSign rejects values outside 0.04 to 0.97.
     */
    public void qfz(int number, KGQfzModeEnum qfzMode, int yDistanceOrigin, double qfzPercent) {
        this.position = KGPoistionEnum.QFZ;
        this.number = number;
        this.qfzMode = qfzMode;
        this.yDistanceOrigin = yDistanceOrigin;
        this.qfzPercent = qfzPercent;
        this.qfzModel = 2;
    }

    @Deprecated
    public void qfz(Map<Integer, List<QfzSealData>> qfzSealMap) {
        //此参数已过时
        this.position = KGPoistionEnum.QFZ;
        this.qfzSealMap = qfzSealMap;
    }

    /**
     * Slice widths per sequence index; built once when null, so it and increment and startX carry
     * over between execute() calls on the same instance.
     */
    private Map<Integer, Integer> sealMap = null;
    /**
     * Page stride for qfz: 1 for all pages, 2 for odd or even pages.
     */
    private int step = 1;
    private int startPage = 1;
    private int endPage = 0;
    private int nextPage = 1;
    /**
     * Index into sealMap for the next qfz page.
     */
    private int increment = 0;
    /**
     * startX is the seal width already used across the current group of pages; clipx is the
     * page-relative x at which a later slice is clipped.
     */
    private int startX = 0, clipx;
    private boolean clip = false;

    private double qfzPercent = 0.5;
    private int qfzModel = 1;
    private boolean bilateralOff = false;

    /**
     * 印章在相邻页左右各显示一半
     */
    public void qfzBilateralOff(int yDistanceOrigin) {
        // Passing -1 as number is harmless here, because getPerPagePercent is skipped when
        // bilateralOff is set.
        bilateralOff = true;
        this.qfz(-1, KGQfzModeEnum.ALLPAGE, yDistanceOrigin);
    }

    @Override
    public void execute(int[] pagens, ZipFile in) throws DocumentException, IOException,ZipException {
        // Stored for all later helpers, including getToSignData and addSignData.
        zipFile = in;

        // Only the first and last entries are checked, so pagens is expected to be in ascending
        // order.
        int pageSize = GarsaLixUtils.getTotalPage(zipFile);

        //页码判断
        if (pagens[pagens.length - 1] > pageSize || pagens[0] < 0)
            throw new IllegalArgumentException("不合法的页码参数，请设置1~" + pageSize + "之间的页码！");
        // XY and XYPERCENT share xySign, which recomputes x and y from the percentages per page.
        if (position == KGPoistionEnum.XY) {
            xySign(pagens);
        } else if (position == KGPoistionEnum.XYPERCENT) {
            xySign(pagens);
        } else if (position == KGPoistionEnum.TREE) {
            treeSign(pagens);
        } else if (position == KGPoistionEnum.TEXT) {
            textSign(pagens);
        } else if (position == KGPoistionEnum.QFZ) {
            qfzSign(pagens);
        } else {
            throw new RuntimeException("not suport this positon: " + position.name());
        }
    }

    @Override
    public void after() throws DocumentException {
        // Only tree and text modes fail on no match; the exception is thrown before saveLog, so no
        // log is written.
        if (position == KGPoistionEnum.TREE && hasFind.size() == 0) {
            throw new DocumentException("Not find the semanticTree ：" + semanticTree);
        }
        if (position == KGPoistionEnum.TEXT && hasFind.size() == 0) {
            throw new DocumentException("Not find the Text ：" + text);
        }
        saveLog();
    }

    /**
     * xy定位印章
     */
    private void xySign(int[] pagens) throws DocumentException, IOException,ZipException {
        for (int i = 0; i < pagens.length; i++) {
            // Pages before startPage are skipped; endPage is not checked in this mode.
            if (pagens[i] < startPage) continue;
            PageSize pageSize = GarsaLixUtils.getPageSize(zipFile, pagens[i]);
            if (position == KGPoistionEnum.XYPERCENT) {
                x = pageSize.getWidth() * xPercent;
                y = pageSize.getHeight() * yPercent;
            }

            float x_ = x;
            float y_ = y;
            // Coordinates are measured from the chosen corner, e.g. UPPER_RIGHT with page width
            // 210 and x 30 gives x_ = 180.
            if (xyType == XYType.UPPER_RIGHT) { //右上
                x_ = pageSize.getWidth() - x;
            } else if (xyType == XYType.LOWER_LEFT) { //左下
                y_ = pageSize.getHeight() - y;
            } else if (xyType == XYType.LOWER_RIGHT) { //右下
                x_ = pageSize.getWidth() - x;
                y_ = pageSize.getHeight() - y;
            }

            if (centerxy) { //居中
                x_ -= width / 2;
                y_ -= height / 2;
            }
            // x and y are copied to x_ and y_ first so the stored values stay reusable for the
            // next page.
            float[] info = {pagens[i], x_, y_};
            hasFind.add(info);
        }
        sign(pagens, hasFind);
    }

    private void treeSign(int[] pagens) throws DocumentException, IOException,ZipException {
        SAXReader reader = new SAXReader();

        GarsaLixUtils ofdUtils = new GarsaLixUtils();
        //读取OFD.xml
        Document ofdDocument = GarsaLixUtils.getDocument(zipFile, "OFD.xml");

        // Page map is loaded lazily and shared with getBoundary and qfzSign.
        if (pages == null) {
            pages = GarsaLixUtils.converPage(zipFile);
        }
        //寻找签章位置
        Element documentEle = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:DocRoot");
        String documentPath = documentEle.getTextTrim();
        // DocRoot is resolved from the package root; the CustomTags path below is resolved against
        // the Doc_0/ folder.
        documentPath = KGCommonUtils.converPath(documentPath, "");
        Document documentXml = GarsaLixUtils.getDocument(zipFile, documentPath);
        Element customTagsEle = (Element) documentXml.selectSingleNode("/ofd:Document/ofd:CustomTags");
        // Tree positioning needs a CustomTags entry in Document.xml; without it a RuntimeException
        // stops the signing.
        if (customTagsEle == null) {
            throw new RuntimeException("文档中不存在语义树");
        }
        String customTagsPath = customTagsEle.getTextTrim();
        customTagsPath = KGCommonUtils.converPath(customTagsPath, "Doc_0/");
        Document customTagsXml = GarsaLixUtils.getDocument(zipFile, customTagsPath);
        // Only the first CustomTag's FileLoc is read.
        Element fileLocEle = (Element) customTagsXml.selectSingleNode("/ofd:CustomTags/ofd:CustomTag/ofd:FileLoc");
        String customTagPath = fileLocEle.getTextTrim();
        customTagPath = KGCommonUtils.converPath(customTagPath, customTagsPath);
        //根据名称空间，修改节点名称
        Document customTagXml = null;
        InputStream bis = null;
        // If the custom tag XML fails to parse, it is re-read after a namespace is inserted; the
        // stream is closed in either case.
        try {
            customTagXml = GarsaLixUtils.getDocument(zipFile, customTagPath);
        } catch (DocumentException e1) {
            bis = ofdUtils.insertXmlnsNode(zipFile, customTagPath);//添加命名空间
            customTagXml = reader.read(bis);
        } finally {
            close(bis);
        }
        List<Element> semanticTrees = ofdUtils.getTreeNode(customTagXml, semanticTree);
        String namespacePrefix = customTagXml.getRootElement().getNamespacePrefix();
        String objectRefPath = null;
        // ObjectRef elements are looked up with the root element's namespace prefix.
        if (namespacePrefix != null) {
            objectRefPath = namespacePrefix + ":ObjectRef";
        }

        for (int j = 0; j < pagens.length; j++) {
            // Unlike xySign, this loop also honours endPage when it is non-zero.
            if (pagens[j] < startPage || (endPage != 0 && pagens[j] > endPage)) continue;
            String pagenID = pages.get(pagens[j]).attributeValue("ID");
            for (Element e : semanticTrees) {
                List<Element> objectRefEles = e.selectNodes(objectRefPath);
                // A single referenced object places the seal at the centre of that object's
                // Boundary (x y w h).
                if (objectRefEles.size() == 1) {
                    String pageRef = objectRefEles.get(0).attribute("PageRef").getValue();
                    if (!pagenID.equals(pageRef)) continue;
                    String boundary = getBoundary(objectRefEles.get(0), pageRef, documentPath);
                    String[] bounds = boundary.split(" ");
                    //x,y坐标位置和长宽信息
                    float x = Float.parseFloat(bounds[0].trim());
                    float y = Float.parseFloat(bounds[1].trim());
                    float w = Float.parseFloat(bounds[2].trim());
                    float h = Float.parseFloat(bounds[3].trim());
                    //盖章位置调整至该节点的正中央
                    this.x = x + w / 2 - width / 2;
                    this.y = y + h / 2 - height / 2;
                    float[] info = {pagens[j], this.x, this.y};
                    hasFind.add(info);
                } else {
                    // For several references, the span runs from the first object's left and top
                    // edges to the last object's right and bottom edges. Example: start x 10, end
                    // x 50 with w 20 gives a centre of 10 + (70 - 10) / 2 = 40, minus half the
                    // seal width.
                    String pageRef = objectRefEles.get(0).attribute("PageRef").getValue();
                    if (!pagenID.equals(pageRef)) continue;
                    String startBoundary = getBoundary(objectRefEles.get(0), pageRef, documentPath);
                    String endBoundary = getBoundary(objectRefEles.get(objectRefEles.size() - 1), pageRef, documentPath);
                    String[] startBounds = startBoundary.split(" ");
                    String[] endBounds = endBoundary.split(" ");
                    this.x = Float.parseFloat(startBounds[0]) +
                            (Float.parseFloat(endBounds[0]) + Float.parseFloat(endBounds[2]) - Float.parseFloat(startBounds[0])) / 2 - width / 2;
                    this.y = Float.parseFloat(startBounds[1]) +
                            (Float.parseFloat(endBounds[1]) + Float.parseFloat(endBounds[3]) - Float.parseFloat(startBounds[1])) / 2 - height / 2;
                    float[] info = {pagens[j], this.x, this.y};
                    hasFind.add(info);
                }
                // The break ends only the loop over tree nodes, so at most one seal is placed per
                // page, but every page is still searched.
                if (onceFindReturn) {
                    break;
                }
            }
        }

        // With no match sign is skipped, and after() then raises the not-found error.
        if (hasFind.size() != 0) {
            sign(pagens, hasFind);
        }

    }

    /**
     * Looks only at TextObject and ImageObject anywhere under a Layer. If several share the ID,
     * the last one's Boundary is kept. Returns null when nothing matches.
     */
    public String getBoundary(Element objectRefEle, String pageRef,String documentPath) throws DocumentException, ZipException {
        String objectRefID = objectRefEle.getTextTrim();
        if (pages == null) {
            pages = GarsaLixUtils.converPage(zipFile);
        }
        String boundary = null;
        // Page keys are 1-based, hence j + 1; only the page whose ID equals pageRef has its
        // content file loaded.
        for (int j = 0; j < pages.size(); j++) {
            Element pageEle = pages.get(j + 1);
            if (pageEle.attribute("ID").getValue().equals(pageRef)) {
                String baseLoc = pageEle.attribute("BaseLoc").getValue();
                baseLoc = KGCommonUtils.converPath(baseLoc, documentPath);
                //读取文档内容
                Document contentXml = GarsaLixUtils.getDocument(zipFile, baseLoc);
                List layerNodes = new ArrayList();
                layerNodes.addAll(contentXml.selectNodes("/ofd:Page/ofd:Content/ofd:Layer//ofd:TextObject"));
                layerNodes.addAll(contentXml.selectNodes("/ofd:Page/ofd:Content/ofd:Layer//ofd:ImageObject"));
                for (int k = 0; k < layerNodes.size(); k++) {
                    Element textObjectEle = (Element) layerNodes.get(k);
                    if (textObjectEle.attribute("ID").getValue().equals(objectRefID)) {
                        boundary = textObjectEle.attributeValue("Boundary");
                    }
                }
            }
        }
        return boundary;
    }

    private void qfzSign(int[] pagens) throws DocumentException, IOException,ZipException {

        // Checks run in order: percent range, endPage bound, then at least two pages to stamp.
        if (pages == null) {
            pages = GarsaLixUtils.converPage(zipFile);
        }
        int totalPage = GarsaLixUtils.getTotalPage(zipFile);

        if (qfzPercent < 0.04 || qfzPercent > 0.97) {
            throw new IllegalArgumentException("请调整设置的印章首页占比范围在0.04到0.97之间！");
        }

        if (endPage > totalPage) {
            throw new IllegalArgumentException("设置的截止页超出文档的总页数，文档的总页数为：" + totalPage);
        }

        // Example: startPage 1 and endPage 0 on a 5-page document give 5 pages to stamp.
        int pageNumber = 0;
        if (endPage != 0) {
            pageNumber = endPage - startPage + 1;
        } else {
            pageNumber = totalPage - startPage + 1;
        }
        if (pageNumber < 2) {
            throw new IllegalArgumentException("骑缝章，OFD文档至少需要两页盖章页。当前盖章页数：" + pageNumber);
        }

        this.y = yDistanceOrigin;
        // Slice widths are computed once per instance; bilateral mode never uses them.
        if (sealMap == null && !bilateralOff) {
            if (qfzMode != KGQfzModeEnum.ALLPAGE) {
                step = 2;
                if (qfzMode == KGQfzModeEnum.ODDPAGE) {
                    int remainder = pageNumber % 2;
                    // Odd mode stamps ceil(n/2) pages, so 5 gives 3; even mode stamps floor(n/2),
                    // so 5 gives 2, and starts one page later through nextPage++.
                    pageNumber = remainder == 1 ? pageNumber / 2 + 1 : pageNumber / 2;
                } else {
                    pageNumber = pageNumber / 2;
                    this.nextPage++;
                }
            }
            // The seal width is truncated to int before splitting, so the slices add up to that
            // truncated width.
            sealMap = getPerPagePercent(pageNumber, (int) width, number, qfzPercent, qfzModel);
        }

        for (int i = 0; i < pagens.length; i++) {
            // Only the page equal to nextPage is stamped, which enforces the sequence and the odd
            // or even stride.
            if (pagens[i] != nextPage || (endPage != 0 && pagens[i] > endPage))
                continue;
            float pageWidth = getPageWidth(pagens[i]);
            if (!bilateralOff) {
                // Trace for width 100 split {50, 50} on a 210-wide page: page 1 gets x = 160 with
                // no clipping; page 2 has startX 50, so it is clipped at 160, startX becomes 100
                // and x = 110.
                int cutImgWidth = sealMap.get(increment);
                clip = false;
                if (startX != 0) {
                    clip = true;
                    clipx = (int) (pageWidth - cutImgWidth);
                }
                startX += cutImgWidth;
                //确定左上角坐标（相对于页面）
                this.x = pageWidth - this.startX;
                //有裁剪时，坐标（相对于原点）
                if (clip) {
                    float[] info = {pagens[i], this.x, this.y, clipx, cutImgWidth};
                    hasFind.add(info);
                } else {
                    float[] info = {pagens[i], this.x, this.y};
                    hasFind.add(info);
                }
                //100%的分割线
                if (startX >= (int) width) {
                    startX = 0;
                }
                increment++;
            } else {
                //印章左右各占一半宽度
                int leftWidth = (int) this.width / 2;
                // Page 1 shows the left half at the right edge, the last stamped page shows the
                // right half at x = -width/2, and middle pages get both halves except that
                // startPage gets no left half.
                if (pagens[i] == 1) {           //第一页
                    this.x = pageWidth - leftWidth;
                    float[] info = {pagens[i], this.x, this.y};
                    hasFind.add(info);
                } else if (pagens[i] == pageNumber + startPage - 1) {       //最后一页
                    this.x = -leftWidth;
                    float[] info = {pagens[i], this.x, this.y};
                    hasFind.add(info);
                } else {                         //中间页
                    if (pagens[i] != startPage) {
                        this.x = -leftWidth;
                        float[] info = {pagens[i], this.x, this.y};
                        hasFind.add(info);
                    }
                    this.x = pageWidth - leftWidth;
                    float[] info = {pagens[i], this.x, this.y};
                    hasFind.add(info);
                }
            }
            // Advances by step, so in odd or even mode pages in between are skipped.
            nextPage += step;
        }

        // hasFind is replaced after signing, so after() never sees qfz entries.
        if (hasFind != null) {
            sign(pagens, hasFind);
            hasFind = new ArrayList();
        }
    }

    private float getPageWidth(int i) throws ZipException, DocumentException {
        // The page's BaseLoc is resolved against the Doc_0/ folder; the PhysicalBox third value is
        // the page width.
        String baseLoc = pages.get(i).attributeValue("BaseLoc");
        baseLoc = KGCommonUtils.converPath(baseLoc, "Doc_0/");
        Document contentDoc = GarsaLixUtils.getDocument(zipFile, baseLoc);

        Element physicalBox = (Element) contentDoc.selectSingleNode("/ofd:Page/ofd:Area/ofd:PhysicalBox");
        // If the page has no PhysicalBox of its own, the document-wide PageArea in
        // Doc_0/Document.xml is used.
        if (physicalBox == null) {
            Document documentDoc = GarsaLixUtils.getDocument(zipFile, "Doc_0/Document.xml");
            physicalBox = (Element) documentDoc.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox");
        }
        String pageSize = physicalBox.getTextTrim();
        String[] s = pageSize.split(" ");
        return Float.parseFloat(s[2]);
    }

    private void textSign(int[] pagens) throws DocumentException, IOException,ZipException {
        // A fresh page map local to this method is used; the shared pages field is left untouched.
        Map<Integer, Element> pages = GarsaLixUtils.converPage(zipFile);
        for (int k = 0; k < pagens.length; k++) {
            if (pagens[k] < startPage) continue;
            Element pageEle = pages.get(pagens[k]);
            String baseLoc = pageEle.attributeValue("BaseLoc");
            baseLoc = KGCommonUtils.converPath(baseLoc, "Doc_0/");
            Document contentDoc = GarsaLixUtils.getDocument(zipFile, baseLoc);
            // The finder is told the seal size before parsing, which it uses for the positions it
            // returns.
            KGTextFinder finder = new KGTextFinder(contentDoc);
            finder.setSeal((int) width, (int) height);
            finder.parseContentDoc();
            List<Position> positions = finder.textFinder(text, onceFindReturn);
            for (Position position : positions) {
                x = position.getX();
                y = position.getY();
                x += offsetX;
                y += offsetY;
                float[] info = {pagens[k], x, y};
                hasFind.add(info);
            }
            // With onceFindReturn, the first page that has any match ends the search.
            if (hasFind.size() != 0 && onceFindReturn) {
                break;
            }

        }
        if (hasFind.size() != 0) {
            sign(pagens, hasFind);
        }
    }

    /**
     * Returns the Base64 digest to be signed externally for key-based backends other than the GB
     * one, and null otherwise; toSignDataByte is set in every case.
     */
    public String getToSignData(int[] pagens, List<Object> hasFind) throws DocumentException, IOException,ZipException {

        HandleDocument handleDocument = new HandleDocument();

        Document ofdDocument = GarsaLixUtils.getDocument(zipFile, "OFD.xml");
        String signPath = handleDocument.getSignDirPath(zipFile, ofdDocument);

        signDirPath = signPath;
        boolean modifyOfdXml = false;
        // The text after the last underscore of the signature directory is its index; "0" marks
        // the first signature in the package.
        String maxSignId = signPath.substring(signPath.lastIndexOf("_") + 1);
        // For a first signature, OFD.xml gets a Signatures reference and a new Signatures.xml is
        // written before it is read back below.
        if ("0".equals(maxSignId)) {//第一次签
            modifyOfdXml = true;
            ofdDocument = handleDocument.createSignaturesNodeOfOfdXml(ofdDocument);
            Document signaturesDocument = handleDocument.createSignaturesXml();
            GarsaLixUtils.writeToZip(zipFile, "Doc_0/Signs/Signatures.xml", signaturesDocument);
        }
        if (enableUpdateModDate) {//写入签名时间到ofd.xml
            modifyOfdXml = true;
            handleDocument.addOrModifyModDateOfOfdXml(ofdDocument);
        }
        if (modifyOfdXml) {
            GarsaLixUtils.writeToZip(zipFile, "OFD.xml", ofdDocument);
        }

        String signaturesPath = "Doc_0/Signs/Signatures.xml";
        // When Doc_0/Signs/Signatures.xml yields no document, Doc_0/Signatures.xml is tried
        // instead.
        Document signaturesDocument = GarsaLixUtils.getDocument(zipFile, signaturesPath);
        if (signaturesDocument == null) {
            signaturesPath = "Doc_0/Signatures.xml";
            signaturesDocument = GarsaLixUtils.getDocument(zipFile, signaturesPath);
        }

        signaturesDocument = handleDocument.addSignatureNode(signaturesDocument, signaturesPath, maxSignId, sigType);
        GarsaLixUtils.writeToZip(zipFile, signaturesPath, signaturesDocument);

        if (sealEslRequired) { //写入Seal.esl
            GarsaLixUtils.writeToZip(zipFile, signPath + "/Seal.esl", sealData);
        }

        // Signature.xml is built from the placements in hasFind together with the seal size, lock
        // flag and time settings.
        Document signatureDocument = handleDocument.createSignatureXml(zipFile, inter,
                isLockSign, multiUserSign, sealEslRequired, isGMTTime, signPath, pages, hasFind, width, height, sigType);
        GarsaLixUtils.writeToZip(zipFile, signPath + "/Signature.xml", signatureDocument);

        // For Seal type the seal header version and the seal bytes are passed to the backend
        // through SignatureInter's thread-local fields before getToSignData is called.
        if (SigType.Seal == this.sigType) {
            Seal seal = SealUtil.getSeal(sealData);
            String sealtype = seal.getSealType();
            SignatureInter.localversion.set(seal.getHeaderVer());
            if (inter instanceof SignatureInterByKey) {
                ((SignatureInterByKey) inter).setSealType(sealtype);
            }
            SignatureInter.local.set(sealData);
            toSignDataByte = inter.getToSignData(signPath, zipFile, handleDocument.getSignatureDateTime());
            // SignedValue.dat holds these to-sign bytes until addSignData overwrites it with the
            // final value.
            GarsaLixUtils.writeToZip(zipFile, signPath + "/SignedValue.dat", toSignDataByte);
        } else {
            // For Sign type the bytes to sign come from the SM3 digest of the Signature.xml just
            // written.
            ZipInputStream signatureXmlInStream = zipFile.getInputStream(zipFile.getFileHeader(signPath+"/Signature.xml"));
            toSignDataByte = PKCS7SignData.getAttributeSet(KGSM3Digest.getSm3Digest(signatureXmlInStream)).getEncoded();
        }

        if (inter instanceof SignatureInterByKey && !(inter instanceof SignatureInterByGB)) {
            //向外部返回摘要值
            KGBase64 base64 = new KGBase64();
            String keyToSignData = null;
            // For the given digest identifier, the digest is computed with SM3withZ over the
            // certificate and toSignDataByte.
            if (inter.getDigestMethod().equals("1.2.156.10197.1.401")) {
                byte[] md = SM3withZ.sm3WithZ(inter.getCer(), toSignDataByte);
                keyToSignData = base64.encode(md);
            } else if (inter.getDigestMethod().equals("SHA1")) {
                MessageDigest messageDigest = null;
                try {
                    messageDigest = MessageDigest.getInstance("SHA1");
                } catch (NoSuchAlgorithmException e) {
                    throw new RuntimeException(e);
                }
                byte[] hash_data = messageDigest.digest(toSignDataByte);
                // For SHA1, the fixed 15-byte prefix is placed before the 20-byte hash, giving 35
                // bytes before Base64 encoding.
                byte[] prefix = {0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14};
                byte[] newHashData = new byte[hash_data.length + prefix.length];
                System.arraycopy(prefix, 0, newHashData, 0, prefix.length);
                System.arraycopy(hash_data, 0, newHashData, prefix.length, hash_data.length);
                keyToSignData = base64.encode(newHashData);
            }
            // Any other digest method leaves keyToSignData null.
            return keyToSignData;
        } else {
            return null;
        }

    }

    public void addSignData(byte[] toSignData) throws IOException, ZipException {
        byte[] datFileData = null;
        // toSignData is expected to be what getToSignData produced; the backend returns the
        // signature value, which is then packaged.
        byte[] signData = inter.getSignData(toSignData);

        // Sign type needs a SignatureInterSign backend for the certificate; PKCS7 packaging is
        // used instead of the backend's dat format.
        if (SigType.Sign == this.sigType) {
            SignatureInterSign signatureInterSign = (SignatureInterSign) inter;
            datFileData = PKCS7SignData.getPKCS7(signatureInterSign.getCert(), toSignData, signData);
        } else {
            datFileData = inter.createDatFile(toSignData, signData, signDirPath);
        }
        GarsaLixUtils.writeToZip(zipFile, signDirPath + "/SignedValue.dat", datFileData);
    }

    /**
     * Receives the placements gathered by the search methods; execute() calls it only through
     * those methods, sometimes only when hasFind is non-empty.
     */
    protected abstract void sign(int[] pagens, List<Object> hasFind) throws DocumentException, IOException, ZipException;

    /**
     *
     * @param pagesOfNumber 盖章页数
     * @param image_width 章宽度
     * @param numb 几联章
     * @param qfzPercent 印章首页占比
     * @param qfzModel 分割线平均策略 1：将线分为等长 2：根据首页占比计算
     */
    protected Map<Integer, Integer> getPerPagePercent(int pagesOfNumber, int image_width, int numb, double qfzPercent, int qfzModel) {
        // Returns a map from stamping index (0-based) to slice width, with pages grouped numb at a
        // time and each group splitting one seal.
        if (pagesOfNumber < 2) {
            throw new IllegalArgumentException("骑缝章，PDF文档至少需要有两个盖章页。当前盖章页数：" + pagesOfNumber);
        }
        // numb must be 2 to 32, so a group always has at least two slices.
        if (numb < 2 || numb > 32) {
            throw new IllegalArgumentException("至少2页、最多32页平均分一个章.");
        }
        // Example: 5 pages with numb 2 gives fullGroups 2 and mod 1.
        int fullGroups = pagesOfNumber / numb;
        int mod = pagesOfNumber % numb;
        Map<Integer, Integer> map = new HashMap<Integer, Integer>(pagesOfNumber);
        int i = 0;
        int row_width[] = null;
        if (qfzModel == 2) {
            row_width = getRowWidthPer(image_width, numb, qfzPercent);
        } else if (qfzModel == 1) {
            row_width = getRowWidth(image_width, numb);
        }

        // When pages divide evenly, every group reuses the same slice array.
        if (mod == 0) {
            //页数是几联章的倍数
            for (i = 0; i < pagesOfNumber; i++) {
                map.put(i, row_width[i % numb]);
            }
        } else if (mod == 1) {
            //余一页
            for (i = 0; i < (fullGroups - 1) * numb; i++) {
                // With one page left over, the last full group is merged with it: for 5 pages and
                // numb 2, indexes 0 and 1 take a 2-way split and indexes 2 to 4 a 3-way split,
                // e.g. {50, 50, 34, 33, 33} for width 100.
                map.put(i, row_width[i % numb]);
            }
            if (qfzModel == 2) {
                row_width = getRowWidthPer(image_width, numb + 1, qfzPercent);
            } else if (qfzModel == 1) {
                row_width = getRowWidth(image_width, numb + 1);
            }
            for (int k = 0; k < row_width.length && i <= pagesOfNumber; k++) {
                map.put(i++, row_width[k % row_width.length]);
            }
        } else {
            //除了余 1页
            for (i = 0; i < fullGroups * numb; i++) {
                // Otherwise the remaining mod pages (at least 2) share their own seal: 5 pages
                // with numb 3 give a 3-way split for 0 to 2 and a 2-way split for 3 and 4.
                map.put(i, row_width[i % numb]);
            }
            if (qfzModel == 2) {
                row_width = getRowWidthPer(image_width, mod, qfzPercent);
            } else if (qfzModel == 1) {
                row_width = getRowWidth(image_width, mod);
            }
            // The loop stops after row_width.length entries, so indexes end at pagesOfNumber - 1.
            for (int k = 0; k < row_width.length && i <= pagesOfNumber; k++) {
                map.put(i++, row_width[k % row_width.length]);
            }
        }
        return map;
    }

    /**
     * Example: width 100, 4 rows, 0.5 gives first 50; the other 50 split three ways as 16
     * remainder 2, which yields {50, 17, 17, 16}.
     */
    private int[] getRowWidthPer(int width, int rowNumber, double qfzPercent) {
        // Math.round rounds .5 up, so 101 at 0.5 gives a first slice of 51.
        int first_width = (int) Math.round(width * qfzPercent);//第一页印章宽度
        int other_width = width - first_width;
        int per_page_width = other_width / (rowNumber - 1);
        int mod_width = other_width % (rowNumber - 1);
        int[] row_width = new int[rowNumber];
        Arrays.fill(row_width, 0, 1, first_width);
        Arrays.fill(row_width, 1, row_width.length, per_page_width);
        // Remainder pixels go one each to the slices after the first, from the second onward, so
        // the sum equals width.
        if (mod_width != 0) {
            row_width[1]++;
            int i = 2;
            for (int j = mod_width - 1; j > 0; --j) {
                row_width[i++]++;
            }
        }
        return row_width;
    }

    /**
     * Example: 100 in 3 rows gives {34, 33, 33}; 101 in 3 rows gives {34, 33, 34}. The remainder
     * goes first to slot 0 and then backwards from the last slot.
     */
    private int[] getRowWidth(int width, int rowNumber) {
        int per_page_width = width / rowNumber;
        int mod_width = width % rowNumber; //余数
        int[] row_width = new int[rowNumber];
        Arrays.fill(row_width, per_page_width);
        if (mod_width != 0) {
            row_width[0]++;
            int i = rowNumber - 1;
            for (int j = mod_width - 1; j > 0; --j) {
                row_width[i--]++;
            }
        }
        return row_width;
    }

    /**
     * Constant used by setCenterXYpx to convert its px inputs.
     */
    private float px2mm() {
        return 2.8346457f;
    }

    /**
     * Does nothing when no electronic seal object has been assigned.
     */
    public void forceValidatePwd() {
        if (kgElectronicSeal != null)
            kgElectronicSeal.forceValidatePwd();
    }

    /**
     * 设置印章尺寸(单位：point)
     */
    private float width, height;
    /**
     * Page number (1-based) to page element, loaded lazily by treeSign, getBoundary and qfzSign.
     */
    private Map<Integer, Element> pages;
    private List<SaveLogListener> saveLogListeners = new ArrayList<>();
    private ZipFile zipFile;
    /**
     * Set by the five-argument saveLog; the no-argument saveLog consumes it.
     */
    protected LogEntity logEntity;

    /**
     * Registered listeners take priority and receive the entity, which is then cleared. Otherwise
     * it is sent over HTTP only for a server-supplied seal, and cleared after that only in qfz
     * mode.
     */
    protected void saveLog() {
        if (saveLogListeners.size() > 0 && logEntity != null) {
            for (SaveLogListener listener : saveLogListeners) {
                listener.saveLog(logEntity);
            }
            logEntity = null;
        } else {
            if (kgElectronicSeal != null && kgElectronicSeal.isSealFromServer() && logEntity != null) {
                KGHttpUtils http = new KGHttpUtils();
                http.saveLog(kgElectronicSeal.getUrl(), logEntity);
                if (position == KGPoistionEnum.QFZ) {
                    logEntity = null;
                }
            }
        }
    }

    /**
     * Only prepares the entity; it is sent when after() calls saveLog().
     */
    public void saveLog(String documentID, String documentName, String logMemo, String extparam1, String extparam2) {
        logEntity = new LogEntity();
        logEntity.setDocumentID(documentID);
        logEntity.setDocumentName(documentName);
        logEntity.setLogMemo(logMemo);
        logEntity.setExtparam1(extparam1);
        logEntity.setExtparam2(extparam2);
    }

    /**
     * 添加保存日志的回调函数实例
     * @param listener
     */
    public void addSaveLogListener(SaveLogListener listener) {
        // Listeners run in insertion order; once any are registered, HTTP logging is skipped.
        saveLogListeners.add(listener);
    }

    /**
     * 移除回调函数的实例
     * @param listener
     */
    public void removeSaveLogListener(SaveLogListener listener) {
        saveLogListeners.remove(listener);
    }

    /**
     * Null entries are skipped; an IOException ends the loop and is not rethrown.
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

}
