package com.meltatra.jato.model.ws;

/**
 * The type of the object factory property of a web service model (see
 * WebServiceModelComponentInfo): the design tool offers factories of JAX-RPC stubs there.
 */
public class JaxRpcStubFactory {
}
