package com.garsalix.ofd.annotation;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * 删除注释，根据注释的子类型或者创建者进行删除。
 */
public class DeleteAnnotations extends KGExecute {

	private String creator;// 创建者，根据创建者进行删除
	private AnnoteType subtype;// 注释子类型，根据注释子类型进行删除

	/**
	 * 删除注释，根据注释的子类型或者创建者进行删除。
	 */
	protected void execute( int[] pagens, ZipFile zipFile ) throws DocumentException, IOException, ZipException {

		// pagens holds 1-based page numbers. Each pass re-reads Document.xml and Annotations.xml,
		// so it sees the previous page's writes.
		for ( int i = 0; i < pagens.length; i++ ) {
			GarsaLixUtils garsaLixUtils = new GarsaLixUtils();
			Document document = garsaLixUtils.getDocument( zipFile, "Doc_0/Document.xml" );// 获取Doc_0/Document.xml文档
			String annotationsPath = document.valueOf( "/ofd:Document/ofd:Annotations" );
			if ( null == annotationsPath || "".equals( annotationsPath ) ) {
				throw new RuntimeException( "该文档中没有注释" );
			}

			Element pageNode = (Element)document.selectNodes( "/ofd:Document/ofd:Pages/ofd:Page" ).get( pagens[i] - 1 );// 获取Document.xml文档中Pages节点下第pagens[i]个Page节点
			// BaseLoc must contain '/'. "Pages/Page_0/Content.xml" gives "Pages/Page_0", which is
			// then matched, with a '/' after it, as a substring of FileLoc, so Page_1 is not taken
			// for Page_10.
			String pagePath = pageNode.attributeValue( "BaseLoc" ).substring( 0, pageNode.attributeValue( "BaseLoc" ).lastIndexOf( "/" ) );// 获取该page的BaseLoc属性所在目录，如Pages/Page_0
			Document annotationsDocument = garsaLixUtils.getDocument( zipFile, "Doc_0/" + annotationsPath );// 读取Annotations.xml文档
			List<org.dom4j.Node> fileLocNodes = annotationsDocument.selectNodes( "/ofd:Annotations/ofd:Page/ofd:FileLoc" );// 获取Annotations.xml文档中Page节点下的FileLoc节点

			org.dom4j.Node fileLocNode = null;// Annotations.xml文档下的节点
			String annotationPath = null;//Page_?/Annotation.xml在包内的路径
			for ( int j = 0; j < fileLocNodes.size(); j++ ) {
				if ( fileLocNodes.get( j ).getText().indexOf( pagePath + "/" ) != -1 ) {// 在Annotations.xml文档中找到当前页路径
					fileLocNode = fileLocNodes.get( j );// 匹配路径所在的节点
					// FileLoc is resolved against Annotations.xml, whether relative or absolute ("/Doc_0/...").
					annotationPath = KGCommonUtils.converPath( fileLocNode.getText(), "Doc_0/" + annotationsPath );// 取出当前页Annotation.xml路径
					break;
				}
			}

			// Pages with no FileLoc entry are skipped unchanged.
			if ( annotationPath != null ) {// 是否有注释
				Document annotationDocument = garsaLixUtils.getDocument( zipFile, annotationPath );// 读取Page_ID/Annotation.xml文档
				List<org.dom4j.Node> annotNodes = annotationDocument.selectNodes( "/ofd:PageAnnot/ofd:Annot" );// 获取Page_ID/Annotation.xml文档中的Annot节点
				// An Annot is removed when it matches subtype, or else creator, so the tested
				// attribute must be present. Detaching does not shift this separate list from
				// selectNodes.
				for ( int j = 0; j < annotNodes.size(); j++ ) {// 循环获取Annot节点
					Element annotElement = (Element)annotNodes.get( j );
					if ( subtype != null && annotElement.attributeValue( "Subtype" ).equals( subtype.name() ) ) {// 如果根据注释子类型删除注释
						annotElement.getParent().remove( annotElement );// 移除该节点
					}
					else if ( creator != null && !"".equals( creator ) && annotElement.attributeValue( "Creator" ).equals( creator ) ) {// 如果根据注释创建者删除注释
						annotElement.getParent().remove( annotElement );// 移除该节点
					}
				}
				garsaLixUtils.writeToZip( zipFile, annotationPath, annotationDocument );// 将修改好的数据写入OFD文件

				// Once the page has no Annot left, its file and its Page entry in Annotations.xml,
				// FileLoc's parent, are dropped.
				if ( annotationDocument.selectNodes( "/ofd:PageAnnot/ofd:Annot" ).isEmpty() ) {// 如果注释删除完了
					zipFile.removeFile( annotationPath );// 删除Page_ID/Annotation.xml文件
					/**
					 * 删除Annotations.xml文件此页的注释信息
					 */
					org.dom4j.Element parent = fileLocNode.getParent();// 获取该页路径的父节点
					fileLocNode.getParent().remove( fileLocNode );// 移除该路径
					parent.getParent().remove( parent );// 移除该页
					garsaLixUtils.writeToZip( zipFile, "Doc_0/" + annotationsPath, annotationsDocument );// 写入OFD文件
				}
				else {
					garsaLixUtils.writeToZip( zipFile, annotationPath, annotationDocument );// 写入OFD文件
				}

				// When no Page entry remains, Annotations.xml and the Annotations reference in
				// Document.xml are removed too, so nothing points at the deleted file, and the
				// remaining pages have nothing left to delete.
				if ( annotationsDocument.selectNodes( "/ofd:Annotations/ofd:Page" ).isEmpty() ) {// 如果注释删除完了
					zipFile.removeFile( "Doc_0/" + annotationsPath );// 删除Annotations.xml文件
					org.dom4j.Node annotationsNode = document.selectSingleNode( "/ofd:Document/ofd:Annotations" );// 选择Annotations节点
					annotationsNode.getParent().remove( annotationsNode );// 移除该节点
					garsaLixUtils.writeToZip( zipFile, "Doc_0/Document.xml", document );// 写入OFD文件
					break;
				}

			}

		}

	}

	public void setCreator( String creator ) {
		this.creator = creator;
	}

	public void setSubtype( AnnoteType subtype ) {
		this.subtype = subtype;
	}

}
