/*
 * Stand-in for the maker's SES library (GM/T 0031 v2 / GB/T 38540 v4 seal signatures),
 * written for this project from the way its callers use it.
 */
package com.kinggrid.gm.ses;

/**
 * Layout of an SES_Signature: v2 is GM/T 0031, v4 is GB/T 38540.
 */
public enum SesVersion {
	v2, v4
}
