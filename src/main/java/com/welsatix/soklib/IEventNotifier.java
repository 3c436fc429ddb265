/*
 * Callbacks through which a download reports progress, completion and failure codes.
 */
package com.welsatix.soklib;

public interface IEventNotifier {
	public abstract void notifyProgress(int currentSize,int totalSize);
	public abstract void notifyComplete(String source);
	public abstract void notifyFailed(int err,String errDesp);
}
