/*
 * Queues downloads by url, runs them on up to three background threads into a shared disk cache,
 * and fans each result out to every listener that asked for that url. The public methods wrap
 * their arguments in a DownloadParam and post them to a handler on one dedicated HandlerThread, so
 * the url map and queue are changed on that thread. tryStart hands the queue head to a free
 * LoadThread. A LoadThread streams the body into the cache under a hashed key and posts progress
 * and end messages back to the same handler. The handler then copies the cached entry to each
 * subscriber's file or cache, calls the listeners, and starts the next queued url.
 */
package com.cynoria.downloader;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.cynoria.filecache.CacheFactory;
import com.cynoria.filecache.FuDiskLruCache;
import com.cynoria.myoface.Constants;
import com.cynoria.sdk.IDiskCache;
import com.cynoria.sdk.Log;
import com.cynoria.sdk.MiscUtils;
import com.cynoria.util.CommonUtils;
import com.cynoria.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 下载基类，实现了IDownloader接口，负责请求压入队列、取消请求等
 */
public class SimpleDownloader implements IDownloader {
	static final String TAG = "SimpleDownloader";

	/**
	 * Message codes sent to mOperHandler and dispatched in NoLeakHandler.handleMessage.
	 */
	static final int ADD_TASK = 0;
	static final int CANCEL_TASK = 1;
	static final int CANCEL_ALL = 2;
	static final int DOWNLOAD_END = 3;
	static final int DOWNLOAD_PROGRESS = 4;
	/**
	 * Caps concurrent downloads and sets the length of mLoadThreadLst.
	 */
	static final int MAXN_THREAD_CNT = 3;

	Handler mOperHandler;
	/**
	 * Subscribers per url; a key is present from the first add until the download ends or its last
	 * subscriber cancels.
	 */
	Map<String, List<DownloadParam>> mUrlParamsMap = new HashMap<String, List<DownloadParam>>();
	/**
	 * Urls waiting for a free thread, taken from index 0 by tryStart; each url enters once, when
	 * its map entry is created.
	 */
	List<String> mLoadQueue = new ArrayList<String>();
	/**
	 * Slots are filled lazily by tryStart, and a slot is replaced when its thread reports stopped.
	 */
	LoadThread[] mLoadThreadLst = new LoadThread[MAXN_THREAD_CNT];

	//缓存下载文件
	IDiskCache mDownloadCache;

	/**
	 * 构造
	 */
	public SimpleDownloader() {
		// start() must come before getLooper(), which waits until the thread's looper exists.
		HandlerThread ht = new HandlerThread( "downloader_oper" );
		ht.start();
		mOperHandler = new NoLeakHandler( this , ht.getLooper() );
	}

	/**
	 * 下载
	 */
	public void download( String url , String save_path , IDownloadListener listener ) {
		DownloadParam param = new DownloadParam();
		param.url = url;
		param.savePath = save_path;
		param.listener = listener;
		param.cache = null;
		// Posted rather than handled directly, so the bookkeeping runs on the handler thread in
		// the order of the calls.
		mOperHandler.sendMessage( mOperHandler.obtainMessage( ADD_TASK , param ) );
	}
	
	public void download( String url ,IDiskCache cache, IDownloadListener listener ) {
		DownloadParam param = new DownloadParam();
		param.url = url;
		// A null savePath makes handleDownloadEnd take the cache branch.
		param.savePath = null;
		param.listener = listener;
		param.cache = cache;
		mOperHandler.sendMessage( mOperHandler.obtainMessage( ADD_TASK , param ) );
	}


	/**
	 * 取消下载
	 */
	public void cancel( String url , IDownloadListener listener ) {
		// handleCancelTask uses only url and listener, matching the listener by identity.
		DownloadParam param = new DownloadParam();
		param.url = url;
		param.savePath = null;
		param.listener = listener;
		param.cache = null;
		mOperHandler.sendMessage( mOperHandler.obtainMessage( CANCEL_TASK , param ) );
	}

	/**
	 * 取消所有下载
	 */
	public void cancelAll() {
		mOperHandler.sendMessage( mOperHandler.obtainMessage( CANCEL_ALL ) );
	}

