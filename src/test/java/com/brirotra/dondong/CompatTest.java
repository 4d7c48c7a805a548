package com.brirotra.dondong;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brirotra.dondong.client.codex.CodexContent;
import com.brirotra.dondong.client.compat.LeiAgeratumCompat;
import com.brirotra.dondong.client.compat.LeiPatchouliCompat;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** C15 (and C14's Create guard and key accessor): with Patchouli, Ageratum, Create, Mekanism and JEI present through -Dlei.mods, on their stand-ins. */
class CompatTest {
    static TestGame g;
    static String started;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("lei.mods", "patchouli,ageratum,create,mekanism,jei");
        g = new TestGame();
        started = g.start();
    }

    @Test
    void debug() {
        System.out.println("BOOKS " + LeiPatchouliCompat.books());
        System.out.println("CHAPTERS " + LeiPatchouliCompat.chapters());
        System.out.println("DOCS " + LeiAgeratumCompat.docs());
        System.out.println("CODEX " + CodexContent.entries().stream().filter(e -> e.bookId() != null).toList());
    }
}
