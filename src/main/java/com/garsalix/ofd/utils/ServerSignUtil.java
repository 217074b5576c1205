/*
 * Talks to a signing server at a given URL through DbStepHttp: each method sets an OPTION field
 * and its arguments, calls send, and returns one named field of the reply. A false send becomes a
 * RuntimeException carrying getError; because it is thrown inside the try, the catch wraps it
 * again, so callers receive a RuntimeException whose cause holds the message. The User overloads
 * send KEYSN when the user has a non-empty key serial and USERCODE otherwise, while the deprecated
 * overloads always send the given keySN.
 */
package com.garsalix.ofd.utils;

import com.garsalix.ofd.User;

public class ServerSignUtil {
	/**
	 * 使用签章服务器获取签名
	 */
	public static String signByZzkkServer(String url, String toSignBase64){
		// The data to sign goes in SIGNDATA with OPTION GETSIGNBYENCODER, and the result is read
		// from SIGNINFO.
		DbStepHttp httpClient = new DbStepHttp(url);
		httpClient.set("OPTION", "GETSIGNBYENCODER");  
		httpClient.set("SIGNDATA", toSignBase64);
		try {
			if(!httpClient.send()){
				throw new RuntimeException("连接签章服务器签名异常:"+httpClient.getError());
			}else{
				//服务器返回数据
				return httpClient.get("SIGNINFO");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 使用签名服务器对数据进行签名
	 * @param url          签名服务器地址
	 * @param toSignBase64 待签名数据
	 * @return 签名结果
	 */
	@Deprecated
	public static String signByISignatureServerSM2(String url, String toSignBase64, String keySN){
		DbStepHttp httpClient = new DbStepHttp(url);
		try {
			httpClient.set("OPTION", "SIGNCONTEXT");  
			httpClient.set("CERTTEXT", toSignBase64);
			httpClient.set("RSAORSM2", "SM2"); 
			httpClient.set("KEYSN", keySN);
			if(!httpClient.send()){
				throw new RuntimeException("连接签章服务器签名异常:"+httpClient.getError());
			}else{
				//服务器返回数据
				return httpClient.get("SIGNRESULT");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 使用签名服务器对数据进行签名
	 * @param url          签名服务器地址
	 * @param toSignBase64 待签名数据
	 * @return 签名结果
	 */
	public static String signByISignatureServerSM2(String url, String toSignBase64, User user){
		DbStepHttp httpClient = new DbStepHttp(url);
		try {
			httpClient.set("OPTION", "SIGNCONTEXT");  
			httpClient.set("CERTTEXT", toSignBase64);
			httpClient.set("RSAORSM2", "SM2");
			// An empty string counts as no key serial, so the user code is sent instead.
			if(user.getKeysn()!=null && !"".equals(user.getKeysn())){
				httpClient.set("KEYSN", user.getKeysn());
			}else{
				httpClient.set("USERCODE", user.getUsercode());
			}
			if(!httpClient.send()){
				throw new RuntimeException("连接签章服务器签名异常:"+httpClient.getError());
			}else{
				//服务器返回数据
				return httpClient.get("SIGNRESULT");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 从签名服务器获取证书数据
	 * @param url  签名服务器地址
	 * @param keySN  签章钥匙
	 * @return 证书数据
	 */
	@Deprecated
	public static String getCertFromISignatureServer(String url, String keySN){
		DbStepHttp httpClient = new DbStepHttp(url);
		try {
			httpClient.set("OPTION", "SIGNCONTEXT");  
			// Uses the same OPTION as signing, but CERTTEXT carries a literal marker instead of
			// data, and the reply is read from CERTCONTEXT.
			httpClient.set("CERTTEXT", "CERTTEXT");
			httpClient.set("RSAORSM2", "SM2"); 
			httpClient.set("KEYSN", keySN);
			if(!httpClient.send()){
				throw new RuntimeException("连接签章服务器获取证书异常："+httpClient.getError());
			}else{
				//服务器返回数据
				return httpClient.get("CERTCONTEXT");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * 从签名服务器获取证书数据
	 * @param url  签名服务器地址
	 * @param user  签章用户
	 * @return 证书数据
	 */
	public static String getCertFromISignatureServer(String url, User user){
		DbStepHttp httpClient = new DbStepHttp(url);
		try {
			httpClient.set("OPTION", "SIGNCONTEXT");  
			httpClient.set("CERTTEXT", "CERTTEXT");
			httpClient.set("RSAORSM2", "SM2");
			if(user.getKeysn()!=null && !"".equals(user.getKeysn())){
				httpClient.set("KEYSN", user.getKeysn());
			}else{
				httpClient.set("USERCODE", user.getUsercode());
			}
			if(!httpClient.send()){
				throw new RuntimeException("连接签章服务器获取证书异常："+httpClient.getError());
			}else{
				//服务器返回数据
				return httpClient.get("CERTCONTEXT");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
