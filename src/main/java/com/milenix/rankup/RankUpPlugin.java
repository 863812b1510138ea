/*
 * Sells numbered ranks for in-game money, one step or several at a time. A player's rank is kept
 * in a UUID-keyed map that is saved to ranks.yml, and each rank's name, price and reward commands
 * come from the config's "ranks" section. /rankup sends a clickable tellraw prompt and records a
 * Pending entry. Clicking the prompt runs /rankup __confirm or __cancel, and a confirm re-checks
 * the balance, withdraws through a reflection-based Vault bridge, raises the rank, runs the
 * rewards and saves. maxRank must be recomputed after every config load, which the reloadConfig
 * override does.
 */
package com.milenix.rankup;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

public class RankUpPlugin extends JavaPlugin implements Listener, CommandExecutor, TabCompleter {
    /**
     * Rank per player UUID; a missing entry means the configured starting-rank, as getRank shows.
     */
    private final Map<UUID, Integer> ranks = new ConcurrentHashMap<>();
    /**
     * At most one outstanding prompt per player, because a new put replaces the old one; the
     * stored flag records whether it was a single or an "all" prompt.
     */
    private final Map<UUID, Pending> pending = new ConcurrentHashMap<>();
    private File ranksFile;
    private YamlConfiguration ranksData;
    /**
     * Highest integer key under "ranks". Non-numeric keys are ignored, and it is 0 when the
     * section is absent, which makes every rank from 0 up count as maximum.
     */
    private int maxRank;
    private EconomyBridge economy;

    @Override public void onEnable() {
        saveDefaultConfig();
        ranksFile = new File(getDataFolder(), "ranks.yml");
        ranksData = YamlConfiguration.loadConfiguration(ranksFile);
        loadRanks();
        economy = new EconomyBridge(this);
        // getCommand returns null when the command is not declared in plugin.yml, so enabling
        // fails here instead of later.
        Objects.requireNonNull(getCommand("rankup")).setExecutor(this);
        Objects.requireNonNull(getCommand("rankup")).setTabCompleter(this);
        Objects.requireNonNull(getCommand("rankupadmin")).setExecutor(this);
        Objects.requireNonNull(getCommand("rankupadmin")).setTabCompleter(this);
        Bukkit.getPluginManager().registerEvents(this, this);
        getLogger().info("RankUp enabled. Starting rank: " + getConfig().getInt("starting-rank", 0));
        // Deferred to the scheduler so that economy providers registered by plugins that enable
        // later are visible when the check runs.
        Bukkit.getScheduler().runTask(this, () -> {
            if (economy.isAvailable()) getLogger().info("Economy detected: " + economy.getProviderName());
            else getLogger().warning("No Vault-compatible Economy provider detected. Run /rankupadmin status to diagnose the Vault/SimpleEconomy hook.");
        });
    }
    @Override public void onDisable() { saveRanks(); }
    /**
     * Keys that are not valid UUIDs are skipped silently. maxRank is recomputed here because the
     * config is already loaded.
     */
    private void loadRanks(){ ranks.clear(); ConfigurationSection s=ranksData.getConfigurationSection("players"); if(s!=null) for(String k:s.getKeys(false)) try{ ranks.put(UUID.fromString(k), s.getInt(k)); }catch(IllegalArgumentException ignored){} recalcMaxRank(); }
    /**
     * The players section is cleared before rewriting, so entries removed by reset or resetall
     * also disappear from the file. A failed write is only logged, and the in-memory map stays
     * authoritative.
     */
    private void saveRanks(){ if(ranksData==null)return; ranksData.set("players",null); for(Map.Entry<UUID,Integer> e:ranks.entrySet()) ranksData.set("players."+e.getKey(),e.getValue()); try{ ranksData.save(ranksFile);}catch(IOException ex){ getLogger().severe("Could not save ranks.yml: "+ex.getMessage()); } }
    private void recalcMaxRank(){ ConfigurationSection s=getConfig().getConfigurationSection("ranks"); maxRank=0; if(s!=null) for(String k:s.getKeys(false)) try{ maxRank=Math.max(maxRank,Integer.parseInt(k)); }catch(NumberFormatException ignored){} }
    /**
     * With starting-rank 1 and no stored entry, this returns 1 without storing anything.
     */
    private int getRank(UUID id){ return ranks.getOrDefault(id,getConfig().getInt("starting-rank",0)); }
    private void setRank(UUID id,int rank){ ranks.put(id,rank); }
    private RankInfo getRankInfo(int rank){ ConfigurationSection s=getConfig().getConfigurationSection("ranks."+rank); if(s==null)return null; return new RankInfo(rank,color(s.getString("name","Rank "+rank)),s.getDouble("price",0),s.getStringList("rewards")); }
    private String color(String s){ return ChatColor.translateAlternateColorCodes('&', s==null?"":s); }
    /**
     * With symbol "$" and 2 places, 1234.5 becomes "$1234.50". toPlainString keeps large values
     * out of exponent notation.
     */
    private String fmtMoney(double v){ int places = getConfig().getInt("money.decimal-places", 2); return color(getConfig().getString("money.symbol", "$")) + BigDecimal.valueOf(v).setScale(places, RoundingMode.HALF_UP).toPlainString(); }
    private String rankName(int rank){ RankInfo i=getRankInfo(rank); return i==null?"Rank "+rank:i.name; }

