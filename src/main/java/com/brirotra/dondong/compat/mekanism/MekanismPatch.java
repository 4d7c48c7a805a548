/*
 * When the "mekanism" mod is loaded, declares J as the energy unit for the "mekanism" namespace
 * and a tank item as the substance icon.
 */
package com.brirotra.dondong.compat.mekanism;

import com.brirotra.dondong.compat.ModPatch;
import com.brirotra.dondong.compat.PatchContext;

/**
 * Mekanism 补丁：能量单位 + "物质"交互图标物品。
 */
public final class MekanismPatch implements ModPatch {

    @Override
    public String modId() {
        return "mekanism";
    }

    @Override
    public void apply(PatchContext ctx) {
        // Mekanism 能量单位为 J
        ctx.registerEnergyUnit("mekanism", "J");
        ctx.registerSubstanceIcon("mekanism:creative_chemical_tank");
    }
}
