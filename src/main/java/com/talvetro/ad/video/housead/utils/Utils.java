package com.talvetro.ad.video.housead.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

public class Utils {

	private static final String TAG = "InterstitialAd_Utils";
	
	/**
	 * Make a byte array from an existing InputStream.
	 * @param pIn: the input stream.
	 * @return A byte array which is a copy of the input stream.
	 * @throws IOException
	 */
	public static final byte[] toByteArray(InputStream pIn) throws IOException {
		// Reads until read returns 0 or -1; the stream is left open for the caller.
		byte[] readBuff = new byte[4096];
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int readLen;
		while((readLen=pIn.read(readBuff))>0) {
			baos.write(readBuff, 0, readLen);
		}
		baos.close();
		return baos.toByteArray();
	}
	
	/**
	 * Copy from an input stream to an output stream.
	 * 
	 * @param pInputStream The input stream.
	 * @param pOutputStream The output stream.
	 * @throws IOException Any IOExecption happening when copying
	 * @throws NullPointerException If either parameter is null.
	 */
	 public static void copyStream(InputStream pInputStream,
             OutputStream pOutputStream) throws IOException {
		// Both streams are closed after copying, so callers cannot reuse them.
		int len = 0;
		byte[] buff = new byte[16384]; // 16k buffer
		try {
			while (true) {
				len = pInputStream.read(buff);
				if (len <= 0) {
					break;
				}
				pOutputStream.write(buff, 0, len);
			}
		} finally {
			// close streams
			pInputStream.close();
			pOutputStream.close();
		}
	}
	 
	 /**
	 * 创建文件目录
	 * @param pPath
	 */
	public static void createFolder(String pPath){
            
            // mkdirs also creates missing parents.
            File mkFile = new File(pPath);
            
            if(!mkFile.exists()){
                mkFile.mkdirs();
            }
        }
	
	/**
	 * Convert an InputStream to a String.
	 * <br>Note that this closes the InputStream before returning.
	 * @param pIn: The input stream.
	 * @param pEncoding: the encoding to use.
	 * @return an empty String if any exception happens. 
	 */
	public static String getInputStreamAsString(InputStream pIn, String pEncoding) {
		// A null stream or a read error comes back as null and becomes "".
		byte[] res = getInputStreamAsBytes(pIn);
		if(res == null) {
			return "";
		}
		
		try {
			// An unknown encoding name also gives "".
			return new String(res, pEncoding);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Convert the input stream to byte array.
	 * <br>Note that this closes the InputStream before returning.
	 * @param pIn: The InputStream to be read.
	 * @return A bytes array which is a copy of the InputStream, or null if any exception happens.
	 */
	public static byte[] getInputStreamAsBytes(InputStream pIn) {
		byte[] res = null;
		
		if(pIn != null) {
			ByteArrayOutputStream bos = null;
			
			try {
				bos = new ByteArrayOutputStream(1024);
				byte[] tmp = new byte[1024];
				
				for(int len=pIn.read(tmp); len>0; len=pIn.read(tmp)) {
					bos.write(tmp, 0, len);
				}
				
				res = bos.toByteArray();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if(bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
					}
				}
				// Closing in finally keeps the documented promise to close the stream on both
				// success and failure.
				if(pIn != null) {
					try {
						pIn.close();
					} catch (IOException e) {
					}
				}
			}
		}
		
		return res;
	}
	
	/**
     * Get the md5 value of the String.
     * @param pStr: original String.
     * @return the md5 value, null if failed.
     */
    public static String md5(String pStr) {
    	String res = null;
    	
    	try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			// getBytes() uses the platform default charset, so non-ASCII input can hash
			// differently across devices. pStr must not be null.
			byte[] bytes = pStr.getBytes();
	        messageDigest.update(bytes);
	        byte[] md5Res = messageDigest.digest();
	        StringBuffer hexString = new StringBuffer();
	        for (int i = 0; i < md5Res.length; i++) {
	            // Each byte is padded to two hex digits, e.g. 0x0A becomes "0a", so the result is
	            // always 32 lowercase characters.
	            String tmp = Integer.toHexString(0xFF & md5Res[i]);
	            if (tmp.length() == 1) {
	                hexString.append("0" + tmp);
	            } else {
	                hexString.append(tmp);
	            }
	        }
	        
	        res = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		
		return res;
    }
    
    /**
     *  convert str to array
     */
    public static ArrayList<String> strToArray(String pStrArr){
    	
    	ArrayList<String> strArr = new ArrayList<String>();
    	
    	if(pStrArr != null && !"".equals(pStrArr)){
    		
    		try{
    			
    			// Removes every bracket, then splits on commas: "[a, b]" gives "a" and " b",
    			// untrimmed. Trailing empty items are dropped by split.
    			pStrArr = pStrArr.replace("[", "").replace("]", "");
        		
        		String[] arr = pStrArr.split(",");
        		
        		if(arr != null && arr.length >= 1){
        			for(int i = 0;i < arr.length; i++){
            			strArr.add(arr[i]);
            		}
            	}
    		}catch(Exception pE){
    			pE.printStackTrace();
    		}
    	}
    	
    	return strArr;
    }
    
    /**
     * Maximum frequency of cpu0 as the kernel reports it; 0 when the file is absent or unreadable.
     */
    public static long getCpuFre(){
        
//        读取配置文件中获取
        String cpuFreFile = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"; 
        return readLong(cpuFreFile);
    }
    
	private static long readLong(String filename){
	      
		    RandomAccessFile file = null;
		    
	        try {
	        	file = getFile(filename);
	            // A missing file or a non-numeric first line returns 0.
	            return Long.valueOf(file.readLine());
	        } catch (Exception e) {
	            
	            return 0l;
	        }finally{
	            if(file != null){
	                try {
	                    file.close();
	                } catch (IOException pE) {
	                }
	            } 
	        }
	    }
	    
	 private static RandomAccessFile getFile(String filename) throws IOException {
		        File f = new File(filename);
		        return new RandomAccessFile(f, "r");
		    }
	 
	 /**
	  * Subtracts local hours, minutes, seconds and milliseconds from now, giving local midnight in
	  * epoch ms; at 14:30:15.250 that removes 52,215,250 ms.
	  */
	 public static long getCurrentDayStartTimestamp(){
	     Date date = new Date();
	     long time = date.getTime();
	     // Int arithmetic is enough here: the largest value, 23*3600*1000 = 82,800,000, fits in an
	     // int.
	     long hour_time = date.getHours()*3600*1000;
	     long min_time = date.getMinutes()*60*1000;
	     long sec_time = date.getSeconds()*1000;
	     long millise_time = time%1000;
	     return time - hour_time - min_time - sec_time - millise_time;
	 }
	 
	 /**
	  * Counts UTC day boundaries (epoch ms / 86,400,000), not local days: 23:59 UTC yesterday
	  * gives 1. A future timestamp gives a negative result.
	  */
	 public static int getInterval(long timeStamp) {
	        Date date = new Date();
	        long days1 = date.getTime()/(86400*1000);
	        long days2 = timeStamp/(86400*1000);
	        return (int)(days1 - days2); 
	    }
	
	 
}
