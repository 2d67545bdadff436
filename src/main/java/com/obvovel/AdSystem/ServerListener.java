/*
 * Callbacks for server requests and file downloads, each tagged with the caller's request id.
 */
package com.obvovel.AdSystem;

public interface ServerListener 
{
	public void DownloadFailed(int id,String error);
	public void DownloadProgress(int id,int progress);
	public void DownloadCompleted(int id,String path);
	void ServerFail(int id, Exception ex);
	void ServerResponce(int id, String value) ;
}