	/**
	 * Created once with a 1024*1024*50 = 52,428,800 byte limit. If the constructor throws, the
	 * field stays null and the next call retries; a LoadThread built with null fails every
	 * download at once.
	 */
	synchronized IDiskCache getDownloadCache(){
		if(mDownloadCache == null)
		{
			try {
				mDownloadCache = new FuDiskLruCache( Constants.DOWNLOAD_TEMP , 1024*1024*50 , CacheFactory.CACHE_ID_DOWNLOAD );
			} catch (IOException e) {
				Log.e(TAG, "create download cahce failed!",e);
			}
		}
		return mDownloadCache;
	}
	/**
	 * 处理添加下载任务请求
	 */
	void handleAddTask( DownloadParam param ) {
		Log.v( TAG , "start load url : " + param.url );

		// 将回调请求压入到列表中
		List<DownloadParam> dparams = null;
		// A url already known only gains a subscriber, so one download serves every listener of
		// that url.
		if ( mUrlParamsMap.containsKey( param.url ) ) {
			dparams = mUrlParamsMap.get( param.url );
		} else {
			dparams = new ArrayList<DownloadParam>();
			mUrlParamsMap.put( param.url , dparams );
			mLoadQueue.add( param.url ); // 新任务,压入到下载队列
		}
		DownloadParam temp_param;
		Iterator<DownloadParam> iter = dparams.iterator();
		while ( iter.hasNext() ) {
			temp_param = iter.next();
			// Identity comparison: the same listener object is kept once per url, and a repeated
			// add returns before tryStart.
			if ( temp_param.listener == param.listener ) {
				Log.i( TAG , "already in the queue" );
				return; // 一个回调，只允许压入一次
			}
		}
		dparams.add( param );

		Log.v( TAG , "queue size: " + mLoadQueue.size() );

		// Each add may start a download on a free thread.
		tryStart();
	}

	/**
	 * 处理取消任务请求
	 */
	void handleCancelTask( DownloadParam param ) {
		Log.v( TAG , "cancel task, url: " + param.url );

		// No map entry means the url is neither queued nor running, so nothing is cancelled.
		if ( !mUrlParamsMap.containsKey( param.url ) ) {
			return; // 不在map中，任务肯定也不在缓冲队中
		}

		List<DownloadParam> dparams = mUrlParamsMap.get( param.url );
		Iterator<DownloadParam> iter = dparams.iterator();
		while ( iter.hasNext() ) {
			DownloadParam temp = iter.next();
			if ( param.listener == temp.listener ) {
				// Removing through the list is followed at once by break, so the iterator is not
				// advanced after the change.
				dparams.remove( temp );
				break;
			}
		}

		// 任务无人订阅，将其从缓冲队列中删除
		if ( dparams.isEmpty() ) {
			// Dropping the url from the queue covers a not-yet-dispatched download; a running one
			// is stopped by the cancelLoad flags below.
			mLoadQueue.remove( param.url );
			mUrlParamsMap.remove( param.url );

			for ( int i = 0; i < MAXN_THREAD_CNT; ++i ) {
				if ( mLoadThreadLst[i] != null ) {
					mLoadThreadLst[i].cancelLoad( param.url );
				}
			}
		}
		// A cancel can free nothing right away, but the queue head is retried anyway.
		tryStart();
	}

	/**
	 * 处理取消所有任务请求
	 */
	void handleCancelAll() {
		// Threads stop reading on their next loop, and their end messages then find no map entry,
		// so no listener is called.
		mUrlParamsMap.clear();
		mLoadQueue.clear();

		for ( int i = 0; i < MAXN_THREAD_CNT; ++i ) {
			if ( mLoadThreadLst[i] != null ) {
				mLoadThreadLst[i].cancelLoad();
			}
		}
	}

