/*
 * Builds the Paper dialogs players see: a voting screen per poll, poll lists and history, result
 * screens, generic notices, a poll creation form, and admin screens with yes/no prompts. Each
 * public method collects body lines through text(), buttons through button() or close() with
 * actions from Clicks factory methods, picks a multi-action, notice or confirmation type, and
 * passes them to build(). Message text and settings are read from the shared Context at each
 * build, and vote state comes from ctx.polls. Result blocks and status words are rendered by
 * ResultView. The class holds no state besides the context.
 */
package me.fennoto.justpolls.gui;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.input.DialogInput;
import io.papermc.paper.registry.data.dialog.input.SingleOptionDialogInput;
import io.papermc.paper.registry.data.dialog.input.TextDialogInput;
import io.papermc.paper.registry.data.dialog.type.DialogType;

import java.util.ArrayList;
import java.util.List;

import me.fennoto.justpolls.Context;
import me.fennoto.justpolls.config.Messages;
import me.fennoto.justpolls.config.Settings;
import me.fennoto.justpolls.model.Poll;
import me.fennoto.justpolls.model.PollResult;
import me.fennoto.justpolls.model.PollStatus;
import me.fennoto.justpolls.util.Durations;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.entity.Player;
import org.jspecify.annotations.Nullable;

/**
 * Builds the plugin's player-facing {@link Dialog dialogs}. Button clicks are produced through
 * {@link Clicks}.
 */
public final class PollDialogs {

    /** Button width inside menu dialogs. */
    private static final int BUTTON = 260;


    /**
     * Shared context that supplies messages, settings and the poll store; every dialog reads from
     * it at build time rather than keeping copies.
     */
    private final Context ctx;

    public PollDialogs(Context ctx) {
        this.ctx = ctx;
    }

    /**
     * Looks the Messages object up on each call instead of caching it, so each dialog uses
     * whatever the context returns at that moment.
     */
    private Messages m() {
        return ctx.messages();
    }


    //   ---------------------------------------------------------------
    //   Plumbing
    //   ---------------------------------------------------------------

    private static final int WIDE = 300;

    /**
     * Common tail of every public method: wraps title, body and inputs in a base that Escape can
     * close, then attaches the chosen type. Only create() passes a non-empty inputs list; the
     * views pass List.of().
     */
    private static Dialog build(Component title, List<DialogBody> body, List<DialogInput> inputs, DialogType type) {
        DialogBase base = DialogBase.builder(title)
                .canCloseWithEscape(true)
                .body(body)
                .inputs(inputs)
                .build();
        return Dialog.create(factory -> factory.empty()
                .base(base)
                .type(type));
    }

    /**
     * Exit button with no action and no tooltip, width 150; used as the exit action of
     * multi-action dialogs and as the only button of notices when no back action is given.
     */
    private ActionButton close() {
        return ActionButton.create(m().get("gui.close"), null, 150, null);
    }

    /**
     * Thin wrapper over ActionButton.create; tooltip and action may each be null.
     */
    private ActionButton button(Component label, @Nullable Component tooltip, int width, @Nullable DialogAction action) {
        return ActionButton.create(label, tooltip, width, action);
    }


    /**
     * Every body line is a plain message at WIDE (300), a little wider than the 260-wide BUTTON
     * entries.
     */
    private static DialogBody text(Component c) {
        return DialogBody.plainMessage(c, WIDE);
    }

    /**
     * Component.text treats the title as literal text, so any tag-like markup in a poll title is
     * shown as typed, not parsed.
     */
    private static Component pollTitle(Poll poll) {
        return Component.text(poll.title, NamedTextColor.GOLD);
    }

    //   ---------------------------------------------------------------
    //   Views
    //   ---------------------------------------------------------------

