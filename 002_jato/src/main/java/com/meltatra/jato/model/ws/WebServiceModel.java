package com.meltatra.jato.model.ws;

import com.meltatra.jato.model.DefaultModel;

/**
 * The model class named by the web service component descriptor. Its rows are filled by the
 * application; the calling of web services is left to subclasses.
 */
public class WebServiceModel extends DefaultModel {
}
