/*
 * Static file helpers rooted at a game directory inside the app's external files area, named by
 * the string resource app_name_en. initialize must run first, because every other method prefixes
 * paths with directory or reads through context. Game resources come from the update subdirectory
 * when update mode is on and the file exists there, and otherwise from the app assets. unzipFile
 * unpacks archives within the directory.
 */
package adapter;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 游戏目录位于应用的外部文件目录下，以字符串资源app_name_en命名<br>
 * 所有文件路径都相对于此目录
 * 
 */
public class AdaResource {
	protected static Context context = null;
	private static boolean useUpdate = false;
	
	private static String directory;
	
	public static final String UpdateDirectory = "update";
	
	public static void initialize(Context c){
		context = c;
		// directory ends with '/', so callers pass paths without a leading slash, e.g.
		// "save/a.dat".
		String directoryName = context.getString(context.getResources().getIdentifier("app_name_en", "string", context.getPackageName()));
		directory = context.getExternalFilesDir(directoryName).getPath() + "/";
		new File(directory).mkdirs();
		new File(directory + UpdateDirectory).mkdirs();
	}
	
	public static void clearBaseDirectory(){
		File dir = new File(directory);
		// Removes all that is in the game directory; the directory and update/ stay, empty.
		deleteContent(dir);
		// deleteContent leaves dir itself in place; mkdirs recreates it only if missing.
		dir.mkdirs();
		new File(directory + UpdateDirectory).mkdirs();
	}
	
	private static void deleteContent(File dir){
		// For a plain file listFiles returns null, which ends the recursion; each directory is
		// emptied before its own delete, which fails on a non-empty directory.
		File files[] = dir.listFiles();
		if(files != null){
			for(File file : files){
				deleteContent(file);
				file.delete();
			}
		}
	}
	
	public static String getBaseDirectory(){
		return directory;
	}
		
	@SuppressWarnings("deprecation")
	public static long getFreeSpace(){
		// Measures the shared external storage root, not the game directory. Both factors are
		// long, so e.g. 4096 x 1,000,000 blocks = 4,096,000,000 bytes does not overflow.
		StatFs sd = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long blockSize = sd.getBlockSize();
		long availCount = sd.getAvailableBlocks();
		return blockSize * availCount;
	}
	
	public static String[] getFileList(String fileName){
		// Returns null when the path is not a directory.
		return new File(directory + fileName).list();
	}
	/**
	 * 设置是否开启自动更新模式
	 */
	public static void useUpdate(boolean bool){
		AdaResource.useUpdate = bool;
	}
	/**
	 * 取得游戏资源，包括圖片、数据等<br>
	 * @param path  路径
	 * @return InputStream 输入流，开启更新模式时函数会优先查找update目录中是否存在资源<br>
	 * 		   如果存在则读取update目录中的资源，否则读取安装包内的资源，失败时返回null。<br>
	 */
	public static InputStream getResourceContent(String path){
		if(useUpdate == true && fileIsExist(UpdateDirectory + "/" + path)){
				return getFileContent(UpdateDirectory + "/" + path);
		}
		try{
			// The caller must close the returned stream.
			return context.getAssets().open(path);
		}catch (Exception e){
			return null;
		}
	}
	
	public static boolean resourceIsExist(String path){
		if(useUpdate == true && fileIsExist(UpdateDirectory + "/" + path)){
				return true;
		}
		try{
			// Existence is tested by opening and closing the asset; any failure counts as absent.
			context.getAssets().open(path).close();
		}catch (Exception e){
			return false;
		}
		return true;
	}
	/**
	 * 新建或修改文件
	 * @return false when the file could not be written
	 */
	public static boolean setFileContent(String fileName, byte buf[], boolean append){
		// Missing parent directories are not created, so writing into one fails and returns false.
		try(FileOutputStream outStream = new FileOutputStream(directory + fileName, append)){
			outStream.write(buf);
			return true;
		}catch(Exception e){
			e.printStackTrace(System.out);
			return false;
		}
	}
	
	public static InputStream getFileContent(String path){
		try{
			// The caller must close the returned stream; null means the file could not be opened.
			return new FileInputStream(directory + path);
		}catch(Exception e){
			e.printStackTrace(System.out);
			return null;
		}
	}
	
	public static void deleteFile(String path){
		File file = new File(directory + path);
		file.delete();
	}
	
	public static boolean fileIsExist(String path){
		File file = new File(directory + path);
		return file.exists();
	}
	/**
	 * 解压文件
	 * 
	 * @param zipPath
	 * @param outPath
	 * @param overwrite 是否覆盖已存在的文件
	 * @throws Exception 
	 */
	public static void unzipFile(String zipPath, String outPath, boolean overwrite) throws Exception {
		File zipFile = new File(directory + zipPath);
		if(!zipFile.exists()){
			throw new RuntimeException("Cann't found file " + zipPath);
		}
		File outFile = new File(directory + outPath);
		// mkdir makes only the last level; if the parent is missing it fails and the next check
		// throws.
		if(outFile.exists() == false){
			outFile.mkdir();
		}
		if(outFile.isDirectory() == false || outFile.canWrite() == false) {
			throw new RuntimeException("Invalid directory " + outPath);
		}
		// The trailing separator stops a sibling such as out2/x from passing the startsWith check
		// for out.
		String outRoot = outFile.getCanonicalPath() + File.separator;
		ZipFile zip = new ZipFile(zipFile);
		Enumeration<? extends ZipEntry> entries = zip.entries();
		ZipEntry zipEnt = null;
		File realFile;
		BufferedOutputStream out;
		BufferedInputStream in ;
		byte buf[] = new byte[1024];
		int readBytes = 0;
		while (entries.hasMoreElements()) {
			zipEnt = entries.nextElement();
			if (!zipEnt.isDirectory()) {
				// Creates the entry's parent directories, then the canonical-path check skips
				// entries such as ../x that resolve outside outRoot.
				realFile = getRealFileName(outFile.getAbsolutePath(), zipEnt.getName());
				// 跳过解压到目标目录之外的条目
				if (!realFile.getCanonicalPath().startsWith(outRoot))
					continue;
				if (overwrite == false && realFile.exists())
					continue;
				out = new BufferedOutputStream(new FileOutputStream(realFile));
				in = new BufferedInputStream(zip.getInputStream(zipEnt));
				while ((readBytes = in.read(buf, 0, 1024)) != -1) {
					out.write(buf, 0, readBytes);
				}
				in.close();
				out.close();
			}
		}
		zip.close();
	}
	
	private static File getRealFileName(String baseDir, String entryName){
		String dirs[] = entryName.split("/");
		File real = new File(baseDir);
		if (dirs.length > 1) {
			// Builds nested File objects for all segments but the last; e.g. a/b/c.txt creates
			// base/a/b and returns base/a/b/c.txt, while c.txt returns base/c.txt.
			for (int i = 0; i < dirs.length - 1;) {
				real = new File(real, dirs[i++]);
			}
		}
		if (!real.exists())
			real.mkdirs();
		real = new File(real, dirs[dirs.length-1]);
		return real;
	}
}