    /**
     * The voting dialog for one poll — votable when {@link Poll#isActive()} and the viewer may
     * still vote, a notice with the results otherwise.
     */
    public Dialog vote(Poll poll, Player viewer) {
        Messages m = m();
        Settings.Voting voting = ctx.settings().voting();
        // Whether the viewer has a recorded vote, and separately the option index of that vote;
        // the index is range-checked before use below.
        boolean voted = ctx.polls.hasVoted(poll, viewer.getUniqueId());
        int mine = ctx.polls.votedOption(poll, viewer.getUniqueId());
        // Voting is offered only while the poll is active and the viewer either has no vote yet or
        // the settings allow changing it; for example an active poll, already voted, with
        // allowChange false gives a notice instead of buttons.
        boolean canVote = poll.isActive() && (!voted || voting.allowChange());
        // Results show for any inactive poll, always under LIVE, and under AFTER_VOTE only once
        // the viewer has voted; under AFTER_END they stay hidden while the poll is active.
        boolean showResults = !poll.isActive() || voting.results() == Settings.ResultsVisibility.LIVE
                || (voting.results() == Settings.ResultsVisibility.AFTER_VOTE && voted);

        List<DialogBody> body = new ArrayList<>();
        if (!poll.description.isBlank()) {
            body.add(text(Component.text(poll.description, NamedTextColor.GRAY)));
        }
        if (poll.isActive()) {
            // Remaining time is the end timestamp minus the current time in milliseconds,
            // formatted by Durations.
            body.add(text(m.get("gui.vote.ends", Messages.text("time",
                    Durations.format(poll.endAt() - System.currentTimeMillis())))));
        } else {
            body.add(text(m.get("gui.vote.ended")));
        }
        // The range check keeps options.get from throwing when the stored index is negative or
        // past the end of the option list; in that case no "you voted" line is added.
        if (voted && mine >= 0 && mine < poll.options.size()) {
            body.add(text(m.get("gui.vote.you-voted",
                    Messages.text("option", poll.options.get(mine)))));
            if (canVote) {
                body.add(text(m.get("gui.vote.can-change")));
            }
        } else if (poll.isActive() && !showResults
                && voting.results() == Settings.ResultsVisibility.AFTER_END && voted) {
            // Tells a voter under the AFTER_END rule that results are withheld until the poll
            // ends.
            body.add(text(m.get("gui.vote.results-hidden")));
        }
        if (showResults) {
            // Counts are taken from the poll at build time; the winner is highlighted only once
            // the poll is no longer active.
            body.add(text(ResultView.block(m, new PollResult(poll, poll.counts()), !poll.isActive())));
        }

        DialogType type;
        // Voting view: one full-width button per option in a single column, each carrying its
        // zero-based option index to Clicks.vote. Otherwise the dialog is a notice whose only
        // button is close().
        if (canVote) {
            List<ActionButton> buttons = new ArrayList<>();
            for (int i = 0; i < poll.options.size(); i++) {
                String option = poll.options.get(i);
                // Only the option whose index equals the viewer's recorded choice gets the
                // "current" label; when that index matches no option, every button uses the plain
                // label.
                Component label = m.get(i == mine ? "gui.vote.option-current" : "gui.vote.option",
                        Messages.text("option", option));
                buttons.add(button(label, m.get("gui.vote.option-tooltip",
                        Messages.text("option", option)), BUTTON, Clicks.vote(poll.id, i)));
            }
            type = DialogType.multiAction(buttons).exitAction(close()).columns(1).build();
        } else {
            type = DialogType.notice(close());
        }
        return build(pollTitle(poll), body, List.of(), type);
    }

    /** The given polls with your vote marked, plus a manage button for admins. */
    public Dialog list(List<Poll> polls, Player viewer, boolean admin) {
        Messages m = m();
        List<ActionButton> buttons = new ArrayList<>();
        for (Poll p : polls) {
            // The voted flag only picks which entry message is used; it does not hide the poll or
            // disable its button.
            boolean voted = ctx.polls.hasVoted(p, viewer.getUniqueId());
            Component label = m.get(voted ? "gui.list.entry-voted" : "gui.list.entry",
                    Messages.text("title", p.title),
                    Messages.text("time", Durations.format(p.endAt() - System.currentTimeMillis())));
            buttons.add(button(label, null, BUTTON, Clicks.view(p.id)));
        }
        // The manage button is appended after all poll entries, so it is always the last button.
        if (admin) {
            buttons.add(button(m.get("gui.list.manage"), null, BUTTON, Clicks.admin("list")));
        }
        return build(m.get("gui.list.title"), List.of(text(m.get("gui.list.body"))),
                List.of(), DialogType.multiAction(buttons).exitAction(close()).columns(1).build());
    }

