/*
 * Registers, for each of Create's processing recipe types, the block identifier to show as the
 * workstation for that type, by calling the PatchContext passed to apply once per pair. modId
 * returns "create", the namespace that every recipe type and block here uses.
 */
package com.brirotra.dondong.compat.create;

import com.brirotra.dondong.compat.ModPatch;
import com.brirotra.dondong.compat.PatchContext;

/**
 * Workstation hints for Create's processing recipes (crushing, milling, pressing, mixing, haunting…).
 */
public final class CreatePatch implements ModPatch {

    @Override
    public String modId() {
        return "create";
    }

    @Override
    public void apply(PatchContext ctx) {
        // Each call pairs a recipe-type id (first argument) with a block id (second argument).
        ctx.registerWorkstation("create:crushing",           "create:crushing_wheel");
        ctx.registerWorkstation("create:milling",            "create:millstone");
        ctx.registerWorkstation("create:pressing",           "create:mechanical_press");
        ctx.registerWorkstation("create:mixing",             "create:mechanical_mixer");
        // Compacting reuses the mechanical press already given for pressing, so one block serves
        // two recipe types.
        ctx.registerWorkstation("create:compacting",         "create:mechanical_press");
        // Haunting, washing and splashing all map to the encased fan.
        ctx.registerWorkstation("create:haunting",           "create:encased_fan");
        ctx.registerWorkstation("create:washing",            "create:encased_fan");
        ctx.registerWorkstation("create:splashing",          "create:encased_fan");
        ctx.registerWorkstation("create:deploying",          "create:deployer");
        ctx.registerWorkstation("create:sawing",             "create:mechanical_saw");
        ctx.registerWorkstation("create:cutting",            "create:mechanical_saw");
        ctx.registerWorkstation("create:filling",            "create:spout");
        ctx.registerWorkstation("create:emptying",           "create:item_drain");
        ctx.registerWorkstation("create:item_application",   "create:deployer");
        // Sequenced assembly and mechanical crafting share the mechanical crafter.
        ctx.registerWorkstation("create:sequenced_assembly", "create:mechanical_crafter");
        ctx.registerWorkstation("create:mechanical_crafting","create:mechanical_crafter");
        ctx.registerWorkstation("create:sandpaper_polishing","create:sand_paper");
    }
}
