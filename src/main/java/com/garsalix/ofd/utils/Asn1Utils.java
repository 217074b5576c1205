/*
 * Converts SM2 signature values between a DER SEQUENCE of two INTEGERs (r, s) and a 64-byte string
 * holding r and then s as 32-byte big-endian halves, with one method for each direction.
 */
package com.garsalix.ofd.utils;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

public class Asn1Utils {
	
	/**
	 * sm2签名值转换.从Ans1格式转标准64字节签名串
	 */
	public static byte[] sigDataAns1To64bit(byte[] signData) throws IOException {
		//sm2签名值转换
		ASN1Sequence sequence = ASN1Sequence.getInstance(signData);

		// The sequence must hold at least two INTEGERs, and the first is r and the second is s.
		ASN1Integer ans1Int0 = (ASN1Integer) sequence.getObjectAt(0);
		ASN1Integer ans1Int1 = (ASN1Integer) sequence.getObjectAt(1);
		//转换符号值
		byte[] sig1 = ans1Int0.getValue().toByteArray();
		byte[] sig2 = ans1Int1.getValue().toByteArray();
		//创建目标数组
	    byte[] buff = new byte[64];
		
		// A value shorter than 32 bytes is right-aligned, so its missing high bytes stay zero; for
		// example, a 31-byte r is copied to buff[1..31].
		if(sig1.length < 32) {//不足32时，进行高位补0
			 int dest = 32 - sig1.length;
			 System.arraycopy(sig1, 0, buff, dest, sig1.length);
	     }else {
		    // toByteArray adds a leading zero byte when the top bit is set, which gives 33 bytes;
		    // starting at index length-32 keeps only the low 32 bytes, so a 33-byte r is copied
		    // from index 1.
		    int srcPos = (sig1.length == 32 ? 0 : sig1.length - 32);
		 	System.arraycopy(sig1, srcPos, buff, 0, 32);
		}
	
		if(sig2.length < 32) {//不足32时，进行高位补0
			int dest = 64 - sig2.length;
 	        System.arraycopy(sig2, 0, buff, dest, sig2.length);
        }else {
		    int srcPos = sig2.length == 32 ? 0 : sig2.length - 32;
	         System.arraycopy(sig2, srcPos, buff, 32, 32);
		       
		}

		return buff;
	
	}

	/**
	 * sm2签名值转换.即将64字节签名串转换为Ans1格式串
	 */
	public static byte[] sigData64bit2Ans1(byte[] signData) throws IOException {
		byte[] r;
		//转换符号值
		if (signData[0] < 0){
			r = new byte[33];
			System.arraycopy(signData, 0, r, 1, 32);
		}else{
			r = new byte[32];
			System.arraycopy(signData, 0, r, 0, 32);
		}
		byte[] s;
	
		if (signData[32] < 0){
			s = new byte[33];
			System.arraycopy(signData, 32, s, 1, 32);
		}else{
			 s = new byte[32];
			System.arraycopy(signData, 32, s, 0, 32);
		}
	
		ASN1EncodableVector encodable = new ASN1EncodableVector();
			
		encodable.add(new ASN1Integer(new BigInteger(r)));
		encodable.add(new ASN1Integer(new BigInteger(s)));
			
		ASN1Sequence sequence = new DERSequence(encodable);
			
		return sequence.getEncoded();
	}
}
