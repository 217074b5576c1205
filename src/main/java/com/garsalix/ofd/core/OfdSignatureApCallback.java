/*
 * Abstract one-method callback whose execute may pass I/O, dom4j parsing or zip4j errors up to its
 * caller.
 */
package com.garsalix.ofd.core;

import java.io.IOException;

import net.lingala.zip4j.exception.ZipException;

import org.dom4j.DocumentException;

/**
 * 执行回调
 */
public abstract class OfdSignatureApCallback {

	public abstract void execute() throws IOException, DocumentException, ZipException;
}
