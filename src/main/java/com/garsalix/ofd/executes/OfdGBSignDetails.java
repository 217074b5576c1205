/*
 * Collects the signature details of an OFD package. For each signature it records the signed
 * value, an SM3 digest of its Signature.xml, and whether each referenced file's SM3 digest matches
 * the CheckValue stored for it. OFD.xml names the signatures document. Each Signature entry there
 * points through BaseLoc to a folder that holds SignedValue.dat and Signature.xml. The results
 * build up as JSON objects in signInfos and are read back through getSignInfos after execute has
 * run.
 */
package com.garsalix.ofd.executes;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.garsalix.commons.KGCommonUtils;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.KGExecute;
import com.garsalix.ofd.utils.GarsaLixUtils;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.List;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.io.inputstream.ZipInputStream;
import net.lingala.zip4j.model.FileHeader;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class OfdGBSignDetails extends KGExecute {
    /**
     * Each signature adds one object with the keys datData, xmlHash and result. The array is not
     * cleared in execute, so a second call on the same instance appends to the earlier entries.
     */
    private JSONArray signInfos = new JSONArray();
    @Override
    protected void execute(int[] pagens, ZipFile zipFile) throws DocumentException, IOException, ZipException {
        KGBase64 base64 = new KGBase64();
        //1. 获取OFD.xml
        Document ofdDocument = GarsaLixUtils.getDocument(zipFile, "OFD.xml");
        //2. 判断该文档中有无签章
        Element signaturesEle = (Element) ofdDocument.selectSingleNode("/ofd:OFD/ofd:DocBody/ofd:Signatures");
        // A document without a Signatures entry fails here instead of giving an empty list.
        if(signaturesEle == null)
            throw new RuntimeException("该文档中没有签章");
        //3. 获取signatures.xml文档
        String signaturesPath = signaturesEle.getTextTrim();
        // Turns the signatures path into a zip entry name. "Signs/Signatures.xml" becomes
        // "Doc_0/Signs/Signatures.xml", "/Doc_0/Signs/Signatures.xml" loses its leading slash, and
        // a path that already starts with "Doc_0" is kept as it is.
        if(!(signaturesPath.startsWith("/") || signaturesPath.startsWith("Doc_0"))){
            signaturesPath = "Doc_0/" + signaturesPath;
        }else if(signaturesPath.startsWith("/")){
            signaturesPath = signaturesPath.substring(1, signaturesPath.length());
        }
        Document signaturesDoc = GarsaLixUtils.getDocument(zipFile, signaturesPath);
        //4. 获取所有的签章签名数据
        List signatureEles = signaturesDoc.selectNodes("/ofd:Signatures/ofd:Signature");
        for (int i = 0; i < signatureEles.size(); i++) {
            JSONObject object = new JSONObject();
            Element ele = (Element) signatureEles.get(i);
            // A Signature element without a BaseLoc attribute throws a NullPointerException here.
            String signaturePath = ele.attribute("BaseLoc").getValue();
            // BaseLoc is resolved against the signatures document's own path, and the result is
            // then used as a full entry path.
            signaturePath = KGCommonUtils.converPath(signaturePath, signaturesPath);
            // signPath is the folder of the signature file, so "Doc_0/Signs/Sign_0/Signature.xml"
            // gives "Doc_0/Signs/Sign_0". SignedValue.dat and Signature.xml are both looked up in
            // that folder.
            String signPath = signaturePath.substring(0, signaturePath.lastIndexOf("/"));
            //5. 获取签章的签名数据并转为base64
                FileHeader fileHeader = null;
                ASN1InputStream datAis= null;
                try {
                    fileHeader = zipFile.getFileHeader(signPath + "/SignedValue.dat");
                    datAis = new ASN1InputStream(zipFile.getInputStream(fileHeader));
                    // Only the first ASN.1 object in SignedValue.dat is read; its encoded bytes
                    // are stored as Base64 under datData.
                    object.put("datData", base64.encode(datAis.readObject().getEncoded()));
                }finally{
                    if(datAis != null) datAis.close();
                }

            //7. 计算签章xml的SM3摘要并转为base64
                FileHeader header = zipFile.getFileHeader(signPath + "/Signature.xml");
                ZipInputStream zis = zipFile.getInputStream(header);
                try{
                    MessageDigest messageDigest;
                    try{
                        // SM3 comes from the registered BouncyCastle provider; if that provider is
                        // not registered, this throws a RuntimeException.
                        messageDigest = MessageDigest.getInstance("SM3", BouncyCastleProvider.PROVIDER_NAME);
                    }catch (Exception e){
                        throw new RuntimeException(e);
                    }
                    // Reads the entry in 4 KB chunks, so the whole file is never held in memory.
                    // The digest covers the stored bytes of Signature.xml, not the parsed XML.
                    int len = -1;
                    byte[] buff = new byte[1024*4];
                    while((len = zis.read(buff)) != -1)
                        messageDigest.update(buff, 0, len);
                    byte[] hash = messageDigest.digest();
                    object.put("xmlHash", base64.encode(hash));
            } finally {
                if (zis != null) zis.close();
            }

            //6. 获取签名文档中引用的文件摘要信息相关
            Document signatureDocument = GarsaLixUtils.getDocument(zipFile, signPath + "/Signature.xml");
            // The entry name of Signature.xml is the base against which each FileRef is resolved.
            String path = zipFile.getFileHeader(signPath + "/Signature.xml").getFileName();
            List referenceNodes = signatureDocument.selectNodes("/ofd:Signature/ofd:SignedInfo/ofd:References/ofd:Reference");
            // res starts as true, so a signature with no References reports a result of true.
            boolean res = true;
            for (int j = 0; j < referenceNodes.size(); j++) {
                Element referenceEle = (Element) referenceNodes.get(j);
                String fileRef = referenceEle.attributeValue("FileRef");
                //10. 文件在Pkg内的路径
                fileRef = KGCommonUtils.converPath(fileRef, path);
                //11. 计算出Pkg内该文件的base64后摘要值
                fileHeader = zipFile.getFileHeader(fileRef);
                zis = zipFile.getInputStream(fileHeader);
                String code = null;
                try {
                    MessageDigest messageDigest;
                    try {
                        messageDigest = MessageDigest.getInstance("SM3", BouncyCastleProvider.PROVIDER_NAME);
                    }catch (Exception e){
                        throw new RuntimeException(e);
                    }
                    int len = -1;
                    byte[] buff = new byte[1024*4];
                    while((len = zis.read(buff)) != -1)
                        messageDigest.update(buff, 0, len);
                    byte[] hash = messageDigest.digest();
                    code = base64.encode(hash);
                } finally {
                    if (zis != null) zis.close();
                }
                //12. 在签名文档中取出Reference节点下的CheckValue值，与该文件的摘要值比较结果是否一致
                String checkValue = referenceEle.element("CheckValue").getTextTrim();
                // The first mismatch stops checking the rest of this signature's references.
                if(!code.equals(checkValue)) {
                    res = false;
                    break;
                }
            }
            object.put("result", res);
            signInfos.add(object);
        }
    }
    public JSONArray getSignInfos() {
        return signInfos;
    }
}
