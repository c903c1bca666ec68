package com.meltatra.jato.view.event;

import com.meltatra.jato.command.CommandEvent;

/**
 * The event a <code>handle&lt;Child&gt;Request</code> method receives when
 * the request invokes the command child.
 */
public interface RequestInvocationEvent extends CommandEvent {
}
