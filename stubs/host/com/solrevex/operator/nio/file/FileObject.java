/* Stand-in for the SolreVex platform, the host that loads this extension: only what the extension and the example call. */
package com.solrevex.operator.nio.file;

import com.solrevex.operator.IOObject;
import com.solrevex.operator.OperatorException;

import java.io.File;
import java.io.InputStream;

/**
 * A file travelling between operators.
 */
public abstract class FileObject implements IOObject {

	public abstract File getFile() throws OperatorException;

	public abstract InputStream openStream() throws OperatorException;

	public abstract long getLength() throws OperatorException;
}
