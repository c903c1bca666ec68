package com.sun.msg.install.util;

import java.util.ArrayList;

/**
 * One parameter line of a config file, with the comment and blank lines
 * that stand before it in the file.
 */
public class ConfigParam {

  /** The line is commented out, e.g. "#name=value" */
  public boolean isCommented = false;

  /** The value is a placeholder such as "<hostname>", filled at config time */
  public boolean isConfigTimeConfigurable = false;

  /** The parameter was carried over from an old name */
  public boolean isRenamedParam = false;

  private char commentChar = '#';
  private String name = null;
  private String value = null;
  private ArrayList comments = new ArrayList();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public void setCommentChar(char c) {
    commentChar = c;
  }

  public void addComment(String line) {
    comments.add(line);
  }

  public boolean isCommented() {
    return isCommented;
  }

  public boolean isConfigTimeConfigurable() {
    return isConfigTimeConfigurable;
  }

  /**
   * The lines as they go back into a config file: the comments first,
   * then the parameter itself.
   */
  public String toString() {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < comments.size(); i++) {
      sb.append(comments.get(i)).append(System.getProperty("line.separator"));
    }
    if (isCommented) {
      sb.append(commentChar);
    }
    sb.append(name).append('=').append(value);
    return sb.toString();
  }
}
