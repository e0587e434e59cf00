package me.fennoto.justpolls.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.UUID;

/**
 * Voter identity as stored: a salted SHA-256 of salt, poll and player, so the database never holds
 * player ids and one player's votes cannot be linked across polls.
 */
public final class Voters {

    private Voters() {
    }

    /** 64 hex characters, the width of {@code justpolls_votes.voter}. */
    public static String hash(String salt, long pollId, UUID player) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The separators keep "1" + "23" and "12" + "3" from hashing alike.
            byte[] digest = sha.digest((salt + ':' + pollId + ':' + player).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must provide SHA-256.
            throw new IllegalStateException(e);
        }
    }
}
