/*
 * Writes annotations into an OFD package opened as a zip: the per-page Annotation.xml files, the
 * Doc_0/Annotations.xml index, and the index's reference in Document.xml. addAnnotationByStr takes
 * a '|'-separated list of base64 records, each decoding to a '|'-separated field list. For each
 * record it registers the page in the index through addAnnotations, then builds a text or path
 * annotation through addAnnotation_Path. The id field is a running object counter shared by these
 * calls: it starts from Document.xml's MaxUnitID, grows with each record and each object added,
 * and its final value is written back as MaxUnitID. The watermark, text-reading and colour helpers
 * stand apart from that path.
 */
package com.garsalix.ofd.annotation;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.awt.Color;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class OfdAnnotations {

	/**
	 * Holds whichever XML document the last method loaded or created, either the Annotations.xml
	 * index or a page's Annotation.xml; each method reassigns it before use.
	 */
	private Document annotationsDocument;
	/**
	 * Running ID counter kept as a decimal string. It is parsed and re-stringified on every step,
	 * so it must always hold an integer.
	 */
	private String id = "0";

	/**
	 * 添加批注的总方法
	 * 
	 * @param filePath
	 * @param base64Str
	 * @return
	 */
	public boolean addAnnotationByStr( String filePath, String base64Str ) {
		// Outer split: one base64 record per '|'-separated segment. The '|' inside a record only
		// appears after decoding, so it does not clash with this split.
		String[] datas = base64Str.split( "\\|" );
		KGBase64 base64 = new KGBase64();
		try {
			// The counter is seeded from MaxUnitID, so new IDs continue above those already in the
			// package. On a zip or XML error nothing has been written yet, and the method returns
			// false.
			Document docum = GarsaLixUtils.getDocument( new ZipFile( filePath ), "Doc_0/Document.xml" );
			if ( docum != null ) {
				Element MaxUnitIDElement = (Element)docum.selectSingleNode( "/ofd:Document/ofd:CommonData/ofd:MaxUnitID" );
				id = MaxUnitIDElement.getText();
			}
		}
		catch ( ZipException e ) {
			e.printStackTrace();
			return false;
		}
		catch ( DocumentException e ) {
			e.printStackTrace();
			return false;
		}
		for ( int i = 0; i < datas.length; i++ ) {
			byte[] decodeData = base64.decode( datas[i] );
			// The decoded bytes become a String in the platform default charset.
			String dataStr = new String( decodeData );
			String[] info = dataStr.split( "\\|" );
			// Each record first advances the counter once. addAnnotation_Path then advances it
			// again for every object it adds, so the number taken here is not assigned to any
			// element.
			id = String.valueOf( Integer.parseInt( id ) + 1 );
			// info[1] is a 1-based page number; the methods below take a 0-based index.
			int page = Integer.parseInt( info[1] ) - 1;
			// The boolean results of this call and of addAnnotation_Path are not checked, so a
			// failed record does not stop the loop. Each step opens its own ZipFile on filePath.
			addAnnotations( new ZipFile( filePath ), page );
			// Field layout: info[0] is the AnnoteType ordinal and info[2]..info[5] are the
			// coordinates. A type code matching none of the five branches still registers the page
			// and consumes an ID, but adds no annotation.
			if ( AnnoteType.FreeText.ordinal() == Integer.parseInt( info[0] ) ) {// 文字
				// Text records: info[7] is the font name, info[9] the style, and info[8] the size,
				// which is used both for the Font and as the TextObject Size. info[12] is the
				// colour, info[6] the text and info[13] the creator. info[9] and info[10] give
				// italic and bold.
				Font font = new Font( null==info[7]?"宋体":info[7],null==info[9]?1:Integer.parseInt( info[9] ), null==info[8]?180:Integer.parseInt( info[8] ) );
				addAnnotation_Path( new ZipFile( filePath ), Integer.parseInt( info[1] ) - 1, id, Double.parseDouble( info[2] ), Double.parseDouble( info[3] ), Double.parseDouble( info[4] ), Double.parseDouble( info[5] ), font, info[12], Double.parseDouble( info[8] ), info[6], AnnoteType.FreeText, info[13], false, Integer.parseInt( info[9] ) != 0, Integer.parseInt( info[10] ) != 0 );
			}
			else if ( AnnoteType.Pencil.ordinal() == Integer.parseInt( info[0] ) ) {// 铅笔
				// Pencil records: info[6] is the line width, info[7] the colour, info[8] the raw
				// path data and info[9] the creator.
				addAnnotation_Path( new ZipFile( filePath ), Integer.parseInt( info[1] ) - 1, id, Double.parseDouble( info[2] ), Double.parseDouble( info[3] ), Double.parseDouble( info[4] ), Double.parseDouble( info[5] ), null, info[7], Double.parseDouble( info[6] ), info[8], AnnoteType.Pencil, info[9], false, false, false );
			}
			else if ( AnnoteType.Rectangle.ordinal() == Integer.parseInt( info[0] ) ) {
				// Rectangle, circle and line records share one layout: width info[6], colour
				// info[7], creator info[8]. They pass empty data because their path is generated
				// from the coordinates.
				addAnnotation_Path( new ZipFile( filePath ), Integer.parseInt( info[1] ) - 1, id, Double.parseDouble( info[2] ), Double.parseDouble( info[3] ), Double.parseDouble( info[4] ), Double.parseDouble( info[5] ), null, info[7], Double.parseDouble( info[6] ), "", AnnoteType.Rectangle, info[8], false, false, false );
			}
			else if ( AnnoteType.Circle.ordinal() == Integer.parseInt( info[0] ) ) {
				addAnnotation_Path( new ZipFile( filePath ), Integer.parseInt( info[1] ) - 1, id, Double.parseDouble( info[2] ), Double.parseDouble( info[3] ), Double.parseDouble( info[4] ), Double.parseDouble( info[5] ), null, info[7], Double.parseDouble( info[6] ), "", AnnoteType.Circle, info[8], false, false, false );
			}
			else if ( AnnoteType.Line.ordinal() == Integer.parseInt( info[0] ) ) {
				addAnnotation_Path( new ZipFile( filePath ), Integer.parseInt( info[1] ) - 1, id, Double.parseDouble( info[2] ), Double.parseDouble( info[3] ), Double.parseDouble( info[4] ), Double.parseDouble( info[5] ), null, info[7], Double.parseDouble( info[6] ), "", AnnoteType.Line, info[8], false, false, false );
			}

		}

		// Runs after every record, so MaxUnitID ends equal to the last ID assigned. Any failure
		// here returns false, although the annotations have already been written.
		try {
			Document docment = GarsaLixUtils.getDocument( new ZipFile( filePath ), "Doc_0/Document.xml" );
			Element MaxUnitIDElement = (Element)docment.selectSingleNode( "/ofd:Document/ofd:CommonData/ofd:MaxUnitID" );
			MaxUnitIDElement.setText( id );
			GarsaLixUtils.writeToZip( new ZipFile( filePath ), "Doc_0/Document.xml", docment );
		}
		catch ( Exception e ) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * 添加Annotations.xml
	 * 
	 * @param page 页码（从0开始）
	 * @return
	 */
	public boolean addAnnotations( ZipFile zipFile, int page ) {
		try {
			Element annotationBody = null;
			GarsaLixUtils garsaLixUtils = new GarsaLixUtils();
			// A null result is taken to mean the package has no Annotations.xml yet.
			annotationsDocument = garsaLixUtils.getDocument( zipFile, "Doc_0/Annotations.xml" );
			if ( annotationsDocument == null ) {
				//如果文件中不存在Annotations.xml文档则新建文档
				annotationsDocument = DocumentHelper.createDocument();
				annotationsDocument.setXMLEncoding( "UTF-8" );
				// A new index needs both its own root and an Annotations entry in Document.xml.
				// Without that entry, readers such as DeleteAnnotations, which go through
				// Document.xml, would not find it. The entry's text is a path relative to Doc_0.
				annotationBody = annotationsDocument.addElement( "ofd:Annotations" );// 添加根节点
				annotationBody.addNamespace( "ofd", "http://www.ofdspec.org" );
				Document docment = garsaLixUtils.getDocument( zipFile, "Doc_0/Document.xml" );
				Element eleDocument = (Element)docment.selectSingleNode( "ofd:Document" );// 直接添加
				Element eleAnnotations = eleDocument.addElement( "ofd:Annotations" );
				eleAnnotations.setText( "Annotations.xml" );
				garsaLixUtils.writeToZip( zipFile, "Doc_0/Document.xml", docment );
			}
			else {
				annotationBody = (Element)annotationsDocument.selectSingleNode( "ofd:Annotations" );// 直接添加
			}
			// The substring test includes "/Annotation.xml", so for index 1 an entry for Page_11
			// does not match, because "Page_1" there is followed by "1", not "/".
			List<Element> fileLocs = annotationsDocument.selectNodes( "ofd:Annotations/ofd:Page/ofd:FileLoc" );
			boolean addNode = true;
			for ( Element fileLoc : fileLocs ) {
				if ( fileLoc.getTextTrim().indexOf( "Page_" + page + "/Annotation.xml" ) != -1 ) {
					addNode = false;
					break;
				}
			}

			if ( addNode ) {
				Document docment = garsaLixUtils.getDocument( zipFile, "Doc_0/Document.xml" );
				List<Element> eles = docment.selectNodes( "ofd:Document/ofd:Pages/ofd:Page" );
				// PageID comes from the Page at the same 0-based position in Document.xml; an
				// index past the page count throws IndexOutOfBoundsException.
				String pageId = eles.get( page ).attributeValue( "ID" );
				Element elePage = annotationBody.addElement( "ofd:Page" );
				elePage.setAttributeValue( "PageID", pageId );
				// The FileLoc uses the same Pages/Page_<index> directory that addAnnotation_Path
				// writes to, relative to Doc_0.
				elePage.addElement( "ofd:FileLoc" ).setText( "Pages/Page_" + page + "/Annotation.xml" );
			}

			// The index is rewritten even when no entry was added.
			garsaLixUtils.writeToZip( zipFile, "Doc_0/Annotations.xml", annotationsDocument );//写入OFD文件
			return true;
		}
		catch ( ZipException e ) {
			e.printStackTrace();
			return false;
		}
		catch ( DocumentException e ) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 添加注释
	 * 
	 * @param pageNum   页码
	 * @param ids   唯一标示（未使用，ID由当前计数生成）
	 * @param startX   起始点X
	 * @param startY   起始点Y
	 * @param endX   结束点X（文字批注时X为增加的宽度）
	 * @param endY   结束点Y(文字批注时Y为增加的高度)
	 * @param textFont:文字批注字体
	 * @param color   颜色
	 * @param lengthOrLineWidth   长度或者线宽（文字批注时为字体大小）
	 * @param data:矢量数据（文字批注时为文字内容）
	 * @param subtype:注释的子类型（文字、铅笔、矩形、圆、线）
	 * @param creator   创建者
	 * @param isReadOnly   不可编辑设置
	 * @param isItalic:文字字体斜体
	 * @param isBold:文字字体粗体
	 * @return
	 */
	public boolean addAnnotation_Path( ZipFile zipFile, int pageNum, String ids, double startX, double startY, double endX, double endY, Font textFont, String color, double lengthOrLineWidth, String data, AnnoteType subtype, String creator, boolean isReadOnly, boolean isItalic, boolean isBold ) {
		String strAnnotation = "Doc_0/Pages/Page_";
		strAnnotation += pageNum;
		strAnnotation += "/Annotation.xml";
		// Color(int) reads bits 16–23 as red, 8–15 as green and 0–7 as blue. If the characters
		// after the third are "FF8000", the colour becomes 255 128 0.
		Color colors = new Color( Integer.parseInt( color.substring( 3 ), 16 ) );// 跳过前三个字符，其余按十六进制转成Color
		try {
			//获取指定页Content.xml的物理框大小
			String strContent = "Doc_0/Pages/Page_";
			strContent += pageNum;
			strContent += "/Content.xml";

			GarsaLixUtils garsaLixUtils = new GarsaLixUtils();
			Document contentDoc = garsaLixUtils.getDocument( zipFile, strContent );
			// The page's Content.xml must exist. Its PhysicalBox, or else the document's PageArea,
			// becomes both the Appearance and the PathObject boundary, so coordinates are relative
			// to the whole page box.
			Element physicalBox = (Element)contentDoc.selectSingleNode( "/ofd:Page/ofd:Area/ofd:PhysicalBox" );
			// Falls back to the document-wide default page box when the page declares none.
			if ( physicalBox == null ) {
				physicalBox = (Element)garsaLixUtils.getDocument( zipFile, "Doc_0/Document.xml" ).selectSingleNode( "/ofd:Document/ofd:CommonData/ofd:PageArea/ofd:PhysicalBox" );
			}
			String boundary = physicalBox.getText();//物理边框赋值；

			Element annotationBody = null;// 添加注释主体元素
			annotationsDocument = garsaLixUtils.getDocument( zipFile, strAnnotation );
			// A page without annotations gets a new PageAnnot root; otherwise the new Annot is
			// appended after the existing ones.
			if ( annotationsDocument == null ) {
				annotationsDocument = DocumentHelper.createDocument();
				annotationsDocument.setXMLEncoding( "UTF-8" );
				annotationBody = annotationsDocument.addElement( "ofd:PageAnnot" );// 添加根节点
				annotationBody.addNamespace( "ofd", "http://www.ofdspec.org" );
			}
			else {
				annotationBody = (Element)annotationsDocument.selectSingleNode( "ofd:PageAnnot" );// 直接添加
			}

			/**
			 * 公共部分（添加属性）
			 */
			Element eleAnnot = annotationBody.addElement( "ofd:Annot" );
			eleAnnot.addAttribute( "Type", "Path" );
			// ID assignment: with the counter at 11 on entry, the Annot takes 12 and the
			// Appearance 13. The counter then moves to 14 for the drawing object, or to 14 for a
			// new font and 15 for the TextObject.
			id = String.valueOf( Integer.parseInt( id ) + 1 );
			eleAnnot.addAttribute( "ID", id );
			eleAnnot.addAttribute( "Creator", creator );
			eleAnnot.addAttribute( "LastModDate", new Date().toLocaleString() );
			eleAnnot.addAttribute( "ReadOnly", isReadOnly ? "true" : "false" );
			eleAnnot.addAttribute( "Subtype", subtype.name() );

			Element eleAppearance = eleAnnot.addElement( "ofd:Appearance" );//添加子节点
			id = String.valueOf( Integer.parseInt( id ) + 1 );
			eleAppearance.addAttribute( "Boundary", boundary );
			eleAppearance.addAttribute( "ID", id );// 重绘边界
			id = String.valueOf( Integer.parseInt( id ) + 1 );

			if ( subtype.equals( AnnoteType.FreeText ) ) {
				//自由文字属性（字体、字号、斜体、粗体、颜色）
				Document publicRes = garsaLixUtils.getDocument( zipFile, "Doc_0/PublicRes.xml" );
				// The Font attribute stays empty if PublicRes.xml is absent or no match is found
				// without a Fonts element.
				String font = "";//存放字体ID
				/**
				 * 通过Font类将输入的字体名称与PublicRes.xml中的字体名称比较，如果相同则取该字体的ID值，否则增加一个新的字体ID
				 */
				if ( publicRes != null ) {
					/**
					 * 读取PublicRes.xml查询此OFD文档是否已有该字体信息
					 */
					List<Element> nodes = publicRes.selectNodes( "/ofd:Res/ofd:Fonts/ofd:Font" );
					// Fonts match on the name the record gave (Font.getName(), not the face the JVM
					// found for it), so textFont must be non-null here.
					// Without PublicRes.xml the Font attribute stays empty.
					for ( int i = 0; i < nodes.size(); i++ ) {
						Element fontElement = nodes.get( i );
						if ( textFont.getName().equals( fontElement.attributeValue( "FontName" ) ) ) {
							font = fontElement.attributeValue( "ID" );//取相同属性的字体ID
							break;
						}
					}
					/**
					 * 如果字体为空，说明PublicRes.xml未找到该字体信息，则在PublicRes.xml进行新增，
					 */
					if ( "".equals( font ) ) {
						// A new font takes the current counter value, and the counter then
						// advances so the TextObject gets the next one. Only the name is recorded,
						// with no font file.
						Element node = (Element)publicRes.selectSingleNode( "/ofd:Res/ofd:Fonts" );
						Element elementFont = node.addElement( "ofd:Font" );
						elementFont.addAttribute( "FontName", textFont.getName() );
						elementFont.addAttribute( "ID", id );
						font = id;//赋新的字体ID
						id = String.valueOf( Integer.parseInt( id ) + 1 );
						garsaLixUtils.writeToZip( zipFile, "Doc_0/PublicRes.xml", publicRes );//写入OFD文件
					}
				}
				/**
				 * 添加文字点集
				 */
				Element eleTextObject = eleAppearance.addElement( "ofd:TextObject" );
				// For text, endX and endY are passed as width and height rather than a second
				// corner, giving "x y w h".
				String strBoundary = String.valueOf( startX );
				strBoundary += " ";
				strBoundary += startY;
				strBoundary += " ";
				strBoundary += endX;//文字必须增加一个宽
				strBoundary += " ";
				strBoundary += endY;//文字必须增加一个高
				eleTextObject.addAttribute( "Boundary", strBoundary );//获取文字边框
				eleTextObject.addAttribute( "Font", font );//PublicRes.xml的字体ID
				eleTextObject.addAttribute( "Size", String.valueOf( lengthOrLineWidth ) );//字号
				eleTextObject.addAttribute( "Italic", isItalic ? "true" : "false" );//斜体
				// 700 marks bold; 0 is written otherwise.
				eleTextObject.addAttribute( "Weight", isBold ? "700" : "0" );//加粗，700，不加粗0
				eleTextObject.addAttribute( "ID", id );

				/**
				 * 控制字体色值
				 */
				Element eleFillColor = eleTextObject.addElement( "ofd:FillColor" );
				eleFillColor.addAttribute( "Value", colors.getRed() + " " + colors.getGreen() + " " + colors.getBlue() );
				eleFillColor.addAttribute( "Alpha", "255" );//不透明

				/**
				 * 每个字符之间的间距 DeltaX
				 */
				Element eleTextCode = eleTextObject.addElement( "ofd:TextCode" );
				eleTextCode.addAttribute( "X", "0" );
				// Y is the integer point size of textFont. It places the first glyph's baseline
				// that far below the top of the boundary.
				eleTextCode.addAttribute( "Y", String.valueOf( textFont.getSize() ) );

				// Splitting on the empty pattern yields one string per char (no leading empty
				// element since Java 8). An empty data yields [""], so DeltaX stays empty.
				String[] datas = data.split( "" );
				String deltaX = "";
				double fontSize = textFont.getSize();
				// n characters need n−1 gaps. At size 12, "Ab中" gives "6.0 6.0 ": only the gaps
				// after 'A' and 'b' are written, and the last char has none. Digits and other
				// non-letters advance the full size.
				for ( int i = 0; i < datas.length - 1; i++ ) {
					if ( datas[i].matches( "^[a-zA-Z]*" ) || datas[i].matches( "\\s*" ) ) {//字母的宽度是字号的1/2
						deltaX += fontSize / 2 + " ";
					}
					else {
						deltaX += fontSize + " ";//数字和汉字的大小字号大小相同
					}
				}
				// The substring spans the whole string, so the trailing space is kept.
				eleTextCode.addAttribute( "DeltaX", deltaX.substring( 0, deltaX.length() ) );
				eleTextCode.addText( data );
			}
			else {
				/**
				 * 公共部分
				 */
				Element elePathObject = eleAppearance.addElement( "ofd:PathObject" );
				// The boundary is the whole page box, so the path coordinates below are in page
				// space.
				elePathObject.addAttribute( "Boundary", boundary );
				elePathObject.addAttribute( "LineWidth", String.valueOf( lengthOrLineWidth ) );
				elePathObject.addAttribute( "ID", id );
				Element eleStrokeColor = elePathObject.addElement( "ofd:StrokeColor" );
				eleStrokeColor.addAttribute( "Value", colors.getRed() + " " + colors.getGreen() + " " + colors.getBlue() );
				eleStrokeColor.addAttribute( "Alpha", "255" );
				Element eleAbbreviatedData = elePathObject.addElement( "ofd:AbbreviatedData" );
				// Pencil data is stored as given, so it must already be OFD abbreviated path
				// syntax.
				if ( subtype.equals( AnnoteType.Pencil ) ) {
					eleAbbreviatedData.addText( data );
				}
				else if ( subtype.equals( AnnoteType.Rectangle ) ) {

					// Corners in order: start, (endX,startY), end, (startX,endY). "C" closes the
					// path. For (0,0)-(20,10) this gives M 0.0 0.0 L 20.0 0.0 L 20.0 10.0 L 0.0
					// 10.0 C.
					String text = "M " + startX + " " + startY + " L " + endX + " " + startY + " L " + endX + " " + endY + " L " + startX + " " + endY + " C";
					eleAbbreviatedData.addText( text );
				}
				else if ( subtype.equals( AnnoteType.Circle ) ) {
					eleAbbreviatedData.addText( circleData( startX, startY, endX, endY ) );
				}
				else if ( subtype.equals( AnnoteType.Line ) ) {
					// A single straight segment from the start point to the end point.
					String text = "M " + startX + " " + startY + " L " + endX + " " + endY;
					eleAbbreviatedData.addText( text );
				}
			}

			// Written even when the subtype matched no branch, in which case AbbreviatedData is
			// empty.
			garsaLixUtils.writeToZip( zipFile, strAnnotation, annotationsDocument );//写入OFD文件
			return true;
		}
		catch ( ZipException e ) {
			e.printStackTrace();
			return false;
		}
		catch ( DocumentException e ) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 圆的生成方法（在实现画圆时使用）
	 * startX: 起始点X startY: 起始点Y endX: 结束点X endY: 结束点Y
	 * return 圆形的路径数据
	 */
	private String circleData( double startX, double startY, double endX, double endY ) {
		//根据贝塞尔曲线生成圆形
		double k = 0.5522848;// 贝塞尔的常量参数
		// The ellipse is inscribed in the box (startX,startY)-(endX,endY) and drawn as four cubic Bézier
		// quarters; k≈4(√2−1)/3 keeps each quarter close to a true arc. For box (0,0)-(20,10):
		// a=10, b=5, centre (10,5), ox≈5.52, oy≈2.76.
		double a = ( endX - startX ) / 2.0; // 横向半径
		double b = ( endY - startY ) / 2.0;// 纵向半径
		double x = startX + a; // 圆心的横坐标
		double y = startY + b;// 圆心纵坐标
		double ox = a * k; // x轴的偏移量
		double oy = b * k;// y轴的偏移量
		//1.绘制线：M x y； 2绘制弧度：B ctl1_x ctlx_y ctl2_x ct2_y end_x end_y
		String ret = "M ";
		// The path starts at the left middle point (x−a, y); for box (0,0)-(20,10) that is (0.0,
		// 5.0).
		ret += ( x - a );
		ret += " ";
		ret += y;
		ret += " ";
		// First quarter, from left-middle up to the top-middle (x, y−b); the control points sit ox
		// and oy from the ends.
		ret += "B ";
		ret += ( x - a );
		ret += " ";
		ret += ( y - oy );
		ret += " ";
		ret += ( x - ox );
		ret += " ";
		ret += ( y - b );
		ret += " ";
		ret += x;
		ret += " ";
		ret += ( y - b );
		ret += " ";
		// Second quarter, from top-middle to right-middle (x+a, y).
		ret += "B ";
		ret += ( x + ox );
		ret += " ";
		ret += ( y - b );
		ret += " ";
		ret += ( x + a );
		ret += " ";
		ret += ( y - oy );
		ret += " ";
		ret += ( x + a );
		ret += " ";
		ret += y;
		ret += " ";
		// Third quarter, from right-middle down to bottom-middle (x, y+b).
		ret += "B ";
		ret += ( x + a );
		ret += " ";
		ret += ( y + oy );
		ret += " ";
		ret += ( x + ox );
		ret += " ";
		ret += ( y + b );
		ret += " ";
		ret += x;
		ret += " ";
		ret += ( y + b );
		ret += " ";
		// Fourth quarter, back to the starting point (x−a, y); no close command follows.
		ret += "B ";
		ret += ( x - ox );
		ret += " ";
		ret += ( y + b );
		ret += " ";
		ret += ( x - a );
		ret += " ";
		ret += ( y + oy );
		ret += " ";
		ret += ( x - a );
		ret += " ";
		ret += y;
		return ret;
	}

	/**
	 * 添加水印注释
	 * 
	 * @param pageNum   页码
	 * @param id   唯一标示
	 * @param startX   起始点X
	 * @param startY   起始点Y
	 * @param endX   结束点X
	 * @param endY   结束点Y
	 * @param alpha:透明度
	 * @param resourceID:资源ID
	 * @param creator   创建者
	 * @param isReadOnly   不可编辑设置
	 * @return
	 */
	public boolean addAnnotation_WaterMark( ZipFile zipFile, int pageNum, String id, double startX, double startY, double endX, double endY, String alpha, String resourceID, String creator, boolean isReadOnly ) {
		String strAnnotation = "Doc_0/Pages/Page_";
		strAnnotation += pageNum;
		strAnnotation += "/Annotation.xml";
		try {
			Element annotationBody = null;// 添加注释主体元素
			GarsaLixUtils garsaLixUtils = new GarsaLixUtils();
			annotationsDocument = garsaLixUtils.getDocument( zipFile, strAnnotation );
			if ( annotationsDocument == null ) {
				annotationsDocument = DocumentHelper.createDocument();
				annotationsDocument.setXMLEncoding( "UTF-8" );
				annotationBody = annotationsDocument.addElement( "ofd:PageAnnot" );// 添加根节点
				annotationBody.addNamespace( "ofd", "http://www.ofdspec.org" );
			}
			else {
				annotationBody = (Element)annotationsDocument.selectSingleNode( "ofd:PageAnnot" );// 直接添加
			}

			/**
			 * 公共部分
			 */
			Element eleAnnot = annotationBody.addElement( "ofd:Annot" );
			eleAnnot.addAttribute( "Type", "Watermark" );
			// The id parameter shadows the counter field. IDs here are id, id+1 and id+2, and
			// neither MaxUnitID nor Annotations.xml is touched, so the caller must reserve those
			// numbers and register the page.
			eleAnnot.addAttribute( "ID", id );
			eleAnnot.addAttribute( "Creator", creator );
			eleAnnot.addAttribute( "LastModDate", new Date().toLocaleString() );
			eleAnnot.addAttribute( "ReadOnly", isReadOnly ? "true" : "false" );

			Element eleAppearance = eleAnnot.addElement( "ofd:Appearance" );//添加子节点

			String strBoundary = String.valueOf( startX );
			strBoundary += " ";
			strBoundary += startY;
			strBoundary += " ";
			strBoundary += endX;
			strBoundary += " ";
			strBoundary += endY;

			eleAppearance.addAttribute( "Boundary", strBoundary );
			// Integer.valueOf throws NumberFormatException for a non-numeric id; this is not among
			// the caught exceptions.
			eleAppearance.addAttribute( "ID", String.valueOf( Integer.valueOf( id ) + 1 ) );

			Element eleImageObject = eleAppearance.addElement( "ofd:ImageObject" );//添加子节点
			eleImageObject.addAttribute( "ID", String.valueOf( Integer.valueOf( id ) + 2 ) );
			// The image uses the same box as the Appearance, so it fills it exactly.
			eleImageObject.addAttribute( "Boundary", strBoundary );
			eleImageObject.addAttribute( "Alpha", alpha );
			eleImageObject.addAttribute( "ResourceID", resourceID );
			// CTM is written as an empty attribute value.
			eleImageObject.addAttribute( "CTM", "" );
			garsaLixUtils.writeToZip( zipFile, strAnnotation, annotationsDocument );//写入OFD文件
			return true;
		}
		catch ( ZipException e ) {
			e.printStackTrace();
			return false;
		}
		catch ( DocumentException e ) {
			e.printStackTrace();
			return false;
		}
	}

	public static String txt2String( File file ) {
		StringBuilder result = new StringBuilder();
		try {
			// FileReader decodes with the platform default charset.
			BufferedReader br = new BufferedReader( new FileReader( file ) );//构造一个BufferedReader类来读取文件
			String s = null;
			// Lines are appended without separators, so line breaks are dropped: "ab\ncd" becomes
			// "abcd".
			while ( ( s = br.readLine() ) != null ) {//使用readLine方法，一次读一行
				result.append( s );
			}
			br.close();
		}
		catch ( Exception e ) {
			e.printStackTrace();
		}
		// On an exception the text read so far is returned, possibly empty.
		return result.toString();
	}

	public static String colorFormat( String colorStr ) {
		// Skips the first three characters and reads three two-digit hex pairs at 3–4, 5–6 and
		// 7–8. The input needs at least nine characters.
		String R = colorStr.substring( 3, 5 );
		String G = colorStr.substring( 5, 7 );
		String B = colorStr.substring( 7, 9 );
		int RInt = Integer.parseInt( R, 16 );
		int GInt = Integer.parseInt( G, 16 );
		int BInt = Integer.parseInt( B, 16 );
		// "FF8000" in those positions gives "255 128 0", the same space-separated form
		// addAnnotation_Path writes for colours.
		return RInt + " " + GInt + " " + BInt;
	}
}
