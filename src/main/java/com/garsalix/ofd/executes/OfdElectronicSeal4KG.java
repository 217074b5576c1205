/*
 * Prepares a seal before signing. If no seal bytes are set yet, it fetches them from the signing
 * interface. It then verifies the certificate and, optionally, the seal, and reads the seal's
 * pixel size from its ASN.1 structure. When the seal was fetched in this call, the key and sign
 * serial numbers are written to logEntity. The two argument constructors build the
 * KGElectronicSeal that setType forwards to, one choosing the seal by name and one by index. The
 * no-argument constructor assigns nothing.
 */
package com.garsalix.ofd.executes;

import com.garsalix.kgcore.KGElectronicSeal;
import com.garsalix.kgcore.SealInformation;
import com.garsalix.kgcore.enmu.KGServerTypeEnum;
import com.garsalix.ofd.core.VerifyBeforeSign;
import com.garsalix.ofd.signinter.SignatureInterByGB;

import java.io.IOException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

/**
 * @className: OfdElectronicSeal4KG
 * @description: 获取印章执行类
 */
public class OfdElectronicSeal4KG extends OfdElectronicSeal {

    public OfdElectronicSeal4KG() {
    }

    public OfdElectronicSeal4KG(String url, String keySN, String password, String signName) {
        this.kgElectronicSeal = new KGElectronicSeal(url, keySN, password, signName);
    }

    public OfdElectronicSeal4KG(String url, String keySN, String password, int index) {
        this.kgElectronicSeal = new KGElectronicSeal(url, keySN, password, index);
    }

    @Override
    public void before() throws IOException {
        // 签章系统接口调用返回值
        SealInformation sealInfo = null;
        // 当印章的二进制数据不存在时
        if (getSealMsg() == null) {
            // 调用签章系统接口获取对应印章的二进制数据
            sealInfo = getInter().getSeal();
            // 设置印章的二进制数据
            setSealMsg(sealInfo.getImgValue());
        }

        // 校验证书及印章
        VerifyBeforeSign verifyBeforeSign = new VerifyBeforeSign(getInter());
        verifyBeforeSign.verifyCert();
        if (verifySeal) {
            // An interface of type SignatureInterByGB gets the verifyZWSeal check. Every other
            // interface gets the generic verifySeal.
            if(getInter() instanceof SignatureInterByGB){
                verifyBeforeSign.verifyZWSeal(super.getSealMsg());
            }else{
                verifyBeforeSign.verifySeal(getSealMsg());
            }
        }

        // 读取印章信息，获取印章尺寸
        ASN1InputStream asn1InputStream = new ASN1InputStream(getSealMsg());
        ASN1Sequence sequence = (ASN1Sequence) asn1InputStream.readObject();
        // The path is outer element 0, then element 3 for picture info. Picture info elements 2
        // and 3 give width and height.
        ASN1Sequence eSealInfo = (ASN1Sequence) sequence.getObjectAt(0);
        ASN1Sequence picInfo = (ASN1Sequence) eSealInfo.getObjectAt(3);
        int width = ((ASN1Integer) picInfo.getObjectAt(2)).getPositiveValue().intValue();
        // getPositiveValue returns a BigInteger, and intValue keeps only its low 32 bits.
        int height = ((ASN1Integer) picInfo.getObjectAt(3)).getPositiveValue().intValue();
        asn1InputStream.close();
        // 设置印章的长和宽(像素)
        setSealSize(width, height);

        // 存储印章信息
        if (sealInfo != null && logEntity != null) {
            // These log fields are filled only when this call fetched the seal and a logEntity
            // exists.
            logEntity.setLogType("00");
            logEntity.setLogSort("13");
            logEntity.setKeySN(sealInfo.getKeySN());
            logEntity.setSignSN(sealInfo.getSignSN());
        }
    }

    /**
     * 设置服务类型
     *
     * @param type 服务类型
     */
    public void setType(KGServerTypeEnum type) {
        kgElectronicSeal.setType(type);
    }
}
