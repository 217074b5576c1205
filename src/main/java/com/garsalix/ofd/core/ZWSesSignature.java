/*
 * Thin delegate to SesSignature: the to-sign data is built the same way, and getZWSesSignature
 * passes a null timestamp, so its output never carries the optional timestamp element.
 */
package com.garsalix.ofd.core;

import java.io.IOException;

import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DLSequence;

/**
 * 国办（GB/T 38540）签章数据，不带时间戳
 */
public class ZWSesSignature {

	public static DERSequence getZWToSignData(byte[] eseal, String timeInfo, byte[] dataHash, String propertyInfo) {
		return SesSignature.getToSignData(eseal, timeInfo, dataHash, propertyInfo);
	}

	public static DERSequence getZWSesSignature(DLSequence toSign, byte[] cert, byte[] signature) throws IOException {
		return SesSignature.getSesSignature(toSign, cert, signature, null);
	}
}
