package com.meltatra.jato.view;

import com.meltatra.jato.command.CommandDescriptor;

import java.util.ArrayList;
import java.util.List;

//----------------------------------------------------------------------------
//
/**
 *
 * A subclass of <code>DisplayFieldDescriptor</code>, the
 * <code>CommandFieldDescriptor</code> class enhances the basic model descriptor
 * information with the following:
 * <ul>
 *      <li>A reference to a <code>CommandDescriptor</code> object,</li>
 *      <li>A list of <code>CommandSourceTargetPair</code> objects.</li>
 * </ul>
 *
 * @see com.meltatra.jato.command.CommandDescriptor
 * @see com.meltatra.jato.view.CommandSourceTargetPair
 */
public class CommandFieldDescriptor
    extends DisplayFieldDescriptor
{
    // the command source target list
    private ArrayList sourceTargetPairs = new ArrayList();

    // the command descriptor associated with this descriptor
    private CommandDescriptor commandDescriptor = null;


    /**
     * Constructor */
    public CommandFieldDescriptor()
    {
    }

    /**
     * Constructor
     *
     * @param d the command descriptor for this field */
    public CommandFieldDescriptor(CommandDescriptor d)
    {
        // A null descriptor is stored as given.
        commandDescriptor = d;
    }

    /**
     * Returns the command descriptor for this command. */
    public CommandDescriptor getCommandDescriptor()
    {
        return commandDescriptor;
    }

    /**
     * Sets the command descriptor for this command.
     * @param d the command descriptor for this command  */
    public void setCommandDescriptor(CommandDescriptor d)
    {
        commandDescriptor = d;
    }

    /**
     * Add a <code>CommandSourceTargetPair</code> to the list of pairs for this
     * Command Descriptor.
     *
     * @param pair the pair to add */
    public void addSourceTargetPair(CommandSourceTargetPair pair)
    {
        // No null or duplicate check is made; pairs keep their insertion order.
        sourceTargetPairs.add(pair);
    }

    /**
     * Returns the list of <code>CommandSourceTargetPairs</code> associated with
     * the command descriptor.
     * @return the CommandSourceTargetPairs associated with this  */
    public CommandSourceTargetPair[] getSourceTargetPairs()
    {
        // This returns a new array on each call, so changing it does not affect the stored pairs.
        // With no pairs it is zero-length. A non-pair element added through
        // getSourceTargetPairList makes this throw ArrayStoreException.
        return (CommandSourceTargetPair[])
            sourceTargetPairs.toArray(
                new CommandSourceTargetPair[sourceTargetPairs.size()]);
    }


    /**
     * Returns the list of <code>CommandSourceTargetPairs</code> associated with
     * the command descriptor.
     * @return the list of pairs */
    public List getSourceTargetPairList()
    {
        // This is the live internal list, not a copy: additions and removals through it change
        // this descriptor.
        return sourceTargetPairs;
    }
}
