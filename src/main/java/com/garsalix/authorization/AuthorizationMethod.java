package com.garsalix.authorization;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注需要授权检查的方法，由KGFacadeCglib拦截
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface AuthorizationMethod {

	/** true：未授权时抛出异常；false：未授权时不执行方法 */
	boolean authEx();
}
