/*
 * Downloads a URL to a file on a new background thread per call, reporting through IEventNotifier.
 * Progress is reported after each chunk, completion with the tag "DownloadPlanB", and failure with
 * a code: the HTTP status for non-200, -1 for an unknown or zero length, -2 for protocol errors,
 * -3 for I/O errors and -4 for anything else. All callbacks run on the download thread, so
 * receivers must switch threads for UI work. getInstance lazily creates one shared instance.
 */
package com.welsatix.soklib;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 通过http请求，下载保存文件
 */
public class DownloadPlanB {

	private static final String THREAD_NAME = "th_side_download";
	
	private static DownloadPlanB m_ins = null;
	
	private DownloadPlanB(){
		
	}
	
	public static DownloadPlanB getInstance(){
		if(m_ins == null){
			m_ins = new DownloadPlanB();
		}
		return m_ins;
	}
	
	public void download(final String url,final String savePath,final IEventNotifier notif){
		
		new Thread(THREAD_NAME){
			public void run(){
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				try {
					HttpResponse response = client.execute(get);
					int scode = response.getStatusLine().getStatusCode();
					if(scode != HttpStatus.SC_OK){
						notif.notifyFailed(scode, response.getStatusLine().getReasonPhrase());
					}else{
						HttpEntity entity = response.getEntity();
						long length = entity.getContentLength();
						// getContentLength returns -1 when the server sends no length, so such
						// responses are reported as failure code -1 even when a body exists.
						if(length <= 0){
							notif.notifyFailed(-1, " 404 not found");
						}else{
							// notifyProgress takes ints, so the total is cast; lengths above
							// Integer.MAX_VALUE do not fit.
							int ilen = (int)length;
							InputStream inStream = entity.getContent();
							FileOutputStream outStream = null;
							if (inStream != null) {
									File  fl = new File(savePath);
									outStream = new FileOutputStream(fl);
									// Reads are 4 KB at most. A 10000-byte body read in full
									// chunks reports counts 4096, 8192 and 10000 against a total
									// of 10000.
									byte[] buf = new byte[1024*4];
									int ch = -1;  
									int count = 0;  
									while ((ch = inStream.read(buf)) != -1) {  
									  outStream.write(buf, 0, ch);  
									  count += ch;  
									   if (length > 0) {  
									     notif.notifyProgress(count, ilen); 
									   }  
									}       
									inStream.close();
								
							}
							
							outStream.flush(); 
							if (outStream != null) {  
							    outStream.close();  
							} 
							notif.notifyComplete("DownloadPlanB");
						}
					}
				} catch (ClientProtocolException e) {
					notif.notifyFailed(-2, " protocol exception:"+e.getMessage());
					e.printStackTrace();
				} catch (IOException e) {
					notif.notifyFailed(-3, " io exception:"+e.getMessage());
					e.printStackTrace();
				}
				catch (Exception e) {
					notif.notifyFailed(-4, " exception:"+e.getMessage());
					e.printStackTrace();
				}
			}
		}.start();
	}
	
}
