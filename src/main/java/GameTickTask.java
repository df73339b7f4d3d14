/*
 * Each time the timer fires, shows the game canvas's ad, slides it in, and queues the next show.
 */
import java.util.TimerTask;

final class GameTickTask extends TimerTask {
   private final WoodPuzzleCanvas canvas;

   GameTickTask(WoodPuzzleCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      WoodPuzzleCanvas.setAdVisible(this.canvas, true);
      WoodPuzzleCanvas.slideInAd(this.canvas);
      // A TimerTask can only be scheduled once, so a fresh task carries the cycle on after the
      // canvas's ad delay.
      WoodPuzzleCanvas.getTimer(this.canvas).schedule(new GameTickTask(this.canvas), WoodPuzzleCanvas.getAdDelay(this.canvas));
   }
}
