package com.meltatra.jato.view;

import com.meltatra.jato.model.ModelControlException;

/**
 * A container view displayed once per tile (row) of its primary model.
 */
public interface TiledView extends ContainerView {

    View getChild(String name, int tileIndex) throws ModelControlException;
}
