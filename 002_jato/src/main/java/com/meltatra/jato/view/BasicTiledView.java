package com.meltatra.jato.view;

/**
 * A plain tiled view that handles requests and web actions.
 */
public class BasicTiledView extends RequestHandlingTiledViewBase {

    public BasicTiledView(View parent, String name) {
        super(parent, name);
    }
}
