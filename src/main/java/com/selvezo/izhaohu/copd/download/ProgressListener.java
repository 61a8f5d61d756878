/*
 * Callback interface that receives an int progress value and a long total size.
 */
package com.selvezo.izhaohu.copd.download;

public interface ProgressListener {
	 void onProgress(int progress, long totalSize);
}
