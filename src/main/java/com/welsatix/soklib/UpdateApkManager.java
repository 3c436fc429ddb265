/*
 * Offers an app update and, when the user accepts, downloads the package to external storage,
 * checks its MD5 and hands it to the system installer. downloadApkUpdate stores the target and
 * shows the ask dialog; confirming opens the URL in a viewer or calls downloadApk, which reuses a
 * complete local file or starts a background thread. That thread tries a resumable ranged
 * download, falls back to a full one, then posts installApk to the main thread; a failed transfer
 * asks again. All steps share the m_ fields, and m_pDialog exists only after downloadApk has run.
 */
package com.welsatix.soklib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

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

public class UpdateApkManager {

	private String m_url;
	private String m_fileName;
	private String m_needMD5;
	/**
	 * Expected byte count of the package; it drives the free-space check, the complete-file test,
	 * the range end and the progress maximum.
	 */
	private int m_needSize;
	/**
	 * True downloads inside the app; false only opens m_url in an external viewer.
	 */
	private boolean m_dlOrJump;

	private ProgressDialog m_pDialog;
	private Dialog m_askDialog;
	private Context m_context;
	/**
	 * Progress is counted in KiB: a 5,242,880-byte package gives a dialog maximum of 5120.
	 */
	private final int SIZE_K = 1024;
	private String UnityReciveObject = "SDK";

	public UpdateApkManager(Context context) {
		m_context = context;
	}

	/**
	 * Builds and shows a dialog, so it must run on a thread with a Looper, normally the UI thread.
	 */
	public void downloadApkUpdate(String s_url, String s_fileName, String s_md5, int s_size,
			boolean dlOrJump) {
		m_url = s_url;
		m_fileName = s_fileName;
		m_needMD5 = s_md5;
		m_dlOrJump = dlOrJump;
		m_needSize = s_size;
		askDownload();
	}

