/*
 * Downloads one HTTP resource into a local file by splitting it into contiguous byte blocks, one
 * per worker thread, and can resume from saved per-block progress. A constructor first sends a GET
 * to learn the size and, if matching progress is given, restores the downloaded total.
 * startDownload then preallocates the file, starts a ParallelDownloadThread for each unfinished
 * block and polls the workers until they end, restarting erred ones from their saved offsets
 * within a shared retry budget. append and update are synchronized and accumulate the total and
 * per-block offsets; the polling loop reads these for progress, and getBlockIdsAndSizes turns them
 * into strings that the string constructor can parse to resume later.
 */
package com.dalterex.libs.transport.utils.httpparalleldownload;

import android.text.TextUtils;

import com.dalterex.libs.comnutils.utils.FileUtils;
import com.dalterex.libs.comnutils.utils.IoUtils;
import com.dalterex.libs.comnutils.utils.VLog;
import com.dalterex.libs.comnutils.utils.VThreadUtil;
import com.dalterex.libs.transport.ErrCode;
import com.dalterex.libs.transport.exception.TransportException;
import com.dalterex.libs.transport.listener.DownloadProgressListener;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Download manager
 */
public class ParallelDownloader {
    private static final String TAG = "ParallelDownloader";

    public static final String BLOCK_SPLIT_FLAG = ",";
	/** HTTP request timeout */
	public static final int DEFAULT_HTTP_CONNECT_TIMEOUT = 60000; // ms
	public static final int DEFAULT_HTTP_READ_TIMEOUT = 60000; // ms

	/**
	 * Counts restarts across all threads together, not per thread, so one failing block can use up
	 * the whole budget of DOWN_RETRYNUM.
	 */
	private int retryNum;
	private static final int DOWN_RETRYNUM=20;
	
	/**
	 * Keys are thread ids 1..n and values are bytes already written in that thread's block. The
	 * map is public and is replaced or reset by startDownload.
	 */
	private String mDownloadUrl; 
	/** Download target file */
	private File saveFile; 
	/** information of downloaded data */
	public Map<Integer, Long> blockData; 
	/** Downloading thread */
	private ParallelDownloadThread[] threads;
	/** Downloaded file size */
	private long downloadSize = 0;
	/**
	 * Ceiling of file size divided by thread count, so the last block may be shorter than the
	 * others.
	 */
	private long blockSize;
	/** Original size of download file */
	private long orignfileSize = 0;
	/**
	 * Set only on the successful-finish path of downloadEnd. It stays false after an error or a
	 * stop.
	 */
	public boolean isDownFinish=false;

	/**
	 * @param mDownloadUrl URL
	 * @param blockData Map of download information
	 * @param saveFile Saving file
	 * @param downThreadNum Threads number
	 * @throws com.dalterex.libs.transport.utils.httpparalleldownload.DownloadException 
	 */
	public ParallelDownloader(String mDownloadUrl, Map<Integer, Long> blockData,
			File saveFile,  int downThreadNum) throws DownloadException {
		// The parent directory must exist before startDownload opens the file with
		// RandomAccessFile.
		FileUtils.createIfNoExists(saveFile.getParent());
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			this.mDownloadUrl = mDownloadUrl;
			URL url = new URL(this.mDownloadUrl);
			this.saveFile = saveFile;
			/* Initialize threads array */
			threads = new ParallelDownloadThread[downThreadNum];

			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(DEFAULT_HTTP_CONNECT_TIMEOUT);
			conn.setReadTimeout(DEFAULT_HTTP_READ_TIMEOUT);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Accept",
					"*/*");
			conn.setRequestProperty("Referer", this.mDownloadUrl);
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.connect();
			printResponseHeader(conn);
			int responseCode = conn.getResponseCode();
			// Only a plain 200 is accepted; any other code, including 206, fails with
			// DOWN_SERVER_NO_RSP.
			if (responseCode == HttpURLConnection.HTTP_OK) {
				is = conn.getInputStream();
				orignfileSize = conn.getContentLength();
			} else {
				print("responseCode: " + responseCode);
				throw new DownloadException(ErrCode.DOWN_SERVER_NO_RSP);
			}
			print("orignfileSize: " + orignfileSize);
			// A missing Content-Length gives -1, so sizes that are unknown or zero are rejected
			// here.
			if (orignfileSize <= 0) {
				throw new DownloadException(ErrCode.DOWN_SIZE_NULL);
			}
			this.blockData = blockData;
			