    /** Live or final results screen, with a back button when {@code back} is given. */
    public Dialog results(PollResult r, @Nullable DialogAction back) {
        Messages m = m();
        Poll p = r.poll();
        List<DialogBody> body = new ArrayList<>();
        // The header uses isActive() to choose the live or final wording, while the winner
        // highlight on the next line depends on status being ENDED.
        body.add(text(m.get(p.isActive() ? "gui.results.live" : "gui.results.final")));
        body.add(text(ResultView.block(m, r, p.status() == PollStatus.ENDED)));
        body.add(text(m.get("gui.results.total",
                Messages.text("total", Integer.toString(r.total())))));
        // Without a back action the single notice button just closes; with one, it becomes a
        // 150-wide back button running that action.
        DialogType type = back == null
                ? DialogType.notice(close())
                : DialogType.notice(button(m.get("gui.back"), null, 150, back));
        // Title reads as the translated results title, a dark-gray separator, then the gold poll
        // title.
        return build(Component.empty().append(m.get("gui.results.title"))
                .append(Component.text(" · ", NamedTextColor.DARK_GRAY)).append(pollTitle(p)),
                body, List.of(), type);
    }

    /** Generic single-button message dialog. */
    public Dialog notice(Component title, List<Component> lines, @Nullable DialogAction back) {
        List<DialogBody> body = new ArrayList<>();
        // Each component becomes its own body line, in list order; an empty list gives a dialog
        // with only the button.
        for (Component line : lines) body.add(text(line));
        DialogType type = back == null
                ? DialogType.notice(close())
                : DialogType.notice(button(m().get("gui.back"), null, 150, back));
        return build(title, body, List.of(), type);
    }

    /** A list of polls with their status — click one to view it. */
    public Dialog history(List<Poll> polls) {
        Messages m = m();
        List<ActionButton> buttons = new ArrayList<>();
        for (Poll p : polls) {
            buttons.add(button(m.get("gui.history.entry",
                    Messages.text("title", p.title),
                    Messages.comp("status", ResultView.status(m, p))),
                    null, BUTTON, Clicks.view(p.id)));
        }
        // History has no body text; each entry shows title and translated status and opens the
        // poll's view on click.
        return build(m.get("gui.history.title"), List.of(), List.of(),
                DialogType.multiAction(buttons).exitAction(close()).columns(1).build());
    }

    //   ---------------------------------------------------------------
    //   Forms
    //   ---------------------------------------------------------------

