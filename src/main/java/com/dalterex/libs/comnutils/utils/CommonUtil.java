package com.dalterex.libs.comnutils.utils;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.utils.IOUtils;

public class CommonUtil {
    public static int FRAME_TYPE_UNKNOWN=0;//未知类型
    public static int FRAME_TYPE_I=0x0000a1a1;//I帧
    public static int FRAME_TYPE_P=0x0000c2c2;//P帧
    public static int FRAME_TYPE_B=0x0000b3b3;//B帧
    /**
     * 检查帧类型，content长度需要大于5
     * @param <b>content</b> 一帧数据
     * @return 帧的类型 FRAME_TYPE_I FRAME_TYPE_P 或 FRAME_TYPE_UNKNOWN
     */
    public static int checkFrameType(byte[] content){
    	int ret= FRAME_TYPE_UNKNOWN;
    	// Only the first five bytes are read, and the array must be longer than five. The start
    	// code may be 00 00 01, with the header at index 3, or 00 00 00 01, with the header at
    	// index 4. FRAME_TYPE_B is never returned.
    	if(content!=null && content.length>5){
	    	byte[] flag = new byte[5];
	    	System.arraycopy(content, 0, flag, 0, 5);
	    	if(flag[0] == 0 && flag[1] == 0){
	    		if(flag[2] == 1){
	    			if(flag[3] == 0x67){
	    				ret= FRAME_TYPE_I;
	            	}else if(flag[3] == 0x41){
	            		ret= FRAME_TYPE_P;
	            	}
	            }else if( flag[2] == 0 && flag[3] == 1){
	                  if(flag[4] == 0x67){
	                	  ret= FRAME_TYPE_I;
	                  }else if(flag[4] == 0x41){
	      	            ret= FRAME_TYPE_P;
	      	          }
	            }
	    	}
    	}
    	return ret;
    }

    /**
     * 取H.264起始码后的NAL单元类型
     * @param content 一帧数据
     * @return NAL单元类型，找不到起始码则返回-1
     */
    public static int getH264FrameType(byte[] content) {
        byte nalHeader;
        // There is no length check. A null array, or one too short for the start code it begins
        // with, throws.
        if (content[0] == 0 && content[1] == 0) {
            if (content[2] == 1) {
                nalHeader = content[3];
            } else if (content[2] == 0 && content[3] == 1) {
                nalHeader = content[4];
            } else {
                nalHeader = -1;
            }
        } else {
            nalHeader = -1;
        }
        // A header byte of 0xFF equals -1 as a byte, so it also yields -1.
        if (-1 != nalHeader) {
            // Keeps the low five bits: 0x67 & 0x1f = 7 and 0x41 & 0x1f = 1.
            return nalHeader & 0x1f;
        }
        return -1;
    }
    
    public static final int BUFF_SIZE = 1024 * 512;

    public static final String ZIP_SUFFIX = ".zip";
    /**
     * 
     * dip2px:(dp2px). <br/> 
     * 使用方法：dip2px(ActivityNameVideo.this, 15)
     * @param context
     * @param dpValue
     * @return
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest for non-negative values: 15dp at density 1.5 gives 22.5 +
        // 0.5, so 23.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 
     * px2dip:(px2dp). <br/> 
     * 
     * @param context
     * @param pxValue
     * @return
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to nearest: 90px at density 3.0 gives 30.
        return (int) (pxValue / scale + 0.5f);
    }

	/**
	 * 查看SD 卡状态是否是 mounted
	 * @return
	 */
	public static boolean sdCardIsAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * 计算手机的可用空间
	 * 
	 * @return　返回字节数
	 */
	public static long getRealSizeOnPhone() {
		File path = Environment.getDataDirectory();
		StatFs stat = new StatFs(path.getPath());
		// The cast to long comes before the multiply, so the product is not computed in int and
		// cannot overflow there.
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}

	/**
	 * 计算SDCard的剩余大小
	 * 
	 * @return 返回字节数
	 */
	public static long getRealSizeOnSdcard() {
		File path = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		StatFs stat = new StatFs(path.getPath());
		long blockSize = stat.getBlockSize();
		long blocks = stat.getAvailableBlocks();
		return blockSize * blocks;
	}

