// Stand-in for Brigadier's ArgumentType: turns the token(s) of an argument into a value.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(String token) throws CommandSyntaxException;

    /** True when the argument takes the rest of the line, spaces included. */
    default boolean greedy() {
        return false;
    }
}
