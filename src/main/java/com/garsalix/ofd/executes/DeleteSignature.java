/*
 * Removes signatures from an OFD zip package, either only the last one or all of them, as chosen
 * by deleteLastOneSeal. execute reads OFD.xml to find the Signatures node and the Signatures.xml
 * path it names. It then deletes zip entries and rewrites OFD.xml or Signatures.xml through
 * GarsaLixUtils. deleteFileHeader is the shared step that drops one zip entry and ignores names
 * that are absent.
 */
package com.garsalix.ofd.executes;

import com.garsalix.commons.KGCommonUtils;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.util.Iterator;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

public class DeleteSignature extends KGExecute {
    /**
     * 为true时只删除最后一个签名（签名列表中需包含非Sign类型的签名），否则删除所有签名
     */
    private boolean deleteLastOneSeal;

    public void setDeleteLastOneSeal(boolean deleteLastOneSeal) {
        this.deleteLastOneSeal = deleteLastOneSeal;
    }

    @Override
    protected void execute(int[] pagens, ZipFile zipFile) throws
            DocumentException, ZipException {

        GarsaLixUtils ofdUtils = new GarsaLixUtils();
        //解析OFD.xml得到Signatures.xml
        Document OFDXMLDocument = GarsaLixUtils.getDocument(zipFile, "OFD.xml");
        // 读取Signatures.xml路径
        Element signaturesElement = (Element) OFDXMLDocument.selectSingleNode(
                "/ofd:OFD/ofd:DocBody/ofd:Signatures");
        //获取Signatures.xml路径地址,并转义斜杠，得到zip包的相对路径
        String signaturesPath = signaturesElement == null ? null
                : KGCommonUtils.converPath(signaturesElement.getTextTrim(), "");
        if (deleteLastOneSeal) {
            if (signaturesElement == null) {
                return;
            }
            //获取Signatures.xml,并查询签名列表
            Document signaturesDocument = GarsaLixUtils.getDocument(zipFile, signaturesPath);
            //获取签名列表
            List<Element> signatures = signaturesDocument.selectNodes("/ofd:Signatures/ofd:Signature");
            Element signatureNode;
            boolean hasSeal = false;
            //过滤签名列表，判断是否包含有类型且不是Sign类型的签名
            for (Iterator iterator = signatures.iterator(); iterator.hasNext(); ) {
                signatureNode = (Element) iterator.next();
                if (signatureNode.attributeValue("Type") != null
                        && !"Sign".equals(signatureNode.attributeValue("Type"))) {
                    hasSeal = true;
                    break;
                }
            }
            if (hasSeal) {
                //获取Signatures.xml   Signature列表的最后一个Signature
                Element signatureElement = signatures.get(signatures.size() - 1);
                String path = "Doc_0/";  //默认目录
                //判断是否存在Signs文件夹
                if (signaturesPath.indexOf("Signs") != -1) {
                    path = "Doc_0/Signs/";
                }
                //获取signId,由此判断签名文件路径
                String baseLoc = KGCommonUtils.converPath(signatureElement.attributeValue("BaseLoc"), path);
                // Keeps everything before the last slash, so a converted
                // Doc_0/Signs/Sign_2/Signature.xml gives the folder Doc_0/Signs/Sign_2, under
                // which the three signature files are removed.
                baseLoc = baseLoc.substring(0, baseLoc.lastIndexOf("/"));// 签名文件所在目录
                deleteFileHeader(zipFile, baseLoc + "/Seal.esl");// 删除最后一个签名的印章文件
                deleteFileHeader(zipFile, baseLoc + "/Signature.xml");//删除最后一个签名的Signature.xml
                deleteFileHeader(zipFile, baseLoc + "/SignedValue.dat");
                // With its only signature gone, Signatures.xml would be empty, so the whole file
                // and its reference in OFD.xml are removed instead of rewriting it.
                if (signatures.size() == 1) {//判断xml文件中签名数量是否为1,只有一个，则删除signatrues.xml
                    deleteFileHeader(zipFile, signaturesPath);
                    signaturesElement.getParent().remove(signaturesElement);
                    ofdUtils.writeToZip(zipFile, "OFD.xml", OFDXMLDocument);
                    return;
                }
                signatureElement.getParent().remove(signatureElement);//从signatrues.xml中删除最后一个签名节点
                ofdUtils.writeToZip(zipFile, signaturesPath, signaturesDocument);//更新signatures.xml
            }
        } else { //删除所有签名
            //1.  删除ofd.xml中Signatures节点
            if (signaturesElement != null) {
                signaturesElement.getParent().remove(signaturesElement);
            }
            // OFD.xml is written back even when it had no Signatures node.
            ofdUtils.writeToZip(zipFile, "OFD.xml", OFDXMLDocument);
            //2. 获取zipFile文件头列表，删除签名相关文件
            List<FileHeader> headers = zipFile.getFileHeaders();
            String fileName = null;
            for (int i = 0; i < headers.size(); i++) {
                fileName = headers.get(i).getFileName();
                // Matches by suffix anywhere in the package, not only under Signs, so every entry
                // ending in one of these four names is removed.
                if (fileName.endsWith("Signatures.xml")
                        || fileName.endsWith("Seal.esl")
                        || fileName.endsWith("Signature.xml")
                        || fileName.endsWith("SignedValue.dat")) {
                    deleteFileHeader(zipFile, fileName);
                    // Steps i back so that, if a removal shortens headers, the entry shifted into
                    // slot i is still checked.
                    i--;
                }
            }
        }
    }

    /**
     * 删除zip包中的指定文件（不存在时忽略）
     */
    private void deleteFileHeader(ZipFile zipFile, String fileName)
            throws ZipException {
        // A null header means the name is not in the package, which is treated as nothing to
        // delete.
        FileHeader fileHeader = zipFile.getFileHeader(fileName);
        if (fileHeader != null) {
            zipFile.removeFile(fileHeader);
        }
    }
}
