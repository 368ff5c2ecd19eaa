package com.talnolio.xhub.agent;

/**
 * Position of one placeholder inside a token builder that is shared with the token list. Edits
 * made through builder appear in the final SQL.
 */
class Placeholder {
  final int index;
  final StringBuilder builder;

  Placeholder(int index, StringBuilder builder) {
    this.index = index;
    this.builder = builder;
  }
}
