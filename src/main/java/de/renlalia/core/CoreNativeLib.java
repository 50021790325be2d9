package de.renlalia.core;

/**
 * The native part of this program
 */
public class CoreNativeLib
{
	/**
	 * Runs once when the class is initialized. If the native library cannot be found, this throws
	 * UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary("core");
	}

	/**
	 * Initialize the library
	 */
	public native String init();
}