			// Example: 10 bytes over 3 threads has remainder 1, so blockSize is 10/3+1 = 4, giving
			// blocks of 4, 4 and 2 bytes.
			blockSize = (int) (orignfileSize % threads.length == 0 ? orignfileSize
					/ threads.length : orignfileSize / threads.length + 1);

			// Saved progress counts only when its entry count equals the thread count; otherwise
			// downloadSize stays 0, which matches the reset that startDownload then performs. Keys
			// must be 1..n, because a missing key unboxes null and ends up wrapped as a
			// DownloadException with code -1.
			if ((this.blockData != null) && (this.blockData.size() == threads.length)) {
				for (int i = 0; i < threads.length; i++) {
					downloadSize += this.blockData.get(i+1);
				}
				VLog.v(TAG, "has downlod size:" + downloadSize);
			}

		} catch (final DownloadException e) {
			throw e;
		} catch (Exception e) {
			// Wraps everything else, including bad URLs and I/O errors, under code -1, while
			// DownloadExceptions pass through with their own codes.
			throw new DownloadException(-1, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
				IoUtils.closeSilently(is);
			}
		}
	}

	public int getThreadNum() {
		return threads.length;
	}

	public long getFileSize() {
		return orignfileSize;
	}

	/**
	 * Accumulated downloads
	 * 
	 * @param size
	 */
	protected synchronized void append(int size) {
		downloadSize += size;
	}

	/**
	 * Update the downloaded data to the blockData map
	 * 
	 * @param threadId
	 *            Thread ID
	 * @param pos
	 *            Current thread download length
	 */
	protected synchronized void update(int threadId, long pos) {
		this.blockData.put(threadId, pos);
	}

	/**
	 * Builds two comma-joined strings in the same key order so they pair by index. For example
	 * {1=100, 2=50} gives "1,2" and "100,50", and an empty map gives two empty strings. blockData
	 * must not be null.
	 */
	public String[] getBlockIdsAndSizes() {
	    String[] ids = new String[2];
	    ids[0] = "";
	    ids[1] = "";
	    boolean isFirst = true;
        for (Integer id : this.blockData.keySet()) {
            if (isFirst) {
                ids[0] += id;
                ids[1] += String.valueOf(this.blockData.get(id));
                isFirst = false;
            } else {
                ids[0] += BLOCK_SPLIT_FLAG + id;
                ids[1] += BLOCK_SPLIT_FLAG + String.valueOf(this.blockData.get(id));
            }
        }
        return ids;
	}
	
	public ParallelDownloader(String mDownloadUrl, File saveFile,
			int downThreadNum) throws DownloadException {
		// Passing two nulls makes phraseDownInfo return null, so startDownload starts from scratch
		// and deletes any existing file.
		this(mDownloadUrl, phraseDownInfo(null, null), saveFile, downThreadNum);
	}
	
	public ParallelDownloader(String mDownloadUrl, String blockIds, String blockSizes,
			File saveFile,  int downThreadNum) throws DownloadException {
		// Parsing runs before the delegated constructor, so bad input throws NumberFormatException
		// or ArrayIndexOutOfBoundsException directly rather than a DownloadException.
		this(mDownloadUrl, phraseDownInfo(blockIds, blockSizes), saveFile, downThreadNum);
	}
	
	/**
	 * Returns null unless both strings are non-empty. Ids and sizes pair by index, and the loop
	 * runs over the sizes array, so there must be at least as many ids as sizes.
	 */
	private static Map<Integer, Long> phraseDownInfo(String blockIds, String blockSizes) {
	    if (!TextUtils.isEmpty(blockIds) && !TextUtils.isEmpty(blockSizes)) {
	        VLog.v(TAG, "download info:" + blockIds + "," + blockSizes);
	        Map<Integer, Long> pMap = new HashMap<Integer, Long>();
	        String[] ids = blockIds.split(BLOCK_SPLIT_FLAG);
            String[] sizes = blockSizes.split(BLOCK_SPLIT_FLAG);
            for (int i = 0; i < sizes.length; i++) {
                pMap.put(Integer.valueOf(ids[i]), Long.valueOf(sizes[i]));
            }
            return pMap;
	    }
	    return null;
	}	
	/**
	 * Get file name from HTTP response header field
	 * @param conn
	 * @return file name
	 */
	private String getFileName(HttpURLConnection conn) {
		// Uses the text after the last '/' of the URL; only when that is empty does it fall back
		// to the headers and then to a random name.
		String filename = this.mDownloadUrl.substring(this.mDownloadUrl
				.lastIndexOf('/') + 1);
		if (TextUtils.isEmpty(filename)) {// from Content-Disposition
			for (int i = 0;; i++) {
				String headerValue = conn.getHeaderField(i);
				if (headerValue == null) {
					break;
				}
				if ("content-disposition".equals(conn.getHeaderFieldKey(i)
						.toLowerCase())) {
					// The match runs on the lowercased value and greedily captures everything
					// after "filename=", including any quotes or trailing parameters.
					Matcher m = Pattern.compile(".*filename=(.*)").matcher(
							headerValue.toLowerCase());
					if (m.find())
						return m.group(1);
				}
			}
			filename = UUID.randomUUID() + ".tmp";
		}
		return filename;
	}

	/**
	 * Start downloading
	 * 
	 * @return downloadSize
	 * @throws Exception 
	 * @param listener
	 */
	public long startDownload(DownloadProgressListener listener) throws Exception {
		VLog.v(TAG, "Start to parallel download file: " + mDownloadUrl);
		URL url = new URL(mDownloadUrl);
		// No saved progress means a fresh download, so any old file content is discarded before
		// the map is filled with zero offsets.
		if (this.blockData == null) {
			if (saveFile.exists()) {
				saveFile.delete();
			}
			this.blockData = new HashMap<Integer, Long>();
			/* Initial data */
			for (int i = 0; i < this.threads.length; i++) {
				blockData.put(i + 1, 0L);
			}
		} else {
			// Saved progress for a different thread count cannot map onto the new block
			// boundaries, so all offsets restart at zero.
			if (this.blockData.size() != this.threads.length) {
				this.blockData.clear();
				for (int i = 0; i < this.threads.length; i++) {
					blockData.put(i + 1, 0L);
				}
			}
		}
		RandomAccessFile randOut = null;
		try {
			randOut = new RandomAccessFile(saveFile, "rw");
			if (this.orignfileSize > 0) {
				// Preallocating the full length lets each worker write at its own offset without
				// growing the file.
				randOut.setLength(this.orignfileSize);
			}
		} finally {
		    IoUtils.closeSilently(randOut);
		}
		if(null != listener) {
		    listener.onStart(orignfileSize);
		}
		
		for (int i = 0; i < this.threads.length; i++) {
			// A thread starts only if its offset is short of its block's real length. With 10
			// bytes and blockSize 4, thread 3 has min(4, 10 - 8) = 2, so an offset of 2 means that
			// block is already complete.
			if (this.blockData.get(i + 1) < Math.min(blockSize, orignfileSize - blockSize * i)
					&& this.downloadSize < this.orignfileSize) { 
			    // start thread to download
				this.threads[i] = new ParallelDownloadThread(this, url, saveFile,
						blockSize, this.blockData.get(i + 1), i + 1, orignfileSize);
				this.threads[i].setPriority(Thread.NORM_PRIORITY);
				threads[i].setName("download_thread_" + i);
				this.threads[i].start();
			} else {
				this.threads[i] = null;
			}
		}

		// Gives the new threads time to start before their state is first polled.
		VThreadUtil.sleep(1000);
		int curProgress = -1;
		boolean isFinished = false, isError = false, isStopped = false;
		while (!isFinished) {
			isStopped = false;
			isFinished = true;
			boolean isRestart = false;
			for (int i = 0; i < this.threads.length; i++) {
		        // A slot that is null, finished or stopped counts as done. A stopped slot also
		        // flags the loop so it waits later for that thread to run out.
		        if ((this.threads[i] == null) || this.threads[i].isFinish() 
		                || this.threads[i].isStopped) {
					if (this.threads[i] != null &&  this.threads[i].isStopped) {
						isStopped = true;
					}
					continue;
				}
			
				if (this.threads[i] != null && this.threads[i].isErred) {
					VLog.d(TAG,"thread i" + i + "iserror");
					// A restart resumes from the block's last recorded offset. Once the budget is
					// spent the erred thread is left alone and keeps the loop from finishing until
					// the error branch stops it.
					if (this.retryNum < DOWN_RETRYNUM) {
						VLog.d(TAG,"thread i" + i + "restart");
						isRestart = true;
						this.threads[i] = new ParallelDownloadThread(this, url, saveFile,
								blockSize, this.blockData.get(i + 1), i + 1,
								orignfileSize);
						this.threads[i].setPriority(Thread.NORM_PRIORITY);
						this.threads[i].start();
						this.retryNum++;
						isFinished = false;
					} else {
						isFinished = false;
					}
				} else {
				    isFinished = false;
				}
			}
		
			// Deal with error
			if (!isFinished && (this.retryNum >= DOWN_RETRYNUM) && !isError) { 
				isError = true;
				for (ParallelDownloadThread thread : threads) {
					if (thread != null) {
						thread.stopDownload();
					}
				}
			}
			
			int progress = -1;
			if (orignfileSize <= 0) {
			    // Invalid file size
			    progress = 0;
			} else {
		        // Integer percent, for example 2500 of 10000 bytes gives 25. The listener is
		        // notified only when this percent changes, not on every byte.
		        progress = (int) (downloadSize * 100 / orignfileSize);
			}
			if (progress != curProgress) {
			    curProgress = progress;
			    if(null != listener) {
	                listener.onDownloadSize(downloadSize);
	            }
			}
			
			if (null != listener && listener.isInterrupt()) {
				isStopped = true;
				stopDownload();
				break;
			}
						
			// After a restart the loop waits longer to let the new thread connect before checking
			// it again.
			if(isRestart) {
				VThreadUtil.sleep(1000);
			} else {
				VThreadUtil.sleep(100);
			}
		}
		
		// Wait until all stopped threads have run out
		while (isStopped) {
			if (isRunOut())
				break;
			VThreadUtil.sleep(50);
		}
		
		downloadEnd(isStopped, isFinished, isError, listener); 
		VLog.v(TAG, "End to parallel download file:" + mDownloadUrl 
		        + ",download isStopped:" + isStopped + ",is err:" + isError);
		return downloadSize;
	}

	/**
	 * True when every slot is either null or marked as run out.
	 */
	private boolean isRunOut() {
		boolean isRunout = true;
		for (int i = 0; i < this.threads.length; i++) {
			if ((this.threads[i] == null) || this.threads[i].isAlreadyRunOut) {
				continue;
			}
			isRunout = false;
		}
		return isRunout;
	}

	private void downloadEnd(boolean isStopped, boolean isFinished,
			boolean isError, DownloadProgressListener listener) {
		// Checked in order of priority: an error beats a stop, and a stop beats a finish, so
		// exactly one callback fires at most.
		if (isError) { 
			if(null != listener) {
                listener.onDownError(new TransportException(ErrCode.DOWN_SERVER_NO_RSP));
            }
		}  else if (isStopped) {
		    if(null != listener) {
                listener.onStopped(FileUtils.getFileName(mDownloadUrl), 
                        FileUtils.getFileName(mDownloadUrl));
            }
		} else if (isFinished) {
	        isDownFinish = true;
	        if(null != listener) {
                listener.onFinish(FileUtils.getFileName(mDownloadUrl));
            }
		}
	}

    /**
     * Stop download threads
     */
    public void stopDownload() {
        for (int i = 0; i < threads.length; i++) {
            // Threads that have already finished are skipped; only those still running are told to
            // stop.
            if (threads[i] != null && !threads[i].isFinish()) {
                threads[i].stopDownload();
            }
        }
    }

    /**
     * HTTP response header
     * @param http
     * @return header map Key value pair
     */
    public static Map<String, String> getHttpResponseHeader(
            HttpURLConnection http) {
        // Walks header indexes until a null value. The linked map keeps the server's order, and a
        // repeated key keeps only its last value.
        Map<String, String> header = new LinkedHashMap<String, String>();
        for (int i = 0;; i++) {
            String headerValue = http.getHeaderField(i);
            if (headerValue == null) {
                break;
            }
            header.put(http.getHeaderFieldKey(i), headerValue);
        }
        return header;
    }

    /**
     * Print HTTP header
     * @param http
     */
    public static void printResponseHeader(HttpURLConnection http) {
        Map<String, String> header = getHttpResponseHeader(http);
        for (Map.Entry<String, String> entry : header.entrySet()) {
            // A null key is printed without the colon prefix.
            String key = entry.getKey() != null ? entry.getKey() + ":" : "";
            print(key + entry.getValue());
        }
    }

    private static void print(String msg) {
        VLog.v(TAG, msg);
    }
}
