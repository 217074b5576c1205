package com.garsalix.kgcore;

/**
 * Callback taking a LogEntity to be saved; implementers choose the storage.
 */
public interface SaveLogListener {
	void saveLog(LogEntity logEntity);
}