	/**
	 * 
	 * enoughSpaceOnPhone:(查看手机上的空间是否够). <br/>
	 * 
	 * @param size
	 * @return
	 */
	public static boolean enoughSpaceOnPhone(long size) {
		// The comparison is strict, so an exactly equal free size counts as not enough.
		return getRealSizeOnPhone() > size;
	}

	/**
	 * 
	 * enoughSpaceOnSdCard:(查看SD 卡上的空间是否够). <br/>
	 * 
	 * @param size
	 * @return
	 */
	public static boolean enoughSpaceOnSdCard(long size) {
		if (!sdCardIsAvailable()) {
			return false;
		}
		return size < getRealSizeOnSdcard();
	}

	/**
	 * 
	 * getVedioTimeByFileName:(通过文件名获得视频创建时的时间). <br/>
	 * 
	 * @param fileName
	 * @return
	 */
	public static long getVedioTimeByFileName(String fileName) {
		// Returns the first underscore-separated piece that parses as a long: "abc_123_x" gives
		// 123. "456.mp4" does not parse. With no match the result is 0.
		String[] arr = fileName.split("_");
		for (int i = 0; i < arr.length; i++) {
			try {
				return Long.parseLong(arr[i]);
			} catch (Exception e) {
			}
		}
		return 0;
	}

