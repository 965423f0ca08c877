package com.soltemex.easycomicviewerpro.txt;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import com.soltemex.easycomicviewerpro.utils.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

/**
 * Lays a text file out in pages of w x h pixels and draws the current page. The whole file is
 * decoded into one string, and every position is an offset into it: a page runs from
 * getCurPostionBeg() to getCurPostion(), and always begins and ends on a line boundary, so no
 * character is ever split. Lines are wrapped from the start of their paragraph, which makes a page
 * laid out backwards from its end the same page as the one laid out forwards from its begin.
 */
public class TXTBookPageFactory {
	static final String TAG = "TXTBookPageFactory";

	private static final int MARGIN_WIDTH = 15;
	private static final int MARGIN_HEIGHT = 20;
	private static final int FOOTER_TEXT_SIZE = 20;

	private int mWidth;
	private int mHeight;
	private String mFileName = "";
	private String mText = "";
	private int mBegin = 0;
	private int mEnd = 0;
	private boolean mIsFirstPage;
	private boolean mIsLastPage;
	private ArrayList<String> mLines = new ArrayList<String>();

	private int mFontSize = 40;
	private int mLineHeight;
	private int mLineCount;
	private int mBgColor = Color.WHITE;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint mFooterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TXTBookPageFactory(Context context, int w, int h) {
		mFooterPaint.setTextSize(FOOTER_TEXT_SIZE);
		configurationChange(w, h);
	}

	public void configurationChange(int w, int h) {
		mWidth = w;
		mHeight = h;
		setFontSize(mFontSize);
	}

	public void destroyPageFactory() {
		mText = "";
		mLines.clear();
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	/**
	 * Reads the whole file as UTF-8, or as EUC-KR where its bytes are not valid UTF-8, and starts
	 * at its beginning. A file that cannot be read gives an empty book.
	 */
	public void openbook(String filePath) {
		String text = "";
		try {
			RandomAccessFile file = new RandomAccessFile(new File(filePath), "r");
			byte[] bytes = new byte[(int) file.length()];
			file.readFully(bytes);
			file.close();
			try {
				text = Charset.forName("UTF-8").newDecoder()
						.onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(bytes)).toString();
			} catch (CharacterCodingException e) {
				text = new String(bytes, "EUC-KR");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (text.startsWith("\uFEFF")) text = text.substring(1);
		mText = text.replace("\r\n", "\n").replace('\r', '\n');
		setBeginPos(0);
	}

	public int getBufLen() {
		return mText.length();
	}

	public int getCurPostionBeg() {
		return mBegin;
	}

	public int getCurPostion() {
		return mEnd;
	}

	/**
	 * Makes pos both the begin and the end of the (not yet laid out) current page; a pos inside a
	 * surrogate pair moves to the pair's start.
	 */
	public void setBeginPos(int pos) {
		pos = Math.max(0, Math.min(pos, mText.length()));
		if (pos > 0 && pos < mText.length() && Character.isLowSurrogate(mText.charAt(pos))
				&& Character.isHighSurrogate(mText.charAt(pos - 1))) pos--;
		mBegin = mEnd = pos;
		mLines.clear();
	}

	public boolean islastPage() {
		return mIsLastPage;
	}

	public boolean isfirstPage() {
		return mIsFirstPage;
	}

	/** Lays out the page that starts where the current one ends. */
	public void nextPage() throws IOException {
		if (mEnd >= mText.length()) {
			mIsLastPage = true;
			return;
		}
		mIsLastPage = false;
		layoutFrom(mEnd);
	}

	/** Lays out the page that ends where the current one begins. */
	public void prePage() throws IOException {
		if (mBegin <= 0) {
			mIsFirstPage = true;
			return;
		}
		mIsFirstPage = false;
		ArrayList<Integer> starts = new ArrayList<Integer>();
		int pos = mBegin;
		while (starts.size() < mLineCount && pos > 0) {
			// the paragraph holding the line that ends at pos; a newline just before pos ends it
			int search = (mText.charAt(pos - 1) == '\n') ? pos - 2 : pos - 1;
			int paraStart = mText.lastIndexOf('\n', search) + 1;
			ArrayList<Integer> paraLines = new ArrayList<Integer>();
			for (int p = paraStart; p < pos; p = nextLineStart(p)) {
				paraLines.add(p);
			}
			starts.addAll(0, paraLines);
			pos = paraStart;
		}
		int first = starts.size() >= mLineCount ? starts.get(starts.size() - mLineCount) : 0;
		layoutFrom(first);
	}

	private void layoutFrom(int begin) {
		mLines.clear();
		mBegin = begin;
		int p = begin;
		while (mLines.size() < mLineCount && p < mText.length()) {
			int next = nextLineStart(p);
			int end = next;
			if (end > p && mText.charAt(end - 1) == '\n') end--;
			mLines.add(mText.substring(p, end));
			p = next;
		}
		mEnd = p;
	}

	/**
	 * Where the line that starts at p ends: as many characters as fit the width, never past the
	 * paragraph's newline (which the line takes with it) and never between a surrogate pair.
	 */
	private int nextLineStart(int p) {
		int paraEnd = mText.indexOf('\n', p);
		if (paraEnd < 0) paraEnd = mText.length();
		if (paraEnd == p) return p + 1;
		// measured character by character: breakText on a part of the text may count past it
		float room = mWidth - MARGIN_WIDTH * 2;
		int n = 0;
		while (p + n < paraEnd && (room -= mPaint.measureText(mText, p + n, p + n + 1)) >= 0) n++;
		if (n <= 0) n = 1;
		if (p + n < paraEnd && Character.isHighSurrogate(mText.charAt(p + n - 1))) {
			n = (n > 1) ? n - 1 : 2;
		}
		int next = p + n;
		if (next == paraEnd && paraEnd < mText.length()) next++;
		return next;
	}

	public String getCurrentPageFirstLine() {
		if (mLines.isEmpty()) layoutFrom(mBegin);
		return mLines.isEmpty() ? "" : mLines.get(0);
	}

	/** Draws the background, the page's lines, and the file name with the part read. */
	public void onDraw(Canvas c) {
		if (mLines.isEmpty()) layoutFrom(mBegin);
		c.drawColor(mBgColor);
		int y = MARGIN_HEIGHT;
		for (String line : mLines) {
			y += mLineHeight;
			c.drawText(line, MARGIN_WIDTH, y, mPaint);
		}
		float fPercent = mText.length() == 0 ? 1.0f : (float) (mEnd * 1.0 / mText.length());
		String percent = Utilities.getPercentStr(fPercent);
		int footerY = mHeight - MARGIN_HEIGHT / 2;
		c.drawText(mFileName, MARGIN_WIDTH, footerY, mFooterPaint);
		c.drawText(percent, mWidth - MARGIN_WIDTH - mFooterPaint.measureText(percent), footerY, mFooterPaint);
	}

	public void setFontSize(int size) {
		mFontSize = size;
		mPaint.setTextSize(size);
		mLineHeight = size + size / 4;
		mLineCount = Math.max(1, (mHeight - MARGIN_HEIGHT * 2 - FOOTER_TEXT_SIZE) / mLineHeight);
	}

	public void setFontType(Typeface typeface) {
		mPaint.setTypeface(typeface);
	}

	public void setTextColor(String color) {
		mPaint.setColor(Color.parseColor(color));
		mFooterPaint.setColor(Color.parseColor(color));
	}

	public void setBgColor(int color) {
		mBgColor = color;
	}

	public void setBgColor(String color) {
		mBgColor = Color.parseColor(color);
	}
}
