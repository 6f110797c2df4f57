package com.calrolin.ghostover;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/**
 * Draws the player's surface at the clip's frame rate while running: each tick locks the
 * surface's canvas, lets the player draw its next frame and posts the canvas.
 */
class RenderThread extends Thread {

	private final BDGhostoverPlayer player;
	private final long frameMillis;
	private volatile boolean running;

	RenderThread(BDGhostoverPlayer player, int fps) {
		this.player = player;
		this.frameMillis = 1000L / Math.max(fps, 1);
	}

	void setRunning(boolean running) {
		this.running = running;
	}

	@Override
	public void run() {
		SurfaceHolder holder = player.getHolder();
		while (running) {
			long start = System.currentTimeMillis();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				synchronized (holder) {
					if (canvas != null)
						player.onDraw(canvas);
				}
			} catch (Exception ignored) {
			} finally {
				if (canvas != null) {
					try {
						holder.unlockCanvasAndPost(canvas);
					} catch (Exception ignored) {
					}
				}
			}
			long sleep = frameMillis - (System.currentTimeMillis() - start);
			if (sleep > 0) {
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
