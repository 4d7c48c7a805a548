// Stand-in for Minecraft's AdvancementCommands: /advancement grant|revoke <targets> only <advancement> [<criterion>] | everything, at permission level 2.
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

public class AdvancementCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("advancement").requires(s -> s.hasPermission(2)).then(action("grant")).then(action("revoke")));
    }

    private static LiteralArgumentBuilder<CommandSourceStack> action(String action) {
        // Only the only and everything modes exist in this stub, while Minecraft's command also
        // has from, through and until, which take an advancement's parents or children.
        return Commands.literal(action).then(Commands.argument("targets", EntityArgument.players())
                .then(Commands.literal("only").then(Commands.argument("advancement", ResourceLocationArgument.id())
                        .executes(c -> perform(c, action, List.of(ResourceLocationArgument.getAdvancement(c, "advancement"))))
                        .then(Commands.argument("criterion", StringArgumentType.greedyString())
                                .executes(c -> performCriterion(c, action, ResourceLocationArgument.getAdvancement(c, "advancement"), StringArgumentType.getString(c, "criterion"))))))
                .then(Commands.literal("everything").executes(c -> perform(c, action, c.getSource().getServer().getAdvancements().getAllAdvancements()))));
    }

    /** Grants each advancement's remaining criteria, or revokes its done ones; counts the advancements changed. */
    private static int perform(CommandContext<CommandSourceStack> c, String action, Collection<AdvancementHolder> advancements) throws CommandSyntaxException {
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        int count = 0;
        for (ServerPlayer player : targets) {
            PlayerAdvancements pa = player.getAdvancements();
            for (AdvancementHolder holder : advancements) {
                AdvancementProgress progress = pa.getOrStartProgress(holder);
                if (action.equals("grant") ? progress.isDone() : !progress.hasProgress()) continue;
                for (String criterion : action.equals("grant") ? progress.getRemainingCriteria() : progress.getCompletedCriteria()) {
                    if (action.equals("grant")) pa.award(holder, criterion);
                    else pa.revoke(holder, criterion);
                }
                count++;
            }
        }
        boolean one = advancements.size() == 1;
        Object what = one ? name(advancements.iterator().next()) : advancements.size();
        // The key always ends in .to.one. and names the first target, unlike Minecraft, which uses
        // .to.many. with the player count when there are several targets.
        return report(c, "commands.advancement." + action + (one ? ".one" : ".many") + ".to.one.", count, what, targets.iterator().next().getName());
    }

    private static int performCriterion(CommandContext<CommandSourceStack> c, String action, AdvancementHolder holder, String criterion) throws CommandSyntaxException {
        if (!holder.value().requirements().names().contains(criterion)) {
            throw new CommandSyntaxException(Component.translatable("commands.advancement.criterionNotFound", name(holder), criterion).getString(), null, -1);
        }
        int count = 0;
        Collection<ServerPlayer> targets = EntityArgument.getPlayers(c, "targets");
        for (ServerPlayer player : targets) {
            if (action.equals("grant") ? player.getAdvancements().award(holder, criterion) : player.getAdvancements().revoke(holder, criterion)) count++;
        }
        return report(c, "commands.advancement." + action + ".criterion.to.one.", count, criterion, name(holder), targets.iterator().next().getName());
    }

    /** The success message (key + "success"), or the failure (key + "failure") when nothing changed. */
    private static int report(CommandContext<CommandSourceStack> c, String key, int count, Object... args) {
        // A failure is sent as a message and 0 is returned, whereas Minecraft throws a command
        // exception carrying the failure text.
        if (count == 0) c.getSource().sendFailure(Component.translatable(key + "failure", args));
        else c.getSource().sendSuccess(() -> Component.translatable(key + "success", args), true);
        return count;
    }

    /** The advancement's title in brackets, or its id when it has no display. */
    private static Component name(AdvancementHolder holder) {
        return holder.value().display().map(d -> (Component) Component.literal("[").append(d.getTitle()).append("]"))
                .orElse(Component.literal(holder.id().toString()));
    }
}
