/*
 * Wraps a native seal-provider library, reached through CLibrary.Instance, and turns its
 * byte-buffer results into Java strings and arrays. Nearly every query method calls the same
 * native function twice. The first call passes no buffer, so only the length out-parameter is
 * read; the second call passes an array of that size to receive the data. The object keeps no
 * state between calls. verifyPin reports OES_Login's result, and two static helpers write bytes to
 * a file and read a stream as UTF-8 text.
 */
package com.garsalix.ofd.core;

import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.bouncycastle.util.io.Streams;

public class Jna {
	public ProviderInfo getProviderInfo(){
		ProviderInfo pi=new ProviderInfo();
		IntByReference piNameLen=new IntByReference();
		IntByReference piCompanyLen=new IntByReference();
		IntByReference piVersionLen=new IntByReference();
		IntByReference piExtendLen=new IntByReference();
		
		byte[] puchName=null;
		byte[] puchCompany=null;
		byte[] puchVersion=null;
		byte[] puchExtend=null;
		// The first pass hands in null arrays, so only the four lengths are read afterwards. Each
		// array is then sized from its own length, and the second pass fills all four at once.
		CLibrary.Instance.OES_GetProviderInfo(puchName, piNameLen, puchCompany, piCompanyLen, puchVersion, piVersionLen, puchExtend, piExtendLen);
		puchName = new byte[piNameLen.getValue()];
		puchCompany = new byte[piCompanyLen.getValue()];
		puchVersion = new byte[piVersionLen.getValue()];
		puchExtend = new byte[piExtendLen.getValue()];
	    CLibrary.Instance.OES_GetProviderInfo(puchName, piNameLen, puchCompany, piCompanyLen, puchVersion, piVersionLen, puchExtend, piExtendLen);
	    
	    // Each field is decoded with the platform default charset, unlike getSealList, which
	    // decodes as UTF-8.
	    pi.setName(new String(puchName));
	    pi.setCompany(new String(puchCompany));
	    pi.setVersion(new String(puchVersion));
	    pi.setExtend(new String(puchExtend));
	    return pi;
	}
	public String getSealList(){
		IntByReference piSealListDataLen=new IntByReference();
		byte[] puchSealListData=null;
		// Same two-pass size-then-fill sequence as getProviderInfo, for a single buffer.
		CLibrary.Instance.OES_GetSealList(puchSealListData, piSealListDataLen);
		puchSealListData = new byte[piSealListDataLen.getValue()];
		CLibrary.Instance.OES_GetSealList(puchSealListData, piSealListDataLen);
		
		String strSealList=null;
		try {
			// The list comes back as one UTF-8 string; if the decode throws, null is returned
			// instead.
			strSealList = new String(puchSealListData,"utf-8");
		} catch (UnsupportedEncodingException e) {
			
		}
		return strSealList;
	}
	
	public byte[] getSeal(String sealId){
		IntByReference piSealDataLen=new IntByReference();
		// The seal ID is encoded with the platform default charset, and its byte count, not its
		// char count, is passed as the length.
		CLibrary.Instance.OES_GetSeal(sealId.getBytes(),sealId.getBytes().length, null, piSealDataLen);
		byte[] btSeal = new byte[piSealDataLen.getValue()];
		CLibrary.Instance.OES_GetSeal(sealId.getBytes(),sealId.getBytes().length,btSeal, piSealDataLen);
		return btSeal;
	}
	
	public String getDigestMethod(){
		IntByReference piDigestMethodLen=new IntByReference();
		CLibrary.Instance.OES_GetDigestMethod(null, piDigestMethodLen);
		byte[] btDigestMethod=new byte[piDigestMethodLen.getValue()];
		CLibrary.Instance.OES_GetDigestMethod(btDigestMethod, piDigestMethodLen);
		return new String(btDigestMethod);
	}
	