	public static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b',
			'c', 'd', 'e', 'f' };

	/**
	 * 
	 * bytesToHexFun2:(变换要领是一个字节等于两个十六进制字符). <br/>
	 * 
	 * @param bytes
	 * @return
	 */
	public static String bytesToHexFun2(byte[] bytes) {
		char[] buf = new char[bytes.length * 2];
		int index = 0;
		for (byte b : bytes) { // 利用位运算进行转换
			// The byte is sign-extended to int before shifting, and & 0xf keeps only the high
			// nibble: (byte)0xAB gives "ab".
			buf[index++] = HEX_DIGITS[b >>> 4 & 0xf];
			buf[index++] = HEX_DIGITS[b & 0xf];
		}
		return new String(buf);
	}

	/*byte[]与int、long、double类型间的转换*/
	public static int byte4ToInt(byte[] b, int offset) {
		// Big-endian, with b[offset] most significant. & 0xFF stops sign extension: {0,0,1,2}
		// gives 258.
		return b[3 + offset] & 0xFF | (b[2 + offset] & 0xFF) << 8 | (b[1 + offset] & 0xFF) << 16
				| (b[0 + offset] & 0xFF) << 24;
	}

	/**
	 * Little-endian counterpart of byte4ToInt.
	 */
	public static int byte4ToIntLittle(byte[] b, int offset) {
		return (b[0 + offset] & 0xFF) | (b[1 + offset] & 0xFF) << 8 | (b[2 + offset] & 0xFF) << 16
				| (b[3 + offset] & 0xFF) << 24;
	}

	public static long byte4ToLong(byte[] b, int offset) {
		return ((b[0 + offset] << 24) & 0xFF000000L) | ((b[1 + offset] << 16) & 0x00FF0000)
				| ((b[2 + offset] << 8) & 0x0000FF00) | (b[3 + offset] & 0x000000FF);
	}

	public static int byte2ToInt(byte[] b, int offset) {
		// Big-endian two bytes, giving a result from 0 to 65535.
		return ((b[0 + offset] << 8) & 0xff00) | (b[1 + offset] & 0xff);
	}

	public static int byte1ToInt(byte[] b, int offset) {
		return b[0 + offset] & 0xff;
	}

	public static int byteToInt(byte[] b) {
		return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16 | (b[0] & 0xFF) << 24;
	}

	public static long byte8ToLong(byte[] b, int offset) {
		long s = 0;
		// 由高位到低位
		for (int i = offset; i < offset + 8; i++) {
			// Big-endian over b[offset] to b[offset+7].
			s = s << 8 | b[i] & 0xFF;
		}
		return s;
	}

	public static double byte8Double(byte[] b, int offset) {
		long value = 0;
		// 小端序
		for (int i = 0; i < 8; i++) {
			// Little-endian, unlike byte8ToLong. The cast to long comes before the shift, because
			// an int shift uses only its low five bits and would wrap shifts of 32 to 56.
			value |= (long) (b[i + offset] & 0xFF) << i * 8;
		}
		return Double.longBitsToDouble(value);
	}

	public static long bytesToLong(byte[] bytes) {
		long value = 0;
		// 由高位到低位
		for (int i = 0; i < 8; i++) {
			// Reads only the first eight bytes, and the array must have at least eight.
			value = value << 8 | bytes[i] & 0xFF;
		}
		return value;
	}

	public static byte[] intToByte4(int i) {
		byte[] targets = new byte[4];
		// Big-endian inverse of byte4ToInt.
		targets[0] = (byte) (i >> 24 & 0xff);
		targets[1] = (byte) (i >> 16 & 0xff);
		targets[2] = (byte) (i >> 8 & 0xff);
		targets[3] = (byte) (i >> 0 & 0xff);

		return targets;
	}

	public static byte[] longToBytes(long values) {
		byte[] buffer = new byte[8];
		for (int i = 0; i < 8; i++) {
			// The offsets run 56, 48 … 0, giving the big-endian inverse of byte8ToLong.
			int offset = 64 - (i + 1) * 8;
			buffer[i] = (byte) ((values >> offset) & 0xff);
		}
		return buffer;
	}

	/**
	 * 
	 * doUnTarGz:解tar.gz压缩包. <br/>
	 * 
	 * @param tarFile
	 * @param outputDir
	 * @param oriFileDel
	 * @return
	 */
	public static boolean doUnTarGz(String tarFile, String outputDir, boolean oriFileDel) {
		// Any exception returns false, and entries already written stay on disk. With oriFileDel
		// the archive is deleted in finally even after a failure. A file entry's parent folders
		// are made when the archive has no entries of their own.
		TarArchiveInputStream tarIs = null;
		OutputStream outputStream = null;
		boolean flag = true;
		File tarTmpFile = new File(tarFile);
		FileInputStream inputStream = null;
		try {

			inputStream = new FileInputStream(tarTmpFile);
			BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);

			GzipCompressorInputStream gz = new GzipCompressorInputStream(bufferedInputStream);
			tarIs = new TarArchiveInputStream(gz);

			TarArchiveEntry entry = null;
			while ((entry = tarIs.getNextEntry()) != null) {
				String entryName = entry.getName();
				VLog.v("CommonUtil", "entryName:" + entryName + " tarFile:" + tarFile);
				// 目录文件路径
				File tarOutputFile = resolveEntryFile(outputDir, entryName);
				if (entry.isDirectory()) {
					if (!tarOutputFile.exists()) {
						tarOutputFile.mkdirs();
					}
				} else {
					tarOutputFile.getParentFile().mkdirs();
					// Held in the outer variable so finally closes the stream still open when a
					// copy throws.
					outputStream = new FileOutputStream(tarOutputFile);
					// Copies only the current entry, because the archive stream reports end of
					// data at the entry boundary.
					IOUtils.copy(tarIs, outputStream);
					outputStream.close();
				}
			}
		} catch (Exception e) {
			VLog.e("unTarFile", e);
			flag = false;
		} finally {
			IoUtils.closeSilently(tarIs);
			IoUtils.closeSilently(inputStream);
			IoUtils.closeSilently(outputStream);
			if (oriFileDel) {
				tarTmpFile.delete();
			}
		}
		return flag;
	}

	/**
	 * 
	 * unTar:解tar压缩包. <br/>
	 * 
	 * @param tarFile
	 * @param outputDir
	 * @param oriFileDel
	 * @return
	 */
	public static boolean unTar(String tarFile, String outputDir, boolean oriFileDel) {
		// Same flow as doUnTarGz, for an uncompressed tar.
		File tarFileObj = new File(tarFile);
		boolean flag = true;
		OutputStream outputStream = null;
		TarArchiveInputStream in = null;
		try {
			in = new ArchiveStreamFactory().createArchiveInputStream("tar",
					new FileInputStream(tarFileObj));
			TarArchiveEntry entry = null;
			while ((entry = in.getNextEntry()) != null) {
				String entryName = entry.getName();
				VLog.v("CommonUtil", "entryName:" + entryName);

				// 目录文件路径
				File tarOutputFile = resolveEntryFile(outputDir, entryName);
				if (entry.isDirectory()) {
					if (!tarOutputFile.exists()) {
						tarOutputFile.mkdirs();
					}
				} else {
					tarOutputFile.getParentFile().mkdirs();
					outputStream = new FileOutputStream(tarOutputFile);
					IOUtils.copy(in, outputStream);
					outputStream.close();
				}
			}
		} catch (Exception e) {
			VLog.e("unTarFile", e);
			flag = false;
		} finally {
			IoUtils.closeSilently(in);
			IoUtils.closeSilently(outputStream);
			if (oriFileDel) {
				tarFileObj.delete();
			}
		}
		return flag;
	}

	/**
	 * 
	 * unZip:解压zip. <br/>
	 * 
	 * @param zipFilePath
	 *            zip的绝对路径
	 * @param outputDir
	 *            解压到这个目录
	 * @param oriFileDel
	 *            是否删除压缩文件
	 * @return
	 */
	public static boolean unZip(String zipFilePath, String outputDir, boolean oriFileDel) {
		// Same flow as unTar, for zip entries.
		File zipFile = new File(zipFilePath);
		boolean flag = true;
		OutputStream outputStream = null;
		ZipArchiveInputStream in = null;
		try {
			in = new ArchiveStreamFactory().createArchiveInputStream("zip",
					new FileInputStream(zipFile));
			ZipArchiveEntry entry = null;
			while ((entry = in.getNextEntry()) != null) {
				String entryName = entry.getName();
				VLog.v("CommonUtil", "entryName:" + entryName);

				// 目录文件路径
				File outputFile = resolveEntryFile(outputDir, entryName);
				if (entry.isDirectory()) {
					if (!outputFile.exists()) {
						outputFile.mkdirs();
					}
				} else {
					outputFile.getParentFile().mkdirs();
					outputStream = new FileOutputStream(outputFile);
					IOUtils.copy(in, outputStream);
					outputStream.close();
				}
			}
		} catch (Exception e) {
			VLog.e("unTarFile", e);
			flag = false;
		} finally {
			IoUtils.closeSilently(in);
			IoUtils.closeSilently(outputStream);
			if (oriFileDel) {
				zipFile.delete();
			}
		}
		return flag;
	}

	private static File resolveEntryFile(String outputDir, String entryName) throws IOException {
		// Canonical paths resolve "..", so an entry escaping outputDir throws. Callers catch this
		// and return false.
		File target = new File(outputDir, entryName);
		String basePath = new File(outputDir, "").getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		// The trailing separator stops "/out" from accepting "/outside".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
			throw new IOException("Entry is outside of the target dir: " + entryName);
		}
		return target;
	}

	/**
	 * 
	 * isInteger:(是否是数字). <br/> 
	 * 
	 * @param str
	 * @return
	 */
	public static boolean isInteger(String str) {    
	    // "", "-" and digit strings too long for int all match.
	    Pattern pattern = Pattern.compile("^[-\\+]?[\\d]*$");    
	    return pattern.matcher(str).matches();  
	}  
	
	/**
	 * 
	 * versionCompare:(版本比较). <br/> 
	 * 
	 * @param a
	 * @param b
	 * @return
	 */
	public static int versionCompare(String a, String b) {
		// Returns 1, 0 or -1, walking a's segments only. "1.10" vs "1.9" gives 1, "1.2" vs "1.2.3"
		// gives -1, and a shorter b throws into the whole-string fallback below.
		int res = 0;
		String[] aAttr = a.split("\\.");
		String[] bAttr = b.split("\\.");
		try {
			for (int i = 0; i < aAttr.length; i++) {
				// 两段都是数字时按数值比较，否则按字符串比较
				boolean aIsNum = !StringUtils.isEmpty(aAttr[i]);
				if (aIsNum) {
					try {
						Integer.valueOf(aAttr[i]);
					} catch (Exception e) {
						aIsNum = false;
					}
				}
				if (aIsNum) {
					boolean bIsNum = !StringUtils.isEmpty(bAttr[i]);
					if (bIsNum) {
						try {
							Integer.valueOf(bAttr[i]);
						} catch (Exception e) {
							bIsNum = false;
						}
					}
					if (bIsNum) {
						int aNum = Integer.parseInt(aAttr[i]);
						int bNum = Integer.parseInt(bAttr[i]);
						if (aNum > bNum) {
							return 1;
						} else if (aNum < bNum) {
							return -1;
						}
						continue;
					}
				}
				// Reached when either segment is non-numeric; the string comparison ignores case,
				// so "a" vs "B" gives -1.
				res = aAttr[i].toLowerCase().compareTo(bAttr[i].toLowerCase());
				if (res != 0) {
					return res > 0 ? 1 : -1;
				}
			}
		} catch (Exception e) {
			VLog.e("versionCompare", e);
			try {
				res = a.compareTo(b);
				if (res == 0) {
					return 0;
				} else {
					return res > 0 ? 1 : -1;
				}
			} catch (Exception e2) {
				return 0;
			}
		}
		// Every segment of a matched: a is older when b has more segments.
		return aAttr.length < bAttr.length ? -1 : 0;
	}
	
	/**
	 * 
	 * zipFile:压缩单个文件或目录
	 * 
	 * @param file		要压缩的文件
	 * @param zipOut	压缩文件的输出流
	 * @param pBasePath 压缩包目录的父目录
	 */
	public static void zipFile(File file, ZipOutputStream zipOut , String pBasePath){
		
		// No separator is added when the parent is blank: "" with a.txt gives "a.txt", while
		// "logs" gives "logs/a.txt".
		String basePath = pBasePath+ (pBasePath.trim().length() == 0?"":File.separator) + file.getName();
		if(file.isDirectory()){
			File[] files = file.listFiles();
			// An unreadable directory is skipped, and an empty one adds no entry.
			if(files==null){
				return;
			}
			for (File child : files) {
				zipFile(child, zipOut, basePath);
			}
		}else{
			// Errors are logged per file, so the remaining files are still added.
			byte[] buf = new byte[BUFF_SIZE];
			int len;
			BufferedInputStream in = null;
			try {
				in = new BufferedInputStream(new FileInputStream(file),BUFF_SIZE);
				zipOut.putNextEntry(new ZipEntry(basePath));
				while ((len = in.read(buf)) != -1) {
					zipOut.write(buf, 0, len);
				}
				zipOut.flush();
				zipOut.closeEntry();
			} catch (FileNotFoundException e) {
				VLog.e("CommonUtil.zipFile" ,e);
			} catch (IOException e) {
				VLog.e("CommonUtil.zipFile" ,e);
			} finally {
				IoUtils.closeSilently(in);
			}
			
		}
	}
	/**
	 * 
	 * zipFiles:压缩文件或者文件夹. <br/> 
	 * 
	 * @param files
	 * @param outFile
	 * @param baseDir
	 */
	public static void zipFiles(List<File> files,File outFile,String baseDir) {
        ZipOutputStream out = null;
        try {  
            out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile),BUFF_SIZE));  
            for (File file : files) {  
            	zipFile(file, out, baseDir);
            }  
        } catch (FileNotFoundException e) {  
            e.printStackTrace();  
        }finally{
        	if(out!=null){
        		try {
					// Closing the stream writes the archive's closing records.
					out.close();
				} catch (IOException e) {
					VLog.e("CommonUtil.zipFiles" ,e);
				}
        	}
        }  
  
    }  

    /**
     * 二分查找算法
     * @param srcArray 有序数组
     * @param start 起始下标
     * @param end 结束下标
     * @param key 查找关键字
     * @return 关键字的下标
     */
	public static int binSearch(int[] srcArray, int start, int end, int key) {
		// The midpoint is computed as an offset from start, so start + end cannot overflow. end is
		// inclusive, and mid is checked before the start >= end test so a one-element range is
		// still compared.
		int mid = (end - start) / 2 + start;
		if (srcArray[mid] == key) {
			return mid;
		}

		if (start >= end) {
			return -1;
		} else if (key > srcArray[mid]) {
			return binSearch(srcArray, mid + 1, end, key);
		} else if (key < srcArray[mid]) {
			return binSearch(srcArray, start, mid - 1, key);
		}

		return -1;
	}
}
