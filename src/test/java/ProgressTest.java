import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Progress is saved in the record store "BA" and read back after a restart. */
public class ProgressTest extends GameTest {
  @Test
  public void clearedStagesBestsAwardsAndRecordsAreThereAgainAfterARestart() throws Exception {
    game = Emulator.toMainMenu(true);
    game.toMap(0);
    game.playStage();
    game.winStage();
    ((int[]) game.get("awards"))[3] |= 1;
    game.set("recordsSet", 300);
    game.leaveResults();
    game.stop();

    RecordStore store = RecordStore.openRecordStore("BA", false);
    byte[] saved = store.getRecord(1);
    store.closeRecordStore();
    // The layout is 15 stages of 6 bytes (90), then five award bytes (90 to 94), then the records
    // count as an int from 95, 100 bytes in all.
    assertEquals(100, saved.length);
    // six bytes a stage in map order: state, best (int, low byte first), records
    int[] first = {saved[0], saved[1] & 255, saved[2] & 255, saved[3], saved[4], saved[5]};
    // The state is 2 for cleared. The best is 720 = 2 * 256 + 208, stored low byte first.
    assertEquals("[2, 208, 2, 0, 0, 0]", java.util.Arrays.toString(first));
    assertEquals(0, saved[6]);
    // The third stage in map order is opened (1) by the win.
    assertEquals(1, saved[6 * 3]);
    // then a byte an award, then the records set (int, low byte first)
    assertEquals(1, saved[90 + 3]);
    assertEquals(0, saved[90]);
    assertEquals(300 & 255, saved[95] & 255);
    // 300 = 1 * 256 + 44, so byte 95 holds 44 and byte 96 holds 1.
    assertEquals(1, saved[96]);

    game = Emulator.toMainMenu(false);
    int[][][] grid = game.grid();
    assertEquals(2, grid[0][0][3]);
    assertEquals(720, grid[0][0][6]);
    assertEquals(0, grid[1][0][3]);
    assertEquals(1, grid[2][0][3]);
    assertEquals(1, ((int[]) game.get("awards"))[3] & 255);
    assertEquals(300, game.i("recordsSet"));
  }
}
