// Stand-in for Paper's PlayerCommonConnection: a player's connection in any phase.
package io.papermc.paper.connection;

public interface PlayerCommonConnection {
}
