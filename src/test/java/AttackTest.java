import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Attacking from the action menu, with and without the combat animation. Damage comes from
 * attack, defence and terrain, the defender strikes back at half strength when the attacker is in
 * its reach, and a unit at no life is removed and counted.
 */
public class AttackTest {
    @Test
    public void strikeCounterDeathAndExperience() {
        GameHarness.startToMenu();
        GameHarness.startVersus(true);
        GameHarness.clearBoard();
        ((byte[]) GameHarness.get("progress"))[5] = 0;
        // infantry 45 attack against infantry 20 defence on land (10% reduction)
        int attacker = GameHarness.place(4, 2, 2);
        int defender = GameHarness.place(5, 3, 2);
        // units that keep the turn with the player
        GameHarness.place(4, 0, 8);
        GameHarness.place(6, 1, 8);
        GameHarness.place(5, 8, 8);
        int second = GameHarness.place(5, 2, 3);
        GameHarness.chooseTarget(2, 2, 0);
        // the first target in column order, then the arrows jump between targets
        assertEquals(2, GameHarness.getInt("cursorCol"));
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(3, GameHarness.getInt("cursorCol"));
        assertEquals(2, GameHarness.getInt("cursorRow"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(71);
        assertEquals(100 - 22, GameHarness.unit(defender)[4]);
        assertEquals(100 - 11, GameHarness.unit(attacker)[4]);
        assertEquals(0, GameHarness.unit(attacker)[8]);
        assertEquals(100, GameHarness.unit(second)[4]);

        // hero 0 at rank 1 finishes the defender with the animation on and gains 6 + 6 - 1
        // experience, which lifts it to rank 2
        ((byte[]) GameHarness.get("progress"))[5] = 1;
        short[][] rankExp = (short[][]) GameHarness.get("rankExp");
        rankExp[0][1] = 95;
        int hero = GameHarness.place(0, 3, 3);
        int attack = GameHarness.unit(hero)[5];
        GameHarness.unit(defender)[4] = 5;
        GameHarness.chooseTarget(3, 3, 0);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(74);
        GameHarness.waitForScreen(71);
        assertEquals(-1, ((byte[][]) GameHarness.get("unitAt"))[3][2]);
        assertEquals(-1, GameHarness.unit(defender)[2]);
        assertEquals(1, ((int[]) GameHarness.get("battleStats"))[1]);
        assertEquals(2, ((int[]) GameHarness.get("unitCounts"))[1]);
        assertEquals(2, rankExp[0][0]);
        assertEquals(6, rankExp[0][1]);
        assertEquals(attack + 3, GameHarness.unit(hero)[5]);
    }

    @Test
    public void noCounterOutOfReachAndFullCounterFromHeroTwo() {
        GameHarness.startToMenu();
        // an archer two tiles away is out of the infantry's reach
        GameHarness.startVersus(true);
        GameHarness.clearBoard();
        ((byte[]) GameHarness.get("progress"))[5] = 0;
        int archer = GameHarness.place(6, 2, 2);
        int target = GameHarness.place(5, 4, 2);
        GameHarness.place(4, 0, 8);
        GameHarness.place(5, 8, 0);
        GameHarness.chooseTarget(2, 2, 0);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(71);
        assertEquals(100 - (40 - 20) * 90 / 100, GameHarness.unit(target)[4]);
        assertEquals(100, GameHarness.unit(archer)[4]);

        // hero 2 strikes back at full strength: it is side 0, so side 1 attacks it
        GameHarness.set("side", Integer.valueOf(1));
        int hero = GameHarness.place(2, 6, 6);
        int infantry = GameHarness.place(5, 6, 5);
        GameHarness.unit(hero)[5] = 50;
        GameHarness.set("aiSide", Integer.valueOf(0));
        GameHarness.chooseTarget(6, 5, 0);
        GameHarness.cursorTo(6, 6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(71);
        assertEquals(100 - (50 - 20) * 90 / 100, GameHarness.unit(infantry)[4]);
    }
}
