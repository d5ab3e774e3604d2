/*
 * Sweeps five show-cache directories on a background thread and deletes files that no show still
 * references and that are older than a cutoff. The ShowManager path lists and the system ringtone
 * list are fetched once and shared across the sweeps, so the temp sweep can protect files named by
 * any of them. Image, audio and blur files use a seven-day cutoff, and video and temp files a
 * one-day cutoff. limitTime is reassigned before each sweep whose cutoff differs from the one
 * before it, and all lists are cleared at the end.
 */
package com.dorviria.show.buss;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.RingtoneToolkit;

import java.io.File;
import java.util.List;

/**
 * The String arguments passed to execute() are never read.
 */
public class DeleteShowCacheTask extends AsyncTask<String, Void, Void> {
	private final String TAG = "DeleteShowCacheTask";
	/**
	 * Used only to look up the system ringtone paths in doInBackground.
	 */
	private Context context = null;
	public DeleteShowCacheTask(Context context){
		this.context = context;
	}
	
    @Override  
    protected void onPreExecute() {  
    }

    @Override  
    protected Void doInBackground(String... params) {
    	Log.i(TAG, "delete cache");
		ShowManager sm = ShowManager.GetInstance();
		long currentTime = System.currentTimeMillis();
		// Seven days is 604,800,000 ms and one day is 86,400,000 ms; both products fit in an int
		// before widening to long.
		long gapTime = 7*24*60*60*1000; // 7 days
		long gapTempTime = 1*24*60*60*1000; // 1 day
		// Example: with currentTime 1,000,000,000,000 the cutoff is 999,395,200,000, so a file
		// modified 8 days ago is older and may be deleted, while one modified 6 days ago is kept.
		long limitTime = currentTime - gapTime;
		
    	List<String> showImagePathList = sm.getAllShowImagePath();
    	
// Each sweep is a labeled block, so a missing directory breaks out to the next sweep instead of
// ending the task.
removeShowImageFile:{
    	File imageDir = new File(FileToolkit.DIR_SHOW_IMAGE);
    	if (imageDir == null || !imageDir.exists() || !imageDir.isDirectory()){
    		break removeShowImageFile;
    	}
    	
    	File[] imageFiles = imageDir.listFiles();
    	if (imageFiles != null && imageFiles.length > 0){
    		for (int i=0; i<imageFiles.length; i++){
    			File file = imageFiles[i];
    			String filePath = file.getAbsolutePath();
    			// Only plain files at the top level are considered; subdirectories and their
    			// contents are never touched.
    			if (file.isFile()){
    				// Matching is by exact absolute-path string, so a list entry protects a file
    				// only if it is spelled exactly as File.getAbsolutePath returns it.
    				if (showImagePathList.contains(filePath)){
    					
    				}else{
    					long modifiedTime = file.lastModified();
    	    			if (modifiedTime < limitTime){
    	        			try {
    	        				Log.i(TAG, "delete image path:" + filePath);
    	        				file.delete();
    	        			} catch (Exception e) {
    	        				e.printStackTrace();
    	        			}
    	    			}
    				}
    			}
    		}
    	}
}
    	
    	List<String> showRingtonePathList = sm.getAllShowRingtonePath();
    	// Fetched before the audio sweep and reused in the temp sweep, so system ringtones stored
    	// in either directory are never deleted.
    	List<String> systemRingtonePath = RingtoneToolkit.getAllRingtoneFilePath(context);
    	
removeShowAudioFile:{
    	File audioDir = new File(FileToolkit.DIR_SHOW_AUDIO);
    	if (audioDir == null || !audioDir.exists() || !audioDir.isDirectory()){
    		break removeShowAudioFile;
    	}
    	
    	File[] audioFiles = audioDir.listFiles();
    	if (audioFiles != null && audioFiles.length > 0){
    		for (int i=0; i<audioFiles.length; i++){
    			File file = audioFiles[i];
    			String filePath = file.getAbsolutePath();
    			if (file.isFile()){
    				if (showRingtonePathList.contains(filePath)){
    					
    				}else if (systemRingtonePath.contains(filePath)){
    					
    				}else{
    					long modifiedTime = file.lastModified();
    	    			if (modifiedTime < limitTime){
    	        			try {
    	        				Log.i(TAG, "delete ringtone path:" + filePath);
    	        				file.delete();
    	        			} catch (Exception e) {
    	        				e.printStackTrace();
    	        			}
    	    			}
    				}
    			}
    		}
    	}
}
    	
    	List<String> videoUrlPathList = sm.getAllShowVideoUrlPath();
removeShowVideoTempFile:{
		// Switches the cutoff to one day for video files.
		limitTime = currentTime - gapTempTime;
    	File videoDir = new File(FileToolkit.DIR_SHOW_VIDEO);
    	if (videoDir == null || !videoDir.exists() || !videoDir.isDirectory()){
    		break removeShowVideoTempFile;
    	}
    	
    	File[] videoFiles = videoDir.listFiles();
    	if (videoFiles != null && videoFiles.length > 0){
    		for (int i=0; i<videoFiles.length; i++){
    			File file = videoFiles[i];
    			String filePath = file.getAbsolutePath();
    			if (file.isFile()){
    				if (videoUrlPathList.contains(filePath)){
    					
    				}else{
    					long modifiedTime = file.lastModified();
    	    			if (modifiedTime < limitTime){
    	        			try {
    	        				Log.i(TAG, "delete temp file path:" + filePath);
    	        				file.delete();
    	        			} catch (Exception e) {
    	        				e.printStackTrace();
    	        			}
    	    			}
    				}
    			}
    		}
    	}
}
    	

removeShowTempFile:{
    	
		// The one-day cutoff is set again here so this sweep does not depend on the video block
		// above.
		limitTime = currentTime - gapTempTime;
    	File tempDir = new File(FileToolkit.DIR_SHOW_TEMP);
    	if (tempDir == null || !tempDir.exists() || !tempDir.isDirectory()){
    		break removeShowTempFile;
    	}
    	
    	File[] tempFiles= tempDir.listFiles();
    	if (tempFiles != null && tempFiles.length > 0){
    		for (int i=0; i<tempFiles.length; i++){
    			File file = tempFiles[i];
    			String filePath = file.getAbsolutePath();
    			if (file.isFile()){
    				// A temp file survives if any of the four lists names it, because files here
    				// may be referenced as images, ringtones or video.
    				if (videoUrlPathList.contains(filePath)){
    					
    				}else if (showImagePathList.contains(filePath)){
    					
    				}else if (showRingtonePathList.contains(filePath)){
    					
    				}else if (systemRingtonePath.contains(filePath)){
    					
    				}else{
    					long modifiedTime = file.lastModified();
    	    			if (modifiedTime < limitTime){
    	        			try {
    	        				Log.i(TAG, "delete temp file path:" + filePath);
    	        				file.delete();
    	        			} catch (Exception e) {
    	        				e.printStackTrace();
    	        			}
    	    			}
    				}
    			}
    		}
    	}
}
    	List<String> blurImagePathList = sm.getAllShowBlurImagePath();
removeShowBlurFile:{
    	
		// The cutoff must be reset to seven days here; otherwise blur files would inherit the
		// one-day cutoff left by the two sweeps above.
		limitTime = currentTime - gapTime;
    	File blurDir = new File(FileToolkit.DIR_SHOW_BLUR);
    	if (blurDir == null || !blurDir.exists() || !blurDir.isDirectory()){
    		break removeShowBlurFile;
    	}
    	
    	File[] blurFiles = blurDir.listFiles();
    	if (blurFiles != null && blurFiles.length > 0){
    		for (int i=0; i<blurFiles.length; i++){
    			File file = blurFiles[i];
    			String filePath = file.getAbsolutePath();
    			if (file.isFile()){
    				if (blurImagePathList.contains(filePath)){
    					
    				}else{
    					long modifiedTime = file.lastModified();
    	    			if (modifiedTime < limitTime){
    	        			try {
    	        				Log.i(TAG, "delete temp file path:" + filePath);
    	        				file.delete();
    	        			} catch (Exception e) {
    	        				e.printStackTrace();
    	        			}
    	    			}
    				}
    			}
    		}
    	}
    	
    	
}
    	
    	
    	
    	
    	// Any list may be unmodifiable, so each clear() is tried on its own and
    	// UnsupportedOperationException is swallowed; one failing clear does not stop the others.
    	try{
    		showImagePathList.clear();
    	}catch(UnsupportedOperationException e){}
    	try{
    		showRingtonePathList.clear();
    	}catch(UnsupportedOperationException e){}
    	try{
    		systemRingtonePath.clear();
    	}catch(UnsupportedOperationException e){}
    	try{
    		blurImagePathList.clear();
    	}catch(UnsupportedOperationException e){}
    	try{
    		videoUrlPathList.clear();
    	}catch(UnsupportedOperationException e){}
    	
        return null;  
    }  
  
    @Override  
    protected void onPostExecute(Void v) {  
        super.onPostExecute(v);
    } 
}
