package com.evrorex.service.util.parser;

/**
 * Kinds of token in a story filter such as "data.category == 'tech' && data.author.name != 'Bob'".
 */
public enum TokenId {
    Unknown,
    End,
    Identifier,
    StringLiteral,
    IntegerLiteral,
    Dot,
    // comparisons
    DoubleEqual,
    Equal,
    ExclamationEqual,
    StartsWith,
    Contains,
    Tagged,
    RegexMatch,
    // joiners
    DoubleBar,
    Bar,
    DoubleAmphersand,
    Amphersand
}
