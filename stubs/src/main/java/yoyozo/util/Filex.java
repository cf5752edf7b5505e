/*
 * Small replacement for the in-house library yoyozo (not available),
 * written from the project's callers: file helpers that report errors by return value.
 */
package yoyozo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

public class Filex {

	public static boolean isFile(String path) {
		return path != null && new File(path).isFile();
	}

	public static boolean isDirectory(String path) {
		return path != null && new File(path).isDirectory();
	}

	/** 파일 전체 (기본 charset). 실패하면 null */
	public static String getText(String path) {
		byte[] b = getFile(path);
		return b == null ? null : new String(b);
	}

	/** 파일 전체 바이트. 실패하면 null */
	public static byte[] getFile(String path) {
		if (!isFile(path)) {
			return null;
		}
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	/** 바이트 수. 없으면 -1 */
	public static long getSize(String path) {
		if (!isFile(path)) {
			return -1;
		}
		return new File(path).length();
	}

	/** 마지막 '.' 뒤 (점 제외). 없으면 "" */
	public static String getExtension(String name) {
		if (name == null) {
			return "";
		}
		int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		int dot = name.lastIndexOf('.');
		if (dot < 0 || dot < slash) {
			return "";
		}
		return name.substring(dot + 1);
	}

	/** 디렉터리 생성 (상위 포함). 0 성공, 이미 있으면 0, 실패 -1 */
	public static int makeDir(String path) {
		if (path == null) {
			return -1;
		}
		File f = new File(path);
		if (f.isDirectory()) {
			return 0;
		}
		return f.mkdirs() || f.isDirectory() ? 0 : -1;
	}

	/** 이름 바꾸기/옮기기 (대상이 있으면 덮어쓴다) */
	public static boolean moveFile(String from, String to) {
		if (from == null || to == null || !new File(from).exists()) {
			return false;
		}
		try {
			File dst = new File(to);
			if (dst.getParentFile() != null) {
				dst.getParentFile().mkdirs();
			}
			Files.move(new File(from).toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	public static boolean delete(String path) {
		return path != null && new File(path).delete();
	}

	/** 파일로 저장 (상위 디렉터리를 만든다). 쓴 바이트 수, 실패 -1 */
	public static int saveToDisk(String path, byte[] data) {
		if (path == null || data == null) {
			return -1;
		}
		File f = new File(path);
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(data);
			return data.length;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	/** dir 안에서 이름에 filter 가 들어간 파일들의 이름 (경로 아님). dir 이 없으면 null */
	public static ArrayList<String> getFileList(String dir, String filter) {
		if (!isDirectory(dir)) {
			return null;
		}
		File[] files = new File(dir).listFiles();
		ArrayList<String> list = new ArrayList<String>();
		if (files == null) {
			return list;
		}
		Arrays.sort(files);
		for (File f : files) {
			if (f.isFile() && (filter == null || f.getName().contains(filter))) {
				list.add(f.getName());
			}
		}
		return list;
	}

	/** "conf/../" 같은 경로를 정리한다. 실패하면 절대경로 */
	public static String getCanonicalPath(String path) {
		if (path == null) {
			return null;
		}
		File f = new File(path);
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}
}
