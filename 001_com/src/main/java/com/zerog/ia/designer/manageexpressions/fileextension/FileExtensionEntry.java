/*
 * Pairs a file extension with an Expression and an enabled flag, and lets callers read or write
 * those three values by position 0, 1 and 2. oldExtension stays outside the positional access and
 * starts as an empty string.
 */
package com.zerog.ia.designer.manageexpressions.fileextension;

import com.zerog.ia.designer.manageexpressions.Expression;
import com.zerog.ia.script.AbstractScriptObject;

public class FileExtensionEntry extends AbstractScriptObject
{
  private boolean fileExtEnabled;
  private String fileExtension;
  private Expression expression;
  private String oldExtension = "";

  public FileExtensionEntry() {
  }

  public FileExtensionEntry(boolean enabled, Expression expr, String extension) {
    this.fileExtEnabled = enabled;
    this.expression = expr;
    this.fileExtension = extension;
  }

  public boolean isFileExtEnabled() {
    return fileExtEnabled;
  }

  public void setFileExtEnabled(boolean fileExtEnabled) {
    this.fileExtEnabled = fileExtEnabled;
  }

  public String getFileExtension() {
    return fileExtension;
  }

  public void setFileExtension(String fileExtension) {
    this.fileExtension = fileExtension;
  }

  public Expression getExpression() {
    return expression;
  }

  public void setExpression(Expression expression) {
    this.expression = expression;
  }

  public String getOldExtension() {
    return oldExtension;
  }

  public void setOldExtension(String oldExtension) {
    this.oldExtension = oldExtension;
  }

  /**
   * Position 0 returns the flag autoboxed as a Boolean, 1 the Expression, 2 the extension; any
   * other index returns null.
   */
  public Object getItemOnPosition(int i)
  {
    Object result = null;
    if (i == 0)
      result = isFileExtEnabled();
    else if (i == 1)
      result = getExpression();
    else if (i == 2) {
      result = getFileExtension();
    }
    return result;
  }

  /**
   * newValue must match the position's type, Boolean, Expression or String, or the cast throws
   * ClassCastException; a null at position 0 throws on unboxing. Other indexes are ignored, and
   * the result is always null.
   */
  public Object setItemOnPosition(int index, Object newValue) {
    if (index == 0)
      setFileExtEnabled(((Boolean)newValue).booleanValue());
    else if (index == 1)
      setExpression((Expression)newValue);
    else if (index == 2)
      setFileExtension((String)newValue);
    return null;
  }
}
