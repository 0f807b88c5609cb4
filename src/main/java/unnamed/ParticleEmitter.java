/*
 * A burst of white single-pixel particles that all start at one point. Each update moves every
 * particle by its own fixed step, and render plots each current position. EffectManager keeps one
 * for 500 ms per explosion.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ParticleEmitter {
	public int[] stepY;
	private int particleCount;
	public int[] stepX;
	public long startTime = System.currentTimeMillis();
	private int startX, startY;
	private int[] particleX, particleY;
	private int[] prevX, prevY;

	public ParticleEmitter(Image img, int startX, int startY, int count, int particleCount, int z) {
		stepX = new int[]{0, 5, 10, 14, 19, 22, 25, 28, 29, 30, 29, 28, 25, 22, 19, 14, 10, 5, 0, -5, -10, -15, -19, -22, -25, -28, -29, -30, -29, -28, -25, -22, -19, -15, -10, -5};
		stepY = new int[]{30, 29, 28, 25, 22, 19, 15, 10, 5, 0, -5, -10, -14, -19, -22, -25, -28, -29, -30, -29, -28, -25, -22, -19, -15, -10, -5, 0, 5, 10, 15, 19, 22, 25, 28, 29};


		Random r = new Random();
		particleX = new int[particleCount];
		particleY = new int[particleCount];
		prevX = new int[particleCount];
		prevY = new int[particleCount];

		this.particleCount = particleCount;
		this.startX = startX;
		this.startY = startY;

		// Overwrites the first particleCount entries of the step tables with values from -4 to 4,
		// since % keeps the sign of nextInt(). particleCount must therefore be at most 36, the
		// table length.
		for (int i = 0; i < particleCount; i++) {
			stepX[i] = r.nextInt() % 5;
			stepY[i] = r.nextInt() % 5;

			particleX[i] = this.startX;
			particleY[i] = this.startY;

			prevX[i] = -10;
			prevY[i] = -10;
		}
	}

	public final void update() {
		for (int i = 0; i < particleCount; i++) {
			particleY[i] += stepY[i];
			particleX[i] += stepX[i];
		}
	}

	public final void render(Graphics g) {
		// The caller's colour is restored after drawing.
		int color = g.getColor();
		g.setColor(0xFFFFFF);
		for (int i = 0; i < particleCount; i++) {
			g.drawLine(particleX[i], particleY[i], particleX[i], particleY[i]);

			prevX[i] = particleX[i];
			prevY[i] = particleY[i];
		}
		g.setColor(color);
	}
}