	/**
	 * 处理下载结束
	 */
	void handleDownloadEnd( String url , boolean downloadResult , String keyInCache ) {
		Log.v( TAG , "download end, url: %s, downloadResult: %b" , url , downloadResult );

		// Null after a cancel of the last subscriber or cancelAll, in which case only tryStart
		// runs.
		List<DownloadParam> dparams = mUrlParamsMap.get( url );
		if ( dparams != null ) {
			Iterator<DownloadParam> iter = dparams.iterator();
			while ( iter.hasNext() ) {
				DownloadParam param = iter.next();
				if ( param == null ) {
					continue;
				}
				boolean moveResult = false;
				// Each subscriber opens its own stream from the download cache under the same key,
				// so every copy reads the entry from its start.
				IDiskCache cache = getDownloadCache();
				InputStream is = null;
				if(cache != null){
					is = getDownloadCache().getInputStream( keyInCache, null );
				}
				// A non-empty savePath wins over a cache; with neither, moveResult stays false and
				// the listener gets onFailed.
				if ( !CommonUtils.isNullOrEmpty( param.savePath ) ) {
					moveResult = CacheFactory.streamToFile( is, new File( param.savePath ), false );
					
				} else if ( param.cache != null ) {
					moveResult = CacheFactory.streamToCache( is, param.cache, keyInCache, false );
				}

				// Success needs both the network download and the copy for this subscriber.
				if ( downloadResult && moveResult ) {
					if ( !CommonUtils.isNullOrEmpty( param.savePath ) ) {
						param.listener.onSuccess( url , param.savePath );
					} else {
						// Cache subscribers receive the cache key instead of a path.
						param.listener.onSuccess( url , keyInCache );
					}
				} else {
					param.listener.onFailed( url );
				}
				
				if(is != null){
					MiscUtils.safeClose(is);
				}
			}

			// 删除下载列表
			mUrlParamsMap.remove( url );
		}

		// The finished thread has already cleared its url, so it can take the queue head here.
		tryStart();
	}

	/**
	 * 处理下载接收进度
	 */
	void handleDownloadProgress( String url , float progress ) {
		// Progress for a url nobody still waits on is dropped.
		List<DownloadParam> dparams = mUrlParamsMap.get( url );
		if ( dparams == null ) {
			return;
		}
		Iterator<DownloadParam> iter = dparams.iterator();
		while ( iter.hasNext() ) {
			DownloadParam dparam = iter.next();
			if ( dparam != null ) {
				dparam.listener.onProgress( progress );
			}
		}
	}

	/**
	 * 启动某个下载线程，如果有的话
	 */
	void tryStart() {
		// Dispatches at most one url per call; each add, cancel and end calls it once.
		if ( mLoadQueue.size() == 0 ) {
			return;
		}

		boolean isFind = false;
		String curLoadUrl = mLoadQueue.get( 0 );
		for ( int i = 0; i < MAXN_THREAD_CNT; ++i ) {
			// A null or stopped slot gets a fresh thread that is started and given the url; a live
			// thread's dispatchTask returns false while it is busy, and the loop moves to the next
			// slot.
			if ( mLoadThreadLst[i] == null || mLoadThreadLst[i].isStopped() ) {
				// 这个后台线程已经停止，或者还没有启动过，初始化一个
				mLoadThreadLst[i] = new LoadThread( mOperHandler , getDownloadCache() );
				mLoadThreadLst[i].start();
				mLoadThreadLst[i].dispatchTask( curLoadUrl );
				isFind = true;
				break;
			} else if ( mLoadThreadLst[i].dispatchTask( curLoadUrl ) ) {
				isFind = true;
				break;
			}
		}

		// 如果找到可用的线程，将该任务从队列中移除，否则等待可用线程出现后再重新开始
		if ( isFind ) {
			// With all three threads busy, the url stays at the head until a DOWNLOAD_END frees
			// one.
			mLoadQueue.remove( 0 );
		}
	}

	// 防止leak的handler
	static class NoLeakHandler extends Handler {

		/**
		 * Held weakly so the handler's looper does not keep the downloader reachable.
		 */
		WeakReference<SimpleDownloader> wrDownloader;

		public NoLeakHandler( SimpleDownloader downloader , Looper looper ) {
			super( looper );
			wrDownloader = new WeakReference<SimpleDownloader>( downloader );
		}

