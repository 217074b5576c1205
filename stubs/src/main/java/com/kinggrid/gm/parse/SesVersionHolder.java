/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.parse;

import com.kinggrid.gm.ses.SesVersion;

/**
 * The result of {@link VersionParser#parseSesSignatureVersion(byte[])}: the layout found and the
 * parsed signature (a {@link com.kinggrid.gm.ses.v2.SesSignatureV2} for v2, a
 * {@link com.kinggrid.gm.ses.v4.SesSignature} for v4). Both are null when the data is neither.
 */
public class SesVersionHolder {

	private final SesVersion version;
	private final Object signature;

	SesVersionHolder(SesVersion version, Object signature) {
		this.version = version;
		this.signature = signature;
	}

	public SesVersion getVersion() {
		return version;
	}

	public Object signatureObject() {
		return signature;
	}
}
