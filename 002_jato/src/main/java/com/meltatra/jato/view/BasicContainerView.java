package com.meltatra.jato.view;

/**
 * A plain container view that handles requests.
 */
public class BasicContainerView extends RequestHandlingViewBase {
}
