/*
 * Adds watermark annotations, either text or an image, to selected pages of an OFD package held in
 * a zip file. execute reads Doc_0/Document.xml and starts an ID counter from its MaxUnitID. It
 * makes sure the font exists in the public resources, and for image watermarks it stores the image
 * and registers it in DocumentRes. addAnnot then walks the pagens array, loads or creates each
 * page's annotation file, and appends Annot elements through one of three layout routines. The ID
 * counter, the x/y position, the cached CTM translation and the cross-page fields are shared
 * between pages in the order they are processed, so a single execute run must handle pages in
 * sequence.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.commons.KGDateUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.DocumentUtil;
import com.garsalix.ofd.utils.GarsaLixUtils;
import com.sun.imageio.plugins.bmp.BMPImageReader;
import com.sun.imageio.plugins.gif.GIFImageReader;
import com.sun.imageio.plugins.jpeg.JPEGImageReader;
import com.sun.imageio.plugins.png.PNGImageReader;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * setText sets type to 1 and setImage sets it to 2, so whichever is called last decides the kind.
 * If neither is called, type stays 0 and addAnnot appends no Annot elements, yet execute still
 * registers the font and rewrites MaxUnitID.
 */
public class OfdWatermark extends KGExecute {
    /*
     * 文本
     */
    private String text = "示例单位";
    /*
     * 字体
     */
    private String fontName = "宋体";
    /*
     * 字号
     */
    private float fontSize = 25f;
    /*
     * 颜色（可选，默认灰色）
     */
    private Color fontColor = Color.GRAY;
    /*
     * 透明度（可选，默认127）
     */
    private int alpha = 127;

    /**
     * Copied into the Creator attribute of every Annot this class adds.
     */
    private String creator = "EXAMPLE";
    /*
     * 角度（可选，默认45度）
     */
    private float rotation = 45f;
    /*
     * x坐标（可选，默认取页面中心）
     */
    private float x;
    /*
     * y坐标（可选，默认取页面中心）
     */
    private float y;
    /*
     * 通过x,y距离绘制水印（未实现）
     */
    private boolean byXYDistance = false;
    /*
     * false 按x,y坐标绘制水印
     * true  通过密度绘制水印
     */
    private boolean byDensity = false;
    /*
     * 密度（可选，默认0.5）
     */
    private float density = DEFAULT_DENSITY;
    /**
     * Fallback density: both equidistance routines reset density to this value when it is not in
     * the range (0, 1].
     */
    private static final float DEFAULT_DENSITY = 0.5f;
    /*
     * x方向距离
     */
    private float xDistance;
    /*  
     * y方向距离
     */
    private float yDistance;

    /*
     * 是否跨页绘制
     * true      按页数绘制
     * false     按单页绘制
     */
    private boolean crossPage = false;
    /**
     * True on the page that starts a cross-page run. getXYCoordinateList then extends columns to
     * the page edges; otherwise it reuses prePageColumnNum.
     */
    private boolean startPage = true;

    /*
     * 是否隐藏首页或尾页水印
     * 默认隐藏首页或尾页
     */
    private boolean hideFirstAndLast = true;
    /**
     * The value -1 means no earlier crossing page has been seen by textWatermark, so no horizontal
     * offset is applied yet.
     */
    private float prePageWidth = -1;
    private float prePageHeight = 0;
    /* 
     * 各页的页宽
     */
    private Map<Integer, Float> pageWidthMap = new HashMap<Integer, Float>();
    /**
     * Column count of the last page laid out by equidistanceWatermarkWithCrossPage, reused on
     * later pages of the run.
     */
    private int prePageColumnNum;
    /**
     * Zero until the first cross-page density page is laid out. While it is zero, that page
     * computes the spacing and centres its rows on the page.
     */
    private float pageFirstX;
    private float pageFirstY;
    /**
     * Largest row centre of the previous cross-page page, used to place the next page's first row.
     */
    private float prePageLastRowY;
    /**
     * Set by getXYCoordinateList to the largest row centre of the current page, or to the middle
     * when no row lies above it.
     */
    private float pageLastRowY;
    /**
     * Set by getXYCoordinateList to the smallest row centre of the current page, or to the middle
     * when no row lies below it.
     */
    private float pageFirstRowY;
    /**
     * Page number mapped to the checkCrossPage result recorded by multiTextWatermark, read back
     * when the next page is processed.
     */
    private Map<Integer, int[]> pageCrossPageMap = new HashMap<Integer, int[]>();

    /*
     * 图片
     */
    private byte[] image;
    private int type;// 1为文字水印
                     // 2为图片水印
    float yOffset = 0;

    /**
     * Next free object ID. Each ofd:Annot, TextObject, ImageObject, new Font and MultiMedia takes
     * one by post-increment.
     */
    private int maxID;
    /**
     * Set by addPublicRes, either to an existing font with the same name or to a newly allocated
     * ID; each TextObject refers to it.
     */
    private String fontID;
    /**
     * Set by setDocumentResXmlDocument and used as the ResourceID of each ImageObject.
     */
    private String imgID;
    /**
     * Zip path of the annotations index, set by getAnnotationsXmlDocument. It is the base for
     * resolving per-page FileLoc values and the path execute writes the index back to.
     */
    private String annotationsLoc;
    /*
     * 水印偏移量
     */
    private Float skewingX, skewingY;

    private double absSin(double radian) {
        return Math.abs(Math.sin(radian));
    }

    private double absCos(double radian) {
        return Math.abs(Math.cos(radian));
    }

    /**
     * Latched by reSetXY: once true, x and y are zeroed before every page so each page is
     * recentred on its own size.
     */
    boolean isResetXY = false;// 是否需要重置XY

    /**
     * Chinese characters take a full em and all others half, so at size 25 the text "水印A" measures
     * 25 + 25 + 12.5 = 62.5.
     */
    private float getCharWidth(float fontSize, char c) {
        if (KGCommonUtils.isChinese(c)) {
            return fontSize;
        } else {
            return fontSize / 2;
        }
    }

    /*
     * 设置文本
     */
    public void setText(String text) {
        this.type = 1;
        this.text = text;
    }

    /*
     * 设置X，Y坐标（可选）
     */
    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /*
     * 设置字体
     */
    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    /*
     * 设置字号
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    /*
     * 设置颜色（可选，默认灰色）
     */
    public void setFontColor(Color fontColor) {
        this.fontColor = fontColor;
    }

    /*
     * 设置透明度（可选，默认127）
     */
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /*
     * 设置制作单位（可选）
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /*
     * 设置角度（可选，默认45度）
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /*
     * 设置密度（可选，默认为50%）
     */
    public void setDensity(float density) {
        // Switches to the grid layout. The value is only checked later, where anything outside (0,
        // 1] becomes 0.5.
        this.byDensity = true;
        this.density = density;
    }

    /*
     * 是否跨页绘制
     * true      按页数绘制
     * false     按单页绘制
     */
    public boolean isCrossPage() {
        return crossPage;
    }

    public void setCrossPage(boolean crossPage) {
        this.crossPage = crossPage;
    }

    public byte[] getImage() {
        return image;
    }

    /*
     * 设置图片
     */
    public void setImage(byte[] image) {
        this.type = 2;
        this.image = image;
    }

    public boolean isHideFirstAndLast() {
        return hideFirstAndLast;
    }

    public void setHideFirstAndLast(boolean hideFirstAndLast) {
        this.hideFirstAndLast = hideFirstAndLast;
    }

