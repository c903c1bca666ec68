/*
 * Holds one Sieve action as a command name with an optional single argument, built directly or
 * parsed from raw Sieve text, and writes it back as a Sieve statement.
 */
package com.sun.uwc.common.model;

public class FilterAction {
    String commandName;
    String argument;
    
    public FilterAction(String commandName, String argument) {
        this.commandName = commandName;
        this.argument = argument;
    }
    
    public FilterAction(String rawSieve) {
        Token t = new Token(rawSieve);
        String v = t.getNextToken(FilterConstants.wordRegex);
        if (v != null)
            commandName = v;
        v = t.getNextToken(FilterConstants.singleArg);
        if (v != null) {
            // Example: a token "Junk" with its quotes splits into an empty piece and Junk, and the
            // last piece is kept.
            String[] parts = v.split("\"");
            argument = parts[parts.length - 1];
        } else
            argument = null;
    }
    
    public String getCommandName() {
        return commandName;
    }

    public String getArgument() {
        return argument;
    }

    /**
     * Example: fileinto with argument Junk gives fileinto "Junk"; and with no argument gives
     * fileinto;
     */
    public String toSieve() {
        String output = commandName;
        if (argument != null)
            output += " \"" + argument + "\";";
        else
            output += ";";
        return output;
    }

}
