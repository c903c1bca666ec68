package com.meltatra.xslui.tools;

/**
 * Order used by QuickSort: negative, zero or positive as a sorts before, with or after b.
 * handle is the caller's sort context (e.g. the sort key), passed through unchanged.
 */
public interface Comparer {

    public int compare(Object handle, Object a, Object b);
}
