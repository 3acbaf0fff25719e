package com.evrorex.service.util.parser;

/**
 * Splits a story filter into tokens, one at a time. The constructor reads the first token, and
 * each NextToken call reads the next one into {@link #token}; at the end of the text the token is
 * End with the text "" and textPos equals textLen.
 * <p>
 * Spellings: "==" and "=" (equal), "!=" (not equal), "^=" or the word STARTSWITH (starts with),
 * "~=" or the word CONTAINS (contains), "=~" or the word MATCHES (regular expression), the word
 * TAGGED (search fields), "||" and "|" (or), "&&" and "&" (and), "." between the parts of a path.
 * Words are matched ignoring case, and only where they don't follow a dot, so "data.tagged" stays
 * a path. Quoted strings ('...' or "...") are one token and keep their quotes; a doubled quote
 * inside stands for one quote.
 */
public class TokenParser {
    public Token token;
    public int textPos;
    public int textLen;

    private final String text;

    public TokenParser(String text) {
        this.text = text == null ? "" : text;
        this.textLen = this.text.length();
        this.textPos = 0;
        NextToken();
    }

    private char charAt(int pos) {
        return pos < textLen ? text.charAt(pos) : '\0';
    }

    public void NextToken() {
        TokenId previous = token == null ? null : token.id;
        while (textPos < textLen && Character.isWhitespace(text.charAt(textPos))) {
            textPos++;
        }
        int start = textPos;
        TokenId id;
        if (textPos >= textLen) {
            id = TokenId.End;
        } else {
            char ch = text.charAt(textPos);
            char next = charAt(textPos + 1);
            switch (ch) {
                case '.':
                    id = TokenId.Dot;
                    textPos++;
                    break;
                case '=':
                    if (next == '=') {
                        id = TokenId.DoubleEqual;
                        textPos += 2;
                    } else if (next == '~') {
                        id = TokenId.RegexMatch;
                        textPos += 2;
                    } else {
                        id = TokenId.Equal;
                        textPos++;
                    }
                    break;
                case '!':
                    if (next == '=') {
                        id = TokenId.ExclamationEqual;
                        textPos += 2;
                    } else {
                        id = TokenId.Unknown;
                        textPos++;
                    }
                    break;
                case '^':
                    if (next == '=') {
                        id = TokenId.StartsWith;
                        textPos += 2;
                    } else {
                        id = TokenId.Unknown;
                        textPos++;
                    }
                    break;
                case '~':
                    if (next == '=') {
                        id = TokenId.Contains;
                        textPos += 2;
                    } else {
                        id = TokenId.Unknown;
                        textPos++;
                    }
                    break;
                case '|':
                    if (next == '|') {
                        id = TokenId.DoubleBar;
                        textPos += 2;
                    } else {
                        id = TokenId.Bar;
                        textPos++;
                    }
                    break;
                case '&':
                    if (next == '&') {
                        id = TokenId.DoubleAmphersand;
                        textPos += 2;
                    } else {
                        id = TokenId.Amphersand;
                        textPos++;
                    }
                    break;
                case '\'':
                case '"':
                    id = TokenId.StringLiteral;
                    textPos++;
                    while (textPos < textLen) {
                        if (text.charAt(textPos) == ch) {
                            // a doubled quote is part of the string
                            if (charAt(textPos + 1) == ch) {
                                textPos += 2;
                                continue;
                            }
                            textPos++;
                            break;
                        }
                        textPos++;
                    }
                    break;
                default:
                    if (Character.isLetter(ch) || ch == '_' || ch == '$' || ch == '@') {
                        while (textPos < textLen && (Character.isLetterOrDigit(text.charAt(textPos))
                                || text.charAt(textPos) == '_' || text.charAt(textPos) == '$' || text.charAt(textPos) == '@')) {
                            textPos++;
                        }
                        id = TokenId.Identifier;
                        if (previous != TokenId.Dot) {
                            String word = text.substring(start, textPos);
                            if ("TAGGED".equalsIgnoreCase(word)) {
                                id = TokenId.Tagged;
                            } else if ("CONTAINS".equalsIgnoreCase(word)) {
                                id = TokenId.Contains;
                            } else if ("STARTSWITH".equalsIgnoreCase(word)) {
                                id = TokenId.StartsWith;
                            } else if ("MATCHES".equalsIgnoreCase(word)) {
                                id = TokenId.RegexMatch;
                            }
                        }
                    } else if (Character.isDigit(ch)) {
                        while (textPos < textLen && Character.isDigit(text.charAt(textPos))) {
                            textPos++;
                        }
                        id = TokenId.IntegerLiteral;
                    } else {
                        id = TokenId.Unknown;
                        textPos++;
                    }
                    break;
            }
        }
        Token t = new Token();
        t.id = id;
        t.text = text.substring(start, textPos);
        t.pos = start;
        token = t;
    }

    /**
     * True for the comparisons and the joiners (| || & &&); false for Dot, names and literals.
     */
    public boolean IsOperator(TokenId id) {
        if (id == null) {
            return false;
        }
        switch (id) {
            case DoubleEqual:
            case Equal:
            case ExclamationEqual:
            case StartsWith:
            case Contains:
            case Tagged:
            case RegexMatch:
            case DoubleBar:
            case Bar:
            case DoubleAmphersand:
            case Amphersand:
                return true;
            default:
                return false;
        }
    }
}
