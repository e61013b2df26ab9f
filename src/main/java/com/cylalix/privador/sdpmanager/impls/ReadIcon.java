/*
 * Downloads a list of icon URLs into a cache folder in parallel and signals the parser when the
 * batch ends. ReadBusiness picks a folder on external storage or in the app's files directory,
 * submits one TaskWithResult per URL to a fixed pool and records each Future in FutureContext. An
 * OutputResult thread then waits on those futures in order, shuts the pool down and calls
 * parseData(null) as the done signal. Icons already on disk are not fetched again.
 */
package com.cylalix.privador.sdpmanager.impls;

import android.content.Context;
import android.os.Environment;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.cylalix.privador.sdpmanager.interfaces.IDataParser;
import com.cylalix.privador.sdpmanager.interfaces.IReadBusiness;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.Header;

public class ReadIcon implements IReadBusiness {

	private String cache_foldername;
	private Context mContext;
	private List<String> icon_urls;
	private boolean is_sdcache;
	private String cache_path;
	private IDataParser data_parser;
	private String[] allowedTypes = { "image/png", "image/jpg" };
	private AsyncHttpClient async_client;
	private int poolSize;
	private FutureContext<String> futureContext;

	public ReadIcon(Context c, String CacheFolderName, List<String> IconUrls,
			boolean IsSdcache, IDataParser dataParser) {
		mContext = c;
		cache_foldername = CacheFolderName;
		icon_urls = IconUrls;
		is_sdcache = IsSdcache;
		this.data_parser = dataParser;
		int cpunum = Runtime.getRuntime().availableProcessors();
		// Uses one worker per available processor, so 4 cores allow 4 downloads at a time.
		poolSize = cpunum;
		futureContext = new FutureContext<String>();
	}

	public FutureContext<String> getFutureContext() {
		return futureContext;
	}

	@Override
	public void ReadBusiness() {
		// A null list does nothing, and an empty list skips the folder and pool setup; in both
		// cases parseData is never called.
		if (icon_urls == null) {
			return;
		}
		if (icon_urls.size() > 0) {
			if (is_sdcache) {
				cache_path = Environment.getExternalStorageDirectory()
						.getAbsolutePath() + "//" + cache_foldername;
			} else {
				cache_path = mContext.getFilesDir().getAbsolutePath() + "//"
						+ cache_foldername;
			}
			File cache_folder = new File(cache_path);
			if (!cache_folder.exists()) {
				cache_folder.mkdirs();
			}
			int icon_size = icon_urls.size();
			ExecutorService pool = Executors.newFixedThreadPool(poolSize);
			for (int i = 0; i < icon_size; i++) {
				Future<String> future = pool
						.submit(new TaskWithResult(icon_urls.get(i), i));
				futureContext.addFuture(future);
			}

			// 处理线程池所有任务结果输出的任务
			OutputResult output = new OutputResult();
			output.setFutureContext(getFutureContext(), data_parser);
			// The output thread needs the pool so that it can shut it down after the last future
			// finishes.
			output.executor = pool;
			Thread thread = new Thread(output);
			thread.start();
		}
	}

	public static class FutureContext<T> {
		private List<Future<T>> futureList = new ArrayList<Future<T>>();

		public void addFuture(Future<T> future) {
			futureList.add(future);
		}

		public List<Future<T>> getFutureList() {
			return futureList;
		}
	}

	public static class OutputResult implements Runnable {
		private FutureContext<String> context;
		private IDataParser dataParser;
		private ExecutorService executor;

		public void setFutureContext(FutureContext<String> context,
				IDataParser dataParser) {
			this.context = context;
			this.dataParser = dataParser;
		}

		@Override
		public void run() {
			List<Future<String>> list = context.getFutureList();
			Iterator<Future<String>> iterator = list.iterator();
			while (iterator.hasNext()) {
				outputResultFromFuture(iterator.next());
			}
			// This is reached only after every future has been waited on, so parseData(null) marks
			// the whole batch as finished.
			executor.shutdownNow();
			dataParser.parseData(null);
		}

		private void outputResultFromFuture(Future<String> future) {
			try {
				// Polls every 500 ms instead of blocking on get(). An interrupt during the sleep
				// is caught outside the loop, so waiting moves on to the next future.
				while (!future.isDone() || future.isCancelled()) {
					Thread.sleep(500);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public class TaskWithResult implements Callable<String> {
		private String icon_url;
		private int task_id;

		public TaskWithResult(String url, int task_id) {
			this.icon_url = url;
			this.task_id = task_id;
		}

		@Override
		public String call() throws Exception {
			// The client is stored on the outer instance and is created by the first task that
			// runs.
			if (async_client == null) {
				async_client = new AsyncHttpClient();
			}
			String icon_name = getFileName(icon_url);
			final String pngPath = cache_path + "//" + icon_name;
			final File pngFile = new File(pngPath);
			if (!pngFile.exists()) {
				// get() is asynchronous, so the task waits until the request has finished before
				// returning its "taskid=" result.
				final CountDownLatch done = new CountDownLatch(1);
				// onFinish runs after both success and failure, so the latch is always released. A
				// failed download leaves no file and still returns the same taskid string.
				async_client.get(icon_url, new AsyncHttpResponseHandler() {

					@Override
					protected void onSuccess(int statusCode, Header[] headers,
							byte[] binaryData, long BytesWritten) {
						super.onSuccess(statusCode, headers, binaryData,
								BytesWritten);
						FileOutputStream fos;
						try {
							fos = new FileOutputStream(pngPath);
							fos.write(binaryData);
							fos.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFinish() {
						super.onFinish();
						done.countDown();
					}
				});
				done.await();
			}
			String result = "taskid=" + task_id;
			return result;
		}
	}

	/**
	 * Builds a cache name from the parent directory and the last path segment. For "h/a/b.png",
	 * removing the last slash gives "h/ab.png", the slash found there is at index 1, characters 2
	 * to 3 give "a", and the result is "a_b.png". The input needs at least one slash.
	 */
	public static String getFileName(String str) {
		int st = str.lastIndexOf("/");
		String s = str.substring(0, st)
				+ str.substring(st + 1, str.length());
		st = s.lastIndexOf("/");
		s = s.substring(st + 1, str.lastIndexOf("/"))
				+ "_"
				+ str.substring(str.lastIndexOf("/") + 1, str.length());
		return s;
	}
}