    /**
     * Poll creation form, pre-filled from {@code form}. {@code error}, when given, is shown as a
     * line above the inputs.
     */
    public Dialog create(CreateForm form, @Nullable Component error) {
        Messages m = m();
        Settings s = ctx.settings();
        List<DialogBody> body = new ArrayList<>();
        // The error line, when present, goes first so it appears above the hint and all inputs.
        if (error != null) {
            body.add(text(m.get("gui.create.error", Messages.comp("error", error))));
        }
        body.add(text(m.get("gui.create.hint")));

        List<DialogInput> inputs = new ArrayList<>();
        // Input keys ("title", "description", "option1" and up, "duration", "custom_duration",
        // "discord", "auto_open") are the names under which submitted values come back, so any
        // code reading the response must use the same strings.
        inputs.add(DialogInput.text("title", m.get("gui.create.field-title"))
                .width(WIDE).initial(form.title()).maxLength(Settings.TITLE_MAX).build());
        inputs.add(DialogInput.text("description", m.get("gui.create.field-description"))
                .width(WIDE).initial(form.description()).maxLength(Settings.DESCRIPTION_MAX)
                .multiline(TextDialogInput.MultilineOptions.create(4, 60)).build());
        // Option fields are numbered from 1 while the form is indexed from 0; with maxOptions 5
        // this makes option1 to option5, and only option1 and option2 get the required label.
        for (int i = 1; i <= s.creation().maxOptions(); i++) {
            inputs.add(DialogInput.text("option" + i, m.get(i <= 2 ? "gui.create.field-option-required"
                            : "gui.create.field-option", Messages.text("n", Integer.toString(i))))
                    .width(WIDE).initial(form.option(i - 1)).maxLength(Settings.OPTION_MAX).build());
        }
        List<SingleOptionDialogInput.OptionEntry> durations = new ArrayList<>();
        // Each preset string serves as both the entry id and its displayed text, and it starts
        // selected when it equals the form's duration.
        for (String preset : s.creation().presets()) {
            durations.add(SingleOptionDialogInput.OptionEntry.create(preset,
                    Component.text(preset), preset.equals(form.duration())));
        }
        // The custom entry is always last; it starts selected when the form's duration equals
        // CUSTOM. form.duration() must be non-null, since equals is called on it here.
        durations.add(SingleOptionDialogInput.OptionEntry.create(CreateForm.CUSTOM,
                m.get("gui.create.custom"), form.duration().equals(CreateForm.CUSTOM)));
        inputs.add(DialogInput.singleOption("duration", m.get("gui.create.field-duration"), durations)
                .width(WIDE).build());
        // Free-text duration used together with the custom entry, capped at 16 characters.
        inputs.add(DialogInput.text("custom_duration", m.get("gui.create.field-custom-duration"))
                .width(WIDE).initial(form.customDuration()).maxLength(16).build());
        // The Discord toggle exists only when the Discord setting is enabled, so the response
        // carries no "discord" value otherwise.
        if (s.discord().enabled()) {
            inputs.add(DialogInput.bool("discord", m.get("gui.create.field-discord"))
                    .initial(form.discord()).build());
        }
        inputs.add(DialogInput.bool("auto_open", m.get("gui.create.field-auto-open"))
                .initial(form.autoOpen()).build());

        // Submit sends the form through Clicks.create; cancel has no action attached.
        ActionButton submit = button(m.get("gui.create.submit"), null, 150, Clicks.create());
        ActionButton cancel = button(m.get("gui.create.cancel"), null, 150, null);
        return build(m.get("gui.create.title"), body, inputs, DialogType.confirmation(submit, cancel));
    }

    //   ---------------------------------------------------------------
    //   Admin
    //   ---------------------------------------------------------------

    /** The admin poll list; clicking one opens its admin screen. */
    public Dialog manage(List<Poll> polls) {
        Messages m = m();
        List<ActionButton> buttons = new ArrayList<>();
        // Button order is fixed: "new" first, then one entry per poll in the given order, then
        // history last.
        buttons.add(button(m.get("gui.manage.new"), null, BUTTON, Clicks.admin("new")));
        for (Poll p : polls) {
            buttons.add(button(m.get("gui.manage.entry",
                    Messages.text("id", Long.toString(p.id)),
                    Messages.text("title", p.title),
                    Messages.comp("status", ResultView.status(m, p)),
                    Messages.text("time", timeText(p))),
                    null, BUTTON, Clicks.admin("view", p.id)));
        }
        buttons.add(button(m.get("gui.manage.history"), null, BUTTON, Clicks.admin("history")));
        // An empty list gets an explanatory line; otherwise the body is empty and only buttons
        // show.
        List<DialogBody> body = polls.isEmpty() ? List.of(text(m.get("gui.manage.empty"))) : List.of();
        return build(m.get("gui.manage.title"), body, List.of(),
                DialogType.multiAction(buttons).exitAction(close()).columns(1).build());
    }

    /**
     * Scheduled polls count down to their start, any other status to its end; for example a poll
     * scheduled two hours ahead gives startAt minus now of about 7,200,000 ms.
     */
    private static String timeText(Poll p) {
        long now = System.currentTimeMillis();
        return Durations.format(p.status() == PollStatus.SCHEDULED ? p.startAt() - now : p.endAt() - now);
    }

