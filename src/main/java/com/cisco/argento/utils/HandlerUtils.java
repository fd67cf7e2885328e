package com.cisco.argento.utils;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/*
 * Helpers shared by the method handlers and the events.
 */
public class HandlerUtils {

	public void checkNullMap(Map m, String field, String where) throws Exception {
		if (m == null)
			throw new Exception("Null " + field + " in " + where);
	}

	public void checkNullList(List l, String field, String where) throws Exception {
		if (l == null)
			throw new Exception("Null " + field + " in " + where);
	}

	/**
	 * The path named by a String, File, Path or URI argument (a URI other than file: gives its text); null for anything else.
	 */
	public String extractPath(Object arg) {
		if (arg instanceof String s)
			return s;
		if (arg instanceof File f)
			return f.getPath();
		if (arg instanceof Path p)
			return p.toString();
		if (arg instanceof URI uri)
			return "file".equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null ? uri.getPath() : uri.toString();
		return null;
	}

	public boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
