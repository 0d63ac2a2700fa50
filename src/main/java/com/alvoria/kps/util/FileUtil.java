/*
 * Static helpers for the local file system: recursive deletion, deleting the least recently
 * modified entry of a listing, building cache paths, and copying or writing files. delOldestFile
 * passes the entry it picks to deleteDirectory. copyFile and saveToFile catch I/O errors, print
 * them and return false.
 */
package com.alvoria.kps.util;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {
	
	/**
	 * 删除指定的文件或目录文件夹
	 * @param file
	 * @return
	 */
	public static boolean deleteDirectory(File file){
		// The result covers only the given file or directory itself. Failures on its children are
		// ignored, but a directory that still holds entries fails to delete, so false comes back.
		// A null or missing path also gives false.
		boolean deleted = false;
		if(file != null){
			if(file.isFile()) {  
                deleted = file.delete();  
            }else { 
            	// listFiles returns null when the path is not a readable directory, and then the
            	// loop is skipped.
            	File[] files = file.listFiles();  
                if(files != null){ 
                	for (int i = 0; i < files.length; i++) {  
                        if(files[i].isFile()) { 
                        	files[i].delete();  
                        }else if(files[i].isDirectory()){ 
                        	deleteDirectory(files[i]);  
                        }  
                    }  
                }
                deleted= file.delete();
            }
		}
		return deleted;
	}
	
	public static void delOldestFile(File[] listFiles){
		File dirFile = null;
		// The array must hold at least one entry, since an index is read after the scan. On equal
		// timestamps the first entry wins: for times [50, 20, 20], minIndex ends at 1.
		long minModify = 0;
		int len = listFiles.length;
		int minIndex = 0;
		for (int i = 0; i < len; i++) {
			dirFile = listFiles[i];
			long lastModified = dirFile.lastModified();
			if(i == 0) {
				minModify = lastModified;
			}
			if( minModify > lastModified){
				minModify = lastModified;
				minIndex = i;
			}
		}
		
		dirFile = listFiles[minIndex];
		FileUtil.deleteDirectory(dirFile);
	}
	
	
	
	/**
	 * 获取客户端本地文件路径
	 * @param sdcardDir
	 * @param uid
	 * @return
	 */
	public static String getCacheDir(String sdcardDir, String uid) {
	    // String.valueOf turns a null sdcardDir into "null". For example, "/mnt/sd" and uid "7"
	    // give "/mnt/sd/data/7".
	    StringBuilder sb = new StringBuilder(String.valueOf(sdcardDir));
	    
	    sb.append("/data/");
	    sb.append(uid);
	    
	    return sb.toString();
	}
	
	/**
	 * 获取kaixin 缓存路径
	 * @param mContext
	 * @return
	 */
	public static String getKXCacheDir(Context mContext){
		StringBuilder sb = null;
		
		if(null == mContext){
			return null;
		}
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {// 有SD卡时使用SD卡
			File sdDir = Environment.getExternalStorageDirectory();
			
			sb = new StringBuilder();
			sb.append(sdDir.getAbsolutePath());
			// The external-storage path ends with a slash but the internal cache path does not, so
			// callers that append names get two forms.
			sb.append("/KXpush");
			sb.append("/");
			
		} else {
			/** 如果没有SD卡则使用内存 */
			sb = new StringBuilder();
			sb.append(mContext.getCacheDir().getAbsolutePath());
		}
		return sb.toString();

	}
	
	
	/**
	 * 拷贝文件
	 * @param strSrc 拷贝源文件的路径
	 * @param strDest 拷贝目的文件的全路径
	 * @param bCoverIfExists 在目标文件是否存在的情况下，是否覆盖。
	 * @return true表示成功，false表示有问题，也可能是源文件不存在或目标文件已存在且不覆盖
	 */
	public static boolean copyFile(String strSrc, String strDest, boolean bCoverIfExists){
		boolean bSuccess = false;
		if(!TextUtils.isEmpty(strDest) && !TextUtils.isEmpty(strSrc)){
			File fileSrc = new File(strSrc);
			if(fileSrc.exists()){
				File fileDest = new File(strDest);
				// An existing destination is overwritten only when bCoverIfExists is true;
				// otherwise nothing is opened and false is returned.
				if(!fileDest.exists() || bCoverIfExists){
					FileInputStream fsSrc = null;
					FileOutputStream fsDest = null;
					try {
						fsSrc = new FileInputStream(fileSrc);
						fsDest = new FileOutputStream(fileDest);
						byte[] btBuffer = new byte[1024];
						// Copies in chunks of up to 1024 bytes until the bytes read match the
						// source length taken before copying. For example, a 2500-byte file may
						// take reads of 1024, 1024 and 452. An empty source skips the loop, leaves
						// an empty destination and returns true.
						long nFileLength = fileSrc.length();
						long nReadSum = 0;
						while(nFileLength > nReadSum){
                            int nRead = fsSrc.read(btBuffer, 0, 1024);
						    fsDest.write(btBuffer, 0, nRead);
						    nReadSum += nRead;
						}
						bSuccess = true;
					} catch (Exception e) {
						e.printStackTrace();
						bSuccess = false;
					} finally{
						// Each stream is closed on its own, so a failure closing one still lets
						// the other close.
						if(null != fsSrc){
							try {
								fsSrc.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if(null != fsDest){
                            try {
                                fsDest.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
					}
				}
			}
		}
		return bSuccess;
	}
	
    /**
     * 保存文件，给定文件名和文件内容
     * 
     * @param strFileName 文件名
     * @param btBuffer 文件内容
     * @param bCoverIfExist 是否覆盖存在的文件
     * @return 返回true表示成功，false表示失败
     */
    public static boolean saveToFile(String strFileName, byte[] btBuffer, boolean bCoverIfExist){
        boolean bSuccess = false;
        // A null or zero-length buffer is rejected before the file is examined, so no empty file
        // is written.
        if(!TextUtils.isEmpty(strFileName) && null != btBuffer && 0 != btBuffer.length ){
            File file = new File(strFileName);
            if(file.exists()){
                if(bCoverIfExist){
                    // The result of delete is not checked; the new stream then creates or
                    // truncates the file.
                    file.delete();
                }
                else {
                    return false;
                }
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                fos.write(btBuffer);
                fos.close();
                bSuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the stream when write threw before the close inside the try block ran.
                if(null != fos){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return bSuccess;
    }
	
	
}
