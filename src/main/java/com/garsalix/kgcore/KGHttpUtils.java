/*
 * Sends request packets to the seal server over HTTP POST and turns the replies into seals,
 * signatures, certificates and timestamp data. Each public operation fills a fresh IMsgServer with
 * named fields, with OPTION choosing the server command, and hands it to sendPacktToServer. That
 * method adds the DBSTEP marker, posts the packet and reloads the same IMsgServer from the reply,
 * so callers then read result fields from it. Seal replies are semicolon- and comma-separated
 * text. parserSignData and its helpers split them and decode the image with a 65-character Base64
 * table that is either fixed, read from the payload's start, or found after a 32-character prefix.
 * The queryBy field decides whether getServerSeal sends its key argument as a key number or as a
 * user code.
 */
package com.garsalix.kgcore;

import com.garsalix.encrypt.KGBase64;
import com.garsalix.exception.KGServerInterfaceErrorException;
import com.garsalix.kgcore.enmu.KGQueryByEnum;
import com.garsalix.kgcore.enmu.KGServerTypeEnum;
import com.garsalix.ofd.User;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class KGHttpUtils {

    public static final String DELETESEAL="14";
    /**
     * Charset set on the packets of the password, signing and seal-query requests.
     */
    private static final String CHARSET = "GBK";
    /**
     * Defaults to KEYSN; getServerSeal reads it, but GA lookups branch off before it is consulted.
     */
    private KGQueryByEnum queryBy=KGQueryByEnum.KEYSN;

    public KGQueryByEnum getQueryBy() {
        return queryBy;
    }

    public void setQueryBy(KGQueryByEnum queryBy) {
        this.queryBy = queryBy;
    }

    /**
     * 以KGKeySN为主键，修改用户虚拟密码
     *
     * @param url
     * @param keySN
     * @param originalPwd 旧密码
     * @param newPwd      新密码
     * @throws Exception
     */
    public void modifyUserPwdByKeySN(String url, String keySN, String originalPwd, String newPwd) throws Exception {
        // Passing null for userCode makes modifyUserPwd send the KEYSN field.
        modifyUserPwd(url, keySN, null, originalPwd, newPwd);
    }

    /**
     * 以KGUserCode为主键，修改用户虚拟密码
     *
     * @param url
     * @param userCode
     * @param originalPwd
     * @param newPwd
     * @throws Exception
     */
    public void modifyUserPwdByUserCode(String url, String userCode, String originalPwd, String newPwd) throws Exception {
        // Passing null for keySN makes modifyUserPwd send USERCODE instead.
        modifyUserPwd(url, null, userCode, originalPwd, newPwd);
    }

    /**
     * @param url
     * @param keySN
     * @param userCode
     * @param originalPwd
     * @param newPwd
     * @throws Exception
     */
    private void modifyUserPwd(String url, String keySN, String userCode, String originalPwd, String newPwd) throws Exception {
        // The character class holds digits, letters, the listed symbols and the literal comma,
        // with 6 to 16 characters allowed. matches() requires the whole string to fit, so 'abc123'
        // passes, while a 5-character or Chinese password is rejected before any request is sent.
        Pattern p = Pattern.compile("[0-9a-zA-Z,!,@,#,$,%,^,&,*,~]{6,16}");
        Matcher m = p.matcher(newPwd);
        if (m.matches()) {
            IMsgServer msgServer = new IMsgServer();
            msgServer.setCharset(CHARSET);
            msgServer.SetMsgByName("OPTION", "MODIFYVIRTUALPASSWORD2");
            // keySN takes priority; USERCODE is sent only when keySN is null.
            if (keySN!=null) {
                msgServer.SetMsgByName("KEYSN", keySN);
            }else {
                msgServer.SetMsgByName("USERCODE", userCode);
            }
            msgServer.SetMsgByName("PASSWORD", originalPwd);
            msgServer.SetMsgByName("NEWPWD",newPwd);
            // No reply field is read here; a server-side rejection reaches the caller as the
            // KGServerInterfaceErrorException thrown by sendPacktToServer.
            sendPacktToServer(url, msgServer);
        } else {
            throw new IllegalArgumentException("密码必须为数字英文字母等，不能使用中文.且密码长度为6-16位.");
        }
    }

    /**
     * 对数据进行签名
     */
    @Deprecated
    public Map<String, Object> sign(String url, String keySN, byte[] text) throws CertificateException {
        // Same request and reply handling as the User-based overload, except the signer is always
        // identified by KEYSN.
        IMsgServer msgServer = new IMsgServer();
        KGBase64 base64 = new KGBase64();
        msgServer.setCharset(CHARSET);
        msgServer.SetMsgByName("OPTION", "SIGNCONTEXT");
        msgServer.SetMsgByName("KEYSN", keySN);
        // Null input is sent as an empty CERTTEXT field rather than being Base64-encoded.
        msgServer.SetMsgByName("CERTTEXT", text == null ? "" : base64.encode(text));
        sendPacktToServer(url, msgServer);
        // On an OK status the reply holds the Base64 certificate in CERTCONTEXT and the Base64
        // signature in SIGNRESULT; any other status throws with the key serial as the message
        // prefix.
        if ("OK".equals(msgServer.GetMsgByName("STATUS"))) {
            byte[] cert = base64.decode(msgServer.GetMsgByName("CERTCONTEXT"));
            // The certificate is parsed as X.509 through a new Bouncy Castle provider instance on
            // each call.
            CertificateFactory factory = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert));
            byte[] signData = base64.decode(msgServer.GetMsgByName("SIGNRESULT"));
            // The result map has two keys: certificate, holding an X509Certificate, and signData,
            // holding the raw signature bytes.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("certificate", certificate);
            map.put("signData", signData);
            return map;
        } else {
            throw new RuntimeException(keySN + " : " + msgServer.MsgError());
        }
    }

    /**
     * 对摘要参数数据进行签名
     *
     * @param url
     * @param user
     * @param text
     * @return
     */
    public Map<String, Object> sign(String url, User user, byte[] text) throws CertificateException {
        IMsgServer msgServer = new IMsgServer();
        KGBase64 base64 = new KGBase64();
        msgServer.setCharset(CHARSET);
        msgServer.SetMsgByName("OPTION", "SIGNCONTEXT");
        // A non-empty key serial identifies the signer; when it is null or empty, the user code is
        // sent instead.
        if (user.getKeysn() != null && !"".equals(user.getKeysn())) {
            msgServer.SetMsgByName("KEYSN", user.getKeysn());
        } else {
            msgServer.SetMsgByName("USERCODE", user.getUsercode());
        }
        msgServer.SetMsgByName("CERTTEXT", text == null ? "" : base64.encode(text));
        sendPacktToServer(url, msgServer);
        if ("OK".equals(msgServer.GetMsgByName("STATUS"))) {
            byte[] cert = base64.decode(msgServer.GetMsgByName("CERTCONTEXT"));
            CertificateFactory factory = CertificateFactory.getInstance("X.509", new BouncyCastleProvider());
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(cert));
            byte[] signData = base64.decode(msgServer.GetMsgByName("SIGNRESULT"));
            Map<String, Object> map = new HashMap<>();
            map.put("certificate", certificate);
            map.put("signData", signData);
            return map;
        } else {
            // The User's string form becomes the message prefix, followed by the server's error
            // text.
            throw new RuntimeException(user + " : " + msgServer.MsgError());
        }

    }

    /**
     * 获取服务器印章信息
     * @param url
     * @param serverTypeEnum
     * @param keySN
     * @param sealName
     * @return
     */
    public List<SealInformation> getServerSeal(String url, KGServerTypeEnum serverTypeEnum, String keySN, String sealName) {
        // GA servers use a different command and reply layout, so they branch off before the
        // shared request is built.
        if (serverTypeEnum == KGServerTypeEnum.GA) {
            return getGAServerSeal(url, keySN, sealName);
        }
        IMsgServer msgServer = new IMsgServer();
        msgServer.setCharset(CHARSET);
        // AUTO_GM asks for SM2 seals; every other non-GA type sends GETNETFILESIGNATURES.
        if (serverTypeEnum == KGServerTypeEnum.AUTO_GM) {
            msgServer.SetMsgByName("OPTION", "GETSIGNATUREBYSM2");
        } else {
            msgServer.SetMsgByName("OPTION", "GETNETFILESIGNATURES");
        }
        // The keySN argument is sent under VIRTUALKEYNUMBER or USERCODE depending on queryBy; with
        // any other queryBy value, neither field is set.
        if (KGQueryByEnum.KEYSN == queryBy) {
            msgServer.SetMsgByName("VIRTUALKEYNUMBER", keySN);
        } else if (KGQueryByEnum.USERCODE == queryBy) {
            msgServer.SetMsgByName("USERCODE", keySN);
        }
        msgServer.SetMsgByName("SIGNATURENAME", sealName);
        sendPacktToServer(url, msgServer);
        String userInfo = msgServer.GetMsgByName("USERINFO");
        String netFileSignatures = msgServer.GetMsgByName("NETFILESIGNATURES");
        // A missing or empty seal list returns null rather than an empty list, and
        // getSealfromServer treats that as the user having no seals.
        if (netFileSignatures == null || "".equals(netFileSignatures)) {
            return null;
        }
        List<SealInformation> list = new ArrayList<SealInformation>();
        // USERINFO is read positionally as key serial, user name, unit name and stored password at
        // indices 0 to 3, and these values are copied into every seal of the reply.
        String[] tmp = userInfo.split(",");
        // Seals are separated by ';', and each seal's own fields by ','.
        String[] signDatas = netFileSignatures.split(";");
        String signData = null;
        SealInformation sealInformation = null;
        if (signDatas != null && signDatas.length > 0) {
            for (int i = 0; i < signDatas.length; i++) {
                sealInformation = new SealInformation();
                sealInformation.setImgUserName(tmp[1]);
                sealInformation.setKeySN(tmp[0]);
                // parserSignData later overwrites keySerial with field 1 of the seal record,
                // whenever that record is non-empty.
                sealInformation.setKeySerial(tmp[0]);// keySerial跟keySN一致
                sealInformation.setKeyPwd(tmp[3]);// 用户密码
                sealInformation.setImgSignPass(tmp[3]);// 为了兼容图形，设置用户密码
                sealInformation.setImgUnitName(tmp[2]);// 用户单位
                signData = signDatas[i];
                String[] signParams = signData.split(",");
                // Field 1 becomes the seal name only when the record has more than two fields.
                if (signParams.length > 2) {
                    sealInformation.setImgSignName(signParams[1]);
                }
                parserSignData(signData, serverTypeEnum, sealInformation);
                list.add(sealInformation);
            }
        }
        return list;
    }

    /**
     * 获取GA类型服务器印章
     *
     * @param url
     * @param keySN
     * @param sealName
     * @return
     */
    public List<SealInformation> getGAServerSeal(String url, String keySN, String sealName) {
        // A GA lookup always keys by KEYSN, regardless of queryBy.
        IMsgServer msgServer = new IMsgServer();
        msgServer.setCharset(CHARSET);
        msgServer.SetMsgByName("OPTION", "CHECKSIGNBYALL");
        msgServer.SetMsgByName("COMMAND", "GETKEYSIGNINFO");
        msgServer.SetMsgByName("SIGNPRIORPUB", "8");
        msgServer.SetMsgByName("KEYSN", keySN);
        sendPacktToServer(url, msgServer);
        String signsString = msgServer.GetMsgByName("SIGNPOWER");
        List<SealInformation> list = new ArrayList<SealInformation>();
        // Unlike getServerSeal, a missing SIGNPOWER yields an empty list here, not null.
        if (signsString == null) {
            return list;
        }
        String[] signs = signsString.split(";");
        SealInformation sealInformation = null;
        String signImageData = null;
        // Each comma-separated record is read positionally: 0 is the seal serial, 2 the name, 4
        // the image extension, 5 the width, 6 the height, 9 the image data, 10 the unit and 12 the
        // user. The name, unit and user fields are Base64-encoded.
        for (int i = 0; i < signs.length; i++) {
            sealInformation = new SealInformation();
            String[] sign = signs[i].split(",");
            sealInformation.setKeySN(keySN);
            sealInformation.setSignSN(sign[0]);
            // The same 65-character table is set on each pass before the three text fields are
            // decoded.
            msgServer.setTableBase64("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=");
            sealInformation.setImgSignName(msgServer.DecodeBase64(sign[2]));
            sealInformation.setImgUnitName(msgServer.DecodeBase64(sign[10]));
            sealInformation.setImgUserName(msgServer.DecodeBase64(sign[12]));
            sealInformation.setImgFileExt(sign[4]);
            sealInformation.setImgWidth(sign[5]);
            sealInformation.setImgHeight(sign[6]);
            signImageData = sign[9];
            parserSignData(signImageData, KGServerTypeEnum.GA, sealInformation);
            list.add(sealInformation);
        }
        return list;
    }

    /**
     * 解析服务器印章数据
     *
     * @param signData
     * @param serverTypeEnum
     * @param sealInformation
     */
    private void parserSignData(String signData, KGServerTypeEnum serverTypeEnum, SealInformation sealInformation) {
        // An empty record is skipped, which leaves only the fields the caller already set on the
        // seal.
        if (!"".equalsIgnoreCase(signData)) {
            if (KGServerTypeEnum.GA == serverTypeEnum) {// GA类型服务器
                parserSignData4GA(signData, sealInformation);
            } else {
                // A non-GA record holds 0 the seal serial, 1 the key serial, 2 the image
                // extension, 3 the width, 4 the height, 5 the encoded image and an optional 6, the
                // image type. The file name joins fields 1 and 2 with no separator, so 'K01' and
                // 'gif' give 'K01gif'.
                String[] tmp = signData.split(",");
                sealInformation.setFileName(tmp[1] + tmp[2]);
                sealInformation.setSignSN(tmp[0]);
                sealInformation.setKeySerial(tmp[1]);
                sealInformation.setImgFileExt(tmp[2]);
                sealInformation.setImgWidth(tmp[3]);
                sealInformation.setImgHeight(tmp[4]);
                // 判断印章base64是否跟签名编号拼接到一起
                if (KGServerTypeEnum.AUTO == serverTypeEnum) {
                    String signSN = sealInformation.getSignSN();
                    // The AUTO layout is inferred from the data. An image field starting with the
                    // seal serial carries its table in its first 65 characters. A serial starting
                    // with '{' means the image is decoded with the fixed table. Anything else uses
                    // the layout with a 32-character prefix.
                    if (tmp[5].startsWith(signSN)) {
                        parserSignData4NET(tmp[5], sealInformation);
                    } else if (signSN.startsWith("{")) {
                        String base64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
                        parserImageData(tmp[5], base64Table, sealInformation);
                    } else {
                        parserSignData2byte(tmp[5], sealInformation);
                    }
                } else if (KGServerTypeEnum.AUTO_GM == serverTypeEnum) {
                    // AUTO_GM image data is decoded directly with the fixed table, with no table
                    // taken from the payload.
                    String base64Table = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/=";
                    parserImageData(tmp[5], base64Table, sealInformation);
                } else if (KGServerTypeEnum.NET == serverTypeEnum) {
                    // NET image data always carries its own table in its first 65 characters.
                    parserSignData4NET(tmp[5], sealInformation);
                } else {
                    parserSignData2byte(tmp[5], sealInformation);
                }
                // The image type is optional and set only when a seventh field exists.
                if (tmp.length > 6) {
                    sealInformation.setImgType(tmp[6]);
                }
            }
        }
    }

    // 前65位为base64码表，其后为图片数据
    private void parserSignData4NET(String signData, SealInformation sealInformation) {
        // The table is also stored on the seal. For example, a 100-character field splits into a
        // 65-character table and 35 image characters.
        String base64Table = signData.substring(0, 65);
        String imageData = signData.substring(65);
        sealInformation.setImgTableBase64(base64Table);
        parserImageData(imageData, base64Table, sealInformation);
    }

    private void parserSignData4GA(String signData, SealInformation sealInformation) {
        // GA uses a fixed table with '=' moved to the front. The payload's first 65 characters are
        // skipped rather than read as a table.
        String base64Table = "=ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        String imageData = signData.substring(65);
        sealInformation.setImgTableBase64(base64Table);
        parserImageData(imageData, base64Table, sealInformation);
    }

    // 跳过前32位，之后65位为base64码表，其后为图片数据
    private void parserSignData2byte(String signData, SealInformation sealInformation) {
        // Characters 32 to 96 form the table. For example, a 200-character field leaves 103 image
        // characters, starting at index 97.
        String base64Table = signData.substring(32, 97);
        String imageData = signData.substring(97);
        sealInformation.setImgTableBase64(base64Table);
        parserImageData(imageData, base64Table, sealInformation);
    }

    private void parserImageData(String imageData, String base64Table, SealInformation sealInformation) {
        // The image is decoded with the given table, and the raw image bytes are stored on the
        // seal.
        KGBase64 base64 = new KGBase64();
        base64.setBase64Table(base64Table);
        sealInformation.setImgValue(base64.decode(imageData));
    }

    /**
     * 保存日志
     *
     * @param url
     * @param logEntity
     */
    public void saveLog(String url, LogEntity logEntity) {
        IMsgServer msgServer = new IMsgServer();
        msgServer.SetMsgByName("DBSTEP", "DBSTEP");
        msgServer.SetMsgByName("OPTION", "SAVELOG");
        msgServer.SetMsgByName("KEYSN", logEntity.getKeySN());
        msgServer.SetMsgByName("SIGNSN", logEntity.getSignSN());
        msgServer.SetMsgByName("LOGSORT", logEntity.getLogSort());
        msgServer.SetMsgByName("LOGTYPE", logEntity.getLogType());
        msgServer.SetMsgByName("LOGIP", logEntity.getLogIP());
        msgServer.SetMsgByName("LOGMEMO", logEntity.getLogMemo());
        msgServer.SetMsgByName("DOCUMENTID", logEntity.getDocumentID());
        msgServer.SetMsgByName("DOCUMENTNAME", logEntity.getDocumentName());
        msgServer.SetMsgByName("EXTPARAM1", logEntity.getExtparam1());
        msgServer.SetMsgByName("EXTPARAM2", logEntity.getExtparam2());
        // No reply field is read; only a server error raised inside sendPacktToServer reaches the
        // caller.
        sendPacktToServer(url, msgServer);
    }


    /**
     * 获取时间戳签名数据
     *
     * @param url
     * @param toSignData
     * @return
     */
    public static String getTimeStampSignedData(String url, byte[] toSignData) {
        // Being static, this needs no instance. The input is sent Base64-encoded, and the
        // TIMESTAMPSIGNDATA reply field is returned as the server sends it.
        IMsgServer msgServer = new IMsgServer();
        KGBase64 base64 = new KGBase64();
        msgServer.SetMsgByName("OPTION", "TIMESTAMPSIGN");
        msgServer.SetMsgByName("TOSIGNDATA", base64.encode(toSignData));
        sendPacktToServer(url, msgServer);
        return msgServer.GetMsgByName("TIMESTAMPSIGNDATA");
    }

    /**
     * 发送请求至服务器
     *
     * @param url
     * @param msgServer
     */
    public static void sendPacktToServer(String url, IMsgServer msgServer) {
        OutputStream outStream = null;
        InputStream inputStream = null;
        // Every packet gets the DBSTEP marker here, so callers need not set it themselves.
        msgServer.SetMsgByName("DBSTEP", "DBSTEP");
        try {
            URL objUrl = new URL(url);//url：服务器地址，post的数据包负载
            HttpURLConnection connection = (HttpURLConnection) objUrl.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Connect and read timeouts are 10 seconds each; a timeout surfaces as an IOException
            // and is rethrown wrapped in a RuntimeException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.connect();
            outStream = connection.getOutputStream();
            // MsgVariant() serialises the fields set so far into the request body.
            byte[] databytes = msgServer.MsgVariant();
            outStream.write(databytes);
            outStream.flush();
            inputStream = connection.getInputStream();
            // 得到签章信息
            byte[] packData = readPack(inputStream);
            connection.disconnect();
            // MsgTextClear and then MsgVariant(packData) reload the same IMsgServer from the reply
            // bytes, which is how callers read result fields once this method returns.
            msgServer.MsgTextClear();
            msgServer.MsgVariant(packData);
            // A non-empty MsgError becomes KGServerInterfaceErrorException. It is unchecked rather
            // than an IOException, so it passes the catch blocks below unwrapped.
            if (msgServer.MsgError() != null && !"".equals(msgServer.MsgError())) {
                throw new KGServerInterfaceErrorException("签章服务器消息：" + msgServer.MsgError());
            }
        } catch (MalformedURLException e) {
            // Checked failures are rethrown unchecked, with the original kept as the cause.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // Both streams are closed in finally, whether the exchange succeeded or threw.
            close(outStream);
            close(inputStream);
        }
    }

    /**
     * 读取签名包
     *
     * @param is
     * @return
     * @throws IOException
     */
    private static byte[] readPack(InputStream is) throws IOException {
        // Reads to end of stream in 1024-byte chunks and buffers the whole reply in memory. For
        // example, a 2500-byte reply takes reads of up to 1024, 1024 and 452 bytes.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        BufferedInputStream bufferedInputStream = new BufferedInputStream(is);
        byte[] buf = new byte[1024];
        int length = -1;
        while ((length = bufferedInputStream.read(buf)) != -1) {
            byteArrayOutputStream.write(buf, 0, length);
        }
        return byteArrayOutputStream.toByteArray();
    }

    private static void close(Closeable stream) {
        // Close failures are swallowed, so a failing first close doesn't stop the second one or
        // replace the exception already in flight.
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {

        }
    }

}