	public byte[] digest(InputStream data,String method) throws IOException{
		byte[] btData=null;
		// The whole stream is read into memory and hashed as the bytes it holds.
		btData = Streams.readAll(data);
		
		IntByReference piDigestDataLen=new IntByReference();
		// The method name's char count is passed alongside its bytes, and the result array is
		// sized by the length the first call reports.
		CLibrary.Instance.OES_Digest(btData, btData.length, method.getBytes(), method.length(), null, piDigestDataLen);
		byte[] btDigestValue = new byte[piDigestDataLen.getValue()];
		CLibrary.Instance.OES_Digest(btData, btData.length, method.getBytes(), method.length(), btDigestValue, piDigestDataLen);
		return btDigestValue;
	}
	public byte[] digest(byte[] data,String method){
		IntByReference piDigestDataLen=new IntByReference();
		// Same two-call sequence as the stream overload, without the read; the caller's array goes
		// to the native call directly.
		CLibrary.Instance.OES_Digest(data, data.length, method.getBytes(), method.length(), null, piDigestDataLen);
		byte[] btDigestValue = new byte[piDigestDataLen.getValue()];
		CLibrary.Instance.OES_Digest(data, data.length, method.getBytes(), method.length(), btDigestValue, piDigestDataLen);
		return btDigestValue;
	}
	
	public String getSignDateTime(){
		IntByReference piSignDateTimeLen=new IntByReference();
		CLibrary.Instance.OES_GetSignDateTime(null, piSignDateTimeLen);
		byte[] btSignDateTime = new byte[piSignDateTimeLen.getValue()];
		CLibrary.Instance.OES_GetSignDateTime(btSignDateTime, piSignDateTimeLen);
		return new String(btSignDateTime);
	}
	public String getSignMethod(){
		IntByReference piSignMethodLen=new IntByReference();
		CLibrary.Instance.OES_GetSignMethod(null, piSignMethodLen);
		byte[] btSignMethod = new byte[piSignMethodLen.getValue()];
		CLibrary.Instance.OES_GetSignMethod(btSignMethod, piSignMethodLen);
		return new String(btSignMethod);
	}
	
	public boolean verifyPin(String strPinCode){
		// Only a zero return from OES_Login counts as success; any other code gives false, and the
		// code itself is not reported.
		int nRet = CLibrary.Instance.OES_Login(strPinCode.getBytes(), strPinCode.length());
		if(nRet==0){
			return true;
		}else{
			return false;
		}
	}
	public byte[] sign(String sealId,String docProperty,byte[] data,String method,String datetime){
		IntByReference piSignValueLen=new IntByReference();
		// Every string input goes in as default-charset bytes. The first call only sizes the
		// signature buffer, and the second writes the signature into it.
		CLibrary.Instance.OES_Sign(sealId.getBytes(),sealId.getBytes().length,docProperty.getBytes(),docProperty.getBytes().length,data, data.length, method.getBytes(), method.length(), datetime.getBytes(), datetime.length(), null, piSignValueLen);
		byte[] btSignValue = new byte[piSignValueLen.getValue()];
		CLibrary.Instance.OES_Sign(sealId.getBytes(),sealId.getBytes().length,docProperty.getBytes(),docProperty.getBytes().length,data, data.length, method.getBytes(), method.length(), datetime.getBytes(), datetime.length(), btSignValue, piSignValueLen);
		return btSignValue;
	}
	public static void createFile(String path, byte[] content) throws IOException {
        // Creates or overwrites the file at path with the whole of content.
        FileOutputStream fos = new FileOutputStream(path);
        fos.write(content);
        fos.close();
    }
    public static String convertStreamToString(InputStream in) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int len = -1;
        // Reads in 4096-byte chunks until read reports -1, then decodes the collected bytes as
        // UTF-8; the input stream itself is left open for the caller.
        byte[] buff = new byte[4096];
        String s=null;
        try {
            while ((len = in.read(buff)) != -1) {
                byteArrayOutputStream.write(buff, 0, len);
            }

             s=new String(byteArrayOutputStream.toByteArray(), "UTF-8");
          
        } finally {
            byteArrayOutputStream.close();
        }
        return s;
    }


}
