package com.evrorex.service.util.parser;

/**
 * One token of a story filter: its kind, its text as written (string literals keep their quotes)
 * and where it starts in the filter.
 */
public class Token implements Cloneable {
    public TokenId id;
    public String text;
    public int pos;

    @Override
    public Token clone() throws CloneNotSupportedException {
        return (Token) super.clone();
    }

    @Override
    public String toString() {
        return id + "(" + text + ")";
    }
}
