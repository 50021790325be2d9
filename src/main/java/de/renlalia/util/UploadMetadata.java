/*
 * Holds one upload chunk: its index, filename and Base64 content.
 */
package de.renlalia.util;

public class UploadMetadata {

	public int Chunk;
	public	String FilenameString;
	public	String Base64String;

}
