package com.syvevio.nimble.osgi.parsing;

import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Callback over the entries of a ZIP.
 */
public interface ZipEntrySpotter
	{
	/**
	 * @param ze the entry
	 * @return true if the entry's content should be passed to process
	 */
	boolean preProcess(ZipEntry ze);

	/**
	 * Reads the content of an entry for which preProcess returned true.
	 */
	void process(ZipEntry ze, InputStream zin);
	}
