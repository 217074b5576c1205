/*
 * Adds external files as attachments to an OFD package. execute reads MaxUnitID from
 * Doc_0/Document.xml into maxID. addAttachments finds or creates the Attachments list and copies
 * the files into its folder. addAttachmentNode appends one entry per file, incrementing maxID each
 * time. The shared maxID field carries the ID counter between these steps, which is why execute
 * writes MaxUnitID back only after addAttachments returns.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.DocumentUtil;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.CompressionLevel;
import net.lingala.zip4j.model.enums.CompressionMethod;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Copies the files in attachurl into the folder of the document's attachments list (Doc_0/Attachs/
 * for a new one) and lists them there, taking IDs from MaxUnitID in Document.xml.
 */
public class OfdAttachment extends KGExecute {
    /**
     * Local paths of the files to attach; each path is both copied into the zip and listed, so the
     * list must hold at least one path when execute runs.
     */
    private List<String> attachurl;

    /**
     * Overwritten from MaxUnitID at the start of execute, so the initial 1 only matters if
     * addAttachmentNode is called directly.
     */
    private int maxID = 1;

    public List<String> getAttachurl() {
        return attachurl;
    }

    public void setAttachurl(List<String> attachurl) {
        this.attachurl = attachurl;
    }
    public int getMaxID() {
        return maxID;
    }

    public void setMaxID(int maxID) {
        this.maxID = maxID;
    }

    @Override
    protected void execute(int[] pagens, ZipFile zipFile)
            throws DocumentException, IOException, ZipException {
        //获取documnet.xml的Document
        Document documentXmlDocument = getDocumentXml(zipFile);
        //查询MaxUnitID节点
        Element maxUnitIDElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document/ofd:CommonData/ofd:MaxUnitID");
        // For example, MaxUnitID 50 and two files give attachment IDs 51 and 52 and a stored
        // MaxUnitID of 52.
        maxID = Integer.parseInt(maxUnitIDElement.getText());//获取maxID节点的内容

        // 添加附件节点
        documentXmlDocument = addAttachments(zipFile, documentXmlDocument);
        // 更新MaxUnitID
        maxUnitIDElement.setText("" + maxID);

        // 写入zip包

        GarsaLixUtils.writeToZip(zipFile,"Doc_0/Document.xml", documentXmlDocument);

    }


    /**
     * 添加附件节点
     */
    private Document addAttachments(ZipFile zipFile, Document documentXmlDocument) throws ZipException, DocumentException {
        //查询Document.xml的Attachments节点
        Node attachmentsNode = documentXmlDocument.selectSingleNode("/ofd:Document/ofd:Attachments");
        Document attachmentsDocument = null;
        Element atachmentsElement = null;
        String attachmentsLoc = "Doc_0/Attachs/Attachments.xml";
        if (attachmentsNode == null) {//Document.xml不存在attachment
            //获取根节点
            Element documentElement = (Element) documentXmlDocument.selectSingleNode("/ofd:Document");
            //在根节点中增加Attachments节点
            Element attachmentElement =documentElement.addElement("ofd:Attachments");
            // The new Document.xml entry is relative to Doc_0, while attachmentsLoc keeps the full
            // zip path Doc_0/Attachs/Attachments.xml for writing.
            attachmentElement.addText("Attachs/Attachments.xml");//增加Attachments路径
            Document attachmentdocDocument =DocumentUtil.createDocument("ofd:Attachments");
            atachmentsElement = attachmentdocDocument.getRootElement();
        } else {
            attachmentsLoc = attachmentsNode.getText();
            // An existing path is passed through converPath with Doc_0/Document.xml as the base to
            // get the zip entry name.
            attachmentsLoc = KGCommonUtils.converPath(attachmentsLoc,"Doc_0/Document.xml");
            attachmentsDocument = GarsaLixUtils.getDocument(zipFile, attachmentsLoc);
            atachmentsElement = attachmentsDocument.getRootElement();
        }

       // The folder is attachmentsLoc up to and including its last slash, for example
       // Doc_0/Attachs/, so the files land next to Attachments.xml.
       addFile(zipFile, attachmentsLoc.substring(0, attachmentsLoc.lastIndexOf("/") + 1));
        addAttachmentNode(zipFile, atachmentsElement, attachmentsLoc);
        return documentXmlDocument;
    }

    public  void addAttachmentNode(ZipFile zipFile,Element attachmentsElement,String attachmentsLoc) throws ZipException{
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");      //设置日期格式
        String date = df.format(new Date());                    // new Date()为获取当前系统时间

        Element attachmentElement =null;
        for (int i = 0; i < attachurl.size(); i++) {
            File file = new File(attachurl.get(i));
            String filename = file.getName();
            // The file length in bytes is divided by 1024 as a double; for example, 2048 bytes
            // gives 2.0.
            String size = (double)file.length()/1024 + "";//kb
            // Splits at the last dot: report.tar.gz gives Name report.tar and Format gz; a name
            // without a dot keeps the whole name and gets an empty Format.
            int dotIndex = filename.lastIndexOf(".");
            String filenamefirst = dotIndex < 0 ? filename : filename.substring(0, dotIndex);
            String format = dotIndex < 0 ? "" : filename.substring(dotIndex + 1);
            attachmentElement = attachmentsElement.addElement("ofd:Attachment");
            // 添加属性
            attachmentElement.addAttribute("ID", ++maxID + "");
            attachmentElement.addAttribute("Name",filenamefirst);
            attachmentElement.addAttribute("Format",format);
            attachmentElement.addAttribute("CreationDate",date); //创建时间（当前时间）
            attachmentElement.addAttribute("Size",size);
            // 添加子节点
            attachmentElement.addElement("ofd:FileLoc").addText(filename);// 附件名称
        }
        // The document is reached through the last added element, which covers both a newly
        // created and a loaded Attachments document.
        GarsaLixUtils.writeToZip(zipFile, attachmentsLoc, attachmentElement.getDocument());
    }

    //将附件文件加入zip包的指定目录
    public void addFile(ZipFile zipFile,String path) throws ZipException
    {
        try
        {
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(CompressionMethod.DEFLATE);
            parameters.setCompressionLevel(CompressionLevel.NORMAL);
            // setRootFolderNameInZip places the files under path instead of the zip root.
            parameters.setRootFolderNameInZip(path);
            if(attachurl.size() == 1){
                zipFile.addFile(new File(attachurl.get(0)),parameters);
            }else {
                ArrayList<File> addFiles = new ArrayList<>();
                for(int i = 0; i<attachurl.size();i++){
                    addFiles.add(new File(attachurl.get(i)));
                }
                zipFile.addFiles(addFiles,parameters);
            }
        }
        catch (ZipException e)
        {
            throw e;
        }
    }

    /**
     * 读取Doc_0/Document.xml
     */
    private Document getDocumentXml(ZipFile zipFile) throws ZipException,
            DocumentException {
        return GarsaLixUtils.getDocument(zipFile,"Doc_0/Document.xml");
    }


}
