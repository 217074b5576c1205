/*
 * Produces the data to sign for an OFD electronic seal and keeps it in keyToSignData, so an
 * outside signer can fetch it through getToSignData.
 */
package com.garsalix.ofd.executes;

import com.garsalix.ofd.signinter.SignatureInterByServer;
import com.garsalix.ofd.signinter.SignatureInterSign;

import java.io.IOException;
import java.util.List;

import net.lingala.zip4j.exception.ZipException;

import org.dom4j.DocumentException;

/**
 * Title: OFD电子签章数据生成器
 */
public class OfdElectronicSeal extends AbstractSign {


    private String keyToSignData;

    public String getToSignData() {
        return keyToSignData;
    }

    public void setToSignData(String keyToSignData) {
        this.keyToSignData = keyToSignData;
    }

    @Override
    protected void sign(int[] pagens, List<Object> hasFind) throws DocumentException, IOException, ZipException {
        // The field is replaced on every sign call, so an earlier value is lost.
        keyToSignData = getToSignData(pagens, hasFind);
        // 服务端签名或签名接口方式直接签名；其他方式由外部签名后再调用addSignData
        if (getInter() instanceof SignatureInterByServer || getInter() instanceof SignatureInterSign) {
            addSignData(getToSignDataByte());
        }

    }
}
