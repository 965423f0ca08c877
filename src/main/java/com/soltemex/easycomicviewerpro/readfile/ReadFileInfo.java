/*
 * Holds one entry of the recently read list: the book's directory and file name, the saved
 * position and total count kept as strings, the last read date, and an invert-colour flag as an
 * int. Values are stored exactly as given, with no parsing or checks.
 */
package com.soltemex.easycomicviewerpro.readfile;

public class ReadFileInfo {
    private String mPathName;     // book의 full path명
    private String mFileName;    // book의 파일명
    /**
     * Although kept as a string, the list screen reads it with Integer.parseInt as a zero-based
     * page, so it must hold a decimal integer.
     */
    private String mPosition; // 해당 쪽
    /**
     * Also parsed as an integer; for text books the position divided by this gives the percentage
     * shown.
     */
    private String mTotalCnt; // 전체 페이지 수
    private String mReadDate; // 마지막 읽은 날짜
    private int    mInvert_color; // 반전 여부

    public ReadFileInfo() {}
    /**
     * Arguments are stored in order with no checks, and index becomes mPosition.
     */
    public ReadFileInfo(String path_name, String file_name, String index, String total_cnt, String read_date, int invert_color) {
        this.mPathName = path_name;
        this.mFileName = file_name;
        this.mPosition = index;
        this.mTotalCnt = total_cnt;
        this.mReadDate = read_date;
        this.mInvert_color = invert_color;
    }

    public String getmPathName() {
        return mPathName;
    }

    public void setmPathName(String mPathName) {
        this.mPathName = mPathName;
    }

    public String getmFileName() {
        return mFileName;
    }

    public void setmFileName(String mFileName) {
        this.mFileName = mFileName;
    }

    public String getmPosition() {
        return mPosition;
    }

    public void setmPosition(String pos) {
        this.mPosition = pos;
    }

    public String getmTotalCnt() {
        return mTotalCnt;
    }

    public void setmTotalCnt(String mTotalCnt) {
        this.mTotalCnt = mTotalCnt;
    }

    public String getmReadDate() {
        return mReadDate;
    }

    public void setmReadDate(String mReadDate) {
        this.mReadDate = mReadDate;
    }

    public int getmInvert_color() {
        return mInvert_color;
    }

    public void setmInvert_color(int mInvert_color) {
        this.mInvert_color = mInvert_color;
    }
}
