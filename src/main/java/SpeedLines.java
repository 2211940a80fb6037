/*
 * Animates ten moving lines in a band. Each row holds the position along the motion, the position
 * across it, the speed and the length. draw respawns lines outside a 240-pixel span, advances each
 * line by its speed, then draws it.
 */
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class SpeedLines {
    private int[][] lines = null;
    private Random random;

    public SpeedLines() {
        this.lines = new int[10][4];
        this.random = new Random();
    }

    final void draw(Graphics graphics, int bandStart, int intensity, int bandSize, int direction) {
        boolean movingRight = direction % 2 != 0;
        for (int i = 9; i >= 0; i--) {
            // Rows start as zeros, so a zero speed respawns every line on the first call. An odd
            // direction moves forward from 121 to 240 pixels before the span; an even one moves
            // back from 240 to 359.
            if (!movingRight && this.lines[i][0] + this.lines[i][3] < 0 || movingRight && this.lines[i][0] > 240 || this.lines[i][2] == 0) {
                int baseX = movingRight ? -240 : 240;
                this.lines[i][0] = baseX + nextRandom(120);
                this.lines[i][1] = bandStart + nextRandom(bandSize);
                this.lines[i][2] = 20 + nextRandom(50);
                this.lines[i][3] = 40 + nextRandom(80);
            }
        }
        for (int i = 9; i >= 0; i--) {
            this.lines[i][0] += (movingRight ? 1 : -1) * this.lines[i][2];
        }
        for (int i = 9; i >= 0; i--) {
            if (i < 5) {
                graphics.setColor(10066329);
            } else {
                graphics.setColor(6842472);
            }
            // Directions below 3 draw horizontally; the rest swap the coordinates and draw
            // vertically.
            if (direction < 3) {
                graphics.drawLine(this.lines[i][0], this.lines[i][1], this.lines[i][0] + this.lines[i][3], this.lines[i][1]);
            } else {
                graphics.drawLine(this.lines[i][1], this.lines[i][0], this.lines[i][1], this.lines[i][0] + this.lines[i][3]);
            }
        }
    }

    // Non-negative random value below bound, narrowed to a byte
    private byte nextRandom(int bound) {
        return (byte) ((this.random.nextInt() & 0x7FFFFFFF) % bound);
    }
}
