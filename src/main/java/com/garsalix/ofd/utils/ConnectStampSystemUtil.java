/*
 * Client for an electronic seal system's HTTP JSON API. Each public request first fetches a random
 * value from the server, then sends it with a checkCode: the Base64 of the lowercase hex SHA-256
 * of that value followed by the salt. The request then asks for either a text signature or the
 * seal of the configured seal id. Every response is parsed as JSON, and a code other than "0"
 * becomes a RuntimeException carrying the server's code and message. All settings are fixed when
 * the object is constructed.
 */
package com.garsalix.ofd.utils;

import com.alibaba.fastjson.JSONObject;
import com.garsalix.encrypt.KGBase64;
import com.garsalix.ofd.core.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.util.encoders.Hex;

public class ConnectStampSystemUtil {

    private String url;
    private String salt;
    private String appid;
    private String esid;
    /**
     * orderId, title and propertyInfo are sent only by textSign; with the four-argument
     * constructor they stay null.
     */
    private  String orderId;
    private String title;
    private String propertyInfo;

    public ConnectStampSystemUtil(String url, String salt, String appid, String esid) {
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.esid = esid;
    }


    public ConnectStampSystemUtil(String url, String salt, String appid, String esid, String orderId, String title, String propertyInfo) {
        this.url = url;
        this.salt = salt;
        this.appid = appid;
        this.esid = esid;
        this.orderId = orderId;
        this.title = title;
        this.propertyInfo = propertyInfo;
    }

    /**
     * 文本签名服务
     *
     * @param message
     * @return JSONObject
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public JSONObject textSign(byte[] message) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        // Each call makes two HTTP requests: getRandomN, then this request.
        String textSignUrl = url + "/api/textSign";
        String randomN = getRandomN();
        KGBase64 base64 = new KGBase64();
        JSONObject jObject = new JSONObject();
        jObject.put("appid", appid);
        jObject.put("randomN", randomN);
        // The checkCode must match the randomN placed in the same request, so both come from the
        // single getRandomN result above.
        jObject.put("checkCode", getCheckCode64(randomN));
        jObject.put("sealCode", esid);
        jObject.put("orderId", orderId);
        jObject.put("title", title);
        // The whole message is sent as Base64 in the JSON body, not a digest of it.
        jObject.put("base64Content", base64.encode(message));
        jObject.put("propertyInfo", propertyInfo);
        jObject.put("sm3", "0");

        HttpUtil httpUtil = new HttpUtil();
        String result = httpUtil.getResult(textSignUrl, jObject);

        JSONObject retObj = JSONObject.parseObject(result);
        // A missing code field also fails this check and is raised with code=null.
        if (!"0".equals(retObj.getString("code"))) {
            throw new RuntimeException("从电子印章系统获取签名值异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
        }

        // The full response object is returned, and callers pick out the fields they need.
        return retObj;
    }

    /**
     * 获取印章值
     *
     * @return JSONObject
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     */
    public JSONObject getSealByEsid() throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String getSealUrl = url + "/api/getSealByEsid";

        String randomN = getRandomN();

        JSONObject jObject = new JSONObject();
        jObject.put("esid", esid);
        jObject.put("appid", appid);
        jObject.put("randomN", randomN);
        jObject.put("checkCode", getCheckCode64(randomN));

        HttpUtil httpUtil = new HttpUtil();
        String result = httpUtil.getResult(getSealUrl, jObject);

        JSONObject retObj = JSONObject.parseObject(result);
        if (!"0".equals(retObj.getString("code"))) {
            throw new RuntimeException("从电子印章系统获取印章异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
        }

        return retObj;
    }

    /**
     * 获取随机数
     *
     * @return RandomN
     */
    public String getRandomN() {
        // Only appid is sent here; the salt goes into no request body and is only mixed into the
        // checkCode of the request that follows.
        String randomNUrl = url + "/api/randomN";

        JSONObject jObject = new JSONObject();
        jObject.put("appid", appid);

        HttpUtil httpUtil = new HttpUtil();
        String ret = httpUtil.getResult(randomNUrl, jObject);

        JSONObject retObj = JSONObject.parseObject(ret);
        if (!"0".equals(retObj.getString("code"))) {
            throw new RuntimeException("从电子印章应用系统获取随机数异常, code=" + retObj.getString("code") + ", message:" + retObj.getString("message"));
        }
        // If a response with code "0" lacks randomN, this returns null, and the checkCode is then
        // computed over the string "null" plus the salt, by Java string concatenation.
        return retObj.getString("randomN");
    }

    /**
     * 生成checkCode
     *
     * @return checkCode
     */
    private String getCheckCode64(String randomN) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        KGBase64 base64 = new KGBase64();
        // For example, randomN "abc" and salt "s" hash the UTF-8 bytes of "abcs", hex-encode the
        // 32-byte digest into 64 characters, then Base64-encode those characters rather than the
        // raw digest.
        return base64.encode(getSHA256Hex(randomN + salt).getBytes("UTF-8"));
    }


    /**
     * 获取SHA256Hex
     *
     * @param inputStr
     * @return SHA256Hex
     */
    private String getSHA256Hex(String inputStr) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        messageDigest.update(inputStr.getBytes("UTF-8"));
        byte[] result = messageDigest.digest();
        return new String(Hex.encode(result));
    }

}
