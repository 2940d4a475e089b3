/*
 * Stateless file system helpers built on java.io and java.util.zip: listing, creating, deleting
 * and renaming files and folders, reading and writing whole files as byte arrays, packing files
 * into zip or gzip archives, and testing whether a file's bytes decode cleanly in a charset. No
 * method keeps state between calls, so an instance can be created per use, as DownloadFile does.
 * The name-based read and write methods join the folder and file name with the platform separator.
 */
package th.co.peltebex.vcare.crmdev.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Set;
import java.util.SortedMap;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileManager {

	/**
	 * The pipe is escaped for use as a regex in String.split; a bare "|" is an empty alternation
	 * and would split between every character.
	 */
	public static final String PIPE_DELIMITER 		= "\\|";

	public File[] getListRootDirectories() {
		return File.listRoots();
	}

	public String getCurrentDirectory() {
		return System.getProperty("user.dir");
	}
	
	/**
	 * listFiles returns null when dirName is not a folder or cannot be read.
	 */
	public File[] getListFilesAndDirectories(String dirName) {
		File dir = new File(dirName);
		return dir.listFiles();
	}

	public File[] getListFiles(String dirName) {
		FileFilter fileFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isFile();
			}
		};
		File dir = new File(dirName);
		return dir.listFiles(fileFilter);
	}

	public File[] getListDirectories(String dirName) {
		FileFilter dirFilter = new FileFilter() {
			public boolean accept(File file) {
				return file.isDirectory();
			}
		};
		File dir = new File(dirName);
		return dir.listFiles(dirFilter);
	}
	
	/**
	 * mkdir creates only the last folder and returns false if the parent is missing or the folder
	 * already exists; createDirectorys also creates any missing parents.
	 */
	public boolean createDirectory(String dirName) {
		return new File(dirName).mkdir();
	}

	public boolean createDirectorys(String dirName) {
		return new File(dirName).mkdirs();
	}

	/**
	 * Returns false when the path does not exist or is a folder.
	 */
	public boolean deleteFile(String fileName) {
		boolean isSuccess = false;
		File file = new File(fileName);
		if(file.isFile()) {
			isSuccess = file.delete();
		}
		return isSuccess;
	}

	/**
	 * File.delete fails on a folder that still has entries, so this returns false for a folder
	 * that is not empty.
	 */
	public boolean deleteEmptyDirectory(String dirName) {
		boolean isSuccess = false;
		File dir = new File(dirName);
		if(dir.isDirectory()) {
			isSuccess = dir.delete();
		}
		return isSuccess;
	}

	/**
	 * Deletes depth-first, children before their parent, and stops at the first failure, so an
	 * earlier failure can leave part of the tree deleted.
	 */
	public boolean deleteRecursiveDirectory(File dir) {

		boolean isSuccess = false;
		if(dir.isDirectory()) {
			String[] children = dir.list();
			for(int i=0; i<children.length; i++) {
				isSuccess = deleteRecursiveDirectory(new File(dir, children[i]));
				if(!isSuccess) {
					return false;
				}
			}
		}
		// Directory is now empty (or this is a file) so delete it
		isSuccess = dir.delete();
		return isSuccess;
	}

	/**
	 * Returns false without trying when the source is not a regular file; renameTo itself may fail
	 * across file systems or when the target exists, depending on the platform.
	 */
	public boolean renameFile(String curFileName, String newFileName) {
		boolean isSuccess = false;
		File curFile = new File(curFileName);
		File newFile = new File(newFileName);
		if(curFile.isFile()) {
			isSuccess = curFile.renameTo(newFile);
		}
		return isSuccess;
	}

	public boolean renameDirectory(String curDirName, String newDirName) {
		boolean isSuccess = false;
		File curDir = new File(curDirName);
		File newDir = new File(newDirName);
		if(curDir.isDirectory()) {
			isSuccess = curDir.renameTo(newDir);
		}
		return isSuccess;
	}

	public void writeFile(String dirName, String fileName, byte[] dataBytes) throws IOException {
		FileOutputStream fileOut = new FileOutputStream(dirName+File.separator+fileName);
		try {
			fileOut.write(dataBytes);
			fileOut.flush();
		} finally {
			fileOut.close();
		}
	}

	/**
	 * Reads in 2048-byte chunks until read returns -1, so an empty file gives a zero-length array;
	 * a missing file throws FileNotFoundException before the try block.
	 */
	public byte[] readFile(String dirName, String fileName) throws IOException {
		byte[] dataBytes = null;
		FileInputStream fileIn = new FileInputStream(dirName+File.separator+fileName);
		try {
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[2048];
			int count;
			while((count = fileIn.read(readBuffer)) != -1) {
				outBuffer.write(readBuffer, 0, count);
			}
			dataBytes = outBuffer.toByteArray();
			readBuffer = null;
			outBuffer.close();
		} finally {
			fileIn.close();
		}
		return dataBytes;
	}

	/**
	 * A null stream returns null; otherwise the caller's stream is read to the end and closed, but
	 * only when no exception occurs.
	 */
	public byte[] readFile(InputStream inputStream) throws IOException {
		byte[] dataBytes = null;
		if(inputStream != null) {
			ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
			byte[] readBuffer = new byte[2048];
			int count;
			while((count = inputStream.read(readBuffer)) != -1) {
				outBuffer.write(readBuffer, 0, count);
			}
			dataBytes = outBuffer.toByteArray();
			readBuffer = null;
			outBuffer.close();
			inputStream.close();
		}
		return dataBytes;
	}

	/**
	 * Each file is stored under its bare name, so two inputs with the same name in different
	 * folders produce a duplicate entry, which ZipOutputStream rejects with a ZipException.
	 */
	public void zipFile(String[] fileName, String zipFileName) throws FileNotFoundException, IOException {
		ZipOutputStream zipOut = null;
		try {
			byte[] readBuffer = new byte[2048];
			zipOut = new ZipOutputStream(new FileOutputStream(zipFileName));
			zipOut.setLevel(Deflater.DEFAULT_COMPRESSION);
			for(int i=0; i<fileName.length; i++) {
				File file = new File(fileName[i]);
				FileInputStream fileIn = new FileInputStream(file);
				try {
					ZipEntry zipEntry = new ZipEntry(file.getName());
					zipOut.putNextEntry(zipEntry);
					int totalBytes = 0;
					while((totalBytes = fileIn.read(readBuffer)) > 0) {
						zipOut.write(readBuffer, 0, totalBytes);
					}
					zipOut.flush();
					zipOut.closeEntry();
				} finally {
					fileIn.close();
				}
				fileIn = null;
			}
		}
		finally {
			if(zipOut != null) {
				zipOut.close();
				zipOut = null;
			}
		}
	}

	public void gzipFile(String fileName, String gzipFileName) throws FileNotFoundException, IOException {
		GZIPOutputStream gzipOut = null;
		try {
			byte[] readBuffer = new byte[2048];
			gzipOut = new GZIPOutputStream(new FileOutputStream(gzipFileName));
			File file = new File(fileName);
			FileInputStream fileIn = new FileInputStream(file);
			try {
				int totalBytes;
				while((totalBytes = fileIn.read(readBuffer)) != -1) {
					gzipOut.write(readBuffer, 0, totalBytes);
				}
				gzipOut.flush();		
			} finally {
				fileIn.close();
			}
			fileIn = null;
			// finish writes the gzip trailer; without a complete trailer the archive cannot be
			// fully decompressed.
			gzipOut.finish();
		}
		finally {
			if(gzipOut != null) {
				gzipOut.close();
				gzipOut = null;
			}
		}
	}
	
	public Charset getDefaultCharSet() {
		return Charset.defaultCharset();
	}

	public String[] getAllCharsetName() {
		SortedMap<String, Charset> allCharsets = Charset.availableCharsets();
		Set<String> keySet = allCharsets.keySet();
		return keySet.toArray(new String[keySet.size()]);
	}

	/**
	 * Returns the given charset when the whole file decodes with it, or null otherwise; any
	 * exception, including an I/O error, also gives null. The buffer size comes from file.length()
	 * cast to int.
	 */
	public Charset detectCharset(File file, Charset charset) {
		 BufferedInputStream inputStream = null;
		 try
		 {
			  inputStream = new BufferedInputStream(new FileInputStream(file));
			  CharsetDecoder decoder = charset.newDecoder();
			  decoder.reset();
			  byte[] buffer = new byte[(int) file.length()];
			  new DataInputStream(inputStream).readFully(buffer);
			  boolean identified = identifyCharset(buffer, decoder);
			  inputStream.close();
			  inputStream = null;
			  if(!identified) {
				  return null;
			  } else {
				  return charset;
			  }
		 }
		 catch(Exception e) {
			  return null;
		 }
		 finally {
			  if(inputStream != null) {
				  try { inputStream.close(); } catch(IOException e) { }
			  }
		 }
	}

	/**
	 * Tries the names in order and returns the first charset that decodes the file, or null if
	 * none does. For example, an ASCII-only file checked with {"UTF-8", "ISO-8859-1"} returns
	 * UTF-8 because it is tried first. An unknown name makes Charset.forName throw, because that
	 * call sits outside the single-charset method's catch block.
	 */
	public Charset detectCharset(File file, String charsets[]) {
		 Charset charset = null;
		 for(String charsetName : charsets) {
			  charset = detectCharset(file, Charset.forName(charsetName));
			  if(charset != null) {
				  break;
			  }
		 }
		 return charset;
	}

	/**
	 * A fresh decoder reports malformed or unmappable input by default, so decode throws
	 * CharacterCodingException and this returns false; the method returns true only when every
	 * byte decodes.
	 */
	public boolean identifyCharset(byte[] bytes, CharsetDecoder decoder) {
		 try
		 {
			  decoder.decode(ByteBuffer.wrap(bytes));
		 } catch(CharacterCodingException e) {
			  return false;
		 }
		 return true;
	}

}