    @Override public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args){
        if(cmd.getName().equalsIgnoreCase("rankup")){
            // Only players are routed to the hidden "__" subcommands; console input falls through
            // to handleRankup.
            if(sender instanceof Player p && args.length>0 && args[0].startsWith("__")) { handleInternal(p,args); return true; }
            return handleRankup(sender,args);
        }
        if(cmd.getName().equalsIgnoreCase("rankupadmin")) return handleAdmin(sender,args);
        if(cmd.getName().equalsIgnoreCase("ranktop")) return handleRankTop(sender);
        return false;
    }

    private boolean handleRankup(CommandSender sender,String[] args){
        if(!(sender instanceof Player p)){ sender.sendMessage("Players only."); return true; }
        if(!p.hasPermission("rankup.use")){ p.sendMessage(color(getConfig().getString("messages.no-permission"))); return true; }
        // Any new /rankup invocation drops the earlier prompt, so an older clickable button stops
        // doing anything.
        pending.remove(p.getUniqueId());
        if(args.length>0&&args[0].equalsIgnoreCase("check")){
            if(args.length<2){ p.sendMessage("§cUsage: /rankup check <player>"); return true; }
            OfflinePlayer t=Bukkit.getOfflinePlayer(args[1]); p.sendMessage("§a"+t.getName()+" is "+rankName(getRank(t.getUniqueId()))+"§a (rank "+getRank(t.getUniqueId())+")."); return true;
        }
        if(!economy.isAvailable()){ p.sendMessage(color(getConfig().getString("messages.no-economy"))); return true; }
        if(args.length>0&&args[0].equalsIgnoreCase("all")){ prepareAll(p); return true; }
        prepareSingle(p); return true;
    }

    private void prepareSingle(Player p){
        // Players at or above maxRank are stopped here, before the next rank is looked up.
        int current=getRank(p.getUniqueId()); if(current>=maxRank){ p.sendMessage(color(getConfig().getString("messages.max-rank"))); return; }
        RankInfo next=getRankInfo(current+1); if(next==null){ p.sendMessage("§cRank "+(current+1)+" is not configured."); return; }
        sendConfirmMessage(p,getConfig().getString("messages.confirm-single","&eWould you like to rank up to {next_rank} for {price}?").replace("{next_rank}",next.name).replace("{price}",fmtMoney(next.price)),false);
    }

    private void prepareAll(Player p){
        int current=getRank(p.getUniqueId()); if(current>=maxRank){ p.sendMessage(color(getConfig().getString("messages.max-rank"))); return; }
        double bal=economy.getBalance(p); int target=current; double spend=0;
        // Buys ranks greedily in order while the running total fits the balance. With balance 250
        // and prices 100, 120 and 50, the running totals are 100, then 220, then 270, which is
        // over 250, so the target is current+2 for 220. The 1e-09 slack absorbs floating-point
        // error, and the first unconfigured rank ends the walk.
        for(int r=current+1;r<=maxRank;r++){ RankInfo info=getRankInfo(r); if(info==null)break; if(spend+info.price>bal+1e-09)break; spend+=info.price; target=r; }
        // An unchanged target means the very next rank is missing or unaffordable, so the price of
        // that single rank is reported.
        if(target==current){ RankInfo next=getRankInfo(current+1); if(next==null){ p.sendMessage("§cRank "+(current+1)+" is not configured."); return; } p.sendMessage(color(getConfig().getString("messages.not-enough","&cYou need {price} to rank up to {next_rank}.").replace("{price}",fmtMoney(next.price)).replace("{next_rank}",next.name))); return; }
        sendConfirmMessage(p,getConfig().getString("messages.confirm-all","&eRank up from {current_rank} to {target_rank} for {price}?").replace("{current_rank}",rankName(current)).replace("{target_rank}",rankName(target)).replace("{price}",fmtMoney(spend)),true);
    }

    private void sendConfirmMessage(Player p,String message,boolean all){
        String confirm=getConfig().getString("chat.confirm-text","&a&l[CONFIRM]"), cancel=getConfig().getString("chat.cancel-text","&c&l[CANCEL]");
        // The mode is encoded in the click command so that handleInternal can compare it with the
        // stored Pending flag.
        String confirmCommand="/rankup __confirm "+(all?"all":"single");
        String json="{\"text\":\"\",\"extra\":["+legacyToJsonComponent(message)+",{\"text\":\" \"},"+legacyToJsonComponent(confirm,confirmCommand)+",{\"text\":\" \"},"+legacyToJsonComponent(cancel,"/rankup __cancel")+"]}";
        // tellraw runs as the console, addressed by player name. The Pending entry is recorded
        // only after the message has been dispatched.
        Bukkit.dispatchCommand(Bukkit.getConsoleSender(),"minecraft:tellraw "+p.getName()+" "+json);
        pending.put(p.getUniqueId(),new Pending(all));
    }

    /** Converts &/§ color and formatting codes into Minecraft chat-component JSON. */
    private String legacyToJsonComponent(String input){ return legacyToJsonComponent(input,null); }

    /**
     * Each code flushes the text collected so far as one component with the current style, then
     * updates the style. "&aHi &lthere" gives {"text":"Hi ","color":"green"} followed by
     * {"text":"there","color":"green","bold":true}. Color codes leave bold and the other styles
     * on; only &r clears them. A trailing lone & or § is kept as plain text because no character
     * follows it.
     */
    private String legacyToJsonComponent(String input,String clickCommand){
        if(input==null) input="";
        List<String> parts=new ArrayList<>(); StringBuilder text=new StringBuilder(); String color=null; boolean bold=false,italic=false,underline=false,strike=false,magic=false;
        for(int i=0;i<input.length();i++){
            char c=input.charAt(i);
            if((c=='&'||c=='§') && i+1<input.length()){
                char code=Character.toLowerCase(input.charAt(++i));
                if(text.length()>0){ parts.add(componentJson(text.toString(),color,bold,italic,underline,strike,magic)); text.setLength(0); }
                switch(code){
                    case '0'->color="black"; case '1'->color="dark_blue"; case '2'->color="dark_green"; case '3'->color="dark_aqua"; case '4'->color="dark_red"; case '5'->color="dark_purple"; case '6'->color="gold"; case '7'->color="gray"; case '8'->color="dark_gray"; case '9'->color="blue"; case 'a'->color="green"; case 'b'->color="aqua"; case 'c'->color="red"; case 'd'->color="light_purple"; case 'e'->color="yellow"; case 'f'->color="white";
                    case 'l'->bold=true; case 'o'->italic=true; case 'n'->underline=true; case 'm'->strike=true; case 'k'->magic=true;
                    case 'r'->{color=null;bold=italic=underline=strike=magic=false;}
                    default->{text.append(c).append(code);} // Keep unknown §/& sequences visible.
                }
            } else text.append(c);
        }
        // Guarantees that "extra" is never empty, even for empty input.
        if(text.length()>0 || parts.isEmpty()) parts.add(componentJson(text.toString(),color,bold,italic,underline,strike,magic));
        StringBuilder root=new StringBuilder("{\"text\":\"\",\"extra\":["); for(int i=0;i<parts.size();i++){ if(i>0)root.append(','); root.append(parts.get(i)); } root.append(']');
        // The clickEvent is placed on the wrapper object, so clicking any part of the rendered
        // button runs the command.
        if(clickCommand!=null) root.append(",\"clickEvent\":{\"action\":\"run_command\",\"value\":\"").append(json(clickCommand)).append("\"}");
        root.append('}'); return root.toString();
    }
    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled.
     */
    private String json(String s){ return (s==null?"":s).replace("\\","\\\\").replace("\"","\\\"").replace("\n","\\n").replace("\r","\\r"); }
    private String componentJson(String t,String color,boolean bold,boolean italic,boolean underline,boolean strike,boolean magic){ StringBuilder b=new StringBuilder("{\"text\":\"").append(json(t)).append("\""); if(color!=null)b.append(",\"color\":\"").append(color).append("\""); if(bold)b.append(",\"bold\":true"); if(italic)b.append(",\"italic\":true"); if(underline)b.append(",\"underlined\":true"); if(strike)b.append(",\"strikethrough\":true"); if(magic)b.append(",\"obfuscated\":true"); return b.append('}').toString(); }
    private void resetFormats(boolean ignored){}

    /**
     * Recomputes the price and target at click time instead of reusing the prompt's figures,
     * because the balance, rank or config may have changed since the prompt was sent. In both
     * paths the withdrawal happens before the rank changes, and the rank is saved after the
     * rewards run.
     */
    private boolean confirm(Player p,boolean all){
        if(!p.hasPermission("rankup.use")){ p.sendMessage(color(getConfig().getString("messages.no-permission"))); return true; }
        if(!economy.isAvailable()){ p.sendMessage(color(getConfig().getString("messages.no-economy"))); return true; }
        if(!all){ int current=getRank(p.getUniqueId()); RankInfo next=getRankInfo(current+1); if(next==null){ p.sendMessage("§cThat rank no longer exists."); return true; } if(economy.getBalance(p)+1e-09<next.price){ p.sendMessage(color(getConfig().getString("messages.not-enough")).replace("{price}",fmtMoney(next.price)).replace("{next_rank}",color(next.name))); return true; } if(!economy.withdraw(p,next.price)){ p.sendMessage("§cThe economy provider rejected the transaction."); return true; } setRank(p.getUniqueId(),current+1); runRewards(p,next.rewards); saveRanks(); p.sendMessage(color(getConfig().getString("messages.success-single","&aRanked up to {rank} for {price}!").replace("{rank}",next.name).replace("{price}",fmtMoney(next.price)))); return true; }
        // Same greedy walk as prepareAll. bought keeps each purchased rank so its rewards can run
        // afterwards.
        int current=getRank(p.getUniqueId()); double bal=economy.getBalance(p); double spend=0; int target=current; List<RankInfo> bought=new ArrayList<>();
        for(int r=current+1;r<=maxRank;r++){ RankInfo i=getRankInfo(r); if(i==null||spend+i.price>bal+1e-09)break; spend+=i.price; target=r; bought.add(i); }
        if(target==current){ p.sendMessage(color(getConfig().getString("messages.nothing-to-buy","&cYou can no longer afford another rank."))); return true; }
        // The whole sum is withdrawn in one transaction; a rejection leaves the rank unchanged.
        if(!economy.withdraw(p,spend)){ p.sendMessage("§cThe economy provider rejected the transaction."); return true; }
        setRank(p.getUniqueId(),target); for(RankInfo i:bought)runRewards(p,i.rewards); saveRanks(); p.sendMessage(color(getConfig().getString("messages.success-all","&aRanked up to {rank} and bought {count} ranks for {price}!").replace("{rank}",rankName(target)).replace("{count}",String.valueOf(bought.size())).replace("{price}",fmtMoney(spend)))); return true;
    }

    /**
     * Fills in {player} and {uuid}, then strips one leading slash because console dispatch takes
     * the command without it.
     */
    private void runRewards(Player p,List<String> rewards){ for(String raw:rewards){ String cmd=raw.replace("{player}",p.getName()).replace("{uuid}",p.getUniqueId().toString()); if(cmd.startsWith("/")) cmd=cmd.substring(1); Bukkit.dispatchCommand(Bukkit.getConsoleSender(),cmd); } }

    /**
     * Stores the starting rank for first-time joiners so that they appear in ranks.yml and in the
     * leaderboard.
     */
    @EventHandler public void onJoin(PlayerJoinEvent e){ UUID id=e.getPlayer().getUniqueId(); if(!ranks.containsKey(id)){ ranks.put(id,getConfig().getInt("starting-rank",0)); saveRanks(); } }

    private boolean handleRankTop(CommandSender sender){
        if(!sender.hasPermission("rankup.top")){ sender.sendMessage(color(getConfig().getString("messages.no-permission"))); return true; }
        List<Map.Entry<UUID, Integer>> entries = new ArrayList<>(ranks.entrySet());
        // The default of Integer.MIN_VALUE keeps every entry when no minimum is configured.
        entries.removeIf(entry -> getRank(entry.getKey()) < getConfig().getInt("ranktop.minimum-rank", Integer.MIN_VALUE));
        // Sorted by rank, highest first. Ties keep the order of the map's iteration.
        entries.sort((left, right) -> Integer.compare(right.getValue(), left.getValue()));
        int count = Math.min(100, entries.size());
        sender.sendMessage(color(getConfig().getString("ranktop.header", "&6&lTop 100 Ranks")));
        if(count == 0) { sender.sendMessage(color(getConfig().getString("ranktop.empty", "&7No ranked players yet."))); return true; }
        String format = getConfig().getString("ranktop.format", "&e#{position} &f{player} &7- {rank}");
        for(int i = 0; i < count; i++){
            Map.Entry<UUID, Integer> row = entries.get(i);
            OfflinePlayer player = Bukkit.getOfflinePlayer(row.getKey());
            // Falls back to the UUID text when the server knows no name for the player.
            String name = player.getName() == null ? row.getKey().toString() : player.getName();
            String line = format.replace("{position}", String.valueOf(i + 1)).replace("{player}", name).replace("{rank}", rankName(row.getValue()));
            sender.sendMessage(color(line));
        }
        return true;
    }

    private boolean handleAdmin(CommandSender sender,String[] args){
        if(!sender.hasPermission("rankup.admin")){ sender.sendMessage(color(getConfig().getString("messages.no-permission"))); return true; }
        if(args.length==0){ sender.sendMessage("§e/rankupadmin reload|status|reset <player>|resetall"); return true; }
        switch(args[0].toLowerCase(Locale.ROOT)){
            case "reload"->{ reloadConfig(); recalcMaxRank(); sender.sendMessage("§aRankUp config reloaded."); }
            case "status"->{
                String provider=economy.isAvailable()?economy.getProviderName():"NONE";
                sender.sendMessage("§6§lRankUp status");
                sender.sendMessage("§7Paper API: §f26.1.x");
                sender.sendMessage("§7Economy available: "+(economy.isAvailable()?"§aYES":"§cNO"));
                sender.sendMessage("§7Economy provider: §f"+provider);
                sender.sendMessage("§7Provider class: §f"+(economy.getProviderClass()==null?"NONE":economy.getProviderClass()));
                sender.sendMessage("§7Configured max rank: §f"+maxRank);
                sender.sendMessage("§7Loaded player ranks: §f"+ranks.size());
            }
            // Removing the entry, instead of writing a value, makes getRank fall back to whatever
            // starting-rank is configured at that time.
            case "reset"->{ if(args.length<2){ sender.sendMessage("§cUsage: /rankupadmin reset <player>"); return true; } OfflinePlayer t=Bukkit.getOfflinePlayer(args[1]); ranks.remove(t.getUniqueId()); saveRanks(); sender.sendMessage("§aReset "+args[1]+" to Rank "+getConfig().getInt("starting-rank",0)+"."); }
            case "resetall"->{ ranks.clear(); saveRanks(); sender.sendMessage("§aReset all saved RankUp data to the configured starting rank."); }
            default->sender.sendMessage("§e/rankupadmin reload|status|reset <player>|resetall");
        }
        return true;
    }

    private void handleInternal(Player p,String[] args){
        // The prompt is removed before the mode check, so each prompt can be confirmed at most
        // once. A click whose mode differs from the stored prompt, or a click with no stored
        // prompt, does nothing.
        if(args.length<1)return; if(args[0].equalsIgnoreCase("__cancel")){ pending.remove(p.getUniqueId()); p.sendMessage(color(getConfig().getString("messages.cancelled","&7Rank up cancelled."))); } else if(args[0].equalsIgnoreCase("__confirm")&&args.length>=2){ Pending prompt=pending.remove(p.getUniqueId()); if(prompt!=null&&prompt.all==args[1].equalsIgnoreCase("all")) confirm(p,prompt.all); }
    }

    @Override public List<String> onTabComplete(CommandSender sender,Command cmd,String alias,String[] args){
        // Suggests subcommands for the first argument, and online player names as the second
        // argument of "check" or "reset".
        if(cmd.getName().equalsIgnoreCase("rankup")){ if(args.length==1) return StringUtil.copyPartialMatches(args[0],List.of("all","check"),new ArrayList<>()); if(args.length==2&&args[0].equalsIgnoreCase("check")) return StringUtil.copyPartialMatches(args[1],Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(),new ArrayList<>()); }
        else if(cmd.getName().equalsIgnoreCase("rankupadmin")){ if(args.length==1) return StringUtil.copyPartialMatches(args[0],List.of("reload","status","reset","resetall"),new ArrayList<>()); if(args.length==2&&args[0].equalsIgnoreCase("reset")) return StringUtil.copyPartialMatches(args[1],Bukkit.getOnlinePlayers().stream().map(Player::getName).toList(),new ArrayList<>()); }
        return Collections.emptyList();
    }

    /**
     * Applies the same "__" routing as onCommand and reports whether the arguments were handled.
     */
    public boolean dispatchSpecial(Player p,String[] args){ if(args.length>0&&args[0].startsWith("__")){ handleInternal(p,args); return true; } return false; }

    private static class Pending { final boolean all; Pending(boolean all){this.all=all;} }
    /**
     * Immutable snapshot of one configured rank; name has already been colored by getRankInfo.
     */
    private static class RankInfo { final int number; final String name; final double price; final List<String> rewards; RankInfo(int n,String name,double p,List<String> r){number=n;this.name=name;price=p;rewards=r;} }

    /** Vault economy bridge using reflection. */
    static class EconomyBridge {
        /**
         * Calls Vault's Economy entirely through reflection, so the code compiles and runs without
         * Vault on the classpath.
         */
        private final JavaPlugin plugin;
        private Class<?> economyClass;
        private Object provider;
        private Method getBalance,withdraw,hasAccount,format;
        EconomyBridge(JavaPlugin plugin){this.plugin=plugin; refresh();}
        /**
         * Clears every handle first, so a failed or empty lookup leaves the bridge unavailable
         * rather than half-filled. It walks all known services' registrations and takes the first
         * provider that implements the Economy interface, found by its class name.
         */
        void refresh(){
            provider=null; economyClass=null; getBalance=null; withdraw=null; hasAccount=null; format=null;
            try{
                Object services=Bukkit.getServicesManager();
                List<Object> registrations=new ArrayList<>(); for(Object service:(Collection<?>)services.getClass().getMethod("getKnownServices").invoke(services)) registrations.addAll((Collection<?>)services.getClass().getMethod("getRegistrations",Class.class).invoke(services,service));
                for(Object registration:registrations){
                    Object candidate=registration.getClass().getMethod("getProvider").invoke(registration);
                    if(candidate==null) continue;
                    Class<?> found=findEconomyInterface(candidate.getClass());
                    if(found!=null){ provider=candidate; economyClass=found; break; }
                }
                // getBalance and withdrawPlayer are required; hasAccount and format may be absent
                // and are then left null.
                if(provider==null||economyClass==null) return;
                getBalance=economyClass.getMethod("getBalance",OfflinePlayer.class);
                withdraw=economyClass.getMethod("withdrawPlayer",OfflinePlayer.class,double.class);
                hasAccount=findOptional(economyClass,"hasAccount",OfflinePlayer.class);
                format=findOptional(economyClass,"format",double.class);
            }catch(Throwable ex){ plugin.getLogger().warning("Could not hook Vault Economy: "+ex.getClass().getSimpleName()+": "+ex.getMessage()); }
        }

        /**
         * Searches the interfaces depth-first, including interfaces inherited through other
         * interfaces, then moves up the superclass chain. It returns null when nothing matches.
         */
        private Class<?> findEconomyInterface(Class<?> candidateClass){
            for(Class<?> iface:candidateClass.getInterfaces()){ if(iface.getName().equals("net.milkbowl.vault.economy.Economy")) return iface; Class<?> inherited=findEconomyInterface(iface); if(inherited!=null) return inherited; }
            Class<?> parent=candidateClass.getSuperclass(); return parent==null?null:findEconomyInterface(parent);
        }
        private Method find(String name,Class<?>...types)throws Exception{return provider.getClass().getMethod(name,types);}
        private Method findOptional(Class<?> cls,String name,Class<?>...types){try{return cls.getMethod(name,types);}catch(Exception ex){return null;}}
        /**
         * Runs a full refresh on every call, so a provider registered or removed after startup is
         * picked up at the next check.
         */
        boolean isAvailable(){refresh(); return provider!=null&&getBalance!=null&&withdraw!=null;}
        String getProviderName(){try{return String.valueOf(economyClass.getMethod("getName").invoke(provider));}catch(Throwable ignored){return provider==null?"NONE":provider.getClass().getSimpleName();}}
        String getProviderClass(){return provider==null?null:provider.getClass().getName();}
        /**
         * Returns 0 on any failure, which confirm then treats as insufficient funds.
         */
        double getBalance(Player p){try{return ((Number)getBalance.invoke(provider,p)).doubleValue();}catch(Throwable ex){return 0;}}
        /**
         * A missing hasAccount method counts as having an account.
         */
        boolean hasAccount(Player p){try{return hasAccount==null||(Boolean)hasAccount.invoke(provider,p);}catch(Throwable ex){return false;}}
        /**
         * Reads transactionSuccess from the returned response object by reflection. Any exception,
         * including a null response, is logged and counts as a failed withdrawal.
         */
        boolean withdraw(Player p,double amount){try{Object r=withdraw.invoke(provider,p,amount);return (Boolean)r.getClass().getMethod("transactionSuccess").invoke(r);}catch(Throwable ex){plugin.getLogger().warning("Economy withdrawal failed: "+ex.getMessage());return false;}}
    }

    /**
     * economy can still be null here because a config load can happen before onEnable creates the
     * bridge.
     */
    @Override public void reloadConfig(){ super.reloadConfig(); recalcMaxRank(); if(economy!=null)economy.refresh(); }
}
