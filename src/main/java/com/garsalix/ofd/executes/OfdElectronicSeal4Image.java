/*
 * Creates the seal itself from an image before signing. before() optionally fetches a certificate
 * for keySN from the server at url. It then builds the seal content with BuildSealData, signs it
 * there with SM3, and passes the finished seal bytes, size and certificate to the inherited
 * signing setup.
 */
package com.garsalix.ofd.executes;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.User;
import com.garsalix.ofd.core.BuildSealData;
import com.garsalix.ofd.enmu.KGHashType;
import com.garsalix.ofd.signinter.SignatureInterByServer;
import com.garsalix.ofd.utils.ServerSignUtil;

import java.io.IOException;
import java.util.Date;

import org.bouncycastle.asn1.DERUTCTime;

public class OfdElectronicSeal4Image  extends OfdElectronicSeal{

    private byte[] imgData;
    private String imgType;
    private float width;
    private float height;

    private String url;
    private String keySN;

    private String signName = "自生成印章";

    private long sealPeriod = 5;//印章有效时间，单位是年


    public OfdElectronicSeal4Image(byte[] imgData, String imgType, float width, float height) {
        this.imgData = imgData;
        this.imgType = imgType;
        this.width = width;
        this.height = height;
    }


    /**
     * 设置印章有效期
     * @param sealPeriod 有效期（年）
     */
    public void setSealPeriod(long sealPeriod) {
        this.sealPeriod = sealPeriod;
    }

    public void setSignName(String signName) {
        this.signName = signName;
    }

    /**
     * 添加签名前的信息
     * @param url   印章服务地址
     * @param keySN 印章ID
     */
    public void setISignatureInfo(String url,String keySN)
    {
        this.url = url;
        this.keySN = keySN;
    }




    @Override
    protected void before() throws IOException {

        //设置印章开始时间
        String currentTime = new DERUTCTime(new Date()).toString();
        byte[] cert = null;
        // Without a keySN, no certificate is fetched and cert stays null.
        if(keySN!=null && !"".equals(keySN)) {
            User user = new User();
            String certBase64 =  ServerSignUtil.getCertFromISignatureServer(this.url, user.buildByKeySn(this.keySN));
            KGBase64 base64 = new KGBase64();
            cert  = base64.decode(certBase64);
        }
        //1 产生待签名的印章数据
        BuildSealData buildSealData = new BuildSealData(this.signName,cert, imgType, imgData, width, height, currentTime, currentTime,sealPeriod);
        byte[] toSignData = buildSealData.getToSignData();

        //2.服务端签名
        byte[] signValue = buildSealData.getSignData(toSignData, this.url,null,keySN, KGHashType.HASH_TYPE_SM3);

        //3.产生印章数据
        byte[] sealData = buildSealData.getSealData(toSignData, signValue);
        // 设置印章数据
        setSealMsg(sealData);

        // The seal's width and height also serve as the size given to the signing setup.
        setSealSize(width,height);

        // With no fetched certificate, the signer's own getCer is called; a fetched certificate is
        // handed only to a SignatureInterByServer, and other signer types do not receive it.
        if(cert == null) {
            //读取印章证书
            getInter().getCer();
        }else{
            if(getInter() instanceof SignatureInterByServer){
                ((SignatureInterByServer) getInter()).setCer(cert);
            }
        }



    }

}
