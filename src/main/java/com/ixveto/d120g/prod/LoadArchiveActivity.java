/*
 * Launch activity that makes sure the expansion file for the current version code exists on
 * external storage and matches an MD5 and a byte size from string resources, and then starts
 * UnityPlayerNativeActivity. After the storage permissions are granted on API 23 and above,
 * LoadobbOnCreate prepares the folder and an empty file, builds the Handler, and calls
 * downloadObbUpdate, which fills in the remote path, hash and size and posts the first tag. The
 * Handler dispatches string tags on the UI thread: verify, re-verify after a download, ask again
 * after a failure, or wait for the file and launch. Downloads run on a worker thread. They resume
 * with an HTTP Range request when a probe gets a 206 answer, and otherwise fall back to a full
 * GET. An AsyncTask shows m_cur/m_max until m_taskCancel is set.
 */
package com.ixveto.d120g.prod;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welsatix.soklib.HashFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LoadArchiveActivity extends Activity
{    	
    private Dialog m_askDialog;		
    private ProgressDialog m_pDialog;
    private Dialog m_hintDialog;
    private ProgressBar m_cProgress;
    private TextView m_cProgressText;
    /**
     * This is the progress unit, and twice its value (4096 bytes) is the read buffer size.
     * Progress counts 2048-byte blocks, so a 10,000,000-byte file gives a maximum of 4882.
     */
    private final int SIZE_K = 2048;
    /**
     * downloadObbUpdate replaces this default with the cdn_url resource before any request is
     * made.
     */
    private static String CDN_URL = "http://203.0.113.10/mu/";
	/**
	 * m_max and m_cur are written by the download thread and read by the AsyncTask to show
	 * "cur/max".
	 */
	private int m_max;
	private int m_cur;
	private String m_obbLocalPath;
	private String m_obbRemotePath;
	private String m_obbFileName;
	private String m_obbMd5;
	private int m_obbSize;
	/**
	 * Set once the file is accepted, or just before launch; this ends the AsyncTask's refresh
	 * loop.
	 */
	private boolean m_taskCancel;
	private Handler mHandler;
	/**
	 * These tags travel in Message.obj and are matched with equals in handleMessage.
	 */
	private final String TASK_DOWNLOAD_OBB = "task_download_obb";
	private final String TASK_COMPLETE_CHECK = "task_complete_check";
	private final String TASK_FAIL_CHECK = "task_fail_check";
	private final String TASK_NOTI_UNITY = "task_noti_unity";
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	CrashHandler.getInstance().init();
        setContentView(R.layout.progressdialog_layout);
    	
    	// On API 23 and above, the obb work waits for onRequestPermissionsResult; on older
    	// versions the permissions come with the install, so the work starts at once.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    		ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"}, 100);
    	} else {
    		LoadobbOnCreate();
    	}
    }
    
    @Override
    @SuppressLint("Override")
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode){
            case 100:
                // An empty result array, as when the request is cancelled, ends the activity;
                // otherwise the two grant entries are read in the order the permissions were
                // requested.
                if (grantResults.length <= 0
                        || ((grantResults[0] != PackageManager.PERMISSION_GRANTED) && grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                    //无权限
                    finish();
                }else{
                    LoadobbOnCreate();
                }
                break;
            default:
        }
    }
    
    /**
     * Creating an empty file up front means later code can always treat the file's length as the
     * number of bytes already downloaded.
     */
    private void LoadobbOnCreate() {
        String path = Environment.getExternalStorageDirectory().getPath();
        m_obbFileName = getObbFileName();
        String obb_folder_path = path + "/Android/obb/" + getPackageName()+"/";
        m_obbLocalPath = obb_folder_path+m_obbFileName;
        File f_obb_folder = new File(obb_folder_path);
        if(!f_obb_folder.exists()){
	        try {
	        	f_obb_folder.mkdirs();				
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        File f_obb = new File(m_obbLocalPath);
        if(!f_obb.exists()){
	        try {
	        	f_obb.createNewFile();				
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
        // The Handler must exist before downloadObbUpdate posts its first tag, because postMessage
        // calls mHandler without a null check.
        initHandler();
        downloadObbUpdate();
    }
    
    @SuppressLint("HandlerLeak")
	private void initHandler() {
    	// Created on the main thread, this Handler is bound to the main looper, so every tag is
    	// handled on the UI thread whichever thread posted it.
    	mHandler = new Handler()
        { 
            @Override
            public void handleMessage(Message msg) 
            {
            	String tag = (String)msg.obj;
            	if(tag.equals(TASK_DOWNLOAD_OBB)){
                	verifyObbFile(m_obbLocalPath, m_obbMd5, m_obbSize);
            	}else if(tag.equals(TASK_COMPLETE_CHECK)){
            		completeCheck();
            	}else if(tag.equals(TASK_FAIL_CHECK)){
            		failCheck();
            	}else if(tag.equals(TASK_NOTI_UNITY)){
            		// Polls once a second on its own thread so the UI thread is not blocked; an
            		// interrupted sleep is only printed and the loop goes on.
            		new Thread("th_noti_unity"){
                		@Override
                		public void run(){
                			// wait until the obb file is present and readable
                			while(true){
	                			try {
									Thread.sleep(1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
	                        	File obb_file = new File(m_obbLocalPath);
	                        	boolean exist = obb_file.exists();
	                        	boolean readable = obb_file.canRead();
	                        	if(exist&&readable){
	                        		break;
	                    		}
                			}
                			m_taskCancel = true;
                			
                			Intent intent = new Intent();
                        	intent.setClass(LoadArchiveActivity.this, UnityPlayerNativeActivity.class);
                    		startActivity(intent);

                    		// Finishing removes this loader from the back stack, so the user does
                    		// not return to it from the game.
                    		finish();
                		}
                	}.start();
            	}
            }
        };
	}
    
    /**
     * Progress is shown through the customProgress and progressDisplay views of the layout. Each
     * call starts another refresh task.
     */
    private void initProgressDialog(int title_res_id,int msg_res_id) {
		m_pDialog = new ProgressDialog(this);
		m_pDialog.setTitle(this.getString(title_res_id));
		m_pDialog.setMessage(this.getString(msg_res_id));
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		m_pDialog.setCanceledOnTouchOutside(false);
		m_pDialog.setCancelable(false);
		
		m_cProgress = (ProgressBar)findViewById(R.id.customProgress);
		m_cProgressText = (TextView) findViewById(R.id.progressDisplay);
		ShowCustomProgressBarAsyncTask asy = new ShowCustomProgressBarAsyncTask();
		asy.execute();
	}

	/**
	 * Compares the required bytes with the free space on external storage. getAvailableBytes
	 * exists only from API 18; the older path casts to long before multiplying, because, for
	 * example, 1,000,000 blocks of 4096 bytes would overflow an int.
	 */
	@SuppressLint("NewApi") private boolean sizeCheck(int size) {
		String path = Environment.getExternalStorageDirectory().getPath();
		StatFs st = new StatFs(path);	
		long avaSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			avaSize = st.getAvailableBytes();
    	}else{
    		avaSize = (long) st.getAvailableBlocks() * st.getBlockSize();
    	}
		if(size <= avaSize)
		{
			return true;
		}
		return false;
	}
	
	public void downloadObbUpdate() 
    {    	
		// The remote path is this base plus the file name with no separator added, so the resource
		// value must end with the path separator.
		CDN_URL = this.getString(R.string.cdn_url);
		String path = Environment.getExternalStorageDirectory().getPath();
        m_obbFileName = getObbFileName();
        m_obbLocalPath = path + "/Android/obb/" + getPackageName()+"/"+m_obbFileName;
        m_obbRemotePath = CDN_URL + m_obbFileName;
        m_obbMd5 = this.getString(R.string.obb_md5_code);
        // parseInt throws NumberFormatException if the resource is not a decimal integer, and
        // nothing here catches it.
        m_obbSize = Integer.parseInt(this.getString(R.string.obb_md5_size));
        checkAndCreateDir(path+"/Android/obb/" + getPackageName());
        // The tag is handled after onCreate returns, so the hint dialog below is already showing
        // while the hash is computed; verifyObbFile dismisses it.
        this.postMessage(TASK_DOWNLOAD_OBB);
        initHintDialog(R.string.obb_md5_check);
    }
    

	/**
	 * If the MD5 matches, the game is launched. On a mismatch, a file shorter than the expected
	 * size is resumed without asking, and a file of full size or larger is deleted, recreated
	 * empty and offered again. A missing file is created empty and offered. Example: with 300 MB
	 * expected and 120 MB present, the download resumes from 120 MB.
	 */
	private void verifyObbFile(String path,String md5,int size) {
		File file = new File(path);
		if (file.exists()) {
            if(checkMD5(path, md5)){
            	if(null != m_hintDialog)
            	{
            		this.m_hintDialog.dismiss();
            	}
            	m_taskCancel = true;
            	postMessage(TASK_NOTI_UNITY);
            }
        	else{
        		if(null != m_hintDialog)
            	{
            		this.m_hintDialog.dismiss();
            	}
        		int loaded_len = (int)file.length();
        		if(loaded_len<size){
        			downloadObb();
        		}else{
        			try {   
            			file.delete();   
            		} catch (Exception e) {   
            			e.printStackTrace();   
            		}   
            		// 重新设立
            		try {
            			file.createNewFile();
            		} catch (IOException e) {
            			e.printStackTrace();
            		}
        			// The file is empty again at this point, so a download started from this
        			// dialog begins at offset 0.
        			askObbDownload(R.string.obb_md5_verify_failed);
        		}        		
        	}
        }
		else
		{
			// 重新设立
    		try {
    			file.createNewFile();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
			askObbDownload(R.string.obb_ask_title);
			
		} 
	}
	private void initHintDialog(int dialogTitleRes) {
		
		m_hintDialog = new AlertDialog.Builder(this)
	    .setTitle(this.getString(dialogTitleRes))
	    .setMessage(this.getString(R.string.obb_ask_msg))
	    .setPositiveButton(this.getString(R.string.obb_ask_dl), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {	    
	        	m_hintDialog.dismiss();
	        }
	    }).create();
		m_hintDialog.setCanceledOnTouchOutside(false);
		m_hintDialog.setCancelable(false);
		m_hintDialog.show();
	}

	/**
	 * mkdir creates only the last level; the parent folders were created earlier by mkdirs in
	 * LoadobbOnCreate.
	 */
	private void checkAndCreateDir(String string) {
		File file = new File(string);
        if(!file.exists()){   
            file.mkdir();  
        }
	}

	/**
	 * The name has the form main.<versionCode>.<package>.obb; for example, version code 12 gives
	 * main.12.com.ixveto.d120g.prod.obb.
	 */
	private String getObbFileName() {
    	String pack_name = getPackageName();
    	PackageInfo pi = null;
    	try {
			pi=getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	int versionCode = pi.versionCode;
    	return "main."+versionCode+"."+pack_name+".obb";
	}
	
	/**
	 * If hashing throws, down_md5 stays null and equalsIgnoreCase returns false, so the file
	 * counts as a mismatch. Letter case of the hex digits does not matter.
	 */
	private boolean checkMD5(String local_file_path, String match_md5) {
		String down_md5 = null;
	    try {
			down_md5 = HashFile.getHash(local_file_path, "MD5");
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return match_md5.equalsIgnoreCase(down_md5);
	}
	
	/**
	 * The space check changes only the message text; the download button is offered either way.
	 * The other button just closes the dialog and posts nothing.
	 */
	private void askObbDownload(int dialogTitleRes){
		boolean sizecheck = LoadArchiveActivity.this.sizeCheck(m_obbSize);
		String dialogmsg;
		if(!sizecheck)
		{
			dialogmsg = getString(R.string.obb_ask_size);
		}else{
			dialogmsg = getString(R.string.obb_ask_msg);
		}
		m_askDialog = new AlertDialog.Builder(LoadArchiveActivity.this)
	    .setTitle(this.getString(dialogTitleRes))
	    .setMessage(dialogmsg)
	    .setPositiveButton(LoadArchiveActivity.this.getString(R.string.obb_ask_dl), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {	    
	        	LoadArchiveActivity.this.downloadObb();
	        	m_askDialog.dismiss();
	        }
	    }).setNegativeButton(LoadArchiveActivity.this.getString(R.string.obb_ask_jump), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	m_askDialog.dismiss();
	        }
	    }).create();
		m_askDialog.setCanceledOnTouchOutside(false);
		m_askDialog.setCancelable(false);
		m_askDialog.show();
	}
	
	/**
	 * Network I/O goes to a worker thread because Android rejects network calls on the main
	 * thread.
	 */
	public void downloadObb() 
    {
		this.initProgressDialog(R.string.obb_progress_title,R.string.obb_progress_message);
		new Thread("th_downloadObb"){
    		@Override
    		public void run(){
    			rangeDownloadObb();
    		}
    	}.start();
    }
	
	/**
	 * Used when the server does not honour Range: the file is overwritten from the start. Progress
	 * is scaled from Content-Length in 2048-byte blocks and stays unchanged when the length is
	 * unknown.
	 */
	private void directDownloadObb() {
		HttpClient client = new DefaultHttpClient();  
        // 传入obb文件的URL地址  
        HttpGet get = new HttpGet(m_obbRemotePath);  
        HttpResponse response;  
        try {  
            response = client.execute(get);  
            HttpEntity entity = response.getEntity();  
            long length = entity.getContentLength();  
            InputStream is = entity.getContent();  
            FileOutputStream fileOutputStream = null;  
            m_pDialog.setMax((int)(length/SIZE_K));
            if (is != null) {  
                File file = new File(m_obbLocalPath);
                fileOutputStream = new FileOutputStream(file);  
                byte[] buf = new byte[SIZE_K*2];  
                int ch = -1;  
                int count = 0;  
                while ((ch = is.read(buf)) != -1) {  
                    fileOutputStream.write(buf, 0, ch);  
                    count += ch;  
                    if (length > 0 && (count/SIZE_K) > 0) {     
                        m_pDialog.setProgress(count/SIZE_K);
                    }  
                }  
            }    
            fileOutputStream.flush();  
            if (fileOutputStream != null) {  
                fileOutputStream.close();  
            }  
            this.postMessage(TASK_COMPLETE_CHECK);
        } catch (ClientProtocolException e) {  
            e.printStackTrace();  
            this.postMessage(TASK_FAIL_CHECK);
        } catch (IOException e) {  
            e.printStackTrace();  
            this.postMessage(TASK_FAIL_CHECK);
        }
	}
	
	/**
	 * Also called directly from rangeDownloadObb when the file is already full size, and in that
	 * case it runs on the worker thread.
	 */
	private void completeCheck() {
		m_pDialog.dismiss();
    	verifyObbFile(m_obbLocalPath, m_obbMd5, m_obbSize);
	}
	
	private void failCheck() {
		askObbDownload(R.string.obb_dl_failed);
	}

	/**
	 * If the file already has the expected length, it goes straight to verification. Otherwise a
	 * probe asks for a two-byte range, and only a 206 answer with data leads to a resumed
	 * download.
	 */
	private void rangeDownloadObb() {
		byte[] buf = new byte[SIZE_K*2];
		File file = new File(m_obbLocalPath);
		boolean task_success = false;
		long curLen = file.length();
		if(curLen == m_obbSize){
			completeCheck();
		}else{
			m_cProgress.setMax(m_obbSize/SIZE_K);
			m_max = m_obbSize/SIZE_K;

			int curPos = (int)curLen;
			try {
				URL url = new URL(m_obbRemotePath);
				URLConnection con = url.openConnection();
				con.setAllowUserInteraction(true);
				con.setRequestProperty("connection", "close");
				// Reading up to 1024 bytes only confirms that some content arrived; line_len stays
				// 0 if the read throws.
				con.setRequestProperty("RANGE", "bytes=2-3");
				con.setConnectTimeout(60000);
				int line_len = 0;
				try {
					InputStream is = con.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
					line_len = bis.read(buf,0,1024);
					bis.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// 所谓直接下载obb即 响应不支持断点续传时的下载方式 (no 206 answer to the probe's range)
				if (line_len>0 && ((HttpURLConnection) con).getResponseCode() == HttpURLConnection.HTTP_PARTIAL){
					URL url2 = new URL(m_obbRemotePath);
					con = url2.openConnection();
					con.setAllowUserInteraction(true);
					// Example: with 120,000,000 bytes on disk, this asks for
					// bytes=120000000-<size>, and the seek below appends from that offset.
					con.setRequestProperty("RANGE", "bytes="+curPos+"-"+m_obbSize);

					if(!file.exists()){
						file.createNewFile();
					}
					RandomAccessFile fos = new RandomAccessFile(file, "rw");
					fos.seek(curPos);
					BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
					int len = 0;
					// The loop stops at the expected size even if the server sends more, and also
					// stops at end of stream.
					while (curPos < m_obbSize) {
						len = bis.read(buf,0,SIZE_K*2);
						if(len != -1){
							if(len > 0) {
								if(curPos/SIZE_K>0) {
									m_cur = curPos/SIZE_K;
								}
								// Progress is counted in 2048-byte blocks; m_cur changes only once
								// the first full block is passed.
								m_cProgress.setProgress(curPos/SIZE_K);
							}
							fos.write(buf, 0, len);
							curPos += len;
							if (curPos >= m_obbSize) {
								break;
							}
						}else {
							break;
						}
					}
					bis.close();
					fos.close();
					task_success = true;
				} else{
					directDownloadObb();
					return;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Any exception leaves task_success false, so the failure tag leads to askObbDownload
			// with the download-failed title.
			if(task_success) {
				this.postMessage(TASK_COMPLETE_CHECK);
			} else{
				this.postMessage(TASK_FAIL_CHECK);
			}
		}
	}
	
	private void postMessage(String tag)
	{
		// Message.obtain reuses a pooled message; the handler reads only its obj tag.
		Message msg = Message.obtain();
		msg.obj = tag;
		mHandler.sendMessage(msg);
	}
	    
    /**
     * myProgress never changes, so the loop ends only when m_taskCancel is set, refreshing the
     * text every 300 ms.
     */
    public class ShowCustomProgressBarAsyncTask extends AsyncTask<Void, Integer, Void> 
    {
        int myProgress;
        
        @Override 
        protected void onPreExecute()
        {
            myProgress = 0;
        } 
    	@Override 
    	protected Void doInBackground(Void... arg0){
        	while(myProgress < 100 && !m_taskCancel){
        		publishProgress(myProgress); 
        		SystemClock.sleep(300); 
        	}
        	return null;
        } 
    	
    	@Override 
    	protected void onProgressUpdate(Integer... values) 
    	{ 
    		// Shows block counts, for example "1200/4882", not a percentage.
    		m_cProgressText.setText(new StringBuilder().append(m_cur).append("/").append(m_max).toString());
    	} 
    	
    	@Override 
    	protected void onPostExecute(Void result) 
    	{ 
    	}
    }
}
