/*
 * Extracts positioned text from an OFD page's content XML and finds search strings on that page,
 * optionally working out where a seal of a given size would be centred over each hit.
 * parseContentDoc must run first: it turns each TextObject into a TextObjectInfo with one X and
 * one Y per character. reorderText then sorts those objects into reading order, joins their text
 * into pageStr and records each object's start and end index in it. textFinder searches pageStr
 * and maps each match's first and last characters back through those ranges to coordinates, using
 * the seal size given to setSeal for centring.
 */
package com.garsalix.ofd.core;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.executes.entity.Position;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * 针对于ofd页面内容的文字查找类
 */
public class KGTextFinder   {
	/**
	 * Page XML given at construction; only parseContentDoc reads it.
	 */
	private Document contentDoc;
	/**
	 * Filled by parseContentDoc and kept in reading order; the index ranges that textFinder uses
	 * refer to this order.
	 */
	private List<TextObjectInfo> textObjectInfos = new ArrayList<>();
	private List<Position> positions = new ArrayList<>();
	/**
	 * Text of every kept object, joined in sorted order; textFinder matches against this string.
	 */
	private StringBuilder pageStr = new StringBuilder();
	/**
	 * Seal size; while either value is zero, textFinder computes no seal placement.
	 */
	private int width, height;

	public KGTextFinder(Document contentDoc) {
		this.contentDoc = contentDoc;
	}
	/**
	 * 设置印章的宽高
	 * @param width 宽
	 * @param height 高
	 */
	public void setSeal(int width, int height){
		this.width = width;
		this.height = height;
	}