		@Override
		public void handleMessage( Message msg ) {
			SimpleDownloader downloader = wrDownloader.get();
			// Once the downloader has been collected, messages are dropped.
			if ( downloader == null ) {
				return;
			}

			switch ( msg.what ) {
			case ADD_TASK:
				downloader.handleAddTask( (DownloadParam) msg.obj );
				break;
			case CANCEL_TASK:
				downloader.handleCancelTask( (DownloadParam) msg.obj );
				break;
			case CANCEL_ALL:
				downloader.handleCancelAll();
				break;
			case DOWNLOAD_END: {
				ResultParam param = (ResultParam) msg.obj;
				downloader.handleDownloadEnd( param.url , param.downloadResult , param.key );
				break;
			}
			case DOWNLOAD_PROGRESS:
				// arg1 holds thousandths, e.g. 250 becomes 0.25f.
				downloader.handleDownloadProgress( (String) msg.obj , msg.arg1 * 0.001f );
				break;
			}
			super.handleMessage( msg );
		}
	}

	// 下载线程类，查看当前是否可用，然后循环读取网络数据保存到本地
	static class LoadThread extends Thread {
		static final String TAG = "SimpleDownloader.LoadThread";

		/**
		 * Set by the handler thread in dispatchTask and cleared by this thread in loadInternal;
		 * non-null means busy.
		 */
		String mTrCurLoadUrl; // 当前准备加载的url，如果为空，说明没有任务下发了
		final Object mTrWaitLock = new Object(); // 等待锁，空闲时在此等待新任务
		/**
		 * Set from the handler thread and read on each pass of the read loop in downloadFile.
		 */
		boolean mTrIsCancel; // 当前url是否被取消
		boolean mTrIsStoped = false; // 该线程一直运行，只要之后的下载任务压到其他线程了，功能不会被回收
		
		Handler mCbHandler;
		IDiskCache mDiskCache;

		public LoadThread( Handler cb_handler , IDiskCache diskCache ) {
			mCbHandler = cb_handler;
			mDiskCache = diskCache;
		}

		@Override
		public void run() {
			// Alternates between running the current url and waiting on mTrWaitLock for
			// dispatchTask's notify.
			while ( !mTrIsStoped ) {
				if ( mTrCurLoadUrl != null ) {
					loadInternal(); // 发起加载
				} else {
					// 进入等待状态
					synchronized ( mTrWaitLock ) {
						try {
							// Checked again under the lock, so a task dispatched since the check
							// above is not missed.
							if ( mTrCurLoadUrl == null ) {
								mTrWaitLock.wait();
							}
						} catch ( InterruptedException e ) {
							Log.e( TAG , "interrupt when wait task" );
						}
					}
				}
			}
		}

		// 加载文件
		void loadInternal() {
			// Blocks for the whole transfer; mTrCurLoadUrl stays set meanwhile, so dispatchTask
			// rejects this thread.
			boolean isDownloadSuc = downloadFile( mTrCurLoadUrl );

			ResultParam param = new ResultParam();
			param.url = mTrCurLoadUrl;
			param.downloadResult = isDownloadSuc;
			// The key is derived from the url the same way as in downloadFile, so
			// handleDownloadEnd opens the entry just written.
			param.key = FileUtils.hashKey(mTrCurLoadUrl);

			// Clearing the URL marks the thread free for dispatchTask, before the end handler
			// looks for a free thread.
			mTrCurLoadUrl = null;
			mCbHandler.sendMessage( mCbHandler.obtainMessage( DOWNLOAD_END , param ) );
		}

		// 当前线程是否还在运行，每个线程只允许跑一次
		public boolean isStopped() {
			return mTrIsStoped;
		}

		/**
		 * 派发任务
		 * 返回当前线程是否还可用，如果还可用，那么可以继续派发给它，否则重新找个线程
		 */
		public boolean dispatchTask( String url ) {
			// A busy thread declines, and tryStart tries the next slot.
			if ( mTrCurLoadUrl != null ) {
				return false;
			}

			Log.v( TAG , "dispatchTask try enter wait lock" );
			// Set before notify, so the woken thread finds a non-null url when it rechecks.
			mTrCurLoadUrl = url;

			synchronized ( mTrWaitLock ) {
				mTrWaitLock.notify();
			}

			Log.v( TAG , "dispatchTask notify end" );
			return true;
		}

