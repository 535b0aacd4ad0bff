package de.jallefen.project.workbench.util;

import java.io.File;

/**
 * Platform flags.
 */
public final class FSystem
{
	/** True on Unix-like systems, where file names are separated by '/'. */
	public static final boolean IS_UNIX = File.separatorChar == '/';
	
	private FSystem( ) {}
}
