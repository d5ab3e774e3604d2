/*
 * Uploads audio, video and image files to a server over HTTP and turns each JSON reply into a
 * RingtoneInfo, VideoInfo or GalleryInfo. Video uploads first post the file's MD5 to the
 * FILE_ORIGIN endpoint and reuse the record the server already holds; only when none is found do
 * they post the whole file to UPLOAD_FILE. breakPointUploadFile opens a resumable session, and
 * uploadOffsetFile then keeps posting the remaining bytes from whatever offset the server reports
 * until it answers uploaded. Every method turns a non-success HTTP code into an Exception carrying
 * the reply's "error" field, or the raw body when the reply is not JSON.
 */
package com.dorviria.show.buss;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.dorviria.show.R;
import com.dorviria.show.http.HttpToolkit;
import com.dorviria.show.http.RequestUrl;
import com.dorviria.show.types.FileInfo;
import com.dorviria.show.types.GalleryInfo;
import com.dorviria.show.types.RingtoneInfo;
import com.dorviria.show.types.VideoInfo;
import com.dorviria.show.util.BitmapToolkit;
import com.dorviria.show.util.FileToolkit;
import com.dorviria.show.util.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadFileManager {
	private static final String TAG = "UploadFileManager";
	/**
	 * Created on the first GetInstance call; the class keeps no other state, so every method works
	 * only from its arguments.
	 */
	private static UploadFileManager mInstance = null;
	/**
	 * FILE_TYPE values are sent to the server as "type" and also pick which FileInfo subtype
	 * parserUploadFileJson builds.
	 */
	public static final int FILE_TYPE_AUDIO = 1;
	public static final int FILE_TYPE_VIDEO = 2;
	/**
	 * Drawable resource whose raw bytes uploadDefaultImageFile reads and posts.
	 */
	public static final int DEFAULT_SHOW = R.drawable.default_show;
	/**
	 * Asset opened by uploadDefaultVideoFile; it is also put into the upload query string as the
	 * filename without URL encoding.
	 */
	public static final String DEFAULT_SHOW_FILENAME = "default_show.mp4";
	
	/**
	 * Returns the shared instance, creating it on the first call.
	 */
	public static UploadFileManager GetInstance(){
		if(null == mInstance){
			mInstance = new UploadFileManager();
		}
		
		return mInstance;
	}
	
	/**
	 * Starts a resumable upload by posting the file's md5, size, type and name as JSON. If the
	 * server already holds the whole file, the reply is parsed at once. Otherwise the file is read
	 * into memory and handed to uploadOffsetFile, which continues from the server's offset. A
	 * non-success code throws.
	 */
	public FileInfo breakPointUploadFile(File pFile, int pFileType) throws Exception{
		FileInfo fileInfo = null;
		String url = RequestUrl.BREAK_POINT_UPLOAD_FILE;
		String fileName = pFile.getName().trim();//采用原有文件名
		// A name that is empty after trimming falls back by type: 1 gives "ringtone.mp3", 2 gives
		// "video.mp4", and any other value gives "filename".
		if (TextUtils.isEmpty(fileName)) {
			if (pFileType == FILE_TYPE_AUDIO) {
				fileName = "ringtone.mp3";
			} else if (pFileType == FILE_TYPE_VIDEO) {
				fileName = "video.mp4";
			}else{
				fileName = "filename";
			}
		}
		// The MD5 lets the server recognise content it already has, so it can answer uploaded true
		// without receiving any bytes.
		String md5 = Utils.getFileMD5(pFile);
		JSONObject json = new JSONObject();
		json.put("md5", md5);
		json.put("size", pFile.length());
		// "type" is the file type: 1 audio, 2 video, as in the direct uploads.
		json.put("type", pFileType);
		json.put("filename", fileName);
		HttpToolkit httpToolkit = new HttpToolkit(url);
		int httpCode = httpToolkit.DoPost(json);
		String httpResponse = httpToolkit.GetResponse();
		Log.i(TAG, "first step: code=" + httpCode + " response:" + httpResponse);
		if (httpCode == HttpToolkit.SERVER_SUCCESS) {
			JSONObject jsonObject = new JSONObject(httpResponse);
			boolean uploaded = jsonObject.optBoolean("uploaded");
			if (uploaded) {
				fileInfo = parserUploadFileJson(jsonObject, pFileType, pFile);
			} else {
				// offset is the number of bytes the server already has. optLong gives 0 when the
				// field is absent, in which case the whole file is sent. upload_id ties the
				// follow-up requests to this session.
				long offset = jsonObject.optLong("offset");
				String uploadId = jsonObject.optString("upload_id");
				FileInputStream input = new FileInputStream(pFile);
				// The whole file is read once. Its length is cast to int, so the file must fit in
				// one array. toByteArray closes the stream.
				byte[] fileByte = toByteArray(input, (int)pFile.length());
				fileInfo = uploadOffsetFile(pFileType, pFile, fileByte, pFile.length(), offset, uploadId);
			}
		} else {
			// optString returns "" when the JSON has no "error" field, so the exception message
			// can be empty. A body that is not JSON becomes the message itself.
			String errorMsg = null;
			try {
				final JSONObject jsonResult = new JSONObject(httpResponse);
				errorMsg = jsonResult.optString("error");
			} catch (Exception e) {
				errorMsg = httpResponse;
			}
			throw new Exception(errorMsg);
		}
		return fileInfo;
	}
	
	/**
	 * Sends the bytes from offset to the end of the file in one POST, with upload_id, offset and
	 * length in the query string. When length works out to 0, nothing is posted and null is
	 * returned. Otherwise the reply is either parsed into a FileInfo or fed back into this method
	 * with the server's new offset.
	 */
	private FileInfo uploadOffsetFile(int pFileType, File pFile, byte[] fileByte, long fileLength, long offset, String uploadId) throws Exception{
		FileInfo fileInfo = null;
		StringBuilder url = new StringBuilder(RequestUrl.BREAK_POINT_UPLOAD_FILE);
		url.append("?upload_id=").append(uploadId);
		url.append("&offset=").append(offset);
		// Example: fileLength 1000 and offset 400 give length 600, the query ends in
		// &offset=400&length=600, and bytes 400 to 999 are sent. An offset past the end clamps
		// length to 0.
		long length = fileLength - offset;
		if(length < 0){
			length = 0;
		}
		url.append("&length=").append(length);
		HttpToolkit httpToolkit = new HttpToolkit(url.toString());
		byte[] data = null;
		if(length > 0){
			// With offset 0, length equals fileLength, so the original array is posted without
			// copying.
			if(length == fileLength){
				data = fileByte;
			}else {
				data = new byte[(int)length];
				// Copies fileByte[offset .. offset+length-1] into data starting at index 0.
				for(long i = offset; i < offset + length; i++){
					data[(int)(i-offset)] = fileByte[(int)i];
				}
			}
		}
		if(data != null){
			ByteArrayEntity bytearray = new ByteArrayEntity(data);
			int httpCode = httpToolkit.DoPostByteArray(bytearray);
			String httpResponse = httpToolkit.GetResponse();
			Log.i(TAG, "code=" + httpCode + " response:" + httpResponse);
			if (httpCode == HttpToolkit.SERVER_SUCCESS) {
				JSONObject jsonObject = new JSONObject(httpResponse);
				boolean uploaded = jsonObject.optBoolean("uploaded");
				if (uploaded) {
					fileInfo = parserUploadFileJson(jsonObject, pFileType, pFile);
				}else {
					// Each call makes one request. The offset in the server's reply drives the
					// next call, until the server reports uploaded.
					long new_offset = jsonObject.optLong("offset");
					fileInfo = uploadOffsetFile(pFileType, pFile, fileByte, fileLength, new_offset, uploadId);
				}
			} else {
				String errorMsg = null;
				try {
					final JSONObject jsonResult = new JSONObject(httpResponse);
					errorMsg = jsonResult.optString("error");
				} catch (Exception e) {
					errorMsg = httpResponse;
				}
				throw new Exception(errorMsg);
			}
		}
		return fileInfo;
	}
	
	/**
	 * Uploads an audio file in a single POST with type=1 and returns a RingtoneInfo holding the
	 * reply's src and mime. A non-success code throws with the server's error text.
	 */
	public RingtoneInfo uploadFile(File file) throws Exception {
		String url = RequestUrl.UPLOAD_FILE;
		String fileName = file.getName().trim();//采用原有文件名
		if (fileName == null || fileName.length() < 1) {
			fileName = "ringtone.mp3";
		}
		fileName = Utils.ReplaceBlank(fileName);
		// The name is URL-encoded into the query string after blanks are replaced.
		url += "?filename=" + URLEncoder.encode(fileName, "UTF-8");
		url += "&type=1";//audio
		
		HttpToolkit httpToolkit = new HttpToolkit(url);
		byte[] fileContent = null;
		try {
			FileInputStream fis = null;
			try {
				fis= new FileInputStream(file);
				// The buffer is sized from file.length() and filled by a single read call.
				fileContent = new byte[(int) file.length()];
				fis.read(fileContent);
			} catch (FileNotFoundException e) {
				throw e;
			} catch (IOException e) {
				throw e;
			} finally {
				if (fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						throw e;
					}
			}
			
			ByteArrayEntity bytearray = new ByteArrayEntity(fileContent);
			int httpCode = httpToolkit.DoPostByteArray(bytearray);
			String httpResponse = httpToolkit.GetResponse();
			Log.i(TAG, "code=" + httpCode + " response:" + httpResponse);
			if (httpCode == HttpToolkit.SERVER_SUCCESS) {
				JSONObject jsonObject = new JSONObject(httpResponse);
				String src = jsonObject.optString("src");
				String mime = jsonObject.optString("mime");
				RingtoneInfo ringtoneInfo = new RingtoneInfo();
				ringtoneInfo.setUrl(src);
				ringtoneInfo.setMime(mime);
				return ringtoneInfo;
			} else {
				String errorMsg = null;
				try {
					final JSONObject jsonResult = new JSONObject(httpResponse);
					errorMsg = jsonResult.optString("error");
				} catch (Exception e) {
					errorMsg = httpResponse;
				}
				throw new Exception(errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns null when pFile is null, missing or not a regular file, or when its MD5 is empty.
	 * First it asks FILE_ORIGIN for an existing record matching the MD5 and returns that if
	 * usable. Otherwise it posts the whole file to UPLOAD_FILE with type=2 and builds the
	 * VideoInfo from the upload reply.
	 */
	public VideoInfo uploadVideoFile(File pFile) throws Exception {
		VideoInfo videoInfo = null;
		if (pFile != null && pFile.exists() && pFile.isFile()) {
			// 获取视频元数据
			String url = RequestUrl.FILE_ORIGIN;
			String md5 = Utils.getFileMD5(pFile);
			if (!TextUtils.isEmpty(md5)) {
				HttpToolkit httpToolkit = new HttpToolkit(url);
				JSONObject json = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(md5);
				// The lookup body carries the MD5 inside a one-element array, {"md5":[md5]}, and
				// only the first element of the reply array is examined.
				json.put("md5", jsonArray);
				int httpCode = httpToolkit.DoPost(json);
				String httpResponse = httpToolkit.GetResponse();
				Log.i(TAG, "params:" + json + " code=" + httpCode
						+ " response:" + httpResponse);
				if (httpCode == HttpToolkit.SERVER_SUCCESS) {
					jsonArray = new JSONArray(httpResponse);
					if (jsonArray != null && jsonArray.length() > 0) {
						json = jsonArray.getJSONObject(0);
						long id = json.optLong("id");
						String src = json.optString("src");
						// A record counts as existing only with a positive id and a non-empty src.
						// Without one, or after a non-success code, execution falls through to the
						// full upload.
						if (id > 0 && !TextUtils.isEmpty(src)) {
							String mime = json.optString("mime");
							videoInfo = new VideoInfo();
							videoInfo.setUrl(src);
							videoInfo.setMime(mime);
							// Duration comes from the server's meta when the reply has that key.
							// Otherwise it is measured from the local file and divided by 1000, so
							// 95400 becomes 95. A failure or a non-positive result leaves duration
							// unset.
							if(json.has("meta")){
								JSONObject metaJab = json.optJSONObject("meta");
								if(metaJab != null){
									long duration = metaJab.optLong("duration");
									videoInfo.setDuration(duration);
								}
							}else{
								try {
									long duration = Utils.getVideoDuration(pFile);
									Log.i(TAG, "duration:" + duration);
									if (duration > 0) {
										duration = duration/1000;//秒
										videoInfo.setDuration(duration);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
							
							// The snapshot URL has every "_130" removed; an empty src is stored
							// unchanged.
							if(json.has("thumb")){
								JSONObject thumbJab = json.optJSONObject("thumb");
								if(thumbJab != null){
									String snapshotSrc = thumbJab.optString("src");
									if (!TextUtils.isEmpty(snapshotSrc)) {
										snapshotSrc= snapshotSrc.replace("_130", "");
									}
									String snapshotMime = thumbJab.optString("mime");
									videoInfo.setSnapshotUrl(snapshotSrc);
									videoInfo.setSnapshotMime(snapshotMime);
								}
							}
							return videoInfo;
						}
					}
				}

				// Reached when the origin lookup failed, returned an empty array, or returned a
				// record without a positive id or src.
				url = RequestUrl.UPLOAD_FILE;

				// 采用原有文件名
				String fileName = pFile.getName().trim();
				if (TextUtils.isEmpty(fileName)) {
					fileName = "video.mp4";
				}
				fileName = Utils.ReplaceBlank(fileName);
				url += "?filename=" + URLEncoder.encode(fileName, "UTF-8");
				url += "&type=2";// video

				HttpToolkit uploadToolkit = new HttpToolkit(url);
				byte[] fileContent = null;
				try {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(pFile);
						fileContent = new byte[(int) pFile.length()];
						fis.read(fileContent);
					} catch (FileNotFoundException e) {
						throw e;
					} catch (IOException e) {
						throw e;
					} finally {
						if (fis != null)
							try {
								fis.close();
							} catch (IOException e) {
								throw e;
							}
					}

					ByteArrayEntity bytearray = new ByteArrayEntity(fileContent);
					httpCode = uploadToolkit.DoPostByteArray(bytearray);
					httpResponse = uploadToolkit.GetResponse();
					Log.i(TAG, "code=" + httpCode + " response:" + httpResponse);
					if (httpCode == HttpToolkit.SERVER_SUCCESS) {
						JSONObject jsonObject = new JSONObject(httpResponse);
						String src = jsonObject.optString("src");
						String mime = jsonObject.optString("mime");
						videoInfo = new VideoInfo();
						videoInfo.setUrl(src);
						videoInfo.setMime(mime);
						// Unlike the origin branch, this branch has no local duration fallback
						// when meta is absent.
						if (jsonObject.has("meta")) {
							JSONObject metaJab = jsonObject.optJSONObject("meta");
							if (metaJab != null) {
								long duration = metaJab.optLong("duration");
								videoInfo.setDuration(duration);
							}
						}
						
						if(jsonObject.has("thumb")){
							JSONObject thumbJab = jsonObject.optJSONObject("thumb");
							if(thumbJab != null){
								String snapshotSrc = thumbJab.optString("src");
								if (!TextUtils.isEmpty(snapshotSrc)) {
									snapshotSrc= snapshotSrc.replace("_130", "");
								}
								String snapshotMime = thumbJab.optString("mime");
								videoInfo.setSnapshotUrl(snapshotSrc);
								videoInfo.setSnapshotMime(snapshotMime);
							}
						}
					} else {
						String errorMsg = null;
						try {
							final JSONObject jsonResult = new JSONObject(httpResponse);
							errorMsg = jsonResult.optString("error");
						} catch (Exception e) {
							errorMsg = httpResponse;
						}
						throw new Exception(errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		return videoInfo;
	}
	
	/**
	 * Follows the same lookup-then-upload flow as uploadVideoFile, but for the bundled
	 * DEFAULT_SHOW_FILENAME asset. It returns null when am is null or the MD5 is empty. The asset
	 * is opened again for the upload because the first stream is consumed by hashing.
	 */
	public VideoInfo uploadDefaultVideoFile(AssetManager am) throws Exception {
		VideoInfo videoInfo = null;
		if (am != null) {
			// 获取视频元数据
			String url = RequestUrl.FILE_ORIGIN;
			InputStream is = am.open(DEFAULT_SHOW_FILENAME);
			String md5 = Utils.getFileMD5(is);
			if (!TextUtils.isEmpty(md5)) {
				HttpToolkit httpToolkit = new HttpToolkit(url);
				JSONObject json = new JSONObject();
				JSONArray jsonArray = new JSONArray();
				jsonArray.put(md5);
				json.put("md5", jsonArray);
				int httpCode = httpToolkit.DoPost(json);
				String httpResponse = httpToolkit.GetResponse();
				Log.i(TAG, "params:" + json + " code=" + httpCode
						+ " response:" + httpResponse);
				if (httpCode == HttpToolkit.SERVER_SUCCESS) {
					jsonArray = new JSONArray(httpResponse);
					if (jsonArray != null && jsonArray.length() > 0) {
						JSONObject jsonObj = jsonArray.getJSONObject(0);
						long id = jsonObj.optLong("id");
						String src = jsonObj.optString("src");
						if (id > 0 && !TextUtils.isEmpty(src)) {
							String mime = jsonObj.optString("mime");
							videoInfo = new VideoInfo();
							videoInfo.setUrl(src);
							videoInfo.setMime(mime);
							if(jsonObj.has("meta")){
								JSONObject metaJab = jsonObj.optJSONObject("meta");
								if(metaJab != null){
									long duration = metaJab.optLong("duration");
									videoInfo.setDuration(duration);
								}
							}else{
								// Local duration is read through an AssetFileDescriptor, which is
								// closed in finally whether or not measuring succeeds.
								AssetFileDescriptor afd = am.openFd(DEFAULT_SHOW_FILENAME);
								try {
									long duration = Utils.getVideoDuration(afd);
									Log.i(TAG, "duration:" + duration);
									if (duration > 0) {
										duration = duration/1000;//秒
										videoInfo.setDuration(duration);
									}
								} catch (Exception e) {
									e.printStackTrace();
								} finally {
									afd.close();
								}
							}
							
							if(jsonObj.has("thumb")){
								JSONObject thumbJab = jsonObj.optJSONObject("thumb");
								if(thumbJab != null){
									String snapshotSrc = thumbJab.optString("src");
									if (!TextUtils.isEmpty(snapshotSrc)) {
										snapshotSrc= snapshotSrc.replace("_130", "");
									}
									String snapshotMime = thumbJab.optString("mime");
									videoInfo.setSnapshotUrl(snapshotSrc);
									videoInfo.setSnapshotMime(snapshotMime);
								}
							}
							return videoInfo;
						}
					}
				}

				url = RequestUrl.UPLOAD_FILE;
				url += "?filename=" + DEFAULT_SHOW_FILENAME;
				url += "&type=2";// video

				HttpToolkit uploadToolkit = new HttpToolkit(url);
				byte[] fileContent = null;
				try {
					// The asset's bytes are copied one at a time into a growing buffer, since its
					// length is not taken from a File here.
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					InputStream stream = am.open(DEFAULT_SHOW_FILENAME);
				    int ch;
					while ((ch = stream.read()) != -1) { baos.write(ch); }
					fileContent  =baos.toByteArray();
					baos.close();
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}

				try {
					ByteArrayEntity bytearray = new ByteArrayEntity(fileContent);
					httpCode = uploadToolkit.DoPostByteArray(bytearray);
					httpResponse = uploadToolkit.GetResponse();
					Log.i(TAG, "code=" + httpCode + " response:" + httpResponse);
					if (httpCode == HttpToolkit.SERVER_SUCCESS) {
						JSONObject jsonObject = new JSONObject(httpResponse);
						String src = jsonObject.optString("src");
						String mime = jsonObject.optString("mime");
						videoInfo = new VideoInfo();
						videoInfo.setUrl(src);
						videoInfo.setMime(mime);
						if (jsonObject.has("meta")) {
							JSONObject metaJab = jsonObject.optJSONObject("meta");
							if (metaJab != null) {
								long duration = metaJab.optLong("duration");
								videoInfo.setDuration(duration);
							}
						}
						
						if(jsonObject.has("thumb")){
							JSONObject thumbJab = jsonObject.optJSONObject("thumb");
							if(thumbJab != null){
								String snapshotSrc = thumbJab.optString("src");
								if (!TextUtils.isEmpty(snapshotSrc)) {
									snapshotSrc= snapshotSrc.replace("_130", "");
								}
								String snapshotMime = thumbJab.optString("mime");
								videoInfo.setSnapshotUrl(snapshotSrc);
								videoInfo.setSnapshotMime(snapshotMime);
							}
						}
					} else {
						String errorMsg = null;
						try {
							final JSONObject jsonResult = new JSONObject(httpResponse);
							errorMsg = jsonResult.optString("error");
						} catch (Exception e) {
							errorMsg = httpResponse;
						}
						throw new Exception(errorMsg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					throw e;
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				}
			}
		}
		return videoInfo;
	}
	
	/**
	 * Non-GIF images that BitmapToolkit reports as wider than 640 px are shrunk and re-encoded
	 * before posting. GIFs, narrower images, and any case where re-encoding yields no bytes send
	 * the original file. Returns a GalleryInfo whose src has "_130" removed.
	 */
	public GalleryInfo uploadImageFile(File file) throws Exception {
		String filePath = file.getAbsolutePath();
		boolean isGif = FileToolkit.isGifImage(filePath);
		Log.i(TAG,"filePath:" + file.getAbsolutePath() + " is gif:" + isGif);
		Bitmap bmp = null;
		// GIFs skip decoding, so their bytes are sent as stored.
		if(!isGif){
			if(BitmapToolkit.isWidthOver640Px(filePath)){
				bmp = BitmapToolkit.ShrinkBitmap(filePath, 640);
			}
		}
		
		String url = RequestUrl.UPLOAD_PHOTO;
		HttpToolkit httpToolkit = new HttpToolkit(url);
		byte[] fileByteArrary = null;
		try {
			if(bmp != null){
				fileByteArrary = BitmapToolkit.BitmapToByteArray(bmp);
				// The bitmap is recycled straight after conversion; only the byte array is used
				// afterwards.
				bmp.recycle();
			}
			
			// 未缩放或缩放失败时直接读取原文件
			if (fileByteArrary == null || fileByteArrary.length < 1) {
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
					fileByteArrary = new byte[(int) file.length()];
					fis.read(fileByteArrary);
				} catch (FileNotFoundException e) {
					throw e;
				} catch (IOException e) {
					throw e;
				} finally {
					if (fis != null)
						try {
							fis.close();
						} catch (IOException e) {
							throw e;
						}
				}
			}

			ByteArrayEntity bytearray = new ByteArrayEntity(fileByteArrary);
			int httpCode = httpToolkit.DoPostByteArray(bytearray);
			String httpResponse = httpToolkit.GetResponse();
			Log.i(TAG, "code=" + httpCode + " response:" + httpResponse);
			if (httpCode == HttpToolkit.SERVER_SUCCESS) {
				JSONObject jsonObject = new JSONObject(httpResponse);
				String src = jsonObject.optString("src");
				String mime = jsonObject.optString("mime");
				// optString yields "" rather than null for a missing src, so replace runs without
				// a null check.
				src= src.replace("_130", "");
				GalleryInfo imageInfo = new GalleryInfo();
				imageInfo.setUrl(src);
				imageInfo.setMime(mime);
				return imageInfo;
			} else {
				String errorMsg = null;
				try {
					final JSONObject jsonResult = new JSONObject(httpResponse);
					errorMsg = jsonResult.optString("error");
				} catch (Exception e) {
					errorMsg = httpResponse;
				}
				throw new Exception(errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Uploads the bundled DEFAULT_SHOW drawable through the photo endpoint. The raw resource
	 * stream is closed after reading.
	 */
	public GalleryInfo uploadDefaultImageFile(Context context) throws Exception {
		String url = RequestUrl.UPLOAD_PHOTO;
		HttpToolkit httpToolkit = new HttpToolkit(url);
		byte[] fileContent = null;
		try {
			// The drawable's raw bytes are posted as read, with no shrinking step as in
			// uploadImageFile.
			InputStream stream = context.getResources().openRawResource(DEFAULT_SHOW);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
		    int ch;
			while ((ch = stream.read()) != -1) { baos.write(ch); }
			fileContent  =baos.toByteArray();
			baos.close();
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		try {
			ByteArrayEntity bytearray = new ByteArrayEntity(fileContent);
			int httpCode = httpToolkit.DoPostByteArray(bytearray);
			String httpResponse = httpToolkit.GetResponse();
			Log.i(TAG, "code=" + httpCode + " response:" + httpResponse);
			if (httpCode == HttpToolkit.SERVER_SUCCESS) {
				JSONObject jsonObject = new JSONObject(httpResponse);
				String src = jsonObject.optString("src");
				String mime = jsonObject.optString("mime");
				src= src.replace("_130", "");
				GalleryInfo imageInfo = new GalleryInfo();
				imageInfo.setUrl(src);
				imageInfo.setMime(mime);
				return imageInfo;
			} else {
				String errorMsg = null;
				try {
					final JSONObject jsonResult = new JSONObject(httpResponse);
					errorMsg = jsonResult.optString("error");
				} catch (Exception e) {
					errorMsg = httpResponse;
				}
				throw new Exception(errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Reads fileSize bytes in one read call. It returns null when fin is null or fileSize is below
	 * 1, and always closes fin in finally. For an empty file the null result is never indexed,
	 * because uploadOffsetFile then computes a length of 0.
	 */
	private byte[] toByteArray(FileInputStream fin, int fileSize) throws Exception{
		byte[] fileByteArrary = null;
		try {
			if (fin != null && fileSize >= 1) {
				fileByteArrary = new byte[fileSize];
				fin.read(fileByteArrary);
			}
		} catch (FileNotFoundException e) {
			throw e;
		} catch (IOException e) {
			throw e;
		} finally {
			if (fin != null)
				try {
					fin.close();
				} catch (IOException e) {
					throw e;
				}
		}
		
		return fileByteArrary;
	}
	
	/**
	 * Builds a RingtoneInfo for type 1 or a VideoInfo for type 2 from src and mime; any other type
	 * returns null. For video, duration comes from meta, or else from the local file in
	 * milliseconds divided by 1000, and the snapshot is taken from thumb with "_130" removed.
	 */
	private FileInfo parserUploadFileJson(JSONObject jsonObject, int pFileType, File pFile) throws Exception{
		FileInfo fileInfo = null;
		String src = jsonObject.optString("src");
		String mime = jsonObject.optString("mime");
		if(pFileType == FILE_TYPE_AUDIO){
			RingtoneInfo ringtoneInfo = new RingtoneInfo();
			ringtoneInfo.setUrl(src);
			ringtoneInfo.setMime(mime);
			fileInfo = ringtoneInfo;
		}else if(pFileType == FILE_TYPE_VIDEO){
			VideoInfo videoInfo = new VideoInfo();
			videoInfo.setUrl(src);
			videoInfo.setMime(mime);
			if (jsonObject.has("meta")) {
				JSONObject metaJab = jsonObject.optJSONObject("meta");
				if (metaJab != null) {
					long duration = metaJab.optLong("duration");
					videoInfo.setDuration(duration);
				}
			}else{
				try {
					long duration = Utils.getVideoDuration(pFile);
					Log.i(TAG, "duration:" + duration);
					if (duration > 0) {
						duration = duration/1000;//秒
						videoInfo.setDuration(duration);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			if(jsonObject.has("thumb")){
				JSONObject thumbJab = jsonObject.optJSONObject("thumb");
				if(thumbJab != null){
					String snapshotSrc = thumbJab.optString("src");
					if (!TextUtils.isEmpty(snapshotSrc)) {
						snapshotSrc= snapshotSrc.replace("_130", "");
					}
					String snapshotMime = thumbJab.optString("mime");
					videoInfo.setSnapshotUrl(snapshotSrc);
					videoInfo.setSnapshotMime(snapshotMime);
				}
			}
			fileInfo = videoInfo;
		}
		return fileInfo;
	}
}
