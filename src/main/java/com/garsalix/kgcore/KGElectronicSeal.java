/*
 * Describes a user's electronic seal by server address, key serial, password and either a seal
 * name or a zero-based index, and fetches that seal from the seal server. getSeal asks KGHttpUtils
 * for all seals of the key serial. It then picks one by position when index is non-negative, or
 * otherwise by exact name match, and checks the password before returning it. The password is
 * checked only for CA0 servers or after forceValidatePwd has been called, so setType and
 * forceValidatePwd must run before getSeal to have any effect.
 */
package com.garsalix.kgcore;

import com.garsalix.encrypt.MD5;
import com.garsalix.exception.KGErrorPwdException;
import com.garsalix.kgcore.enmu.KGSealSourceEnum;
import com.garsalix.kgcore.enmu.KGServerTypeEnum;

import java.io.IOException;
import java.util.List;

/**
 * 电子印章
 * 
 */
public class KGElectronicSeal {

	/** 服务器地址 */
	private String url;
	/** KeySN */
	private String keySN;
	/** 服务器类型 */
	private KGServerTypeEnum type = KGServerTypeEnum.AUTO;
	/** 用户密码 */
	private String password;
	/** 是否强制验证密码 */
	private boolean forceValidatePwd = false;// 默认为false
	/** 印章名称 */
	private String signName;
	/** 印章序号，默认为-1 */
	private int index = -1;
	/**
	 * Both constructors set this to SERVER, and isSealFromServer reads it.
	 */
	private KGSealSourceEnum sealSourceEnum;

	/**
	 * 
	 * @param url 服务器地址
	 * @param keySN  key号
	 * @param password 用户密码
	 * @param signName 印章名称
	 */
	public KGElectronicSeal(String url, String keySN, String password, String signName) {
		this.url = url;
		this.keySN = keySN;
		this.password = password;
		this.signName = signName;
		// An index of -1 sends getSealfromServer down the lookup-by-name branch.
		this.index = -1;
		this.sealSourceEnum = KGSealSourceEnum.SERVER;
	}

	/**
	 * 
	 * @param url 服务器地址
	 * @param keySN  key号
	 * @param password 用户密码
	 * @param index 印章序号
	 */
	public KGElectronicSeal(String url, String keySN, String password, int index) {
		// A negative index is rejected here because -1 is reserved for name lookup; 0 selects the
		// first seal the server returns.
		if (index < 0) {
			throw new RuntimeException("印章序号不能小于0：index=" + index);
		}
		this.url = url;
		this.keySN = keySN;
		this.password = password;
		this.index = index;
		this.sealSourceEnum = KGSealSourceEnum.SERVER;
	}

	/**
	 * 获取印章
	 * 
	 * @return
	 */
	public SealInformation getSeal() throws IOException {
		return getSealfromServer();
	}

	/**
	 * 从服务器中获取印章
	 * 
	 * @return
	 */
	private SealInformation getSealfromServer() {
		KGHttpUtils http = new KGHttpUtils();
		// The seal name is passed as null, so choosing by name or by index happens locally on the
		// returned list.
		List<SealInformation> seals = http.getServerSeal(url, type, keySN, null);
		if (seals == null || seals.size() == 0) {
			throw new RuntimeException("该用户【keySN=：" + keySN + "】无印章");
		}
		if (index > -1) {// 按序号查找
			// With 3 seals, index 3 is rejected here; the valid indices run from 0 to 2.
			if (index >= seals.size()) {// 传入的印章序号大于等于印章数量
				throw new RuntimeException("该用户【keySN=" + keySN + "】只有" + seals.size() + "个印章，当前序号（index）值：" + index);
			}
			SealInformation seal = seals.get(index);
			validatePwd(seal);
			return seal;
		} else {// 按印章名称查找
			if (seals != null && seals.size() > 0) {
				for (SealInformation seal : seals) {
					String imgSignName = seal.getImgSignName();
					// The name must match exactly, case included, and the first matching seal in
					// server order wins.
					if (imgSignName != null && imgSignName.equals(this.signName)) {
						validatePwd(seal);
						return seal;
					}
				}
				throw new IllegalArgumentException(keySN + "用户没有名称为【" + this.signName + "】的印章.");
			} else {
				throw new IllegalArgumentException(keySN + "用户没有可用的印章.");
			}
		}
	}

	/**
	 * 验证用户密码
	 * 
	 * @param seal
	 */
	private void validatePwd(SealInformation seal) {
		// The check compares the seal's keyPwd, which getServerSeal fills from the user info, with
		// MD5.stringToMD5 of the supplied password in UTF-8; any mismatch throws
		// KGErrorPwdException.
		if (type == KGServerTypeEnum.CA0 || forceValidatePwd) {// CA0 需要校验密码
			String pwd = MD5.stringToMD5(password, "UTF-8");
			if (!seal.getKeyPwd().equals(pwd)) {
				throw new KGErrorPwdException("用户【"+keySN+"】密码不正确.");
			}
		}
	}

	/**
	 * 印章是否来源于服务器
	 * 
	 * @return
	 */
	public boolean isSealFromServer() {
		if (sealSourceEnum == KGSealSourceEnum.SERVER) {
			return true;
		}
		return false;
	}

	public String getUrl() {
		return url;
	}

	public boolean isForceValidatePwd() {
		return forceValidatePwd;
	}

	public void forceValidatePwd() {
		this.forceValidatePwd = true;
	}

	public KGServerTypeEnum getType() {
		return type;
	}

	public void setType(KGServerTypeEnum type) {
		this.type = type;
	}

}