    @Override
    protected void execute(int[] pagens, ZipFile zipFile)
	    throws DocumentException, IOException, ZipException {
	// documentxml 文档根节点
	Document documentXmlDocument = getDocumentXml(zipFile);
	// 文档最大资源ID
	Element maxUnitIDElement = (Element) documentXmlDocument
		.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:MaxUnitID");

	// IDs are handed out by post-increment from this counter, which starts one past MaxUnitID.
	// Each new object takes the current value, then the counter moves on by one.
	this.maxID = Integer.parseInt(maxUnitIDElement.getText()) + 1;
	// 公有资源
	Document publicResDocument = addPublicRes(zipFile, documentXmlDocument);

	// 页批注文档
	Document annotationsDocument = getAnnotationsXmlDocument(zipFile, documentXmlDocument);
	// The image is stored as image_<maxID>.<format>. setDocumentResXmlDocument then takes that
	// same maxID value as imgID, so the file name and the resource ID carry the same number.
	if (this.type == 2) {
	    String format = getImageType(this.image);// 获取文件格式
	    String img = "image_" + this.maxID + "." + format;
	    // 存入图片
	    GarsaLixUtils.writeToZip(zipFile, "Doc_0/Res/" + img, this.image);
	    // 更改DocumentRes
	    Document documentResDocument = getDocumentResDocument(zipFile, documentXmlDocument, format, img);
	    // Written to the fixed path Doc_0/DocumentRes.xml, the same path getDocumentResDocument
	    // reads from when the entry already exists.
	    GarsaLixUtils.writeToZip(zipFile, "Doc_0/DocumentRes.xml", documentResDocument);
	}
	// Runs only after fontID and imgID are assigned, because every Annot added here refers to one
	// of them.
	addAnnot(zipFile, annotationsDocument);

	// Written back only after every annotation, font and image resource has taken its ID, so the
	// stored MaxUnitID is the last ID handed out.
	maxUnitIDElement.setText((this.maxID - 1) + "");
	// annotationsLoc is either the path Document.xml already named or Doc_0/Annotations.xml for a
	// new index.
	GarsaLixUtils.writeToZip(zipFile, this.annotationsLoc, annotationsDocument);
	GarsaLixUtils.writeToZip(zipFile, "Doc_0/Document.xml", documentXmlDocument);
	// The PublicRes text is read again here because addPublicRes may have just created it; it is
	// resolved relative to Document.xml.
	GarsaLixUtils.writeToZip(zipFile, KGCommonUtils.converPath(documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PublicRes").getText(), "Doc_0/Document.xml"), publicResDocument);
    }

    /*
     * 跨页等间距水印
     */
    private void equidistanceWatermarkWithCrossPage(ZipFile zipFile, Element pageAnnotElement,
	    String baseLoc, int pagen) throws ZipException, DocumentException {
	/*
	 * 得到页尺寸
	 */
	String physicalBox = getPhysicalBox(zipFile, baseLoc);
	// PhysicalBox holds four numbers, and only the third and fourth (width and height) are used;
	// for example "0 0 210 297" gives a 210 by 297 page.
	String[] box = physicalBox.split(" ");
	float pageWidth = Float.parseFloat(box[2]);
	float pageHeight = Float.parseFloat(box[3]);
	/*
	 * 计算水印所占宽、高
	 */
	float wmWidth = calcWmWidth();
	float[] length = getAppearanceWidthAndHeightLength(wmWidth, this.fontSize);
	/*
	 * 计算水印最小x、y距离
	 */
	double minXDistance = length[0];
	double minYDistance = length[1];

	// Only the width and height entries [2] and [3] are used below; this call may also set x and y
	// to the page centre as a side effect.
	float[] boundarys = getAppearanceBoundary(length[0], length[1], pageWidth, pageHeight);

	// pageFirstX is zero only before the first page of the run, so the spacing is computed once
	// and kept for every later page.
	if (this.pageFirstX == 0) {
	    /* 
	     * 距离取x、y两者之间的较大值
	     */
	    if (this.density <= 0 || this.density > 1) {
		this.density = DEFAULT_DENSITY;
	    }
	    // The spacing is the rotated extent divided by density, and the larger axis is used for
	    // both. For example, an 80 by 60 extent at density 0.5 gives 160 and 120, so both become
	    // 160.
	    this.xDistance = (float) (minXDistance / this.density);
	    this.yDistance = (float) (minYDistance / this.density);
	    this.xDistance = this.yDistance = this.xDistance > this.yDistance ? this.xDistance
		    : this.yDistance;
	    float maxDistance = Math.min(pageWidth, pageHeight);
	    if (this.xDistance > maxDistance) {// 防止距离过大而导致单页无水印
		this.yDistance = this.xDistance = maxDistance;
	    }
	}
	if (this.pageFirstX == 0) {
	    startPage = true;
	    this.pageFirstY = pageHeight / 2;
	} else {
	    startPage = false;
	    // prePageLastRowY + yDistance - prePageHeight 为上一页最后一行的下一行在本页中的位置
	    if (this.prePageHeight - (this.prePageLastRowY + this.yDistance) < 0) {
		this.pageFirstY = -(this.prePageHeight - (this.prePageLastRowY + this.yDistance));
	    } else {
		this.pageFirstY = this.prePageLastRowY + this.yDistance - this.prePageHeight;
	    }
	}
	// From now on pageFirstX holds the horizontal centre, which is non-zero and marks the run as
	// started for the next page.
	this.pageFirstX = pageWidth / 2;

	/*
	 * 先算每一个水印的中心点
	 */
	Map<Character, List<Float>> xYCoordinateMap = getXYCoordinateList(this.pageFirstX,
		this.pageFirstY, this.xDistance, this.xDistance, pageWidth, pageHeight);
	List<Float> xList = xYCoordinateMap.get('x');
	List<Float> yList = xYCoordinateMap.get('y');
	// Sorting puts both lists in ascending order, so columns are visited left to right and rows
	// from the smallest y up.
	Collections.sort(xList);
	Collections.sort(yList);
	// When startPage is false, getXYCoordinateList lays out prePageColumnNum/2 columns on each
	// side of the centre and drops any that fall off the page.
	this.prePageColumnNum = xList.size();// 保存上一页的列数
	/*
	 * 组装
	 */
	for (float x : xList) {
	    for (float y : yList) {
		// The fields are overwritten with each grid centre because multiTextWatermark compares
		// this.y with pageFirstRowY and pageLastRowY to find the edge rows. After the loop they
		// keep the last centre.
		this.x = x;
		this.y = y;
		// The top-left corner is the centre minus half the rotated extent on each axis.
		float X = x - length[0] / 2;
		float Y = y - length[1] / 2;
		float[] cboundarys = new float[] { X, Y, boundarys[2], boundarys[3] };
		// getCTM keeps the skewingX and skewingY from its first call, so every cell gets the same
		// translation and the cells differ only in their Boundary.
		String Ctm = getCTM(wmWidth, cboundarys[0], cboundarys[1]);
		multiTextWatermark(zipFile, pageAnnotElement, length, cboundarys, pageWidth, pageHeight,
			pagen, Ctm);
	    }
	}
	this.prePageLastRowY = this.pageLastRowY;// 更新上一页的最后一行Y
	this.prePageHeight = pageHeight;// 更新上一页的页高
    }

    /*
     * 处理跨页绘制
     */
    private void multiTextWatermark(ZipFile zipFile, Element pageAnnotElement, float[] length,
	    float[] boundarys, float pageWidth, float pageHeight, int pagen, String Ctm)
		    throws ZipException, DocumentException {
	// When crossPage is false, only the cell itself is added.
	if (crossPage) {
	    // Each cell overwrites this page's entry, so what the next page reads is the result for
	    // this page's last cell, the one with the largest x and y.
	    int[] crossPageArray = checkCrossPage(pageWidth, pageHeight, boundarys);
	    pageCrossPageMap.put(pagen, crossPageArray);
	    // 上跨页
	    if (pagen != 1// 不是第一页
		    && this.y == this.pageFirstRowY// 本页的第一行
		    && pageCrossPageMap.size() > 0// 并且上页存有跨页信息
		    && pageCrossPageMap.containsKey(pagen - 1)) {// 并且上页是跨页页
		int[] prePageCrossPageInfo = pageCrossPageMap.get(pagen - 1);
		if (prePageCrossPageInfo[0] == 1// 有跨页
			&& prePageCrossPageInfo[2] == 1) {// 下跨页
		    // Both branches add xOffset, the previous width minus this width. For example, a width
		    // of 297 after 210 gives -87, so a last row at 270 becomes 183.
		    float xOffset = this.pageWidthMap.get(pagen - 1) - pageWidth;
		    float prePageLastRowYxOffset = 0;
		    if (xOffset < 0) {// 本页变小了，水印位置减小
			prePageLastRowYxOffset = this.prePageLastRowY - Math.abs(xOffset);
		    } else {// 本页变大了，水印位置增大
			prePageLastRowYxOffset = this.prePageLastRowY + xOffset;
		    }
		    float[] cboundarys = new float[] { boundarys[0],
			    -((pageHeight - prePageLastRowYxOffset) + length[1] / 2), boundarys[2],
			    boundarys[3] };
		    addSingleTextAnnot(pageAnnotElement, zipFile, length, cboundarys, Ctm);
		}
	    }
	    // 下跨页
	    if (pagen != pagens.length
		    && y == pageLastRowY// 本页最后一行
		    && yDistance + y - length[1] / 2 < pageHeight) {
		float[] cboundarys = new float[] { boundarys[0], y + yDistance - length[1] / 2,
			boundarys[2], boundarys[3] };
		addSingleTextAnnot(pageAnnotElement, zipFile, length, cboundarys, Ctm);
	    }
	    this.pageWidthMap.put(pagen, pageWidth);// 只存页宽
	}
	// The cell itself is added after any edge copies.
	addSingleTextAnnot(pageAnnotElement, zipFile, length, boundarys, Ctm);
    }

    /*
     * 不跨页等间距水印
     */
    private void equidistanceWatermarkWithoutCrossPage(ZipFile zipFile, Element pageAnnotElement,
	    String baseLoc) throws ZipException, DocumentException {
	/*
	 * 得到页尺寸
	 */
	String physicalBox = getPhysicalBox(zipFile, baseLoc);

	String[] box = physicalBox.split(" ");
	float pageWidth = Float.parseFloat(box[2]);
	float pageHeight = Float.parseFloat(box[3]);
	// Stays null unless type is 1 or 2; addAnnot only calls this method for those two types.
	float[] length = null;
	/*
	 * 计算水印所占宽、高
	 */
	float wmWidth = calcWmWidth();
	// For images, the extent comes from the pixel size converted by pxtomm and then rotated.
	if (this.type == 2) {// 图片水印
	    float[] imginfo = getImgInfo();
	    length = getAppearanceWidthAndHeightLength(imginfo[0], imginfo[1]);
	} else if (this.type == 1) {
	    length = getAppearanceWidthAndHeightLength(wmWidth, this.fontSize);
	}

	float[] boundarys = getAppearanceBoundary(length[0], length[1], pageWidth, pageHeight);
	// One CTM is computed for the page-centred box and shared by every cell, so the cells move
	// only through their Boundary.
	String Ctm = getCTM(wmWidth, boundarys[0], boundarys[1]);

	/*
	 * 计算水印最小x、y距离
	 */
	double minXDistance = length[0];
	double minYDistance = length[1];
	if (this.density <= 0 || this.density > 1) {
	    this.density = DEFAULT_DENSITY;
	}
	// The same spacing rule as the cross-page version, but here the step is not capped at the
	// shorter page side.
	this.xDistance = (float) (minXDistance / this.density);
	this.yDistance = (float) (minYDistance / this.density);
	this.xDistance = this.yDistance = this.xDistance > this.yDistance ? this.xDistance
		: this.yDistance;

	// The grid is always centred on the page, whatever position was set.
	float x = pageWidth / 2;
	float y = pageHeight / 2;
	/*
	 * 先算每一个水印的中心点
	 */
	Map<Character, List<Float>> xYCoordinateMap = getXYCoordinateList(x, y, this.xDistance,
		this.xDistance, pageWidth, pageHeight);
	List<Float> xList = xYCoordinateMap.get('x');
	List<Float> yList = xYCoordinateMap.get('y');
	/*
	 * 保证第一个是页中心的x、y坐标
	 */
	for (int i = 0; i < xList.size(); i++) {
	    if (xList.get(i) == x) {
		Collections.swap(xList, i, 0);
	    }
	}
	for (int i = 0; i < yList.size(); i++) {
	    if (yList.get(i) == y) {
		Collections.swap(yList, i, 0);
	    }
	}
	/*
	 * 组装
	 */
	for (float X : xList) {
	    for (float Y : yList) {
		if (this.type == 1) {
		    /*
		     * 由中心点得到左上角顶点
		     */
		    float X1 = X - length[0] / 2;
		    float Y1 = Y - length[1] / 2;
		    float[] cboundarys = new float[] { X1, Y1, boundarys[2], boundarys[3] };
		    addSingleTextAnnot(pageAnnotElement, zipFile, length, cboundarys, Ctm);
		} else if (this.type == 2) {
		    /*
		     * 由中心点减去最小距离的一半得到图片位置
		     */
		    float x1 = (float) (X - minXDistance / 2);
		    float y1 = (float) (Y - minYDistance / 2);
		    // Because byDensity is true on this path, addSingleImageAnnot uses x1 and y1 directly
		    // as the Boundary corner.
		    addSingleImageAnnot(pageAnnotElement, zipFile, baseLoc, x1, y1);
		}
	    }
	}
    }

    /**
     * Places one text watermark per page at x, y, which is the page centre by default. With
     * crossPage set, a box that runs past the bottom or top edge is drawn as two pieces: a copy
     * above the top edge at -|yOffset|, and the box itself starting at pageHeight - |yOffset|.
     * yOffset is measured only while processing page number 1, and that value is kept for all
     * later pages.
     */
    private void textWatermark(ZipFile zipFile, Element pageAnnotElement, String baseLoc, int pagen)
	    throws ZipException, DocumentException {
	float wmWidth = calcWmWidth();
	float[] length = getAppearanceWidthAndHeightLength(wmWidth, this.fontSize);
	/*
	 * 得到页尺寸
	 */
	String physicalBox = getPhysicalBox(zipFile, baseLoc);

	String[] box = physicalBox.split(" ");
	float pageWidth = Float.parseFloat(box[2]);
	float pageHeight = Float.parseFloat(box[3]);

	// Returns [left, top, width, height] with the rotated box centred on x, y.
	float[] boundarys = getAppearanceBoundary(length[0], length[1], pageWidth, pageHeight);

	String Ctm = getCTM(wmWidth, boundarys[0], boundarys[1]);
	boolean upCross = false;
	/*
	 * 是否跨页
	 */
	int[] crossPageArray = checkCrossPage(pageWidth, pageHeight, boundarys);
	if (crossPage) {
	    float xOffset = 0;
	    if (crossPageArray[0] == 1) {
		// A box hanging over the top is treated as hanging over the bottom by setting the bottom
		// flag. upCross records this except on the page whose number equals the number of selected
		// pages.
		if (crossPageArray[1] == 1) {
		    crossPageArray[2] = 1;
		    if (pagen != pagens.length) {
			upCross = true;
		    }
		}
		if (crossPageArray[2] == 1) {// 不能用else，顶部跨页时也按底部跨页处理
		    if (this.prePageWidth != -1) {
			// Half the width change since the last crossing page; for example, a width of 297
			// after 210 shifts the copy by 43.5.
			xOffset = (pageWidth - prePageWidth) / 2;
		    }
		    // The overhang on page 1 becomes yOffset. For example, a top of 280 on a 297-high page
		    // gives 297 - 280 = 17; a top-crossing top of -10 gives -10, used as 10.
		    if (pagen == 1) {
			if (crossPageArray[1] == 1) {
			    this.yOffset = boundarys[1];
			} else {
			    this.yOffset = pageHeight - boundarys[1];
			}
			// With hideFirstAndLast set, page 1 gets no copy above its top edge.
			if (!hideFirstAndLast) {
			    float[] cboundarys = new float[] { boundarys[0] + xOffset, -Math.abs(yOffset),
				    boundarys[2], boundarys[3] };
			    addSingleTextAnnot(pageAnnotElement, zipFile, length, cboundarys, Ctm);
			}
		    } else {
			float[] cboundarys = new float[] { boundarys[0] + xOffset, -Math.abs(yOffset),
				boundarys[2], boundarys[3] };
			addSingleTextAnnot(pageAnnotElement, zipFile, length, cboundarys, Ctm);
		    }
		    // On the page whose number equals the number of selected pages, the lower piece is
		    // skipped when hiding is on, unless the box crossed at the top.
		    if (hideFirstAndLast && !upCross && pagen == pagens.length) {
			return;
		    }
		}
		// Updated only on pages whose box crosses an edge, so xOffset measures the change between
		// crossing pages.
		this.prePageWidth = pageWidth;
	    }
	    if (crossPageArray[0] == 1) {
		// Both branches give the same value. For example, yOffset 17 on a 297-high page places the
		// box top at 280.
		float oy = 0;
		if (crossPageArray[1] == 1) {
		    oy = pageHeight - Math.abs(yOffset);
		} else {
		    oy = pageHeight - Math.abs(yOffset);
		}
		float[] cboundarys = new float[] { boundarys[0], oy, boundarys[2], boundarys[3] };
		addSingleTextAnnot(pageAnnotElement, zipFile, length, cboundarys, Ctm);
	    } else {
		addSingleTextAnnot(pageAnnotElement, zipFile, length, boundarys, Ctm);
	    }
	} else {
	    addSingleTextAnnot(pageAnnotElement, zipFile, length, boundarys, Ctm);
	}
    }

    /*
     * 0为是否有跨页
     * 1为顶部跨页
     * 2为底部跨页
     */
    private int[] checkCrossPage(float pageWidth, float pageHeight, float[] boundarys) {
	int[] crossPage = new int[3];
	// boundarys[1] is the top y and boundarys[3] the height. Inside the page gives {0,0,0}, past
	// the bottom gives {1,0,1}, above the top gives {1,1,0}, and a box overhanging both edges also
	// gives {0,0,0}. If no case matches, for example with NaN, the array keeps its zero defaults.
	if (boundarys[1] >= 0 && boundarys[1] + boundarys[3] <= pageHeight) {
	    crossPage[0] = 0;
	    crossPage[1] = 0;
	    crossPage[2] = 0;
	} else if (boundarys[1] >= 0 && boundarys[1] + boundarys[3] > pageHeight) {
	    crossPage[0] = 1;
	    crossPage[1] = 0;
	    crossPage[2] = 1;
	} else if (boundarys[1] < 0 && boundarys[1] + boundarys[3] <= pageHeight) {
	    crossPage[0] = 1;
	    crossPage[1] = 1;
	    crossPage[2] = 0;
	} else if (boundarys[1] < 0 && boundarys[1] + boundarys[3] > pageHeight) {
	    crossPage[0] = 0;
	    crossPage[1] = 0;
	    crossPage[2] = 0;
	}
	return crossPage;
    }

    /**
     * Appends one ofd:Annot holding a TextObject. The Annot Boundary places the rotated box on the
     * page, while the TextObject Boundary is 0 0 width height inside it and its CTM rotates and
     * shifts the glyphs.
     */
    private void addSingleTextAnnot(Element pageAnnotElement, ZipFile zipFile, float[] length,
	    float[] boundarys, String Ctm) throws ZipException, DocumentException {
	Element annotElement = pageAnnotElement.addElement("ofd:Annot");
	// Each call takes two IDs: with maxID at 10, the Annot gets 10, the TextObject 11, and the
	// counter ends at 12.
	annotElement.addAttribute("ID", this.maxID++ + "")
		.addAttribute("Type", "Watermark")
		.addAttribute("Subtype", "FreeText")
		.addAttribute("Creator", this.creator)
		.addAttribute("LastModDate", KGDateUtils.dateTime(new Date()));
	Element appearanceElement = annotElement.addElement("ofd:Appearance");
	String data = KGCommonUtils.array2String(boundarys);
	appearanceElement.addAttribute("Boundary", data);
	Element textObject = appearanceElement.addElement("ofd:TextObject");
	textObject.addAttribute("ID", this.maxID++ + "")
		.addAttribute("Boundary", "0 0 " + length[0] + " " + length[1])
		.addAttribute("Font", this.fontID)
		.addAttribute("Size", fontSize + "")
		.addAttribute("CTM", Ctm);
	Element fillColorElement = textObject.addElement("ofd:FillColor");
	// The colour is written as decimal "R G B"; the default gray gives "128 128 128" with Alpha
	// 127.
	fillColorElement.addAttribute("Value", this.fontColor.getRed() + " "
		+ this.fontColor.getGreen() + " "
		+ this.fontColor.getBlue())
		.addAttribute("Alpha", alpha + "");

	// 描绘坐标
	Element textCodeElement = textObject.addElement("ofd:TextCode");
	// Uses the same per-character widths as calcWmWidth, so the advances add up to the wmWidth
	// used for the box and the CTM.
	float[] deltaX = new float[this.text.length()];
	for (int j = 0; j < this.text.length(); j++) {
	    deltaX[j] = getCharWidth(this.fontSize, this.text.charAt(j));
	}
	// The baseline Y is a fixed fraction of the font size; at size 25 it is about 20.83.
	textCodeElement
		.addAttribute("X", "0")
		.addAttribute("Y", (float) (this.fontSize * 0.8333333333333334) + "")
		.addAttribute("DeltaX", KGCommonUtils.array2String(deltaX));
	textCodeElement.addText(this.text);
    }

    /**
     * For each number in pagens, finds the page in Document.xml, resolves its content and
     * annotation file paths, adds the watermark through the routine chosen by type, byDensity and
     * crossPage, and saves that page's annotation file. The new ofd:Page entries are added to
     * annotationsDocument, which execute writes afterwards.
     */
    private void addAnnot(ZipFile zipFile, Document annotationsDocument)
	    throws ZipException, DocumentException {
	// 页节点
	Map<Integer, Element> pageMap = GarsaLixUtils.converPage(zipFile);
	for (int i = 0; i < pagens.length; i++) {
	    Document annotationDocument;
	    // Keys are page numbers; a number missing from the map gives a null pageElement, and the
	    // next line throws.
	    Element pageElement = pageMap.get(pagens[i]);
	    String baseLoc = pageElement.attributeValue("BaseLoc");
	    // BaseLoc is resolved relative to Doc_0/Document.xml.
	    baseLoc = KGCommonUtils.converPath(baseLoc, "Doc_0/Document.xml");// 页xml路径
	    String pageID = pageElement.attributeValue("ID");// 页ID
	    String annotationXmlPath = getAnnotationXmlPath(annotationsDocument, pageID);// 页注释文件路径
	    // A page with no entry gets a new ofd:Page in the index and a fresh PageAnnot file named
	    // Annotation.xml beside the page XML. For example, Doc_0/Pages/Page_0/Content.xml gives
	    // Doc_0/Pages/Page_0/Annotation.xml.
	    if (annotationXmlPath == null) {
		/*
		 * 不存在则创建
		 */
		Element annotationsElement = annotationsDocument.getRootElement();
		Element annotsPageElement = annotationsElement.addElement("ofd:Page");
		annotsPageElement.addAttribute("PageID", pageID);
		Element fileLocElement = annotsPageElement.addElement("ofd:FileLoc");
		annotationXmlPath = baseLoc.substring(0, baseLoc.lastIndexOf("/") + 1)
			+ "Annotation.xml";// 与页xml同目录，命名为Annotation.xml
		// FileLoc is stored with a leading slash, while the zip write below uses the path without
		// it.
		fileLocElement.addText("/" + annotationXmlPath);
		/*
		 * 创建已注释文件
		 */
		annotationDocument = DocumentUtil.createDocument("ofd:PageAnnot");
	    } else {
		annotationDocument = GarsaLixUtils.getDocument(zipFile, annotationXmlPath);
	    }
	    Element pageAnnotElement = annotationDocument.getRootElement();
	    // Runs before each page so that, when no position was given, getAppearanceBoundary
	    // recomputes the centre from that page's own size.
	    reSetXY();
	    /*
	     * 处理分支
	     */
	    if (this.type == 1) {// 文本水印
		if (byXYDistance) {// 根据XY间距，未实现
		    if (crossPage) {
		    }
		} else if (byDensity) {// 根据密度，需要判断是否跨页
		    if (crossPage) {
			equidistanceWatermarkWithCrossPage(zipFile, pageAnnotElement, baseLoc,
				pagens[i]);
		    } else {
			equidistanceWatermarkWithoutCrossPage(zipFile, pageAnnotElement, baseLoc);
		    }
		} else {// 通常文本水印，需要判断是否跨页
		    textWatermark(zipFile, pageAnnotElement, baseLoc, pagens[i]);
		}
	    } else if (this.type == 2) {// 图片水印
		if (byXYDistance) {// 根据XY间距，未实现
		    ;
		} else if (byDensity) {// 根据密度

		    // Image grids always use the routine without cross-page handling, whatever crossPage
		    // is set to.
		    equidistanceWatermarkWithoutCrossPage(zipFile, pageAnnotElement, baseLoc);

		} else {// 图片水印，无需判断是否跨页
		    // These zeros are not used: with byDensity false, addSingleImageAnnot takes its
		    // Boundary from getAppearanceBoundary.
		    float x = 0;
		    float y = 0;
		    addSingleImageAnnot(pageAnnotElement, zipFile, baseLoc, x, y);
		}
	    }
	    // Saved inside the loop, so each page's file is written as soon as its annotations are
	    // added.
	    GarsaLixUtils.writeToZip(zipFile, annotationXmlPath, annotationDocument);
	}
    }

    /**
     * Builds grid centres stepping by the given distances from a middle point. Columns go left and
     * then right; rows go up (increasing y) and then down; each list includes the middle. For
     * example, width 210 with middle 105 and step 80 gives 25, 105, 185, and height 297 with
     * middle 148.5 gives rows 228.5, 148.5, 68.5.
     */
    private Map<Character, List<Float>> getXYCoordinateList(float pageMidPointX, float pageMidPointY,
	    float xDistance, float yDistance, float pageWidth, float pageHeight) {
	Map<Character, List<Float>> xYCoordinateMap = new HashMap<Character, List<Float>>();
	/*
	 * 水平方向水印中心位置
	 */
	List<Float> xList = new ArrayList<Float>();
	/*
	 * 垂直方向水印中心位置
	 */
	List<Float> yList = new ArrayList<Float>();

	float leftXCoordinate = pageMidPointX;
	float rightXCoordinate = pageMidPointX;

	// Full-width columns are built when crossPage is off or on the first page of a run; later
	// pages of a run reuse the previous column count.
	if (!crossPage || startPage) {
	    /*
	     * 通过XDistance计算水平方向水印位置
	     */
	    for (;;) {
		leftXCoordinate -= xDistance;// 往左计算
		if (leftXCoordinate < 0)
		    break;
		xList.add(leftXCoordinate);
	    }
	    xList.add(pageMidPointX);
	    for (;;) {
		rightXCoordinate += xDistance;// 往右计算
		if (rightXCoordinate > pageWidth)
		    break;
		xList.add(rightXCoordinate);
	    }
	} else {// 沿用上一页的列数
	    // Uses prePageColumnNum/2 steps on each side with integer division, so 3 previous columns
	    // give at most one column on each side of the centre. Positions off the page are skipped.
	    for (int i = 0; i < this.prePageColumnNum / 2; i++) {
		leftXCoordinate -= xDistance;// 往左计算
		if (leftXCoordinate > 0) {
		    xList.add(leftXCoordinate);
		}
	    }
	    xList.add(pageMidPointX);
	    for (int i = 0; i < this.prePageColumnNum / 2; i++) {
		rightXCoordinate += xDistance;// 往右计算
		if (rightXCoordinate < pageWidth) {
		    xList.add(rightXCoordinate);
		}
	    }
	}

	/*
	 * 通过YDistance计算垂直方向水印位置
	 */
	float upYCoordinate = pageMidPointY;
	float bottomYCoordinate = pageMidPointY;

	for (;;) {
	    upYCoordinate += yDistance;// 往上计算
	    if (upYCoordinate > pageHeight) {// 超出页面
		break;
	    }
	    yList.add(upYCoordinate);
	}
	int upYListSize = yList.size();
	// The last entry of the upward loop is the largest y; if that loop added nothing, the middle
	// is used.
	this.pageLastRowY = upYListSize >= 1 ? yList.get(yList.size() - 1) : pageMidPointY;
	yList.add(pageMidPointY);
	for (;;) {
	    bottomYCoordinate -= yDistance;// 往下计算
	    if (bottomYCoordinate < 0) {
		break;
	    }
	    yList.add(bottomYCoordinate);

	}

	int yListSize = yList.size();
	// If the downward loop added anything, its last entry is the smallest y; otherwise the middle
	// is used.
	this.pageFirstRowY = yListSize > upYListSize ? yList.get(yList.size() - 1) : pageMidPointY;

	xYCoordinateMap.put('x', xList);
	xYCoordinateMap.put('y', yList);

	return xYCoordinateMap;
    }

    /**
     * Appends an ofd:Annot holding an ImageObject that refers to imgID, taking two IDs from maxID.
     * With byDensity set, the Boundary corner is X, Y; otherwise it is the box centred on x, y.
     * Either way the width and height are the rotated image size.
     */
    private void addSingleImageAnnot(Element pageAnnotElement, ZipFile zipFile, String baseLoc,
	    float X, float Y) throws ZipException, DocumentException {
	Element annotElement = pageAnnotElement.addElement("ofd:Annot");
	annotElement.addAttribute("ID", this.maxID++ + "")
		.addAttribute("Type", "Watermark")
		.addAttribute("Subtype", "FreeText")
		.addAttribute("Creator", this.creator)
		.addAttribute("LastModDate", KGDateUtils.dateTime(new Date()));
	Element appearanceElement = annotElement.addElement("ofd:Appearance");
	float[] imginfo = getImgInfo();
	float[] length = getAppearanceWidthAndHeightLength(imginfo[0], imginfo[1]);
	/*
	 * 得到页尺寸
	 */
	String physicalBox = getPhysicalBox(zipFile, baseLoc);
	String[] box = physicalBox.split(" ");
	float pageWidth = Float.parseFloat(box[2]);
	float pageHeight = Float.parseFloat(box[3]);
	// Even when X and Y set the Boundary, the centred corner from this call is what getImgCTM
	// receives.
	float[] boundarys = getAppearanceBoundary(length[0], length[1], pageWidth, pageHeight);
	String data = "";
	float[] xypoints = new float[] { X, Y, boundarys[2], boundarys[3] };
	if (byDensity) {
	    data = KGCommonUtils.array2String(xypoints);
	} else {
	    data = KGCommonUtils.array2String(boundarys);
	}
	appearanceElement.addAttribute("Boundary", data);
	Element imageObject = appearanceElement.addElement("ofd:ImageObject");
	// The ImageObject Boundary is local to the appearance box, and the CTM from getImgCTM scales
	// the unit image up to the image size, rotates it and shifts it.
	imageObject.addAttribute("ID", this.maxID++ + "")
		.addAttribute("Boundary", "0 0 " + length[0] + " " + length[1])// 不是页坐标系
		.addAttribute("Alpha", this.alpha + "")
		.addAttribute("ResourceID", this.imgID)
		.addAttribute("CTM", getImgCTM(imginfo[0], imginfo[1], boundarys[0], boundarys[1]));

    }

    /* 
     * 计算文本水印宽度
     */
    private float calcWmWidth() {
	// Sums getCharWidth over every character; for example, four Chinese characters at size 25 give
	// 100.
	float width = 0;
	for (int i = 0; i < this.text.length(); i++) {
	    char c = this.text.charAt(i);
	    width += getCharWidth(this.fontSize, c);
	}
	return width;
    }

    /**
     * px转mm
     */
    private float pxtomm(float px) {
	// Divides by a fixed constant, so 300 pixels become about 105.8.
	float mm = px / 2.8346457F;
	return mm;
    }

    /*
     * 用来设置appearance盒宽、高
     */
    private float[] getAppearanceWidthAndHeightLength(float width, float height) {
	float[] appearanceWidthAndHeightLength = new float[2];
	/*
	 * 水印旋转之后，其角度和转换后的绝对值不同，需要转换
	 */
	float rota = Math.abs(360 - this.rotation) % 360;
	// Right angles keep or swap width and height exactly, without trigonometry.
	if (rota == 0f || rota == 180f) {
	    appearanceWidthAndHeightLength[0] = width;
	    appearanceWidthAndHeightLength[1] = height;
	} else if (rota == 90f || rota == 270f) {
	    appearanceWidthAndHeightLength[0] = height;
	    appearanceWidthAndHeightLength[1] = width;
	} else {
	    double radians = Math.toRadians(rota);
	    double textDiagonal = Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));
	    double diagonalRadians = Math.atan(height / width);
	    // Equals w|cos r| + h|sin r|. For a 100 by 25 text at 315, this gives 70.71 + 17.68 =
	    // 88.39.
	    double appearanceWidth = width * absCos(radians) + height * absCos(Math.toRadians(90 - rota));

	    double appearanceHeight = 0;
	    // Each branch folds the angle into the first quadrant and adds the diagonal's own angle,
	    // which works out to w|sin r| + h|cos r|. For the 100 by 25 text at 315, that is 103.08 ×
	    // sin(45° + 14.04°) = 88.39.
	    if (0 < rota && rota < 90) {
		appearanceHeight = textDiagonal * absSin(radians + diagonalRadians);
	    } else if (90 < rota && rota < 180) {
		double inRadians_180 = Math.toRadians(180);
		appearanceHeight = textDiagonal * absSin(inRadians_180 - radians + diagonalRadians);
	    } else if (180 < rota && rota < 270) {
		double inRadians_180 = Math.toRadians(180);
		appearanceHeight = textDiagonal * absSin(radians - inRadians_180 + diagonalRadians);
	    } else if (270 < rota && rota < 360) {
		double inRadians_360 = Math.toRadians(360);
		appearanceHeight = textDiagonal * absSin(inRadians_360 - radians + diagonalRadians);
	    }
	    appearanceWidthAndHeightLength[0] = (float) appearanceWidth;
	    appearanceWidthAndHeightLength[1] = (float) appearanceHeight;
	}
	return appearanceWidthAndHeightLength;
    }

