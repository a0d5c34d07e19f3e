/*
 * Keeps characters in an array and uses count to mark where the content ends. Every write sets
 * count to just past what it wrote, so toCharArray drops later characters even though they stay in
 * the array.
 */
package coldfusion.runtime;

import java.util.Arrays;

/**
 * The growable character buffer behind a page's writers. Writing at a position ends the content there.
 */
public class CharBuffer {

	private char[] chars = new char[1024];
	private int count;

	/**
	 * Grows to twice the length, or to the needed size if that is larger; for example, a write
	 * ending at 1100 grows 1024 to 2048.
	 */
	private void ensure(int size) {
		if (size > chars.length)
			chars = Arrays.copyOf(chars, Math.max(size, chars.length * 2));
	}

	public void setCharAt(int index, char c) {
		ensure(index + 1);
		chars[index] = c;
		count = index + 1;
	}

	public void replace(int index, String s) {
		ensure(index + s.length());
		s.getChars(0, s.length(), chars, index);
		count = index + s.length();
	}

	public void replace(int index, int start, int length, char[] s) {
		ensure(index + length);
		System.arraycopy(s, start, chars, index, length);
		count = index + length;
	}

	public char getCharAt(int index) {
		return chars[index];
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String substring(int start, int end) {
		return new String(chars, start, end - start);
	}

	public char[] toCharArray() {
		return Arrays.copyOf(chars, count);
	}
}
