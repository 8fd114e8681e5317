import org.junit.*;
public class ScratchTest extends Phone {
    @Test public void go() throws Exception {
        start(); toMainMenu(); newGame();
        long t0 = System.currentTimeMillis();
        display().keyPressed(RIGHT);
        int last = -1;
        while (Sprite.player.x >> 10 < 840 && System.currentTimeMillis() - t0 < 30000) {
            if (i("markerX") == 20) { display().keyReleased(RIGHT); press(FIRE); display().keyPressed(RIGHT); }
            int x = Sprite.player.x >> 10;
            if (x == last) press(UP);
            last = x; sleep(100);
        }
        display().keyReleased(RIGHT);
        System.out.println("at " + (Sprite.player.x >> 10) + " t=" + (System.currentTimeMillis() - t0) + " hp=" + Sprite.health);
        while (i("markerX") == 101 && System.currentTimeMillis() - t0 < 60000) { sleep(200); }
        System.out.println("state " + i("markerX") + " menu " + i("selectedSlot") + " t=" + (System.currentTimeMillis() - t0) + " hp=" + Sprite.health + " enemy=" + Sprite.findSprite(11).removed);
    }
}