    /*
     * 盒尺寸，不是水印点阵尺寸，
     * 根据原点位置绘制水印
     */
    private float[] getAppearanceBoundary(float wmWidth, float wmHeight, float pageWidth,
	    float pageHeight) {
	// When x and y are both zero, they are first set to the page centre, and later calls to getCTM
	// and getImgCTM read that value. For example, a 210 by 297 page with an 88.39 square box gives
	// the corner 60.8, 104.3.
	float lux = 0;
	float luy = 0;
	if (x == 0 && y == 0) {
	    x = pageWidth / 2;
	    y = pageHeight / 2;
	    lux = x - wmWidth / 2;
	    luy = y - wmHeight / 2;
	} else {
	    lux = x - wmWidth / 2;
	    luy = y - wmHeight / 2;
	}
	return new float[] { lux, luy, wmWidth, wmHeight };
    }

    /*
     * 计算文本水印的CTM：前四位为旋转矩阵，后两位为平移量
     */
    private String getCTM(float width, float lux, float luy) {
	float rota = Math.abs(360 - this.rotation) % 360;
	double radians = Math.toRadians(rota);
	float[] ctm = new float[6];
	// Right angles use exact matrix entries; other angles use cos r, sin r, -sin r, cos r.
	if (rota == 0f) {
	    ctm[0] = 1f;
	    ctm[1] = 0f;
	    ctm[2] = 0f;
	    ctm[3] = 1f;
	} else if (rota == 90f) {
	    ctm[0] = 0f;
	    ctm[1] = 1f;
	    ctm[2] = -1f;
	    ctm[3] = 0f;
	} else if (rota == 180f) {
	    ctm[0] = -1f;
	    ctm[1] = 0f;
	    ctm[2] = 0f;
	    ctm[3] = -1f;
	} else if (rota == 270f) {
	    ctm[0] = 0f;
	    ctm[1] = -1f;
	    ctm[2] = 1f;
	    ctm[3] = 0f;
	} else {
	    ctm[0] = (float) Math.cos(radians);
	    ctm[1] = (float) Math.sin(radians);
	    ctm[2] = (float) Math.sin(radians) * -1;
	    ctm[3] = (float) Math.cos(radians);
	}

	// The text box height is taken to be the font size.
	float textDiagonal = (float) Math.sqrt(Math.pow(width, 2) + Math.pow(this.fontSize, 2));// 对角线
	float diagonalRadians = (float) Math.atan(this.fontSize / width);
	/*
	 * 以左下角为坐标原点到旋转中心的距离
	 */
	float halfDiagonal = textDiagonal / 2;
	double rotateCenterWidth = 0;
	double rotateCenterHeight = 0;
	if (0 <= rota && rota <= 90) {
	    rotateCenterWidth = halfDiagonal * Math.cos(diagonalRadians + radians);
	    rotateCenterHeight = halfDiagonal * Math.sin(diagonalRadians + radians);
	} else if (90 < rota && rota <= 180) {
	    double inRadians_180 = Math.toRadians(180);
	    rotateCenterWidth = halfDiagonal * Math.cos(inRadians_180 - radians - diagonalRadians) * -1;
	    rotateCenterHeight = halfDiagonal * Math.sin(inRadians_180 - radians - diagonalRadians);
	} else if (180 < rota && rota <= 270) {
	    double inRadians_180 = Math.toRadians(180);
	    rotateCenterWidth = halfDiagonal * Math.cos(radians - inRadians_180 + diagonalRadians) * -1;
	    rotateCenterHeight = halfDiagonal * Math.sin(radians - inRadians_180 + diagonalRadians) * -1;
	} else if (270 < rota && rota <= 360) {
	    double inRadians_360 = Math.toRadians(360);
	    rotateCenterWidth = halfDiagonal * Math.cos(inRadians_360 - radians - diagonalRadians);
	    rotateCenterHeight = halfDiagonal * Math.sin(inRadians_360 - radians - diagonalRadians) * -1;
	}
	// The rotated centre is the corner plus half the diagonal turned by the angle. For a 100 by 25
	// text at 315, the offset is about 44.2 across and -26.5 down.
	float centerPointX = (float) (lux + rotateCenterWidth);
	float centerPointY = (float) (luy + rotateCenterHeight);
	// 以旋转中心点为原点，原始文字中心位置x（移位）
	if (this.skewingX == null) {
	    this.skewingX = x - centerPointX;
	}
	if (this.skewingY == null) {
	    this.skewingY = y - centerPointY;
	}
	ctm[4] = this.skewingX;
	ctm[5] = this.skewingY;
	return KGCommonUtils.array2String(ctm);
    }

