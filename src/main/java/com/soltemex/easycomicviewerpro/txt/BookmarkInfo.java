/*
 * Holds one bookmark row in plain fields and lets it travel between Android components as a
 * Parcelable. writeToParcel writes the seven fields in a fixed order, and CREATOR rebuilds an
 * object through the private Parcel constructor, which reads them back in that same order. The
 * getters and setters only read and write single fields.
 */
package com.soltemex.easycomicviewerpro.txt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the bookmark table: the book, the offset where the marked page begins, the book's
 * length and the page's first line.
 */
public class BookmarkInfo implements Parcelable {
	private int id;
	private String path_name;
	private String file_name;
	private int position;
	private int total_cnt;
	private String line_text;
	private String add_date;

	public BookmarkInfo() {
	}

	/**
	 * Must read exactly as writeToParcel writes: an int, two strings, two ints, then two strings.
	 * Reordering one side alone shifts every later value into the wrong field.
	 */
	private BookmarkInfo(Parcel in) {
		id = in.readInt();
		path_name = in.readString();
		file_name = in.readString();
		position = in.readInt();
		total_cnt = in.readInt();
		line_text = in.readString();
		add_date = in.readString();
	}

	/**
	 * Android finds this static field by its name CREATOR when it rebuilds a parceled object.
	 */
	public static final Parcelable.Creator<BookmarkInfo> CREATOR = new Parcelable.Creator<BookmarkInfo>() {
		public BookmarkInfo createFromParcel(Parcel in) {
			return new BookmarkInfo(in);
		}

		public BookmarkInfo[] newArray(int size) {
			return new BookmarkInfo[size];
		}
	};

	/**
	 * No field holds a file descriptor, so no content flags are reported.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
		dest.writeString(path_name);
		dest.writeString(file_name);
		dest.writeInt(position);
		dest.writeInt(total_cnt);
		dest.writeString(line_text);
		dest.writeString(add_date);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getPath_name() {
		return path_name;
	}

	public void setPath_name(String path_name) {
		this.path_name = path_name;
	}

	public String getFile_name() {
		return file_name;
	}

	public void setFile_name(String file_name) {
		this.file_name = file_name;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getTotal_cnt() {
		return total_cnt;
	}

	public void setTotal_cnt(int total_cnt) {
		this.total_cnt = total_cnt;
	}

	public String getLine_text() {
		return line_text;
	}

	public void setLine_text(String line_text) {
		this.line_text = line_text;
	}

	public String getAdd_date() {
		return add_date;
	}

	public void setAdd_date(String add_date) {
		this.add_date = add_date;
	}
}
