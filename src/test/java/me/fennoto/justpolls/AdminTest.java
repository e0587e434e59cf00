/*
 * Runs the admin side end to end on a TestServer in a temporary directory, driving it with console
 * lines such as "join", "as <player>" and "click <player> <button>" and waiting for the lines it
 * prints. One test checks that history hides cancelled polls from non-ops, one walks the manage
 * dialog through its confirmation step, and one covers the extend, open, end, cancel, delete and
 * results commands with their error messages. Each test gets its own directory, so poll ids start
 * at 1.
 */
package me.fennoto.justpolls;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** History, the manage dialog and the admin commands. */
class AdminTest {
    @TempDir
    Path dir;

    @Test
    void historyShowsCancelledOnlyToAdmins() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("justpolls quick 10m One | A | B").await("Poll #1 One started");
            s.run("justpolls quick 10m Two | A | B").await("Poll #2 Two started");
            s.run("justpolls end 1").await("Poll #1 ended.");
            s.run("justpolls cancel 2").await("Poll #2 cancelled.");
            s.run("justpolls history").await("#1 One - ended");
            s.await("#2 Two - cancelled");
            // Alex is not an op; his history dialog lists the ended poll as button [1] with a view
            // payload for poll 1.
            s.run("join Alex", "as Alex justpolls history").await("[dialog to Alex] Poll history");
            s.await("  [1] One - ended -> justpolls:view {p:1L}");
            // The cancelled poll must not show for a non-op.
            s.absent("Two - cancelled");
            // For an op, the cancelled poll is listed as the first entry.
            s.run("join Steve op", "as Steve justpolls history").await("  [1] Two - cancelled");
        }
    }

    @Test
    void manageEndsAPollAfterConfirmation() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Steve op", "justpolls quick 10m Fruit | Apple | Pear").await("Poll #1 Fruit started");
            // Button [2] of the manage dialog is the running poll, and its payload asks the admin
            // handler to view poll 1.
            s.run("as Steve justpolls manage").await("  [2] #1 Fruit - running (10m) -> justpolls:admin {a:\"view\",p:1L}");
            s.run("click Steve 2").await("[dialog to Steve] Poll #1");
            s.await("  [6] End now -> justpolls:admin {a:\"end\",p:1L}");
            s.run("click Steve 6").await("  | End poll #1 Fruit now and announce the results?");
            // Button [2] of the confirmation leads back to the poll dialog without ending the
            // poll.
            s.run("click Steve 2").await("[dialog to Steve] Poll #1");
            s.run("click Steve 6").await("[dialog to Steve] Are you sure?");
            // Button [1] confirms, and only then does the poll end.
            s.run("click Steve 1").await("[to Steve]", "Poll #1 ended.");
            s.await("  | No open polls.");
            // manage is not available to a non-op, so the command parser rejects it.
            s.run("join Alex", "as Alex justpolls manage").await("[to Alex]", "Incorrect argument");
        }
    }

    @Test
    void adminCommandsChangePolls() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            s.run("justpolls quick 1h One | A | B").await("Poll #1 One started");
            s.run("justpolls quick 1h Two | A | B", "join Alex").await("Poll #2 Two started");
            // A 1h poll extended by 1h ends about 7,200,000 ms from now.
            s.run("justpolls extend 1 1h").await("Poll #1 now ends in");
            long left = s.ctx().polls.openPoll(1).orElseThrow().endAt() - System.currentTimeMillis();
            // The lower bound leaves 100 s for the time the commands took to run.
            assertTrue(left > 7_100_000 && left <= 7_200_000, "ends in " + left);
            // 2h left minus 3h would put the end in the past, so it is refused.
            s.run("justpolls extend 1 -3h").await("Cannot change the end of poll #1.");
            s.run("justpolls extend 1 soon").await("Invalid duration.");
            // Opens the ballot for every online player; only Alex is online.
            s.run("justpolls open 1").await("Poll opened for 1 player(s).");
            s.await("[dialog to Alex] One");
            s.run("justpolls end 1").await("Poll #1 ended.");
            // A poll that has already ended cannot be ended again.
            s.run("justpolls end 1").await("Poll #1 is not open.");
            s.run("justpolls cancel 2").await("Poll #2 cancelled.");
            s.run("justpolls delete 1").await("Poll #1 deleted.");
            s.run("justpolls delete 1").await("Poll #1 does not exist.");
            // A cancelled poll still shows its results, with its status.
            s.run("justpolls results 2").await("Two - cancelled");
            // The id argument has a minimum of 1, so 0 is rejected before the command runs.
            s.run("justpolls end 0").await("Integer must not be less than 1");
        }
    }
}
