// Stand-in for Brigadier's ImmutableStringReader: a read-only view of a command line cursor.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();
    int getCursor();
    String getRemaining();
    boolean canRead(int length);
    boolean canRead();
    char peek();
}
