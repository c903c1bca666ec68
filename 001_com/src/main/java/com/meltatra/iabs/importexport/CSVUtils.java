/*
 * Declares a tokenizer that returns successive tokens as strings, reports line numbers, can be
 * closed or reset onto a new InputStreamReader, and is configured with escape and comment-start
 * strings.
 */
package com.meltatra.iabs.importexport;

import java.io.IOException;
import java.io.InputStreamReader;

public interface CSVUtils
{
    public String getNextToken() throws IOException;

    public int getLineNumber();

    public int yystate();

    public int yylength();

    public char yycharat(int pos);

    public void yyclose() throws IOException; 

    public void yyreset(InputStreamReader reader) throws IOException; 

    public void yybegin(int state); 

    public String yytext();

    public void setEscapes(String fromChar, String toChar);

    public void setCommentStart(String start);
}
