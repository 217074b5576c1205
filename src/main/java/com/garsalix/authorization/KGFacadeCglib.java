/*
 * Builds CGLIB subclass proxies whose calls all pass through intercept, where methods carrying
 * AuthorizationMethod are checked with KGLicense before the superclass code runs and other methods
 * run directly. The heap counter means only the outermost annotated call on one interceptor is
 * checked; annotated calls made inside it run unchecked.
 */
package com.garsalix.authorization;

import java.lang.reflect.Method;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

public class KGFacadeCglib implements MethodInterceptor{

	private String clazzName;
	
	/**
	 * Nesting depth of checked calls on this interceptor; zero means no checked call is in
	 * progress.
	 */
	private int heap;
	
	/**
	 * Each call makes a new interceptor, so every proxy has its own counter and the proxied class
	 * name used for lookup.
	 */
	private static Enhancer createEnharcer(Class<?> clazz){
		KGFacadeCglib cglib = new KGFacadeCglib();
		cglib.setClazzName(clazz.getName());
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(clazz);
		enhancer.setCallback(cglib);
		return enhancer;
	}
	
	public static Object getInstance(Class<?> clazz){
		return createEnharcer(clazz).create();
	}
	
    public static Object getInstance(Class<?> clazz, Class<?>[] argumentTypes, Object[] arguments){
		return createEnharcer(clazz).create(argumentTypes, arguments);
	}
	
	public Object intercept(Object obj, Method method, Object[] args, MethodProxy methodproxy) throws Throwable {
		
		AuthorizationMethod authorization = method.getAnnotation(AuthorizationMethod.class);
		Object retObj = null;
		if(authorization != null && heap == 0){
			try{
				heap++;
				boolean auth = authorization.authEx();
				System.out.print(clazzName + method.getName() + authorization + auth);
				if(auth){
					KGLicense.authorization(clazzName, method.getName());
					retObj = methodproxy.invokeSuper(obj, args);
				}else{
					// If the class and method are not listed, the method body is skipped and null
					// is returned.
					if(KGLicense.authorizationNoEx(clazzName, method.getName()))
						retObj = methodproxy.invokeSuper(obj, args);
				}
			}finally{
				heap--;
			}
			
		}else{
			retObj = methodproxy.invokeSuper(obj, args);
		}
		
		return retObj;
	}

	public String getClazzName() {
		return clazzName;
	}

	public void setClazzName(String clazzName) {
		this.clazzName = clazzName;
	}

}