	/**
	 * 遍历ofd文件中Content.xml中标签，并获取相应的属性值,并将数据封装到对象中，并将每一个文字对象放到集合中
	 */
	public void parseContentDoc() {
		// Text objects lying directly in a layer come first, then those inside PageBlock elements;
		// reorderText later sets the final order by position.
		List<Element> textObjects = new ArrayList<>(contentDoc.selectNodes("/ofd:Page/ofd:Content/ofd:Layer/ofd:TextObject"));
		textObjects.addAll(contentDoc.selectNodes("/ofd:Page/ofd:Content/ofd:Layer/ofd:PageBlock/ofd:TextObject"));
		for (Element textObject : textObjects) {
			TextObjectInfo textObjectInfo = new TextObjectInfo();
			// 文字ID
			textObjectInfo.setID(Integer.parseInt(textObject.attributeValue("ID")));

			// 获取TextObject标签中Boundary属性
			String boundary = textObject.attributeValue("Boundary");
			if (boundary != null) {
				// Boundary holds four space-separated numbers, read as x, y, width and height;
				// only x and y feed the character positions below.
				String[] s = boundary.split(" ");
				textObjectInfo.setBounX(Float.parseFloat(s[0]));
				textObjectInfo.setBounY(Float.parseFloat(s[1]));
				textObjectInfo.setBounW(Float.parseFloat(s[2]));
				textObjectInfo.setBounH(Float.parseFloat(s[3]));
			}
			// 获取字体横向缩放因子
			if (textObject.attributeValue("HScale") != null) {
				textObjectInfo.sethScale(Float.parseFloat(textObject.attributeValue("HScale")));
			}
			// 设置CTM行变换矩阵
			String ctm = textObject.attributeValue("CTM");
			if (ctm != null) {
				// Of the six CTM entries only a, d, e and f are kept, so positions use x*a+e and
				// y*d+f.
				String[] s = ctm.split(" ");
				textObjectInfo.setCtma(Float.parseFloat(s[0]));
				textObjectInfo.setCtmd(Float.parseFloat(s[3]));
				textObjectInfo.setCtme(Float.parseFloat(s[4]));
				textObjectInfo.setCtmf(Float.parseFloat(s[5]));
			}
			// 获取字体大小
			textObjectInfo.setSize(Float.parseFloat(textObject.attributeValue("Size")));
			// 估算文本框的宽和高
			textObjectInfo.setTextW(textObjectInfo.getSize() * textObjectInfo.gethScale() * textObjectInfo.getCtma());
			textObjectInfo.setTextH(textObjectInfo.getSize() * textObjectInfo.getCtmd());

			// 获取0位置,每次默认是从0开始
			textObjectInfo.setPageIndexStart(pageStr.length());
			List<Element> textCodes = textObject.elements("TextCode");
			StringBuilder text = new StringBuilder();
			List<Float> posX = new ArrayList<>();
			List<Float> posY = new ArrayList<>();
			List<TextCodeInfo> textCodeInfos = new ArrayList<>();
			float preX = 0;
			float preY = 0;
			for  (Element textCode : textCodes) {
				// Blank TextCodes add no characters and no positions, so the coordinate arrays
				// stay in step with the text.
				if(textCode.getTextTrim().length()==0){continue;}
				TextCodeInfo textCodeInfo = new TextCodeInfo();
				textCodeInfo.setID(Integer.parseInt(textObject.attributeValue("ID")));
				String codeText = textCode.getTextTrim();
				textCodeInfo.setCodeText(codeText);
				if (textCode.attributeValue("X") != null){
					// X is mapped through the CTM as x*a+e. preX keeps the raw X for a later
					// TextCode that has no X, which maps it the same way.
					textCodeInfo.setX(Float.parseFloat(textCode.attributeValue("X")) * textObjectInfo.getCtma() + textObjectInfo.getCtme());
					preX = Float.parseFloat(textCode.attributeValue("X"));
				}else{
					textCodeInfo.setX(preX * textObjectInfo.getCtma() + textObjectInfo.getCtme());
				}
				if (textCode.attributeValue("Y") != null) {
					textCodeInfo.setY(Float.parseFloat(textCode.attributeValue("Y")) * textObjectInfo.getCtmd() + textObjectInfo.getCtmf());
					preY = Float.parseFloat(textCode.attributeValue("Y"));
				}else{
					textCodeInfo.setY(preY * textObjectInfo.getCtmd() + textObjectInfo.getCtmf());
				}

				String deltaXValue = textCode.attributeValue("DeltaX");
				String deltaYValue = textCode.attributeValue("DeltaY");
				// 不同的中文字符有不同的deltX或deltY属性值，text对象X的改变由DeltaX属性值决定
				if (deltaXValue != null && deltaXValue.length()>0) {
					String[] s = deltaXValue.split(" ");
					// The gaps come from StringToFloat, which is given the split DeltaX, the code
					// text and CTM a. They are added cumulatively after the start X to give one X
					// per character: a start of 10 with gaps 3 and 3 gives 10, 13, 16.
					float[] f = KGCommonUtils.StringToFloat(s,codeText,textObjectInfo.getCtma());
					textCodeInfo.setDeltaX(f);
					float startx = textObjectInfo.getBounX()+textCodeInfo.getX();
					posX.add(startx);
					float nextx = startx;
					for (int i = 0; i < textCodeInfo.getDeltaX().length; i++) {
						posX.add(nextx + textCodeInfo.getDeltaX()[i]);
						nextx = nextx + textCodeInfo.getDeltaX()[i];
					}
				}else{
					// Without DeltaX, every character of this TextCode shares the same X.
					for (int i = 0; i < codeText.length(); i++) {
						posX.add(textObjectInfo.getBounX() + textCodeInfo.getX());
					}
				}
				// text对象Y的改变由DeltaY属性值决定
				if(deltaYValue != null && deltaYValue.length()>0) {
					String[] s = deltaYValue.split(" ");
					float[] f = KGCommonUtils.StringToFloat(s,codeText,textObjectInfo.getCtmd());
					textCodeInfo.setDeltaY(f);
					// Y is shifted by one sixth of the text height and clamped at 0. Example:
					// BounY 10, mapped Y 20 and text height 12 give 10 + 20 + 2 = 32.
					float y = textObjectInfo.getBounY() + textCodeInfo.getY()+ textObjectInfo.getTextH()*1.0F/6.0F;
					y = y>0?y:0;
					float starty = y;
					posY.add(starty);
					float nexty = starty;
					for (int i = 0; i <textCodeInfo.getDeltaY().length ; i++) {
						posY.add(nexty + textCodeInfo.getDeltaY()[i]);
						nexty = nexty + textCodeInfo.getDeltaY()[i];
					}
				}else{
					float y = textObjectInfo.getBounY() + textCodeInfo.getY()+textObjectInfo.getTextH()*1.0F/6.0F;
					y = y>0?y:0;
					for (int i = 0; i <codeText.length() ; i++) {
						posY.add(y);
					}
				}
				//每一个对象包含的所有值
				text.append(codeText);
				textCodeInfos.add(textCodeInfo);
				// Set again after every TextCode, so the object always holds the text and
				// coordinate arrays gathered so far.
				textObjectInfo.setText(text.toString());
				textObjectInfo.setPageIndexEnd(pageStr.length() - 1);
				textObjectInfo.setTextX(posX.toArray());
				textObjectInfo.setTextY(posY.toArray());
			}
			// Added once, after all its TextCodes; an object with only blank TextCodes is left out.
			if (!textCodeInfos.isEmpty()) {
				textObjectInfos.add(textObjectInfo);
			}
		}
		reorderText();
	}
	/**
	 * 排序
	 */
	private void reorderText(){
		Collections.sort(textObjectInfos, new Comparator<TextObjectInfo>(){
			@Override
			public int compare(TextObjectInfo o1, TextObjectInfo o2) {
				// Objects whose first characters lie within 0.5 of each other vertically count as
				// one line and are ordered by their first X; otherwise they are ordered by their
				// first Y.
				float dy = (float)o1.getTextY()[0] - (float)o2.getTextY()[0];
				if(Math.abs(dy)<0.5){
					return Float.valueOf(o1.getTextX()[0].toString()).compareTo(Float.valueOf(o2.getTextX()[0].toString()));
				}
				return Float.valueOf(o1.getTextY()[0].toString()).compareTo(Float.valueOf(o2.getTextY()[0].toString()));
			}
		});
		for (TextObjectInfo info: textObjectInfos) {
			pageStr.append(info.getText());
			// Example: texts "ab" then "cde" get the ranges 0 to 1 and 2 to 4 in pageStr.
			info.setPageIndexStart(pageStr.length() - info.getText().length());
			info.setPageIndexEnd(pageStr.length()-1);
		}
	}

