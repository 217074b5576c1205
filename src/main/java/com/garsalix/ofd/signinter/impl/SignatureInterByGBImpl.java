/*
 * Gets a signature for a digest from a remote stamp system and returns it as raw bytes. Each sign
 * call builds a new connector from the stored settings and the map's xmlPath, then Base64-decodes
 * the reply's sigData field.
 */
package com.garsalix.ofd.signinter.impl;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.signinter.SignatureInterByGB;
import com.garsalix.ofd.utils.ConnectStampSystemUtil;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 *  功能：印章接口自定义实现
 *  说明：拿取用户需要签章的摘要等数据
 *       支持开发者直接将签章数据对接到金格的印章系统
 */
public class SignatureInterByGBImpl extends SignatureInterByGB{
    /**
     * Set only by the constructor and reused for every sign call.
     */
    private String url;
    private String salt;
    private String appid;
    private String sealCode;
    private String orderId;
    private String title;

    public SignatureInterByGBImpl(String url, String salt, String appid, String sealCode, String orderId, String title){
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.sealCode = sealCode;
        this.orderId = orderId;
        this.title = title;
    }


    /**
     * 签章接口自定义实现
     * @param source 签章源（摘要）
     * @param para 待签名的签章数据对象（包含xmlPath等自定义值）
     * @return 返回签名结果（由base64解码得到的二进制数据）
     */

    @Override
    public byte[] sign(byte[] source, Map<String,Object> para) {//调用的是印章系统接口
        // Declared outside the try so the decode step after the catch blocks can read it.
        JSONObject retObj = null;
        try {
            // A missing xmlPath key passes null, and a non-String value throws ClassCastException.
            ConnectStampSystemUtil cUtil = new ConnectStampSystemUtil(
                    url, salt ,appid, sealCode,
                    orderId, title,(String) para.get("xmlPath") );
            //传入摘要数据，返回调用印章系统进行签名以及接收的json格式的对象（包含签名)。
            retObj = cUtil.textSign(source);
        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked because sign declares no checked exceptions.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        KGBase64 base64 = new KGBase64();
        // If the reply has no sigData key, getString returns null and that null is passed to
        // decode.
        return base64.decode(retObj.getString("sigData"));
    }

}
