/*
 * Drives poll creation, voting, the list and the results end to end through console lines. Each
 * test starts a TestServer on its own temporary folder with a few config overrides, plays players
 * with join, as, input, click and perm lines, and checks what gets printed. Every await after a
 * run scans all output since that run, so several awaits may check the same window in any order,
 * and absent proves a line never appeared there. Poll numbers start at #1 in each test because
 * each folder starts empty.
 */
package me.fennoto.justpolls;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Creating polls by dialog and quick command, voting, the list and the results. */
class VoteTest {
    @TempDir
    Path dir;

    @Test
    void createDialogValidatesThenCreates() throws Exception {
        try (TestServer s = TestServer.start(dir)) {
            // The op player Steve opens the creation dialog, whose heading reads New poll.
            s.run("join Steve op", "as Steve justpolls create").await("[dialog to Steve] New poll");
            // Button 1 is pressed before any title is set, so the submit is rejected and no poll
            // is made.
            s.run("input Steve option1 Red", "input Steve option2 Blue", "click Steve 1");
            s.await("  | ⚠ Enter a title.");
            // The same rejected submit shows the dialog again with the Blue already entered for
            // option2.
            s.await("  > option2 (text) = Blue");
            // Once the title and a 1d duration are filled in, the same button creates poll #1, and
            // the confirmation goes to Steve and names the duration.
            s.run("input Steve title Colour", "input Steve option1 Red", "input Steve option2 Blue",
                    "input Steve duration 1d", "click Steve 1").await("[to Steve]", "Poll #1 Colour started for 1d.");
            // Alex is never made op and gets 'Incorrect argument', the dispatcher's message when
            // no usable child matches a token. Either of the two Alex create lines may print it.
            s.run("as Alex justpolls create", "join Alex", "as Alex justpolls create").await("Incorrect argument");
        }
    }

    @Test
    void quickCreatesOrGivesUsage() throws Exception {
        // Only one poll may be active at a time, so the last quick command below is refused.
        try (TestServer s = TestServer.start(dir, "creation.max-active-polls", 1)) {
            // Options are separated by |. Cat and cat count as the same option, so the check
            // ignores case.
            s.run("justpolls quick 10m Pets | Cat | cat").await("Two options are the same.");
            // 1s is under the bundled minimum of 1m, so nothing is created and the next poll still
            // gets #1.
            s.run("justpolls quick 1s Too short | A | B").await("The poll must run at least 1m.");
            s.run("justpolls quick 10m Best fruit | Apple | Pear").await("Poll #1 Best fruit started for 10m.");
            s.run("justpolls quick nonsense").await("Usage: /polls quick <duration> <title>");
            // The still-running poll #1 fills the only slot.
            s.run("justpolls quick 10m Second | A | B").await("There are already 1 open polls.");
        }
    }

    @Test
    void voteCountsOnceAndPaysRewardOnce() throws Exception {
        // %player% is replaced by the voter's name, so Alex's vote runs give Alex apple 1 from the
        // console.
        try (TestServer s = TestServer.start(dir, "voting.reward-commands", List.of("give %player% apple 1"))) {
            s.run("join Alex", "justpolls quick 10m Fruit | Apple | Pear").await("Poll #1 Fruit started");
            // A bare justpolls opens the ballot of the one open poll.
            s.run("as Alex justpolls").await("[dialog to Alex] Fruit");
            s.run("click Alex 1").await("[to Alex]", "You voted for Apple.");
            s.await("CONSOLE ran: give Alex apple 1");
            // Without allow-change the ballot only shows the vote made, with no option buttons.
            s.run("as Alex justpolls vote 1").await("  | You voted for Apple.");
            s.absent("justpolls:vote");
            // Opening the ballot again pays no second reward.
            s.absent("ran: give");
            // One vote out of one gives Apple 100.0%, with the count in brackets.
            s.run("justpolls results 1").await("Apple: 100.0% (1)");
        }
    }

    @Test
    void changedVoteMovesTheCountWithoutReward() throws Exception {
        try (TestServer s = TestServer.start(dir, "voting.allow-change", true,
                "voting.reward-commands", List.of("give %player% apple 1"))) {
            s.run("join Alex", "justpolls quick 10m Fruit | Apple | Pear").await("Poll #1 Fruit started");
            s.run("as Alex justpolls vote 1").await("[dialog to Alex]");
            s.run("click Alex 1").await("You voted for Apple.");
            // After a vote, the ballot now offers to change it.
            s.run("as Alex justpolls vote 1").await("  | You can change your vote.");
            s.run("click Alex 2").await("[to Alex]", "Your vote is now Pear.");
            s.absent("ran: give");
            // The vote moved rather than being added: Pear holds the only vote.
            s.run("justpolls results 1").await("Pear: 100.0% (1)");
        }
    }

    @Test
    void pollPermissionHidesThePoll() throws Exception {
        try (TestServer s = TestServer.start(dir, "polls.vip.title", "VIP", "polls.vip.options", List.of("A", "B"),
                "polls.vip.duration", "1h", "polls.vip.permission", "group.vip")) {
            // Config polls are created off the main thread, so the console list is repeated until
            // #1 VIP shows.
            s.retry("justpolls list", "#1 VIP");
            // Without group.vip, Alex sees no polls and cannot vote in #1.
            s.run("join Alex", "as Alex justpolls list").await("[to Alex]", "There are no polls");
            s.run("as Alex justpolls vote 1").await("[to Alex]", "You can't vote in this poll.");
            s.run("perm Alex group.vip true", "as Alex justpolls list").await("[to Alex]", "#1 VIP");
        }
    }

    @Test
    void listMarksVotedAndScheduledPolls() throws Exception {
        // A config poll that starts far in the future is created as scheduled and takes #1, so the
        // quick poll becomes #2.
        try (TestServer s = TestServer.start(dir, "polls.later.title", "Later", "polls.later.options", List.of("A", "B"),
                "polls.later.duration", "1h", "polls.later.start", "2099-01-01 12:00")) {
            s.retry("justpolls list", "#1 Later");
            s.run("join Alex", "justpolls quick 10m Fruit | Apple | Pear").await("Poll #2 Fruit started");
            s.run("as Alex justpolls list");
            // Open polls show the time left and scheduled polls the time until they start. Both
            // lines come from one list command.
            s.await("[to Alex]", "#2 Fruit (ends in");
            s.await("[to Alex]", "#1 Later (starts in");
            s.run("as Alex justpolls vote 2").await("[dialog to Alex] Fruit");
            s.run("click Alex 1").await("You voted for Apple.");
            s.run("as Alex justpolls list").await("#2 Fruit ✔ voted");
        }
    }

    @Test
    void resultsHiddenUntilVoted() throws Exception {
        // With the bundled config, players see results only after voting.
        try (TestServer s = TestServer.start(dir)) {
            s.run("join Alex", "justpolls quick 10m Fruit | Apple | Pear").await("Poll #1 Fruit started");
            s.run("as Alex justpolls results 1").await("[to Alex]", "Results are hidden for now.");
            s.run("as Alex justpolls vote 1").await("[dialog to Alex] Fruit");
            // A vote opens the results dialog straight away.
            s.run("click Alex 2").await("[dialog to Alex] Results · Fruit");
            s.run("as Alex justpolls results 1").await("[to Alex]", "Pear: 100.0% (1)");
        }
    }
}
