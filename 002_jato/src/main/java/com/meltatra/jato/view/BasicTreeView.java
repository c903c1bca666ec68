package com.meltatra.jato.view;

/**
 * A plain tree view that handles requests.
 */
public class BasicTreeView extends RequestHandlingTreeViewBase {
}
