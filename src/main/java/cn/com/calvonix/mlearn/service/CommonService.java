package cn.com.calvonix.mlearn.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.PowerManager;

import cn.com.calvonix.mlearn.bean.Episode;

import java.io.File;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.kymjs.kjframe.KJHttp;
import org.kymjs.kjframe.http.HttpCallBack;
import org.kymjs.kjframe.http.HttpConfig;
import org.kymjs.kjframe.utils.FileUtils;
import org.kymjs.kjframe.utils.KJLoger;

/**
 * Downloads every Episode in the "downloadList" extra. A partial wake lock is held from onCreate
 * to onDestroy, so the CPU stays awake while intents are handled and their downloads run.
 */
public class CommonService extends IntentService {

	private PowerManager.WakeLock wakeLock = null;
	private final KJHttp kjh;
	private boolean downloading=false;
	/** One permit for each download that has finished, whether or not it succeeded. */
	private final Semaphore finished = new Semaphore(0);
	
	public CommonService() {
		super("CommonService");
		
		HttpConfig config = new HttpConfig();
		config.cacheTime = 0;
		kjh = new KJHttp(config);
	}

	/*
	 * 注意：直觉会认为该方法内的代码和onCreate内的代码是处在同一线程内，
	 * 但实际上这里并不是主线程，而是一个工作线程(名字叫“IntentService[CommonService]”).
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		long id = Thread.currentThread().getId();
		KJLoger.log("onHandleIntent intent所用的线程的ID:", "------>" + id);

		// Episodes are handed to downLoad one at a time, in list order, on the worker thread, which
		// then waits for all of them to finish, so the service and its wake lock last until then.
		List<Episode> resultList = (List<Episode>)  intent.getSerializableExtra("downloadList");
		KJLoger.log("onHandleIntent:", "您选择了："+resultList.size());
		for ( int i = 0 ; i < resultList.size();i++){
			Episode e=resultList.get(i);
			downLoad(e);
		}
		finished.acquireUninterruptibly(resultList.size());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		long id = Thread.currentThread().getId();
		KJLoger.log("Service所在线程的ID:", "------>" + id);
		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, CommonService.class.getName());
		wakeLock.acquire();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	public void downLoad(Episode episode){
		System.out.println("key= " + episode.getEpisode_id() + " and value= "+ episode.getPlay_url());
		String saveFile=getSaveFile(episode);
		
		// An existing file with the same name is deleted first, so a repeat download replaces it.
		File tempFile=new File(saveFile);
		if(tempFile.exists()){
			tempFile.delete();
		}
		
		doDownLoading(saveFile,episode.getPlay_url());
	}

	/**
	 * The file name is the episode id plus an extension taken from content_format. "9" gives .mp4,
	 * "3" gives .pdf, and "10" or any other value gives .html. For example, id 42 with format "3"
	 * saves as mLearn/download/42.pdf. The download screen registers its task at the same path.
	 */
	public static String getSaveFile(Episode episode){
		String type=episode.getContent_format();
		File folder=FileUtils.getSaveFolder("mLearn/download");
		String saveFile=folder+File.separator+episode.getEpisode_id();
		if("9".equals(type)){
			saveFile+=".mp4";
		}else if("10".equals(type)){
			saveFile+=".html";
		}else if("3".equals(type)){
			saveFile+=".pdf";
		}else{
			saveFile+=".html";
		}
		return saveFile;
	}
	
	
	/**
	 * Returns once the request is passed to kjh.download. The callbacks log, and onFinish releases
	 * one permit of finished; no other result reaches the caller.
	 */
	public void doDownLoading(final String saveFile,String downLoadUrl) {
		kjh.download(saveFile, downLoadUrl, new HttpCallBack() {
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
				KJLoger.log("onLoading:",saveFile+ "-->count:" + count + "   current:" + current);
			}
			
			@Override
			public void onSuccess(byte[] t) {
				super.onSuccess(t);
				KJLoger.log("download onSuccess:", saveFile);
			}

			@Override
			public void onFailure(int errorNo, String strMsg) {
				super.onFailure(errorNo, strMsg);
				KJLoger.log("download errorNo:", strMsg);
			}

			@Override
			public void onFinish() {
				super.onFinish();
				KJLoger.log("download onFinish:", "onFinish");
				finished.release();
			}
		});
	}

	

}
