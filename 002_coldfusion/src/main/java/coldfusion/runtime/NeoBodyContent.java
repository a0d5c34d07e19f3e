/*
 * Collects a JSP tag body by writing straight into a character buffer shared with the enclosing
 * writer, starting at that writer's logical mark, so nested bodies extend one region instead of
 * copying text. Each instance tracks where its body begins and how far it has written. writeOut
 * hands the end mark back to an enclosing CFOutput writer, which adopts it. When the instance is
 * not the top buffer, writes go into a private char array seeded with the body so far, and
 * setIsTopBuffer(true) replays it. Output is dropped unless a cfoutput counter is open or no
 * enablecfoutputonly counter is active.
 */
package coldfusion.runtime;

import coldfusion.util.RuntimeWrapper;

import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;

import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyContent;

public class NeoBodyContent extends BodyContent implements CFOutput
{
  /**
   * Carriage return plus line feed, written by newLine.
   */
  public static final char [] NEWLINE = new char [] { '\r', '\n' };
  /**
   * Child body cached by pushBody and reused on later pushes.
   */
  protected NeoBodyContent next;
  CharBuffer buffer;
  /**
   * Index in the shared buffer where the next character goes; getString returns the range from
   * nStartLoc up to this mark.
   */
  private int nLogicalMark;
  private int nStartLoc;
  private int outputCount = 0;
  private int disableCount = 0;
  private boolean isWhitespaceTerminated = false;
  private boolean bIsTopBuffer = true;
  /**
   * Private copy used while this is not the top buffer; null while writes go to the shared buffer.
   */
  private CharArrayWriter otherBuf;

  /**
   * The enclosing writer must be a CFOutput, or the cast throws ClassCastException; the body
   * starts empty at the parent's mark.
   */
  public NeoBodyContent(JspWriter jspWriter)
  {
    super(jspWriter);
    CFOutput temp = (CFOutput)jspWriter;
    this.outputCount = temp.getOutputCount();
    this.disableCount = temp.getDisableCount();
    this.buffer = temp.getBuffer();
    this.nLogicalMark = temp.getLogicalMark();
    this.nStartLoc = this.nLogicalMark;
  }

  /**
   * Clears only the counters and the private copy; both marks keep their values.
   */
  public void reset()
  {
    outputCount = 0;
    disableCount = 0;
    otherBuf = null;
  }

  /**
   * Re-aims a reused instance at the source's buffer so its body starts empty at the source's
   * current mark.
   */
  public void reset(CFOutput source)
  {
    outputCount = source.getOutputCount();
    disableCount = source.getDisableCount();
    this.buffer = source.getBuffer();
    nLogicalMark = nStartLoc = source.getLogicalMark();
    otherBuf = null;
  }

  public NeoBodyContent pushBody()
  {
    // setIsTopBuffer(true) runs before reset so any text left in the child's private copy is
    // replayed and the copy dropped before the child is re-aimed.
    if (next == null) {
      next = new NeoBodyContent(this);
    } else {
      next.setIsTopBuffer(true);
      next.reset(this);
    }
    return next;
  }

  /**
   * Example: with disableCount 1 and outputCount 0 text is dropped; inside one cfoutput
   * (outputCount 1) it is written.
   */
  private boolean isOutputEnabled()
  {
    return (outputCount > 0) || (disableCount == 0);
  }

  public int getOutputCount()
  {
    return outputCount;
  }

  public int getDisableCount()
  {
    return disableCount;
  }

  public void cfoutput(boolean onoff)
  {
    // Decrementing never goes below zero, and the change is forwarded so enclosing writers keep
    // the same state after this body ends.
    outputCount = (onoff ? outputCount + 1 : outputCount > 0 ? outputCount - 1 : 0);
    JspWriter enc = super.getEnclosingWriter();
    if ((enc instanceof CFOutput))
      ((CFOutput)enc).cfoutput(onoff);
  }

  public void enablecfoutputonly(boolean onoff)
  {
    disableCount = (onoff ? disableCount + 1 : disableCount > 0 ? disableCount - 1 : 0);
    JspWriter enc = super.getEnclosingWriter();
    if ((enc instanceof CFOutput))
      ((CFOutput)enc).enablecfoutputonly(onoff);
  }

