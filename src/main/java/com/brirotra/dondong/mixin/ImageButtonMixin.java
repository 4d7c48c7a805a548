/*
 * Runs at the start of ImageButton rendering. For the recipe book button alone, it reports the
 * button's screen and geometry every frame, then adds or removes a translated hint tooltip
 * depending on whether the UI preference is in bind-panel mode. Rendering then continues as usual.
 */
package com.brirotra.dondong.mixin;

import com.brirotra.dondong.client.panel.LeiRecipeButtonHint;
import com.brirotra.dondong.client.state.LeiUiPrefs;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.ImageButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.WidgetSprites;
import net.minecraft.client.gui.screens.recipebook.RecipeBookComponent;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 只对合成书按钮(按其精灵识别)施加,不影响其它按钮。
 * <p>
 * {@link LeiRecipeButtonHint#record} 每帧记录当前屏幕与按钮的位置、尺寸;
 * 模式=BIND_PANEL 时给按钮挂 Tooltip,否则清掉已有的 Tooltip。
 */
@Mixin(ImageButton.class)
public abstract class ImageButtonMixin {

    @Shadow @Final protected WidgetSprites sprites;

    /**
     * Translation key of the tooltip this button last received. It lets the tooltip be rebuilt
     * only when the key changes instead of on every frame.
     */
    private String leiHintKey;

    @Inject(method = "renderWidget", at = @At("HEAD"))
    private void leiRecipeBookButton(GuiGraphics gfx, int mx, int my, float pt, CallbackInfo ci) {
        // The recipe book button is recognised by identity with the vanilla sprite set. A button
        // using an equal but separate sprite instance would not match.
        if (this.sprites != RecipeBookComponent.RECIPE_BUTTON_SPRITES) return;

        AbstractWidget self = (AbstractWidget) (Object) this;
        Minecraft mc = Minecraft.getInstance();
        // Recording happens before the mode check, so the stored position stays current in every
        // mode.
        LeiRecipeButtonHint.record(mc.screen, self.getX(), self.getY(), self.getWidth(), self.getHeight());

        if (!LeiUiPrefs.isBindPanel()) {
            // The tooltip is cleared only when one exists, which avoids a setter call on every
            // frame.
            if (self.getTooltip() != null) self.setTooltip(null);
            return;
        }
        String key = LeiRecipeButtonHint.hintKey();
        // A new tooltip is built when none is attached, for example after a switch back from the
        // other mode, or when hintKey returns a different key than last time.
        if (self.getTooltip() == null || !key.equals(leiHintKey)) {
            leiHintKey = key;
            self.setTooltip(Tooltip.create(Component.translatable(key)));
        }
    }
}