	/**
	 * 查找文字
	 * @param text 所要查找的文字
	 * @param textOnceFindReturn 是否找到第一处即返回
	 * @return 返回对应的位置
	 */
	public List<Position> textFinder(String text, boolean textOnceFindReturn) {
		int len = text.length();
		int idx = 0;
		// Reset so that the returned list holds only this search's matches.
		positions = new ArrayList<>();
		String pageText = pageStr.toString();
		//定义起始坐标
		float sx = 0;
		float sy = 0;
		//定义结束坐标
		float ex = 0;
		float ey = 0;
		// Matches never overlap, because after each hit the search resumes len characters later.
		while ((idx = pageText.indexOf(text, idx)) != -1) {
			int end = idx + text.length() - 1;
			Position p = new Position();
			for (TextObjectInfo info : textObjectInfos) {
				// The object whose range holds the match's first character supplies the lower-left
				// corner, from that character's coordinates.
				if (info.getPageIndexStart() <= idx && info.getPageIndexEnd() >= idx) {
					int s = idx - info.getPageIndexStart();
					sx = (float) info.getTextX()[s];
					p.setLlx(sx);
					sy = (float) info.getTextY()[s];
					p.setLly(sy);
				}

				if (info.getPageIndexStart() <= end && info.getPageIndexEnd() >= end) {
					//最后一个字的坐标，如果是中文就放它的w值，如果不是就放它的1/2
					char lastText = pageText.charAt(end);
					boolean isChinese = KGCommonUtils.isChinese(lastText);
					// s+1 is the last character's offset within the object. Its X plus a full
					// character width (Chinese) or half a width (other) gives the right edge, and
					// its Y minus the text height gives the top.
					int s = end - info.getPageIndexStart() - 1;
					if(!isChinese){
						ex = (float) info.getTextX()[s+1] + info.getTextW() / 2;
						ey = (float) info.getTextY()[s+1] - info.getTextH();
					}else{
						ex = (float) info.getTextX()[s+1] + info.getTextW();
						ey = (float) info.getTextY()[s+1] - info.getTextH();
					}
					p.setUrx(ex);
					p.setUry(ey);
				}
				float sealX = 0;
				float sealY = 0;
				// Runs inside the same pass over the objects, so the centre is set once both
				// corners are known. The corners are then cleared so that a later object cannot
				// reuse them.
				if (width != 0 && height != 0 && ex != 0 && ey != 0) {
					// 印章中心对准文字区域中心
					sealX = sx + (ex - sx) / 2 - width / 2;
					sealY = sy + (ey - sy) / 2 - height / 2;
					p.setX(sealX);
					p.setY(sealY);
					sx = 0;
					sy = 0;
					ex = 0;
					ey = 0;
				}
			}
			positions.add(p);
			// With textOnceFindReturn set, only the first match is returned.
			if (textOnceFindReturn) {
				break;
			}
			idx += len;
		}
		return positions;
	}
}