  /**
   * When buffer is null, text is silently discarded. The whitespace flag records the last
   * character for whitespaceTerminated.
   */
  public void write(int c)
    throws IOException
  {
    if (isOutputEnabled()) {
      if (this.bIsTopBuffer)
      {
        if (this.buffer != null) {
          this.buffer.setCharAt(this.nLogicalMark, (char)c);
          this.nLogicalMark += 1;
        }
      }
      else {
        initOtherWriter();
        this.otherBuf.write(c);
      }
      this.isWhitespaceTerminated = Character.isWhitespace((char)c);
    }
  }

  public void write(char[] cb)
    throws IOException
  {
    write(cb, 0, cb.length);
  }

  /**
   * Seeds the copy from getString, which still reads the shared buffer because otherBuf is null,
   * so diverted writes follow the existing body.
   */
  private void initOtherWriter()
  {
    if (this.otherBuf == null) {
      String temp = getString();
      this.otherBuf = new CharArrayWriter(1024);
      try {
        this.otherBuf.write(temp);
      } catch (IOException ex) {
        throw new RuntimeWrapper(ex);
      }
    }
  }

  public void write(char[] s, int start, int length)
    throws IOException
  {
    if (isOutputEnabled()) {
      if (this.bIsTopBuffer)
      {
        if (this.buffer != null) {
          this.buffer.replace(this.nLogicalMark, start, length, s);
          // Advancing by length keeps the next write directly after this one.
          this.nLogicalMark += length;
        }
      }
      else {
        initOtherWriter();
        this.otherBuf.write(s, start, length);
      }

      // An empty write leaves the whitespace flag unchanged.
      if (length > 0)
        this.isWhitespaceTerminated = Character.isWhitespace(s[(start + length - 1)]);
    }
  }

  public void write(String str, int off, int len)
  {
    if (isOutputEnabled()) {
      if (this.bIsTopBuffer) {
        if (this.buffer != null) {
          this.buffer.replace(this.nLogicalMark, str.substring(off, off + len));
          this.nLogicalMark += len;
        }
      } else {
        initOtherWriter();
        otherBuf.write(str, off, len);
      }
      if (len > 0)
        this.isWhitespaceTerminated = Character.isWhitespace(str.charAt(off + len - 1));
    }
  }

  public void write(String str)
  {
    if (isOutputEnabled()) {
      int sLength = str.length();
      if (this.bIsTopBuffer) {
        if (this.buffer != null) {
          this.buffer.replace(this.nLogicalMark, str);
          this.nLogicalMark += sLength;
        }
      } else {
        initOtherWriter();
        try {
          this.otherBuf.write(str);
        } catch (IOException ex) {
          throw new RuntimeWrapper(ex);
        }
      }
      if (sLength > 0)
        this.isWhitespaceTerminated = Character.isWhitespace(str.charAt(sLength - 1));
    }
  }

  /**
   * A CFOutput target shares this buffer, so it just adopts the end mark; nStartLoc moves up so
   * this body then reads as empty. Other writers receive a copy of the text.
   */
  public void writeOut(Writer outWriter)
  {
    try {
      if ((outWriter instanceof CFOutput)) {
        ((CFOutput)outWriter).setLogicalMark(this.nLogicalMark);
        this.nStartLoc = this.nLogicalMark;
      } else {
        outWriter.write(getString());
      }
    } catch (IOException e) {
      // The IOException is rethrown unchecked, keeping only its message.
      throw new RuntimeException(e.getMessage());
    }
  }

  public CharBuffer getBuffer()
  {
    return this.buffer;
  }

  public int getLogicalMark()
  {
    return this.nLogicalMark;
  }

  /**
   * Called by a child's writeOut. Without a private copy the mark jumps to newMark, and a mark of
   * 0 counts as whitespace-terminated. With a copy, the child's text between this mark and newMark
   * is appended to it while the mark stays put.
   */
  public void setLogicalMark(int newMark)
  {
    if (otherBuf == null) {
      this.nLogicalMark = newMark;
      if ((this.nLogicalMark == 0) || 
        (Character.isWhitespace(this.buffer.getCharAt(this.nLogicalMark - 1))))
        this.isWhitespaceTerminated = true;
      else
        this.isWhitespaceTerminated = false;
    } else {
      try {
        otherBuf.write(buffer.substring(this.nLogicalMark, newMark));
      } catch (IOException ex) {
        throw new RuntimeWrapper(ex);
      }
    }
  }

  public String getString()
  {
    if ((bIsTopBuffer) || (otherBuf == null)) {
      // Trims the buffer's count to the mark so nothing written beyond it survives.
      this.buffer.setCount(this.nLogicalMark);
      return this.buffer.substring(this.nStartLoc, this.nLogicalMark);
    }
    return new String(otherBuf.toCharArray());
  }