	private void askDownload() {
		// The space result only picks the message; the download button stays available and
		// re-checks space when pressed.
		boolean isSizeOk = sizeCheck(m_needSize); // size check
		m_askDialog = new AlertDialog.Builder(m_context)
				.setTitle(m_context.getString(R.string.ask_title))
				
				//for size not enough
				.setMessage(
						isSizeOk ? m_context.getString(R.string.ask_msg)
								: m_context.getString(R.string.ask_size))
								
				.setPositiveButton(m_context.getString(R.string.ask_dl),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (!m_dlOrJump) {
									jumpToDownloadUrl(m_url);
								} else {
									// With space still short, a fresh ask dialog is built and
									// shown, and the current one is dismissed afterwards.
									if (sizeCheck(m_needSize))
										downloadApk(m_url, m_fileName,m_needMD5,true);
									else
										askDownload();
									
									m_askDialog.dismiss();
								}
							}
						})
						
				.setNegativeButton(m_context.getString(R.string.ask_jump),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								m_askDialog.dismiss();

							}
						}).create();
		// Neither touching outside nor Back closes the dialog, so only the two buttons end it.
		m_askDialog.setCanceledOnTouchOutside(false);
		m_askDialog.setCancelable(false);
		m_askDialog.show();

	}

	// method for download
	public void downloadApk(String s_url, String s_fileName, String s_md5, boolean finalDownload) {
		initProgressDialog();
		m_url = s_url;
		m_fileName = s_fileName;
		m_needMD5 = s_md5;
		m_pDialog.show();
		String localPath = Environment.getExternalStorageDirectory().getPath();

		final File apkFile = new File(localPath, m_fileName);
		// A local file of exactly the expected size skips the network and goes straight to
		// verification on the calling thread.
		if (apkFile.exists()
				&& (apkFile.length() == m_needSize)) {
			// install apk
			installApk();
		} else {
			// The transfer runs off the main thread because Android rejects network I/O there.
			new Thread("downThread") {
				public void run() {
					rangeDownload();
				}
			}.start();
		}
	}

	/**
	 * Fetches the whole file again and overwrites any partial copy, since FileOutputStream
	 * truncates the file.
	 */
	private void directDownload() {

		HttpClient httpclient = new DefaultHttpClient();
		HttpGet request = new HttpGet(m_url + m_fileName);
		HttpResponse response;
		try {
			response = httpclient.execute(request);
			HttpEntity responseEntity = response.getEntity();
			long totalSize = responseEntity.getContentLength();
			InputStream inputStream = null;
			FileOutputStream fos = null;
			inputStream = responseEntity.getContent();
			m_pDialog.setMax((int) (totalSize / SIZE_K));
			if (inputStream != null) {

				File fl = new File(Environment.getExternalStorageDirectory(),
						m_fileName);
				fos = new FileOutputStream(fl);
				byte[] buf = new byte[4 * SIZE_K];
				int ch = -1;
				int count = 0;
				while ((ch = inputStream.read(buf)) != -1) {
					fos.write(buf, 0, ch);
					count += ch;
					// Progress moves only when the server sent a length and at least 1 KiB has
					// arrived: 10,000 bytes read shows 9.
					if (totalSize > 0 && count / SIZE_K > 0) {
						m_pDialog.setProgress(count / SIZE_K);
					}
				}
				inputStream.close();
			}
			fos.flush();
			if (fos != null) {
				fos.close();
			}
			// Verification is posted to the main thread; transport errors route to downFailed,
			// which shows the ask dialog again.
			downCheck();// check download files if it is ok

		} catch (ClientProtocolException e) {
			e.printStackTrace();
			downFailed();
		} catch (IOException e) {
			e.printStackTrace();
			downFailed();
		}

	}

	/**
	 * Resumes a partial download by appending to the bytes already on disk, falling back to
	 * directDownload when that is not possible.
	 */
	private void rangeDownload() {
		int startPos = 0;
		byte[] buffer = new byte[4 * SIZE_K];
		String localPath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(localPath + "/" + m_fileName);
		
		if( file.length() == m_needSize) {
			downCheck();
		} else {
			
			m_pDialog.setMax(m_needSize / SIZE_K);
			// A missing file has length 0, so the download then starts from the first byte.
			startPos = (int) file.length();
			boolean isSuccess = false;

			try {
				URL url = new URL(m_url + m_fileName);
				URLConnection con = url.openConnection();
				con.setAllowUserInteraction(true);
				// Probes range support by asking for two bytes; only an HTTP 206 answer with data
				// allows resuming, anything else switches to a full download from zero.
				con.setRequestProperty("Range", "bytes=2-3");
				BufferedInputStream bis = new BufferedInputStream(con.getInputStream());
				int len = bis.read(buffer, 0, SIZE_K);
				bis.close();
				
				if (len <= 0 || ((HttpURLConnection) con).getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
					// server does not support range requests (no 206 answer to the probe)
					directDownload();
					return;
				} else {
					URL url1 = new URL(m_url + m_fileName);
					con = url1.openConnection();
					
					con.setAllowUserInteraction(true);
					// set range point
					con.setRequestProperty("Range", "bytes=" + startPos + "-"
							+ m_needSize);
					// build input and out stream
					RandomAccessFile fos = new RandomAccessFile(file, "rw");
					
					// move pointer
					fos.seek(startPos);
					bis = new BufferedInputStream(con.getInputStream());
					int currentSize = startPos;
					
					// download

					while (currentSize < m_needSize) {
						len = bis.read(buffer, 0, 4 * SIZE_K);
						if (len == -1)
							break;

	                    if (len > 0) {
	                        // send progress to ui thread
	                        if (currentSize / SIZE_K > 0) {
	                            m_pDialog.setProgress(currentSize / SIZE_K);
	                        }
	                    }

						fos.write(buffer, 0, len);
						currentSize += len;
						
						if(currentSize >= m_needSize) {
							break;
						}
					}
					
					bis.close();
					fos.close();
					isSuccess = true;
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();

			}
			
			// Any exception in the ranged path leaves isSuccess false and restarts with a full
			// download.
			if (isSuccess) {
				downCheck();
			} else {
				directDownload();
			}	
		}
	}

	// size directory check for download
	@SuppressLint("NewApi")
	private boolean sizeCheck(int needSize) {
		String localPath = Environment.getExternalStorageDirectory().getPath();
		StatFs st = new StatFs(localPath);
		long avaSpace = 0;

		// Before API 18 free bytes are blocks times block size, widened to long so that, e.g.,
		// 1,000,000 blocks of 4096 bytes do not overflow int.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
			avaSpace = st.getAvailableBytes();
		else
			avaSpace = (long) st.getAvailableBlocks() * st.getBlockSize();

		return (needSize <= avaSpace);
	}

	// called on the download thread: the check and its dialogs run on the UI thread
	private void downCheck() {
		// installApk touches dialogs and starts an activity, so it must run on the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				installApk();
			}
		});
	}

	// called on the download thread after a failed download: the ask is shown again on the UI thread
	private void downFailed() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				m_pDialog.dismiss();
				askDownload();
			}
		});
	}

	// method for install apk file
	@SuppressLint("DefaultLocale")
	private void installApk() {
		String localPath = Environment.getExternalStorageDirectory().getPath();
		final File apkFile = new File(localPath, m_fileName);
		// Without a file there is nothing to verify; the progress dialog closes and no further
		// dialog appears.
		if (!apkFile.exists()) {
			m_pDialog.dismiss();
			return;
		}

		m_pDialog.setMessage(m_context.getString(R.string.progress_end));
		// Install Apk module
		String downMD5 = null;
		try {
			downMD5 = HashFile.getHash(localPath + "/" + m_fileName, "MD5");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Comparison ignores case; a hashing error leaves downMD5 null and counts as a mismatch.
		if (downMD5 != null && downMD5.equalsIgnoreCase(m_needMD5)) {
			m_pDialog.dismiss();

			Intent it = new Intent(Intent.ACTION_VIEW);
			// A new task is needed to start the installer from a context that may not be an
			// Activity.
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			it.setDataAndType(Uri.parse("file://" + apkFile.toString()),
					"application/vnd.android.package-archive");

			m_context.startActivity(it);
			// The app process ends right after the installer is launched, so nothing after this
			// line runs.
			android.os.Process.killProcess(android.os.Process.myPid());
		} else {
			// The mismatching file is deleted so the next attempt downloads from zero instead of
			// resuming bad bytes.
			apkFile.delete();
			m_pDialog.dismiss();

			// Offers the same choices as askDownload, but with a message saying verification
			// failed.
			m_askDialog = new AlertDialog.Builder(m_context)
					.setTitle(m_context.getString(R.string.ask_title))
					.setMessage(
							m_context.getString(R.string.md5_verify_failed))
					.setPositiveButton(m_context.getString(R.string.ask_dl),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (!m_dlOrJump) {
										jumpToDownloadUrl(m_url);
									} else {
										if (sizeCheck(m_needSize))
											downloadApk(m_url, m_fileName, m_needMD5, true);
										else
											askDownload();
										m_askDialog.dismiss();
									}
								}
							})
					.setNegativeButton(m_context.getString(R.string.ask_jump),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									m_askDialog.dismiss();
								}
							}).create();
			m_askDialog.setCanceledOnTouchOutside(false);
			m_askDialog.setCancelable(false);
			m_askDialog.show();
		}
	}



	// progress dialog to dispaly downloading status
	private void initProgressDialog() {
		// A new dialog is created for each download; horizontal style shows the KiB counter, and
		// it cannot be dismissed by the user.
		m_pDialog = new ProgressDialog(m_context);
		m_pDialog.setTitle(m_context.getString(R.string.progress_title));
		m_pDialog.setMessage(m_context.getString(R.string.progress_message));
		m_pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		m_pDialog.setCanceledOnTouchOutside(false);
		m_pDialog.setCancelable(false);

	}

	// jump to download url
	private void jumpToDownloadUrl(String downloadUrl) {
		// Opens m_url itself rather than the URL plus file name; without FLAG_ACTIVITY_NEW_TASK,
		// m_context must be an Activity.
		Uri uri = Uri.parse(downloadUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		m_context.startActivity(intent);
	}

}
