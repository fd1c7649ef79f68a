/*
 * Resolves folder and file names under a root folder on external storage, and reads, writes,
 * copies, moves, lists and deletes files there. getInstance creates a single shared instance. Its
 * constructor sets the static rootPath and creates the certificate and capture folders, so
 * getInstance must run before rootPath is read. Most methods pass a folder name and a file name
 * through getFilePath, which builds on getFolderPath. getTypeOfFiles, copyFile, the three-argument
 * moveFile and the two- and three-argument stream writers take paths as given instead.
 */
package com.quasadex.pdf.seal.written.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileManager {
	public static final String FOLDER_PFXCERT="pfxcert";
	public static final String FOLDER_CAPTURE="capture";
	public static String rootPath;

	private Context context;
	private static FileManager manager;
	/**
	 * The first call builds the instance and may throw if a folder can't be created. Later calls
	 * keep that instance and only swap in a non-null context, so passing null keeps the earlier
	 * one.
	 */
	public static FileManager getInstance(Context context) throws IOException{
		if(manager==null)
			manager=new FileManager(context);
		else if(context!=null)
			manager.context =context;
		return  manager;
	}
	private FileManager(Context context) throws IOException {
		this.context =context;
		// rootPath is static and is assigned here, so it has a value only once the single instance
		// exists.
		rootPath = Environment.getExternalStorageDirectory()+"/quasadex/";
		checkDir(getFolderPath(FOLDER_PFXCERT));
		checkDir(getFolderPath(FOLDER_CAPTURE));
	}

	private void checkDir(String p) throws IOException{
		File f=new File(p);
		// An existing directory passes. Otherwise mkdirs must succeed, and it also creates any
		// missing parents.
		if(!f.exists()&&!f.mkdirs()){
			throw new IOException("无法创建缓存目录");
		}
	}

	/**
	 * With a context, the name is joined under rootPath, which already ends in a slash, so the
	 * result holds two in a row. With no context, the name is returned untouched and treated as a
	 * path of its own.
	 */
	public String getFolderPath(String path){
		if(context !=null)
			return rootPath+"/"+path;
		else{
			return path;
		}
	}

	/**
	 * 处理单文件
	 */
	public boolean existFile(String folder, String fileName){
		File f=new File(getFilePath(folder, fileName));
		return f.exists();
	}
	
	public String getFilePath(String folder,String fileName){
		return getFolderPath(folder)+"/"+fileName;
	}
	
	public long getFileSize(String folder, String fileName){
		File f=new File(getFilePath(folder, fileName));
		return f.length();
	}
	
	public void moveFile(String folderFrom, String fileFrom, String folderTo, String fileTo){
		moveFile(getFilePath(folderFrom, fileFrom), folderTo, fileTo);
		
	}
	
	public void moveFile(String fileFrom, String folderTo, String fileTo){
		try {
			// Any failure, including a missing source, is printed and swallowed. On failure the
			// source file is left in place.
			FileInputStream in=new FileInputStream(fileFrom);
			writeFile(in, folderTo, fileTo);
			new File(fileFrom).delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void copyFile(String fileFrom, String folderTo, String fileTo) throws IOException{			
		writeFile(new FileInputStream(fileFrom), folderTo, fileTo);
	}
	
	public void writeFile(InputStream in, String folderTo, String fileTo) throws IOException{
		// Copies in 4096-byte chunks, and the loop ends when read returns 0 or -1. If the target
		// can't be opened, the input is still closed before the error is rethrown, and the finally
		// block closes both streams whatever the outcome.
		byte[] b = new byte[4096];
		int total = 0;
		OutputStream out;
		try {
			out = new FileOutputStream(getFilePath(folderTo, fileTo));
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			int l;
			while ((l = in.read(b)) > 0) {
				total+=l;
				out.write(b, 0, l);
				// Logs the running byte count after each chunk; a 9000-byte stream logs 4096,
				// 8192, then 9000.
				Log.d("下载长度",""+total);
			}
			out.flush();
		} finally {
			in.close();
			out.close();
		}
	}
	
	public void deleteFile(String folder, String fileName){
		File f=new File(getFilePath(folder, fileName));
		f.delete();
	}
	
	/**
	 * 处理文件列表
	 */
	public void deleteFiles(String folder){
		// listFiles returns null when the folder is missing or is not a directory, and that is
		// treated as nothing to delete.
		File[] fs=listFile(folder);
		if(fs==null)
			return;
		for(File f:fs){
			f.delete();
		}
	}
	
	public long getAllFileSize(String folder){
		File[] fs=listFile(folder);
		long ls=0;
		if(fs==null)
			return ls;
		for(File f:fs){
			ls+=f.length();
		}
		return ls;
	}
	
	public File[] listFile(String folder){
		File f=new File(getFolderPath(folder));
		return f.listFiles();
	}
	
	/**
	 * folder is used as a path directly, not resolved through getFolderPath. Extensions match
	 * without regard to case, and the keys drop the extension, so with type pfx the file a.PFX
	 * maps a to its absolute path. Names whose only dot is the first character, such as .pfx, are
	 * skipped.
	 */
	public Map<String, String> getTypeOfFiles(String folder, String type){
		Map<String, String> aimFiles = new HashMap<String, String>();
		File path = new File(folder);
		File[] allFiles = path.listFiles();
		if (allFiles == null)
			return aimFiles;
		for (File file : allFiles) {
			String fileName = file.getName();
			int extLoc = fileName.lastIndexOf(".");
			if (extLoc > 0) {
				String extname = fileName.substring(extLoc);
				if (extname != null && extname != "" && extname.toUpperCase().equalsIgnoreCase("." + type.toUpperCase())) {
					fileName = fileName.substring(0, extLoc);
					aimFiles.put(fileName, file.getAbsolutePath());
				}
			}
		}
		return aimFiles;
	}


	/**
	 * Closes the input by default; fileTo is a full path, not a name under the root.
	 */
	public void writeFile(InputStream in, String fileTo) throws IOException{
		writeFile(in, fileTo, true);
	}

	public void writeFile(InputStream in, String fileTo, boolean closeInput) throws IOException{
		byte[] b = new byte[4096];
		int l = 0;
		OutputStream out;
		try {
			out = new FileOutputStream(fileTo);
		} catch (IOException e) {
			if(closeInput){
				in.close();
			}
			throw e;
		}
		try {
			while ((l = in.read(b)) > 0) {
				out.write(b, 0, l);
			}

		} finally {
			// With closeInput false, the caller's stream stays open for further use; the output is
			// flushed and closed either way.
			if(closeInput){
				in.close();
			}
			out.flush();
			out.close();
		}
	}
	public InputStream getFileStream(String folder,String fileName) throws IOException {
		return new FileInputStream(getFilePath(folder , fileName));
	}
	
	public void writeFileString(String src, String folder,String fileName) throws IOException {
			FileWriter w=new FileWriter(getFilePath(folder , fileName));
		try {
			w.write(src);
		} finally {
			w.close();
		}
	}
	
	public String getFileString(String folder,String fileName) throws IOException{
		FileReader reader = new FileReader(getFilePath(folder, fileName));
		BufferedReader br = new BufferedReader(reader);
		try {
			StringBuilder sb = new StringBuilder();
			// Reads while the reader reports ready and appends each line without its line break,
			// so the lines ab and cd come back as abcd.
			while (br.ready()) {
				String readline = br.readLine();
				sb.append(readline);
			}
			return sb.toString();
		} finally {
			reader.close();
			br.close();
		}
	}
	public String getTemplateFileString(String folder, String fileName) throws IOException {
		// Joins lines the same way as getFileString, but decodes the bytes as GBK instead of the
		// platform default.
		InputStreamReader isr = new InputStreamReader(new FileInputStream(getFilePath(folder, fileName)), "gbk");
		BufferedReader br = new BufferedReader(isr);
		try {
			StringBuilder sb = new StringBuilder();
			while (br.ready()) {
				String readline = br.readLine();
				sb.append(readline);
			}
			return sb.toString();
		} finally {
			isr.close();
			br.close();
		}
	}
}