  public void clear()
  {
    if (bIsTopBuffer) {
      // Only rewinds the mark; old characters stay until overwritten.
      this.nLogicalMark = this.nStartLoc;
      if ((this.nLogicalMark == 0) || 
        (Character.isWhitespace(this.buffer.getCharAt(this.nLogicalMark - 1))))
        this.isWhitespaceTerminated = true;
      else
        this.isWhitespaceTerminated = false;
    } else {
      initOtherWriter();
      this.otherBuf.reset();
    }
  }

  public void clearBuffer()
  {
    clear();
  }

  public Reader getReader()
  {
    return new CharArrayReader(getString().toCharArray());
  }

  public int getRemaining()
  {
    // Capacity is reported as Integer.MAX_VALUE.
    return 2147483647;
  }

  public void print(String s)
    throws IOException
  {
    // A null string prints the text "null".
    write(s == null ? "null" : s);
  }

  public void print(boolean b)
    throws IOException
  {
    print(String.valueOf(b));
  }

  public void print(char c)
    throws IOException
  {
    print(String.valueOf(c));
  }

  public void print(int i)
    throws IOException
  {
    print(String.valueOf(i));
  }

  public void print(long l)
    throws IOException
  {
    print(String.valueOf(l));
  }

  public void print(float f)
    throws IOException
  {
    print(String.valueOf(f));
  }

  public void print(double d)
    throws IOException
  {
    print(String.valueOf(d));
  }

  public void print(char[] c)
    throws IOException
  {
    if (c == null)
      write("null");
    else
      write(c);
  }

  public void print(Object o)
    throws IOException
  {
    print(o == null ? "null" : o.toString());
  }

  public void newLine()
    throws IOException
  {
    print(NEWLINE);
  }

  public void println()
    throws IOException
  {
    newLine();
  }

  public void println(boolean b)
    throws IOException
  {
    // Holding the lock keeps the value and its newline together.
    synchronized(this.lock) {
      print(b);
      newLine();
    }
  }

  public void println(char c)
    throws IOException
  {
    synchronized(this.lock) {
      print(c);
      newLine();
    }
  }

  public void println(int i)
    throws IOException
  {
    synchronized(this.lock) {
      print(i);
      newLine();
    }
  }

  public void println(long l)
    throws IOException
  {
    synchronized(this.lock) {
      print(l);
      newLine();
    }
  }

  public void println(float f)
    throws IOException
  {
    synchronized(this.lock) {
      print(f);
      newLine();
    }
  }

  public void println(double d)
    throws IOException
  {
    synchronized(this.lock) {
      print(d);
      newLine();
    }
  }

  public void println(char[] s)
    throws IOException
  {
    synchronized(this.lock) {
      print(s);
      newLine();
    }
  }

  public void println(String s)
    throws IOException
  {
    synchronized(this.lock) {
      print(s);
      newLine();
    }
  }

  public void println(Object o)
    throws IOException
  {
    synchronized(this.lock) {
      print(o);
      newLine();
    }
  }

  /**
   * Nothing to flush: text stays in the shared buffer until writeOut.
   */
  public void flush()
    throws IOException
  {
  }

  public void close()
  {
  }

  public void whitespaceTerminated()
    throws IOException
  {
    // Writes a single space only when the last output character was not whitespace, so adjacent
    // output doesn't run together.
    if (!this.isWhitespaceTerminated)
      write(32);
  }

  /**
   * Rewinds to the start of the whole shared buffer, then clears every enclosing writer up the
   * chain.
   */
  public void clearAll()
  {
    setLogicalMark(0);
    this.nStartLoc = this.nLogicalMark;
    JspWriter temp = this.getEnclosingWriter();
    if (temp instanceof CFOutput)
    {
      ((CFOutput)temp).clearAll();
    } else {
      try {
        temp.clear();
      } catch (IOException ex) {
        throw new RuntimeWrapper(ex);
      }
    }
  }

  public void setIsTopBuffer(boolean isTop)
  {
    this.bIsTopBuffer = isTop;
    // Returning to top replays the private text at the body start via clear and write; clear drops
    // nothing here since top is already set.
    if (isTop && otherBuf != null) {
      char[] temp = otherBuf.toCharArray();
      clear();
      try {
        write(temp);
      } catch (IOException ex) {
        throw new RuntimeWrapper(ex);
      }

      otherBuf = null;
    }
  }

  public void clearHeaderBuffers()
  {
  }

  /**
   * The body is its own writer.
   */
  public JspWriter getWriter()
  {
    return this;
  }
}
