/*
 * Buffers page output in a CharBuffer at a logical mark and passes it to the target writer only on
 * flush or close. Each write lands at mark and advances it, while flushed records how far the
 * target has received. So flush sends the span between flushed and mark, and clear drops
 * everything unsent by moving mark back. Two counters gate writes: output is kept while no
 * cfoutputonly is active, or while at least one cfoutput is open inside one.
 */
package coldfusion.runtime;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;

/**
 * The page's own writer: it fills the shared buffer that body contents write into, and flushes what it holds
 * up to its logical mark to the response.
 */
public class NeoJspWriter extends JspWriter implements CFOutput {

	private final Writer target;
	private final CharBuffer buffer = new CharBuffer();
	/**
	 * Position of the next write; nested writers read and move it through the CFOutput methods.
	 */
	private int mark;
	private int flushed;
	private int outputCount;
	private int disableCount;

	public NeoJspWriter(Writer target) {
		super(DEFAULT_BUFFER, true);
		this.target = target;
	}

	@Override
	public void write(char[] cbuf, int off, int len) {
		// For example, with enablecfoutputonly on once and no cfoutput open, text is dropped; one
		// cfoutput call lets it through again.
		if (outputCount > 0 || disableCount == 0) {
			// replace also resets the buffer's count, so anything a nested writer left beyond mark
			// is cut off by this write.
			buffer.replace(mark, off, len, cbuf);
			mark += len;
		}
	}

	@Override
	public void print(String s) {
		// String.valueOf turns null into the text null instead of failing.
		String text = String.valueOf(s);
		write(text.toCharArray(), 0, text.length());
	}

	@Override public void newLine() { print("\r\n"); }
	@Override public void print(boolean b) { print(String.valueOf(b)); }
	@Override public void print(char c) { print(String.valueOf(c)); }
	@Override public void print(int i) { print(String.valueOf(i)); }
	@Override public void print(long l) { print(String.valueOf(l)); }
	@Override public void print(float f) { print(String.valueOf(f)); }
	@Override public void print(double d) { print(String.valueOf(d)); }
	@Override public void print(char[] s) { print(new String(s)); }
	@Override public void print(Object o) { print(String.valueOf(o)); }
	@Override public void println() { newLine(); }
	@Override public void println(boolean x) { print(x); newLine(); }
	@Override public void println(char x) { print(x); newLine(); }
	@Override public void println(int x) { print(x); newLine(); }
	@Override public void println(long x) { print(x); newLine(); }
	@Override public void println(float x) { print(x); newLine(); }
	@Override public void println(double x) { print(x); newLine(); }
	@Override public void println(char[] x) { print(x); newLine(); }
	@Override public void println(String x) { print(x); newLine(); }
	@Override public void println(Object x) { print(x); newLine(); }

	@Override
	public void clear() {
		// Only unflushed text can be discarded, because what the target already received is not
		// recalled.
		mark = flushed;
	}

	@Override
	public void clearBuffer() {
		clear();
	}

	@Override
	public void flush() throws IOException {
		if (mark > flushed)
			target.write(buffer.substring(flushed, mark));
		flushed = mark;
		target.flush();
	}

	@Override
	public void close() throws IOException {
		flush();
	}

	@Override
	public int getRemaining() {
		// Reports unlimited room because the buffer grows instead of forcing a flush.
		return Integer.MAX_VALUE;
	}

	@Override public int getOutputCount() { return outputCount; }
	@Override public int getDisableCount() { return disableCount; }
	@Override public CharBuffer getBuffer() { return buffer; }
	@Override public int getLogicalMark() { return mark; }

	@Override
	public void setLogicalMark(int mark) {
		this.mark = mark;
	}

	@Override
	public void cfoutput(boolean onoff) {
		// Closing more cfoutput blocks than were opened stays at zero instead of going negative.
		outputCount = onoff ? outputCount + 1 : Math.max(0, outputCount - 1);
	}

	@Override
	public void enablecfoutputonly(boolean onoff) {
		disableCount = onoff ? disableCount + 1 : Math.max(0, disableCount - 1);
	}

	@Override
	public void clearAll() {
		mark = flushed;
	}
}
