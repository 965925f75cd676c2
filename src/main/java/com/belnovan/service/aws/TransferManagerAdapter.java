/*
 * Wraps an S3 TransferManager to upload local files to, and download files from, one fixed bucket,
 * blocking the calling thread until each transfer ends. An upload stores the file under its bare
 * file name, reports percentage progress, and passes the resulting key to the callback. A download
 * writes to a path that AppSettings derives from the key and reports success as a boolean.
 */
package com.belnovan.service.aws;

import android.os.RemoteException;

import com.amazonaws.services.s3.model.ProgressEvent;
import com.amazonaws.services.s3.model.ProgressListener;
import com.amazonaws.services.s3.transfer.Download;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.Upload;
import com.amazonaws.services.s3.transfer.model.UploadResult;
import com.belnovan.config.AppSettings;
import com.belnovan.event.IBooleanCallBack;
import com.belnovan.event.IUploadCallBack;
import com.belnovan.util.UtilFuncs;

import java.io.File;
import java.io.IOException;

/**
 * a wrapper for transferManager
 *
 */
public class TransferManagerAdapter {
	private final String FAMILY_BOOK_BUCKET = "belnovan";
	private TransferManager mTransferManager;

	public TransferManagerAdapter(TransferManager transferManager) {
		mTransferManager = transferManager;
	}

	/**
	 * Returns without any callback when the path is empty, the manager is null or the file is
	 * missing. With a null callback the upload starts but is not waited on. Files with the same
	 * name map to the same key.
	 */
	public void uploadFile(String filePath, final IUploadCallBack callBack)
			throws RemoteException {
		if (UtilFuncs.isStrNullOrEmpty(filePath) || mTransferManager == null)
			return;

		File file = new File(filePath);
		if (!file.exists())
			return;
		Upload upload = mTransferManager.upload(FAMILY_BOOK_BUCKET,
				file.getName(), file);
		long len = file.length();
		if (callBack != null) {
			upload.addProgressListener(new ProgressListener() {
				// each event gives the bytes sent since the one before it
				private long transferred = 0;

				public void progressChanged(ProgressEvent progressEvent) {
					transferred += progressEvent.getBytesTransfered();
					// Percent of the length read before the upload started; for example, 500 of
					// 2000 bytes gives 25.
					int progress = (int) (transferred * 100 / len);
					try {
						callBack.onProgressUpdate(progress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			try {
				// Blocks until the upload completes. On interruption the trace is printed and
				// onPostExecute is not called.
				UploadResult result = upload.waitForUploadResult();
				callBack.onPostExecute(result.getKey());
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * An existing file at the target path is deleted and recreated empty before downloading. IO or
	 * interruption errors report false. An empty key or a null manager reports false before the
	 * disk is touched.
	 */
	public void downloadFile(String urlKey, IBooleanCallBack callBack)
			throws RemoteException {
		if (UtilFuncs.isStrNullOrEmpty(urlKey) || mTransferManager == null) {
			callBack.onPostExecute(false);
			return;
		}

		String filePath = AppSettings.getInstance().getPicFilePathByUrlKey(
				urlKey);
		File file = new File(filePath);
		if (file.exists()) {
			file.delete();
		}
		try {
			file.createNewFile();
			Download download = mTransferManager.download(FAMILY_BOOK_BUCKET,
					urlKey, file);
			download.waitForCompletion();
			callBack.onPostExecute(true);
			return;
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
		callBack.onPostExecute(false);

	}
}
