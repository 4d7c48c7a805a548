// Stand-in for Minecraft's EditBox: a one-line text field with a cursor; typing, Backspace/Delete, arrows, Home/End while focused; the value is drawn.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean bordered = true;
    private boolean isEditable = true;
    private int textColor = 0xE0E0E0;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() { return value; }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setBordered(boolean bordered) { this.bordered = bordered; }
    public void moveCursorTo(int pos) { cursorPos = Math.max(0, Math.min(value.length(), pos)); }

    public void insertText(String text) {
        StringBuilder sb = new StringBuilder(value).insert(cursorPos, text);
        // An insertion that would pass maxLength is dropped whole; the game instead inserts as
        // much of the text as still fits.
        if (sb.length() > maxLength) return;
        value = sb.toString();
        cursorPos += text.length();
        onValueChange();
    }

    private void deleteChars(int offset) {
        int from = Math.min(cursorPos, cursorPos + offset);
        int to = Math.max(cursorPos, cursorPos + offset);
        if (from < 0 || to > value.length() || from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!isFocused() || !isEditable || codePoint < ' ' || codePoint == 127) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!isFocused() || !visible) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> { if (isEditable) deleteChars(-1); }
            case GLFW.GLFW_KEY_DELETE -> { if (isEditable) deleteChars(1); }
            case GLFW.GLFW_KEY_LEFT -> moveCursorTo(cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> moveCursorTo(cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> moveCursorTo(0);
            case GLFW.GLFW_KEY_END -> moveCursorTo(value.length());
            default -> { return false; }
        }
        return true;
    }

    @Override
    public void onClick(double mouseX, double mouseY) {
        int start = bordered ? getX() + 4 : getX();
        moveCursorTo(font.plainSubstrByWidth(value, (int) mouseX - start).length());
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int x = bordered ? getX() + 4 : getX();
        int y = bordered ? getY() + (height - 8) / 2 : getY();
        // The start of the value is always shown, with no border, cursor or selection; the game
        // scrolls the view so the cursor stays visible.
        String shown = font.plainSubstrByWidth(value, bordered ? width - 8 : width);
        if (!shown.isEmpty()) graphics.drawString(font, shown, x, y, isEditable ? textColor : 0x707070);
    }
}
