/*
 * Downloads one audio file in two stages: a background thread asks CourseService for the real
 * download address, then a Handler hands the result back to the Looper thread that built this
 * object, where FinalHttp fetches the file. Success or failure reaches the DownLoadVoiceResult set
 * through setVoiceResult, tagged with the caller's index; the listener should be set before
 * excl(), since a null listener silently drops outcomes.
 */
package com.teldaza.basehellowords.utils;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.controller.CourseService;

import java.io.File;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class DownLoadUtils {
	private String audio, destination, cpid, productId, realUrl;
	private CourseService mService;
	private int index;
	public DownLoadUtils(String audio, String destination, String cpid, int index, String productId) {
		this.audio = audio;
		this.destination = destination;
		this.cpid = cpid;
		this.index = index;
		this.productId = productId;
	}

	@SuppressLint("HandlerLeak")
	private Handler mHanlder = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (null != voiceResult) {
					voiceResult.downLoadFail(index);
			 }

				break;
			case 1:
				download();
				break;

			default:
				break;
			}

		}

	};

	public void excl() {
		getDownLoadUrl();
	}

	private void getDownLoadUrl() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				if (null == mService)
					mService = new CourseService();
				String laguage = MyApplication.getInstance().getLanguage();
				realUrl = mService.getRealDownloadUrl(
						MyApplication.getInstance().getEmail(),
						laguage.equals(Constants.LANGUAGE_CHINESE) ? "zh-hans"
								: laguage, productId, audio);
				if (null == realUrl) {
					mHanlder.sendEmptyMessage(0);
				} else {
					mHanlder.sendEmptyMessage(1);
				}
			}

		}).start();
	}

	private void download() {
		// For destination "/d/", cpid "12" and audio "a/b.mp3" this creates "/d/temp/12/a" and the
		// file becomes "/d/temp/12/a/b.mp3"; destination needs a trailing separator, and an audio
		// path without '/' makes substring throw.
		File file = new File(destination + Constants.TEMP + File.separator
				+ cpid + "/"
				+ audio.substring(0, audio.lastIndexOf("/")));
		if (!file.exists()) {
			file.mkdirs();
		}
		final File fis = new File(new File(destination + Constants.TEMP
				+ File.separator + cpid), audio);
		FinalHttp fh = new FinalHttp();
		fh.download(realUrl, fis.getAbsolutePath(),
				true, new AjaxCallBack<File>() {

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						super.onFailure(t, errorNo, strMsg);
						if (null != voiceResult) {
							voiceResult.downLoadFail(index);
					}

					}

					@Override
					public void onSuccess(File t) {
						super.onSuccess(t);
						if (null != voiceResult) {
							voiceResult.downLoadSuccess(fis.getAbsolutePath(),index);
						}
					}
				});

	}

	public DownLoadVoiceResult getVoiceResult() {
		return voiceResult;
	}

	public void setVoiceResult(DownLoadVoiceResult voiceResult) {
		this.voiceResult = voiceResult;
	}

	public interface DownLoadVoiceResult {
		public abstract void downLoadSuccess(String path,int index);

		public abstract void downLoadFail(int index);
	};

	private DownLoadVoiceResult voiceResult;
}
