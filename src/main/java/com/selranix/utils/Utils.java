/*
 * Static helpers used across the application: an MD5 hex digest, string replacement and counting,
 * slash-based path splitting, classpath resource lookup with a lower-case fallback, and recursive
 * file copy, move and delete built on java.io.File. Path strings are read with either slash and
 * turned into File.separator form through normalize.
 */
package com.selranix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class Utils {

	public static String md5(String s) throws Exception {
		MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
		// The hex comes from a positive BigInteger, so leading zero bytes lose their digits and
		// the result can be shorter than 32 characters.
		return new BigInteger(1, digest.digest(s.getBytes("ISO-8859-1"))).toString(16);
	}
	
	/**
	 * True only when every character is an ASCII digit; an empty string gives true, and signs or
	 * decimal points give false.
	 */
	public static boolean isNumeric(String s) {
		for (int i = 0; i < s.length(); i++) {
			if ((s.charAt(i) > '9') || (s.charAt(i) < '0')) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Keeps a's order and duplicates; every element of a is cast to String.
	 */
	public static List intersect(List a, List b) {
		ArrayList r = new ArrayList();
		ListIterator ite = a.listIterator();
		while (ite.hasNext()) {
			String s = (String) ite.next();
			if (b.contains(s)) {
				r.add(s);
			}
		}
		return r;
	}

	/** The classpath resource, else the one of its lower-case name; null when neither is there */
	public static InputStream getResource(String resource) {
		InputStream ins = Utils.class.getClassLoader().getResourceAsStream(resource);
		if (ins == null) {
			ins = Utils.class.getClassLoader().getResourceAsStream(resource.toLowerCase());
		}
		return ins;
	}

	public static String nl2br(String s) {
		return replaceAll(s, "\n", "\n<BR/>");
	}

	public static String replaceAll(String s, String s1, String s2) {
		int p = s.indexOf(s1);
		while (p > -1) {
			s = s.substring(0, p) + s2 + s.substring(p + s1.length());
			// Searching resumes after the inserted text, so a replacement containing the pattern
			// is not rescanned; nl2br, which turns each newline into a newline followed by <BR/>,
			// relies on this.
			p = s.indexOf(s1, p + s2.length());
		}
		return s;
	}

	/**
	 * Backslashes count as slashes and one trailing slash is ignored, so "a/b/" gives "b".
	 */
	public static String basename(String s) {
		if (s.length() == 0) {
			return s;
		}
		s = replaceAll(s, "\\", "/");
		int p = s.lastIndexOf("/");
		if (p == s.length() - 1) {
			s = s.substring(0, s.length() - 1);
			p = s.lastIndexOf("/");
		}
		if (p > -1) {
			return s.substring(p + 1, s.length());
		} else {
			return s;
		}
	}

	public static String normalize(String s) {
		return replaceAll(s, "/", File.separator);
	}

	public static File getFile(String s) {
		s = normalize(s);
		return new File(s);
	}

	/**
	 * Same splitting as basename; "a/b/c.txt" gives "a/b", and a name without a slash or directly
	 * under the root, such as "/x", gives an empty string.
	 */
	public static String dirname(String s) {
		if (s.length() == 0) {
			return s;
		}
		s = replaceAll(s, "\\", "/");
		int p = s.lastIndexOf("/");
		if (p == s.length() - 1) {
			s = s.substring(0, s.length() - 1);
			p = s.lastIndexOf("/");
		}
		if (p > -1) {
			return s.substring(0, p);
		} else {
			return "";
		}
	}

	public static boolean isWritable(String s) {
		return getFile(s).canWrite();
	}

	/**
	 * Counts non-overlapping matches: "aaaa" with "aa" gives 2.
	 */
	public static int substrCount(String s, String s1) {
		int p = s.indexOf(s1);
		int r = 0;
		while (p > -1) {
			r++;
			p = s.indexOf(s1, p + s1.length());
		}
		return r;
	}

	public static boolean isFile(String f) {
		return getFile(f).isFile();
	}

	public static boolean isDir(String f) {
		return getFile(f).isDirectory();
	}

	public static boolean fileExists(String f) {
		return getFile(f).exists();
	}

	public static long fileSize(String f) {
		return getFile(f).length();
	}

	public static boolean deleteDirectory(File d) {
		if (d.exists()) {
			File[] files = d.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					deleteDirectory(files[i]);
				} else {
					files[i].delete();
				}
			}
		}
		// Children are deleted first because File.delete fails on a non-empty directory; only the
		// final delete's result is returned.
		return (d.delete());
	}

	public static boolean moveFile(File from, File to) {
		if (!from.exists()) {
			return false;
		}
		// Never overwrites: a missing source or an existing target returns false, and otherwise
		// the result is that of File.renameTo.
		if (to.exists()) {
			return false;
		}
		return from.renameTo(to);
	}

	public static boolean copyDirectory(File from, File to) throws IOException {
		// Copy all files and folders from first directory to second directory
		if (!from.exists()) {
			return false;
		}
		if (to.exists() && !to.isDirectory()) {
			return false;
		}
		if (!from.isDirectory()) {
			return false;
		}
		if (!to.exists()) {
			to.mkdir();
		}
		File[] files = from.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				File newDir = getFile(to.getAbsolutePath() + "/" + files[i].getName());
				newDir.mkdir();
				copyDirectory(files[i], newDir);
			} else {
				copyFile(files[i], getFile(to.getAbsolutePath() + "/" + files[i].getName()));
			}
		}
		return true;
	}

	public static void copyFile(File from, File to) throws IOException {
		FileInputStream is = new FileInputStream(from);
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(to);
			byte[] data = new byte[1024 * 100];
			int read = 0;
			while ((read = is.read(data)) != -1) {
				os.write(data, 0, read);
			}
		} finally {
			is.close();
			if (os != null)
				os.close();
		}
	}

	/**
	 * decodePath and encodePath convert between "/" and the empty string for the root and leave
	 * other paths unchanged.
	 */
	public static String decodePath(String p) {
		if (p.equals("/")) {
			p = "";
		}
		return p;
	}

	public static String encodePath(String p) {
		if (p.length() == 0) {
			p = "/";
		}
		return p;
	}

}