    /** Per-poll admin screen: info plus every management action as a button. */
    public Dialog admin(Poll poll, int totalVotes) {
        Messages m = m();
        String id = Long.toString(poll.id);

        // Any status other than SCHEDULED or ACTIVE falls to default and uses the ended wording
        // with no time value.
        String time = switch (poll.status()) {
            case SCHEDULED -> m.format("gui.admin.time-scheduled", "left",
                    Durations.format(poll.startAt() - System.currentTimeMillis()));
            case ACTIVE -> m.format("gui.admin.time-active", "left",
                    Durations.format(poll.endAt() - System.currentTimeMillis()));
            default -> m.format("gui.admin.time-ended");
        };

        List<DialogBody> body = new ArrayList<>();
        // The info message is a list; each returned component becomes a separate body line filled
        // with the same set of tags.
        for (Component line : m.list("gui.admin.info",
                Messages.text("title", poll.title),
                Messages.comp("status", ResultView.status(m, poll)),
                Messages.text("creator", poll.createdBy),
                Messages.text("time", time),
                Messages.text("total", Integer.toString(totalVotes)),
                Messages.text("discord", m.format(poll.discord ? "gui.admin.value-yes" : "gui.admin.value-no")),
                Messages.text("auto", m.format(poll.autoOpen ? "gui.admin.value-yes" : "gui.admin.value-no")))) {
            body.add(text(line));
        }

        // Admin buttons are 140 wide and laid out in two columns.
        List<ActionButton> buttons = new ArrayList<>();
        buttons.add(button(m.get("gui.admin.results"), null, 140, Clicks.admin("results", poll.id)));
        // Extend, shorten and cancel are offered for any open status; open-all and end only while
        // the poll is active.
        if (poll.status().isOpen()) {
            // One hour in milliseconds; the day button sends 24 times this (86,400,000), and
            // shorten reuses the "extend" action with a negative amount.
            long hour = 3_600_000L;
            buttons.add(button(m.get("gui.admin.extend", Messages.text("time", "1h")), null, 140,
                    Clicks.admin("extend", poll.id, "n", hour)));
            buttons.add(button(m.get("gui.admin.extend", Messages.text("time", "1d")), null, 140,
                    Clicks.admin("extend", poll.id, "n", 24L * hour)));
            buttons.add(button(m.get("gui.admin.shorten", Messages.text("time", "1h")), null, 140,
                    Clicks.admin("extend", poll.id, "n", -hour)));
            if (poll.isActive()) {
                buttons.add(button(m.get("gui.admin.open-all"), null, 140, Clicks.admin("open-all", poll.id)));
                buttons.add(button(m.get("gui.admin.end"), null, 140, Clicks.admin("end", poll.id)));
            }
            buttons.add(button(m.get("gui.admin.cancel"), null, 140, Clicks.admin("cancel", poll.id)));
        } else if (poll.status() == PollStatus.ENDED && ctx.settings().discord().enabled()) {
            buttons.add(button(m.get("gui.admin.webhook"), null, 140, Clicks.admin("webhook", poll.id)));
        }
        // Delete is added in every status.
        buttons.add(button(m.get("gui.admin.delete"), null, 140, Clicks.admin("delete", poll.id)));

        // The exit action returns to the admin poll list rather than closing the dialog.
        ActionButton back = button(m.get("gui.back"), null, 150, Clicks.admin("list"));
        return build(m.get("gui.admin.title", Messages.text("id", id)), body, List.of(),
                DialogType.multiAction(buttons).exitAction(back).columns(2).build());
    }

    /** A yes/no confirmation for an admin action; declining returns to the poll's admin screen. */
    public Dialog confirm(String what, Poll poll, DialogAction confirmed) {
        Messages m = m();
        // Both tags are handed to whichever confirmation message is chosen, so each such message
        // may use id and title.
        TagResolver[] r = {
                Messages.text("id", Long.toString(poll.id)),
                Messages.text("title", poll.title)};
        ActionButton yes = button(m.get("gui.confirm.accept"), null, 150, confirmed);
        ActionButton no = button(m.get("gui.confirm.decline"), null, 150, Clicks.admin("view", poll.id));
        // The message key is built from the action name; for example what "delete" looks up
        // gui.confirm.delete. Declining reopens the poll's admin view.
        return build(m.get("gui.confirm.title"),
                List.of(text(m.get("gui.confirm." + what, r))), List.of(),
                DialogType.confirmation(yes, no));
    }
}