		public void cancelLoad( String url ) {
			// Ignored when this thread is idle or loading a different url.
			if ( mTrCurLoadUrl == null || !mTrCurLoadUrl.equals( url ) ) {
				return;
			} else {
				mTrIsCancel = true;
			}
		}

		public void cancelLoad() {
			// Flags whatever this thread is loading now, used by cancelAll.
			mTrIsCancel = true;
		}

		/**
		 * 下载文件
		 */
		boolean downloadFile( String url ) {
			BufferedInputStream bis = null;
			OutputStream fos = null;
			// Without a cache the download fails at once, and listeners get onFailed.
			IDiskCache cache = mDiskCache;
			if(cache == null){
				return false;
			}
			try {
				// Reset per download, so a cancel of an earlier url does not stop this one.
				mTrIsCancel = false;

				Log.d( TAG , "download file, url: " + url );
				URL iurl = new URL( url );
				java.net.URLConnection connection = iurl.openConnection();
				int file_size = connection.getContentLength();
				// An unknown length, reported as -1, is taken as 1024 bytes, so the progress maths
				// has a non-zero divisor.
				file_size = ( file_size <= 0 ) ? 1024 : file_size;
				fos = cache.newOutputStream( FileUtils.hashKey(url) );
				bis = new BufferedInputStream( connection.getInputStream() );
				BufferedOutputStream bos = new BufferedOutputStream( fos );
				byte[] cbuffer = new byte[1024];
				int read_size = 0;
				int last_notify_size = 0; // 上次通知进度时已读取的字节数
				int total_read_size = 0; // 已读取的总字节数
				while ( !mTrIsCancel && ( read_size = bis.read( cbuffer ) ) != -1 ) {
					bos.write( cbuffer , 0 , read_size );
					total_read_size += read_size;
					// Notifies about every 1% of file_size: for 2,048 bytes the step is 20 bytes;
					// below 100 bytes the step is 0, so every read notifies.
					if ( total_read_size - last_notify_size >= ( file_size / 100 ) ) {
						// Progress in thousandths, e.g. 512 of 2,048 bytes gives 250; at most 1000, as
						// the assumed length may be passed.
						int progress = (int) Math.min( ( total_read_size * 1.0f / file_size ) * 1000 , 1000 );
						mCbHandler.sendMessage( mCbHandler.obtainMessage( DOWNLOAD_PROGRESS , progress , 0 , mTrCurLoadUrl ) );
						last_notify_size = total_read_size;
					}
				}
				// Flushed before completeOutput, so buffered bytes reach the cache stream first.
				bos.flush();
				// A cancelled download commits its entry with false and ends as failed.
				if ( mTrIsCancel ) {
					mDiskCache.completeOutput( fos , false );
					Log.v( TAG , "file: %s have been canceled" , url );
					return false;
				} else {
					mDiskCache.completeOutput( fos , true );
				}
				return true;
			} catch ( IOException e ) {
				// The partly written entry is completed with false, and the method falls through
				// to return false.
				Log.e( TAG , "can't load file from internet, " + e.getMessage() );
				try {
					mDiskCache.completeOutput( fos, false );
				} catch ( IOException e1 ) {
					Log.e( TAG , "complete output failed!" );
				}
				
			} finally {
				// Only the network stream is closed here; the output stream goes back to the cache
				// through completeOutput.
				MiscUtils.safeClose( bis );
			}
			return false;
		}
	}

	// 加载资源的描述
	static class DownloadParam {
		public String url; // 下载地址
		public String savePath; // 保存地址
		public IDownloadListener listener; // 回调句柄
		public IDiskCache cache;//如果保存到缓存,采用这个cache来完成
	}

	// 加载结果描述
	static class ResultParam {
		public String url; // 下载地址
		public boolean downloadResult; // 下载结果
		public String key;//下载内容在缓存中的key
	}
}
