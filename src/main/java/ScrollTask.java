import java.util.TimerTask;

final class ScrollTask extends TimerTask {
   private final RankCanvas canvas;

   private ScrollTask(RankCanvas canvas) {
      this.canvas = canvas;
   }

   public final void run() {
      if(RankCanvas.isScrolling(this.canvas)) {
         RankCanvas.setScrolling(this.canvas, false);
         this.canvas.repaint();
      } else {
         RankCanvas.setScrolling(this.canvas, true);
         RankCanvas.animateScroll(this.canvas);
      }

      RankCanvas.getTimer(this.canvas).schedule(new ScrollTask(this.canvas), RankCanvas.getDelay(this.canvas));
   }

   // Accessor constructor; the second argument is unused.
   ScrollTask(RankCanvas canvas, Stub unused) {
      this(canvas);
   }
}
