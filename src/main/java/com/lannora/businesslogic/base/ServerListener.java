/*
 * For each request, every listener gets RequestLoading, then one of RequestReturned or
 * RequestFailed.
 */
package com.lannora.businesslogic.base;

/**
 * Told about every request sent with ServerRequest.Send(), on the main thread.
 */
public interface ServerListener {
	void RequestReturned(ServerRequest request);

	void RequestFailed(ServerRequest request);

	void RequestLoading();
}
