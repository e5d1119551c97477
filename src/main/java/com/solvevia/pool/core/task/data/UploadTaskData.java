/*
 * Plain mutable holder for one upload item's fields, with no behavior of its own.
 */
package com.solvevia.pool.core.task.data;

public class UploadTaskData {
	public String id;
	public String local;
	public int mediaType;
	public int width;
	public int height;
	public String duration;
	public String link;
	public long fileLengthUploaded;
}
