/*
 * Tests RankUpPlugin end to end: each test starts a StandInServer in a JUnit temporary folder and
 * feeds it the text lines its console takes, such as joins, ops, balance changes, tab requests and
 * player or console commands. The server, its economy and the plugin all print into one byte
 * buffer, which start and run clear before each step, so an assertion sees only that step's lines.
 * Tests write config.yml and ranks.yml under plugins/RankUp directly, then reload or restart so
 * the plugin reads them. start must come before run, since run uses the server that start creates.
 */
package com.milenix.rankup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Drives the plugin through the stand-in server, as console lines and players' commands. */
class RankUpPluginTest {
    /**
     * The same name-based UUID that StandInServer gives player1, so ranks.yml entries for that
     * player can be seeded and checked.
     */
    private static final String PLAYER1 = UUID.nameUUIDFromBytes("OfflinePlayer:player1".getBytes(StandardCharsets.UTF_8)).toString();
    /**
     * The plugin's prompt reaches the server as a tellraw command that is not a plugin command, so
     * the server prints it with this prefix.
     */
    private static final String TELLRAW = "[server] minecraft:tellraw player1 ";

    @TempDir File dir;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private StandInServer server;

    /**
     * A second call in one test builds a new server and plugin that see only the files the first
     * one left; the returned text is the startup log.
     */
    private String start(boolean economy) throws Exception {
        output.reset();
        server = new StandInServer(dir, new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start(economy);
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) throws Exception {
        output.reset();
        // line() also runs tasks the plugin scheduled, so their output lands in the same result.
        for (String line : lines) server.line(line);
        return output.toString(StandardCharsets.UTF_8);
    }

    private File data(String name) { return new File(dir, "plugins/RankUp/" + name); }

    private void write(String name, String text) throws Exception {
        data(name).getParentFile().mkdirs();
        Files.writeString(data(name).toPath(), text);
    }

    private String ranksFile() throws Exception { return Files.readString(data("ranks.yml").toPath()); }

    /** Replaces config.yml with short messages and these lines, then reloads it. */
    private void reload(String yaml) throws Exception {
        // The given YAML is appended after the messages line, so it must not define messages
        // again; the short texts keep exact checks simple.
        write("config.yml", "messages: {no-permission: '&cno', no-economy: 'none', max-rank: 'top', not-enough: 'need {price}'}\n" + yaml);
        run("/rankupadmin reload");
    }

    // Jobs 1 and 11: start, and the status with an economy.
    @Test void startLoadsPluginAndHooksEconomy() throws Exception {
        // One key is not a UUID; status later counts 1 loaded rank, so that key must be skipped.
        write("ranks.yml", "players:\n  not-a-uuid: 2\n  " + PLAYER1 + ": 1\n");
        String log = start(true);
        assertTrue(log.contains("[INFO] [RankUp] RankUp enabled. Starting rank: 0\n[INFO] [RankUp] Economy detected: StandInEconomy\n"), log);
        assertTrue(data("config.yml").exists());
        String status = run("/rankupadmin status");
        assertTrue(status.contains("Economy available: §aYES\n[console] §7Economy provider: §fStandInEconomy\n[console] §7Provider class: §fstandin.StandInEconomy\n"
                + "[console] §7Configured max rank: §f3\n[console] §7Loaded player ranks: §f1\n"), status);
    }

    // Jobs 1, 2 and 11 without an economy.
    @Test void withoutEconomyWarnsAndRefusesPurchases() throws Exception {
        // start(false) registers no Economy, so the plugin finds no provider.
        assertTrue(start(false).contains("[WARNING] [RankUp] No Vault-compatible Economy provider detected."));
        assertTrue(run("/rankupadmin status").contains("Economy available: §cNO\n[console] §7Economy provider: §fNONE\n[console] §7Provider class: §fNONE\n"));
        assertEquals("[player1] §cNo economy is available, so ranks cannot be bought right now.\n", run("join player1", "player1: /rankup"));
    }

    // Job 2: the buttons' click commands sit on each button's wrapper.
    @Test void rankupSendsTellrawPrompt() throws Exception {
        start(true);
        String prompt = run("join player1", "player1: /rankup");
        // The question and each button sit in their own wrapper objects inside an empty root
        // component.
        assertTrue(prompt.startsWith(TELLRAW + "{\"text\":\"\",\"extra\":[{\"text\":\"\",\"extra\":[{\"text\":\"Would you like to rank up to "), prompt);
        assertTrue(prompt.contains("{\"text\":\"Novice for $100.00?\",\"color\":\"gray\"}]},{\"text\":\" \"},"), prompt);
        assertTrue(prompt.contains("[CONFIRM]\",\"color\":\"green\",\"bold\":true}],\"clickEvent\":{\"action\":\"run_command\",\"value\":\"/rankup __confirm single\"}}"), prompt);
        assertTrue(prompt.contains("\"value\":\"/rankup __cancel\"}}]}\n"), prompt);
        assertEquals("[console] Players only.\n", run("/rankup"));
        // Rank 2 is left out, so a new player starting at rank 1 has no next rank to offer.
        reload("starting-rank: 1\nranks: {1: {price: 1}, 3: {price: 3}}\n");
        assertEquals("[player2] §cRank 2 is not configured.\n", run("join player2", "player2: /rankup"));
        // At the top configured rank the reply is the short max-rank message, top.
        reload("starting-rank: 3\nranks: {3: {price: 3}}\n");
        assertEquals("[player3] top\n", run("join player3", "player3: /rankup"));
    }

    @Test void promptConvertsColourCodesToChatJson() throws Exception {
        start(true);
        // The message mixes colour codes, bold, reset, the unknown code &z, a quote, a backslash
        // and a trailing &.
        write("config.yml", "ranks: {1: {price: 1}}\nmessages:\n  confirm-single: '&eA &lB &cC &rD &zE \"q\" \\ end&'\n");
        String prompt = run("/rankupadmin reload", "join player1", "player1: /rankup");
        // Bold stays on across the change to red until &r clears both colour and bold; &z, the
        // lone & and the escaped quote and backslash remain plain text.
        assertTrue(prompt.contains(TELLRAW + "{\"text\":\"\",\"extra\":[{\"text\":\"\",\"extra\":[{\"text\":\"A \",\"color\":\"yellow\"},{\"text\":\"B \",\"color\":\"yellow\",\"bold\":true},"
                + "{\"text\":\"C \",\"color\":\"red\",\"bold\":true},{\"text\":\"D \"},{\"text\":\"&zE \\\"q\\\" \\\\ end&\"}]},"), prompt);
    }

    // Job 3.
    @Test void rankupAllPromptsForEveryAffordableRank() throws Exception {
        start(true);
        // A balance of 50 is short of rank 1's 100, so the reply is the single-rank shortfall
        // message.
        assertEquals("[money] player1 has 50.0\n[player1] §cYou need $100.00 to rank up to §7Novice.\n", run("join player1", "money player1 50", "player1: /rankup all"));
        // With 400, ranks 1 and 2 cost 100 + 250 = 350 and rank 3's 500 is out of reach of the 50
        // left, so Apprentice is offered for $350.00.
        String prompt = run("money player1 400", "player1: /rankup all");
        assertTrue(prompt.contains("{\"text\":\"Rank up from Rank 0 to \",\"color\":\"yellow\"},{\"text\":\"Apprentice for $350.00?\",\"color\":\"green\"}]}"), prompt);
        assertTrue(prompt.contains("\"value\":\"/rankup __confirm all\""), prompt);
        reload("ranks: {2: {price: 5}}\n");
        assertEquals("[player2] §cRank 1 is not configured.\n", run("join player2", "player2: /rankup all"));
    }

    // Jobs 4 and 7.
    @Test void confirmSingleBuysNextRank() throws Exception {
        start(true);
        // The prompt is opened first: a confirm with no open prompt does nothing, as the second
        // confirm below shows.
        run("join player1", "money player1 150", "player1: /rankup");
        // Payment, the rank's reward command, the chat reply, then the balance query: 150 - 100
        // leaves 50.
        assertEquals("[economy] player1 paid 100.0\n[server] say player1 is now a Novice!\n[player1] §aRanked up to §7Novice for $100.00!\n[money] player1 has 50.0\n",
                run("player1: /rankup __confirm single", "money player1"));
        assertTrue(ranksFile().contains(PLAYER1 + ": 1"));
        assertEquals("", run("player1: /rankup __confirm single"));
        assertEquals("[player1] §aplayer1 is §7Novice§a (rank 1).\n", run("player1: /rankup check player1"));
        assertEquals("[player1] §cUsage: /rankup check <player>\n", run("player1: /rankup check"));
        // Rank 2 costs 250 and only 50 is left, so the confirm is refused and both the balance and
        // the saved rank stay as they were.
        String refused = run("player1: /rankup", "player1: /rankup __confirm single", "money player1");
        assertTrue(refused.contains("\n[player1] §cYou need $250.00 to rank up to ") && refused.endsWith("has 50.0\n"), refused);
        assertTrue(ranksFile().contains(PLAYER1 + ": 1"));
    }

    // Job 5: a balance equal to the sum buys both ranks, in one withdrawal, rewards lowest first.
    @Test void confirmAllBuysEveryAffordableRankAtOnce() throws Exception {
        start(true);
        run("join player1", "money player1 350", "player1: /rankup all");
        assertEquals("[economy] player1 paid 350.0\n[server] say player1 is now a Novice!\n[server] give player1 minecraft:iron_ingot 8\n"
                + "[player1] §aRanked up to §aApprentice and bought 2 ranks for $350.00!\n",
                run("player1: /rankup __confirm all"));
        assertTrue(ranksFile().contains(PLAYER1 + ": 2"));
        // The prompt is opened with 500, then the balance drops to 0 before the click.
        run("money player1 500", "player1: /rankup all", "money player1 0");
        assertEquals("[player1] §cYou can no longer afford another rank.\n", run("player1: /rankup __confirm all"));
    }

    // The bulk purchase is recomputed at click time and stops at the first rank the running total cannot cover.
    @Test void confirmAllRecomputesFromBalanceAtClick() throws Exception {
        start(true);
        // All three ranks together cost 100 + 250 + 500 = 850.
        assertTrue(run("join player1", "money player1 1000", "player1: /rankup all").contains("$850.00"));
        // At the click, 349.99 covers rank 1 but the running total of 350 for rank 2 does not, so
        // one rank is bought and 249.99 remains.
        String bought = run("money player1 349.99", "player1: /rankup __confirm all");
        assertTrue(bought.contains("[player1] §aRanked up to §7Novice and bought 1 ranks for $100.00!"), bought);
        assertTrue(run("money player1").contains("has 249.99"));
    }

    @Test void moneyRoundsHalfUpToDecimalPlaces() throws Exception {
        start(true);
        // With two decimal places, 2.345 must print as 2.35 and 12.5 as 12.50.
        reload("ranks: {1: {price: 2.345}, 2: {price: 12.5}}\nmoney: {decimal-places: 2}\n");
        assertTrue(run("join player1", "money player1 20", "player1: /rankup", "player1: /rankup __confirm single").contains("for $2.35!"));
        assertTrue(run("player1: /rankup").contains("$12.50?"));
    }

    // Job 4: rewards fill in {player} and {uuid} and drop one leading slash.
    @Test void rewardsRunAsConsoleCommands() throws Exception {
        start(true);
        reload("ranks: {1: {price: 0, rewards: ['/say {player} {uuid}', '//op {player}']}}\n");
        run("join player1", "player1: /rankup");
        // Price 0 lets the rewards run with no money set; the second reward loses one of its two
        // slashes, and /op is not a plugin command, so the server prints it.
        assertTrue(run("player1: /rankup __confirm single").startsWith("[economy] player1 paid 0.0\n[server] say player1 " + PLAYER1 + "\n[server] /op player1\n"));
    }

    // Job 6.
    @Test void cancelSaysCancelled() throws Exception {
        start(true);
        assertEquals("[player1] §7Rank up cancelled.\n", run("join player1", "player1: /rankup __cancel"));
    }

    // Job 8.
    @Test void ranktopListsHighestFirstAboveMinimum() throws Exception {
        // This UUID never joins, so the server has no name for it and ranktop shows the UUID
        // itself.
        String unknown = UUID.randomUUID().toString();
        write("ranks.yml", "players:\n  " + PLAYER1 + ": 1\n  " + unknown + ": 3\n  " + UUID.randomUUID() + ": 0\n");
        start(true);
        // Appends the minimum to the config that start wrote, keeping everything else; the rank-0
        // entry then drops out of the list.
        write("config.yml", Files.readString(data("config.yml").toPath()) + "ranktop:\n  minimum-rank: 1\n");
        assertEquals("[console] §aRankUp config reloaded.\n[player1] §6§lTop 100 Ranks\n[player1] §e#1 §f" + unknown + " §7- §6Master\n[player1] §e#2 §fplayer1 §7- §7Novice\n",
                run("/rankupadmin reload", "join player1", "player1: /ranktop"));
        run("/rankupadmin resetall");
        assertEquals("[console] §6§lTop 100 Ranks\n[console] §7No ranked players yet.\n", run("/ranktop"));
    }

    // Jobs 9 and 10.
    @Test void adminNeedsPermissionAndReloadCountsNewRanks() throws Exception {
        start(true);
        assertEquals("[player1] §cYou do not have permission to do that.\n", run("join player1", "player1: /rankupadmin status"));
        assertEquals("[player1] §e/rankupadmin reload|status|reset <player>|resetall\n", run("op player1", "player1: /rankupadmin"));
        assertEquals("[console] §e/rankupadmin reload|status|reset <player>|resetall\n", run("/rankupadmin nope"));
        // Only rank 4 exists above starting rank 3, so status reports max rank 4 and a new player
        // still gets a prompt.
        reload("starting-rank: 3\nranks: {4: {price: 0}}\n");
        assertTrue(run("/rankupadmin status").contains("Configured max rank: §f4"));
        assertTrue(run("join player2", "player2: /rankup").startsWith(TELLRAW.replace("player1", "player2")));
    }

    // Job 12: a reset player falls back to the starting-rank of the current config.
    @Test void resetDropsSavedRank() throws Exception {
        start(true);
        run("join player1", "money player1 100", "player1: /rankup", "player1: /rankup __confirm single");
        assertEquals("[console] §cUsage: /rankupadmin reset <player>\n", run("/rankupadmin reset"));
        // The rank named is the starting rank of the config in effect, 0 here.
        assertEquals("[console] §aReset player1 to Rank 0.\n", run("/rankupadmin reset player1"));
        assertFalse(ranksFile().contains(PLAYER1));
        // With the saved entry gone, raising starting-rank alone moves player1 to rank 2.
        reload("starting-rank: 2\n");
        assertTrue(run("player1: /rankup check player1").contains("(rank 2)."));
    }

    // Job 13.
    @Test void resetAllDropsEveryRank() throws Exception {
        start(true);
        run("join player1", "join player2", "/rankupadmin resetall");
        assertFalse(ranksFile().contains(PLAYER1));
        assertTrue(run("/rankupadmin status").contains("Loaded player ranks: §f0"));
    }

    // Job 14.
    @Test void tabCompletesSubcommandsAndNames() throws Exception {
        start(true);
        // A trailing space gives an empty last argument, so every choice at that position is
        // offered, while the __ button arguments are not.
        assertEquals("[tab] [all, check]\n[tab] [player1]\n[tab] [reset, resetall]\n[tab] [player1]\n",
                run("join player1", "tab player1 /rankup ", "tab player1 /rankup check p", "tab player1 /rankupadmin res", "tab player1 /rankupadmin reset "));
    }

    // Job 15.
    @Test void firstJoinSavesStartingRankOnce() throws Exception {
        start(true);
        run("join player1");
        assertTrue(ranksFile().contains(PLAYER1 + ": 0"));
        // A second join of a player already known must not write ranks.yml again.
        Files.delete(data("ranks.yml").toPath());
        run("join player1");
        assertFalse(data("ranks.yml").exists());
    }

    // Job 16.
    @Test void stopSavesRanksForNextStart() throws Exception {
        start(true);
        // The purchase and stop come before a second start, whose new plugin instance reads the
        // rank back from disk.
        run("join player1", "money player1 100", "player1: /rankup", "player1: /rankup __confirm single", "stop");
        start(true);
        assertTrue(run("/rankupadmin status").contains("Loaded player ranks: §f1"));
        assertTrue(run("join player1", "player1: /rankup check player1").contains("(rank 1)."));
    }

    // Job 17.
    @Test void dispatchSpecialRunsButtonArguments() throws Exception {
        start(true);
        run("join player1");
        RankUpPlugin plugin = (RankUpPlugin) server.getPlugin();
        Player player = Bukkit.getOnlinePlayers().iterator().next();
        output.reset();
        assertTrue(plugin.dispatchSpecial(player, new String[] {"__cancel"}));
        // A plain argument such as all is not handled here and prints nothing.
        assertFalse(plugin.dispatchSpecial(player, new String[] {"all"}));
        assertEquals("[player1] §7Rank up cancelled.\n", output.toString(StandardCharsets.UTF_8));
    }
}