    /**
     * Works like getCTM but for an image. The rotation uses the image's width and height, the
     * translation is recomputed on each call from the current x and y, and the result multiplies a
     * scale by width and height with that rotation and translation.
     */
    private String getImgCTM(float width, float height, float lux, float luy) {
	float rota = Math.abs(360 - this.rotation) % 360;
	double radians = Math.toRadians(rota);
	float[] ctm1 = new float[6];
	float[] ctm2 = new float[6];
	float[] ctm = new float[6];

	// 把使用此CT矩阵的对象大小重置
	ctm1[0] = width;
	ctm1[1] = 0;
	ctm1[2] = 0;
	ctm1[3] = height;
	ctm1[4] = 0;
	ctm1[5] = 0;

	if (rota == 0f) {
	    ctm2[0] = 1f;
	    ctm2[1] = 0f;
	    ctm2[2] = 0f;
	    ctm2[3] = 1f;
	} else if (rota == 90f) {
	    ctm2[0] = 0f;
	    ctm2[1] = 1f;
	    ctm2[2] = -1f;
	    ctm2[3] = 0f;
	} else if (rota == 180f) {
	    ctm2[0] = -1f;
	    ctm2[1] = 0f;
	    ctm2[2] = 0f;
	    ctm2[3] = -1f;
	} else if (rota == 270f) {
	    ctm2[0] = 0f;
	    ctm2[1] = -1f;
	    ctm2[2] = 1f;
	    ctm2[3] = 0f;
	} else {
	    ctm2[0] = (float) Math.cos(radians);
	    ctm2[1] = (float) Math.sin(radians);
	    ctm2[2] = (float) Math.sin(radians) * -1;
	    ctm2[3] = (float) Math.cos(radians);
	}

	float imageDiagonal = (float) Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2));// 图片文件对角线
	float diagonalRadians = (float) Math.atan(height / width);
	/*
	 * 以左下角为坐标原点到旋转中心的距离
	 */
	float halfDiagonal = imageDiagonal / 2;
	double rotateCenterWidth = 0;
	double rotateCenterHeight = 0;
	if (0 <= rota && rota <= 90) {
	    rotateCenterWidth = halfDiagonal * Math.cos(diagonalRadians + radians);
	    rotateCenterHeight = halfDiagonal * Math.sin(diagonalRadians + radians);
	} else if (90 < rota && rota <= 180) {
	    double inRadians_180 = Math.toRadians(180);
	    rotateCenterWidth = halfDiagonal * Math.cos(inRadians_180 - radians - diagonalRadians) * -1;
	    rotateCenterHeight = halfDiagonal * Math.sin(inRadians_180 - radians - diagonalRadians);
	} else if (180 < rota && rota <= 270) {
	    double inRadians_180 = Math.toRadians(180);
	    rotateCenterWidth = halfDiagonal * Math.cos(radians - inRadians_180 + diagonalRadians) * -1;
	    rotateCenterHeight = halfDiagonal * Math.sin(radians - inRadians_180 + diagonalRadians) * -1;
	} else if (270 < rota && rota <= 360) {
	    double inRadians_360 = Math.toRadians(360);
	    rotateCenterWidth = halfDiagonal * Math.cos(inRadians_360 - radians - diagonalRadians);
	    rotateCenterHeight = halfDiagonal * Math.sin(inRadians_360 - radians - diagonalRadians) * -1;
	}
	float centerPointX = (float) (lux + rotateCenterWidth);
	float centerPointY = (float) (luy + rotateCenterHeight);
	// 以旋转中心点为原点，原始图片中心位置x（移位）
	float skewingX = x - centerPointX;
	float skewingY = y - centerPointY;
	ctm2[4] = skewingX;
	ctm2[5] = skewingY;

	// 缩放矩阵与旋转平移矩阵相乘
	ctm[0] = ctm1[0] * ctm2[0] + ctm1[1] * ctm2[2];
	ctm[1] = ctm1[0] * ctm2[1] + ctm1[1] * ctm2[3];
	ctm[2] = ctm1[2] * ctm2[0] + ctm1[3] * ctm2[2];
	ctm[3] = ctm1[2] * ctm2[1] + ctm1[3] * ctm2[3];
	ctm[4] = ctm1[4] * ctm2[0] + ctm1[5] * ctm2[2] + ctm2[4];
	ctm[5] = ctm1[4] * ctm2[1] + ctm1[5] * ctm2[3] + ctm2[5];

	return KGCommonUtils.array2String(ctm);
    }

    /**
     * Once x and y are seen both at zero, isResetXY stays true and both are zeroed before every
     * later page. A position set to non-zero values with setPosition before the first page is left
     * alone.
     */
    private void reSetXY() {
	if (this.x == 0 && this.y == 0) {
	    this.isResetXY = true;
	}
	if (this.isResetXY) {
	    this.x = 0;
	    this.y = 0;
	}
    }

    /**
     * Uses the page's own Area/PhysicalBox when the page XML has an Area, and otherwise the
     * document-wide PageArea in CommonData. The XML is re-read from the zip on every call.
     */
    private String getPhysicalBox(ZipFile zipFile, String pageBaseLoc)
	    throws ZipException, DocumentException {
	/* 
	 * 取得<ofd:PhysicalBox标签
	 */
	String physicalBox = null;
	Document contentXml = GarsaLixUtils.getDocument(zipFile, pageBaseLoc);// 页xml
	Node areaNode = contentXml
		.selectSingleNode("/ofd:Page/ofd:Area");
	if (areaNode != null) {// 页尺寸节点
	    physicalBox = areaNode.selectSingleNode("ofd:PhysicalBox").getText();
	} else {
	    Document documentXml = getDocumentXml(zipFile);
	    physicalBox = getCommonDataPhysicalBox(documentXml);
	}
	return physicalBox;
    }

    /**
     * Makes sure a font named fontName exists and sets fontID. It reuses the first matching entry
     * in the iteration order of DocumentUtil.getFontMap, or adds an ofd:Font with a new ID. When
     * Document.xml has no PublicRes, it adds one naming PublicRes.xml and builds that file with
     * BaseLoc Res.
     */
    private Document addPublicRes(ZipFile zipFile, Document documentXmlDocument)
	    throws ZipException, DocumentException {
	Node publicResNode = documentXmlDocument
		.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:PublicRes");

	Element fontElement = null;
	Document publicResDocument = null;
	if (publicResNode == null) {
	    // 产生PublicRes的公有资源节点
	    Element commonDataElement = (Element) documentXmlDocument
		    .selectSingleNode("/ofd:Document/ofd:CommonData");
	    Element publicRes = commonDataElement.addElement("ofd:PublicRes");
	    publicRes.addText("PublicRes.xml");
	    // 创建PublicRes.xml
	    publicResDocument = DocumentUtil.createDocument("ofd:Res");
	    // 文档元素
	    Element resElement = publicResDocument.getRootElement();
	    resElement.addAttribute("BaseLoc", "Res");
	    // 字体元素
	    Element fontsElement = resElement.addElement("ofd:Fonts");
	    // 创建字体
	    fontElement = fontsElement.addElement("ofd:Font");
	} else {// 存在公有资源
	    String publicResLoc = publicResNode.getText();
	    publicResLoc = KGCommonUtils.converPath(publicResLoc, "Doc_0/Document.xml");// 公有资源xml路径
	    publicResDocument = GarsaLixUtils.getDocument(zipFile, publicResLoc);// 公有资源xml文档对象
	    // 根元素
	    Element resElement = publicResDocument.getRootElement();

	    // 所有字体属性
	    Element fontsElement = (Element) resElement.selectSingleNode("ofd:Fonts");
	    if (fontsElement != null) {
		Map<String, String> fontMap = DocumentUtil.getFontMap(fontsElement);
		Set<Map.Entry<String, String>> entries = fontMap.entrySet();
		for (Map.Entry<String, String> entry : entries) {
		    if (this.fontName.equals(entry.getValue())) {
			fontID = entry.getKey();
			break;
		    }
		}
		if (fontID == null) {
		    fontElement = fontsElement.addElement("ofd:Font");
		}
	    } else {// 没有字体
		// 字体元素
		fontsElement = resElement.addElement("ofd:Fonts");
		// 创建字体
		fontElement = fontsElement.addElement("ofd:Font");
	    }

	}

	// 填充字体节点信息
	if (fontElement != null) {
	    // Only a newly added font takes an ID; reusing an existing font leaves maxID unchanged.
	    this.fontID = this.maxID++ + "";
	    fontElement.addAttribute("ID", this.fontID);
	    fontElement.addAttribute("FontName", this.fontName);
	}
	return publicResDocument;
    }

    /**
     * Loads the annotations index named in Document.xml. When there is none, it adds
     * ofd:Annotations naming Annotations.xml and starts an empty document. annotationsLoc is set
     * in both cases.
     */
    private Document getAnnotationsXmlDocument(ZipFile zipFile, Document documentXmlDocument)
	    throws ZipException, DocumentException {
	Document annotationsDocument = null;
	Node annotationsNode = documentXmlDocument
		.selectSingleNode("/ofd:Document/ofd:Annotations");
	if (annotationsNode == null) {
	    // 创建Document的批注节点
	    Element documentNode = documentXmlDocument.getRootElement();
	    Element annotationsElement = documentNode.addElement("ofd:Annotations");
	    annotationsElement.addText("Annotations.xml");
	    this.annotationsLoc = "Doc_0/Annotations.xml";
	    // 新建批注文件
	    annotationsDocument = DocumentUtil.createDocument("ofd:Annotations");
	} else {
	    annotationsLoc = annotationsNode.getText();
	    annotationsLoc = KGCommonUtils.converPath(annotationsLoc, "Doc_0/Document.xml");// 批注xml路径
	    annotationsDocument = GarsaLixUtils.getDocument(zipFile, annotationsLoc);// 批注xml文档对象
	}
	return annotationsDocument;
    }

    /**
     * Registers the stored image as an ofd:MultiMedia. If Document.xml has no DocumentRes entry,
     * it adds one and builds a new resource document; otherwise it reads Doc_0/DocumentRes.xml.
     */
    private Document getDocumentResDocument(ZipFile zipFile, Document documentXmlDocument,
	    String format, String img) throws ZipException, DocumentException {
	Node documentResNode = documentXmlDocument
		.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:DocumentRes");
	Document documentResXml = null;
	if (documentResNode == null) {// 不存在DocumentRes
	    // 创建Document的文档资源节点
	    Element documentNode = documentXmlDocument.getRootElement();
	    Element commonDataElem = documentNode.element("CommonData");
	    Element documentResElement = commonDataElem.addElement("ofd:DocumentRes");
	    documentResElement.addText("DocumentRes.xml");
	    // 创建文档资源文件
	    documentResXml = getDocumentResXmlDocument();
	    setDocumentResXmlDocument(documentResXml, format, img);
	} else {// 存在DocumentRes

	    documentResXml = GarsaLixUtils.getDocument(zipFile, "Doc_0/DocumentRes.xml");
	    setDocumentResXmlDocument(documentResXml, format, img);
	}
	return documentResXml;
    }

    private void setDocumentResXmlDocument(Document document, String format, String img)
	    throws DocumentException {
	// The extension is upper-cased for the Format attribute; for example, "png" becomes "PNG".
	format = format.toUpperCase();
	this.imgID = this.maxID++ + "";
	Element root = document.getRootElement();
	Element multiMedias = root.element("MultiMedias");
	Element MultiMedia = multiMedias.addElement("ofd:MultiMedia");
	MultiMedia.addAttribute("ID", this.imgID);
	MultiMedia.addAttribute("Type", "Image");
	MultiMedia.addAttribute("Format", format);
	Element MediaFile = MultiMedia.addElement("ofd:MediaFile");
	MediaFile.addText(img);
    }

    private Document getDocumentResXmlDocument() throws DocumentException {
	Document documentResXml = null;
	// 创建文档资源
	documentResXml = DocumentUtil.createDocument("ofd:Res");
	Element root = documentResXml.getRootElement();// 得根节点
	root.addAttribute("BaseLoc", "Res");// 增加根节点属性
	root.addElement("ofd:MultiMedias");
	return documentResXml;
    }

    private String getCommonDataPhysicalBox(Document documentXml) {
	return documentXml.selectSingleNode(
		"/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox").getText();
    }

    private Document getDocumentXml(ZipFile zipFile) throws ZipException, DocumentException {
	return GarsaLixUtils.getDocument(zipFile, "Doc_0/Document.xml");// 文档xml
    }

    /**
     * Finds the ofd:Page entry whose PageID matches and resolves its FileLoc against
     * annotationsLoc. Returns null when nothing matches, which addAnnot treats as a request to
     * create the file.
     */
    private String getAnnotationXmlPath(Document annotationsDocument, String pageID) {
	List<Element> annotsPageList = annotationsDocument.selectNodes("/ofd:Annotations/ofd:Page");
	if (annotsPageList != null) {// 已存在Annotations.xml
	    for (Element annotsPageElement : annotsPageList) {
		String annotsPageID = annotsPageElement.attributeValue("PageID");
		if (pageID.equals(annotsPageID)) {// 已存在此页的批注
		    String annotationXmlPath = annotsPageElement.selectSingleNode("ofd:FileLoc")
			    .getText();
		    annotationXmlPath = KGCommonUtils.converPath(annotationXmlPath,
			    this.annotationsLoc);// 页注释文件xml路径
		    return annotationXmlPath;
		}
	    }
	}
	return null;
    }

    /**
     * Decodes the image only to read its pixel size, then converts both dimensions with pxtomm. On
     * an IOException the sizes stay 0.
     */
    private float[] getImgInfo() {
	float width = 0, height = 0;
	try {
	    ByteArrayInputStream in = new ByteArrayInputStream(this.image);
	    BufferedImage buf = ImageIO.read(in);
	    width = buf.getWidth();
	    height = buf.getHeight();
	} catch (IOException e) {
	    e.printStackTrace();
	}
	width = pxtomm(width);
	height = pxtomm(height);
	float[] info = new float[] { width, height };
	return info;
    }

    /**
     * Asks ImageIO for every reader that accepts the bytes and maps the JDK's GIF, JPEG, PNG or
     * BMP reader classes to an extension. A later matching reader overwrites an earlier one, and
     * when none matches, the initial value is returned.
     */
    private String getImageType(byte[] bs) throws IOException {
	String type = "";
	ByteArrayInputStream bais = null;
	MemoryCacheImageInputStream mcis = null;
	try {
	    bais = new ByteArrayInputStream(bs);
	    mcis = new MemoryCacheImageInputStream(bais);
	    Iterator<ImageReader> itr = ImageIO.getImageReaders(mcis);
	    while (itr.hasNext()) {
		ImageReader reader = itr.next();
		if (reader instanceof GIFImageReader) {
		    type = "gif";
		} else if (reader instanceof JPEGImageReader) {
		    type = "jpg";
		} else if (reader instanceof PNGImageReader) {
		    type = "png";
		} else if (reader instanceof BMPImageReader) {
		    type = "bmp";
		}
	    }
	} finally {
	    // Both streams are closed in finally, and any failure to close is ignored.
	    if (bais != null) {
		try {
		    bais.close();
		} catch (IOException e) {
		}
	    }
	    if (mcis != null) {
		try {
		    mcis.close();
		} catch (IOException e) {
		}
	    }
	}
	return type;
    }
}
