/*
 * Fetches a seal image from a stamp system identified by url, salt, appid and esid, stores it as
 * this seal's bytes, checks it, then reads its pixel size. before() drives the whole path. It asks
 * ConnectStampSystemUtil for the seal, Base64-decodes the "sealData" field and stores it through
 * setSealMsg. It then verifies the certificate, and also the seal when verifySeal is set. Last, it
 * parses the seal's ASN.1 structure to set width and height.
 */
package com.garsalix.ofd.executes;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.core.VerifyBeforeSign;
import com.garsalix.ofd.utils.ConnectStampSystemUtil;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * @className: OfdElectronicSeal4GB
 * @description: 中间件方式获取印章执行类
 */
public class OfdElectronicSeal4GB extends OfdElectronicSeal {

    private String url;
    private String salt;
    private String appid;
    private String esid;

    public OfdElectronicSeal4GB(String url, String salt, String appid, String esid) {
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.esid = esid;
    }

    @Override
    public void before() throws IOException {
        // 电子签章系统接口调用返回值
        JSONObject retObj = null;
        try {
            // 约定身份信息
            ConnectStampSystemUtil cUtil = new ConnectStampSystemUtil(url, salt, appid, esid);
            // 约定身份信息获取印章
            retObj = cUtil.getSealByEsid();
        } catch (NoSuchAlgorithmException e) {
            // before() may throw only IOException, so the checked algorithm exception is wrapped
            // as unchecked.
            throw new RuntimeException(e);
        }
        KGBase64 base64 = new KGBase64();
        // 获取印章字节数组
        byte[] sealData = base64.decode(retObj.getString("sealData"));
        // The bytes must be stored first, because the verification and parsing below read them
        // back through getSealMsg.
        super.setSealMsg(sealData);
        // 校验证书及印章
        VerifyBeforeSign verifyBeforeSign = new VerifyBeforeSign(getInter());
        verifyBeforeSign.verifyCert();
        if(verifySeal){
            verifyBeforeSign.verifyZWSeal(super.getSealMsg());
        }
        // 读取印章信息，获取印章尺寸
        ASN1InputStream asn1InputStream = new ASN1InputStream(super.getSealMsg());
        ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
        // The outer sequence's element 0 holds the seal info, and its element 3 is the picture
        // info.
        ASN1Sequence eSealInfo = (ASN1Sequence) sequence.getObjectAt(0);
        ASN1Sequence picInfo = (ASN1Sequence) eSealInfo.getObjectAt(3);
        // Picture info elements 2 and 3 are width and height. A different layout fails here with a
        // ClassCastException.
        int width = ((ASN1Integer) picInfo.getObjectAt(2)).getPositiveValue().intValue();
        int height = ((ASN1Integer) picInfo.getObjectAt(3)).getPositiveValue().intValue();
        asn1InputStream.close();

        // 设置印章的长和宽(像素)
        super.setSealSize(width, height);
    }
}
