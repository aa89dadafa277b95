/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.OperatorException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file object for a local file.
 */
public class SimpleFileObject extends FileObject {

	private final File file;

	public SimpleFileObject(File file) {
		this.file = file;
	}

	@Override
	public File getFile() {
		return file;
	}

	@Override
	public InputStream openStream() throws OperatorException {
		try {
			return new FileInputStream(file);
		} catch (IOException e) {
			throw new OperatorException("Cannot open " + file, e);
		}
	}

	@Override
	public long getLength() {
		return file.length();
	}
}
